/*
 * Makes the HttpClient on the first request and hands the same one to every later caller until
 * release() clears it; both methods lock the class, so two first calls cannot build two clients.
 */
package com.quavatra.base.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One shared HttpClient; a caller that shuts its connection manager down calls release(), and the
 * next getHttpClient() makes a new one.
 */
public class HttpClientHelper {

    private static HttpClient httpClient;

    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    public static synchronized void release() {
        httpClient = null;
    }
}
