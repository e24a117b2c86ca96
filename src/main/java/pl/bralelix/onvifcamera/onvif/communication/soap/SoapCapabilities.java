/*
 * Parses an ONVIF device capabilities response to pick a media service address, and builds the
 * GetCapabilities request that asks for every capability category. The request builder combines
 * inherited helpers: it gets an envelope and a security header, appends the header and then the
 * body to the envelope, and serializes the result. Each method catches every exception and logs
 * it. The parser then falls back to an empty string and the builder to null, so callers must check
 * for both.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP capabilities class.
 */
public class SoapCapabilities extends BasicSoap {

    /**
     * Log tag.
     */
    private final static String TAG = "SOAP_CAPABILITIES";

    /**
     * Get capabilities from SOAP response.
     * @param message Response message
     * @return First address from XAddr tag of Media tag
     */
    public String getCapabilitiesFromResponse(String message) {
        try {
            Document rsp = documentFromString(message);
            // getElementsByTagName matches the qualified tag name literally, prefix included. A
            // response that uses another prefix for the same namespace finds no Media element and
            // ends with an empty string.
            NodeList mediaList = rsp.getElementsByTagName("tt:Media");
            for (int i = 0; i < mediaList.getLength(); i++) {
                Element mediaElement = (Element) mediaList.item(i);
                NodeList xAddrList = mediaElement.getElementsByTagName("tt:XAddr");
                // Media elements without an XAddr child are skipped. The first one that has one
                // ends the search, even if later Media elements exist.
                if (xAddrList.getLength() > 0) {
                    Element xAddrElement = (Element) xAddrList.item(0);
                    // An empty XAddr has no child node, so getFirstChild returns null and the
                    // NullPointerException lands in the catch, giving an empty string.
                    String addresses =  xAddrElement.getFirstChild().getNodeValue();
                    // XAddr may hold several whitespace-separated addresses. For example, "addrA
                    // addrB" splits into [addrA, addrB] and addrA is returned.
                    List<String> addressList = Arrays.asList(addresses.split("\\s+"));;
                    return addressList.get(0);
                }
            }
        } catch(Exception ex) {
            Log.w(TAG, "Stream Soap Excemption.");
        }
        // Reached both when no Media element carries an XAddr and after any parse failure.
        return "";
    }

    /**
     * Creates SOAP query to get capabilities.
     * @return SOAP message as String
     */
    @Override
    public String createSoapMessage(String uri, Boolean useDigest, String username, String password) {
        try {
            // A fresh document per call, so messages never share nodes.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelopElement = createEnvelopeElement(doc);
            Element headerElement = createSecurityElement(doc, useDigest, username, password);

            Element bodyElement = doc.createElement("s:Body");
            bodyElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            bodyElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

            Element getCapElement = doc.createElement("tds:GetCapabilities");
            getCapElement.setAttribute("xmlns:tds", "http://www.onvif.org/ver10/device/wsdl");

            Element categoryElem = doc.createElement("tds:Category");

            // Category "All" requests every capability section, not only Media, in one round trip.
            categoryElem.setTextContent("All");

            getCapElement.appendChild(categoryElem);
            bodyElement.appendChild(getCapElement);

            // The header is appended before the body so it serializes first inside the envelope.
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
