package pl.bralelix.versacontrol.communication.server;

import pl.bralelix.versacontrol.communication.Command;
import pl.bralelix.versacontrol.util.HexUtils;

/**
 * Asks the relay server for the address of the panel with the given MAC (12 hex digits) and
 * code (16 hex digits): request code 0x0501, then the MAC and the code as bytes.
 */
public class ServerCommand extends Command {

  public static final String CODE_CENTRAL_ADDRESS = "0501";

  private String mac;

  private String code;

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public byte[] getBytes() {
    return HexUtils.toByteArray(CODE_CENTRAL_ADDRESS + mac + code);
  }
}
