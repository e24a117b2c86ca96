package pl.bralelix.versacontrol.backup.model;

import pl.bralelix.versacontrol.backup.QRCameraData;
import pl.bralelix.versacontrol.dao.Camera;

/**
 * Backup form of a Camera entity: the same fields as a camera's QR code, which are the camera part
 * of the backup JSON. The id, the central and the number are left out: the importer sets them.
 */
public class BackupCamera extends QRCameraData {

  public BackupCamera(Camera camera) {
    super(camera);
  }

  public Camera toCamera() {
    return getCamera();
  }
}
