package com.syronor.utilities.networkingUtilities.https.verifier;

import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only by exact, case-sensitive name match, and only when the session's
 * certificate is issued for that host.
 */
public class VerifyAllHostNameVerifier implements HostnameVerifier {

    private final ArrayList<String> verifiedHostNames;

    public VerifyAllHostNameVerifier(final ArrayList<String> hostNames) {
        verifiedHostNames = hostNames;
    }

    @Override
    public boolean verify(String hostName, SSLSession session) {
        for (final String verifiedHostName : verifiedHostNames) {
            if (hostName.contentEquals(verifiedHostName)) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
            }
        }
        // An empty list rejects every host.
        return false;
    }
}
