/*
 * Lazily created shared holder of an SSLSocketFactory. getInstance builds the instance on the
 * first call and returns the same one afterwards. The constructor sets up an SSL context through
 * SSLContextInitializer with system keystore acceptance turned on, and keeps that context's socket
 * factory.
 */
package pl.bralelix.versacontrol.communication;

import android.content.Context;

import co.blastlab.ssl.SSLContextInitializer;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryProvider {

  private static final String CERTIFICATES_DIR = "trusted_ssl_certificates";

  private static SSLSocketFactoryProvider instance;

  public static SSLSocketFactoryProvider getInstance(final Context context) throws CertificateException,
      NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
    // If construction throws, instance stays null and the next call tries again; once instance is
    // set, any context passed later is ignored.
    if (instance == null) {
      instance = new SSLSocketFactoryProvider(context);
    }
    return instance;
  }


  private SSLSocketFactory socketFactory;

  private SSLSocketFactoryProvider(final Context context) throws CertificateException,
      NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
    SSLContextInitializer sslContextInitializer = new SSLContextInitializer();
    sslContextInitializer.setAcceptSystemKeystore(true);
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContextInitializer.initContext(sslContext);
    this.socketFactory = sslContext.getSocketFactory();
  }

  public SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }

}
