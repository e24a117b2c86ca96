/*
 * Base for builders that turn a Command into a Frame. setCommand returns the builder so calls can
 * be chained, and subclasses use the hex helpers for padding and length fields.
 */
package pl.bralelix.versacontrol.communication;

import pl.bralelix.versacontrol.util.HexUtils;

public abstract class FrameBuilder {

  private Command command;

  protected Command getCommand() {
    return command;
  }

  public abstract Frame build();

  public FrameBuilder setCommand(Command command) {
    this.command = command;
    return this;
  }

  /**
   * Body is a hex string with two characters per byte. A body shorter than 16 bytes is padded with
   * random bytes, so 20 characters get 6 random bytes; longer bodies are returned unchanged.
   */
  protected static String fillTo16Bytes(String body) {
    int size = 16 * 2;
    int freeSpace = size - body.length();

    if (freeSpace > 0) {
      body = body + HexUtils.randomBytes(freeSpace / 2);
    }

    return body;
  }

  /**
   * Counts bytes as half the hex length, then prepends "00" pairs until the length field spans
   * numberOfBytes bytes; nothing is prepended when it already has that width.
   */
  protected static String calculateBytesLength(String body, int numberOfBytes) {
    String length = HexUtils.fromInt(body.length()/2);

    int prefixes = numberOfBytes - length.length() / 2;

    for (int i = 0; i < prefixes; i++) {
      length = "00" + length;
    }

    return length;
  }

}
