package pl.bralelix.versacontrol.central;

import pl.bralelix.versacontrol.util.HexUtils;

/**
 * POJO class representing single zone
 */
public class Zone extends CentralComponent {
  /**
   * Indicates if zone is armed
   */
  public boolean armed;
  /**
   * Indicates zone mode.
   * 0 - disarmed.
   * 1 - armed mode 1
   * 2 - armed mode 2
   * 3 - armed mode 3
   */
  public int mode;

  public enum Alarm {
    INACTIVE,
    ACTIVE,
    MEMORY
  }

  public Alarm fireAlarm = Alarm.INACTIVE;

  public Alarm breakinAlarm = Alarm.INACTIVE;

  public Alarm awareAlarm = Alarm.INACTIVE;

  public Alarm sabotageAlarm = Alarm.INACTIVE;

  // time to enter in seconds
  public int timeToEnter = 0;

  // time to exit in seconds
  public int timeToExit = 0;

  public Zone(int number) {
    super(number);
  }

  /**
   * Sets zone statuses according to arm(0) and arm_mode(1) bits.
   *
   * @param state
   */

  public void setStateByte(String state) {
    boolean arm = HexUtils.getBit(state, 0, 0);
    boolean mode1 = HexUtils.getBit(state, 0, 1);

    if (mode1 && arm) {
      this.mode = 3;
    } else if (mode1) {
      this.mode = 2;
    } else if (arm) {
      this.mode = 1;
    } else {
      this.mode = 0;
    }
  }

  /**
   * Sets zone statuses according to alarm bits.
   *
   * @param updateAlarm
   */
  public void setAlarmByte(String updateAlarm) {
    // Fire uses bit 7 for active and bit 3 for memory.
    if (HexUtils.getBit(updateAlarm, 0, 7)) {
      this.fireAlarm = Alarm.ACTIVE;
    } else if (HexUtils.getBit(updateAlarm, 0, 3)) {
      this.fireAlarm = Alarm.MEMORY;
    } else {
      this.fireAlarm = Alarm.INACTIVE;
    }

    // Break-in uses bit 6 for active and bit 2 for memory.
    if (HexUtils.getBit(updateAlarm, 0, 6)) {
      this.breakinAlarm = Alarm.ACTIVE;
    } else if (HexUtils.getBit(updateAlarm, 0, 2)) {
      this.breakinAlarm = Alarm.MEMORY;
    } else {
      this.breakinAlarm = Alarm.INACTIVE;
    }

    // Aware uses bit 5 for active and bit 1 for memory.
    if (HexUtils.getBit(updateAlarm, 0, 5)) {
      this.awareAlarm = Alarm.ACTIVE;
    } else if (HexUtils.getBit(updateAlarm, 0, 1)) {
      this.awareAlarm = Alarm.MEMORY;
    } else {
      this.awareAlarm = Alarm.INACTIVE;
    }

    // Sabotage uses bit 4 for active and bit 0 for memory.
    if (HexUtils.getBit(updateAlarm, 0, 4)) {
      this.sabotageAlarm = Alarm.ACTIVE;
    } else if (HexUtils.getBit(updateAlarm, 0, 0)) {
      this.sabotageAlarm = Alarm.MEMORY;
    } else {
      this.sabotageAlarm = Alarm.INACTIVE;
    }
  }

}
