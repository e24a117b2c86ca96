/*
 * Serializable holder for a central's name, id and MAC.
 */
package pl.bralelix.versacontrol.backup;

import java.io.Serializable;

public class QRCentralData implements Serializable {
    private String name;
    private String id;
    private String mac;

    public QRCentralData(String name, String id, String mac) {
        this.name = name;
        // Removes every space character from id and mac, so "12 34" becomes "1234"; both arguments
        // must be non-null.
        this.id = id.replaceAll(" ", "");
        this.mac = mac.replaceAll(" ", "");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }
}
