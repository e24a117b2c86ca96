/*
 * Serializable copy of a camera's seven connection settings. The constructor reads them from a
 * Camera, and getCamera writes them into a new Camera, so the result matches the source only in
 * these fields. Boxed fields may hold null and are passed through unchanged.
 */
package pl.bralelix.versacontrol.backup;

import java.io.Serializable;

import pl.bralelix.versacontrol.dao.Camera;

public class QRCameraData implements Serializable {
    private String name;
    private String address;
    /**
     * Boxed, so a missing port stays null rather than becoming 0.
     */
    private Integer port;
    private String login;
    private String password;
    private String path;
    private Boolean useCentralAddress;

    public QRCameraData(Camera camera) {
        name = camera.getName();
        address = camera.getAddress();
        useCentralAddress = camera.getUseCentralAddress();
        port = camera.getPort();
        path = camera.getPath();
        login = camera.getLogin();
        password = camera.getPassword();
    }

    /**
     * Returns a new Camera on each call; any field not copied keeps the value a new Camera starts
     * with.
     */
    public Camera getCamera() {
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

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public Boolean isUseCentralAddress() {
        return useCentralAddress;
    }
}
