/*
 * Builds an ONVIF GetStreamUri request for one media profile and pulls a stream address out of the
 * reply. The token argument becomes trt:ProfileToken, and the stream setup asks for RTP unicast
 * carried over RTSP. getStreamsFromResponse scans each trt:MediaUri in the reply and returns the
 * first tt:Uri text that holds no '[' character, or null.
 */
package pl.bralelix.versacontrol.communication.camera;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.noties.debug.Debug;

public class SoapStream extends BasicSoap {
    private static final String URI = "tt:Uri";

    private static final String MEDIA_KEY = "trt:MediaUri";

    private static final String GET_STREAM = "trt:GetStreamUri";

    private static final String STREAM_SETUP = "trt:StreamSetup";

    private static final String TTSTREAM = "tt:Stream";

    private static final String TRANSPORT = "tt:Transport";

    private static final String PROTOCOL = "tt:Protocol";

    private static final String RTSP = "RTSP";

    private static final String RTP_UNICAST = "RTP-Unicast";

    private static final String PROFILE_TOKEN = "trt:ProfileToken";

    /**
     * Namespace bound to the tt prefix. It is declared on both tt:Stream and tt:Transport because
     * neither GetStreamUri nor StreamSetup declares it, and tt:Protocol inherits it from
     * Transport.
     */
    private static final String ONVIF = "http://www.onvif.org/ver10/schema";

    @Override
    public String createSoapMessage(String token, Boolean needNonce, String user, String password) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element envelope = createEnvelopeElement(document);
            Element header = createSecurityElement(document, needNonce, user, password);
            Element body = document.createElement("s:Body");
            body.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            body.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            Element stream = document.createElement(GET_STREAM);
            stream.setAttribute("xmlns:trt", "http://www.onvif.org/ver10/media/wsdl");
            Element streamSetup = document.createElement(STREAM_SETUP);
            Element ttStream = document.createElement(TTSTREAM);
            ttStream.setTextContent(RTP_UNICAST);
            ttStream.setAttribute("xmlns:tt", ONVIF);
            Element transport = document.createElement(TRANSPORT);
            transport.setAttribute("xmlns:tt", ONVIF);
            Element protocol = document.createElement(PROTOCOL);
            protocol.setTextContent(RTSP);
            Element profileToken = document.createElement(PROFILE_TOKEN);
            profileToken.setTextContent(token);
            // Children are attached so that StreamSetup precedes ProfileToken inside GetStreamUri,
            // and Stream precedes Transport inside StreamSetup, matching the element sequence of
            // the request.
            transport.appendChild(protocol);
            streamSetup.appendChild(ttStream);
            streamSetup.appendChild(transport);
            stream.appendChild(streamSetup);
            stream.appendChild(profileToken);
            body.appendChild(stream);
            envelope.appendChild(header);
            envelope.appendChild(body);
            document.appendChild(envelope);

            return stringFromDocument(document);

        } catch (Exception e) {
            Debug.e(e, "Timeout exception during SOAP request");
            // Failure while building or serialising yields null, never a partial message.
            return null;
        }
    }

    public String getStreamsFromResponse(String res) {
        try {
            Document doc = documentFromString(res);
            NodeList streams = doc.getElementsByTagName(MEDIA_KEY);
            for (int i = 0; i < streams.getLength(); i++) {
                Element mediaUri = (Element)streams.item(i);
                NodeList nl = mediaUri.getElementsByTagName(URI);
                // Only the first tt:Uri under each MediaUri is read. If it is missing or has no
                // text, the NullPointerException is caught below and the whole call returns null,
                // even if a later MediaUri would have matched.
                Element elem = (Element)nl.item(0);
                String uri = elem.getFirstChild().getNodeValue();
                // A URI containing '[', as a bracketed IPv6 host would, is passed over in favour
                // of the next MediaUri; if every one contains it, the loop ends and null is
                // returned.
                if (!uri.contains("[")) {
                    return uri;
                }
            }
            return null;
        } catch (Exception e) {
            Debug.w(e, "Stream Soap Excemption.");
            return null;
        }
    }

}
