/*
 * Builds an ONVIF media GetProfiles request and collects the profile tokens from the camera's
 * reply. Each token is the kind of value that a GetStreamUri request, as built by SoapStream,
 * carries in trt:ProfileToken.
 */
package pl.bralelix.versacontrol.communication.camera;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.noties.debug.Debug;

public class SoapProfile extends BasicSoap {

    private static final String TOKEN_KEY = "token";

    private static final String PROFILE_KEY = "trt:Profiles";

    private static final String PROFILES = "GetProfiles";

    private static final String ONVIF = "http://www.onvif.org/ver10/media/wsdl";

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
            Element profiles = document.createElement(PROFILES);
            // GetProfiles carries no prefix, so the media service namespace is declared as the
            // default namespace on the element itself.
            profiles.setAttribute("xmlns", ONVIF);
            body.appendChild(profiles);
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

    /**
     * Returns tokens in document order, one per trt:Profiles element. The list is empty when the
     * reply has none, and the method returns null if parsing throws, so callers must handle both.
     */
    public List<String> getProfilesFromResponse(String res) {
        try {
            List<String> profiles = new ArrayList<String>();
            Document doc = documentFromString(res);
            NodeList profileList = doc.getElementsByTagName(PROFILE_KEY);
            for (int i = 0; i < profileList.getLength(); i++) {
                Element elem = (Element)profileList.item(i);
                // getAttribute gives an empty string when a profile element has no token
                // attribute, so such a profile adds an empty entry rather than being skipped.
                profiles.add(elem.getAttribute(TOKEN_KEY));
            }
            return profiles;
        } catch (Exception e) {
            Debug.w(e, "Profile Soap Excemption.");
            return null;
        }
    }

}
