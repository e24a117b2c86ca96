/*
 * Base for numbered panel elements: number is fixed at construction, name and the flags stay
 * public and mutable, and toString shows the name.
 */
package pl.bralelix.versacontrol.central;

public class CentralComponent {

  public String name = "";

  public boolean hasAccess = false;

  public boolean selected = false;

  public boolean exists = true;

  public final int number;

  public CentralComponent(int number) {
    this.number = number;
  }

  @Override
  public String toString() {
    return name;
  }

}
