/*
 * Opens a plain TCP connection to the panel at the given host and port, with a read timeout taken
 * from Config.CENTRAL_TIMEOUT.
 */
package pl.bralelix.versacontrol.communication.central;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.ConnectionFactory;

public class CentralConnectionFactory implements ConnectionFactory {

    @Override
    public Socket openConnection(InetSocketAddress address) throws GeneralSecurityException, IOException {
        Socket socket = new Socket(address.getHostName(), address.getPort());
        // With this set, a blocked read throws SocketTimeoutException instead of waiting
        // indefinitely.
        socket.setSoTimeout(Config.CENTRAL_TIMEOUT);
        return socket;
    }

}
