/*
 * Robolectric tests of the star-sign fortune screen and its sign chooser. The first test writes a
 * small fortune JSON file and starts StarDetailActivity. It expects the screen to ask for a sign
 * through ChooseStarActivity with request code 20000, answers with sign 3, then switches the
 * period through the title popup. A second, fresh instance must neither ask again nor lose the
 * period, and once the data property is gone a reload must show the failure text. The second test
 * checks that the chooser lists 12 signs and returns the tapped position as the "star" extra.
 */
package com.quavatra.bill.module.stars;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.starts.activity.ChooseStarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarDetailActivityTest {

    /** A fortune data file for the stand-in service: each period's text names its sign and period. */
    public static void fortuneData() throws Exception {
        // Builds the six period texts "巨蟹0" to "巨蟹5" as quoted JSON strings, each but the first
        // preceded by a comma; the digit equals the entry's position, so the text shown tells
        // which period the screen picked.
        StringBuilder periods = new StringBuilder();
        for (int i = 0; i < 6; i++) periods.append(i == 0 ? "" : ",").append("\"巨蟹").append(i).append('"');
        File file = File.createTempFile("fortune", ".json");
        Files.write(file.toPath(), ("{\"fortune\":{\"juxie\":[" + periods + "]},"
                + "\"match\":{\"baiyang_juxie\":\"白羊配巨蟹：八十分\"}}").getBytes("UTF-8"));
        // The screen is expected to read fortunes from the file this property names; the first
        // test clears it near its end to reach the failure message.
        System.setProperty("fortune.data.file", file.getPath());
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so clearing here keeps the path from
        // reaching later tests.
        System.clearProperty("fortune.data.file");
    }

    private static String content(Activity a) {
        // Runs pending main-thread work first, so the text is read after any posted load has set
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void firstVisitAsksTheSignThePopupSwitchesThePeriodAndBothAreKept() throws Exception {
        fortuneData();
        ActivityController<StarDetailActivity> c = Robolectric.buildActivity(StarDetailActivity.class).setup();
        StarDetailActivity a = c.get();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(20000, ask.requestCode);
        // Delivers the chooser's result as if sign 3 had been picked; the next assertion expects
        // that to select the "juxie" entry of the data.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("star", 3));
        assertEquals("巨蟹0", content(a));
        assertEquals("今日运势", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());

        // Tapping the title opens the period popup; child 4 of its layout picks entry 4, which the
        // content and the title then reflect.
        a.findViewById(R.id.tvTitle).performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(4).performClick();
        assertEquals("巨蟹4", content(a));
        assertEquals("本月运势", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        // With the first screen destroyed, the second instance must find the sign and period in
        // kept state rather than in the first screen's memory.
        c.pause().stop().destroy();

        StarDetailActivity again = Robolectric.buildActivity(StarDetailActivity.class).setup().get();
        // Null means no chooser was started, because the sign was kept.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals("巨蟹4", content(again));
        assertEquals("本月运势", ((TextView) again.findViewById(R.id.tvTitle)).getText().toString());

        System.clearProperty("fortune.data.file");
        again.findViewById(R.id.tvTitle).performClick();
        ((LinearLayout) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        assertEquals("获取运势失败，请稍后再试", content(again));
    }

    @Test
    public void chooserReturnsTheTappedSign() {
        ChooseStarActivity choose = Robolectric.buildActivity(ChooseStarActivity.class).setup().get();
        android.widget.GridView grid = (android.widget.GridView) choose.findViewById(R.id.grid);
        assertEquals(12, grid.getAdapter().getCount());
        // Clicks grid position 7; the result extra carries that position, and -1 as the default
        // tells a missing extra apart from sign 0.
        grid.performItemClick(null, 7, 7);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(7, shadowOf(choose).getResultIntent().getIntExtra("star", -1));
    }
}
