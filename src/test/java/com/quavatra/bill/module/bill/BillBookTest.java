/*
 * Drives the bill book end to end through its real screens: bills are typed on WriteBillActivity's
 * NumberKeyBoard, read back from the database with CommDao, and checked on the BillMainView list
 * and its three banner figures. Each test starts from reset(), then either builds
 * WriteBillActivity directly or launches the app with bills(). From there it follows the intents
 * the screens start, building each next activity from the intent it was given. Main-looper work is
 * flushed with idle() after steps that post it, and list counts subtract one for the footer row.
 */
package com.quavatra.bill.module.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quavatra.base.db.CommDao;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.quavatra.bill.module.bill.BillTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bill book jobs, each driven through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class BillBookTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Time for a day and hour in the app's current month; AppContext.currentMonth is zero-based,
     * hence the +1 that at() expects.
     */
    private long thisMonth(int day, int hour) {
        return at(AppContext.currentYear, AppContext.currentMonth + 1, day, hour, 0);
    }

    @Test
    public void writeBillOnTheKeyboardThenTheListAndBannerShowIt() throws Exception {
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class).setup().get();
        idle();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        type(kb, "12+3");
        press(kb, -3525); // reads "=" while a sum is pending
        assertEquals("15", ((EditText) w.findViewById(R.id.value)).getText().toString());
        GridView grid = (GridView) w.findViewById(R.id.gridview);
        // Grid position 2 is stored with picIndex 3, one above the position, as the assertion
        // below shows.
        grid.performItemClick(null, 2, 2); // 住房
        idle();
        ((EditText) w.findViewById(R.id.edit)).setText("房租");
        press(kb, -3525); // 保存
        // Saving finishes the screen; the row is then read straight from the database rather than
        // through the list.
        assertTrue(w.isFinishing());

        List<BillModel> rows = CommDao.queryAll(BillModel.class);
        assertEquals(1, rows.size());
        BillModel b = rows.get(0);
        assertEquals(0, b.type);
        assertEquals(15f, b.value, 0.001);
        assertEquals("住房", b.name);
        assertEquals(3, b.picIndex);
        assertEquals("房租", b.extra);
        // No ledger was chosen, so the bill belongs to the default ledger and account stays null.
        assertNull(b.account);

        BillMainView v = bills();
        assertEquals(1, ((ListView) v.findViewById(R.id.list)).getAdapter().getCount() - 1); // minus footer
        // With only the 15 expense, income is 0.00, expense 15.00 and the third figure is 0 - 15 =
        // -15.00.
        assertEquals("0.00", text(v, R.id.shouru));
        assertEquals("15.00", text(v, R.id.zhichu));
        assertEquals("-15.00", text(v, R.id.left));
    }

    @Test
    public void saveNeedsAnAmountAndIncomeTakesTheFirstIncomeCategory() {
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class).setup().get();
        idle();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        // With nothing typed, save is refused with a toast and the screen stays open.
        press(kb, -3525);
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        // Switching to income before any category is chosen makes the first income category, 工资,
        // the one saved.
        w.findViewById(R.id.shouru).performClick();
        // A third decimal is refused, so "8.505" shows as "8.50" and saves as 8.5; amounts keep at
        // most two places.
        type(kb, "8.505");
        assertEquals("8.50", ((EditText) w.findViewById(R.id.value)).getText().toString());
        press(kb, -3525);
        assertTrue(w.isFinishing());
        BillModel b = (BillModel) CommDao.queryAll(BillModel.class).get(0);
        assertEquals(1, b.type);
        assertEquals("工资", b.name);
        assertEquals(8.5f, b.value, 0.001);
    }

    @Test
    public void digitsTypedAfterAResultAreCountedOnce() {
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class).setup().get();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        // After "1+2" and the key, the field shows 3; later digits append to that result, so "4"
        // makes 34 and "+1" then the key make 35. Counting a digit twice would give a different
        // total.
        type(kb, "1+2");
        press(kb, -3525); // "=" gives 3
        type(kb, "4+1");
        press(kb, -3525);
        assertEquals("35", ((EditText) w.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void anExpenseCategoryPickedBeforeSwitchingToIncomeIsNotSaved() {
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class).setup().get();
        ((GridView) w.findViewById(R.id.gridview)).performItemClick(null, 2, 2); // 住房
        // 住房 was chosen while on expense; switching to income drops it, so the bill saves under
        // 工资.
        w.findViewById(R.id.shouru).performClick();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        type(kb, "5");
        press(kb, -3525);
        assertEquals("工资", ((BillModel) CommDao.queryAll(BillModel.class).get(0)).name);
    }

    @Test
    public void editARowThenDeleteItTheBannerFollows() throws Exception {
        // Both bills fall on day 1, the expense at 9:00 and the income at 10:00; the list runs
        // newest first, so 工资 is row 0 and 餐饮 row 1.
        bill(0, 20, "餐饮", 1, thisMonth(1, 9), null);
        bill(1, 100, "工资", 1, thisMonth(1, 10), null);
        BillMainView v = bills();
        Activity a = BillMainActivity._instance;
        assertEquals("100.00", text(v, R.id.shouru));
        assertEquals("20.00", text(v, R.id.zhichu));
        ListView list = (ListView) v.findViewById(R.id.list);

        list.performItemClick(null, 1, 1); // the 餐饮 bill (newest first)
        // The tap starts WriteBillActivity for a result with the bill in the intent; building the
        // screen from that very intent opens it for editing.
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class, edit).setup().get();
        idle();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        // Each -5 press removes one character; four of them empty the "20.0" the edit screen
        // starts with, so typing "35" makes the amount 35.
        for (int i = 0; i < 4; i++) press(kb, -5); // "20.0"
        type(kb, "35");
        press(kb, -3525);
        // Still two rows: an edit updates the opened bill rather than adding one.
        assertEquals(2, CommDao.queryAll(BillModel.class).size());
        // No result is delivered back to the main screen here, so the banner is refreshed by hand
        // before checking the new 35.00 expense.
        v.refreshList();
        assertEquals("35.00", text(v, R.id.zhichu));

        // A long press on row 0 opens a dialog whose first item deletes the bill; the banner
        // updates without refreshList, income dropping to 0.00 and the balance to 0 - 35 = -35.00.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // the 工资 bill
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        List<BillModel> rows = CommDao.queryAll(BillModel.class);
        assertEquals(1, rows.size());
        assertEquals("餐饮", rows.get(0).name);
        assertEquals("0.00", text(v, R.id.shouru));
        assertEquals("-35.00", text(v, R.id.left));
    }

    @Test
    public void monthListPagesTenAtATimeAndThePickerAndResetChangeTheMonth() throws Exception {
        // Twelve 1.00 expenses alternate between days 1 and 2 at hours 0 to 11, more than one page
        // of ten.
        for (int i = 0; i < 12; i++) bill(0, 1, "餐饮", 1, thisMonth(1 + i % 2, i), null);
        // One hour before the current month starts, which is 23:00 on the last day of the previous
        // month and may fall in the previous year.
        long lastMonth = at(AppContext.currentYear, AppContext.currentMonth + 1, 1, 0, 0) - 3600_000L;
        bill(1, 50, "工资", 1, lastMonth, null);
        BillMainView v = bills();
        ListView list = (ListView) v.findViewById(R.id.list);
        assertEquals(10, list.getAdapter().getCount() - 1);
        // The banner sums the whole period, 12.00, though only ten rows are loaded.
        assertEquals("12.00", text(v, R.id.zhichu));
        // First visible 5 and 6 visible out of 11 make item 10, the footer, the last one visible;
        // that loads the next page and brings the rows to 12.
        v.onScroll(list, 5, 6, 11); // the footer came into view
        assertEquals(12, list.getAdapter().getCount() - 1);

        v.findViewById(R.id.xiala).performClick();
        idle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) picker.findViewById(R.id.year), month = (WheelView) picker.findViewById(R.id.month);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(lastMonth);
        // The year wheel moves by the year difference: 0 most months, -1 when the current month is
        // January and lastMonth lies in December of the year before. The month wheel takes
        // Calendar.MONTH, which is zero-based.
        year.setCurrentItem(year.getCurrentItem() + c.get(java.util.Calendar.YEAR) - AppContext.currentYear);
        month.setCurrentItem(c.get(java.util.Calendar.MONTH));
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        // After confirming, the list holds only the 50.00 income of the chosen month, with no
        // expenses.
        assertEquals(1, list.getAdapter().getCount() - 1);
        assertEquals("50.00", text(v, R.id.shouru));
        assertEquals("0.00", text(v, R.id.zhichu));

        // resetCalendar returns the selection to the current month and refreshList redraws,
        // bringing back the 12.00 expense.
        v.resetCalendar();
        v.refreshList();
        assertEquals("12.00", text(v, R.id.zhichu));
    }

    @Test
    public void searchFindsNameOrNoteInEveryLedgerAndAnEditShowsInResultsAndBillTab() throws Exception {
        bill(0, 5, "餐饮", 1, thisMonth(1, 8), null);
        // The second bill sits in a 旅行 ledger and gets a note containing 餐; it is saved again so
        // the note is stored.
        BillModel note = bill(0, 7, "交通", 2, thisMonth(1, 9), account("旅行", 2));
        note.extra = "去餐厅的车";
        CommDao.createOrUpdateModel(note);
        bill(0, 9, "住房", 3, thisMonth(1, 10), null);
        // The default ledger is current, so the banner counts only the 5.00 and 9.00 bills.
        BillMainActivity main = StartAppTest.launch();
        BillMainView.instance.findViewById(R.id.search).performClick();
        BillSearchActivity s = Robolectric.buildActivity(BillSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText et = (EditText) s.findViewById(R.id.etBillSearch);
        et.setText("餐");
        // "餐" matches the name 餐饮 and the note on 交通, across ledgers; results run newest first, so
        // row 0 is the 7.00 bill at 9:00.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) s.findViewById(R.id.lvBillSearch);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(7f, ((BillModel) list.getAdapter().getItem(0)).value, 0.001);

        save(s, 0, 1, "8"); // the note, in another ledger than the current one, stays 交通
        assertEquals("旅行", ((BillModel) list.getAdapter().getItem(0)).account.name);
        // The 8.00 edit stays in the 旅行 ledger, and the banner counts only the current ledger, so
        // expenses remain 5 + 9 = 14.00.
        assertEquals("14.00", text(BillMainView.instance, R.id.zhichu));
        save(s, 1, 2, "6"); // 餐饮, in the current ledger, becomes 住房
        // Recategorised as 住房, the former 餐饮 bill no longer matches, leaving one result, and the
        // banner becomes 6 + 9 = 15.00.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("15.00", text(BillMainView.instance, R.id.zhichu));

        et.setText("没有");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Opens the search result in row, picks the category at cell, types a one-digit amount over "n.0", saves. */
    private void save(BillSearchActivity s, int row, int cell, String amount) {
        ((ListView) s.findViewById(R.id.lvBillSearch)).performItemClick(null, row, row);
        // The search screen starts WriteBillActivity for a result; building it from that intent
        // opens the chosen bill.
        Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
        WriteBillActivity w = Robolectric.buildActivity(WriteBillActivity.class, open).setup().get();
        ((GridView) w.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
        idle();
        NumberKeyBoard kb = (NumberKeyBoard) w.findViewById(R.id.numKeyboard);
        for (int i = 0; i < 3; i++) press(kb, -5);
        type(kb, amount);
        press(kb, -3525);
        // The result is handed back to the search screen as the system would on return, so its
        // list and the bill tab reflect the edit before the next assertions.
        shadowOf(s).receiveResult(open, Activity.RESULT_OK, null);
    }
}
