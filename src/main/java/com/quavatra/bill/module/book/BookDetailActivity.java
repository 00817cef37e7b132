/*
 * Shows a web book page in an X5WebView and sends book-index, read and chapter links to
 * ReadDetailActivity and payment links to an external ACTION_VIEW handler; all other links load in
 * place. The chrome client keeps the WebView hidden while a page loads, injects scripts that hide
 * or remove page elements once loading passes 50%, and works out the toolbar title, which the
 * JavaScript bridge can also set. detailUrl is shared state: it follows in-place navigations and
 * is read by the error-refresh, share, bridge-title and back-key logic. isWebError, set by
 * connection errors, keeps a finished load from revealing the page until refresh clears it.
 */
package com.quavatra.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

public class BookDetailActivity extends BaseSwipeBackActivity {

    private ImageView imgBack, imgMenu,close;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private Button bannerBtn, detail_error_refresh;
    private LinearLayout bannerlayout, detail_webview_error;
    private Context mContext;
    private X5WebView webShop;
    /**
     * Last URL loaded in place, set from the intent, from shouldOverrideUrlLoading and from
     * view.getUrl() at 100% progress; links routed to other screens never end up here.
     */
    private String detailUrl = "";
    /**
     * True from a connection error until the refresh button is tapped; while true, reaching 100%
     * does not schedule the reveal or update detailUrl.
     */
    private boolean isWebError = false;
    private static final String KINGREADER_PKG_NAME = "com.kingreader.framework";
    /**
     * Created during construction on the main thread, so the delayed reveal it posts runs on the
     * UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // initHolder must run first, because initData and bindListener both dereference the view
        // fields it fills.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.x5WebView);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
        bannerlayout = (LinearLayout) findViewById(R.id.bannerlayout);
        bannerBtn = (Button)findViewById(R.id.bannerbtn);
        // The label is set once, from the install state at startup; the click handler checks the
        // install state again when the button is tapped.
        if (RhythmUtil.isApkInstalled(this,KINGREADER_PKG_NAME)){
            bannerBtn.setText("打开");
        }else{
            bannerBtn.setText("安装");
        }
        bannerBtn.setBackgroundDrawable(SelectorHelp.newSeletor(this, R.drawable.bg_pink_corner, R.drawable.bg_light_pink_corner));
        close = (ImageView)findViewById(R.id.close);
    }

    private void initData() {
        // Records an analytics event each time this screen is created.
        MobclickAgent.onEvent(mContext, "open_book_detail");
        detailUrl = getIntent().getStringExtra("book_detail_url");
        webShop.loadUrl(detailUrl);
        // Hidden at once; onProgressChanged keeps it hidden until a load completes and then shows
        // it 1.5 s later.
        webShop.setVisibility(View.GONE);
    }

    private void bindListener() {
        // Page scripts can call anquanqi.getTitle(...) to push a title into the toolbar.
        webShop.addJavascriptInterface(new HookJavaInterface(), "anquanqi");
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only connect, host-lookup and timeout failures switch to the error view; any
                // other error code leaves the current display as it is.
                if (errorCode == WebViewClient.ERROR_CONNECT ||// -6
                        errorCode == WebViewClient.ERROR_HOST_LOOKUP ||// -2
                        errorCode == WebViewClient.ERROR_TIMEOUT) {// -8
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing "/Book/Index/id/", "/Book/Read/cid/" or "/Book/chapter/" opens
                // ReadDetailActivity with the URL as "read_detail_url"; returning true stops this
                // WebView from loading it.
                if (url.contains("/Book/Index/id/") ||
                        (url.contains("/Book/Read/cid/") | url.contains("/Book/chapter/"))) {
                    Intent intent = new Intent(mContext, ReadDetailActivity.class);
                    intent.putExtra("read_detail_url", url);
                    mContext.startActivity(intent);
                    return true;
                } else if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
                    MobclickAgent.onEvent(mContext, "pay_open");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    // Recording the URL before default handling makes it the target of refresh,
                    // share and the back-key checks.
                    detailUrl = url;
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
                // Cancelling on every SSL error means a page with a certificate problem never
                // loads.
                sslErrorHandler.cancel();
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Each progress callback shows the bar again and hides the page, so every
                // navigation, including later in-place ones, stays hidden until it completes.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webShop.setVisibility(View.GONE);
                // From 50% on, every callback reruns these scripts; each one is its own function,
                // so one that fails on a missing element does not stop the others.
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){" + "document.getElementsByClassName(\"back-head\")[0].style.display = 'none'" + "})()");
                    view.loadUrl("javascript:(function(){" + "document.getElementsByClassName(\"my-back-head\")[0].style.top='-45px'" + "})()");
                    view.loadUrl("javascript:(function(){" + "document.getElementsByClassName(\"advertisement\")[0].style.display = 'none'" + "})()");

                    view.loadUrl("javascript:(function(){" + "document.getElementsByClassName(\"sign-head clearfix\")[0].remove()" + "})()"); //会员中心顶部的签到层
                    view.loadUrl("javascript:(function(){" + "document.getElementsByClassName(\"peo-exit\")[0].remove()" + "})()");//会员中心注销按钮
                    view.loadUrl("javascript:(function(){" + "$(\"legend\").remove()" + "})()"); //会员中心“我的收藏”button
                    view.loadUrl("javascript:(function(){" + "$(\"fieldset\")[1].remove()" + "})()"); //会员中心右侧导航
                }
                if (newProgress == 100) {
                    if (!isWebError) {
                        // The reveal is delayed 1500 ms after completion and happens only when no
                        // connection error is pending.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webShop.setVisibility(View.VISIBLE);
                            }
                        },1500);
                        // Replaces detailUrl with the WebView's current URL, so the value reflects
                        // where the load actually ended.
                        detailUrl = view.getUrl();
                    }
                    // Any page that reaches 100% shows the banner again when "kingreader_url" has
                    // a value, even after the user closed it.
                    progressBar.setVisibility(View.GONE);
                    // 配置了 kingreader 下载地址时才显示横幅
                    if (!TextUtils.isEmpty(RhythmUtil.getValue("kingreader_url"))){
                        bannerlayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String url = view.getUrl();
                // Two exact URLs get fixed titles; any other title is cut before its first
                // separator.
                if (url.equals("http://books.example/index.php/User")){
                    tvTitle.setText("个人中心");
                }else if (url.equals("http://books.example/index.php/Pay")){
                    tvTitle.setText("我要充值");
                }else{
                    // When both "-" and "_" appear, the cut is made at whichever comes first: for
                    // "Name-Site_X", "-" is at 4 and "_" at 9, so the title becomes "Name"; for
                    // "A_B-C" it becomes "A".
                    if (title.contains("-") && title.contains("_")){
                        if (title.indexOf("-") > title.indexOf("_")){
                            tvTitle.setText(title.substring(0,title.indexOf("_")));
                        }else{
                            tvTitle.setText(title.substring(0,title.indexOf("-")));
                        }
                    }else if (title.contains("-")){
                        tvTitle.setText(title.substring(0,title.indexOf("-")));
                    }else if (title.contains("--")){
                        tvTitle.setText(title.substring(0,title.indexOf("--")));
                    }else if (title.contains("_")){
                        tvTitle.setText(title.substring(0,title.indexOf("_")));
                    }else{
                        // A title with no separator is shown unchanged.
                        tvTitle.setText(title);
                    }
                }
            }
        });

        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
        bannerBtn.setOnClickListener(listener);
        close.setOnClickListener(listener);
    }

    /**
     * Tells the toolbar and banner views apart by identity; NoDoubleViewClickListener delivers the
     * click through onNoDoubleClick.
     */
    private class MyClickListener extends NoDoubleViewClickListener{
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack){
                onBackPressed();
            }else if (v == imgMenu){
                share();
            }else if (v == bannerBtn){
                // Launches the package if it is installed; otherwise opens the configured download
                // URL with ACTION_VIEW. In both cases the banner is then hidden.
                if (RhythmUtil.isApkInstalled(BookDetailActivity.this,KINGREADER_PKG_NAME)){
                    startAPP(KINGREADER_PKG_NAME);
                }else{
                    try{
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(RhythmUtil.getValue("kingreader_url")));
                        startActivity(intent);
                        bannerlayout.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                bannerlayout.setVisibility(View.GONE);
            }else if (v == close){
                bannerlayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created during construction, so it already exists when bindListener attaches it during
     * onCreate.
     */
    private MyClickListener listener = new MyClickListener();

    private void showErrorWebview() {
        // Does nothing unless detailUrl starts with "http:" or "https:".
        if (detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            // The click listener is replaced on each error. Refresh clears isWebError before
            // reloading detailUrl, so the next completed load can reveal the page.
            detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWebError = false;
                    detail_webview_error.setVisibility(View.GONE);
                    webShop.loadUrl(detailUrl);
                }
            });

        }
    }

    public class HookJavaInterface {
        @JavascriptInterface
        public void getTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A title that looks like a URL is ignored and the current toolbar text stays.
                    if (title.startsWith("http")) {
                        return;
                    }
                    if (!TextUtils.isEmpty(title)) {
                        tvTitle.setText(title);
                    } else {
                        // With an empty title, the fallback text depends on detailUrl: login
                        // pages, the bookshelf, or the general default.
                        if (detailUrl.contains("/Login") || detailUrl.contains("api.weibo.com")|| detailUrl.contains("xui.ptlogin2.qq.com")) {
                            tvTitle.setText("登录");
                        } else if (detailUrl.contains("/Bookshelf")) {
                            tvTitle.setText("我的书架");
                        } else {
                            tvTitle.setText("热门小说");
                        }
                    }
                }
            });
        }
    }

    private void share() {
        // Shares the current detailUrl together with whatever title the toolbar shows at that
        // moment.
        PopWindowsHelp.popSharePanel(imgMenu, null, detailUrl, tvTitle.getText().toString(), "更多你喜欢的小说", "http://p19.qhimg.com/t0183a739295246e337.png");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so analytics can measure time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On "/Home/" and "/Class/" pages, back skips WebView history and goes straight to the
            // default handling.
            if (detailUrl.contains("/Home/") || detailUrl.contains("/Class/")) {
                return super.onKeyDown(keyCode, event);
            }
            if (webShop != null && webShop.canGoBack()) {
                // Elsewhere, back steps through WebView history while there is any left.
                webShop.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    //启动第三方应用，未安装时提示
    public void startAPP(String appPackageName) {
        try {
            // Any exception, including one caused by having no launch intent for the package, ends
            // in the "not installed" toast.
            Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            startActivity(intent);
        } catch (Exception e) {
            ToastTool.showToast("应用未安装");
        }
    }
}
