/*
 * Checks the shop screens: how the home WebView's client routes links, the category overlay, the
 * detail and search-result pages, and the search screen's keyword check and history. The WebView
 * shadow loads nothing. So the tests read the last loaded URL and call the WebViewClient directly,
 * as a page tap would. Started activities come from the shadow in the order they were started,
 * which next reads one at a time.
 */
package com.quavatra.bill.module.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {

    /**
     * Returns the oldest started intent not yet read, or null when nothing new was started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void shopHomeRoutesLinksAndCategoriesToTheDetailPage() {
        ShoppingActivity a = Robolectric.buildActivity(ShoppingActivity.class).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webShop);
        assertEquals("http://www.5xing.shop", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The home page URL stays in the WebView (false), while a product link is taken over
        // (true) and opened in FXingDetailActivity with the link as its extra.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.5xing.shop/index.php?r=index/wap"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.5xing.shop/index.php?r=p/d&id=9"));
        Intent detail = next(a);
        assertEquals(FXingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://www.5xing.shop/index.php?r=p/d&id=9", detail.getStringExtra("f_xing_detail_url"));
        // The same link again is swallowed.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.5xing.shop/index.php?r=p/d&id=9"));
        // The repeat returned true yet started nothing.
        assertNull(next(a));

        View overlay = a.findViewById(R.id.layoutCategory);
        // The right icon shows the category overlay. The second chip leads to the category URL
        // with cid 9 and the u parameter, and it also hides the overlay.
        a.findViewById(R.id.imgRight).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((ViewGroup) a.findViewById(R.id.layoutCategorys)).getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        String url = next(a).getStringExtra("f_xing_detail_url");
        assertEquals("http://www.5xing.shop/index.php?r=index/cat&cid=9&u=AFFILIATE_ID", url);

        FXingDetailActivity page = Robolectric.buildActivity(FXingDetailActivity.class,
                new Intent().putExtra("f_xing_detail_url", url)).setup().get();
        WebView pageWeb = (WebView) page.findViewById(R.id.x5WebView);
        assertEquals(url, shadowOf(pageWeb).getLastLoadedUrl());
        // A host-lookup error fed to the detail page's client must reveal its error view.
        shadowOf(pageWeb).getWebViewClient().onReceivedError(pageWeb, WebViewClient.ERROR_HOST_LOOKUP, "", url);
        assertEquals(View.VISIBLE, page.findViewById(R.id.detail_webview_error).getVisibility());

        a.findViewById(R.id.tvSearch).performClick();
        assertEquals(ShopSearchActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** Within the cache window a refresh goes to the network; back from a detail page, its link opens it again. */
    @Test
    public void aRefreshAndALinkAfterReturningLoadAnew() {
        // Storing the current time under the home URL puts the screen inside its cache window, so
        // it first loads with LOAD_CACHE_ELSE_NETWORK, and onRefresh switches it to LOAD_DEFAULT.
        RhythmUtil.saveValue("http://www.5xing.shop", "" + System.currentTimeMillis());
        ActivityController<ShoppingActivity> c = Robolectric.buildActivity(ShoppingActivity.class).setup();
        ShoppingActivity a = c.get();
        WebView web = (WebView) a.findViewById(R.id.webShop);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        ((SwipeRefreshLayout.OnRefreshListener) ((ViewGroup) a.findViewById(R.id.layoutShop)).getChildAt(0)).onRefresh();
        // The first child of layoutShop implements the refresh listener, so calling onRefresh on
        // it acts as a pull gesture.
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());

        String link = "http://www.5xing.shop/index.php?r=p/d&id=9";
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, link);
        assertEquals(link, next(a).getStringExtra("f_xing_detail_url"));
        // Losing and then regaining window focus tells the screen it is in front again, after
        // which the same link is no longer swallowed as a repeat.
        c.windowFocusChanged(false).windowFocusChanged(true); // the detail page closed
        client.shouldOverrideUrlLoading(web, link);
        assertEquals(link, next(a).getStringExtra("f_xing_detail_url"));
    }

    /** Clicks past the double-click guard (500 ms). */
    private static void click(View v) {
        // 600 ms is past the 500 ms guard, so each click counts even when two come back to back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
    }

    private static void search(ShopSearchActivity s, String keyword) {
        ((EditText) s.findViewById(R.id.etSearch)).setText(keyword);
        click(s.findViewById(R.id.tvSearch));
    }

    private static String history(ShopSearchActivity s) {
        ViewGroup chips = (ViewGroup) s.findViewById(R.id.layoutHistorySearch);
        StringBuilder b = new StringBuilder();
        // Joins the chips' texts with commas in view order, newest first, e.g. "k2,k1".
        for (int i = 0; i < chips.getChildCount(); i++) b.append(i == 0 ? "" : ",").append(((TextView) chips.getChildAt(i)).getText());
        return b.toString();
    }

    @Test
    public void searchRefusesEmptyKeywordsAndKeepsTenNewestFirst() {
        ShopSearchActivity s = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // Spaces alone count as empty: a toast, nothing started, and the history section stays
        // hidden.
        search(s, "  ");
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertNull(next(s));
        assertEquals(View.GONE, s.findViewById(R.id.layoutHistory).getVisibility());

        search(s, "连衣裙 a&b");
        Intent intent = next(s);
        assertEquals(SearchDetailActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("search_detail_url");
        // The keyword is URL-encoded into the search URL: each Chinese character becomes its UTF-8
        // bytes as %XX, the space becomes + and & becomes %26.
        assertEquals("http://www.5xing.shop/index.php?r=index/search&kw=%E8%BF%9E%E8%A1%A3%E8%A3%99+a%26b", url);
        SearchDetailActivity results = Robolectric.buildActivity(SearchDetailActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) results.findViewById(R.id.x5WebView)).getLastLoadedUrl());

        // Nine more searches fill the history to ten; a repeated keyword keeps its place, and an
        // eleventh keyword pushes out the oldest.
        for (int i = 1; i <= 9; i++) search(s, "k" + i);
        assertEquals("k9,k8,k7,k6,k5,k4,k3,k2,k1,连衣裙 a&b", history(s));
        search(s, "k5"); // already there: stays in place
        assertEquals("k9,k8,k7,k6,k5,k4,k3,k2,k1,连衣裙 a&b", history(s));
        search(s, "k10"); // the oldest drops out
        assertEquals("k10,k9,k8,k7,k6,k5,k4,k3,k2,k1", history(s));

        ((ViewGroup) s.findViewById(R.id.layoutHot)).getChildAt(0).performClick();
        // A hot chip searches its word, here 女装, which enters first and pushes k1 out.
        assertEquals("女装,k10,k9,k8,k7,k6,k5,k4,k3,k2", history(s));
        click(s.findViewById(R.id.layoutHistoryDelete));
        // Clearing the history hides its whole section, as it was before any search.
        assertEquals(View.GONE, s.findViewById(R.id.layoutHistory).getVisibility());
    }
}
