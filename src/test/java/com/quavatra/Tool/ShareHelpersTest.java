package com.quavatra.Tool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.quavatra.Tool.share.QQShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * 晒一晒's QQ button: a share intent aimed at QQ, or a toast when QQ is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelpersTest {

    @Test
    public void qqShareToastsWithoutQQAndTargetsQQWithIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under this test's own external storage, which the FileProvider serves.
        String path = Environment.getExternalStorageDirectory() + "/share.jpg";

        QQShareHelper.shareImgToQQ(activity, path);
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName qq = new ComponentName(QQShareHelper.QQ_PACKAGE, QQShareHelper.QQ_PACKAGE + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(qq);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(qq, filter);

        QQShareHelper.shareImgToQQ(activity, path);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QQShareHelper.QQ_PACKAGE, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quavatra.bill.fileprovider", stream.getAuthority());
    }
}
