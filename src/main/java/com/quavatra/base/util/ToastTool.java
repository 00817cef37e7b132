/*
 * Both overloads end in the same Toast.makeText call on the application context, made directly on
 * the main thread or through a Handler bound to the main looper; the one-argument form uses
 * LENGTH_SHORT.
 */
package com.quavatra.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;

/**
 * Toasts through the application context; callable from any thread (a call off the UI thread is
 * posted to it).
 */
public class ToastTool {

    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(final String msg, final int duration) {
        // A thread with no looper gets null from myLooper(), so it too takes the posted path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApplication.applicationContext, msg, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseApplication.applicationContext, msg, duration).show();
                }
            });
        }
    }
}
