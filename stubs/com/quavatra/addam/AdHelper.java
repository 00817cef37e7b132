// Stands in for the app's ad service (splash and banner ads from the GDT and Toutiao SDKs), which
// no package registry serves. It is a plain stand-in: it shows no ad, and showSplash reports at
// once that the splash is done. The ids are the statics that the remote config writes.
package com.quavatra.addam;

import android.view.ViewGroup;

public class AdHelper {

    public static String gdt_splash_id, gdt_banner_id, gdt_appkey;
    public static String toutiao_splash_id, toutiao_banner_id, toutiao_app_key;

    /**
     * Hears the splash: action "click" when the ad was clicked, any other action when it is done.
     */
    public interface ISplashListener {
        void onSplashEvent(String source, String action, int code);
    }

    private static AdHelper instance;

    public static AdHelper getInstance() {
        if (instance == null)
            instance = new AdHelper();
        return instance;
    }

    public void showSplash(ViewGroup container, ISplashListener listener) {
        listener.onSplashEvent("none", "dismiss", 0);
    }
}
