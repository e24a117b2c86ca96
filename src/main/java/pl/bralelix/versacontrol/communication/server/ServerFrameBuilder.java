/*
 * Builds a relay server frame by prepending a length header to the command's bytes.
 */
package pl.bralelix.versacontrol.communication.server;

import pl.bralelix.versacontrol.communication.Frame;
import pl.bralelix.versacontrol.communication.FrameBuilder;
import pl.bralelix.versacontrol.util.HexUtils;

/**
 * Relay server frame: big-endian length of the body, then the command bytes.
 */
public class ServerFrameBuilder extends FrameBuilder {

  /**
   * Header size; ServerFrameReader uses the same value to find where the reply code starts.
   */
  public static final int LENGTH_BYTES_COUNT = 2;

  @Override
  public Frame build() {
    if (getCommand() == null) {
      // A frame cannot be built without a command.
      throw new IllegalStateException("Command is not set.");
    }
    // The body is turned into hex text so the length header, which is also hex text, can be joined
    // to it before both are turned back into bytes.
    String body = HexUtils.fromByteArray(getCommand().getBytes());
    return new Frame(HexUtils.toByteArray(calculateBytesLength(body, LENGTH_BYTES_COUNT) + body));
  }
}
