/*
 * Opens a connection by resolving a host to all of its addresses and trying them in random order
 * until one succeeds. Subclasses supply how a single address is opened and configured.
 */
package pl.bralelix.versacontrol.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import pl.bralelix.versacontrol.util.SocketUtils;

import ru.noties.debug.Debug;

public abstract class TryAllAddressesConnectionFactory implements ConnectionFactory {

  @Override
  public Socket openConnection(InetSocketAddress inetSocketAddress) throws IOException {
    List<InetSocketAddress> ips = SocketUtils.resolveIpAddresses(inetSocketAddress);

    // Shuffling spreads attempts across the addresses and needs a mutable list from
    // resolveIpAddresses. Failures on every address but the last are logged and skipped; the last
    // address is tried outside the loop, so its exception reaches the caller.
    Collections.shuffle(ips);
    for (int i = 0; i < ips.size() - 1; ++i) {
      try {
        return openAndConfigureConnection(ips.get(i));
      } catch (Exception e) {
        Debug.w(e, "Opening connection to %s failed, will try connect to next IP address.", ips.get(i));
      }
    }

    return openAndConfigureConnection(ips.get(ips.size() - 1));
  }

  protected abstract SSLSocket openAndConfigureConnection(InetSocketAddress inetSocketAddress) throws IOException;
}
