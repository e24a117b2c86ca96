/*
 * Describes one discovered device: its fixed number and service URL, the streams read from it, the
 * credentials that succeeded and the external address and port used to reach it. Only number and
 * url are fixed at construction; everything else is filled in later through setters.
 */
package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

/**
 * A device found by discovery: its service address, its streams once fetched, the login that
 * worked and the address it is reached on from outside.
 */
public class OnvifDevice implements Serializable {

    private final int number;
    private final URL url;
    /**
     * Final, but the getter hands out this same list, so callers add and remove streams on it
     * directly.
     */
    private final ArrayList<OnvifStream> streams = new ArrayList<>();
    private String username;
    private String password;
    private String externalAddress;
    /**
     * Defaults to 554, the standard RTSP port, until a setter replaces it.
     */
    private int externalPort = 554;
    private boolean useCentralAddress;
    /**
     * Starts false; only setUsed changes it.
     */
    private boolean used;

    public OnvifDevice(int number, URL url) {
        this.number = number;
        this.url = url;
    }

    public int getNumber() {
        return number;
    }

    public URL getUrl() {
        return url;
    }

    public ArrayList<OnvifStream> getStreams() {
        return streams;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    public boolean getUseCentralAddress() {
        return useCentralAddress;
    }

    public void setUseCentralAddress(boolean useCentralAddress) {
        this.useCentralAddress = useCentralAddress;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
