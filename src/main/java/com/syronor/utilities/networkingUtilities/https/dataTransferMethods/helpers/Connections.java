/*
 * Creates and configures an HTTPS connection for a URL: optional host name checks, optional pinned
 * trust, method, JSON content headers, 10-second connect and read timeouts, then the caller's
 * headers. It only configures the connection, so nothing is sent until the caller writes a body or
 * reads the response.
 */
package com.syronor.utilities.networkingUtilities.https.dataTransferMethods.helpers;

import com.syronor.utilities.networkingUtilities.https.CustomSSLContext;
import com.syronor.utilities.networkingUtilities.https.verifier.VerifyAllHostNameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class Connections {

    private final static int HTTP_CONNECTION_TIMEOUT_MSEC = 10000;
    private final static int HTTP_READ_TIMEOUT_MSEC = 10000;

    /**
     * Both lists must be non-null, since size() is called on each. An empty list leaves the
     * platform's default host name verifier or socket factory in place.
     */
    public static HttpsURLConnection PrepareConnection(String baseUrlString, String RequestMethod, final Hashtable<String, String> headers, final ArrayList<InputStream> certificateStreams, final ArrayList<String> hostNamesToAccept) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpsURLConnection urlConnection;
        URL url = new URL(baseUrlString);
        // The cast throws ClassCastException for a URL whose scheme is not https.
        urlConnection = (HttpsURLConnection) url.openConnection();

        //Check the host to make sure we know who we're talking to
        if (hostNamesToAccept.size() > 0) {
            urlConnection.setHostnameVerifier(new VerifyAllHostNameVerifier(hostNamesToAccept));
        }

        //Sets the connection's trusted certificates
        if (certificateStreams.size() > 0) {
            urlConnection.setSSLSocketFactory(CustomSSLContext.getInstance(certificateStreams).getSocketFactory());
        }

        urlConnection.setRequestMethod(RequestMethod);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MSEC);
        urlConnection.setReadTimeout(HTTP_READ_TIMEOUT_MSEC);

        // Caller headers are applied last, so a Content-Type or Accept entry in the table replaces
        // the JSON defaults set above.
        if (headers != null) {
            for (String s : headers.keySet()) {
                urlConnection.setRequestProperty(s, headers.get(s));
            }
        }

        return urlConnection;
    }
}
