/*
 * Holds one TROUBLE row: an int number, optional idx and text strings, and the id of the Central
 * row it belongs to, stored and loaded by TroubleDao.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "TROUBLE".
 */
public class Trouble {

    /**
     * Null before insert; TroubleDao sets it to the SQLite row id afterwards.
     */
    private Long id;
    private int number;
    private String idx;
    private String text;
    /**
     * Primitive, so never null; TroubleDao's list query for one Central matches on it.
     */
    private long centralId;

    public Trouble() {
    }

    public Trouble(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the table's column order, the order TroubleDao reads from a cursor.
     */
    public Trouble(Long id, int number, String idx, String text, long centralId) {
        this.id = id;
        this.number = number;
        this.idx = idx;
        this.text = text;
        this.centralId = centralId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCentralId() {
        return centralId;
    }

    public void setCentralId(long centralId) {
        this.centralId = centralId;
    }

}
