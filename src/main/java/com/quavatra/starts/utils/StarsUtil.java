/*
 * Reads and writes string values in the private preferences file "stars". Every call opens that
 * same file by name, so a value saved here is read back by any later getValue with the same key.
 */
package com.quavatra.starts.utils;

import android.content.Context;

/**
 * Key/value store of the horoscope screens (the chosen period tab and the like).
 */
public class StarsUtil {
    private static final String PREFS_NAME = "stars";

    /** Returns "" when nothing is stored under the key. */
    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveValue(Context context, String key, String value) {
        // apply() writes to disk in the background but updates the in-memory values immediately,
        // so a getValue right after this call already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
