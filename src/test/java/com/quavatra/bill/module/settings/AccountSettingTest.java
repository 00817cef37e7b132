/*
 * Drives the ledger settings screens under Robolectric against both the local bill table and the
 * cloud store. The tests cover clearing chosen ledgers, the login check on the budget row, and
 * exporting chosen ledgers to a spreadsheet that is then backed up, copied and soft-deleted. Each
 * test seeds bills through BillTestSupport, builds an activity and clicks its views. It then
 * either advances the main looper or polls with DiscoveryKit.waitFor, because dialogs, toasts and
 * cloud work arrive later. setUp runs SettingsKit.reset and logs in before each test, and the 旅行
 * ledger it creates is shared by the tests that file bills under it.
 */
package com.quavatra.bill.module.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;
import com.quavatra.bill.module.settings.excel.ExcelYunActivity;
import com.quavatra.bill.module.settings.excel.ExportToExcelActivity;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static com.quavatra.bill.module.bill.BillTestSupport.bill;
import static com.quavatra.bill.module.bill.BillTestSupport.uploaded;
import static com.quavatra.bill.module.bill.BillTestSupport.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

    /**
     * Second ledger, made in setUp. Bills passed it go there, while bills passed null land in the
     * default ledger, as the clearing test shows.
     */
    private AccountModel travel;

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
        DiscoveryKit.login("ledger");
        travel = account("旅行", 1);
    }

    /**
     * Builds 10:00 on day d of March 2024 in the default time zone. GregorianCalendar months start
     * at 0, so 2 is March and day(7) is 2024-03-07, which yields the 2024.03.01-2024.03.07 range
     * asserted in the export test.
     */
    private static long day(int d) {
        return new GregorianCalendar(2024, 2, d, 10, 0).getTimeInMillis();
    }

    /**
     * Saves an empty BillModel row to the cloud and returns its object id, so a local bill can be
     * marked uploaded under that id and its cloud deletion checked afterwards.
     */
    private static String cloudBill() throws Exception {
        AVObject o = new AVObject("BillModel");
        o.save();
        return o.getObjectId();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span,
     * which is how delayed dialogs and toasts get shown.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void clearingLedgersDeletesTheirBillsHereAndInTheCloud() throws Exception {
        // Three bills: two in the default ledger, one of them only local, and one uploaded in 旅行.
        // Only the 旅行 bill is expected to survive.
        String id1 = cloudBill(), id2 = cloudBill();
        uploaded(bill(0, 10, "餐饮", 1, day(1), null), id1);
        bill(0, 20, "购物", 1, day(2), null);
        uploaded(bill(0, 30, "交通", 1, day(3), travel), id2);

        AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSyconize).getVisibility());
        a.findViewById(R.id.layoutRubbish).performClick();
        // Confirming the first alert leads, after a delay, to the ledger picker dialog, hence the
        // 600 ms idle before the latest dialog is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(600);
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup ledgers = picker.findViewById(R.id.layoutAccount);
        // Row 0 of the picker is the default ledger and the other rows start unticked, so clearing
        // this box leaves nothing chosen.
        CheckBox defaultLedger = ledgers.getChildAt(0).findViewById(R.id.cbAccount);
        assertEquals("默认账本", defaultLedger.getText().toString());
        // nothing ticked is refused
        defaultLedger.setChecked(false);
        picker.findViewById(R.id.tvOk).performClick();
        idle(600);
        assertEquals("请至少选择一个账本", ShadowToast.getTextOfLatestToast());
        defaultLedger.setChecked(true);
        picker.findViewById(R.id.tvOk).performClick();

        // The deletion finishes later, so the test polls until the done toast appears before
        // reading either store.
        DiscoveryKit.waitFor(() -> "清理完毕！".equals(ShadowToast.getTextOfLatestToast()));
        List<BillModel> left = CommDao.queryAll(BillModel.class);
        assertEquals(1, left.size());
        assertEquals("交通", left.get(0).name);
        // id1 must be gone from the cloud, while id2, in the unchosen ledger, is the single
        // BillModel row left there.
        assertEquals(0, new AVQuery<AVObject>("BillModel").whereEqualTo("objectId", id1).find().size());
        assertEquals(1, new AVQuery<AVObject>("BillModel").find().size());
    }

    @Test
    public void budgetRowNeedsALoginThenOpensTheCycleSettingsUntilATotalIsSet() throws Exception {
        // Starts logged out so that the first click on the budget row meets the login check.
        AVUser.logOut();
        BillMainActivity main = StartAppTest.launch();
        ((ViewGroup) main.getSettingMainView().findViewById(R.id.settingRows)).getChildAt(0).performClick(); // 账本设置
        AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.layoutBudget).performClick();
        assertEquals("该功能登录后可以使用，请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        DiscoveryKit.login("ledger");
        a.findViewById(R.id.layoutBudget).performClick();
        assertEquals(CycleSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads one entry of the xlsx zip fully into memory and returns it as UTF-8 text with every
     * hex character reference turned back into its character, so the asserts can search for
     * Chinese words directly.
     */
    private static String readZipEntry(File file, String name) throws Exception {
        try (ZipFile zip = new ZipFile(file); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the entry, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // the sheet writes non-ASCII text as &#x....; references
            Matcher m = Pattern.compile("&#x([0-9a-fA-F]+);").matcher(out.toString("UTF-8"));
            StringBuffer text = new StringBuffer();
            while (m.find()) m.appendReplacement(text, new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
            return m.appendTail(text).toString();
        }
    }

    /**
     * Counts YunBill rows marked with delete = 1. A failed query gives -1 instead of throwing, so
     * waitFor keeps polling.
     */
    private static int deletedBackups() {
        try {
            return new AVQuery<AVObject>("YunBill").whereEqualTo("delete", 1).find().size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void exportWritesTheChosenLedgersAndTheBackupKeepsIt() throws Exception {
        // Seeds 12.5 in the default ledger on March 1, income of 300 in 旅行 on March 7, and 99 in a
        // new 家庭 ledger on March 9; the 家庭 ledger is never chosen.
        bill(0, 12.5f, "餐饮", 1, day(1), null);
        bill(1, 300, "工资", 1, day(7), travel);
        bill(0, 99, "医疗", 1, day(9), account("家庭", 1));
        File xlsx = new File(CommonData.ALBUM_PATH + "export/bill.xlsx");
        // Removing any earlier export means the first press of the backup button meets no file and
        // shows the please-export toast.
        xlsx.delete();

        ExcelYunActivity empty = Robolectric.buildActivity(ExcelYunActivity.class).setup().get();
        empty.findViewById(R.id.yun).performClick();
        idle(100);
        assertEquals("请先导出账单!", ShadowToast.getTextOfLatestToast());

        ExportToExcelActivity a = Robolectric.buildActivity(ExportToExcelActivity.class).setup().get();
        ViewGroup ledgers = a.findViewById(R.id.layoutAccount);
        // The default ledger starts ticked. Ticking row 1 adds 旅行, as the stored bill_account
        // value shows.
        assertTrue(((CheckBox) ledgers.getChildAt(0).findViewById(R.id.cbAccount)).isChecked());
        ((CheckBox) ledgers.getChildAt(1).findViewById(R.id.cbAccount)).setChecked(true);
        a.findViewById(R.id.export).performClick();
        DiscoveryKit.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ExcelYunActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The stored range runs from the first to the last bill of the chosen ledgers. The March 9
        // bill in 家庭 is left out, so the range ends on 2024.03.07.
        assertEquals("2024.03.01-2024.03.07", RhythmUtil.getValue("bill_date"));
        assertEquals("/默认账本/旅行", RhythmUtil.getValue("bill_account"));
        String strings = readZipEntry(xlsx, "xl/sharedStrings.xml");
        assertTrue(strings.contains("餐饮") && strings.contains("工资") && strings.contains("旅行"));
        assertFalse(strings.contains("医疗"));
        assertTrue(readZipEntry(xlsx, "xl/worksheets/sheet1.xml").contains("12.5"));

        // back up, copy the link, then soft-delete
        ExcelYunActivity yun = Robolectric.buildActivity(ExcelYunActivity.class).setup().get();
        yun.findViewById(R.id.yun).performClick();
        ListView list = yun.findViewById(R.id.lvYun);
        // The upload completes later, so the list is polled until its one backup row appears.
        DiscoveryKit.waitFor(() -> list.getAdapter().getCount() == 1);
        AVObject row = new AVQuery<AVObject>("YunBill").find().get(0);
        // The cloud row stores the ledger path without the leading slash that bill_account has.
        assertEquals("默认账本/旅行", row.getString("account"));
        assertEquals("2024.03.01-2024.03.07", row.getString("date"));
        View item = list.getAdapter().getView(0, null, list);
        item.findViewById(R.id.tvBillCopy).performClick();
        ClipboardManager cm = (ClipboardManager) yun.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row.getString("url"), cm.getText().toString());

        // onItemLongClick is called directly on the activity. Menu item 0 removes the row from the
        // list at once, while the cloud row is only marked deleted later, so that count is polled.
        yun.onItemLongClick(list, item, 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, list.getAdapter().getCount());
        DiscoveryKit.waitFor(() -> deletedBackups() == 1);
    }
}
