// Stand-in for the relay server (centrals.example:3030, TLS as vendor.example) and the alarm panel
// behind it. The relay checks the central's MAC and code against its own list (PanelState) and
// answers with the panel link's address on 127.0.0.1, or busy / not found / not connected.
// Listens on 127.0.0.1 only.
//
// Run: java -cp target/classes pl.bralelix.stand.panel.PanelStandIn [relayPort]
// (keystore: -Dstand.tls.keystore=stubs/tls/server.p12, -Dstand.tls.password=changeit)
package pl.bralelix.stand.panel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

import pl.bralelix.stand.StandInTls;

public class PanelStandIn {

    public static final int RELAY_PORT = 3030;

    public final PanelState state;
    private final int relayPort;
    private PanelLink panel;
    private SSLServerSocket relaySocket;
    private volatile boolean running;

    public PanelStandIn(PanelState state, int relayPort) {
        this.state = state;
        this.relayPort = relayPort;
    }

    public PanelStandIn() {
        this(new PanelState(), RELAY_PORT);
    }

    public void start() throws IOException, GeneralSecurityException {
        panel = new PanelLink(state, 0);
        panel.start();

        relaySocket = (SSLServerSocket) StandInTls.serverContext().getServerSocketFactory().createServerSocket();
        relaySocket.setReuseAddress(true);
        relaySocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), relayPort));
        running = true;
        Thread t = new Thread(this::acceptRelayClients, "relay-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        if (panel != null) panel.stop();
        try {
            if (relaySocket != null) relaySocket.close();
        } catch (IOException ignored) {
        }
    }

    public int getPanelPort() {
        return panel.getPort();
    }

    private void acceptRelayClients() {
        while (running) {
            try {
                final Socket socket = relaySocket.accept();
                Thread t = new Thread(() -> relaySession(socket), "relay-stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    /**
     * Request: [length 2][05 01][MAC 6][code 8]. Answers: 0x0502 [0][IPv4 4][port 2], or 0x0507
     * [0 0 0 0 0][status]. Busy answers leave the socket open for the client to ask again.
     */
    private void relaySession(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (running) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                int status = PanelState.RELAY_WRONG_CODE;
                if (body.length == 16 && body[0] == 0x05 && body[1] == 0x01) {
                    status = state.relayLookup(PanelLink.toHex(Arrays.copyOfRange(body, 2, 8)),
                            PanelLink.toHex(Arrays.copyOfRange(body, 8, 16)));
                }
                byte[] reply;
                if (status == PanelState.RELAY_OK) {
                    int port = panel.getPort();
                    reply = new byte[] {0x05, 0x02, 0, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
                } else {
                    reply = new byte[] {0x05, 0x07, 0, 0, 0, 0, 0, (byte) status};
                }
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // client done
        }
    }

    public static void main(String[] args) throws Exception {
        PanelStandIn standIn = new PanelStandIn(new PanelState(),
                args.length > 0 ? Integer.parseInt(args[0]) : RELAY_PORT);
        standIn.start();
        System.out.println("Relay stand-in on 127.0.0.1:" + standIn.relayPort + ", panel link on 127.0.0.1:"
                + standIn.getPanelPort() + "; central MAC " + standIn.state.mac + ", code " + standIn.state.code
                + ", user 1234");
        Thread.currentThread().join();
    }
}
