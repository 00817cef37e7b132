/*
 * Checks the skin screen against a cloud store filled fresh in setUp. It covers paging of the
 * online list, the status each cell shows, downloading a skin and switching back to the default,
 * and the member group with its login and VIP gates. It also covers a failed first page and the
 * delayed skin notice. open builds the main screen and then the skin screen, and waits for two
 * pages. It keeps the activity and adapter in fields that cell and the tests read, with positions
 * given as group, row, and item, two items to a row.
 */
package com.quavatra.bill.module.skin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.discovery.DiscoveryKit;
import com.zhy.changeskin.SkinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinActivityTest {
    /**
     * Set by open and read by cell; both stay null in tests that don't call open.
     */
    private SkinActivity activity;
    private BillSkinAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Every test refills the store from empty. downLoadList is static, so a skin marked as
        // downloading in one test would still show so in the next.
        AVOSCloud.reset();
        BillSkinAdapter.downLoadList.clear();
        CommonData.PACKAGENAME = "com.quavatra.bill";
        // 12 skins for this app: the first is paid; plus one for another app and one too new.
        for (int i = 0; i < 12; i++) skin("皮肤" + i, i == 0 ? 1 : 0, CommonData.PACKAGENAME, 1);
        // Of these two, one is listed under another app and the other has skinVersion 3, against 1
        // for the rest.
        skin("别的应用", 0, "com.other", 1);
        skin("新版本", 0, CommonData.PACKAGENAME, 3);
    }

    private static void skin(String name, int money, String app, int version) throws Exception {
        AVObject o = new AVObject("SkinPackage");
        o.put("name", name);
        // The package name is built from the display name's hashCode, so each run gives a skin the
        // same one.
        o.put("packageName", "com.quavatra.skin_" + name.hashCode());
        o.put("skinVersion", version);
        // The package file is 2048 bytes, which the free cell shows as 2KB; the preview is 16
        // bytes.
        o.put("package", file(name + ".rar", 2048));
        o.put("preview", file(name + ".png", 16));
        o.put("platform", "android");
        o.put("money", money);
        o.put("app", app);
        o.save();
    }

    /** A local file of size bytes, handed to the cloud as the app hands its own files. */
    private static AVFile file(String name, int size) throws Exception {
        // Zero bytes in a temp file removed when the JVM exits; only the size matters here.
        File f = File.createTempFile("skin", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[size]);
        return AVFile.withAbsoluteLocalPath(name, f.getPath());
    }

    private void open() throws Exception {
        Robolectric.buildActivity(BillMainActivity.class).setup();
        activity = Robolectric.buildActivity(SkinActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        adapter = (BillSkinAdapter) list.getExpandableListAdapter();
        // Pages of 10 load as the list reaches its end: first default + 9 free skins (and the paid one), two a row.
        DiscoveryKit.waitFor(() -> adapter.getChildrenCount(0) == 5);
        // The first page fills 5 rows with the default and 9 free skins. Selecting the last row
        // reaches the end and asks for the second page. Its last two free skins add a sixth row.
        list.setSelection(list.getCount() - 1);
        DiscoveryKit.waitFor(() -> adapter.getChildrenCount(0) == 6);
    }

    private View cell(int group, int child, int item) {
        // Builds the row fresh through the adapter with a throwaway parent, so it reflects current
        // state such as downLoadList; item 0 is the left cell and 1 the right.
        View row = adapter.getChildView(group, child, false, null, new FrameLayout(activity));
        return row.findViewById(item == 0 ? R.id.skin1 : R.id.skin2);
    }

    private static String status(View cell) {
        return ((TextView) cell.findViewById(R.id.qiyong)).getText().toString();
    }

    @Test
    public void skinsArriveByPagesWithoutLossAndShowTheirStatus() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        List<String> names = new ArrayList<>();
        // Item i sits in row i / 2, column i % 2; e.g. item 5 is row 2, right cell.
        for (int i = 0; i < 12; i++) names.add(adapter.getChild(0, i / 2, i % 2).name);
        assertEquals("默认皮肤", names.get(0));
        for (int i = 1; i < 12; i++) assertTrue(names.contains("皮肤" + i));
        assertEquals("皮肤0", adapter.getChild(1, 0, 0).name);
        // The member group holds one paid skin, so the right cell of its first row is null.
        assertNull(adapter.getChild(1, 0, 1));

        assertEquals("启用", status(cell(0, 0, 0)));
        View free = cell(0, 0, 1);
        assertEquals("免费下载", status(free));
        assertEquals("2KB", ((TextView) free.findViewById(R.id.size)).getText().toString());
        // Adding the model to the static download list alone turns its cell to 正在下载.
        BillSkinAdapter.downLoadList.add(adapter.getChild(0, 0, 1));
        assertEquals("正在下载", status(cell(0, 0, 1)));
    }

    /** The list shows the member group under the free one, with its paid skin. */
    @Test
    public void paidSkinsShowInTheMemberGroup() throws Exception {
        open();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        // Row 0 of group 1 is turned into a flat position and rendered through the list's own
        // adapter, as the list itself would show it.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        View row = list.getAdapter().getView(flat, null, list);
        assertEquals("皮肤0", ((TextView) row.findViewById(R.id.skin1).findViewById(R.id.name)).getText().toString());
    }

    /** On the first start the skin notice waits a second; a screen closed by then shows none. */
    @Test
    public void skinNoticeSkipsAClosedScreen() throws Exception {
        StartAppTest.launch().finish();
        // Running the looper for a second fires the delayed notice; with the screen already
        // finishing, no dialog may exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedPageEndsTheLoading() {
        // The first cloud call is set to fail with code 100, and the toast is the fixed prefix
        // followed by that call's message.
        AVOSCloud.failNext(100, "网络不可用");
        SkinActivity a = Robolectric.buildActivity(SkinActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("在线获取皮肤失败：网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void downloadAppliesTheSkinAndDefaultRemovesIt() throws Exception {
        open();
        BillSkinModel model = adapter.getChild(0, 0, 1);
        // Clicking a free skin asks for confirmation; the positive button downloads it and applies
        // it, ending with a 换肤成功 toast.
        cell(0, 0, 1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DiscoveryKit.waitFor(() -> "换肤成功".equals(ShadowToast.getTextOfLatestToast()));

        // After the download, the file sits at the path derived from the model, and SkinManager
        // uses it. Progress reads 100, and the cloud row's downloadCount has become 1.
        String path = BillSkinAdapter.getPathByModel(model);
        assertTrue(new File(path).isFile());
        assertEquals(path, SkinManager.getInstance().getCurPluginPath());
        assertEquals(100, model.progress);
        assertEquals(1, new AVQuery<>("SkinPackage").whereEqualTo("objectId", model.objectId).find().get(0).getInt("downloadCount"));
        assertEquals("启用", status(cell(0, 0, 1)));
        assertEquals("未启用", status(cell(0, 0, 0)));

        // Clicking the default cell drops the plugin path and swaps the two statuses back.
        cell(0, 0, 0).performClick();
        assertNull(SkinManager.getInstance().getCurPluginPath());
        assertEquals("启用", status(cell(0, 0, 0)));
        assertEquals("未启用", status(cell(0, 0, 1)));
    }

    @Test
    public void paidSkinNeedsLoginThenVip() throws Exception {
        open();
        View paid = cell(1, 0, 0);
        assertEquals("会员专享", status(paid));
        // Logged out, a paid cell opens the login dialog with its QQ login button.
        paid.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login.findViewById(R.id.tvLoginQQ));

        // Logged in with no UserConfig row, the pay dialog says the user isn't a member, and
        // nothing is downloaded or applied.
        DiscoveryKit.login("notvip");
        paid.performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("您还不是会员，请先升级成会员后才可以使用该皮肤。",
                ((TextView) pay.findViewById(R.id.vip_message)).getText().toString());
        assertFalse(new File(BillSkinAdapter.getPathByModel(adapter.getChild(1, 0, 0))).exists());
        assertNull(SkinManager.getInstance().getCurPluginPath());

        // the membership record as VipOrderServer writes it: once passed it is expired, while it runs the skin opens
        AVObject config = new AVObject("UserConfig");
        config.put("user", AVUser.getCurrentUser());
        // expire is a time in milliseconds: one second in the past reads as expired, while one day
        // ahead (86400000 ms) reads as active.
        config.put("vip", "{\"time\":1,\"info\":\"女生记账VIP-季会员\",\"expire\":" + (System.currentTimeMillis() - 1000) + "}");
        config.save();
        paid.performClick();
        assertEquals("您的会员已过期，升级后才可以使用该皮肤。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vip_message)).getText().toString());
        config.put("vip", "{\"time\":1,\"info\":\"女生记账VIP-年会员\",\"expire\":" + (System.currentTimeMillis() + 86400000L) + "}");
        config.save();
        paid.performClick();
        // With an active membership, the click reaches the download confirmation that warns of the
        // cost.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("下载皮肤包将消耗"));
    }
}
