/*
 * Checks the budget period arithmetic and the budget screens. All of them read one
 * UserSettingModel that setUp fetches after a login and that each test edits in place. today()
 * pins AppContext's date fields so that period bounds do not depend on the real clock, and bills
 * are filed with BillTestSupport.at, whose months start at 1. getMoneyRest is asserted for both
 * month and year cycles. The other tests drive BudgetActivity, CycleSettingActivity,
 * AddBudgetClassifyActivity and BudgetClassifyActivity, passing picked categories back through the
 * static AddBudgetClassifyActivity.bean.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.activity.AddBudgetClassifyActivity;
import com.quavatra.bill.module.settings.account.activity.BudgetActivity;
import com.quavatra.bill.module.settings.account.activity.BudgetClassifyActivity;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;
import com.quavatra.bill.module.settings.account.activity.adapter.BudgetAdapter;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static com.quavatra.bill.module.bill.BillTestSupport.bill;
import static com.quavatra.bill.module.bill.BillTestSupport.account;
import static com.quavatra.bill.module.bill.BillTestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BudgetCycleTest {

    /**
     * User from the login in setUp. The save test looks up its UserConfig row and its settings
     * cache key through it.
     */
    private AVUser user;
    /**
     * Settings object the screens read. Tests change its cycle, startDay, totalBudget and list
     * directly before building a screen.
     */
    private UserSettingModel settings;

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
        user = DiscoveryKit.login("budget");
        settings = UserSettings.getUserSettingModel();
    }

    /** Makes "today" the given date for the screens that read AppContext's date. */
    private static void today(int y, int m, int d) {
        AppContext.calendar = Calendar.getInstance();
        AppContext.currentYear = y;
        AppContext.currentMonth = m;
        AppContext.currentDay = d;
        // m is a zero-based Calendar constant while at takes 1-based months, hence m + 1. For
        // example, Calendar.MARCH (2) gives at(2024, 3, 15, 12, 0), which is noon on March 15.
        AppContext.currentTimeMillis = at(y, m + 1, d, 12, 0);
    }

    /**
     * Builds a category budget entry whose name joins the categories with 、, the same form
     * AddBudgetClassifyActivity is asserted to produce. It adds one icon entry per category, so
     * classify and picList stay the same length.
     */
    private static UserSettingModel.BudgetClassifyBean bean(String budget, String... names) {
        UserSettingModel.BudgetClassifyBean b = new UserSettingModel.BudgetClassifyBean();
        b.budget = budget;
        b.name = String.join("、", names);
        for (String n : names) {
            b.classify.add(n);
            b.picList.add(1);
        }
        return b;
    }

    @Test
    public void monthPeriodRunsFromStartDayToTheDayBeforeIt() {
        settings.cycle = 0;
        settings.startDay = 10;
        settings.totalBudget = "1000";
        today(2024, Calendar.MARCH, 15);
        // These bills probe the edges of the March 10 to April 9 period. The 100 at 00:00 on the
        // start day and the 10 at the last millisecond of April 9 count. The 1 a millisecond
        // before the start and the 1000 at the next start do not, and neither does the 500 of kind
        // 1 or the 7 in 旅行, so the rest is 1000 - 100 - 10 = 890.
        bill(0, 100, "餐饮", 1, at(2024, 3, 10, 0, 0), null);
        // at resolves only to the minute, so adding 59 999 ms reaches 23:59:59.999.
        bill(0, 1, "餐饮", 1, at(2024, 3, 9, 23, 59) + 59_999, null);
        bill(0, 10, "购物", 1, at(2024, 4, 9, 23, 59) + 59_999, null);
        bill(0, 1000, "购物", 1, at(2024, 4, 10, 0, 0), null);
        bill(1, 500, "工资", 1, at(2024, 3, 12, 0, 0), null);
        bill(0, 7, "餐饮", 1, at(2024, 3, 12, 0, 0), account("旅行", 1));
        assertEquals(890f, new BudgetAdapter().getMoneyRest(), 0.001f);

        // a start day after today: the period began last month; in January, last December
        settings.startDay = 20;
        // With start day 20 and today March 15, the period runs from February 20 to March 19,
        // which holds the 1 of March 9 and the 100 of March 10.
        assertEquals(1000f - 1 - 100, new BudgetAdapter().getMoneyRest(), 0.001f);
        // On January 5 the period runs from December 20, 2023 to January 19, 2024. The 40 on
        // December 20 counts and the 3 on December 19 does not, so the rest is 1000 - 40 = 960.
        today(2024, Calendar.JANUARY, 5);
        bill(0, 40, "餐饮", 1, at(2023, 12, 20, 8, 0), null);
        bill(0, 3, "餐饮", 1, at(2023, 12, 19, 8, 0), null);
        assertEquals(960f, new BudgetAdapter().getMoneyRest(), 0.001f);

        // by year: the calendar year
        settings.cycle = 1;
        // With today January 5, 2024, the year cycle takes all of 2024, including this
        // last-millisecond bill and no 2023 bills. The rest therefore goes negative: 1000 - 1116 =
        // -116.
        bill(0, 5, "餐饮", 1, at(2024, 12, 31, 23, 59) + 59_999, null);
        assertEquals(1000f - 100 - 1 - 10 - 1000 - 5, new BudgetAdapter().getMoneyRest(), 0.001f);
    }

    @Test
    public void budgetScreenShowsThePeriodAndCategoryRests() {
        settings.cycle = 0;
        settings.startDay = 10;
        settings.totalBudget = "1000";
        settings.list.add(bean("300", "餐饮"));
        today(2024, Calendar.MARCH, 15);
        // One 100 food bill falls inside the March 10 to April 9 period, so the header shows
        // 900.00 left and the 300 food budget shows 200.00.
        bill(0, 100, "餐饮", 1, at(2024, 3, 11, 9, 0), null);

        BudgetActivity a = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The RecyclerView creates and attaches its rows only during layout. The 4000 px height
        // leaves room for both the header row and the category row, so getChildAt(1) exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        TextView des = list.getChildAt(0).findViewById(R.id.des);
        assertTrue(des.getText().toString(), des.getText().toString().startsWith("3月份剩余预算：900.00"));
        assertEquals("3月10日", ((TextView) list.getChildAt(0).findViewById(R.id.date1)).getText().toString());
        assertEquals("4月9日", ((TextView) list.getChildAt(0).findViewById(R.id.date2)).getText().toString());
        assertEquals("剩余预算：200.00", ((TextView) list.getChildAt(1).findViewById(R.id.reset)).getText().toString());

        // no total budget: the header shows 0%, not NaN
        settings.totalBudget = "";
        // After the settings screen's RESULT_OK is delivered, the list is laid out again, so the
        // header read below is the one drawn after that result with the emptied total.
        a.findViewById(R.id.tvRight).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals("0.00%", ((TextView) list.getChildAt(0).findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void cycleSettingsRaiseTheTotalToTheCategorySumAndSave() throws Exception {
        today(2024, Calendar.MARCH, 15);
        // A total of 400 is below the category sum of 300 + 200 = 500. Opening the screen must
        // therefore warn and show 500.00 for both the total and the category sum.
        settings.totalBudget = "400";
        settings.list.addAll(Arrays.asList(bean("300", "餐饮"), bean("200", "购物", "交通")));
        CycleSettingActivity a = Robolectric.buildActivity(CycleSettingActivity.class).setup().get();
        // The warning toast is posted, so the looper is drained before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("总预算不能小于分类预算", ShadowToast.getTextOfLatestToast());
        assertEquals("500.00", ((TextView) a.findViewById(R.id.text_total_budget)).getText().toString());
        assertEquals("共500.00", ((TextView) a.findViewById(R.id.text_classify_budget)).getText().toString());

        // a lower total typed in is raised again
        a.findViewById(R.id.layoutBudgetTotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit)).setText("450");
        // Submitting 450, which is still under 500, stores 500.00 back into settings.totalBudget.
        d.findViewById(R.id.submit).performClick();
        assertEquals("500.00", settings.totalBudget);

        // by year: no start day row
        a.findViewById(R.id.layoutCycle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.pickerWheel)).setCurrentItem(1);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals(1, settings.cycle);
        assertFalse(a.findViewById(R.id.layoutStartDay).isShown());

        a.findViewById(R.id.tvRight).performClick();
        // The test waits until the screen finishes. It then checks that the cloud UserConfig row
        // holds settings JSON with the raised total, and that the same JSON is cached under
        // user_settings_ plus the user's object id.
        DiscoveryKit.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AVObject config = new AVQuery<AVObject>("UserConfig").whereEqualTo("user", user).find().get(0);
        assertTrue(config.getString("usersettings").contains("\"totalBudget\":\"500.00\""));
        assertEquals(config.getString("usersettings"), RhythmUtil.getValue("user_settings_" + user.getObjectId()));
        // After the cache is cleared, reloading must give back the two categories and the year
        // cycle, which shows the save round-trips.
        SettingsKit.clearSettingsCache();
        assertEquals(2, UserSettings.getUserSettingModel().list.size());
        assertEquals(1, UserSettings.getUserSettingModel().cycle);
    }

    @Test
    public void categoryBudgetNeedsCategoriesAndAnAmount() {
        // The static bean carries the result out of the screen, so it is cleared first; an earlier
        // test's entry then cannot satisfy the asserts.
        AddBudgetClassifyActivity.bean = null;
        AddBudgetClassifyActivity a = Robolectric.buildActivity(AddBudgetClassifyActivity.class).setup().get();
        a.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving with no category chosen is refused with the category message before any amount
        // check.
        assertEquals("请选择预算类别", ShadowToast.getTextOfLatestToast());

        ExpandableListView list = a.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // group 0 ("已选择") shows its empty row; group 1 starts at child 2 + 1 header
        String first = ((TextView) list.getChildAt(3).findViewById(R.id.name)).getText().toString();
        // Adding the first category moves it into group 0, so index 3 then holds the next category
        // of group 1, which is added the same way.
        list.getChildAt(3).findViewById(R.id.add).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        String second = ((TextView) list.getChildAt(3).findViewById(R.id.name)).getText().toString();
        list.getChildAt(3).findViewById(R.id.add).performClick();
        a.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入预算金额", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.money_edit)).setText("250");
        a.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<String> picked = AddBudgetClassifyActivity.bean.classify;
        // Picks come out newest first, with second before first, both in classify and in the
        // 、-joined name.
        assertEquals(Arrays.asList(second, first), picked);
        assertEquals(second + "、" + first, AddBudgetClassifyActivity.bean.name);
        assertEquals("250", AddBudgetClassifyActivity.bean.budget);

        // the category budget list shows each entry and deletes one
        settings.list.add(bean("100", "餐饮", "交通", "购物", "娱乐"));
        settings.list.add(AddBudgetClassifyActivity.bean);
        // toActivity only starts the list screen from a; the test builds that screen from the
        // started intent.
        BudgetClassifyActivity.toActivity(a, settings);
        BudgetClassifyActivity c = Robolectric.buildActivity(BudgetClassifyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView rows = c.findViewById(R.id.recyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        assertEquals("餐饮、交通、购物、娱乐", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Deleting row 0 removes the four-category entry from the same settings.list object,
        // leaving only the added bean.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList(AddBudgetClassifyActivity.bean), settings.list);

        // a new entry of three categories, drawn in the deleted row's view, shows no fourth icon
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.findViewById(R.id.addClassify).performClick();
        // The new entry is handed back through the static bean, which must be set before the
        // RESULT_OK result is delivered.
        AddBudgetClassifyActivity.bean = bean("50", "餐饮", "交通", "购物");
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        ImageView img4 = rows.getChildAt(0).findViewById(R.id.img4);
        // Passes if the fourth icon view is either hidden or holds no drawable.
        assertTrue(!img4.isShown() || img4.getDrawable() == null);
    }
}
