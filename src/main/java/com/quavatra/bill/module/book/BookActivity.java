/*
 * Reading screen that loads the page from the "url" extra, or a fixed default when that is empty,
 * in a web view under the title bar. While a page loads, the web view is collapsed to 1 pixel
 * high, and it is expanded again after the page finishes. Progress fills the bar, and at 100 the
 * load time is stored for the start URL, so a reload within ten minutes prefers the cache.
 * Navigations are routed by URL pattern: list pages load in place, and others open login, reading
 * or detail screens. Host lookup, connect and timeout errors swap in an error panel whose button
 * reloads the start URL.
 */
package com.quavatra.bill.module.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 功能:小说阅读
 */
public class BookActivity extends BaseSwipeBackActivity {

    private Context mContext;

    /**
     * Request code used when BookDetailActivity is opened for a result.
     */
    public static int REQUEST_CODE = 1001;

    private X5WebView webView;
    private ImageView imgBack;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private String detailUrl = "http://read.doukouxiaoshuo.com/home";

    private String content = "";

    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private boolean isWebError = false;
    private boolean isHide = true;

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is this activity, so the later cast to Activity for startActivityForResult
        // holds.
        mContext = this;
        super.onCreate(savedInstanceState);
        detailUrl = getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(detailUrl)){
            detailUrl = "http://read.doukouxiaoshuo.com/home";
        }
        setContentView(R.layout.activity_web_detail);
        initHolder();
        initData();
        bindListener();
        MobclickAgent.onEvent(this, "book_main");
    }

    private void initHolder(){
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData(){
        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText("阅读吧");
        String ua = webView.getSettings().getUserAgentString();
        // Appends a fixed token to the user agent, or uses the token alone when the agent string
        // is empty.
        ua = !TextUtils.isEmpty(ua) ? ua + " quavatra" : "quavatra";
        webView.getSettings().setUserAgentString(ua);

        // Consuming long clicks suppresses the web view's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        buildWebview();
    }


    private void bindListener(){
        imgBack.setOnClickListener(listener);
    }

    private void buildWebview(){
        webView.setVisibility(View.VISIBLE);
        // A height of 1 keeps the view nearly hidden until onPageFinished restores full height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(layoutParams);
        detail_webview_error.setVisibility(View.GONE);
        String lastTime = RhythmUtil.getValue(detailUrl);
        // With no stored time the value is 0, which never passes the check below, so the cache
        // mode is left unchanged; the stored value is a millisecond timestamp written in
        // onProgressChanged.
        long time = !TextUtils.isEmpty(lastTime) ? Long.parseLong(lastTime) : 0;
        // loaded within the last 10 minutes: prefer the cache
        if (time + 10 * 60 * 1000L > System.currentTimeMillis()) {
            // E.g. a load recorded 4 minutes ago gives time + 600000 ms > now, so the cache is
            // preferred; after 11 minutes the check fails and the mode is not set here.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(detailUrl);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // The timestamp is keyed by detailUrl, not by the page shown, so reaching 100 on a
                // later in-page navigation also refreshes the start URL's time.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // content is declared as a global first, so the function below and the
                    // following showSource call share it.
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();" +
                            "var classint=0;var tags=document.body;content=tags.innerHTML;" +
                            "})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                    RhythmUtil.saveValue(detailUrl, System.currentTimeMillis() + "");
                }
            }
        });

        webView.setWebViewClient(new MyWebViewClient());
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The checks run in order, so this first host match wins even if the URL also fits a
            // later pattern.
            if(url.contains("sj.qq.com")){
                Intent intent = new Intent(mContext, BookLoginActivity.class);
                mContext.startActivity(intent);
                return true;
            }
            // Ranking, category and monthly pages, plus one listed start page, load inside this
            // web view.
            if (url.contains("/ranking?") || url.contains("/category?")||url.contains("/monthly?")||url.contains("m.zhuishushenqi.com/?pageSource=1")) {
                return super.shouldOverrideUrlLoading(webView, url);
            } else if (url.contains("/book/")&&!url.contains("exposure=")) {
                isHide = false;

                Intent intent = new Intent(mContext, ReadDetailActivity.class);
                intent.putExtra("read_detail_url", url);
                mContext.startActivity(intent);
                return true;
            } else {
                isHide = false;
                Intent intent = new Intent(mContext, BookDetailActivity.class);
                intent.putExtra("book_detail_url", url);

                ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Full height is restored through AppContext.runOnUiThread, passing 600 with the task,
            // so the page becomes visible only when that task runs.
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(layoutParams);
                }
            }, 600);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String head = "https://www.koudaionline.com/lucky.htm";
            // URLs with this prefix skip both the base callback and the collapse to 1 pixel,
            // leaving the current layout as it is.
            if (url.startsWith(head)) {
                return;
            }

            super.onPageStarted(view, url, favicon);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(layoutParams);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Other error codes are ignored, leaving whatever the web view shows.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                showErrorWebview();
            }
        }


    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View view) {
            if(view == imgBack){
               finish();
            }
        }
    }

    private void showErrorWebview(){
        webView.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);

        // The listener is replaced on every error, and refresh reloads the start URL rather than
        // the one that failed.
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWebError = false;
                isHide = true;
                detail_webview_error.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(detailUrl);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
