/*
 * Covers the 我的 tab on the main screen. Every settings row must start a screen the package can
 * resolve, and the sign-in card must count bills and days. QQ login through the shared login
 * dialog must set the user, the header and the stored login state. The qq.profile system property
 * decides whether a QQ login succeeds and which profile it returns. tearDown clears that property,
 * and AVOSCloud.reset runs before and after each test, so no login or profile carries over between
 * tests.
 */
package com.quavatra.bill.module.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.answer.QandATool;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.discovery.DiscoveryKit;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "我的" tab: its rows, and login through the one dialog with the QQ stand-in (its profile is
 * the "qq.profile" property).
 */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    @Before
    public void setUp() {
        AVOSCloud.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("qq.profile");
        AVOSCloud.reset();
    }

    /**
     * Presses the QQ choice in the latest dialog and drains the looper so the login outcome is
     * applied before the asserts.
     */
    private static void chooseQQ() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvLoginQQ).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachRowOpensItsScreenAndShowCardGetsCounts() throws Exception {
        // One day in milliseconds, which is 86 400 000. The three bill times fall on day 10 after
        // the epoch (twice, a minute apart) and on day 12, so three bills span two distinct days.
        long day = 24L * 3600 * 1000;
        for (long time : new long[]{10 * day + day / 2, 10 * day + day / 2 + 60000, 12 * day}) {
            BillModel bill = new BillModel();
            bill.time = time;
            CommDao.createOrUpdateModel(bill);
        }
        BillMainActivity activity = StartAppTest.launch();
        ViewGroup rows = activity.getSettingMainView().findViewById(R.id.settingRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
            // Each click must start an intent that resolves to a declared activity, and the row's
            // label serves as the failure message.
            Intent started = shadowOf(activity).getNextStartedActivity();
            String label = ((TextView) rows.getChildAt(i)).getText().toString();
            assertNotNull(label, started);
            assertTrue(label, activity.getPackageManager().resolveActivity(started, 0) != null);
        }
        assertEquals(13, rows.getChildCount());
        assertEquals(3, ShowSignInActivity.countOfBill);
        assertEquals(2, ShowSignInActivity.countOfSignIn);
    }

    @Test
    public void qqLoginFromMineTabSetsUserAndHeader() throws Exception {
        System.setProperty("qq.profile", "{\"openid\":\"QQ42\",\"nickname\":\"小鹿\",\"figureurl\":\"\"}");
        // Creating the QQ42 account and then logging out gives the later QQ login an account whose
        // cloud bill must be downloaded into the local table.
        String userId = DiscoveryKit.login("QQ42").getObjectId();
        AVUser.logOut();
        AVObject cloudBill = new AVObject("BillModel");
        cloudBill.put("userid", userId);
        cloudBill.put("value", "12.5");
        cloudBill.put("time", 1000L);
        cloudBill.save();
        BillMainActivity activity = StartAppTest.launch();
        // layout4 switches to the 我的 tab before its login button is pressed.
        activity.findViewById(R.id.layout4).performClick();
        SettingMainView mine = activity.getSettingMainView();
        mine.findViewById(R.id.tvLogin).performClick();
        chooseQQ();

        AVUser user = AVUser.getCurrentUser();
        assertNotNull(user);
        assertEquals("小鹿", user.getString("nickname"));
        assertEquals("qq", RhythmUtil.getValue("LOGIN_STATUS"));
        assertTrue(RhythmUtil.getValue("qq_json_result").contains("QQ42"));
        assertEquals("小鹿", ((TextView) mine.findViewById(R.id.tvNickName)).getText().toString());
        assertEquals("退出登录", ((TextView) mine.findViewById(R.id.tvLogin)).getText().toString());
        // With a user signed in, showLoginDialog returns false.
        assertFalse(QandATool.showLoginDialog(activity, (id, code) -> {}));
        assertEquals(1, CommDao.queryWhere(BillModel.class).countOf());
    }

    @Test
    public void refusedSignInStaysLoggedOutThenALaterOneTellsTheCaller() throws Exception {
        BillMainActivity activity = StartAppTest.launch();
        List<String> heard = new ArrayList<>();
        // With no qq.profile set, QQ login is refused. The result is no user, no callback, a
        // toast, and the logged-out header.
        assertTrue(QandATool.showLoginDialog(activity, (id, code) -> heard.add(id + ":" + code)));
        chooseQQ();

        assertNull(AVUser.getCurrentUser());
        assertTrue(heard.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("QQ登录不可用"));
        assertEquals("点击登录", ((TextView) activity.getSettingMainView().findViewById(R.id.tvNickName)).getText().toString());

        QandATool.showLoginDialog(activity, (id, code) -> heard.add(id + ":" + code));
        // The 微信 option fails with the install-first toast and also leaves no user signed in.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLoginWeixin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        assertNull(AVUser.getCurrentUser());

        // Once a profile is set, a QQ login succeeds and the callback hears the new user's object
        // id with code 0, exactly once.
        System.setProperty("qq.profile", "{\"openid\":\"QQ7\",\"nickname\":\"阿七\"}");
        assertTrue(QandATool.showLoginDialog(activity, (id, code) -> heard.add(id + ":" + code)));
        chooseQQ();
        assertEquals(AVUser.getCurrentUser().getObjectId() + ":0", heard.get(0));
        assertEquals(1, heard.size());
    }
}
