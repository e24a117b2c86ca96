package pl.bralelix.versacontrol.backup.model;

import pl.bralelix.versacontrol.dao.Camera;

/**
 * Backup form of a Camera entity; its fields are the camera part of the backup JSON. The id, the
 * central and the number are left out: the importer sets them.
 */
public class BackupCamera {

  private String name;

  private String address;

  private boolean useCentralAddress;

  private Integer port;

  private String path;

  private String login;

  private String password;

  public BackupCamera() {
    ;
  }

  public BackupCamera(Camera camera) {
    name = camera.getName();
    address = camera.getAddress();
    useCentralAddress = camera.getUseCentralAddress();
    port = camera.getPort();
    path = camera.getPath();
    login = camera.getLogin();
    password = camera.getPassword();
  }

  public Camera toCamera() {
    Camera camera = new Camera();
    camera.setName(name);
    camera.setAddress(address);
    camera.setUseCentralAddress(useCentralAddress);
    camera.setPort(port);
    camera.setPath(path);
    camera.setLogin(login);
    camera.setPassword(password);
    return camera;
  }
}
