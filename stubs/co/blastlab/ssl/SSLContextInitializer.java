// Stand-in for co.blastlab.ssl.SSLContextInitializer (vendor TLS helper): initialises an SSLContext's trust managers.
package co.blastlab.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trusts the system's trust store (on a plain JVM, javax.net.ssl.trustStore or the JDK's cacerts)
 * when accepted; otherwise an empty store, so no server is trusted.
 */
public class SSLContextInitializer {
    private boolean acceptSystemKeystore;

    public void setAcceptSystemKeystore(boolean acceptSystemKeystore) {
        this.acceptSystemKeystore = acceptSystemKeystore;
    }

    public void initContext(SSLContext context) throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException, KeyManagementException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (acceptSystemKeystore) {
            factory.init((KeyStore) null);
        } else {
            KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
            empty.load(null, null);
            factory.init(empty);
        }
        context.init(null, factory.getTrustManagers(), null);
    }
}
