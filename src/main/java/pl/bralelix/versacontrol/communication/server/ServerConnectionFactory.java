/*
 * Opens a TLS socket to one relay server address, for the base class that tries the server's
 * addresses. A plain TCP connection is made first and then wrapped in TLS. Each stage has its own
 * timeout: connect, handshake, then reads.
 */
package pl.bralelix.versacontrol.communication.server;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.SSLSocketFactoryProvider;
import pl.bralelix.versacontrol.communication.TryAllAddressesConnectionFactory;

/**
 * Opens a TLS connection to the relay server. The returned socket has finished its handshake and
 * reads time out after Config.CENTRALS_SERVER_TIMEOUT.
 */
public class ServerConnectionFactory extends TryAllAddressesConnectionFactory {

  private final Context context;

  public ServerConnectionFactory(Context context) {
    this.context = context;
  }

  /**
   * On any failure the plain socket is closed before rethrowing, so a failed address leaves no
   * open connection.
   */
  @Override
  protected SSLSocket openAndConfigureConnection(InetSocketAddress address) throws IOException {
    Socket socket = new Socket();
    try {
      socket.connect(address, Config.SERVER_CONNECTION_TIMEOUT);
      // autoClose true makes closing the TLS socket also close the plain one. The host name passed
      // here is the peer host the TLS session is opened for.
      SSLSocket sslSocket = (SSLSocket) SSLSocketFactoryProvider.getInstance(context).getSocketFactory()
          .createSocket(socket, address.getHostString(), address.getPort(), true);
      // Limits the handshake's reads with their own timeout; after the handshake it is replaced by
      // the longer read timeout for normal traffic.
      sslSocket.setSoTimeout(Config.SERVER_HANDSHAKE_TIMEOUT);
      sslSocket.startHandshake();
      sslSocket.setSoTimeout(Config.CENTRALS_SERVER_TIMEOUT);
      return sslSocket;
    } catch (GeneralSecurityException e) {
      socket.close();
      // Wrapping the socket factory's security errors in an IOException keeps the method's
      // signature to IOException only.
      throw new IOException(e);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }
}
