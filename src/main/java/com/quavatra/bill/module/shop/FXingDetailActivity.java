/*
 * An in-app browser for shop pages. Its client records each link the page follows, so the retry
 * button reloads the latest one. It answers requests the ad filter rejects with an empty response,
 * and swaps the page for an error panel on network failures. Progress and title come from the
 * shared WebH5Activity helper, and the back key is offered to that helper before the default
 * handling.
 */
package com.quavatra.bill.module.shop;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;

/**
 * Shows a shop detail or category page, the URL given as extra "f_xing_detail_url". Links load in place,
 * ads are filtered as on the shop home, and DNS, connect and timeout errors show the error panel.
 */
public class FXingDetailActivity extends BaseSwipeBackActivity {
    private X5WebView webView;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private View errorPanel;
    /**
     * The last URL followed; the retry button reloads this rather than the first page.
     */
    private String detailUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fxing_detail);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorPanel = findViewById(R.id.detail_webview_error);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.detail_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPanel.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(detailUrl);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                detailUrl = url;
                // Returning false lets the web view load the link itself, in place.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The URL is lower-cased before the check, so the filter only ever sees lower-case
                // text.
                if (ADFilterTool.isNoAd(url.toLowerCase())) {
                    return super.shouldInterceptRequest(view, url);
                }
                // A response with no MIME type, encoding or data replaces the rejected resource,
                // so nothing from it is loaded.
                return new WebResourceResponse(null, null, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Other error codes leave the page showing; these three hide it until the retry
                // button is pressed.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    webView.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // The helper is wired up before the first load, so progress and title track that load from
        // its start.
        WebH5Activity.showProgressAndTitle(webView, progressBar, tvTitle, null);
        detailUrl = getDetailUrl();
        webView.loadUrl(detailUrl);
    }

    /** The page to show; SearchDetailActivity reads its own extra. */
    protected String getDetailUrl() {
        return getIntent().getStringExtra("f_xing_detail_url");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the helper returns true the key is consumed; otherwise the activity's default key
        // handling runs.
        return WebH5Activity.goBackInPage(webView, keyCode) || super.onKeyDown(keyCode, event);
    }
}
