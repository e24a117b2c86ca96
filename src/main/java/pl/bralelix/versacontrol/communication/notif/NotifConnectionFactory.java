package pl.bralelix.versacontrol.communication.notif;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.ConnectionFactory;
import pl.bralelix.versacontrol.communication.SSLSocketFactoryProvider;

/**
 * Opens a TLS connection to the notifications server and returns the socket after the handshake,
 * so the caller can check the peer's certificate in its session.
 */
public class NotifConnectionFactory implements ConnectionFactory {
    private final Context context;

    public NotifConnectionFactory(Context context) {
        this.context = context;
    }

    @Override
    public Socket openConnection(InetSocketAddress inetSocketAddress) throws GeneralSecurityException, IOException {
        // The configured address is unresolved, so it is resolved here.
        InetSocketAddress address = new InetSocketAddress(inetSocketAddress.getHostString(), inetSocketAddress.getPort());
        if (address.isUnresolved()) {
            throw new UnknownHostException(inetSocketAddress.getHostString());
        }

        Socket plain = new Socket();
        try {
            plain.connect(address, Config.NOTIF_SERVER_TIMEOUT);
            plain.setSoTimeout(Config.NOTIF_SERVER_TIMEOUT);
            SSLSocket socket = (SSLSocket) SSLSocketFactoryProvider.getInstance(context).getSocketFactory()
                    .createSocket(plain, inetSocketAddress.getHostString(), inetSocketAddress.getPort(), true);
            socket.startHandshake();
            return socket;
        } catch (IOException | GeneralSecurityException e) {
            IOUtils.closeQuietly(plain);
            throw e;
        }
    }
}
