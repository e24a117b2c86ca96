package pl.bralelix.versacontrol.central;

/**
 * POJO class representing single input
 */
public class Input extends CentralComponent {
  public boolean firstZone = false;

  public boolean secondZone = false;

  /**
   * Indicates if input is watching
   */
  public boolean watching = false;

  /**
   * Indicates if input is in sabotage state
   */
  public boolean sabotage = false;

  /**
   * Indicates if input is blocked for current user
   */
  public boolean locked = false;

  /**
   * Indicates if input is blocked permanently
   */
  public boolean lockedPermanently = false;

  /**
   * Indicates if temporary lock operation is permitted for the current user
   */
  public boolean canLockTemporary = false;

  /**
   * Indicates if permanent lock operation is permitted for the current user
   */
  public boolean canLockPermanently = false;

  /**
   * Indicates if unlock operation is permitted for the current user
   */
  public boolean canUnlock = false;

  /**
   * Indicates if input is in alert state
   */
  public boolean violated = false;

  /**
   * Indicates if input is in sabotage memory state
   */
  public boolean sabotageMemory = false;

  /**
   * Indicates if input is in alarm memory state
   */
  public boolean alarmMemory = false;

  /**
   * Indicates if input is in permanent violation state
   */
  public boolean longViolation = false;

  /**
   * Indicates if there is no violation of the input
   */
  public boolean noViolation = false;

  /**
   * Indicates if input is enabled for the day part
   */
  public boolean activeDay = false;

  /**
   * Indicates if input is enabled for the night part
   */
  public boolean activeNight = false;

  /**
   * Every state and permission flag starts false until a caller sets it.
   */
  public Input(int number) {
    super(number);
  }

  /**
   * True when the current user may lock temporarily, lock permanently or unlock. The current lock
   * and violation states play no part here.
   */
  public boolean isEnabled(){
    return canLockPermanently || canLockTemporary || canUnlock;
  }

}
