/*
 * This test drives the daily page screen opened from the main grid. It writes nine days of text
 * and picture files into the album folder before opening it. The screen must then show ten pages,
 * save today's picture under today's tag, and write a share picture after its menu opens.
 */
package com.quavatra.bill.module.discovery;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.view.tabview.SlideBodyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneActivityTest {

    @Test
    public void tenDaysOfPagesFromTheCachedFilesAndAPageShared() throws Exception {
        BillMainActivity main = StartAppTest.launch(); // makes the album folder
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // File tags use GMT+8 days, matching the day boundary that the page-tag check below holds
        // the screen to.
        day.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        for (int i = 0; i < 9; i++) { // the tenth day is downloaded
            String tag = day.format(System.currentTimeMillis() - i * 24 * 3600 * 1000L);
            // The text is GBK-encoded, and the escaped sequence writes a backslash and an n after
            // it; page 3 must still read just 第3天.
            Files.write(new File(CommonData.ALBUM_PATH + tag + ".txt").toPath(), ("第" + i + "天\\n").getBytes("GBK"));
            try (FileOutputStream out = new FileOutputStream(CommonData.ALBUM_PATH + tag + ".jpg")) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Today's img_url points at a file that does not exist, and today's quote is stored, so
        // page 0 must show the quote even though a file for today was written.
        RhythmUtil.saveTodayValue("img_url", "file://" + CommonData.ALBUM_PATH + "none.jpg");
        RhythmUtil.saveTodayValue("forward", "今天的一言");

        ((GridView) main.findViewById(R.id.grid)).performItemClick(null, 2, 2);
        // Grid position 2 starts OneActivity, built here from the intent the main screen started.
        OneActivity a = Robolectric.buildActivity(OneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SlideBodyView body = (SlideBodyView) a.findViewById(R.id.body);
        // Nine cached days plus the downloaded tenth give ten pages; each page is a RelativeLayout
        // whose child 1 holds the text and child 2 the day tag.
        assertEquals(10, body.getChildCount());
        assertEquals("今天的一言", page(body, 0).getText().toString());
        assertEquals("第3天", page(body, 3).getText().toString());

        String tag = day.format(System.currentTimeMillis());
        assertEquals(tag, ((RelativeLayout) body.getChildAt(0)).getChildAt(2).getTag());
        a.findViewById(R.id.imgDownload).performClick();
        // The saved picture is named after today's tag in the album folder.
        assertEquals("已保存至" + CommonData.ALBUM_PATH + tag + ".jpg", ShadowToast.getTextOfLatestToast());

        File shared = new File(CommonData.ALBUM_PATH + "share_img/share_img" + tag + ".png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the double-click guard
        a.findViewById(R.id.imgMenu).performClick();
        assertNotNull(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareWeixin));
        // waitFor drains the looper until the share picture for today's tag exists.
        DiscoveryKit.waitFor(shared::isFile);
        // the tenth day's download (begun with the pages, failing with no network) kept today's quote
        assertEquals("今天的一言", RhythmUtil.getTodayValue("forward"));
    }

    /**
     * Reads child 1 of the page's RelativeLayout as its text.
     */
    private static TextView page(SlideBodyView body, int index) {
        return (TextView) ((RelativeLayout) body.getChildAt(index)).getChildAt(1);
    }
}
