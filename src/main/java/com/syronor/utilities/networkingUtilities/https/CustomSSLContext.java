/*
 * Builds a TLS context that trusts the X.509 certificates read from the given streams, for use as
 * an HTTPS socket factory source. One certificate is read from each stream into a fresh, empty
 * trust store, and that store feeds the trust managers handed to the context.
 */
package com.syronor.utilities.networkingUtilities.https;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CustomSSLContext {

    public static SSLContext getInstance(final ArrayList<InputStream> caInputStreams) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, and a key store must be loaded before
        // any entry can be set.
        trustStore.load(null, null);

        int idx = 0;
        for (final InputStream caInputStream : caInputStreams) {
            final Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(caInputStream);
            // Aliases run CertNum0, CertNum1 and so on, so each certificate gets its own entry
            // instead of replacing the previous one.
            trustStore.setCertificateEntry("CertNum" + idx++, cert);
        }

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        return context;
    }
}
