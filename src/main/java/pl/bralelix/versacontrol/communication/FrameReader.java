/*
 * Reads length-prefixed frames from a stream. readLength fills a header buffer of
 * getLengthBytesCount bytes. readData decodes that header, reads exactly that many body bytes and
 * stores header plus body as the current Frame. readLength must run before readData, and read
 * calls them in that order. Subclasses set the header width and how data and code are taken from a
 * frame.
 */
package pl.bralelix.versacontrol.communication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import pl.bralelix.versacontrol.util.ByteUtils;
import pl.bralelix.versacontrol.util.HexUtils;

public abstract class FrameReader {

  private final DataInputStream dis;

  private byte[] lengthBuffer;

  private Frame frame;

  public FrameReader(InputStream dis) {
    // An existing DataInputStream is used as is; any other stream is wrapped so that readFully is
    // available.
    if ( dis instanceof  DataInputStream){
      this.dis = (DataInputStream) dis;
    }else{
      this.dis= new DataInputStream( dis );
    }
  }

  public int available() throws IOException {
    return dis.available();
  }

  public void read() throws IOException {
    readLength();
    readData();
  }

  public void readLength() throws IOException {
    lengthBuffer = new byte[getLengthBytesCount()];
    dis.readFully(lengthBuffer);
  }

  public void readData() throws IOException {
    int length = ByteUtils.byteArrayToInt(lengthBuffer);
    if (length < 0) {
      throw new IOException("Invalid frame length: " + length);
    }
    ByteArrayOutputStream frameContainer = new ByteArrayOutputStream();
    frameContainer.write(lengthBuffer);
    // The buffer is capped at 8192 bytes, and the loop runs until all length bytes have arrived,
    // since read may return fewer than asked. A 10000-byte body takes at least two reads, of 8192
    // and then 1808 bytes.
    byte[] chunk = new byte[Math.min(length, 8192)];
    int remaining = length;
    while (remaining > 0) {
      int count = dis.read(chunk, 0, Math.min(remaining, chunk.length));
      // A stream that ends before all length bytes arrive raises EOFException instead of giving a
      // short frame.
      if (count < 0) {
        throw new EOFException();
      }
      frameContainer.write(chunk, 0, count);
      remaining -= count;
    }
    frame = new Frame(frameContainer.toByteArray());
  }

  public abstract int getLengthBytesCount();

  public Frame getFrame() {
    return frame;
  }

  public abstract byte[] getData();

  public abstract int getCode();

  public String getDataAsString() {
    return HexUtils.fromByteArray(getData());
  }

  public InputStream getInputStream() {
    return dis;
  }
}
