/*
 * Returns the http.agent system property, which is null when the property is not set.
 */
package com.quavatra.base.util;

import android.content.Context;

public class Tools {

    /**
     * The system's HTTP user agent.
     */
    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }
}
