/*
 * Tests the web page screen. A load error swaps the WebView for an error panel, and retry reloads
 * the same address and shows the page again once progress reaches 100. The menu opens a share
 * popup and writes a share picture.
 */
package com.quavatra.bill.module.discovery;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavatra.base.util.CommonData;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRcodeActivityTest {

    @Test
    public void pageShowsErrorPanelWithRetryAndMenuSharesTheQrPicture() throws Exception {
        QRcodeActivity a = Robolectric.buildActivity(QRcodeActivity.class).setup().get();
        WebView web = (WebView) a.findViewById(R.id.x5WebView);
        String url = "https://www.dailyapp.example/meiriqian/meiriqian.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The error is delivered through the WebViewClient the activity set on the view.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "", url);
        assertEquals(View.VISIBLE, a.findViewById(R.id.detail_webview_error).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        a.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.detail_webview_error).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The WebView stays hidden after a retry until progress reports 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());

        File shared = new File(CommonData.ALBUM_PATH + "share_img/share_img00000000.png");
        // The file is deleted first, so waitFor only passes once the menu tap writes it again.
        shared.delete();
        a.findViewById(R.id.imgMenu).performClick();
        assertNotNull(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareWeixin));
        DiscoveryKit.waitFor(shared::isFile);
    }
}
