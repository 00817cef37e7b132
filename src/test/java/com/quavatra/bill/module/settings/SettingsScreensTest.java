/*
 * Drives the settings screens under Robolectric and checks what they show and store: the list of
 * bills not yet uploaded and its sync button, the profile's nickname and avatar against the cloud
 * copy of the user, the gesture password, the about pages, and the sign-in share card. Each test
 * starts from SettingsKit.reset and builds an activity through its whole lifecycle. It then acts
 * on views, or feeds results back through the activity's shadow. Finally it runs the main looper
 * with idle, or polls with DiscoveryKit.waitFor for work that ends after the click returns.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.Tool.share.QQShareHelper;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.syd.oden.gesturelock.view.GesturePreference;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static com.quavatra.bill.module.bill.BillTestSupport.bill;
import static com.quavatra.bill.module.bill.BillTestSupport.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
    }

    /**
     * Moves the main looper's clock ahead by ms and runs the tasks that fall due, so a dialog or
     * text a click posted exists before the next check reads it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads a view's text by id; the cast throws if the id names a view that isn't a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unsyncedBillsAreListedAndSyncEmptiesTheList() throws Exception {
        DiscoveryKit.login("unsynced");
        bill(0, 5, "餐饮", 1, 1000, null);
        bill(0, 6, "购物", 1, 2000, null);
        // uploaded marks the third bill as stored in the cloud, so only bills 5 and 6 count as
        // unsynced and the list must start with exactly 2 rows.
        uploaded(bill(0, 7, "交通", 1, 3000, null), "x");
        UnSyconizedActivity a = Robolectric.buildActivity(UnSyconizedActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        a.findViewById(R.id.sync).performClick();
        // The upload ends after the click returns, so the test polls the adapter until it is empty
        // instead of asserting right away; the empty background and hasUnsynchronizedBill then
        // confirm the same result.
        DiscoveryKit.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_bg).getVisibility());
        assertFalse(BillUserCenterHelper.hasUnsynchronizedBill());
    }

    @Test
    public void profileNicknameAndAvatarAreSaved() throws Exception {
        AVUser user = DiscoveryKit.login("profile");
        StartAppTest.launch();
        BillUserInfoActivity a = Robolectric.buildActivity(BillUserInfoActivity.class).setup().get();
        // With no nickname stored, the screen shows its default name.
        assertEquals("女生日历", text(a, R.id.nickname));

        a.findViewById(R.id.layoutNickName).performClick();
        idle(10);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit)).setText("");
        // An empty nickname is refused, so the user's nickname field stays unset.
        d.findViewById(R.id.submit).performClick();
        assertNull(user.getString("nickname"));

        a.findViewById(R.id.layoutNickName).performClick();
        idle(10);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit)).setText("小鱼");
        d.findViewById(R.id.submit).performClick();
        // The label changes only once the save comes back, so the test waits for it, then reads
        // the _User row straight from the cloud store to prove the name was written there and not
        // only shown.
        DiscoveryKit.waitFor(() -> "小鱼".equals(text(a, R.id.nickname)));
        assertEquals("小鱼", new AVQuery<AVObject>("_User").whereEqualTo("objectId", user.getObjectId()).find().get(0).getString("nickname"));

        // album → crop → the cropped file is uploaded and becomes the user's photo
        a.findViewById(R.id.layoutIcon).performClick();
        // Item 1 of the photo dialog is the album; the screen then starts a picker for a result,
        // which the test answers with a 20×20 JPEG it writes itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = new File(WriteDiaryPicHelper.PIC_PATH, "picked.jpg");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(10);
        // Receiving the picked image makes the screen start the crop action; the test plays the
        // cropper by copying the picked file to the path WriteDiaryPicHelper.outputUri names.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Files.copy(picked.toPath(), new File(WriteDiaryPicHelper.outputUri.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A null result intent is enough, because the photo is then set from the file at
        // outputUri, not from anything in the result.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        DiscoveryKit.waitFor(() -> user.getString("photo") != null);
        assertTrue(new AVQuery<AVObject>("_User").whereEqualTo("objectId", user.getObjectId()).find().get(0).getString("photo").length() > 0);

        // an upload that fails keeps the photo
        String photo = user.getString("photo");
        // startPhotoZoom starts the crop directly, with no picker, so the failing upload is tried
        // from a photo already set.
        BillUserInfoActivity.startPhotoZoom(a, Uri.fromFile(picked));
        crop = shadowOf(a).getNextStartedActivityForResult().intent;
        // The cloud is told to fail next with code 100 before the crop result arrives; the user's
        // photo afterwards must equal the one saved before.
        AVOSCloud.failNext(100, "网络不可用");
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        idle(10);
        assertEquals(photo, user.getString("photo"));
    }

    @Test
    public void nicknameWithNobodyLoggedInIsNotSaved() {
        // reset logged everyone out, so submitting a name has no user to save to and the default
        // label stays.
        BillUserInfoActivity a = Robolectric.buildActivity(BillUserInfoActivity.class).setup().get();
        a.findViewById(R.id.layoutNickName).performClick();
        idle(10);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit)).setText("小鱼");
        d.findViewById(R.id.submit).performClick();
        assertEquals("女生日历", text(a, R.id.nickname));
    }

    /** Draws a pattern with a finger: down on the first point (0-8, row by row), through the others, up on the last. */
    private static void draw(Activity a, int... points) {
        // Touches go through the activity's dispatchTouchEvent in screen coordinates, so the lock
        // view's on-screen origin is added to every point.
        View lock = a.findViewById(R.id.gesturelock);
        int[] at = new int[2];
        lock.getLocationOnScreen(at);
        for (int i = 0; i < points.length; i++) {
            // Point p is column p % 3 and row p / 3, and the touch lands at that cell's centre;
            // e.g. on a 300×300 view at origin (0,0), point 5 is column 2, row 1, so x = 2.5 × 100
            // = 250 and y = 1.5 × 100 = 150.
            float x = at[0] + (points[i] % 3 + 0.5f) * lock.getWidth() / 3, y = at[1] + (points[i] / 3 + 0.5f) * lock.getHeight() / 3;
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The lift comes at the last point after its move, so a one-point array gives a down
            // followed by an up at the same place.
            if (i == points.length - 1) a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void gesturePasswordNeedsFourPointsTwiceAndTheOldOneToChange() {
        SetPasswordActivity a = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        idle(200);
        assertEquals("绘制手势密码", text(a, R.id.tv_state));
        // Three points are too few, and the prompt asks again. Four points pass as a first draw,
        // but a five-point second draw doesn't match. Repeating the first four-point pattern then
        // saves it and closes the screen.
        draw(a, 0, 1, 2);
        assertEquals("最少连接4个点，请重新输入!", text(a, R.id.tv_state));
        draw(a, 0, 1, 2, 5);
        assertEquals("再次绘制手势密码", text(a, R.id.tv_state));
        draw(a, 0, 1, 2, 5, 8);
        assertEquals("与上一次绘制不一致，请重新绘制", text(a, R.id.tv_state));
        draw(a, 0, 1, 2, 5);
        assertTrue(a.isFinishing());
        assertTrue(GesturePreference.isSetPassword(a));

        SetPasswordActivity b = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        idle(200);
        // With a pattern stored, the screen first asks for the old one, and tv_reset leaves the
        // stored pattern in place.
        assertEquals("请输入原手势密码", text(b, R.id.tv_state));
        b.findViewById(R.id.tv_reset).performClick();
        assertTrue(GesturePreference.isSetPassword(b));
        // Three wrong draws bring the too-many-errors message, yet the correct draw that follows
        // still clears the stored pattern and returns to the new-pattern prompt.
        for (int i = 0; i < 3; i++) draw(b, 3, 4, 5, 6);
        assertEquals("错误次数过多，请稍后再试!", text(b, R.id.tv_state));
        draw(b, 0, 1, 2, 5);
        assertFalse(GesturePreference.isSetPassword(b));
        assertEquals("绘制手势密码", text(b, R.id.tv_state));
        draw(b, 6, 7, 8, 5);
        // The new pattern drawn twice is saved and closes the screen.
        draw(b, 6, 7, 8, 5);
        assertTrue(b.isFinishing());

        // the new pattern is the one that opens the screen next time
        SetPasswordActivity c = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        idle(200);
        // On a fresh screen the new pattern passes the old-pattern check and leads to the
        // new-pattern prompt, which shows that the stored pattern is the new one.
        draw(c, 6, 7, 8, 5);
        assertEquals("绘制手势密码", text(c, R.id.tv_state));
    }

    @Test
    public void aboutOpensAppInfoAndTheTwoDocumentsAndHelpCloses() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Started activities are recorded by the shadow instead of launched, and
        // getNextStartedActivity hands them out in order, so each check must follow its own click.
        a.findViewById(R.id.layout_app_info).performClick();
        assertEquals(AppInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.layout_user_agreement).performClick();
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(WebH5Activity.class.getName(), doc.getComponent().getClassName());
        // Both documents open in WebH5Activity and differ only by the file name at the end of the
        // url extra.
        assertTrue(doc.getStringExtra("url").endsWith("/com.quavatra.bill/agreement.html"));
        a.findViewById(R.id.layout_privacy).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").endsWith("/privacy.html"));

        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        assertEquals("版本号:V1.0", text(info, R.id.version));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.imgBack).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void shareCardShowsTheCountsAndIsSavedToTheAlbum() {
        // The counts are set before the screen is built, and the two text views must show them as
        // they are.
        ShowSignInActivity.countOfSignIn = 12;
        ShowSignInActivity.countOfBill = 30;
        ShowSignInActivity a = Robolectric.buildActivity(ShowSignInActivity.class).setup().get();
        idle(10);
        assertEquals("12", text(a, R.id.text1));
        assertEquals("30", text(a, R.id.text3));
        assertEquals("女生记账", text(a, R.id.username));
        // The download row writes the card to this album file; deleting it first means a non-empty
        // file can only come from this click.
        File card = new File(CommonData.ALBUM_PATH + "pic/barcode.jpg");
        card.delete();
        a.findViewById(R.id.layoutDownload).performClick();
        assertTrue(card.length() > 0);
        a.findViewById(R.id.layoutWxPyq).performClick();
        idle(10);
        // Nothing in the sandbox can take this share, so the row shows a toast instead of starting
        // anything.
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCardSaysSoWhenItCannotBeSaved() throws Exception {
        String oldPath = ShowSignInActivity.PIC_PATH;
        // createTempFile makes a plain file, so no folder can ever be made beneath it and saving
        // the card must fail with a toast.
        ShowSignInActivity.PIC_PATH = File.createTempFile("card", null) + "/pic/";
        try {
            ShowSignInActivity a = Robolectric.buildActivity(ShowSignInActivity.class).setup().get();
            a.findViewById(R.id.layoutDownload).performClick();
            idle(10);
            assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // PIC_PATH is static and shared by every test in the run, so it is put back even when
            // an assertion fails.
            ShowSignInActivity.PIC_PATH = oldPath;
        }
    }

    /** The card's QQ button: a toast while QQ is not installed, then a share intent aimed at QQ. */
    @Test
    public void shareCardGoesToQQOnlyWhenQQIsInstalled() throws Exception {
        // the album path is fixed when the first test of this run loads the class; a fresh start
        // puts it under this sandbox's external storage, which the FileProvider serves
        String oldPath = ShowSignInActivity.PIC_PATH;
        ShowSignInActivity.PIC_PATH = android.os.Environment.getExternalStorageDirectory() + "/quavatra/pic/";
        try {
            qqShare();
        } finally {
            ShowSignInActivity.PIC_PATH = oldPath;
        }
    }

    /**
     * The first click finds no QQ in the package manager, so it shows a toast and starts nothing.
     * The test then registers an activity in QQ's package with an ACTION_SEND filter for images.
     * After that, the same click sends a share intent aimed at that package.
     */
    private static void qqShare() throws Exception {
        ShowSignInActivity a = Robolectric.buildActivity(ShowSignInActivity.class).setup().get();
        idle(10);
        a.findViewById(R.id.layoutQQ).performClick();
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The class name only has to exist with a matching filter; the sent intent is checked by
        // package, not by class.
        ComponentName qq = new ComponentName(QQShareHelper.QQ_PACKAGE, QQShareHelper.QQ_PACKAGE + ".Share");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(qq);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(qq, filter);

        a.findViewById(R.id.layoutQQ).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(QQShareHelper.QQ_PACKAGE, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image travels as a content Uri from the app's FileProvider, which is why PIC_PATH
        // had to lie under storage that provider serves.
        assertEquals("com.quavatra.bill.fileprovider", stream.getAuthority());
    }
}
