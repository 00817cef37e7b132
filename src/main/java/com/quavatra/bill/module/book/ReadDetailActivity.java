/*
 * Shows a remote reading page in an embedded web view, starting from the URL passed in the intent
 * extra "read_detail_url". The web view client sends payment links to external apps and swaps the
 * site's login page for the in-app login dialog, whose result comes back in onLogin. The chrome
 * client hides page elements with injected scripts, keeps the page hidden until those scripts are
 * sent, and reads book and chapter titles back through the JavaScript bridge. detailUrl is shared
 * state that tracks the latest page for sharing and for the retry button, while isWebError keeps a
 * finished load from covering the error panel.
 */
package com.quavatra.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.answer.QandATool;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.sign.Base64;
import com.umeng.analytics.MobclickAgent;

/**
 * 读书详情
 */
public class ReadDetailActivity extends BaseSwipeBackActivity implements ILoginListener {

    /**
     * Set before super.onCreate so it is ready as the analytics context when initData runs.
     */
    private Context mContext;

    private ImageView imgBack, imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webShop;
    /**
     * Overwritten on every navigation and on each finished load, then read by share and by the
     * retry button.
     */
    private String detailUrl = "";
    /**
     * Share title, replaced by the chapter heading the page reports through getChapterTitle.
     */
    private String chapterTitle = "小说";
    private String chapterContent = "更多你喜欢的小说";
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    /**
     * Set only by showErrorWebview and cleared by the retry click; while it is true, a load that
     * reaches 100 leaves the web view hidden.
     */
    private boolean isWebError = false;

