package com.bellemex.internal.managers;

import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's plain HTTP calls.
 */
public class HttpManager {

    /**
     * The body of a GET with that user agent; an HTTP error status fails.
     */
    public String get(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return IOUtils.convertInputStreamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
