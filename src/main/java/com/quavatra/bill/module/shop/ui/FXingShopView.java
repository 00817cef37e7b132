/*
 * Embeds the shop's web home page with pull-to-refresh, a progress bar, a network error panel and
 * a category panel. The home page stays in this web view, while other links and every category tap
 * open FXingDetailActivity. Each full load stores its time under the page address, and a view
 * created within ten minutes of that time loads from cache first. isHide, isWebError and tempurl
 * are shared by the web callbacks, the retry button, pull-to-refresh and focus changes to decide
 * what is shown and whether a link may open again.
 */
package com.quavatra.bill.module.shop.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.FXingDetailActivity;
import com.quavatra.bill.module.shop.ShopSearchActivity;

public class FXingShopView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    public final static long TIME_TICK = 10 * 60 * 1000;
    /**
     * Serves both as the page to load and as the storage key for the last full-load time.
     */
    private static final String url = "http://www.5xing.shop";
    private String[] titles = {"女装", "男装", "内衣", "母婴", "化妆品", "居家", "箱包配饰", "美食", "文体车品", "数码家电"};
    /**
     * Parallel to titles: the chip at index i carries cid[i] as its tag, so both arrays must keep
     * the same length and order.
     */
    private int[] cid = {1, 9, 10, 2, 3, 4, 5, 6, 7, 8};
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private X5WebView webShop;
    private FrameLayout layoutCategory;
    private WarpLinearLayout layoutCategorys;
    private TextView tvSearch;
    private InputMethodManager imm;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private boolean isWebError = false;
    /**
     * Starts true; a link leaving for the detail screen clears it, and only refresh or the error
     * retry sets it back, so meanwhile onProgressChanged neither shows the bar nor hides the page.
     */
    boolean isHide = true;//是否隐藏loading，当跳转到新页面的时候才隐藏，否则一直转


    public FXingShopView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_5xing_shop, this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);
        layoutCategory = (FrameLayout) findViewById(R.id.layoutCategory);
        layoutCategorys = (WarpLinearLayout) findViewById(R.id.layoutCategorys);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        for (int i = 0; i < titles.length; i++) {
            final String cate = titles[i];
            final TextView tvTitle = new TextView(mContext);
            tvTitle.setTag(cid[i]);
            tvTitle.setText(cate);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setTextColor(getResources().getColor(R.color.font_color_black));
            tvTitle.setPadding(DisplayUtil.dip2px(15), DisplayUtil.dip2px(5), DisplayUtil.dip2px(15), DisplayUtil.dip2px(5));
            tvTitle.setBackgroundResource(R.drawable.bg_category);
            layoutCategorys.addView(tvTitle);
            tvTitle.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    layoutCategory.setVisibility(View.GONE);
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    // The id is read back from the tag, so the chip at index 1 puts 9 into the
                    // address; the panel is closed before the detail screen opens.
                    intent.putExtra("f_xing_detail_url", "http://www.5xing.shop/index.php?r=index/cat&cid="+tvTitle.getTag().toString()+"&u=AFFILIATE_ID");
                    mContext.startActivity(intent);
                }
            });
        }

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The page stays invisible until onProgressChanged reaches 100.
        webShop.setVisibility(INVISIBLE);
        String storedTick = RhythmUtil.getValue(url);
        // A missing time counts as 0, which never falls within the window; a time saved 4 minutes
        // ago plus 600000 ms is still ahead of now, so cache is preferred.
        long lastTick = TextUtils.isEmpty(storedTick) ? 0 : Long.parseLong(storedTick);
        if ((lastTick + TIME_TICK) > System.currentTimeMillis()) {
            //10分钟内使用缓存
            webShop.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webShop.loadUrl(url);
    }

    private void bindListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connection and timeout failures show the error panel; other
                // codes leave the page as it is.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL equal to the previous one is consumed without action, so a repeated
                // callback does not open a second detail screen; coming back clears it.
                if (!url.equals(tempurl)) {
                    tempurl = url;
                    // The home page address loads inside this view by returning false; any other
                    // new link opens the detail screen and is consumed with true.
                    if (url.equals("http://www.5xing.shop/index.php?r=index/wap")) {
                        return false;
                    } else {
                        //其他链接在详情页打开
                        isHide = false;
                        // isHide was cleared just above, so progress from this view no longer
                        // hides the page while the detail screen is in front.
                        Intent intent = new Intent(mContext, FXingDetailActivity.class);
                        intent.putExtra("f_xing_detail_url", url);
                        mContext.startActivity(intent);
                    }
                }
                return true;
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The lowercased address is used both for the filter check and for the request
                // passed to super; blocked requests get an empty response with no MIME type,
                // encoding or data.
                url = url.toLowerCase();
                if (ADFilterTool.isNoAd(url)) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    return new WebResourceResponse(null, null, null);
                }
            }

        });
        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // While isHide is set, every progress step keeps the bar visible and the page
                // invisible, so a half-loaded page is not shown.
                if (isHide) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(VISIBLE);
                    webShop.setVisibility(View.INVISIBLE);
                }
                //隐藏首页头部和红包
                if (newProgress >= 50) {


                    // These scripts run on every progress callback from 50 upward, and each hides
                    // only the first element with that class name.
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"hongbao_hd\")[0].style.display = 'none'})()");
                }
                if (newProgress == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                    // After an error the page stays hidden even though loading finished; only the
                    // retry button clears isWebError.
                    if (!isWebError) {
                        webShop.setVisibility(VISIBLE);
                    }
                    progressBar.setVisibility(INVISIBLE);
                    //保存访问时间
                    RhythmUtil.saveValue(url, "" + System.currentTimeMillis());

                    // setScrollControl receives swipeRefreshLayout only after a full load, posted
                    // through AppContext.runOnUiThread with 200 as its second argument.
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webShop.setScrollControl(swipeRefreshLayout);
                        }
                    }, 200);
                }
            }
        });


        layoutCategory.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A tap on layoutCategory itself, outside the chips, closes the panel.
                if (layoutCategory.getVisibility() == VISIBLE) {
                    layoutCategory.setVisibility(GONE);
                }
            }
        });

        // Consumes clicks so they don't reach layoutCategory and close it
        layoutCategorys.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

            }
        });


    }

    private String tempurl = "";
    private void showErrorWebview() {
        // The retry listener is set anew each time an error shows, replacing the previous one.
        isWebError = true;
        webShop.setVisibility(GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        detail_error_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isWebError = false;
                isHide = true;
                detail_webview_error.setVisibility(View.GONE);
                // LOAD_DEFAULT keeps the cache preferred within the ten-minute window from being
                // served again, and isHide is reset above so the progress bar returns.
                webShop.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webShop.loadUrl(url);
            }
        });
    }

    public void doSearch(View v) {
        // The passed view is kept as a TextView, so callers must hand in one.
        tvSearch = (TextView) v;
        tvSearch.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //启动搜索界面
                Intent intent = new Intent(mContext, ShopSearchActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    public void doCategory(View v) {
        // The menu icon toggles the panel between VISIBLE and GONE.
        v.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (layoutCategory.getVisibility() == VISIBLE) {
                    layoutCategory.setVisibility(GONE);
                } else {
                    layoutCategory.setVisibility(VISIBLE);
                }
            }
        });
    }

    public boolean canGoBack() {
        // Both delegate to the web view's own history, so a caller can check canGoBack before
        // calling goBack.
        return webShop.canGoBack();
    }

    public void goBack() {
        if(webShop != null){
            webShop.goBack();
        }
    }

    /**
     * Pull-to-refresh reloads the home page from the network and sets isHide true so the progress
     * bar shows again.
     */
    @Override
    public void onRefresh() {
        isHide = true;
        // LOAD_DEFAULT stays in effect for later loads as well, so the cache-first mode from
        // initData ends with the first refresh.
        webShop.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webShop.loadUrl(url);
    }

    /**
     * The window has its focus back when the user returns from the detail screen: the same link
     * may then open it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Any gain of focus clears it, not only a return from the detail screen.
            tempurl = "";
        }
    }
}
