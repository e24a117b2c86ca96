// Stand-in helper (no real counterpart): the TLS server context of the stand-in servers, with the vendor.example certificate.
package pl.bralelix.stand;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInTls {
    /** Key store path and password; the system properties stand.tls.keystore / stand.tls.password override them. */
    static final String KEYSTORE = System.getProperty("stand.tls.keystore", "stubs/tls/server.p12");
    static final String PASSWORD = System.getProperty("stand.tls.password", "changeit");

    private StandInTls() {
    }

    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
