/*
 * Robolectric tests drive the chart tab through its real views. Bills are seeded with the static
 * BillTestSupport helpers, then either the app is launched or a ChartActivity is built. The
 * assertions read back the header texts, the line chart's per-day points, the pie slices and the
 * ranking list. Every test calls reset() first. The ranking list's adapter holds a header row at
 * position 0 and a footer at the end, which is why counts subtract 2 and category rows start at
 * position 1.
 */
package com.quavatra.bill.module.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.bill.ChartActivity;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.chart.adapter.ChartItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static com.quavatra.bill.module.bill.BillTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chart tab: month figures, custom range, category detail, ledger and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    private int y, m; // this month, 1-based

    @Before
    public void setUp() {
        reset();
        y = AppContext.currentYear;
        // AppContext.currentMonth is 0-based while at() takes a 1-based month, hence the +1; in
        // December this gives 12 rather than rolling over.
        m = AppContext.currentMonth + 1;
    }

    /** The chart tab of the app as the launcher starts it, opened from the tab bar. */
    private ChartMainView chart() throws Exception {
        BillMainActivity main = StartAppTest.launch();
        // Tapping layout2 switches to the chart tab, which is the second child of the container;
        // the cast fails with a ClassCastException if the tab order changes.
        main.findViewById(R.id.layout2).performClick();
        return (ChartMainView) ((ViewGroup) main.findViewById(R.id.container)).getChildAt(1);
    }

    private List<PointValue> points(View v) {
        // Only the first line of the chart is read; it holds one point per day of the shown range.
        return ((LineChartView) v.findViewById(R.id.linechart)).getLineChartData().getLines().get(0).getValues();
    }

    private List<SliceValue> slices(View v) {
        return ((PieChartView) v.findViewById(R.id.piechart)).getPieChartData().getValues();
    }

    @Test
    public void monthViewSumsPerDayAndPerCategoryWithPercentagesForEachType() throws Exception {
        // Two 餐饮 bills fall on day 3 (10 + 25 = 35) and one 交通 bill on day 5 (25), so expenses
        // total 60; the income of 100 is on day 5.
        bill(0, 10, "餐饮", 1, at(y, m, 3, 8, 0), null);
        bill(0, 25, "餐饮", 1, at(y, m, 3, 20, 0), null);
        bill(0, 25, "交通", 2, at(y, m, 5, 9, 0), null);
        bill(1, 100, "工资", 1, at(y, m, 5, 9, 0), null);
        // Day 1 at 00:00 minus 1 ms is the last instant of the previous month, so the 999 must
        // stay out of every figure below.
        bill(0, 999, "餐饮", 1, at(y, m, 1, 0, 0) - 1, null); // last month
        ChartMainView v = chart();
        ListView list = (ListView) v.findViewById(R.id.list);
        View head = list.getAdapter().getView(0, null, list);

        assertEquals(y + "年" + m + "月", text(v, R.id.tvTitle));
        assertEquals("支出:60.00", text(head, R.id.zhichu));
        assertEquals("收入:100.00", text(head, R.id.shouru));
        Calendar c = Calendar.getInstance();
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The average divides the month's expenses by the actual number of days in the current
        // month, e.g. 60 / 30 = 2 in a 30-day month, formatted by RhythmUtil.floatFormat.
        assertEquals("月平均支出：" + com.quavatra.base.util.RhythmUtil.floatFormat(60f / days), text(head, R.id.billDes));
        List<PointValue> p = points(v);
        assertEquals(days, p.size());
        // Points are indexed by day minus one: day 3 holds 35 at index 2, day 5 holds 25 at index
        // 4, and a day with no bill reads 0.
        assertEquals(35f, p.get(2).getY(), 0.001);
        assertEquals(25f, p.get(4).getY(), 0.001);
        assertEquals(0f, p.get(0).getY(), 0.001);
        assertEquals(View.VISIBLE, v.findViewById(R.id.container).getVisibility());

        List<SliceValue> s = slices(v);
        assertEquals(2, s.size());
        // The first slice carries 35, the 餐饮 total, ahead of 交通 with 25.
        assertEquals(35f, s.get(0).getValue(), 0.001);
        assertEquals(2, list.getAdapter().getCount() - 2); // header and footer
        View first = list.getAdapter().getView(1, null, list);
        // The row shows the category's bill count and its share of the type total, to one decimal:
        // 35 / 60 = 58.3%.
        assertEquals("餐饮  2笔  58.3%", text(first, R.id.type));
        assertEquals("35.00", text(first, R.id.value));

        // Tapping the income icon in the header switches both charts and the ranking to income:
        // the 100 on day 5 lands at index 4, and its single category is 100%.
        head.findViewById(R.id.shouru_img).performClick();
        assertEquals("收入排行榜", text(v, R.id.text3));
        assertEquals(100f, points(v).get(4).getY(), 0.001);
        assertEquals(1, slices(v).size());
        assertEquals("工资  1笔  100.0%", text(list.getAdapter().getView(1, null, list), R.id.type));
    }

    @Test
    public void zeroPercentageReadsTwoDecimals() {
        // Zero still prints two decimals rather than an integer form.
        assertEquals("0.00", ChartItemAdapter.floatFormat(0));
    }

    @Test
    public void emptyMonthShowsTheEmptyLayoutAndNoRanking() throws Exception {
        // With no bill in the month, the chart container is hidden in favour of the empty layout,
        // the pie has no slices, and the list holds only its header and footer.
        ChartMainView v = chart();
        assertEquals(View.VISIBLE, v.findViewById(R.id.emptylayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.container).getVisibility());
        assertEquals(0, slices(v).size());
        ListView list = (ListView) v.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount() - 2);
    }

    @Test
    public void monthGridAndCustomRangeIncludeBothEndDays() throws Exception {
        // The bills sit on both sides of midnight at the range ends: 23:59 on the 4th and 00:00 on
        // the 8th lie outside a 5th-to-7th range, while 00:00 on the 5th and 23:59 on the 7th lie
        // inside.
        bill(0, 1, "餐饮", 1, at(2024, 3, 4, 23, 59), null);
        bill(0, 2, "餐饮", 1, at(2024, 3, 5, 0, 0), null);
        bill(0, 4, "交通", 2, at(2024, 3, 7, 23, 59), null);
        bill(0, 8, "交通", 2, at(2024, 3, 8, 0, 0), null);
        ChartMainView v = chart();
        ListView list = (ListView) v.findViewById(R.id.list);
        View head = list.getAdapter().getView(0, null, list);

        v.findViewById(R.id.top_layout).performClick();
        PopupWindow pop = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) pop.getContentView().findViewById(R.id.viewpager);
        // Jumping without smooth scrolling and then idling lets the pager build the 2024 page,
        // whose GridView is found by using the year as its view id.
        pager.setCurrentItem(2024 - 2001, false); // one page per year from 2001
        idle();
        GridView year2024 = (GridView) pager.findViewById(2024);
        // Grid positions are 0-based months, so 2 is March; March's total is 1 + 2 + 4 + 8 = 15,
        // all four bills.
        year2024.performItemClick(null, 2, 0); // March
        assertEquals("2024年3月", text(v, R.id.tvTitle));
        assertEquals("支出:15.00", text(head, R.id.zhichu));

        v.findViewById(R.id.top_layout).performClick();
        pop.getContentView().findViewById(R.id.zidingyi).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        setDate(d, R.id.year, R.id.month, R.id.day, 2024, 3, 5);
        setDate(d, R.id.year2, R.id.month2, R.id.day2, 2024, 3, 7);
        d.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals("2024-3-5至2024-3-7", text(v, R.id.tvTitle));
        // Only the 5th (2) and the 7th at 23:59 (4) count, giving 6.00; in a custom range the
        // header shows the bare figure without the 支出 prefix.
        assertEquals("6.00", text(head, R.id.zhichu));
        // There are three points, one per day from the 5th to the 7th inclusive, and two slices,
        // because both categories have a bill inside the range.
        assertEquals(3, points(v).size());
        assertEquals(2, slices(v).size());

        v.findViewById(R.id.top_layout).performClick();
        pop.getContentView().findViewById(R.id.zidingyi).performClick();
        d = ShadowDialog.getLatestDialog();
        setDate(d, R.id.year, R.id.month, R.id.day, 2024, 3, 7);
        setDate(d, R.id.year2, R.id.month2, R.id.day2, 2024, 3, 7);
        d.findViewById(R.id.rightButtonForDatePicker).performClick();
        // Equal start and end days are refused with a toast, and the previous range's figure stays
        // in place.
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("6.00", text(head, R.id.zhichu));
    }

    /**
     * The wheels are indexed from 0: the year wheel starts at 1949 and months and days at 1, so
     * 2024-3-5 selects items 75, 2 and 4.
     */
    private static void setDate(Dialog d, int yId, int mId, int dId, int year, int month, int day) {
        ((WheelView) d.findViewById(yId)).setCurrentItem(year - 1949);
        ((WheelView) d.findViewById(mId)).setCurrentItem(month - 1);
        ((WheelView) d.findViewById(dId)).setCurrentItem(day - 1);
    }

    @Test
    public void theMonthPopupOfAClosedScreenIsNotShownOnTheNextOne() throws Exception {
        // A ChartActivity opens its month popup, dismisses it and is finished before the app's
        // chart tab opens its own.
        ChartActivity page = Robolectric.buildActivity(ChartActivity.class).setup().get();
        page.findViewById(R.id.top_layout).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        page.finish();
        ChartMainView v = chart();
        v.findViewById(R.id.top_layout).performClick();
        PopupWindow pop = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The new popup's content must be inflated with the chart tab's context rather than the
        // finished screen's.
        assertSame(v.getContext(), pop.getContentView().getContext());
    }

    @Test
    public void tapACategoryListsItsBillsAndAnEditComesBackToTheChartPage() {
        // Two 餐饮 bills on day 1 (10 at 08:00 and 20 at 12:00) and one 交通 bill (5) make expenses of
        // 35.
        BillModel early = bill(0, 10, "餐饮", 1, at(y, m, 1, 8, 0), null);
        bill(0, 20, "餐饮", 1, at(y, m, 1, 12, 0), null);
        bill(0, 5, "交通", 2, at(y, m, 1, 9, 0), null);
        ChartActivity page = Robolectric.buildActivity(ChartActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgBack).getVisibility());
        ListView list = (ListView) page.findViewById(R.id.list);
        // Position 1 is the first category row after the header.
        list.performItemClick(null, 1, 0); // 餐饮, the larger group
        Intent detail = shadowOf(page).getNextStartedActivityForResult().intent;
        BillDetailActivity d = Robolectric.buildActivity(BillDetailActivity.class, detail).setup().get();
        assertEquals("餐饮", text(d.getWindow().getDecorView(), R.id.tvTitle));
        ListView rows = (ListView) d.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // The 12:00 bill with 20 comes first, so the detail rows run latest first.
        assertEquals(20f, ((BillModel) rows.getAdapter().getItem(0)).value, 0.001);

        // Position 1 is the early bill; tapping it starts WriteBillActivity for a result.
        rows.performItemClick(null, 1, 1);
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(WriteBillActivity.class.getName(), edit.getComponent().getClassName());
        // The edit is simulated by writing the new value to the database before delivering
        // RESULT_OK, so the detail list must reload to show 20 + 40 = 60.
        early.value = 40;
        com.quavatra.base.db.CommDao.createOrUpdateModel(early);
        shadowOf(d).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(60f, ((BillModel) rows.getAdapter().getItem(0)).value + ((BillModel) rows.getAdapter().getItem(1)).value, 0.001);
        // The detail screen passes RESULT_OK on to its caller, which is what the chart page
        // receives next.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        shadowOf(page).receiveResult(detail, Activity.RESULT_OK, null);
        View head = list.getAdapter().getView(0, null, list);
        // Once the chart page gets that result, the expense total reads 40 + 20 + 5 = 65.
        assertEquals("支出:65.00", text(head, R.id.zhichu));
    }

    @Test
    public void theChartFollowsTheCurrentLedger() throws Exception {
        AccountModel trip = account("旅行", 2);
        bill(0, 10, "餐饮", 1, at(y, m, 1, 8, 0), null);
        bill(0, 70, "交通", 2, at(y, m, 1, 9, 0), trip);
        ChartMainView v = chart();
        ListView list = (ListView) v.findViewById(R.id.list);
        // Before switching ledgers, only the bill without an account counts (10); the 70 bill
        // belongs to trip.
        assertEquals("支出:10.00", text(list.getAdapter().getView(0, null, list), R.id.zhichu));
        AccountManagerCenter.changeAccount(trip);
        // changeAccount is followed by an explicit refresh(), after which only trip's bill counts.
        v.refresh();
        assertEquals("支出:70.00", text(list.getAdapter().getView(0, null, list), R.id.zhichu));
        // Slice labels begin with the category name followed by a space, hence the split.
        assertEquals("交通", slices(v).get(0).getLabel().split(" ")[0]);
    }
}
