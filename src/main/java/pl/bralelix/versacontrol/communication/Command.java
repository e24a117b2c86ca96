/*
 * Base for commands that supply their own bytes; toString prints those bytes through
 * HexUtils.fromByteArray.
 */
package pl.bralelix.versacontrol.communication;

import java.io.Serializable;

import pl.bralelix.versacontrol.util.HexUtils;

public abstract class Command implements Serializable {

  public abstract byte[] getBytes();

  public String toString() {
    return HexUtils.fromByteArray(getBytes());
  }
}
