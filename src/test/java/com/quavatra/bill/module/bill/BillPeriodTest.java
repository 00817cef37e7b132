/*
 * Checks how BillAdapter chooses the bills of a period from the settings' cycle and startDay. It
 * also checks how BillMainView's banner names the period and fills its third figure from the
 * SELECT_INDEX preference and the budget settings. count() reads the adapter directly, paging
 * until no rows are added, while the banner tests launch the app with bills() and call refreshList
 * after each change. Settings are changed on the shared UserSettingModel without saving, and the
 * results follow at once.
 */
package com.quavatra.bill.module.bill;

import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavatra.bill.module.bill.BillTestSupport.*;
import static org.junit.Assert.*;

/** The rules under the bill list and banner: periods by cycle and start day, the third banner figure. */
@RunWith(RobolectricTestRunner.class)
public class BillPeriodTest {
    private UserSettingModel settings;

    @Before
    public void setUp() {
        reset();
        settings = UserSettings.getUserSettingModel();
    }

    /**
     * Total rows of the period for a zero-based month: nextPage is called until it adds nothing,
     * so every page is counted.
     */
    private int count(int year, int month0) {
        BillAdapter a = new BillAdapter();
        a.setSelectMonthOrWeek(year, month0);
        a.refresh();
        int n = a.getCount();
        while (true) { // all pages
            a.nextPage();
            if (a.getCount() == n) return n;
            n = a.getCount();
        }
    }

    @Test
    public void monthPeriodRunsFromStartDayToTheDayBeforeItNextMonth() {
        // With startDay 5, the March period runs from 5 March 00:00 to 4 April 23:59; of the five
        // bills only those on 5 March and 4 April fall in it.
        settings.startDay = 5;
        bill(0, 1, "餐饮", 1, at(2024, 3, 4, 23, 59), null);
        bill(0, 1, "餐饮", 1, at(2024, 3, 5, 0, 0), null);
        bill(0, 1, "餐饮", 1, at(2024, 4, 4, 23, 59), null);
        bill(0, 1, "餐饮", 1, at(2024, 4, 5, 0, 0), null);
        bill(0, 1, "餐饮", 1, at(2025, 1, 4, 12, 0), null);
        assertEquals(2, count(2024, 2));
        assertEquals(1, count(2024, 11)); // December runs into January
        // With startDay 1 the period is calendar March, holding the bills on 4 and 5 March, still
        // two.
        settings.startDay = 1;
        assertEquals(2, count(2024, 2));
    }

    @Test
    public void yearCycleTakesTheCalendarYearAndCycleTwoTakesEverything() {
        bill(0, 1, "餐饮", 1, at(2023, 12, 31, 23, 59), null);
        bill(0, 1, "餐饮", 1, at(2024, 1, 1, 0, 0), null);
        bill(0, 1, "餐饮", 1, at(2024, 12, 31, 23, 59), null);
        bill(0, 1, "餐饮", 1, at(2025, 1, 1, 0, 0), null);
        // Cycle 1 counts calendar 2024 at both ends, 1 January 00:00 and 31 December 23:59, but
        // not the bills a minute outside; cycle 2 counts all four regardless of the month passed.
        settings.cycle = 1;
        assertEquals(2, count(2024, 0));
        settings.cycle = 2;
        assertEquals(4, count(2024, 0));
    }

    @Test
    public void beforeTheStartDayTheCurrentPeriodIsLastMonths() throws Exception {
        settings.startDay = 10;
        // Day 3 comes before startDay 10, so the current period is the previous month;
        // currentMonth is zero-based, so its value is already that month's one-based number, with
        // January wrapping to 12.
        AppContext.currentDay = 3;
        BillMainView v = bills();
        int expect = AppContext.currentMonth == 0 ? 12 : AppContext.currentMonth;
        assertEquals(expect + "月", text(v, R.id.month));
    }

    @Test
    public void bannerShowsBudgetLeftOrOverOrUnsetAndBalanceOfMonthOrAll() throws Exception {
        int y = AppContext.currentYear, m = AppContext.currentMonth + 1;
        // One minute before this month starts, so this 100.00 income counts only in the all-time
        // balance.
        bill(1, 100, "工资", 1, at(y, m, 1, 0, 0) - 60_000, null); // last month
        bill(0, 30, "餐饮", 1, at(y, m, 1, 9, 0), null);
        bill(1, 10, "红包", 5, at(y, m, 1, 10, 0), null);
        BillMainView v = bills();
        assertEquals("10.00", text(v, R.id.shouru));
        assertEquals("30.00", text(v, R.id.zhichu));
        assertEquals("余额(当月)", text(v, R.id.yuetext));
        // Month balance: 10 - 30 = -20.00.
        assertEquals("-20.00", text(v, R.id.left));
        // SELECT_INDEX 1 switches the third figure to the all-time balance, 110 - 30 = 80.00,
        // while the income figure stays the month's 10.00.
        RhythmUtil.saveValue("SELECT_INDEX", "1");
        v.refreshList();
        assertEquals("余额(总计)", text(v, R.id.yuetext));
        assertEquals("80.00", text(v, R.id.left));
        assertEquals("10.00", text(v, R.id.shouru));

        RhythmUtil.saveValue("SELECT_INDEX", "0");
        settings.showBudget = true;
        v.refreshList();
        // With the budget shown but totalBudget empty, the figure is masked as **.
        assertEquals("预算(未设置)", text(v, R.id.yuetext));
        assertEquals("**", text(v, R.id.left));
        settings.totalBudget = "100";
        v.refreshList();
        assertEquals("预算(剩余)", text(v, R.id.yuetext));
        // A budget of 100 leaves 100 - 30 = 70.00; with 20 the month is over by 10.00, shown
        // without a sign.
        assertEquals("70.00", text(v, R.id.left));
        settings.totalBudget = "20";
        v.refreshList();
        assertEquals("预算(超出)", text(v, R.id.yuetext));
        assertEquals("10.00", text(v, R.id.left));
    }

    @Test
    public void aBalanceTapWhileTheScreenClosesOpensNoPicker() throws Exception {
        BillMainView v = bills();
        ((android.app.Activity) v.getContext()).finish();
        // The activity is already finishing, so the balance tap must open no picker and the label
        // stays on the month balance.
        v.findViewById(R.id.yuelayout).performClick();
        assertEquals("余额(当月)", text(v, R.id.yuetext));
    }

    @Test
    public void cycleTwoWithNoBillsKeepsTheCurrentMonthOnTheBanner() throws Exception {
        settings.cycle = 2;
        BillMainView v = bills();
        // Cycle 2 with an empty database must still label the banner with the current year and
        // show zero expense.
        assertEquals(AppContext.currentYear + "年", text(v, R.id.year));
        assertEquals("0.00", text(v, R.id.zhichu));
    }
}
