package com.syronor.utilities.networkingUtilities.https.dataTransferMethods.helpers;

import com.syronor.utilities.generalUtilities.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class Responses {

    /**
     * Reads the whole body as UTF-8. For an HTTP error status the body comes from the error
     * stream, so the server's error text reaches the caller; no body at all gives "". Asking for
     * the status is what sends a GET. The connection is disconnected afterwards, also when reading
     * throws.
     */
    public static String ReadResponse(HttpsURLConnection urlConnection) throws IOException {
        try {
            InputStream inputStream;
            if (urlConnection.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                // Null when the server sent no error body.
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }
            if (inputStream == null) {
                return "";
            }

            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                StreamUtils.copyStream(inputStream, byteArrayOutputStream);
                return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                inputStream.close();
            }
        } finally {
            urlConnection.disconnect();
        }
    }
}
