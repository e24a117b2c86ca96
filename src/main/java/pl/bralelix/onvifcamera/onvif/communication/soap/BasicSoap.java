/*
 * Supplies the shared machinery for ONVIF SOAP requests. Subclasses implement createSoapMessage,
 * building the envelope with createEnvelopeElement and createSecurityElement and serializing with
 * stringFromDocument. The caller sends the text and then passes the reply to checkIfAuthorized and
 * checkIfCorrect. Both checks work from the raw response string, so neither throws.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import android.util.Base64;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Common part of the ONVIF SOAP 1.2 requests: envelope, header with the WS-Security
 * UsernameToken (password digest), (de)serialization and the checks of a response. Documents are
 * built and parsed without namespace processing, so elements carry their prefixed names.
 */
public abstract class BasicSoap {

    /**
     * Namespace and type URIs of SOAP 1.2 and the OASIS WS-Security 1.0 UsernameToken profile,
     * written into attributes by hand.
     */
    private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String DIGEST_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    private static final String BASE64_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    public abstract String createSoapMessage(String argument, Boolean useDigest, String username, String password);

    /**
     * Default factory settings, so parsing is not namespace-aware; a malformed or null input
     * throws.
     */
    protected Document documentFromString(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    protected String stringFromDocument(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // "no" means the XML declaration is written at the top of the output.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    protected Element createEnvelopeElement(Document doc) {
        Element envelope = doc.createElement("s:Envelope");
        // The namespace has to be declared as a plain attribute because the document is not built
        // namespace-aware.
        envelope.setAttribute("xmlns:s", SOAP_NS);
        return envelope;
    }

    /**
     * The SOAP header; with useDigest and both credentials it holds the UsernameToken whose
     * password is Base64(SHA-1(nonce + created + password)).
     */
    protected Element createSecurityElement(Document doc, Boolean useDigest, String username, String password) throws Exception {
        Element header = doc.createElement("s:Header");
        // Anything short of useDigest true with a non-empty username and password yields an empty
        // Header, so the request goes out unauthenticated.
        if (useDigest == null || !useDigest || username == null || username.isEmpty()
                || password == null || password.isEmpty()) {
            return header;
        }

        // A fresh 16-byte random nonce per request lets the device reject replayed headers.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // Locale.US keeps the digits ASCII whatever the device locale, and the UTC zone matches
        // the literal Z suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());

        // The update order nonce, created, password is part of the digest formula; reordering it
        // yields a digest the device rejects. The raw nonce bytes are hashed, not their Base64
        // text.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes("UTF-8"));
        sha1.update(password.getBytes("UTF-8"));
        String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);

        Element security = doc.createElement("wsse:Security");
        security.setAttribute("xmlns:wsse", WSSE_NS);
        security.setAttribute("xmlns:wsu", WSU_NS);
        // mustUnderstand 1 requires the device to process the security header or fault.
        security.setAttribute("s:mustUnderstand", "1");
        Element token = doc.createElement("wsse:UsernameToken");
        Element user = doc.createElement("wsse:Username");
        user.setTextContent(username);
        Element pass = doc.createElement("wsse:Password");
        pass.setAttribute("Type", DIGEST_TYPE);
        pass.setTextContent(digest);
        Element nonceElement = doc.createElement("wsse:Nonce");
        nonceElement.setAttribute("EncodingType", BASE64_TYPE);
        // The nonce is sent Base64-encoded so the device can decode it back to the same bytes that
        // were hashed.
        nonceElement.setTextContent(Base64.encodeToString(nonce, Base64.NO_WRAP));
        Element createdElement = doc.createElement("wsu:Created");
        createdElement.setTextContent(created);

        token.appendChild(user);
        token.appendChild(pass);
        token.appendChild(nonceElement);
        token.appendChild(createdElement);
        security.appendChild(token);
        header.appendChild(security);
        return header;
    }

    /**
     * An empty response (no answer or an HTTP error such as 401) or a NotAuthorized fault means
     * the device wants (other) credentials.
     */
    public boolean checkIfAuthorized(String response) {
        // A plain substring test: "NotAuthorized" anywhere in the text, for example in a fault
        // subcode such as ter:NotAuthorized, counts as refused.
        return response != null && !response.isEmpty() && !response.contains("NotAuthorized");
    }

    /**
     * A response is correct when it parses, carries an element named ...Response and no Fault.
     */
    public boolean checkIfCorrect(String response) {
        try {
            // The "*" wildcard returns every element in document order.
            NodeList elements = documentFromString(response).getElementsByTagName("*");
            boolean hasResponse = false;
            for (int i = 0; i < elements.getLength(); i++) {
                String name = elements.item(i).getNodeName();
                // Strips any prefix: "env:Fault" becomes "Fault". A name with no colon gives
                // indexOf -1, so substring(0) keeps it whole.
                name = name.substring(name.indexOf(':') + 1);
                if (name.equals("Fault")) {
                    // A Fault anywhere wins, even if a ...Response element came earlier.
                    return false;
                }
                // Matches names such as "trt:GetProfilesResponse", which become
                // "GetProfilesResponse".
                hasResponse |= name.endsWith("Response");
            }
            return hasResponse;
        } catch (Exception e) {
            // Parse failures, including a null response, count as not correct.
            return false;
        }
    }
}
