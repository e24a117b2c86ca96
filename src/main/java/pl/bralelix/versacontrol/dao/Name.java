/*
 * Plain holder for one NAME row: a nullable Long id, a nullable name, an int number and a long
 * crcId, moved to and from the table by NameDao.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "NAME".
 */
public class Name {

    /**
     * Null before insert; NameDao then stores the row id SQLite assigned.
     */
    private Long id;
    private String name;
    private int number;
    private long crcId;

    public Name() {
    }

    public Name(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order NameDao reads from a cursor.
     */
    public Name(Long id, String name, int number, long crcId) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.crcId = crcId;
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

    public long getCrcId() {
        return crcId;
    }

    public void setCrcId(long crcId) {
        this.crcId = crcId;
    }

}
