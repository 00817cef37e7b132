/*
 * Robolectric test of the couple-match screen. It picks two signs by answering the
 * ChooseStarActivity requests the screen starts, then checks the match text.
 * StarDetailActivityTest.fortuneData prepares the data the match is read from. tearDown clears the
 * "fortune.data.file" system property so that a value set during the test does not carry into
 * later tests.
 */
package com.beldenia.astro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.stars.StarDetailActivityTest;
import com.quavatra.starts.activity.ChooseStarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AstroCoupleActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("fortune.data.file");
    }

    private static void choose(AstroCoupleActivity a, int viewId, int star) {
        // The click must come first. It makes the screen start the picker, and that request is
        // then taken and answered with the given index under "star", the extra ChooseStarActivity
        // returns.
        a.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("star", star));
    }

    @Test
    public void twoChosenSignsGetTheirMatch() throws Exception {
        StarDetailActivityTest.fortuneData();
        AstroCoupleActivity a = Robolectric.buildActivity(AstroCoupleActivity.class).setup().get();
        TextView result = (TextView) a.findViewById(R.id.tvResult);
        a.findViewById(R.id.btnMatch).performClick();
        // Pressing match before both signs are chosen only shows this toast; no result is written.
        assertEquals("请先选择两个星座", ShadowToast.getTextOfLatestToast());

        choose(a, R.id.tvFirst, 3);
        choose(a, R.id.tvSecond, 0);
        assertEquals("巨蟹座", ((TextView) a.findViewById(R.id.tvFirst)).getText().toString());
        a.findViewById(R.id.btnMatch).performClick();
        // The match answer arrives through the main looper, so pending work is drained before the
        // result text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("白羊配巨蟹：八十分", result.getText().toString());

        // With this data, the pair of indices 3 and 5 gets the failure text, so the screen's error
        // path is checked as well.
        choose(a, R.id.tvSecond, 5);
        a.findViewById(R.id.btnMatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("获取合盘结果失败，请稍后再试", result.getText().toString());
    }
}
