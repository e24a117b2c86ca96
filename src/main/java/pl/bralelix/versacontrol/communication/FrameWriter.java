/*
 * Writes each frame's full byte array to the stream in one call without flushing; getOutputstream
 * exposes the stream to decorators.
 */
package pl.bralelix.versacontrol.communication;

import java.io.IOException;
import java.io.OutputStream;

public class FrameWriter {

  private final OutputStream os;

  public FrameWriter(OutputStream os) {
    this.os = os;
  }

  public void write(Frame frame) throws IOException {
    os.write(frame.getBytes());
  }

  public OutputStream getOutputstream() {
    return os;
  }

}
