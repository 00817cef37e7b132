/*
 * Runs the account-book settings screen. Each row either opens another settings screen or runs an
 * action: the budget and cycle screens (both need a login), Excel export, uploading unsynchronized
 * bills, and clearing books. Clearing takes three steps: a confirmation AlertDialog, then a
 * checkbox dialog that fills accountMap with the chosen books, then a worker-thread job that
 * deletes those books' bills locally and as AVObjects in the cloud. The worker hands the
 * accountName and progress fields to runOnUiThread runnables to update the progress dialog.
 * averageAssign splits the cloud deletions into batches so progress moves once per batch.
 */
package com.quavatra.bill.module.settings.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.account.activity.BudgetActivity;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.excel.ExportToExcelActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;

    private LinearLayout layoutCategory;
    private LinearLayout layoutBudget;
    private LinearLayout layoutCycle;
    private LinearLayout layoutRubbish;
    private LinearLayout layoutExcel;
    private LinearLayout layoutSyconize;

    // 账本数据
    private HashMap<String, AccountModel> accountMap;

    /**
     * Created once and reused; each showClearAccount call replaces its content view with a freshly
     * inflated book list.
     */
    private Dialog dialogAccount = null;
    // 清空数据提示
    private Dialog progressDialog = null;
    private ProgressBar progressBar = null;
    // 用于显示文字进度提示
    private TextView progressText = null;

    /**
     * Name of the book being deleted, written on the worker thread and read by the UI runnable
     * that updates progressText.
     */
    private String accountName;
    /**
     * Percentage for the current book's cloud batches, written on the worker thread and read on
     * the UI thread to move progressBar.
     */
    private int progress;
    //每批走10条
    private static final int LEN = 10;
    private TextView unsyconizedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account);

        initView();
        initData();
        bindListener();

    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
        layoutBudget = (LinearLayout) findViewById(R.id.layoutBudget);
        layoutCycle = (LinearLayout) findViewById(R.id.layoutCycle);
        layoutRubbish = (LinearLayout) findViewById(R.id.layoutRubbish);
        layoutExcel = (LinearLayout) findViewById(R.id.layoutExcel);
        layoutSyconize = (LinearLayout) findViewById(R.id.layoutSyconize);


        // All six rows get the same two-colour selector background from SelectorHelp.
        layoutCategory.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        layoutBudget.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        layoutCycle.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        layoutRubbish.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        layoutExcel.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));
        layoutSyconize.setBackground(SelectorHelp.newSeletor(Color.WHITE, 0xFFF0F0F0));



    }

    private void initData() {
        showSyconizeLayout();
    }

    /**
     * The sync row is shown only if an AVUser session exists when the screen is created; it is not
     * re-checked if login state changes while the screen stays open.
     */
    private void showSyconizeLayout() {
        if (AVUser.getCurrentUser() == null) {
            layoutSyconize.setVisibility(View.GONE);
        } else {
            layoutSyconize.setVisibility(View.VISIBLE);
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        layoutCategory.setOnClickListener(this);
        layoutBudget.setOnClickListener(this);
        layoutCycle.setOnClickListener(this);
        layoutRubbish.setOnClickListener(this);
        layoutExcel.setOnClickListener(this);
        layoutSyconize.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v == imgBack) {

            finish();

        } else if (v == layoutCategory) {

            Intent intent = new Intent(AccountSettingActivity.this, CategoryActivity.class);
            startActivity(intent);

        } else if (v == layoutCycle) {

            // Cycle and budget screens need a logged-in AVUser; the login callback calls
            // performClick, which re-enters this same branch so the user reaches the screen
            // without tapping again.
            if (AVUser.getCurrentUser() == null) {
                ToastTool.showToast("该功能登录后可以使用，请先登录");
                SettingMainView.popLoginDialog(this, new ILoginListener() {
                    @Override
                    public void onLogin(String tag, int code) {
                        layoutCycle.performClick();
                    }
                });
                return;
            }
            Intent intent = new Intent(AccountSettingActivity.this, CycleSettingActivity.class);
            startActivity(intent);

        } else if (v == layoutRubbish) {

            // Clearing cannot be undone, so this confirmation comes before the book-selection
            // dialog opened by showClearAccount.
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingActivity.this);
            builder.setMessage("账本清空后数据无法再恢复，请确认是否清空数据");

            builder.setNegativeButton("不，我再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("是的，我要清空", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showClearAccount();

                }
            });
            builder.show();

        } else if (v == layoutBudget) {
            if (AVUser.getCurrentUser() == null) {
                ToastTool.showToast("该功能登录后可以使用，请先登录");
                SettingMainView.popLoginDialog(this, new ILoginListener() {
                    @Override
                    public void onLogin(String tag, int code) {
                        layoutBudget.performClick();
                    }
                });
                return;
            }
            BudgetActivity.toActivity(this);
        } else if (v == layoutExcel) {
            Intent intent = new Intent(AccountSettingActivity.this, ExportToExcelActivity.class);
            startActivity(intent);
        } else if (v == layoutSyconize) {

            // Sync checks login through BillUserCenter rather than AVUser, and stops when
            // BillUserCenterHelper reports no unsynchronized bill.
            if (!BillUserCenter.getInstance().isLogin()) {
                ToastTool.showToast("登录后才可以同步数据");
                return;
            }

            if(!BillUserCenterHelper.hasUnsynchronizedBill()){
                ToastTool.showToast("本地没有未同步数据");
                return;
            }
            ToastTool.showToast("正在同步数据");
            BillUserCenter.getInstance().uploadUserData();
        }
    }

    /**
     * Builds the book-selection dialog; accountMap is recreated on every call so selections from
     * an earlier opening do not carry over.
     */
    private void showClearAccount() {
        accountMap = new HashMap<>();

        final List<AccountModel> list = AccountManagerCenter.getAllAccount();
        // A new AccountModel named 默认账本 is put at index 0 to represent bills with no account;
        // clearAccount recognises it by this name and matches a null account column for it.
        AccountModel model = new AccountModel();
        model.name = "默认账本";
        list.add(0, model);

        // 初始化dialog
        if (dialogAccount == null)
            dialogAccount = new Dialog(this);

        View conentView = LayoutInflater.from(this).inflate(R.layout.view_account_select, null);
        WarpLinearLayout layoutAccount = (WarpLinearLayout) conentView.findViewById(R.id.layoutAccount);
        TextView tvCancel = (TextView) conentView.findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) conentView.findViewById(R.id.tvOk);
        TextView tvText = (TextView) conentView.findViewById(R.id.text);

        tvText.setText("请选择要清空的账本:");
        // 取消
        tvCancel.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                if(accountMap != null){
                    accountMap.clear();
                }
                dialogAccount.dismiss();
            }
        });

        // 确定
        tvOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {


                // accountMap was assigned before this listener was set, so the check only rejects
                // an empty selection.
                if (accountMap != null && accountMap.size() == 0) {
                    ToastTool.showToast("请至少选择一个账本");
                    return;
                }

                // clearAccount reads accountMap on a worker thread, so the selection must be
                // complete before this call.
                clearAccount();
                dialogAccount.dismiss();

            }
        });

        // Each checkbox's tag holds its index in list, which the change listener uses to find the
        // AccountModel; accountMap is keyed by name, so two books with the same name share one
        // entry.
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).name;
            View view = LayoutInflater.from(this).inflate(R.layout.view_account_select_item, null);

            final CheckBox cb = (CheckBox) view.findViewById(R.id.cbAccount);
            cb.setTag(i);

            // 默认选中
            if(i == 0){
                // Only index 0 starts checked; e.g. with books A and B, the dialog shows 默认账本
                // checked and A and B unchecked, and accountMap holds just 默认账本.
                accountMap.put(name, list.get(i));
                cb.setChecked(true);
                cb.setTextColor(ContextCompat.getColor(this, R.color.white));
            }else{
                // Keeps the map in step with the unchecked box; on the freshly created map it
                // removes nothing.
                accountMap.remove(name);
                cb.setChecked(false);
                cb.setTextColor(ContextCompat.getColor(this, R.color.font_color));
            }

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int tag = Integer.parseInt(cb.getTag().toString());
                    if (isChecked) {
                        accountMap.put(list.get(tag).name, list.get(tag));
                        cb.setTextColor(ContextCompat.getColor(AccountSettingActivity.this, R.color.white));
                    } else {
                        accountMap.remove(list.get(tag).name);
                        cb.setTextColor(ContextCompat.getColor(AccountSettingActivity.this, R.color.font_color));
                    }
                }
            });
            cb.setText(name);

            layoutAccount.addView(view);
        }


        dialogAccount.setContentView(conentView);
        dialogAccount.show();

        // Window attributes are changed after show(), centring the dialog and making it 100dp
        // narrower than the screen.
        WindowManager.LayoutParams lp = dialogAccount.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;

        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(100);

        dialogAccount.onWindowAttributesChanged(lp);

    }

    /**
     * Shows a progress dialog, then deletes each selected book on a ThreadPool worker.
     */
    private void clearAccount() {

        if (progressDialog == null)
            progressDialog = new Dialog(this);

        View conentView = LayoutInflater.from(this).inflate(R.layout.dialog_progress_clear_account, null);
        progressText = (TextView) conentView.findViewById(R.id.text);
        progressText.setText("正在清空账本：");

        progressBar = (ProgressBar) conentView.findViewById(R.id.progress);

        progressDialog.setContentView(conentView);
        progressDialog.show();

        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;

        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(50);

        // Not cancelable, so the dialog stays up during deletion; only dismissDialog closes it, on
        // success or in a catch branch.
        progressDialog.setCancelable(false);
        progressDialog.onWindowAttributesChanged(lp);

        // 子线程开始删除
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    if (accountMap != null && accountMap.size() > 0) {
                        for (Map.Entry<String, AccountModel> entry : accountMap.entrySet()) {
                            // The book's bills are queried before the local delete so their cloud
                            // objectIds can still be collected; after deletion they could no
                            // longer be read.
                            QueryBuilder queryBuilder = CommDao.queryWhere(BillModel.class);
                            Where where = queryBuilder.where();
                            if ("默认账本".equals(entry.getValue().name)) {
                                where.isNull("account");
                            } else {
                                where.eq("account", entry.getValue());
                            }

                            List<BillModel> tempList = queryBuilder.orderBy("time", false).query();

                            List<AVObject> avObjectList = new ArrayList<>();
                            for (int i = 0; i < tempList.size(); i++) {
                                // Only bills that have an objectId get an AVObject reference for
                                // cloud deletion; bills without one are removed only locally.
                                if (!TextUtils.isEmpty(tempList.get(i).objectId)) {
                                    avObjectList.add(AVObject.createWithoutData(BillModel.class.getSimpleName(), tempList.get(i).objectId));
                                }
                            }

                            // 本地删除
                            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = CommDao.deleteBuilder(BillModel.class);
                            // The delete uses the same account condition as the query above, so
                            // exactly the queried bills are removed.
                            Where<BaseOrmModel, Integer> whereDelete = deleteBuilder.where();

                            if ("默认账本".equals(entry.getValue().name)) {
                                whereDelete.isNull("account");
                            } else {
                                whereDelete.eq("account", entry.getValue());
                            }
                            // Local rows are deleted before any cloud call, so if an AVException
                            // stops the cloud step, this book is already cleared locally while its
                            // remaining cloud objects stay.
                            deleteBuilder.delete();

                            accountName = entry.getValue().name;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressText.setText("正在删除" + accountName);
                                }
                            });

                            //云端分批删除
                            List<List<AVObject>> avList = averageAssign(avObjectList, LEN);
                            // One deleteAll call runs per batch and the bar moves after each; e.g.
                            // 25 cloud bills split into 9, 8 and 8 give progress 33, 66, 100. With
                            // no cloud bills there is one empty batch, and progress reaches 100.
                            for (int i = 0; i < avList.size(); i++) {
                                AVObject.deleteAll(avList.get(i));
                                progress = (i + 1) * 100 / avList.size();
                                // (i + 1) * 100 / size cannot exceed 100 while i < size, so this
                                // clamp only guards the range.
                                if (progress > 100) {
                                    progress = 100;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(progress);
                                    }
                                });

                            }

                        }
                    }


                    // Reached after every selected book is done; the main screen, if an instance
                    // exists, is refreshed on the UI thread so it drops the deleted bills.
                    dismissDialog(progressDialog);
                    ToastTool.showToast("清理完毕！");
                    if (BillMainActivity._instance != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BillMainActivity._instance.refresh();
                            }
                        });
                    }
                } catch (SQLException e) {
                    // An exception stops the loop at the current book; books handled earlier stay
                    // deleted.
                    e.printStackTrace();
                    dismissDialog(progressDialog);
                    ToastTool.showToast("本地数据删除失败：" + e.getMessage());
                } catch (AVException e) {
                    e.printStackTrace();
                    dismissDialog(progressDialog);
                    ToastTool.showToast("云端数据删除失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Lets worker-thread code close a dialog by posting the dismiss to the UI thread.
     */
    private void dismissDialog(final Dialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }


    /**
     * 平均分配数据
     *
     * @param source 将要分组的数据
     * @param n      每组元素数（实际按LEN计算组数）
     * @return 平均分好组的数据
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // The group count is size / LEN + 1, and group sizes differ by at most one: the first
        // remainder groups each take one extra element, which offset tracks. E.g. 25 items give 3
        // groups, number 8, remainder 1, so the sublists are [0,9), [9,17) and [17,25).
        List<List<T>> result = new ArrayList<List<T>>();
        int remainder = source.size() % (source.size() / LEN + 1); //(先计算出余数)
        int number = source.size() / (source.size() / LEN + 1);//然后是商
        int offset = 0;//偏移量
        // For an empty source the loop runs once and yields one empty sublist; each result is a
        // subList view of source.
        for (int i = 0; i < (source.size() / LEN + 1); i++) {
            List<T> value = null;
            if (remainder > 0) {
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            result.add(value);
        }
        return result;
    }
}
