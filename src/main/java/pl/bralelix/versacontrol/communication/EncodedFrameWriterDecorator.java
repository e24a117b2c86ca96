/*
 * Frame writer that encrypts each frame body before passing it to a wrapped writer. The first
 * lengthBytesCount bytes are copied unchanged as the header and the rest is encrypted. The joined
 * bytes go out as a new Frame, so the caller's frame is left as it was.
 */
package pl.bralelix.versacontrol.communication;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import pl.bralelix.versacontrol.cryptography.Cryptographer;

public class EncodedFrameWriterDecorator extends FrameWriter {

  private final FrameWriter frameWriter;

  private final Cryptographer cryptographer;

  private final int lengthBytesCount;


  public EncodedFrameWriterDecorator(FrameWriter frameWriter, Cryptographer cryptographer, int lengthBytesCount) {
    // The superclass gets the inner writer's stream, but write sends every frame through the inner
    // writer.
    super(frameWriter.getOutputstream());
    this.frameWriter = frameWriter;
    this.cryptographer = cryptographer;
    this.lengthBytesCount = lengthBytesCount;
  }

  @Override
  public void write(Frame frame) throws IOException {
    byte[] headerBytes = Arrays.copyOfRange(frame.getBytes(), 0, lengthBytesCount);
    byte[] plainTextBytes = Arrays.copyOfRange(frame.getBytes(), lengthBytesCount, frame.getBytes().length);
    byte[] encrypted = cryptographer.encrypt(plainTextBytes);

    Frame encryptedFrame = new Frame(ArrayUtils.addAll(headerBytes, encrypted));
    frameWriter.write(encryptedFrame);
  }

}
