/*
 * Minimum firmware versions. isSatisfiedBy compares major first, then minor, so for V1_06 version
 * 1.5 fails while 1.6 and 2.0 pass.
 */
package pl.bralelix.versacontrol.central;

import pl.bralelix.versacontrol.dao.Version;

public enum PanelVersion {
  V1_06(1, 6);

  private int major;

  private int minor;

  PanelVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public boolean isSatisfiedBy(int major, int minor) {
    return major > this.major || major == this.major && minor >= this.minor;
  }

  public boolean isSatisfiedBy(Version version) {
    return isSatisfiedBy(version.getMajor(), version.getMinor());
  }
}
