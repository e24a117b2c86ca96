package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URI;

/**
 * A discovered stream with the user's choice: whether to add it and under which name (the
 * profile token until renamed).
 */
public class OnvifStream implements Serializable {

    private final Stream stream;
    private String name;
    private boolean selected;

    public OnvifStream(Stream stream) {
        this.stream = stream;
        this.name = stream.getToken();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public URI getUri() {
        return stream.getUri();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
