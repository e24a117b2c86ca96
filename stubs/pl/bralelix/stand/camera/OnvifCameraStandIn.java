// Stand-in for an ONVIF IP camera (network video transmitter) on 127.0.0.1: answers WS-Discovery
// probes over UDP and the device/media SOAP requests (GetCapabilities, GetProfiles, GetStreamUri)
// over HTTP from its own state: one user with a password (Basic or WS-Security digest) and
// profiles with their RTSP stream URIs. It streams no video.
package pl.bralelix.stand.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers discovery probes on a loopback UDP socket instead of joining the WS-Discovery multicast
 * group on port 3702 as real devices do, sends no Hello or Bye, and over HTTP handles just three
 * operations, faulting on all others, including mandatory ones such as GetDeviceInformation.
 */
public class OnvifCameraStandIn {

    private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ADDR_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String DISC_NS = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String TT_NS = "http://www.onvif.org/ver10/schema";
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"" + SOAP_NS + "\" xmlns:a=\"" + ADDR_NS + "\" xmlns:d=\"" + DISC_NS + "\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\">%s<s:Body>%s</s:Body></s:Envelope>";

    private final String user;
    private final String password;
    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final String deviceId = "urn:uuid:" + UUID.randomUUID();

    private DatagramSocket udp;
    private HttpServer http;

    /**
     * @param user     the one account; null leaves the camera open to anyone
     * @param password its password
     */
    public OnvifCameraStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public OnvifCameraStandIn addProfile(String token, String streamUri) {
        profiles.put(token, streamUri);
        return this;
    }

    /**
     * Listens on 127.0.0.1 (port 0 = any free port).
     */
    public OnvifCameraStandIn start(int discoveryPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/onvif/", this::handleSoap);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
        Thread thread = new Thread(this::serveDiscovery, "onvif-camera-discovery");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    public int getDiscoveryPort() {
        return udp.getLocalPort();
    }

    public String getServiceAddress(String service) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/onvif/" + service;
    }

    // ---- WS-Discovery ----

