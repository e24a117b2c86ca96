/*
 * Frame reader that wraps another reader and decrypts each frame body after it is read. The inner
 * reader reads the length header and the body as usual. readData then keeps the first
 * lengthBytesCount bytes as a plain header, decrypts the rest with the Cryptographer, and writes
 * the result back into the inner reader's frame. All other accessors delegate, so getFrame returns
 * the decrypted frame.
 */
package pl.bralelix.versacontrol.communication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import pl.bralelix.versacontrol.cryptography.Cryptographer;

public class EncodedFrameReaderDecorator extends FrameReader {
  private final FrameReader frameReader;

  private final Cryptographer cryptographer;

  private final int lengthBytesCount;


  public EncodedFrameReaderDecorator(FrameReader frameReader, Cryptographer cryptographer, int lengthBytesCount) {
    super(frameReader.getInputStream());
    this.frameReader = frameReader;
    this.cryptographer = cryptographer;
    this.lengthBytesCount = lengthBytesCount;
  }

  /**
   * Calls the inner readLength and then this class's own readData, so the decrypting step runs;
   * calling the inner reader's read directly would leave the body encrypted.
   */
  public void read() throws IOException {
    frameReader.readLength();
    readData();
  }

  @Override
  public void readData() throws IOException {
    frameReader.readData();

    Frame frame = frameReader.getFrame();

    byte[] headerBytes = Arrays.copyOfRange(frame.getBytes(), 0, lengthBytesCount);
    byte[] encryptedBytes = Arrays.copyOfRange(frame.getBytes(), lengthBytesCount, frame.getBytes().length);
    // setBytes replaces the inner reader's frame in place, so later getFrame calls on either
    // reader see the decrypted bytes.
    frame.setBytes(ArrayUtils.addAll(headerBytes, cryptographer.decrypt(encryptedBytes)));
  }

  @Override
  public byte[] getData() {
    return frameReader.getData();
  }

  @Override
  public int getCode() {
    return frameReader.getCode();
  }

  @Override
  public int available() throws IOException {
    return frameReader.available();
  }

  @Override
  public void readLength() throws IOException {
    frameReader.readLength();
  }

  @Override
  public Frame getFrame() {
    return frameReader.getFrame();
  }

  @Override
  public String getDataAsString() {
    return frameReader.getDataAsString();
  }

  @Override
  public int getLengthBytesCount() {
    return frameReader.getLengthBytesCount();
  }

  @Override
  public InputStream getInputStream() {
    return frameReader.getInputStream();
  }
}
