/*
 * Finds ONVIF cameras on the local network and lists the video streams of one camera. Discovery is
 * handed to a new OnvifDiscoverer on each call. Stream lookup uses one OnvifCommunicator for three
 * steps in a fixed order: first the media service URL from the device URL, then the profile names
 * from that media URL, then one stream URI per profile.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.model.Stream;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;

public class Onvif {

    public Onvif() {

    }

    public List<URL> discoverLocalDevices() {
        OnvifDiscoverer discoverer = new OnvifDiscoverer();
        return discoverer.discoverLocalDevices();
    }

    public List<Stream> fetchStreams(URL url, String user, String pass) throws OnvifAuthorizationException, OnvifSoapException {
        OnvifCommunicator communicator;
        List<String> profiles;
        List<Stream> streams = new ArrayList<>();

        // One communicator serves all three steps, so a switch to digest auth made by an earlier
        // request carries into the later ones.
        communicator = new OnvifCommunicator(user, pass);
        URL mediaService = communicator.getMediaUrl(url);
        // A null media service or an empty profile list ends the lookup with an empty list rather
        // than an exception.
        if (mediaService != null) {
            profiles = communicator.getProfiles(mediaService);
            if (profiles.size() > 0) {
                for (String profile : profiles) {
                    URI stream = communicator.getStreamUri(mediaService, profile);
                    // A profile whose stream lookup gives null is left out, so the result can hold
                    // fewer streams than there are profiles.
                    if (stream != null) {
                        streams.add(new Stream(profile, stream));
                    }
                }
            }
        }
        return streams;
    }
}
