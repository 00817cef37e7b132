/*
 * Checks the book screens built on WebViews: which links each WebViewClient keeps in its page, and
 * which it turns into intents for BookLoginActivity, ReadDetailActivity, BookDetailActivity or an
 * outside app. It follows the discovery tab's novel cell through the login gate and the error
 * page's retry. It also traces the app download from BookLoginActivity, whose DownloadManager
 * request and completion receiver lead to an install intent. The login path from a reading page
 * ends in a signed portal URL. AVOSCloud state and the FileProvider root cache are cleared around
 * every test.
 */
package com.quavatra.bill.module.book;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.avos.avoscloud.AVOSCloud;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    @Before
    @After
    public void setUp() throws Exception {
        AVOSCloud.reset();
        // FileProvider caches its roots statically, beyond the storage folders of the test that built them
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static WebView web(Activity a, int id) {
        return (WebView) a.findViewById(id);
    }

    @Test
    public void bookPortalRoutesUrlsAsTheCodeDecides() {
        BookActivity a = Robolectric.buildActivity(BookActivity.class).setup().get();
        // The portal loads its home page on creation, and its user agent ends with the app's own
        // suffix.
        WebView web = web(a, R.id.x5StarsDetailwebView);
        assertEquals("http://read.doukouxiaoshuo.com/home", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("quavatra"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity sa = shadowOf(a);

        // shouldOverrideUrlLoading returns true when it starts a screen itself and false to let
        // the WebView load the page; the app-store link opens BookLoginActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://sj.qq.com/app"));
        assertEquals(BookLoginActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        // A non-book page on the portal host loads in place, so nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/ranking?type=1"));
        assertNull(sa.getNextStartedActivity());
        // A book link with no query opens the reading screen with the URL as read_detail_url,
        // while the same link with exposure=1 opens BookDetailActivity for a result under
        // REQUEST_CODE.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/book/12"));
        Intent read = sa.getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("http://read.doukouxiaoshuo.com/book/12", read.getStringExtra("read_detail_url"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/book/12?exposure=1"));
        ShadowActivity.IntentForResult detail = sa.getNextStartedActivityForResult();
        assertEquals(BookDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(BookActivity.REQUEST_CODE, detail.requestCode);

        // The detail screen built from that intent loads the exact URL it carries.
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, detail.intent).setup().get();
        WebView dWeb = web(d, R.id.x5WebView);
        assertEquals("http://read.doukouxiaoshuo.com/book/12?exposure=1", shadowOf(dWeb).getLastLoadedUrl());
        WebViewClient dClient = shadowOf(dWeb).getWebViewClient();
        // In the detail page a chapter path opens the reading screen, a pay path goes to an
        // outside app with ACTION_VIEW, and other paths load in place.
        assertTrue(dClient.shouldOverrideUrlLoading(dWeb, "http://books.example/Book/chapter/7"));
        assertEquals(ReadDetailActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dClient.shouldOverrideUrlLoading(dWeb, "http://books.example/Alipay/Index?o=1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());
        assertFalse(dClient.shouldOverrideUrlLoading(dWeb, "http://books.example/Home/"));
    }

    /** 发现 → 小说 asks for a login, then opens the books; retry shows the page; the app lands in Download/quavatra. */
    @Test
    public void novelCellOpensTheBooksWhoseRetryAndAppDownloadWork() throws Exception {
        BillMainActivity main = StartAppTest.launch();
        main.findViewById(R.id.layout3).performClick();
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Position 3 is the novel cell; without a login it shows the login dialog instead of
        // starting BookActivity.
        grid.performItemClick(null, 3, 0); // 小说
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvLoginQQ).isShown());
        // After DiscoveryKit.login the same tap starts BookActivity, which is built from the
        // started intent.
        DiscoveryKit.login("reader");
        grid.performItemClick(null, 3, 0);
        BookActivity a = Robolectric.buildActivity(BookActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = web(a, R.id.x5StarsDetailwebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A connection error brings up the error view; pressing its refresh button must leave the
        // WebView shown.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", "");
        a.findViewById(R.id.detail_error_refresh).performClick();
        assertTrue(web.isShown());

        client.shouldOverrideUrlLoading(web, "https://sj.qq.com/app");
        BookLoginActivity login = Robolectric.buildActivity(BookLoginActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // as on a device: storage mounted, its public folders inside what the FileProvider shares
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The download button enqueues one DownloadManager request whose destination is a
        // subfolder of the public Downloads folder.
        login.findViewById(R.id.btnDownload).performClick();
        DownloadManager.Request request =
                shadowOf((DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quavatra"),
                apk.getParentFile());
        apk.getParentFile().mkdirs(); // the download service writes the file
        assertTrue(apk.createNewFile());
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE drives the
        // receiver, whose posted work runs on idle and starts an install intent with the
        // package-archive MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        login.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("application/vnd.android.package-archive", shadowOf(login).getNextStartedActivity().getType());
    }

    /** A download tapped twice keeps one completion receiver, and closing the screen lets it go. */
    @Test
    public void downloadReceiverGoesWithTheScreen() {
        ActivityController<BookLoginActivity> c = Robolectric.buildActivity(BookLoginActivity.class).setup();
        c.get().findViewById(R.id.btnDownload).performClick();
        // One second of looper time passes between the taps; the second tap must not register
        // another receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.get().findViewById(R.id.btnDownload).performClick();
        assertEquals(1, receivers());
        // Destroying the activity must unregister the receiver, leaving none.
        c.destroy();
        assertEquals(0, receivers());
    }

    private static long receivers() {
        // Counts receivers registered on the application whose filter takes
        // ACTION_DOWNLOAD_COMPLETE.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    /** A pay link with no app to open it leaves the reading and book pages open. */
    @Test
    public void payLinkWithNoPayAppKeepsThePageOpen() {
        // With checkActivities on, starting an intent that no activity can handle throws
        // ActivityNotFoundException, as on a device without a matching app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String pay = "weixin://wap/pay?prepayid=1";
        ReadDetailActivity r = Robolectric.buildActivity(ReadDetailActivity.class,
                new Intent().putExtra("read_detail_url", "http://nsrl.gungunbook.com/Book/chapter/1")).setup().get();
        // Both the reading and the detail page must keep that failure from escaping and still
        // report the link as handled; any exception would fail the test.
        assertTrue(shadowOf(web(r, R.id.x5WebView)).getWebViewClient().shouldOverrideUrlLoading(web(r, R.id.x5WebView), pay));
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book_detail_url", "http://books.example/Home/")).setup().get();
        assertTrue(shadowOf(web(d, R.id.x5WebView)).getWebViewClient().shouldOverrideUrlLoading(web(d, R.id.x5WebView), pay));
    }

    @Test
    public void chapterLoginPageOpensTheLoginDialogAndLoginOpensTheSignedPortal() throws Exception {
        String login = "http://nsrl.gungunbook.com/index.php/Index/Login";
        ReadDetailActivity r = Robolectric.buildActivity(ReadDetailActivity.class,
                new Intent().putExtra("read_detail_url", "http://nsrl.gungunbook.com/Book/chapter/1")).setup().get();
        WebView web = web(r, R.id.x5WebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // While logged out, the site's login page is not loaded; the reading screen shows its own
        // login dialog instead.
        assertTrue(client.shouldOverrideUrlLoading(web, login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.tvLoginQQ) != null);

        // Login state is set in DiscoveryKit and in two login preferences before onLogin is called
        // directly.
        DiscoveryKit.login("reader");
        RhythmUtil.saveValue("LOGIN_STATUS", "qq");
        RhythmUtil.saveValue("qq_json_result", "{\"nickname\":\"reader\"}");
        r.onLogin("reader", 0);
        // onLogin opens BookActivity with a signed connect URL in the url extra and finishes the
        // reading screen.
        Intent portal = shadowOf(r).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), portal.getComponent().getClassName());
        assertTrue(portal.getStringExtra("url").startsWith("http://user.gungunbook.com/index.php/Channel2/NsrlConnect?appKey="));
        assertTrue(r.isFinishing());
        // Logged in, the site's own login page loads in place.
        assertFalse(client.shouldOverrideUrlLoading(web, login));
    }
}
