// Stand-in for the vendor's push notifications server: TLS on 127.0.0.1, one binary command per connection (01 validate, 02 register, 03 unregister, 04 central address).
package pl.bralelix.stand.notif;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLServerSocket;

import pl.bralelix.stand.StandInTls;

/**
 * Keeps its own centrals (MAC, code, push disabled, IPv4 address) and registrations (MAC, token →
 * filter byte) and answers from them:
 * <ul>
 * <li>01 MAC[8] ID[8] → 1 valid, 2 MAC unknown or ID wrong, 4 push disabled on the central;</li>
 * <li>02 MAC[8] ID[8] TYPE[1] FILTERS[1] LEN[2] TOKEN → as 01, and on 1 the registration is stored;</li>
 * <li>03 MAC[8] TYPE[1] LEN[2] TOKEN → 1 removed, 2 not registered;</li>
 * <li>04 MAC[8] ID[8] → 01 IPv4[4] when valid and the address is known, else 02.</li>
 * </ul>
 * MACs are 8 bytes: the 6-byte MAC and two zero bytes. {@link #eventHappened} sends an event push to
 * every token of the central whose filter bit for the event's category is set.
 */
public class NotifServer implements Closeable {
    public static final int DEFAULT_PORT = 1417;

    /** Filter bits (the categories the server sorts events into), as the app's filter rows. */
    public static final int ALARMS = 0, VIOLATIONS = 1, RESTORES = 2, ARMING = 3, BYPASSES = 4,
            DIAGNOSTICS = 5, OTHER = 6;

    private static final class Central {
        final String id;
        final boolean pushDisabled;
        final byte[] ip;

        Central(String id, boolean pushDisabled, byte[] ip) {
            this.id = id;
            this.pushDisabled = pushDisabled;
            this.ip = ip;
        }
    }

    private final Map<String, Central> centrals = new HashMap<>();
    /** MAC (16 hex) → token → filter byte. */
    private final Map<String, Map<String, Integer>> registrations = new HashMap<>();
    private final PushSender push;
    private final SSLServerSocket serverSocket;

    /** Listens on 127.0.0.1:port (0 = any free port) and starts accepting at once. */
    public NotifServer(int port, PushSender push) throws IOException, GeneralSecurityException {
        this.push = push;
        serverSocket = (SSLServerSocket) StandInTls.serverContext().getServerSocketFactory()
                .createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "notif-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** mac: 12 or 16 hex; code: 16 hex; ip: dotted IPv4 or null when the server does not know it. */
    public synchronized void addCentral(String mac, String code, boolean pushDisabled, String ip)
            throws IOException {
        byte[] address = ip == null ? null : InetAddress.getByName(ip).getAddress();
        centrals.put(mac16(mac), new Central(code.toUpperCase(Locale.ROOT), pushDisabled, address));
    }

    /** The central's registrations, token → filter byte (a copy). */
    public synchronized Map<String, Integer> registrations(String mac) {
        Map<String, Integer> regs = registrations.get(mac16(mac));
        return regs == null ? new HashMap<String, Integer>() : new HashMap<>(regs);
    }

    /**
     * A panel event of the central happened: the record (16 hex, panel event layout) is pushed to
     * every token registered for the central whose filter has the category's bit set. Returns the
     * number of pushes handed to the push service.
     */
    public int eventHappened(String mac, String eventRecord, int category) {
        Map<String, Integer> regs = registrations(mac);
        int sent = 0;
        for (Map.Entry<String, Integer> reg : regs.entrySet()) {
            if ((reg.getValue() & (1 << category)) != 0) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("mac", mac16(mac).substring(0, 12));
                data.put("event", eventRecord.toUpperCase(Locale.ROOT));
                if (push.send(reg.getKey(), data)) {
                    sent++;
                }
            }
        }
        return sent;
    }

