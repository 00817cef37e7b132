/*
 * Debounces taps by time, separately for each listener instance.
 */
package com.quavatra.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click coming within MIN_CLICK_DELAY_TIME ms of the last one it
 * passed on; subclasses handle the click in onNoDoubleClick.
 */
public abstract class NoDoubleViewClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Starting at minus the delay lets the first click pass even when elapsedRealtime is still
     * small: 0 - (-500) = 500.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so changing the wall clock can't block clicks; a dropped
        // click doesn't move lastClickTime.
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
