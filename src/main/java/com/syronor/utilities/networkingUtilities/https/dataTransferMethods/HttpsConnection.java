/*
 * Sends JSON requests over HTTPS and returns either the response as text or the raw response
 * stream, with optional pinned CA certificates, accepted host names and extra headers. The
 * constructor copies every certificate stream into memory once. Each request method then wraps
 * those bytes in new streams, because reading a certificate consumes its stream. Headers and the
 * host list are held by the instance and passed, with the fresh streams, to
 * Connections.PrepareConnection, which configures the connection before any body is written or
 * response read.
 */
package com.syronor.utilities.networkingUtilities.https.dataTransferMethods;

import android.util.Base64;

import com.syronor.utilities.networkingUtilities.https.dataTransferMethods.helpers.Connections;
import com.syronor.utilities.networkingUtilities.https.dataTransferMethods.helpers.Responses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class HttpsConnection {

    private final ArrayList<byte[]> certificatesByteArrays = new ArrayList<>();
    private final ArrayList<String> hostNamesToAccept;
    private Hashtable<String, String> headers;

    public HttpsConnection(final ArrayList<InputStream> certificateStreams, final ArrayList<String> hostNamesToAccept) throws IOException {
        this.hostNamesToAccept = hostNamesToAccept;
        for (final InputStream inputStream : certificateStreams) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int bytesRead;
            final byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream, so this copies the whole stream in chunks of
            // up to 1024 bytes.
            while ((bytesRead = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byteArrayOutputStream.flush();
            certificatesByteArrays.add(byteArrayOutputStream.toByteArray());
        }
    }

    public void setHeaders(final Hashtable<String, String> headers) {
        // The first table given becomes the header store, and later calls merge into it, so a key
        // passed again takes the newer value.
        if (this.headers == null) {
            this.headers = headers;
        } else {
            this.headers.putAll(headers);
        }
    }

    /**
     * Builds a Basic credential from user:password in Base64, where NO_WRAP keeps the value on one
     * line. For example, user a and password b give Basic YTpi. Any existing Authorization entry
     * is replaced.
     */
    public void setAuthorizationHeader(final String userName, final String password) {
        //Creates authorization credentials
        final String authorizationValue = String.format("Basic %s",
                Base64.encodeToString(String.format("%s:%s", userName, password)
                        .getBytes(), Base64.NO_WRAP));
        // Creates the header store if setHeaders has not run yet, so a later setHeaders call
        // merges into this table.
        if (headers == null) {
            headers = new Hashtable<>();
        }
        headers.put("Authorization", authorizationValue);
    }

    public String POST(final String url, final String postArgsJSON) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Fresh streams over the stored bytes are needed for every request, since building the
        // trust store reads them.
        final ArrayList<InputStream> certificateStreams = new ArrayList<>();
        for (final byte[] bytes : certificatesByteArrays) {
            certificateStreams.add(new ByteArrayInputStream(bytes));
        }

        HttpsURLConnection urlConnection = Connections.PrepareConnection(url, "POST", headers, certificateStreams, hostNamesToAccept);
        // Output must be enabled before getOutputStream, which opens the connection, so
        // PrepareConnection must have finished all its setup by then.
        urlConnection.setDoOutput(true);
        DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
        // The body goes out as UTF-8; the connection sets its length from the bytes written.
        dataOutputStream.write(postArgsJSON.getBytes(StandardCharsets.UTF_8));
        dataOutputStream.flush();
        dataOutputStream.close();

        return Responses.ReadResponse(urlConnection);
    }

    public String GET(final String url) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        final ArrayList<InputStream> certificateStreams = new ArrayList<>();
        for (final byte[] bytes : certificatesByteArrays) {
            certificateStreams.add(new ByteArrayInputStream(bytes));
        }

        return Responses.ReadResponse(Connections.PrepareConnection(url, "GET", headers, certificateStreams, hostNamesToAccept));
    }

    public InputStream GETDownload(final String url) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        final ArrayList<InputStream> certificateStreams = new ArrayList<>();
        for (final byte[] bytes : certificatesByteArrays) {
            certificateStreams.add(new ByteArrayInputStream(bytes));
        }

        HttpsURLConnection urlConnection = Connections.PrepareConnection(url, "GET", headers, certificateStreams, hostNamesToAccept);
        // Returns the body stream unread, so the caller must read and close it; an HTTP error
        // status makes getInputStream throw an IOException.
        return urlConnection.getInputStream();
    }

    public InputStream POSTDownload(final String url, final String postArgsJSON) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        final ArrayList<InputStream> certificateStreams = new ArrayList<>();
        for (final byte[] bytes : certificatesByteArrays) {
            certificateStreams.add(new ByteArrayInputStream(bytes));
        }

        HttpsURLConnection urlConnection = Connections.PrepareConnection(url, "POST", headers, certificateStreams, hostNamesToAccept);
        urlConnection.setDoOutput(true);
        DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
        dataOutputStream.write(postArgsJSON.getBytes(StandardCharsets.UTF_8));
        dataOutputStream.flush();
        dataOutputStream.close();

        // Writes the body the same way as POST, but hands back the response stream instead of
        // reading it as text.
        return urlConnection.getInputStream();
    }
}
