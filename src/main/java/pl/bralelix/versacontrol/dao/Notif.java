/*
 * Holds one NOTIF row: optional text, an optional millis number, an optional creation Date and the
 * id of the Central row it belongs to, moved to and from the database by NotifDao.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "NOTIF".
 */
public class Notif {

    private Long id;
    private String text;
    private Long millis;
    private java.util.Date createdAt;
    /**
     * Primitive and so never null; NotifDao's lookup of one Central's notifications matches on
     * this value.
     */
    private long centralId;

    public Notif() {
    }

    public Notif(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the table's columns, the order NotifDao reads them from a cursor.
     */
    public Notif(Long id, String text, Long millis, java.util.Date createdAt, long centralId) {
        this.id = id;
        this.text = text;
        this.millis = millis;
        this.createdAt = createdAt;
        this.centralId = centralId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getMillis() {
        return millis;
    }

    public void setMillis(Long millis) {
        this.millis = millis;
    }

    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public long getCentralId() {
        return centralId;
    }

    public void setCentralId(long centralId) {
        this.centralId = centralId;
    }

}
