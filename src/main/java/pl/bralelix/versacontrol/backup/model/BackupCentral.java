/*
 * Backup copy of a Central and its cameras, held as plain fields with getters and setters. The
 * Central constructor copies an entity in: it splits the seven-character push filter string into
 * separate flags and turns each Camera into a BackupCamera. toEntity and getCameraEntities go the
 * other way: toEntity rebuilds the filter string in the same order, and getCameraEntities turns
 * each BackupCamera back into a Camera with toCamera. The cameras come back as a separate list,
 * not as part of the Central that toEntity builds.
 */
package pl.bralelix.versacontrol.backup.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;

public class BackupCentral {

  private String name;

  private String mac;

  private String serial;

  private String user;

  private int image;

  private boolean notifDisabled;

  private boolean notif;

  private boolean notifAlarms;

  private boolean notifViolations;

  private boolean notifRestore;

  private boolean notifArming;

  private boolean notifBypasses;

  private boolean notifDiagnostic;

  private boolean notifOther;

  /**
   * Starts empty and is filled by the Central constructor. getCameras hands out this same list, so
   * a caller that adds to it changes the backup.
   */
  private List<BackupCamera> cameras = new ArrayList<BackupCamera>();

  /**
   * Leaves every field at its default and the camera list empty, so values can be filled in
   * afterwards through the setters.
   */
  public BackupCentral() {
    ;
  }

  public BackupCentral(Central central) {
    setName(central.getName());
    setMac(central.getMac());
    // The entity's code is stored as the serial, and toEntity passes it back in the same argument
    // position after uppercasing it.
    setSerial(central.getCode());
    setUser(central.getUser());
    setImage(central.getIcon());
    setNotif(central.getPush());
    setNotifDisabled(central.getNotificationsDisabled());
    // Each character of pushFilters is one flag, where '1' means on and any other character means
    // off. The string must have at least seven characters, or charAt throws
    // StringIndexOutOfBoundsException. Example: "1001000" turns on alarms and arming only.
    setNotifAlarms(central.getPushFilters().charAt(0) == '1');
    setNotifViolations(central.getPushFilters().charAt(1) == '1');
    setNotifRestore(central.getPushFilters().charAt(2) == '1');
    setNotifArming(central.getPushFilters().charAt(3) == '1');
    setNotifBypasses(central.getPushFilters().charAt(4) == '1');
    setNotifDiagnostic(central.getPushFilters().charAt(5) == '1');
    setNotifOther(central.getPushFilters().charAt(6) == '1');

    for (Camera camera : central.getCameraList()) {
      getCameras().add(new BackupCamera(camera));
    }
  }

  public Central toEntity() {
    // Rebuilds the filter string in the same seven positions the constructor reads, so a round
    // trip keeps the flags; with alarms and arming set the result is "1001000". String.valueOf on
    // the first char starts a String, so the later chars are joined as text instead of being added
    // as numbers.
    String pushFilters = String.valueOf(isNotifAlarms() ? '1' : '0') + (isNotifViolations() ? '1' : '0')
        + (isNotifRestore() ? '1' : '0') + (isNotifArming() ? '1' : '0') + (isNotifBypasses() ? '1' : '0')
        + (isNotifDiagnostic() ? '1' : '0') + (isNotifOther() ? '1' : '0');

    // Mac and serial are uppercased with the default locale, so both must be non-null here. The id
    // argument is null, and the other fixed arguments do not come from this backup.
    return new Central(null, getName(), getMac().toUpperCase(Locale.getDefault()), getSerial().toUpperCase(Locale
        .getDefault()), getUser(), getImage(), false, isNotif(), pushFilters, false, isNotifDisabled(), 0L,
        null, null, null, null, null);
  }

  /**
   * Builds a new list on each call, one Camera per BackupCamera in the same order, so changes to
   * the returned list do not reach this backup.
   */
  public List<Camera> getCameraEntities() {
    List<Camera> cameraList = new ArrayList<Camera>();
    for (BackupCamera camera : cameras) {
      cameraList.add(camera.toCamera());
    }
    return cameraList;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public int getImage() {
    return image;
  }

  public void setImage(int image) {
    this.image = image;
  }

  public boolean isNotifDisabled() {
    return notifDisabled;
  }

  public void setNotifDisabled(boolean notifDisabled) {
    this.notifDisabled = notifDisabled;
  }

  public boolean isNotif() {
    return notif;
  }

  public void setNotif(boolean notif) {
    this.notif = notif;
  }

  public boolean isNotifAlarms() {
    return notifAlarms;
  }

  public void setNotifAlarms(boolean notifAlarms) {
    this.notifAlarms = notifAlarms;
  }

  public boolean isNotifViolations() {
    return notifViolations;
  }

  public void setNotifViolations(boolean notifViolations) {
    this.notifViolations = notifViolations;
  }

  public boolean isNotifRestore() {
    return notifRestore;
  }

  public void setNotifRestore(boolean notifRestore) {
    this.notifRestore = notifRestore;
  }

  public boolean isNotifArming() {
    return notifArming;
  }

  public void setNotifArming(boolean notifArming) {
    this.notifArming = notifArming;
  }

  public boolean isNotifBypasses() {
    return notifBypasses;
  }

  public void setNotifBypasses(boolean notifBypasses) {
    this.notifBypasses = notifBypasses;
  }

  public boolean isNotifDiagnostic() {
    return notifDiagnostic;
  }

  public void setNotifDiagnostic(boolean notifDiagnostic) {
    this.notifDiagnostic = notifDiagnostic;
  }

  public boolean isNotifOther() {
    return notifOther;
  }

  public void setNotifOther(boolean notifOther) {
    this.notifOther = notifOther;
  }

  public List<BackupCamera> getCameras() {
    return cameras;
  }

}
