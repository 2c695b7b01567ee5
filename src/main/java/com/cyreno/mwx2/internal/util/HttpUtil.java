/*
 * Builds an HttpURLConnection for a URL string with an optional User-Agent and 10-second connect
 * and read timeouts, and leaves the request unsent for the caller to configure and run.
 */
package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil
{
    private HttpUtil()
    {
    }

    public static HttpURLConnection getHttpUrlConnection(String urlStr, String userAgent) throws IOException
    {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(10000 /* milliseconds */);

        return connection;
    }
}
