// Stand-in for the gesturelock library's GesturePreference (com.syd.oden.gesturelock, not served by any registry).
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the gesture password: SharedPreferences file "gesture_lock", key "password", the pattern's
 * point numbers (0-8, row by row) joined by commas, e.g. "0,1,2,5,8".
 */
public class GesturePreference {

    private static final String FILE = "gesture_lock";
    private static final String KEY = "password";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isSetPassword(Context context) {
        return getPassword(context) != null;
    }

    static String getPassword(Context context) {
        return prefs(context).getString(KEY, null);
    }

    static void savePassword(Context context, String password) {
        prefs(context).edit().putString(KEY, password).commit();
    }

    static void removePassword(Context context) {
        prefs(context).edit().remove(KEY).commit();
    }
}
