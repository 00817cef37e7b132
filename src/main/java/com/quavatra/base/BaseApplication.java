/*
 * Holds the app-wide statics (context, start-up date, WeChat API) and one main-thread handler
 * through which any thread posts UI work. Subclasses supply the login dialog.
 */
package com.quavatra.base;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.quavatra.base.listener.ILoginListener;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.Calendar;

/**
 * The shared statics of the app, declared once here; they are read under this name and under the
 * AppContext subclass. The subclass fills them in its onCreate.
 */
public abstract class BaseApplication extends Application {

    /**
     * Null until the subclass sets it; CommDao compares it by identity to decide when to build a
     * new database helper.
     */
    public static BaseApplication applicationContext;

    /**
     * One shared Calendar: every caller sets the fields it needs before reading it.
     */
    public static Calendar calendar;

    /**
     * Today at start-up; currentMonth is 0-based like Calendar.MONTH.
     */
    public static int currentYear, currentMonth, currentDay;
    public static long currentTimeMillis;

    /**
     * ThirdPartLogin reads it without a null check, so it must be set before the login dialog is
     * used.
     */
    public static IWXAPI weixinApi;

    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Always posts, so a call from the UI thread runs after the current work.
     */
    public static void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Both delay overloads do the same: run the work on the UI thread after delay ms.
     */
    public static void runOnUiThread(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Opens the app's login dialog; the listener hears onLogin(userId, 0) after a successful login.
     */
    public abstract void popLoginDialog(Activity activity, ILoginListener listener);
}