    /**
     * While false, every progress update hides the web view; it becomes true once progress reaches
     * 50 and the cleanup scripts have been sent.
     */
    private boolean isLoadJSSuccess = false;

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // Views must be looked up before initData loads into webShop and before bindListener
        // attaches clients to them.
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

    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "open_read_detail");
        //默认显示详情
        detailUrl = getIntent().getStringExtra("read_detail_url");
        // The load starts before bindListener sets the web view and chrome clients later in
        // onCreate.
        webShop.loadUrl(detailUrl);
        // Marks the scripts as not yet sent, so the new page stays hidden until progress reaches
        // 50.
        isLoadJSSuccess = false;
    }

    private void bindListener() {
        // Exposes HookJavaInterface to page scripts under the name "anquanqi"; the scripts sent at
        // full progress call getTitle and getChapterTitle through it.
        webShop.addJavascriptInterface(new HookJavaInterface(), "anquanqi");
        webShop.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //-2 域名解析失败，-6 连接失败，-8 超时
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    // Other error codes leave the page as it is, and showErrorWebview acts only
                    // when detailUrl is an http or https address.
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recorded before filtering, so an intercepted payment or login address also
                // becomes the share and retry target.
                detailUrl = url;
                //过滤支付宝和微信一些youurl跳出
                if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
                    // The link goes to whatever external app handles it; if none is installed the
                    // exception is only logged, and true is still returned so the web view never
                    // loads it itself.
                    MobclickAgent.onEvent(mContext, "pay_open");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Exact string match, so the same page with another scheme or a query string is
                // not intercepted; the dialog helper's return value decides whether the web view
                // skips the page.
                if (url.equals("http://nsrl.gungunbook.com/index.php/Index/Login")) {
                    //拦截小说站点的登录页，改用应用内登录
                    return QandATool.showLoginDialog(ReadDetailActivity.this, ReadDetailActivity.this);
                }

                // Any other address loads inside the web view.
                return false;
            }

        });


        //接收标题
        webShop.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The bar is shown again on every update and hidden only at 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

                //脚本处理完成前隐藏网页
                if (!isLoadJSSuccess) {
                    webShop.setVisibility(View.GONE);
                }
                // Every update at 50 or above sends all eight scripts again, so a page that passes
                // through several steps gets them more than once; each one targets only the first
                // element with its class name.
                if (newProgress >= 50) {
                    //去掉广告
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-top\")[0].remove()})()");
                    //去掉导航栏
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"back-head\")[0].style.display = 'none'})()");
                    //去掉悬浮按钮
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"row pl row-border\")[0].style.display = 'none'})()");
                    //去掉推荐小说
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"recommend-link\")[0].remove()})()");
                    //下载app
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"toDownApp\")[0].remove()})()");
                    //赞和跟多章节
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"praise\")[0].remove()})()");
                    //推荐小说
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-rec\")[0].remove()})()");
                    //广告
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].remove()})()");
                    // Stops later updates from hiding the page; the page becomes visible again
                    // only at 100.
                    isLoadJSSuccess = true;
                }

                if (newProgress == 100) {
                    String url = view.getUrl();
                    // Book index pages report the inner HTML of the first all-books element
                    // through getTitle, and chapter pages report the read-title text through
                    // getChapterTitle; each set of three steps shares a page-global variable, so
                    // they must be sent in this order.
                    if (url.contains("/Book/Index/id/")) {
                        view.loadUrl("javascript:var content = '';");
                        view.loadUrl("javascript:(function(){var tags=document.getElementsByClassName(\"all-books\")[0];content=tags.innerHTML;})()");
                        view.loadUrl("javascript:window.anquanqi.getTitle(content);");
                    } else if (url.contains("Book/chapter/")) {
                        view.loadUrl("javascript:var title = '';");
                        view.loadUrl("javascript:(function(){var titleTags=document.getElementsByClassName(\"read-title\")[0];title=titleTags.innerHTML;})()");
                        view.loadUrl("javascript:window.anquanqi.getChapterTitle(title);");
                    }
                    //出错时保持错误页，不更新地址
                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                        // The finished address can differ from the requested one after redirects,
                        // so detailUrl is refreshed here.
                        detailUrl = view.getUrl();
                    }
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The fixed text is removed before the suffix is trimmed.
                if (title.contains("滚滚小说")) {
                    title = title.replaceAll("滚滚小说", "");
                }
                // Keeps the text before whichever separator comes first: for "Name_Chapter-Site"
                // the underscore at index 4 comes before the hyphen at 12, so the result is
                // "Name".
                if (title.contains("-") && title.contains("_")) {
                    if (title.indexOf("-") > title.indexOf("_")) {
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    } else {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    }
                } else if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else if (title.contains("_")) {
                    tvTitle.setText(title.substring(0, title.indexOf("_")));
                } else {
                    // A title with no separator is shown whole.
                    tvTitle.setText(title);
                }
            }
        });


        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
    }

    private void showErrorWebview() {
        // Addresses with any other scheme leave the view unchanged.
        if (detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            // The listener is replaced on each error, and the retry reloads whatever detailUrl
            // holds at the time of the click.
            detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWebError = false;
                    detail_webview_error.setVisibility(View.GONE);
                    // The web view itself becomes visible again only when the chrome client sees
                    // this load reach 100.
                    webShop.loadUrl(detailUrl);
                }
            });
        }
    }

    /**
     * Sends taps on back and share through onNoDoubleClick of the base listener.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == imgMenu) {
                //分享
                share();
            }
        }
    }

    private void share() {
        // Shares the current address with the chapter title the page reported, or with the default
        // text if no title has been reported yet.
        PopWindowsHelp.popSharePanel(imgMenu, null, detailUrl, chapterTitle, chapterContent, "http://p19.qhimg.com/t0183a739295246e337.png");
    }

    /**
     * Page scripts call these methods off the main thread, so each one posts its UI or field
     * update with runOnUiThread.
     */
    public class HookJavaInterface {
        @JavascriptInterface
        public void getTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or null heading falls back to a fixed label.
                    if (!TextUtils.isEmpty(title)) {
                        tvTitle.setText(title);
                    } else {
                        tvTitle.setText("图书详情");
                    }
                }
            });
        }

        @JavascriptInterface
        public void getChapterTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(title)) {
                        // An empty heading restores the default share title.
                        chapterTitle = title;
                    } else {
                        chapterTitle = "小说";
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onLogin(String platform, int loginStatus) {
        // Only status 0 continues; any other status leaves this screen open.
        if (loginStatus == 0) {
            Intent intent = new Intent(this, BookActivity.class);
            String jsonResult;

            // Uses the stored profile JSON for the platform saved under LOGIN_STATUS, and the
            // WeChat entry for any value other than qq.
            if ("qq".equals(RhythmUtil.getValue("LOGIN_STATUS"))) {
                jsonResult = RhythmUtil.getValue("qq_json_result");
            } else {
                jsonResult = RhythmUtil.getValue("weixin_json_result");
            }
            // This root address is used when no profile is stored or when building the signed
            // address throws.
            String loginUrl = "http://nsrl.gungunbook.com";

            if (!TextUtils.isEmpty(jsonResult)) {
                try {
                    String appKey = "YOUR_APP_KEY";
                    String appSecret = "YOUR_APP_SECRET";
                    String redirectUrl = "http://nsrl.gungunbook.com";
                    // Unix time in seconds.
                    long timeStamp = System.currentTimeMillis() / 1000;
                    String uid = String.valueOf(BillUserCenter.getInstance().getUserId());
                    // Keys are joined in alphabetical order; the signature is the MD5 of this
                    // string with the secret appended, and the string without the secret is sent
                    // in the query.
                    String preSign = "appKey=" + appKey + "&redirect=" + redirectUrl + "&timestamp=" + timeStamp + "&uid=" + uid;
                    String sign = RhythmUtil.getMD5(preSign + "&appSecret=" + appSecret);
                    // The profile is sent as Base64 of its UTF-8 bytes.
                    loginUrl = "http://user.gungunbook.com/index.php/Channel2/NsrlConnect?" + preSign + "&sign=" + sign + "&userinfo=" + Base64.encode(jsonResult.getBytes("utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // BookActivity opens the chosen address, and this screen finishes so that back
            // navigation skips it.
            intent.putExtra("url", loginUrl);
            startActivity(intent);
            finish();
        }
    }
}
