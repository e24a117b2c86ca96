/*
 * Protocol version as a major and a minor number, printed like "v1.01" because minor is
 * zero-padded to two digits. atLeast compares major first, then minor, against the Version
 * constants. getDefault gives 1.0, which satisfies V1_0 but not V1_01.
 */
package pl.bralelix.versacontrol.central;

import java.util.Locale;

public class Protocol {

  public enum Version {
    V1_0(1, 0), V1_01(1, 1);

    private int major;

    private int minor;

    Version(int major, int minor) {
      this.major = major;
      this.minor = minor;
    }
  }

  private int major;

  private int minor;

  public Protocol(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public String toString() {
    return String.format(Locale.getDefault(), "v%d.%02d", getMajor(), getMinor());
  }

  public static Protocol getDefault() {
    return new Protocol(1, 0);
  }

  public boolean atLeast(Version compared) {
    return getMajor() > compared.major || getMajor() == compared.major && getMinor() >= compared.minor;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

}
