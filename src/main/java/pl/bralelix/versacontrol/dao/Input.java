/*
 * Holds one row of the INPUT table for InputDao to read and write. Only id can be null; name is a
 * String but its column is NOT NULL. The remaining fields are primitives, so unset numbers read as
 * 0 and unset flags as false.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "INPUT".
 */
public class Input {

    /**
     * Null before insert; InputDao stores the new row id here afterwards.
     */
    private Long id;
    /**
     * Must not be null when saved: InputDao binds it unconditionally with bindString into a NOT
     * NULL column.
     */
    private String name;
    private int number;
    private boolean exists;
    private boolean firstZone;
    private boolean secondZone;
    private boolean activeDay;
    private boolean activeNight;
    /**
     * Key of the owning Central row, used by InputDao to list a central's inputs.
     */
    private long centralId;

    public Input() {
    }

    public Input(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the INPUT column order that InputDao reads.
     */
    public Input(Long id, String name, int number, boolean exists, boolean firstZone, boolean secondZone, boolean activeDay, boolean activeNight, long centralId) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.exists = exists;
        this.firstZone = firstZone;
        this.secondZone = secondZone;
        this.activeDay = activeDay;
        this.activeNight = activeNight;
        this.centralId = centralId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean getExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean getFirstZone() {
        return firstZone;
    }

    public void setFirstZone(boolean firstZone) {
        this.firstZone = firstZone;
    }

    public boolean getSecondZone() {
        return secondZone;
    }

    public void setSecondZone(boolean secondZone) {
        this.secondZone = secondZone;
    }

    public boolean getActiveDay() {
        return activeDay;
    }

    public void setActiveDay(boolean activeDay) {
        this.activeDay = activeDay;
    }

    public boolean getActiveNight() {
        return activeNight;
    }

    public void setActiveNight(boolean activeNight) {
        this.activeNight = activeNight;
    }

    public long getCentralId() {
        return centralId;
    }

    public void setCentralId(long centralId) {
        this.centralId = centralId;
    }

}
