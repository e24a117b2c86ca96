package pl.bralelix.versacontrol.helper;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeBackground;
import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.notif.NotifConnectionFactory;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

/**
 * Helper for fetching central IP address from the notifications server.
 * 
 * <p>
 * All requests to server (including certificate verification and redirects) are done using SSL.
 * </p>
 */
@EBean
public class NotifServerHelper {

    @RootContext
    protected Context context;

    /**
     * Send MAC and ID to notifications server and return panel address
     * obtained from server response.
     * 
     * <p>
     * The connection attempt itself can take a while - this method should
     * <b>NOT</b> be called from the UI thread.
     * </p>
     * 
     * @param mac
     *            8 bytes as hex (12 characters are padded with four zeroes)
     * @param panelId
     *            8 bytes as hex
     * @param serverAddressWithPort
     *            notifications server to ask
     * @return IP address or null
     */
    @SupposeBackground
    public String getCentralAddress(String mac, String panelId, InetSocketAddress serverAddressWithPort) {
        Debug.d("Getting central IP from notification server for MAC: %s", mac);

        byte[] macBuff = null;
        byte[] panelIdBuff = null;
        Socket connectionSocket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        try {
            try {
                // pad MAC with four zeroes if needed
                if (mac.length() == 12) {
                    // 12 hex characters make 6 bytes. Four zeros bring it to 16 characters, the 8
                    // bytes the length check demands.
                    mac = mac + "0000";
                }
                macBuff = HexUtils.toByteArray(mac);
                panelIdBuff = HexUtils.toByteArray(panelId);

                if (macBuff.length != 8 || panelIdBuff.length != 8) {
                    throw new IllegalArgumentException("MAC or ID is not 8 bytes long.");
                }
            } catch (IllegalArgumentException e) {
                Debug.e(e, "Given MAC or ID is not valid.");
                // Malformed input ends here with null, before any connection is opened.
                return null;
            }

            int response = 0;
            connectionSocket = new NotifConnectionFactory(context)
                    .openConnection(serverAddressWithPort);

            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSession session = ((SSLSocket) connectionSocket).getSession();
            // The host name is checked before anything is written, so MAC and ID are sent only to
            // a peer whose certificate matches.
            if (!verifier.verify("vendor.example", session)) {
                throw new SSLHandshakeException("Expected *.vendor.example, found " + session.getPeerPrincipal());
            }

            dataOutputStream = new DataOutputStream(connectionSocket.getOutputStream());
            dataInputStream = new DataInputStream(connectionSocket.getInputStream());

            // The request is 0x04 followed by the MAC and ID, 17 bytes in all.
            dataOutputStream.write(0x04);
            dataOutputStream.write(macBuff);
            dataOutputStream.write(panelIdBuff);

            // read() returns -1 when the server closes without answering, and that falls to the
            // null branch.
            response = dataInputStream.read();

            // After 0x01 the next 4 bytes are the address to return.
            if (response == 0x01) {
                byte[] addressBuff = new byte[4];

                dataInputStream.readFully(addressBuff);

                String address = HexUtils.toIp(HexUtils.fromByteArray(addressBuff));
                Debug.d("Response IP: " + address);
                return address;
            } else if (response == 0x03) {
                // redirect to another server
                byte[] addressBuff = new byte[4];

                dataInputStream.readFully(addressBuff);

                // The socket is closed before recursing so it isn't held open during the second
                // request. Nulling it keeps finally from closing it again.
                IOUtils.closeQuietly(connectionSocket);
                connectionSocket = null;

                String address = HexUtils.toIp(HexUtils.fromByteArray(addressBuff));

                Debug.i("Redirect to test notifications server: %s", address);

                // The configured notification server port is kept, and only the host comes from
                // the reply.
                InetSocketAddress newAddress = InetSocketAddress.createUnresolved(
                        address, Config.NOTIFICATIONS_SERVER_ADDRESS.getPort());
                return getCentralAddress(mac, panelId, newAddress);
            } else {
                // Any other reply code, including -1, means no address.
                return null;
            }
        } catch (IOException | GeneralSecurityException e) {
            // Network and certificate failures are logged and reported as null, the same as a
            // negative reply.
            Debug.e(e, "Exception thrown during getting central IP from server.");
            return null;
        } finally {
            IOUtils.closeQuietly(connectionSocket);
        }
    }

}
