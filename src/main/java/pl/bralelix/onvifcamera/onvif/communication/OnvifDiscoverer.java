/*
 * Runs a WS-Discovery probe over UDP to find ONVIF video transmitters. A SOAP Probe tagged with a
 * random message UUID is sent to the multicast host and port. Replies are then collected until
 * none arrives within 2000 ms. Only replies whose RelatesTo matches that UUID are kept, and from
 * each one the first non-bracketed entry of XAddrs becomes a device URL. Each reply is parsed
 * twice, once per lookup, each time from a fresh stream over the packet bytes.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import org.apache.commons.io.IOUtils;

public class OnvifDiscoverer {
    private static final String TAG = "ONVIF_DISCOVERER";
    // The probe's target and the local port are settings (system properties, read by each new
    // discoverer) so that a test can point discovery at a device on 127.0.0.1.
    private final int BROADCAST_PORT = Integer.getInteger("onvif.discovery.port", 3702);
    private final String BROADCAST_HOST = System.getProperty("onvif.discovery.host", "239.255.255.250");
    /**
     * Defaults to the value of BROADCAST_PORT, which works only because that field is declared,
     * and so initialised, first.
     */
    private final int LOCAL_PORT = Integer.getInteger("onvif.discovery.localPort", BROADCAST_PORT);
    private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ONVIF_NS = "http://www.onvif.org/ver10/network/wsdl";
    private static final String ADDR_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String DISC_NS = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String ENVELOPE_TAG = "Envelope";

    List<URL> discoverLocalDevices() {
        List<URL> addresses = new ArrayList<>();

        DatagramSocket socket = null;
        try {
            // A fresh UUID for each call makes replies to any other probe fail the RelatesTo
            // check.
            UUID messageId = UUID.randomUUID();
            byte[] message = buildDiscoverMessage(messageId);

            // Binding a fixed local port throws if the port is taken. The outer IOException
            // handler catches this, and an empty list is returned.
            socket = new DatagramSocket(LOCAL_PORT);
            // The timeout applies to each receive, so listening stops after 2000 ms with no
            // packet, not after 2000 ms in total.
            socket.setSoTimeout(2000);
            socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(BROADCAST_HOST), BROADCAST_PORT));
            Log.d(TAG, "Sent ONVIF discovery to " + BROADCAST_HOST);

            // Collect responses until no packet arrives within the socket timeout
            byte response[] = new byte[10240];
            while (true) {
                try {
                    // All packets share one 10240-byte buffer, and a longer datagram is cut to
                    // that size.
                    DatagramPacket packet = new DatagramPacket(response, response.length);
                    socket.receive(packet);

                    // The interrupt is checked only after a packet arrives, so an interrupted
                    // thread can still wait up to the full timeout.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    Log.d(TAG, "Received ONVIF discovery response: " + packet.getLength() + " bytes");
                    if (validateResponseId(packet, messageId)) {
                        String[] addrs = findAddresses(packet);
                        // If no IPv4 entry is found this is null, and the URL constructor then
                        // throws. The generic handler below catches it and skips the reply.
                        String ipv4Addr = findFirstIPv4Address(addrs);
                        Log.d(TAG, "Response ID matched sent message, adding address to found cameras list: " + ipv4Addr);
                        // There is no de-duplication, so a device that answers twice is listed
                        // twice.
                        addresses.add(new URL(ipv4Addr));
                    } else {
                        Log.w(TAG, "Response ID did not matched sent message, ignoring");
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "No more responses for 2000 ms, stop listening");
                    break;
                } catch (Exception e) {
                    // Parse errors, bad UUIDs and bad URLs each drop only the current reply, and
                    // listening goes on.
                    Log.e(TAG, "Exception while listening for response, skipping");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception during ONVIF discovery");
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        return addresses;
    }

    private boolean validateResponseId(DatagramPacket packet, UUID uuid) {
        InputStream is = createPacketIS(packet);

        try {
            XmlPullParser parser = createPacketParser(is);

            skipTo(parser, ADDR_NS, "RelatesTo");
            // Skip the "uuid:" prefix
            UUID responseId = UUID.fromString(parser.nextText().substring(5));
            return uuid.equals(responseId);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Exception while parsing response for message UUID");
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private String[] findAddresses(DatagramPacket packet) {
        InputStream is = createPacketIS(packet);

        try {
            XmlPullParser parser = createPacketParser(is);

            skipTo(parser, DISC_NS, "XAddrs");
            return parser.nextText().split(" ");

        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Exception while parsing response for discover addresses");
        } finally {
            IOUtils.closeQuietly(is);
        }


        return new String[0];
    }

    private InputStream createPacketIS(DatagramPacket packet) {
        // Bounded by the packet length, so bytes left in the shared buffer by an earlier, longer
        // reply are not parsed.
        return new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
    }

    private XmlPullParser createPacketParser(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        parser.nextTag();
        // Rejects any reply whose root element is not a SOAP Envelope, before any search starts.
        parser.require(XmlPullParser.START_TAG, SOAP_NS, ENVELOPE_TAG);
        return parser;
    }

    private void skipTo(XmlPullParser parser, String namespace, String name) throws IOException, XmlPullParserException {
        // Scans forward in document order from the current position and stops at the first
        // matching start tag. A second search on the same parser would resume from there.
        while (!(parser.next() == XmlPullParser.END_DOCUMENT)) {
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    namespace.equals(parser.getNamespace()) &&
                    name.equals(parser.getName())) {
                return;
            }
        }
        throw new XmlPullParserException("Tag " + namespace + ":" + name + " not found.");
    }

    // IPv6 addresses are written in brackets
    private String findFirstIPv4Address(String[] array) {
        for (String address : array) {
            if (! address.contains("[")) {
                return address;
            }
        }
        return null;
    }

    private byte[] buildDiscoverMessage(UUID uuid) throws IOException {
        XmlSerializer mXmlSerializer = Xml.newSerializer();
        ByteArrayOutputStream mSoapMsgOStream = new ByteArrayOutputStream();
        mXmlSerializer.setOutput(mSoapMsgOStream, "UTF-8");
        mXmlSerializer.startDocument("UTF-8", true);
        // Binding the onvif prefix before the root tag lets the text
        // "onvif:NetworkVideoTransmitter" in Types resolve to the ONVIF namespace.
        mXmlSerializer.setPrefix("onvif", ONVIF_NS);

        // The MessageID is "uuid:" plus the UUID, which matches the five characters that
        // validateResponseId strips from RelatesTo.
        mXmlSerializer.startTag(SOAP_NS, "Envelope")
                .startTag(SOAP_NS, "Header")
                .startTag(ADDR_NS, "Action")
                .attribute(SOAP_NS, "mustUnderstand", "1")
                .text("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe")
                .endTag(ADDR_NS, "Action")
                .startTag(ADDR_NS, "MessageID")
                .text("uuid:" + uuid)
                .endTag(ADDR_NS, "MessageID")
                .startTag(ADDR_NS, "ReplyTo")
                .startTag(ADDR_NS, "Address")
                .text(ADDR_NS + "/role/anonymous")
                .endTag(ADDR_NS, "Address")
                .endTag(ADDR_NS, "ReplyTo")
                .startTag(ADDR_NS, "To")
                .attribute(SOAP_NS, "mustUnderstand", "1")
                .text("urn:schemas-xmlsoap-org:ws:2005:04:discovery")
                .endTag(ADDR_NS, "To")
                .endTag(SOAP_NS, "Header")

                .startTag(SOAP_NS, "Body")
                .startTag(DISC_NS, "Probe")
                .startTag(DISC_NS, "Types")
                .text("onvif:NetworkVideoTransmitter")
                .endTag(DISC_NS, "Types")
                .endTag(DISC_NS, "Probe")
                .endTag(SOAP_NS, "Body")
            .endTag(SOAP_NS, "Envelope");
        mXmlSerializer.endDocument();

        // The bytes are UTF-8, matching the encoding declared in startDocument.
        return mSoapMsgOStream.toByteArray();
    }
}
