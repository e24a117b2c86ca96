/*
 * Lets other code get a Central and its list of Camera objects from the implementer.
 */
package pl.bralelix.versacontrol.activity;

import java.util.List;

import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;

public interface CentralDataProvider {
    Central getCentral();
    List<Camera> getCameras();
}
