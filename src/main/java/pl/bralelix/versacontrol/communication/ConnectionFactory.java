/*
 * Strategy for opening a socket to a given address; failures are reported as IOException or
 * GeneralSecurityException.
 */
package pl.bralelix.versacontrol.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

public interface ConnectionFactory {

  public Socket openConnection(InetSocketAddress inetSocketAddress) throws GeneralSecurityException, IOException;

}
