/*
 * Shows a web page with a progress bar, plus a share button for a bundled QR code image. The page
 * loads in initData. The chrome client tracks progress and reveals the web view at 100 unless the
 * client's error callback has set isWebError, in which case an error panel with a retry button is
 * shown instead. Sharing decodes the image once, keeps it in shareBitmap, and writes it to the
 * share folder on a pool thread if no file is there yet.
 */
package com.quavatra.bill.module.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class QRcodeActivity extends BaseSwipeBackActivity {

    private Context mContext;
    /**
     * Decoded on the first share and reused afterwards, so the resource is decoded once per
     * activity.
     */
    private Bitmap shareBitmap = null;
    /**
     * Set by showErrorWebview and cleared by the retry button; while it is true, reaching 100%
     * progress keeps the web view hidden.
     */
    private boolean isWebError = false;
    private ImageView imgBack;
    private ImageView imgMenu;
    private ImageView imgQrcode;
    private TextView tvTitle;
    private TextView tvAttention;
    private ProgressBar progressBar;
    private Button detail_error_refresh;
    private X5WebView webShop;
    private LinearLayout detail_webview_error;
    private MyClickListener listener = new MyClickListener();
    /**
     * Loaded at start and on each retry; showErrorWebview acts only when this is an http or https
     * address.
     */
    private String detailUrl = "https://www.dailyapp.example/meiriqian/meiriqian.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qrcode);
        MobclickAgent.onEvent(mContext, "QRcodeActivity_onCreate");
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        imgMenu = (ImageView) this.findViewById(R.id.imgMenu);
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        imgQrcode = (ImageView) this.findViewById(R.id.imgQrcode);
        tvAttention = (TextView) this.findViewById(R.id.tvAttention);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        webShop = (X5WebView) this.findViewById(R.id.x5WebView);
        detail_webview_error = (LinearLayout) this.findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) this.findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        webShop.loadUrl(detailUrl);
        tvTitle.setText("美日签");
        tvAttention.setText(Html.fromHtml("关注方式：<font color=#828282>长按二维码保存手机或分享到微信，在微信中识别二维码关注；或在微信公众号内搜索“美日签”关注。</font>"));
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);

        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connection and timeout failures switch to the error panel;
                // other errors leave the view as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }
        });
        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is made visible on every progress update, so a reload after an error
                // shows it again, and it is hidden once progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showErrorWebview() {
        if (detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            // The retry listener is set again each time the error view appears. Clearing
            // isWebError before reloading lets the next full load reveal the web view, while
            // another network error sets the flag again.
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

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View view) {
            if (view == imgBack) {
                QRcodeActivity.this.onBackPressed();

            } else if (view == imgMenu) {
                if (shareBitmap == null) {
                    shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_qrcode);
                    final String share_img = CommonData.ALBUM_PATH + "share_img/" + "share_img00000000.png";
                    File file = new File(share_img);
                    // The file is written only when absent, so an existing share image is kept as
                    // is. The write runs on a pool thread while the panel opens at once with the
                    // same bitmap object.
                    if (!file.exists()) {
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                DisplayUtil.writeBitmap(CommonData.ALBUM_PATH + "share_img/", "share_img00000000.png",
                                        shareBitmap);
                            }
                        });
                    }
                }
                // The panel is anchored on the web view and receives the cached bitmap itself, not
                // a copy.
                PopWindowsHelp.popShareQRcodeImagePanel(webShop, shareBitmap);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session start and end are reported to the analytics agent, in step with the activity
        // lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
