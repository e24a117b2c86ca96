/*
 * Plain holder for one VERSION row: a Long id, int major and minor numbers and a compilation Date,
 * with a getter and setter for each.
 */
package pl.bralelix.versacontrol.dao;

/**
 * Entity mapped to table "VERSION".
 */
public class Version {

    private Long id;
    /**
     * Primitive ints, so a Version built with the no-argument or id-only constructor has major and
     * minor 0.
     */
    private int major;
    private int minor;
    /**
     * Besides id, the only field here that can be null; it stays null unless set.
     */
    private java.util.Date compilation;

    public Version() {
    }

    public Version(Long id) {
        this.id = id;
    }

    /**
     * Sets all four fields at once; id may be null.
     */
    public Version(Long id, int major, int minor, java.util.Date compilation) {
        this.id = id;
        this.major = major;
        this.minor = minor;
        this.compilation = compilation;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public java.util.Date getCompilation() {
        return compilation;
    }

    public void setCompilation(java.util.Date compilation) {
        this.compilation = compilation;
    }

}
