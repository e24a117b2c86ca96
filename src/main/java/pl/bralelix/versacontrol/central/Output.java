/*
 * Output element with active and control flags, both false until set.
 */
package pl.bralelix.versacontrol.central;

public class Output extends CentralComponent {

  public boolean active;

  public boolean control;

  public Output(int number) {
    super(number);
    active = false;
    control = false;
  }

}
