/*
 * Watches every touch after the views have handled it, so swipe-back works over any content
 * without taking events from it. The progress dialog is created lazily and is shown and closed
 * through runOnUiThread. finish and onDestroy both close it so it doesn't outlive the screen.
 */
package com.quavatra.base.swipeactivity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.view.MyProgressDialog;
import com.zhy.changeskin.SkinManager;

/**
 * Base of the app's secondary screens: a swipe to the right that starts at the left edge closes
 * the screen, and one progress dialog can be shown and closed from any thread.
 */
public class BaseSwipeBackActivity extends Activity {

    /**
     * A swipe must start this close (dp) to the left edge and end a third of the width to the right.
     */
    private static final int EDGE_SIZE = 20;

    private boolean swipeBackEnable = true;
    private boolean swipeFromEdge;
    private float swipeDownX;

    /**
     * Created on first use and reused for every later showProgressDialog.
     */
    private MyProgressDialog proDialog;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first and its result is returned unchanged, so child views still get the
        // whole gesture.
        boolean handled = super.dispatchTouchEvent(ev);
        if (swipeBackEnable) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // At density 3, EDGE_SIZE 20 dp is 60 px, so a press at x=50 counts and one at
                // x=70 doesn't.
                swipeFromEdge = ev.getX() < DisplayUtil.dip2px(EDGE_SIZE);
                swipeDownX = ev.getX();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && swipeFromEdge
                    && ev.getX() - swipeDownX > getWindow().getDecorView().getWidth() / 3) {
                // On a 1080 px wide window, the finger must lift more than 360 px to the right of
                // where it went down; moves in between aren't checked.
                swipeFromEdge = false;
                finish();
            }
        }
        return handled;
    }

    /**
     * Shows the progress dialog with the text, or only changes the text when it is showing.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen that is already finishing gets no new dialog.
                if (isFinishing()) {
                    return;
                }
                if (proDialog == null) {
                    proDialog = new MyProgressDialog(BaseSwipeBackActivity.this);
                    // The user can close it with back, and a later call shows it again.
                    proDialog.setCancelable(true);
                }
                if (!proDialog.isShowing()) {
                    proDialog.show();
                }
                proDialog.loadingDialogText.setText(msg);
            }
        });
    }

    public void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
            }
        });
    }

    /**
     * Some screens finish without closing their dialog, so it is closed here.
     */
    @Override
    public void finish() {
        super.finish();
        closeProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // Dismissed directly rather than through runOnUiThread, because onDestroy already runs on
        // the UI thread.
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Colours the status bar of the activity hosting the view (a tab body) with the skin's title
     * colour, the colour of the view's title bar.
     */
    public static void setColor(Activity activity, View view) {
        // The colour is looked up by name in the skin that SkinManager has applied.
        activity.getWindow().setStatusBarColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
    }
}
