/*
 * Builds the media-service GetProfiles request and reads the profile tokens from its response.
 * Building follows the same envelope, security header and body sequence as the other SOAP request
 * builders, and serializes the document through an inherited helper. The parser returns one token
 * per Profiles element in document order. It returns null, not an empty list, when parsing throws.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP profile class.
 */
public class SoapProfile extends BasicSoap {

    /**
     * Log tag.
     */
    private final static String TAG = "SOAP_PROFILES";

    /**
     * Get profiles from SOAP response.
     * @param message Response message
     * @return Tokens of profiles
     */
    public List<String> getProfilesFromResponse(String message) {
        try {
            List<String> result = new ArrayList<String>();
            Document rsp = documentFromString(message);
            // Matching is on the literal "trt:Profiles" tag name, so the prefix in the response
            // must be exactly trt.
            NodeList profileList = rsp.getElementsByTagName("trt:Profiles");
            for (int i = 0; i < profileList.getLength(); i++) {
                Element profileElement = (Element) profileList.item(i);
                // getAttribute returns an empty string when the token attribute is absent, so such
                // a profile still adds an entry and list positions stay aligned with the Profiles
                // elements.
                result.add(profileElement.getAttribute("token"));
            }
            // An empty list means the response parsed but held no profiles; null (below) means
            // parsing failed.
            return result;
        } catch(Exception ex) {
            Log.w(TAG, "Profile Soap Excemption.");
        }
        return null;
    }

    /**
     * Creates SOAP query to get profiles.
     * @return SOAP message as String
     */
    @Override
    public String createSoapMessage(String nullString, Boolean useDigest, String username, String password) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelopElement = createEnvelopeElement(doc);
            Element headerElement = createSecurityElement(doc, useDigest, username, password);

            Element bodyElement = doc.createElement("s:Body");
            bodyElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            bodyElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

            // The element is declared with a default namespace rather than a prefix, so
            // GetProfiles and any unprefixed children fall into the media namespace.
            Element getProfilesElement = doc.createElement("GetProfiles");
            getProfilesElement.setAttribute("xmlns", "http://www.onvif.org/ver10/media/wsdl");


            bodyElement.appendChild(getProfilesElement);

            // The security header must precede the body in the envelope.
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
