/*
 * Holds one SYSTEM_NOTIF row: optional text, title, millis and creation Date, with no id of
 * another entity; SystemNotifDao moves it to and from the database.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "SYSTEM_NOTIF".
 */
public class SystemNotif {

    /**
     * Null before insert; SystemNotifDao writes the assigned row id back here.
     */
    private Long id;
    private String text;
    private String title;
    private Long millis;
    private java.util.Date createdAt;

    public SystemNotif() {
    }

    public SystemNotif(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the table's columns and the cursor offsets SystemNotifDao reads; any
     * argument may be null, since no column of the table is NOT NULL.
     */
    public SystemNotif(Long id, String text, String title, Long millis, java.util.Date createdAt) {
        this.id = id;
        this.text = text;
        this.title = title;
        this.millis = millis;
        this.createdAt = createdAt;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

}
