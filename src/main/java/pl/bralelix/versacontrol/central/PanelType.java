/*
 * Enum of panel models with display names, plus a lookup from a numeric version code to a model.
 * The static map is filled once when the enum loads. fromCode returns null for any code that is
 * not registered, for example 6 or null.
 */
package pl.bralelix.versacontrol.central;

import java.util.HashMap;
import java.util.Map;

public enum PanelType {
  VERSA_IP("VERSA IP"),
  VERSA_PLUS("VERSA Plus"),
  VERSA_5("VERSA 5"),
  VERSA_10("VERSA 10"),
  VERSA_15("VERSA 15");

  private static final Map<Integer, PanelType> versionCodes = new HashMap<>();
  static {
    versionCodes.put(3, VERSA_IP);
    versionCodes.put(4, VERSA_PLUS);
    versionCodes.put(5, VERSA_5);
    versionCodes.put(10, VERSA_10);
    versionCodes.put(15, VERSA_15);
  }

  private final String name;

  PanelType(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  public static PanelType fromCode(Integer code) {
    return versionCodes.get(code);
  }
}
