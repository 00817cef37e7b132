/*
 * Starts the app the way a launcher does and checks the main screen it opens. launch() resolves
 * the MAIN/LAUNCHER activity from the manifest, builds it and drains the main looper; the diary
 * tests reuse it. The tests cover the visible main screen, one visible body per tab, the centre
 * button's chooser, and remote config. configServer injects a proxy HttpClient into
 * HttpClientHelper's static field, and tearDown calls release after every test.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.base.util.HttpClientHelper;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.chart.ChartMainView;
import com.quavatra.bill.module.discovery.DiscoveryMainView;
import com.quavatra.bill.module.settings.SettingMainView;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's launcher opens the main screen. Run alone (-Dtest=StartAppTest) it is
 * the README's start command: it prints the visible text of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher would. */
    public static BillMainActivity launch() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first resolved activity is taken, and its class is loaded by name so any launcher
        // activity can be built.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Startup work posted to the main looper runs before callers inspect the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (BillMainActivity) activity;
    }

    @After
    public void tearDown() {
        // Runs after every test, including those where configServer replaced the client.
        HttpClientHelper.release();
    }

    @Test
    public void startsToMainScreenThroughLauncher() throws Exception {
        BillMainActivity activity = launch();
        assertSame(activity, BillMainActivity._instance);
        assertTrue(activity.tabView.isShown());
        assertTrue(BillMainView.instance.isShown());
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        System.out.println("Main screen of " + activity.getClass().getSimpleName() + ":" + text);
        assertTrue(text.toString().contains("账单"));
    }

    private static void collectText(View view, StringBuilder out) {
        // Hidden subtrees are skipped whole. Non-empty TextViews are appended in depth-first
        // order, each on its own indented line.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void eachTabShowsItsBody() throws Exception {
        BillMainActivity activity = launch();
        Class[] bodies = {BillMainView.class, ChartMainView.class, DiscoveryMainView.class, SettingMainView.class};
        ViewGroup container = activity.findViewById(R.id.container);
        int[] tabs = {R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout1};
        for (int tab : tabs) {
            activity.findViewById(tab).performClick();
            // shown ends as −1 if no child is visible, the child's index if exactly one is, and −2
            // if several are, so the assertion fails in both wrong cases.
            int shown = -1;
            for (int i = 0; i < container.getChildCount(); i++)
                if (container.getChildAt(i).getVisibility() == View.VISIBLE)
                    shown = shown == -1 ? i : -2;
            // layout1 maps to index 0 and layout2–4 to 1–3. The tabs are clicked in the order 2,
            // 3, 4, 1 so the first click moves away from the starting tab.
            int expected = tab == R.id.layout1 ? 0 : tab == R.id.layout2 ? 1 : tab == R.id.layout3 ? 2 : 3;
            assertEquals(expected, shown);
            assertTrue(bodies[expected].isInstance(container.getChildAt(shown)));
        }
    }

    @Test
    public void centreButtonOpensWriteChooser() throws Exception {
        BillMainActivity activity = launch();
        activity.findViewById(R.id.imgCenter).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertTrue(chooser.findViewById(R.id.layoutDiary).isShown());
        chooser.findViewById(R.id.layoutBill).performClick();
        // The bill entry must start WriteBillActivity for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WriteBillActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Remote config: an unreachable config server leaves the channel keys empty and the ad off. */
    @Test
    public void withNoNetworkChannelKeysStayEmptyAndMainScreenOpens() throws Exception {
        // Non-empty values are seeded first so the test can see them cleared.
        RhythmUtil.saveValue("check_info", "official");
        RhythmUtil.saveValue("gdt_channel", "official");
        configServer(null);
        BillMainActivity activity = launch();
        assertTrue(activity.tabView.isShown());
        assertEquals("", RhythmUtil.getValue("check_info"));
        assertEquals("", RhythmUtil.getValue("gdt_channel"));
    }

    /** The first entry of this version (1.0) is applied; its Toutiao key is kept as given. */
    @Test
    public void configEntryOfThisVersionIsStored() throws Exception {
        // Only the 1.0 entry is applied, so vip1 must read 30, not 9.
        configServer("[{\"version\":\"0.9\",\"channel\":\"official\",\"vip1\":\"9\"},"
                + "{\"version\":\"1.0\",\"channel\":\"official,huawei\",\"vip1\":\"30\","
                + "\"toutiao_app_key\":\"TT1\",\"avoscloud_server_api\":\"https://api.local\"}]");
        launch();
        // The config is stored off the test thread, so the test polls for avoscloud_server_api for
        // up to 5 s before checking the other keys.
        long deadline = System.currentTimeMillis() + 5000;
        while (RhythmUtil.getValue("avoscloud_server_api").isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals("official,huawei", RhythmUtil.getValue("check_info"));
        assertEquals("30", RhythmUtil.getValue("vip1"));
        assertEquals("TT1", RhythmUtil.getValue("toutiao_app_key"));
    }

    /** The config client answers with the body, or fails as with no network when body is null. */
    private static void configServer(final String body) throws Exception {
        final ClassLoader loader = StartAppTest.class.getClassLoader();
        // The connection manager proxy returns null from every method.
        final Object manager = Proxy.newProxyInstance(loader, new Class[]{ClientConnectionManager.class}, (p, m, a) -> null);
        HttpClient client = (HttpClient) Proxy.newProxyInstance(loader, new Class[]{HttpClient.class}, (p, m, a) -> {
            // getConnectionManager must return the manager even offline; every other call either
            // throws the IOException or returns a 200 response whose UTF-8 body is the given text.
            if (m.getName().equals("getConnectionManager"))
                return manager;
            if (body == null)
                throw new IOException("no network");
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.setEntity(new StringEntity(body, "utf-8"));
            return response;
        });
        Field field = HttpClientHelper.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        // null is the receiver because httpClient is static; the client stays in place until
        // tearDown.
        field.set(null, client);
    }
}
