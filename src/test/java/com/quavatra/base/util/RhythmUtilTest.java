package com.quavatra.base.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RhythmUtilTest {

    @Test
    public void absentKeyReadsAsEmptyText() {
        assertEquals("", RhythmUtil.getValue("RHYTHM"));
        RhythmUtil.saveValue("RHYTHM", "cycle=28");
        assertEquals("cycle=28", RhythmUtil.getValue("RHYTHM"));
    }

    @Test
    public void todayValuesAreEmptyAfterClearToday() {
        RhythmUtil.saveTodayValue("forward", "quote");
        assertEquals("quote", RhythmUtil.getTodayValue("forward"));
        RhythmUtil.clearToday();
        assertEquals("", RhythmUtil.getTodayValue("forward"));
    }
}
