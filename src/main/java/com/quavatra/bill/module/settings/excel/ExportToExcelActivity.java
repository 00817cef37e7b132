/*
 * The export screen lists every ledger as a check box, plus a placeholder for bills that have no
 * ledger. On export, it writes the ticked ledgers' bills to one worksheet on a pool thread while
 * the progress dialog stays up. The result returns to the UI thread, which updates the exported
 * label and, on success, shows the path and opens the backup screen. The check boxes and the
 * accounts list share indexes, and onClick relies on that to map ticks to ledgers.
 */
package com.quavatra.bill.module.settings.excel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.category.CategoryManager;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Exports the bills of the ticked ledgers to CommonData.ALBUM_PATH + "export/bill.xlsx", newest
 * first, then opens ExcelYunActivity, which backs that file up. It stores the bills' date range
 * as "bill_date" (first-last) and the ledger names as "bill_account" ("/A/B": ExcelYunActivity
 * drops the leading "/").
 */
public class ExportToExcelActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Relative to CommonData.ALBUM_PATH; used for the folder, the file check and the success
     * message.
     */
    public static final String PATH = "export/";
    public static final String FILENAME = "bill.xlsx";
    /**
     * The name of the placeholder ledger whose bills have no account.
     */
    private static final String DEFAULT_ACCOUNT = "默认账本";

    private ImageView imgBack;
    private TextView export;
    private TextView excelText;
    private LinearLayout layoutYun;
    /**
     * Index 0 is the placeholder ledger; the rest follow in the order AccountManagerCenter returns
     * them.
     */
    private List<AccountModel> accounts;
    /**
     * Uses the same indexes as accounts.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_to_excel);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        export = (TextView) findViewById(R.id.export);
        excelText = (TextView) findViewById(R.id.excelText);
        layoutYun = (LinearLayout) findViewById(R.id.layoutYun);
        layoutYun.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        imgBack.setOnClickListener(this);
        export.setOnClickListener(this);
        layoutYun.setOnClickListener(this);

        // The default ledger first, then the stored ones; the current ledger starts ticked.
        accounts = AccountManagerCenter.getAllAccount();
        AccountModel defaultAccount = new AccountModel();
        defaultAccount.name = DEFAULT_ACCOUNT;
        // Inserting at index 0 requires getAllAccount to return a list that can be modified.
        accounts.add(0, defaultAccount);
        AccountModel current = AccountManagerCenter.getCurrentAccount();
        WarpLinearLayout layoutAccount = (WarpLinearLayout) findViewById(R.id.layoutAccount);
        for (int i = 0; i < accounts.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.view_account_select_item, null);
            CheckBox cb = (CheckBox) view.findViewById(R.id.cbAccount);
            cb.setText(accounts.get(i).name);
            // With no current ledger, only the placeholder at index 0 is ticked; otherwise ledgers
            // are matched by _id.
            cb.setChecked(current == null ? i == 0 : accounts.get(i)._id == current._id);
            checkBoxes.add(cb);
            layoutAccount.addView(view);
        }
        refreshFileState();
    }

    private void refreshFileState() {
        // Shows whether a file exists at the export path right now, including one from an earlier
        // export, not whether the last export succeeded.
        excelText.setText(new File(CommonData.ALBUM_PATH + PATH + FILENAME).exists() ? "已导出" : "未导出");
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == layoutYun) {
            startActivity(new Intent(this, ExcelYunActivity.class));
        } else if (v == export) {
            // The ticked ledgers are collected on the UI thread before the worker starts, so the
            // worker never reads the check boxes.
            final List<AccountModel> chosen = new ArrayList<>();
            for (int i = 0; i < checkBoxes.size(); i++) {
                if (checkBoxes.get(i).isChecked()) {
                    chosen.add(accounts.get(i));
                }
            }
            // With nothing ticked, this stops before any dialog or thread is started.
            if (chosen.size() == 0) {
                ToastTool.showToast("请至少选择一个账本");
                return;
            }
            showProgressDialog("正在导出...");
            ThreadPool.execute(() -> {
                final String error = exportBills(chosen);
                // Views and toasts are touched only after switching back to the UI thread; the
                // label is refreshed after a failure as well.
                runOnUiThread(() -> {
                    closeProgressDialog();
                    refreshFileState();
                    if (error != null) {
                        ToastTool.showToast(error);
                        return;
                    }
                    ToastTool.showToast("账单已导出至：" + CommonData.ALBUM_PATH + PATH + FILENAME);
                    startActivity(new Intent(ExportToExcelActivity.this, ExcelYunActivity.class));
                });
            });
        }
    }

    /**
     * Writes the sheet; returns null on success, otherwise the message to show.
     */
    private String exportBills(List<AccountModel> chosen) {
        try {
            List<BillModel> bills = new ArrayList<>();
            StringBuilder accountNames = new StringBuilder();
            for (AccountModel account : chosen) {
                QueryBuilder queryBuilder = CommDao.queryWhere(BillModel.class);
                // The placeholder is recognised by its name together with an _id of 0, and its
                // bills are those whose account column is null. A stored ledger with the same name
                // but a real id is queried normally.
                if (DEFAULT_ACCOUNT.equals(account.name) && account._id == 0) {
                    queryBuilder.where().isNull("account");
                } else {
                    queryBuilder.where().eq("account", account);
                }
                bills.addAll(queryBuilder.query());
                // Each name gets a leading slash, giving "/A/B" for ledgers A and B.
                accountNames.append("/").append(account.name);
            }
            // Returning here leaves any earlier file and the stored date and ledger texts
            // untouched.
            if (bills.size() == 0) {
                return "所选账本没有账单";
            }
            // Sorted newest first by time, so index 0 is the latest bill and the last index the
            // earliest.
            Collections.sort(bills, (a, b) -> Long.compare(b.time, a.time));

            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            File dir = new File(CommonData.ALBUM_PATH + PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file is overwritten on each export; try-with-resources closes the stream after
            // finish, and also when writing throws.
            try (OutputStream os = new FileOutputStream(new File(dir, FILENAME))) {
                Workbook workbook = new Workbook(os, "BillExport", "1.0");
                Worksheet sheet = workbook.newWorksheet("账单");
                String[] titles = {"时间", "账本", "收支", "类别", "金额", "备注"};
                for (int c = 0; c < titles.length; c++) {
                    sheet.value(0, c, titles[c]);
                }
                // Row 0 holds the titles, so bill i goes to row i + 1.
                for (int i = 0; i < bills.size(); i++) {
                    BillModel bill = bills.get(i);
                    int r = i + 1;
                    sheet.value(r, 0, timeFormat.format(bill.time));
                    sheet.value(r, 1, bill.account == null ? DEFAULT_ACCOUNT : bill.account.name);
                    // Type 0 is an expense, 1 an income.
                    sheet.value(r, 2, bill.type == WriteBillActivity.MODE_ZHICHU ? "支出" : "收入");
                    sheet.value(r, 3, CategoryManager.getName(bill));
                    // The amount is formatted and then parsed back to a double so the cell is
                    // numeric; text that does not parse throws and lands in the catch below.
                    sheet.value(r, 4, Double.parseDouble(RhythmUtil.floatFormat(bill.value)));
                    sheet.value(r, 5, bill.extra == null ? "" : bill.extra);
                }
                workbook.finish();
            }
            // Written earliest first, then latest, because the list is sorted newest first; both
            // keys are saved only after the workbook was written.
            RhythmUtil.saveValue("bill_date", dayFormat.format(bills.get(bills.size() - 1).time) + "-" + dayFormat.format(bills.get(0).time));
            RhythmUtil.saveValue("bill_account", accountNames.toString());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from the database or the file, becomes a message carrying the
            // exception's text, which can be null.
            return "导出失败：" + e.getMessage();
        }
    }
}
