/*
 * Builds the GetStreamUri request for one media profile and extracts a stream URI from the
 * response. The profile token, typically one of those read from a GetProfiles response, goes into
 * the request. The request asks for RTP unicast over RTSP. The parser scans MediaUri elements in
 * order and returns the first Uri text that contains no '[' character. Parse or build failures are
 * logged and turn into null.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import android.util.Log;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP stream class.
 */
public class SoapStream extends BasicSoap {

    /**
     * Log tag.
     */
    private final static String TAG = "SOAP_STREAMS";

    /**
     * Gets streams from SOAP response.
     * @param message Response message
     * @return Content of tt:Uri tag
     */
    public String getStreamsFromResponse(String message){
        try {
            Document rsp = documentFromString(message);
            // Each MediaUri is checked in document order, and only its first tt:Uri child is used.
            NodeList mediaList = rsp.getElementsByTagName("trt:MediaUri");
            for (int i = 0; i < mediaList.getLength(); i++) {
                Element mediaElement = (Element) mediaList.item(i);
                NodeList uriList = mediaElement.getElementsByTagName("tt:Uri");
                // If a MediaUri has no tt:Uri, item(0) is null and the next line throws. The catch
                // then ends the whole search with null instead of trying later MediaUri elements.
                Element uriElement = (Element) uriList.item(0);
                String uri = uriElement.getFirstChild().getNodeValue();
                // A URI containing '[' is skipped and the loop moves to the next MediaUri. If
                // every candidate contains '[', the method returns null.
                if(!uri.contains("[")) {
                    return uri;
                }
            }
        } catch(Exception ex) {
            Log.w(TAG, "Stream Soap Excemption.");
        }
        // null covers an empty response, all candidates rejected, and parse failures alike.
        return null;
    }

    /**
     * Creates SOAP query to get stream.
     * @param token Token (profile identification)
     * @return SOAP message as String
     */
    @Override
    public String createSoapMessage(String token, Boolean useDigest, String username, String password) {
        // Builds a GetStreamUri request asking for an RTSP stream of the profile whose token is
        // passed in token. Returns null if the document cannot be built or serialized.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelopElement = createEnvelopeElement(doc);
            Element headerElement = createSecurityElement(doc, useDigest, username, password);

            Element bodyElement = doc.createElement("s:Body");
            bodyElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            bodyElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

            Element streamElement = doc.createElement("trt:GetStreamUri");
            streamElement.setAttribute("xmlns:trt", "http://www.onvif.org/ver10/media/wsdl");

            Element streamSetupElem  = doc.createElement("trt:StreamSetup");
            // The tt prefix is declared separately on Stream and on Transport because they are
            // siblings. Protocol, as Transport's child, inherits the declaration from Transport in
            // the serialized XML.
            Element streamElem = doc.createElement("tt:Stream");
            streamElem.setTextContent("RTP-Unicast");
            streamElem.setAttribute("xmlns:tt", "http://www.onvif.org/ver10/schema");
            Element transportElem = doc.createElement("tt:Transport");
            transportElem.setAttribute("xmlns:tt", "http://www.onvif.org/ver10/schema");

            Element protocolElem = doc.createElement("tt:Protocol");
            protocolElem.setTextContent("RTSP");

            // ProfileToken uses the trt prefix declared on its GetStreamUri parent.
            Element tokenElement = doc.createElement("trt:ProfileToken");
            tokenElement.setTextContent(token);

            transportElem.appendChild(protocolElem);
            streamSetupElem.appendChild(streamElem);
            streamSetupElem.appendChild(transportElem);

            // StreamSetup is appended before ProfileToken, and that is the order they appear in
            // the serialized request.
            streamElement.appendChild(streamSetupElem);
            streamElement.appendChild(tokenElement);

            bodyElement.appendChild(streamElement);

            envelopElement.appendChild(headerElement);
            envelopElement.appendChild(bodyElement);

            doc.appendChild(envelopElement);

            return stringFromDocument(doc);
        } catch (Exception e) {
            Log.e(TAG, "Timeout exception during SOAP request");
            return null;
        }
    }
}
