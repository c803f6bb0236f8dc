/*
 * Delegates client and server certificate checks to the first X509TrustManager that the default
 * TrustManagerFactory produces. If that lookup fails, the failure is swallowed and every later
 * check rejects the chain rather than accepting it.
 */
package app.ui;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates against the platform's default trust store.
 *
 */
public class TrustAllManager implements X509TrustManager {

    /**
     * Stays null when factory setup throws or yields no X509TrustManager.
     */
    private X509TrustManager defaultManager;

    public TrustAllManager(HttpPostTask task) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    defaultManager = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // With no delegate, every client chain is refused with a CertificateException.
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // With no delegate, every server chain is refused the same way.
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Without a delegate, no issuers are advertised.
        return defaultManager != null ? defaultManager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
