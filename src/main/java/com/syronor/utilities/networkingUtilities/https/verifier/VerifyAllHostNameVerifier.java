package com.syronor.utilities.networkingUtilities.https.verifier;

import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Ignores the session and accepts a host only by exact, case-sensitive name match.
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
                return true;
            }
        }
        // An empty list rejects every host.
        return false;
    }
}