    /**
     * Sends a system notification, stamped with time (ms), to every registered token; returns the
     * number sent.
     */
    public int systemNotification(String title, String text, long time) {
        String zonedDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date(time));
        Set<String> tokens = new LinkedHashSet<>();
        synchronized (this) {
            for (Map<String, Integer> regs : registrations.values()) {
                tokens.addAll(regs.keySet());
            }
        }
        int sent = 0;
        for (String token : tokens) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("type", "system-notification");
            data.put("title", title);
            data.put("text", text);
            data.put("zoned_datetime", zonedDateTime);
            if (push.send(token, data)) {
                sent++;
            }
        }
        return sent;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread handler = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(socket);
                }
            }, "notif-server-stand-in-conn");
            handler.setDaemon(true);
            handler.start();
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            int command = in.read();
            switch (command) {
                case 0x01:
                    out.write(check(hex(in, 8), hex(in, 8)));
                    break;
                case 0x02:
                    out.write(register(hex(in, 8), hex(in, 8), in.readUnsignedByte(), in.readUnsignedByte(), token(in)));
                    break;
                case 0x03:
                    out.write(unregister(hex(in, 8), in.readUnsignedByte(), token(in)));
                    break;
                case 0x04:
                    out.write(address(hex(in, 8), hex(in, 8)));
                    break;
                default:
                    // unknown command: the connection is closed without an answer
                    break;
            }
            out.flush();
        } catch (EOFException | SocketException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("[notif] " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized int check(String mac, String id) {
        Central central = centrals.get(mac);
        if (central == null || !central.id.equals(id)) {
            return 2;
        }
        return central.pushDisabled ? 4 : 1;
    }

    private synchronized int register(String mac, String id, int type, int filters, String token) {
        int result = check(mac, id);
        if (result == 1) {
            Map<String, Integer> regs = registrations.get(mac);
            if (regs == null) {
                regs = new HashMap<>();
                registrations.put(mac, regs);
            }
            regs.put(token, filters);
        }
        System.out.println("[notif] 02 " + mac + " type " + type + " filters " + filters + " → " + result);
        return result;
    }

    private synchronized int unregister(String mac, int type, String token) {
        Map<String, Integer> regs = registrations.get(mac);
        int result = regs != null && regs.remove(token) != null ? 1 : 2;
        System.out.println("[notif] 03 " + mac + " type " + type + " → " + result);
        return result;
    }

    private synchronized byte[] address(String mac, String id) {
        Central central = centrals.get(mac);
        if (central == null || !central.id.equals(id) || central.ip == null) {
            return new byte[]{0x02};
        }
        byte[] answer = new byte[5];
        answer[0] = 0x01;
        System.arraycopy(central.ip, 0, answer, 1, 4);
        return answer;
    }

    private static String hex(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static String token(DataInputStream in) throws IOException {
        byte[] token = new byte[in.readUnsignedShort()];
        in.readFully(token);
        return new String(token, StandardCharsets.UTF_8);
    }

    private static String mac16(String mac) {
        return String.format("%-16s", mac.toUpperCase(Locale.ROOT)).replace(' ', '0');
    }

    /**
     * Runs the server alone: {@code [--port N] MAC:CODE[:disabled][:IP] ...}. Without an app to
     * deliver to, pushes are printed.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        NotifServer server = null;
        java.util.List<String> centralArgs = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else {
                centralArgs.add(args[i]);
            }
        }
        server = new NotifServer(port, new PushSender() {
            @Override
            public boolean send(String token, Map<String, String> data) {
                System.out.println("[push] to " + token + ": " + data);
                return true;
            }
        });
        for (String arg : centralArgs) {
            String[] p = arg.split(":");
            boolean disabled = p.length > 2 && "disabled".equals(p[2]);
            String ip = p.length > 2 && !disabled ? p[2] : (p.length > 3 ? p[3] : null);
            server.addCentral(p[0], p[1], disabled, ip);
        }
        System.out.println("notification server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