    private void serveDiscovery() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] reply = answerProbe(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                // not a probe: ignored
            }
        }
    }

    private byte[] answerProbe(InputStream in) throws Exception {
        Document probe = parse(in);
        Element messageId = first(probe, ADDR_NS, "MessageID");
        Element types = first(probe, DISC_NS, "Types");
        // Only the Types text is matched, as a substring, and Scopes are ignored, whereas a real
        // device also filters probes by scope.
        if (first(probe, DISC_NS, "Probe") == null || messageId == null
                || (types != null && !types.getTextContent().contains("NetworkVideoTransmitter"))) {
            return null;
        }
        String header = "<s:Header><a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:RelatesTo>" + escape(messageId.getTextContent().trim()) + "</a:RelatesTo>"
                + "<a:To>" + ADDR_NS + "/role/anonymous</a:To>"
                + "<a:Action>" + DISC_NS + "/ProbeMatches</a:Action></s:Header>";
        String body = "<d:ProbeMatches><d:ProbeMatch>"
                + "<a:EndpointReference><a:Address>" + deviceId + "</a:Address></a:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:XAddrs>" + getServiceAddress("device_service") + "</d:XAddrs>"
                + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>";
        return String.format(ENVELOPE, header, body).getBytes(StandardCharsets.UTF_8);
    }

    // ---- SOAP over HTTP ----

    private void handleSoap(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Document request = parse(exchange.getRequestBody());
            Element operation = firstChildElement(first(request, SOAP_NS, "Body"));
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), request)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"onvif\"");
                status = 401;
                body = fault("ter:NotAuthorized", "Sender not authorized");
            } else {
                body = answer(exchange.getRequestURI().getPath(), operation);
                status = body.contains("<s:Fault>") ? 400 : 200;
            }
        } catch (Exception e) {
            status = 400;
            body = fault("ter:WellFormed", "Malformed request");
        }
        byte[] bytes = String.format(ENVELOPE, "", body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Element operation) {
        String name = operation == null ? "" : operation.getLocalName();
        // Returns the Device and Media addresses whatever Category was asked for, without the
        // capability details a real device lists.
        if (path.endsWith("/device_service") && name.equals("GetCapabilities")) {
            return "<tds:GetCapabilitiesResponse><tds:Capabilities>"
                    + "<tt:Device><tt:XAddr>" + getServiceAddress("device_service") + "</tt:XAddr></tt:Device>"
                    + "<tt:Media><tt:XAddr>" + getServiceAddress("media_service") + "</tt:XAddr></tt:Media>"
                    + "</tds:Capabilities></tds:GetCapabilitiesResponse>";
        }
        if (path.endsWith("/media_service") && name.equals("GetProfiles")) {
            // Profiles carry only a token and a Name, without the video source and encoder
            // configurations a real profile holds.
            StringBuilder answer = new StringBuilder("<trt:GetProfilesResponse>");
            for (String token : profiles.keySet()) {
                answer.append("<trt:Profiles token=\"").append(escape(token)).append("\" fixed=\"true\">")
                        .append("<tt:Name>").append(escape(token)).append("</tt:Name></trt:Profiles>");
            }
            return answer.append("</trt:GetProfilesResponse>").toString();
        }
        if (path.endsWith("/media_service") && name.equals("GetStreamUri")) {
            Element token = firstByLocalName(operation, "ProfileToken");
            String uri = token == null ? null : profiles.get(token.getTextContent().trim());
            if (uri == null) {
                return fault("ter:NoProfile", "No such profile");
            }
            // the StreamSetup needs a stream type and a transport protocol, both in the schema namespace
            Element stream = first(operation, TT_NS, "Stream");
            Element transport = first(operation, TT_NS, "Transport");
            if (stream == null || !stream.getTextContent().trim().matches("RTP-Unicast|RTP-Multicast")
                    || transport == null || first(transport, TT_NS, "Protocol") == null) {
                return fault("ter:InvalidStreamSetup", "Stream type or transport not supported");
            }
            // The stored URI is returned for any accepted Protocol, so RTSP, UDP and HTTP setups
            // all get the same address.
            return "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + escape(uri) + "</tt:Uri>"
                    + "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                    + "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
                    + "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
        }
        return fault("ter:ActionNotSupported", "Not supported: " + name);
    }

    /**
     * Open camera, or the right user and password in HTTP Basic or in a WS-Security UsernameToken
     * (digest = Base64(SHA-1(nonce + created + password)), or plain text).
     */
    private boolean authorized(String authorization, Document request) throws Exception {
        if (user == null) {
            return true;
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            if (pair.equals(user + ":" + password)) {
                return true;
            }
        }
        Element token = first(request, WSSE_NS, "UsernameToken");
        if (token == null) {
            return false;
        }
        Element name = first(token, WSSE_NS, "Username");
        Element pass = first(token, WSSE_NS, "Password");
        if (name == null || pass == null || !user.equals(name.getTextContent().trim())) {
            return false;
        }
        if (!pass.getAttribute("Type").endsWith("#PasswordDigest")) {
            return password.equals(pass.getTextContent());
        }
        Element nonce = first(token, WSSE_NS, "Nonce");
        Element created = first(token, WSU_NS, "Created");
        if (nonce == null || created == null) {
            return false;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(nonce.getTextContent().trim()));
        sha1.update(created.getTextContent().trim().getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha1.digest()).equals(pass.getTextContent().trim());
    }

    // ---- XML helpers ----

    private static String fault(String subcode, String reason) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode
                + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + escape(reason)
                + "</s:Text></s:Reason></s:Fault>";
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static Element first(Node scope, String namespace, String localName) {
        NodeList list = scope instanceof Document
                ? ((Document) scope).getElementsByTagNameNS(namespace, localName)
                : ((Element) scope).getElementsByTagNameNS(namespace, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static Element firstByLocalName(Element scope, String localName) {
        return first(scope, "*", localName);
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Runs until killed. Arguments: [--discovery-port N] [--http-port N] [--user U --password P]
     * [--profile TOKEN=RTSP_URI]... (defaults: 37020, 8080, open, main=rtsp://127.0.0.1:554/main).
     */
    public static void main(String[] args) throws Exception {
        int discoveryPort = 37020;
        int httpPort = 8080;
        String user = null;
        String password = null;
        Map<String, String> profiles = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--discovery-port": discoveryPort = Integer.parseInt(args[i + 1]); break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--profile":
                    String[] parts = args[i + 1].split("=", 2);
                    profiles.put(parts[0], parts[1]);
                    break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (profiles.isEmpty()) {
            profiles.put("main", "rtsp://127.0.0.1:554/main");
        }
        OnvifCameraStandIn camera = new OnvifCameraStandIn(user, password);
        for (Map.Entry<String, String> profile : profiles.entrySet()) {
            camera.addProfile(profile.getKey(), profile.getValue());
        }
        camera.start(discoveryPort, httpPort);
        System.out.println("ONVIF camera stand-in: discovery udp://127.0.0.1:" + camera.getDiscoveryPort()
                + ", device " + camera.getServiceAddress("device_service") + ", profiles " + profiles);
    }
}
