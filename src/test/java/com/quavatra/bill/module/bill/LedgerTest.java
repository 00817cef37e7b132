/*
 * Exercises ledgers through their screens. AddAccountActivity creates or edits a ledger, saving to
 * the server before the local database, and AccountLeftDrawer tiles switch the current ledger held
 * by AccountManagerCenter. BillAccountActivity deletes a ledger together with its bills. Each
 * check reads back through AccountManagerCenter, the database, and the bill tab's title and
 * banner. Server saves finish only once idle() runs, so every save is followed by it before
 * anything is read.
 */
package com.quavatra.bill.module.bill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.quavatra.base.db.CommDao;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.activity.BillAccountActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.quavatra.bill.module.bill.BillTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ledgers: add and edit, switch (kept across restarts), delete with their bills. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {

    @Before
    public void setUp() {
        reset();
    }

    private long today() {
        // Today at 08:00, so bills made with it fall in the current monthly period.
        return at(AppContext.currentYear, AppContext.currentMonth + 1, AppContext.currentDay, 8, 0);
    }

    @Test
    public void addALedgerWithNameAndColourItBecomesCurrentAndEmptyNameIsRefused() throws Exception {
        BillMainView v = bills();
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        // Saving with an empty name is refused with a toast and nothing is stored.
        add.findViewById(R.id.save).performClick();
        assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManagerCenter.getAllAccount().size());

        ((EditText) add.findViewById(R.id.edit)).setText("旅行");
        ((GridView) add.findViewById(R.id.gridview)).performItemClick(null, 9, 9);
        // Grid position 9 is stored as colorIndex 10 and drawn with account_bg_10.
        add.findViewById(R.id.save).performClick();
        idle();
        // Once the server callback has run, the ledger has an objectId, is marked selected and
        // becomes current, and the bill tab's title follows.
        List<AccountModel> all = AccountManagerCenter.getAllAccount();
        assertEquals(1, all.size());
        assertEquals("旅行", all.get(0).name);
        assertEquals(10, all.get(0).colorIndex);
        assertNotNull(all.get(0).objectId);
        assertTrue(all.get(0).select);
        assertEquals("旅行", AccountManagerCenter.getCurrentAccount().name);
        assertEquals("旅行", text(v, R.id.titleView));
        View tile = ((LinearLayout) AccountLeftDrawer.instance.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.name2);
        assertEquals(R.drawable.account_bg_10, shadowOf(tile.getBackground()).getCreatedFromResId());

        // a second ledger may not take the same name
        AddAccountActivity again = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.edit)).setText("旅行");
        again.findViewById(R.id.save).performClick();
        idle();
        assertEquals(1, AccountManagerCenter.getAllAccount().size());
    }

    @Test
    public void aFailedSaveClosesTheProgressAndKeepsTheScreen() {
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.edit)).setText("旅行");
        // failNext makes the next server call fail with code 100 and this message; the message
        // must reach the user as a toast, the progress dialog must close and the screen must stay
        // open.
        com.avos.avoscloud.AVOSCloud.failNext(100, "网络不可用");
        add.findViewById(R.id.save).performClick();
        idle();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    @Test
    public void editKeepsTheNameAndChangesTheColour() {
        AccountModel a = account("家庭", 1);
        // Passing the ledger as the "account" extra opens the screen in edit mode.
        android.content.Intent i = new android.content.Intent().putExtra("account", a);
        AddAccountActivity edit = Robolectric.buildActivity(AddAccountActivity.class, i).setup().get();
        ((EditText) edit.findViewById(R.id.des_edit)).setText("日常");
        ((GridView) edit.findViewById(R.id.gridview)).performItemClick(null, 8, 8);
        edit.findViewById(R.id.save).performClick();
        idle();
        // One ledger, not two: the edit updates it in place, storing position 8 as colorIndex 9
        // along with the new description.
        List<AccountModel> all = AccountManagerCenter.getAllAccount();
        assertEquals(1, all.size());
        assertEquals(9, all.get(0).colorIndex);
        assertEquals("日常", all.get(0).des);
    }

    @Test
    public void switchingLedgerFiltersTheListAndIsKeptAcrossRestarts() throws Exception {
        AccountModel trip = account("旅行", 3);
        // The 10.00 bill is in the default ledger and the 70.00 bill in 旅行; the banner counts only
        // the current ledger.
        bill(0, 10, "餐饮", 1, today(), null);
        bill(0, 70, "交通", 2, today(), trip);
        BillMainView v = bills();
        assertEquals("10.00", text(v, R.id.zhichu));

        // the drawer: row 0 holds the default tile and the first stored ledger
        LinearLayout tiles = (LinearLayout) AccountLeftDrawer.instance.findViewById(R.id.container);
        // Tapping name2 makes 旅行 current, and the title and banner change with it.
        tiles.getChildAt(0).findViewById(R.id.name2).performClick();
        assertEquals("旅行", text(v, R.id.titleView));
        assertEquals("70.00", text(v, R.id.zhichu));

        // Clearing the private static currentAccount and calling initAccount mimics a cold start;
        // reading back 旅行 shows the choice was persisted.
        Field f = AccountManagerCenter.class.getDeclaredField("currentAccount");
        f.setAccessible(true);
        f.set(null, null); // a new start: AppContext calls initAccount
        AccountManagerCenter.initAccount();
        assertEquals("旅行", AccountManagerCenter.getCurrentAccount().name);

        // name1 on the same row is the default tile; choosing it sets the current ledger to null.
        tiles.getChildAt(0).findViewById(R.id.name1).performClick();
        assertNull(AccountManagerCenter.getCurrentAccount());
        assertEquals("默认账本", text(v, R.id.titleView));
        assertEquals("10.00", text(v, R.id.zhichu));
    }

    @Test
    public void deletingTheCurrentLedgerDeletesItsBillsAndFallsBackToTheDefault() {
        // 旅行 holds two bills and is made current; the default ledger keeps one.
        AccountModel trip = account("旅行", 3);
        bill(0, 10, "餐饮", 1, today(), null);
        bill(0, 70, "交通", 2, today(), trip);
        bill(1, 5, "红包", 5, today(), trip);
        AccountManagerCenter.changeAccount(trip);
        BillAccountActivity page = Robolectric.buildActivity(BillAccountActivity.class).setup().get();
        LinearLayout rows = (LinearLayout) page.findViewById(R.id.container);
        // Two rows, the default ledger and 旅行; row 1 reports the two 旅行 bills.
        assertEquals(2, rows.getChildCount());
        assertEquals("共2笔记账", text(rows.getChildAt(1), R.id.sum));
        // manage puts the page into editing, which offers the delete button; confirming the dialog
        // deletes on the server, so idle() runs before the checks.
        page.findViewById(R.id.manage).performClick();
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The ledger and both its bills are gone and the default bill remains; the current ledger
        // falls back to default and the page leaves editing, its button reading 编辑 again.
        assertEquals(0, AccountManagerCenter.getAllAccount().size());
        List<BillModel> left = CommDao.queryAll(BillModel.class);
        assertEquals(1, left.size());
        assertEquals("餐饮", left.get(0).name);
        assertNull(AccountManagerCenter.getCurrentAccount());
        assertEquals(1, rows.getChildCount());
        assertEquals("编辑", text(page.getWindow().getDecorView(), R.id.manage));
    }
}
