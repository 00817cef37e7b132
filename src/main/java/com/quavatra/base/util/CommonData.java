/*
 * Public statics written during start-up and read anywhere. Nothing here computes or checks them,
 * so readers see the defaults until start-up has set them.
 */
package com.quavatra.base.util;

import android.os.Environment;

/**
 * Values shared app-wide, filled at start-up (screen size and LOCAL_VERSION by the Application,
 * the channel and package values by SplashActivity).
 */
public class CommonData {

    public static int screenWidth;
    public static int screenHeight;

    /**
     * The app's folder on external storage, ending in "/"; pictures, exports and downloads go
     * below it.
     */
    public static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/quavatra/";

    public static String PACKAGENAME;
    /**
     * Empty rather than null until it is set.
     */
    public static String channelId = "";
    public static String UM_APPKEY;

    /**
     * The installed versionName, compared with the version entries of the remote config.
     */
    public static String LOCAL_VERSION = "";

    public static boolean ISFIRST_OPEN;
    public static String userAgent;
}
