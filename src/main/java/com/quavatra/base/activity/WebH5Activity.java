/*
 * Hosts one X5WebView page: onCreate reads the extras, wires the back button and the chrome
 * client, then loads the URL. Two static helpers hold the progress, title and back-key logic so
 * that other screens with a WebView can share it. Back, from the button or the key, walks the page
 * history before closing, and the web view is destroyed with the activity.
 */
package com.quavatra.base.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;

/**
 * Shows a web page (extra "url") under a title bar. The title is the extra "title", or the page's
 * own title when that is empty. Back goes back in the page's history first, then closes.
 */
public class WebH5Activity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webView;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_h5);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);

        // A missing extra leaves the title view empty until the page reports its own title.
        title = getIntent().getStringExtra("title");
        tvTitle.setText(title);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // A plain WebViewClient keeps link clicks loading inside this view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Passing the extra as fixedTitle means a non-empty extra is never overwritten by the page
        // title.
        showProgressAndTitle(webView, progressBar, tvTitle, title);
        String url = getIntent().getStringExtra("url");
        // With no url nothing loads and the page area stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The default handling, which finishes the activity on back, runs only when the key wasn't
        // used for page history.
        return goBackInPage(webView, keyCode) || super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the page's loading in the bar (gone once loaded) and its title in the title view
     * unless a fixed title is given.
     */
    public static void showProgressAndTitle(WebView webView, final ProgressBar progressBar, final TextView tvTitle,
                                            final String fixedTitle) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100; at 100 the bar hides, and the next navigation's
                // lower values show it again.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                if (TextUtils.isEmpty(fixedTitle)) {
                    tvTitle.setText(pageTitle);
                }
            }
        });
    }

    /**
     * The back key, while the page has history, goes back in it (true); otherwise false.
     */
    public static boolean goBackInPage(WebView webView, int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources; the view must not be touched after this.
        webView.destroy();
        super.onDestroy();
    }
}
