/*
 * Holds one camera row as plain fields with getters and setters. CameraDao copies each field to
 * and from one column of the CAMERA table. When it builds an entity from a row, it uses the full
 * constructor, whose arguments follow the column order. Because the class is Serializable, an
 * instance can be passed whole between components.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "CAMERA".
 */
public class Camera implements java.io.Serializable {

    /**
     * Stays null until the row is inserted; CameraDao then writes the assigned row id back here.
     */
    private Long id;
    /** Not-null value. */
    private String name;
    private String address;
    /**
     * Primitive, like number and centralId, so it maps to a NOT NULL column and is false on a
     * newly constructed instance.
     */
    private boolean useCentralAddress;
    /**
     * Boxed so that a missing port is stored as a NULL column rather than as zero.
     */
    private Integer port;
    private String path;
    private String login;
    private String password;
    /**
     * CameraDao sorts a central's camera list by this value in ascending order.
     */
    private long number;
    /**
     * Row id of the owning central; CameraDao selects a central's cameras by matching this value.
     */
    private long centralId;

    public Camera() {
    }

    public Camera(Long id) {
        this.id = id;
    }

    public Camera(Long id, String name, String address, boolean useCentralAddress, Integer port, String path, String login, String password, long number, long centralId) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.useCentralAddress = useCentralAddress;
        this.port = port;
        this.path = path;
        this.login = login;
        this.password = password;
        this.number = number;
        this.centralId = centralId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getName() {
        return name;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getUseCentralAddress() {
        return useCentralAddress;
    }

    public void setUseCentralAddress(boolean useCentralAddress) {
        this.useCentralAddress = useCentralAddress;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getCentralId() {
        return centralId;
    }

    public void setCentralId(long centralId) {
        this.centralId = centralId;
    }

}
