package pl.bralelix.versacontrol.communication.camera;

/**
 * These Soap* classes duplicate the camera module's and are not called; they share its base.
 */
public abstract class BasicSoap extends pl.bralelix.onvifcamera.onvif.communication.soap.BasicSoap {
}
