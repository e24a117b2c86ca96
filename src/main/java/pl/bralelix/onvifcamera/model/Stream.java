package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URI;

/**
 * A media profile of an ONVIF device and the RTSP URI it streams on.
 */
public class Stream implements Serializable {

    private final String token;
    private final URI uri;

    public Stream(String token, URI uri) {
        this.token = token;
        this.uri = uri;
    }

    public String getToken() {
        return token;
    }

    public URI getUri() {
        return uri;
    }
}
