/*
 * A web view that turns on JavaScript, DOM storage and wide-viewport overview layout in both
 * constructors. It can also be tied to a SwipeRefreshLayout, so that pull-to-refresh works only
 * while the page sits at its top.
 */
package com.quavatra.base.x6;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's web view: a plain WebView with JavaScript and DOM storage on, as the pages and the
 * scripts the screens inject need.
 */
public class X5WebView extends WebView {

    /**
     * Null until setScrollControl is called, which is why onScrollChanged checks it first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    public X5WebView(Context context) {
        super(context);
        initWebViewSettings();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewSettings();
    }

    private void initWebViewSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Lets the pull-to-refresh act only while the page is scrolled to its top.
     */
    public void setScrollControl(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        // Sets the starting state at once, because onScrollChanged fires only when the page next
        // scrolls.
        swipeRefreshLayout.setEnabled(getScrollY() == 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (swipeRefreshLayout != null) {
            // t is the new vertical offset, so scrolling even one pixel below the top turns the
            // refresh gesture off until the page returns to 0.
            swipeRefreshLayout.setEnabled(t == 0);
        }
    }
}
