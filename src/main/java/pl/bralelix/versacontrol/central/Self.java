/*
 * Mutable holder of a number and permission flags; every flag is false until assigned.
 */
package pl.bralelix.versacontrol.central;

public class Self {

  public int number;

  public boolean review;

  public boolean lockTemporary;

  public boolean lockPermanently;

  public boolean arm;

  public boolean disarm;

  public boolean resetAlarm;

  public boolean outputControl;
}
