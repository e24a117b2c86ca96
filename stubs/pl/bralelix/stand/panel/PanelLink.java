// Stand-in for the panel's Ethernet module link (plain TCP on 127.0.0.1): the encrypted handshake
// with the project's own AesXorCryptographer, then length-prefixed encrypted frames in both
// directions. Answers and frames sent on the panel's own come from PanelState.
package pl.bralelix.stand.panel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import pl.bralelix.versacontrol.cryptography.AesXorCryptographer;
import pl.bralelix.versacontrol.cryptography.Cryptographer;

class PanelLink implements Runnable {

    private final PanelState state;
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    PanelLink(PanelState state, int port) throws IOException {
        this.state = state;
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this, "panel-stand-in");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> session(socket), "panel-stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void session(Socket socket) {
        String mac, code;
        synchronized (state) {
            mac = state.mac;
            code = state.code;
        }
        boolean started = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Cryptographer cryptographer = new AesXorCryptographer(hex(code + mac + "0000" + code));

            byte[] hello = new byte[16];
            in.readFully(hello);
            if (!toHex(cryptographer.decrypt(hello)).startsWith(code.toUpperCase())) {
                return;
            }
            byte[] answer = Arrays.copyOf(hex(mac), 16);
            byte[] random = new byte[10];
            new Random().nextBytes(random);
            System.arraycopy(random, 0, answer, 6, 10);
            out.write(cryptographer.encrypt(answer));
            out.flush();

            state.sessionStarted();
            started = true;
            Writer writer = new Writer(out, cryptographer);
            writer.send(new PanelState.Outgoing(PanelState.TYPE_KEEP_ALIVE, state.keepAlive()));
            Thread w = new Thread(writer, "panel-stand-in-writer");
            w.setDaemon(true);
            w.start();
            try {
                while (running) {
                    int length = in.readInt();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    state.onFrame(cryptographer.decrypt(body));
                }
            } finally {
                writer.stop = true;
                w.interrupt();
            }
        } catch (Exception e) {
            // The app closed the link or sent garbage: the session ends.
        } finally {
            if (started) state.sessionEnded();
        }
    }

    /** Sends queued frames in order and ticks the panel clock once a second. */
    private class Writer implements Runnable {
        private final OutputStream out;
        private final Cryptographer cryptographer;
        private int control = 0;
        volatile boolean stop;

        Writer(OutputStream out, Cryptographer cryptographer) {
            this.out = out;
            this.cryptographer = cryptographer;
        }

        @Override
        public void run() {
            long nextTick = System.currentTimeMillis() + 1000;
            try {
                while (!stop) {
                    PanelState.Outgoing frame = state.outbox.poll(Math.max(1, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (frame != null) send(frame);
                    if (System.currentTimeMillis() >= nextTick) {
                        state.tick();
                        nextTick += 1000;
                    }
                }
            } catch (Exception e) {
                // link closed
            }
        }

        /** Body [control][0][type][payload], zero-padded to 16 bytes, behind a 4-byte length. */
        synchronized void send(PanelState.Outgoing frame) throws Exception {
            byte[] body = new byte[Math.max(16, 3 + frame.payload.length)];
            control = (control + 1) & 0xFF;
            body[0] = (byte) control;
            body[2] = (byte) frame.type;
            System.arraycopy(frame.payload, 0, body, 3, frame.payload.length);
            byte[] encrypted = cryptographer.encrypt(body);
            byte[] packet = new byte[4 + encrypted.length];
            packet[0] = (byte) (encrypted.length >> 24);
            packet[1] = (byte) (encrypted.length >> 16);
            packet[2] = (byte) (encrypted.length >> 8);
            packet[3] = (byte) encrypted.length;
            System.arraycopy(encrypted, 0, packet, 4, encrypted.length);
            out.write(packet);
            out.flush();
        }
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }
}
