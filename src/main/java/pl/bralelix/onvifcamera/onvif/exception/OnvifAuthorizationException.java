package pl.bralelix.onvifcamera.onvif.exception;

/**
 * The device refused the request: a login (or another one) is needed.
 */
public class OnvifAuthorizationException extends Exception {
}
