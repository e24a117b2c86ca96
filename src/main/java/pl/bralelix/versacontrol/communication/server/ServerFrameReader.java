/*
 * Reads a relay server reply, which the base class reads as one frame, and splits it into the
 * reply code and the data after it. Both offsets depend on the same two-byte header size that
 * ServerFrameBuilder writes.
 */
package pl.bralelix.versacontrol.communication.server;

import java.io.InputStream;
import java.util.Arrays;

import pl.bralelix.versacontrol.communication.FrameReader;
import pl.bralelix.versacontrol.util.ByteUtils;

/**
 * Reads relay server frames: length header, 2-byte reply code, data.
 */
public class ServerFrameReader extends FrameReader {

  public ServerFrameReader(InputStream is) {
    super(is);
  }

  @Override
  public int getCode() {
    // The reply code is the two bytes right after the header, at indexes 2 and 3 of the frame.
    return ByteUtils.byteArrayToInt(getFrame().getBytes(), getLengthBytesCount(), 2);
  }

  @Override
  public byte[] getData() {
    // The data starts at index 4 and runs to the end; a frame of exactly 4 bytes yields an empty
    // array.
    return Arrays.copyOfRange(getFrame().getBytes(), getLengthBytesCount() + 2, getFrame().getBytes().length);
  }

  @Override
  public int getLengthBytesCount() {
    return ServerFrameBuilder.LENGTH_BYTES_COUNT;
  }
}
