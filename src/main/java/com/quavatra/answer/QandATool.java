/*
 * Lets a screen require a logged-in user before going on. With nobody logged in, it asks the
 * settings view to pop the login dialog and tells the caller to stop.
 */
package com.quavatra.answer;

import android.app.Activity;

import com.quavatra.base.listener.ILoginListener;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.module.settings.SettingMainView;

/**
 * Login gate for screens that need a user.
 */
public class QandATool {

    /**
     * Returns true when nobody is logged in and the login dialog was shown, so the caller stops
     * there (the listener hears onLogin(userId, 0) after a successful login); false when a user is
     * already logged in.
     */
    public static boolean showLoginDialog(Activity activity, ILoginListener listener) {
        if (BillUserCenter.getInstance().isLogin())
            return false;
        // The dialog only starts the login, and this returns at once, long before any result.
        SettingMainView.popLoginDialog(activity, listener);
        return true;
    }
}
