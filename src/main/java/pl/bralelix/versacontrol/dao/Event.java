/*
 * Holds one row of the EVENT table as a plain object that EventDao fills from a cursor and binds
 * back into statements. Wrapper-typed fields can be null and map to nullable columns. address and
 * centralId are primitives matching the two NOT NULL columns, so they read as 0 when unset rather
 * than null.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "EVENT".
 */
public class Event {

    /**
     * Null until the row is inserted; EventDao then writes the new row id here, and this key is
     * how later updates and deletes find the row.
     */
    private Long id;
    private int address;
    private Integer source;
    private Integer code;
    private Boolean restore;
    private Boolean isBeingDownloaded;
    private Integer zone;
    private Long millis;
    private Integer s1;
    private Integer s2;
    private String ip;
    /**
     * Key of the owning Central row; EventDao's query for a central's event list filters on this
     * value.
     */
    private long centralId;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the column order EventDao reads, with id first and centralId last.
     */
    public Event(Long id, int address, Integer source, Integer code, Boolean restore, Boolean isBeingDownloaded, Integer zone, Long millis, Integer s1, Integer s2, String ip, long centralId) {
        this.id = id;
        this.address = address;
        this.source = source;
        this.code = code;
        this.restore = restore;
        this.isBeingDownloaded = isBeingDownloaded;
        this.zone = zone;
        this.millis = millis;
        this.s1 = s1;
        this.s2 = s2;
        this.ip = ip;
        this.centralId = centralId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Boolean getRestore() {
        return restore;
    }

    public void setRestore(Boolean restore) {
        this.restore = restore;
    }

    public Boolean getIsBeingDownloaded() {
        return isBeingDownloaded;
    }

    public void setIsBeingDownloaded(Boolean isBeingDownloaded) {
        this.isBeingDownloaded = isBeingDownloaded;
    }

    public Integer getZone() {
        return zone;
    }

    public void setZone(Integer zone) {
        this.zone = zone;
    }

    public Long getMillis() {
        return millis;
    }

    public void setMillis(Long millis) {
        this.millis = millis;
    }

    public Integer getS1() {
        return s1;
    }

    public void setS1(Integer s1) {
        this.s1 = s1;
    }

    public Integer getS2() {
        return s2;
    }

    public void setS2(Integer s2) {
        this.s2 = s2;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getCentralId() {
        return centralId;
    }

    public void setCentralId(long centralId) {
        this.centralId = centralId;
    }

}
