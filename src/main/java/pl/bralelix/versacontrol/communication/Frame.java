package pl.bralelix.versacontrol.communication;

import pl.bralelix.versacontrol.util.HexUtils;

/**
 * Raw bytes of one frame: the length header followed by the body.
 */
public class Frame {

  private byte[] bytes;

  public Frame(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public String toString() {
    return HexUtils.fromByteArray(bytes);
  }
}
