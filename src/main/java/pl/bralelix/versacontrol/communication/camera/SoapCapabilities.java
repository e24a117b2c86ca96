/*
 * Builds an ONVIF device GetCapabilities request that asks for every category, and reads the media
 * service address out of the camera's reply. createSoapMessage puts the BasicSoap envelope and
 * security header around the body and serialises the result. getCapabilitiesFromResponse parses
 * the reply text and returns one address, or an empty string when none is found or parsing fails.
 */
package pl.bralelix.versacontrol.communication.camera;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.noties.debug.Debug;

public class SoapCapabilities extends BasicSoap {
    /**
     * Tag names are matched with their prefix as written, since getElementsByTagName compares the
     * full qualified name.
     */
    private static final String ADDR_KEY = "tt:XAddr";

    private static final String MEDIA_KEY = "tt:Media";

    private static final String GET_CAPABILITIES = "tds:GetCapabilities";

    private static final String CATEGORY = "tds:Category";

    private static final String WSDL_KEY = "xmlns:tds";

    private static final String WSDL = "http://www.onvif.org/ver10/device/wsdl";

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
            Element getCapabilities = document.createElement(GET_CAPABILITIES);
            getCapabilities.setAttribute(WSDL_KEY, WSDL);
            Element category = document.createElement(CATEGORY);
            category.setTextContent("All");
            getCapabilities.appendChild(category);
            body.appendChild(getCapabilities);
            // The header goes in before the body because a SOAP envelope puts Header ahead of
            // Body, and the envelope joins the document only once it is complete.
            envelope.appendChild(header);
            envelope.appendChild(body);
            document.appendChild(envelope);

            return stringFromDocument(document);

        } catch (Exception e) {
            Debug.e(e, "Timeout exception during SOAP request");
            // Any builder or serialisation failure gives null rather than a partial message, so
            // callers must check for null before sending.
            return null;
        }
    }

    public String getCapabilitiesFromResponse(String res) {
        try {
            Document doc = documentFromString(res);
            NodeList mediaList = doc.getElementsByTagName(MEDIA_KEY);
            for (int i = 0; i < mediaList.getLength(); i++) {
                Element media = (Element)mediaList.item(i);
                // Only tt:XAddr elements nested inside the current tt:Media count, and the first
                // Media element that has one decides the result.
                NodeList nl = media.getElementsByTagName(ADDR_KEY);
                if (nl.getLength() > 0) {
                    // The text may hold several addresses separated by whitespace; only the first
                    // is returned.
                    return Arrays.asList(nl.item(0).getFirstChild().getNodeValue().split("\\s+")).get(0);
                }
            }
            return "";
        } catch (Exception e) {
            Debug.w(e, "Stream Soap Excemption.");
            return "";
        }
    }
}
