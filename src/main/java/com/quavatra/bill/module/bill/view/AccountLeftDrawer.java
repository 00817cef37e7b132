/*
 * Builds a drawer of ledger tiles laid out two per row: the default ledger first, then each stored
 * AccountModel, then an add tile. Each ledger tile shows sums of BillModel values split on type,
 * with combined totals shown above the tiles. Tapping a tile switches ledgers through
 * AccountManagerCenter or opens AddAccountActivity, and a manage toggle shows per-tile delete and
 * modify controls. A deletion first flags the cloud record through AccountServer, then removes the
 * ledger's local bills and row, then rebuilds the tiles with refreshAccount.
 */
package com.quavatra.bill.module.bill.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.answer.QandATool;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.MyProgressDialog;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.net.AccountServer;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountLeftDrawer extends LinearLayout implements View.OnClickListener {
    private LinearLayout container;
    private TextView allyue;
    private TextView allshouruText;
    private TextView allzhichuText;
    /**
     * Running sums filled by queryBillByAccount during refreshAccount. They are zeroed at the
     * start of each rebuild so repeated refreshes do not count bills twice.
     */
    private float allzhichu = 0;
    private float allshouru = 0;
    /**
     * Points at the most recently constructed drawer. It is set only in the constructor.
     */
    public static AccountLeftDrawer instance;
    private Context mContext;
    private ILoginListener listener;

    public AccountLeftDrawer(Context context, ILoginListener listener) {
        super(context);
        mContext = context;
        instance = this;
        this.listener = listener;
        // Inflation must come before the findViewById calls. refreshAccount runs last because it
        // needs container, the total views and manage.
        LayoutInflater.from(mContext).inflate(R.layout.account_left_drawer, this);
        container = (LinearLayout) findViewById(R.id.container);

        allshouruText = (TextView) findViewById(R.id.allshouru);
        allzhichuText = (TextView) findViewById(R.id.allzhichu);
        allyue = (TextView) findViewById(R.id.allyue);
        manage = (TextView) findViewById(R.id.manage);
        manage.setOnClickListener(manageListener);

        refreshAccount();
    }

    /**
     * Holds the manage item of each user ledger tile and is refilled by refreshAccount. Its size
     * is the count of editable ledgers; the default and add tiles never enter it.
     */
    private List<View> deleteViews = new ArrayList<>();


    private OnClickListener manageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The label doubles as the mode flag: 管理 means the manage items are hidden and 完成
            // means they are shown. setDeleteViews reads the same label.
            if (manage.getText().toString().equals("管理")) {
                // With no user ledgers, the toggle is refused and the label stays 管理.
                if (deleteViews.size() == 0) {
                    ToastTool.showToast("没有可编辑账本");
                    return;
                }
                manage.setText("完成");
            } else {
                manage.setText("管理");
            }
            setDeleteViews();
        }
    };

    private OnClickListener deleteListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
                    .setTitle(getResources().getString(R.string.app_tip))
                    .setMessage(getResources().getString(R.string.is_delete))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tag was set to the tile's AccountModel in setAccount.
                            final AccountModel model = (AccountModel) v.getTag();
                            showProgressDialog("正在删除...");
                            AccountServer.deleteAccount(model, new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    closeProgressDialog();
                                    if (e == null) {
                                        // Runs only after the cloud save succeeds. Bills pointing
                                        // at this ledger are removed before its local row, matched
                                        // on the foreign account column.
                                        DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(BillModel.class);
                                        try {
                                            builder.where().eq("account", model);
                                            builder.delete();
                                        } catch (SQLException e1) {
                                            e1.printStackTrace();
                                        }
                                        CommDao.deleteModel(model);
                                        // Forcing 完成 here makes the performClick below take the
                                        // else branch. Manage mode therefore always ends with the
                                        // label 管理 and the manage items hidden.
                                        manage.setText("完成");
                                        // When the deleted ledger was the selected one,
                                        // changeAccount(null) clears every select flag and makes
                                        // the default ledger current before the tiles are rebuilt.
                                        if (model.select) {//删除了选中账本需要重置为默认账本
                                            AccountManagerCenter.changeAccount(null);
                                        }
                                        refreshAccount();
                                        for (int i = 0; i < deleteViews.size(); i++) {
                                            View view = deleteViews.get(i);
                                            view.setVisibility(View.VISIBLE);
                                        }
                                        manage.performClick();
                                    } else {
                                        ToastTool.showToast(e.getMessage());
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    };

    private OnClickListener modifyAccountListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), AddAccountActivity.class);
            intent.putExtra("account", (AccountModel) v.getTag());
            getContext().startActivity(intent);
        }
    };


    private TextView manage;

    /**
     * Shows every manage item when the label is 完成 and makes them INVISIBLE otherwise. INVISIBLE
     * keeps their space in the row.
     */
    private void setDeleteViews() {
        if (manage.getText().toString().equals("完成")) {
            for (int i = 0; i < deleteViews.size(); i++) {
                View view = deleteViews.get(i);
                view.setVisibility(View.VISIBLE);
            }
            return;
        }
        for (int i = 0; i < deleteViews.size(); i++) {
            View view = deleteViews.get(i);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tears down and rebuilds all tiles, so deleteViews and the totals start empty each time.
     * setDeleteViews at the end reapplies the current manage mode.
     */
    public void refreshAccount() {
        allshouru = 0;
        allzhichu = 0;
        container.removeAllViews();
        deleteViews.clear();
        List<AccountModel> list = AccountManagerCenter.getAllAccount();
        // 每行两个，额外包含默认账本和添加账本
        int linesize = (list.size() + 2) / 2;
        // Rounds the row count up. With n = 3 ledgers there are 5 tiles; 5 / 2 gives 2, and the
        // remainder of 1 adds a third row.
        if ((list.size() + 2) % 2 == 1) {//余数
            linesize++;
        }
        // index counts tiles placed so far and is each tile's slot: 0 is the default ledger, 1 to
        // n are stored ledgers, and n + 1 is the add tile.
        int index = 0;
        for (int i = 0; i < linesize; i++) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.account_left_drawer_item, null);
            container.addView(view);

            {// 初始化第一个子控件
                // Each tile is 8/20 of the screen width less dip2px(60), and 10/8 of that tall. On
                // a 1080-pixel screen where dip2px(60) is 180, a tile is 252 by 315.
                int width = CommonData.screenWidth * 8 / 20 - DisplayUtil.dip2px(60);
                int height = width * 10 / 8;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                        height);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width,
                        height);
                TextView name = ((TextView) view.findViewById(R.id.name1));
                View manageItem = view.findViewById(R.id.manage_item1);
                name.setLayoutParams(params);
                manageItem.setLayoutParams(params1);
                TextView shouru = (TextView) view.findViewById(R.id.shouru1);
                TextView zhichu = (TextView) view.findViewById(R.id.zhichu1);
                View select = view.findViewById(R.id.select1);
                AccountModel model = null;
                // Slot k holds list.get(k - 1), so the first tile of row i (slot 2i) uses index 2i
                // - 1. In row 0 this is slot 0, the default tile, which takes no model.
                if (list.size() > 2 * i - 1 && index != 0) {
                    model = list.get(2 * i - 1);
                }
                setAccount(index, name, shouru, select, zhichu, view.findViewById(R.id.manage_item1), model, list.size() + 1);
                index++;
            }
            {// 初始化第二个子控件

                int width = CommonData.screenWidth * 8 / 20 - DisplayUtil.dip2px(60);
                int height = width * 10 / 8;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                        height);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width,
                        height);
                TextView name = ((TextView) view.findViewById(R.id.name2));
                View manageItem = view.findViewById(R.id.manage_item2);
                name.setLayoutParams(params);
                manageItem.setLayoutParams(params1);
                TextView shouru = (TextView) view.findViewById(R.id.shouru2);
                TextView zhichu = (TextView) view.findViewById(R.id.zhichu2);
                View select = view.findViewById(R.id.select2);
                AccountModel model = null;
                // The second tile of row i is slot 2i + 1 and uses list.get(2i). Once the list is
                // used up, the slot is either the add tile (index n + 1) or, beyond it, an empty
                // cell.
                if (list.size() > 2 * i && index != list.size() + 1) {
                    model = list.get(2 * i);
                } else if (index > list.size() + 1) {
                    name.setVisibility(View.INVISIBLE);
                    shouru.setVisibility(INVISIBLE);
                    zhichu.setVisibility(INVISIBLE);
                    select.setVisibility(GONE);
                    continue;
                }
                setAccount(index, name, shouru, select, zhichu, view.findViewById(R.id.manage_item2), model, list.size() + 1);
                index++;
            }

        }
        // The top totals are written only after every tile has added its sums; the add tile adds
        // nothing.
        allshouruText.setText(RhythmUtil.floatFormat(allshouru));
        allzhichuText.setText(RhythmUtil.floatFormat(allzhichu));
        allyue.setText("余额：" + RhythmUtil.floatFormat(allshouru - allzhichu));

        setDeleteViews();
    }

    /**
     * @param index       从0开始计算，第一个是默认的，最后一个是添加，如果有4个用户定义，那么总长度是5
     * @param listLength  添加账本对应的索引
     */
    private void setAccount(int index, TextView name, TextView shouru, View select, TextView zhichu, View manageItem, AccountModel model, int listLength) {
        // The selection marker follows the current ledger. On the default tile it shows when there
        // is no current ledger; on a ledger tile it shows when the names match.
        final AccountModel selectAccount = AccountManagerCenter.getCurrentAccount();
        if (index == 0) {//默认账本
            name.setText("默认账本");
            name.setBackgroundResource(R.drawable.account_bg_1);
            name.setTextColor(0xffffffff);
            // A null tag marks the default tile for onClick, which then switches to no ledger.
            name.setTag(null);
            if (selectAccount == null) {
                select.setVisibility(View.VISIBLE);
            } else {
                select.setVisibility(View.GONE);
            }
            queryBillByAccount(null, shouru, zhichu);
        } else if (index == listLength) {//添加帐户
            name.setText("添加账本");
            name.setBackgroundResource(R.drawable.account_bg_add);
            name.setTextColor(0xffb8b8b8);
            // The string tag add is what onClick uses to open the add screen.
            name.setTag("add");
            shouru.setVisibility(View.INVISIBLE);
            zhichu.setVisibility(View.INVISIBLE);
            select.setVisibility(View.GONE);
        } else {
            // The model is tagged on the manage item and on its delete and modify buttons.
            // deleteListener and modifyAccountListener read it back from there.
            manageItem.setTag(model);
            manageItem.findViewById(R.id.delete).setTag(model);
            manageItem.findViewById(R.id.modify).setTag(model);
            manageItem.findViewById(R.id.delete).setOnClickListener(deleteListener);
            manageItem.findViewById(R.id.modify).setOnClickListener(modifyAccountListener);
            deleteViews.add(manageItem);

            queryBillByAccount(model, shouru, zhichu);

            StringBuffer accountname = new StringBuffer();
            char[] chars = model.name.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                accountname.append(chars[j]);
            }

            name.setText(accountname.toString());
            name.setTag(model);
            if (selectAccount != null && selectAccount.name.equals(model.name)) {
                select.setVisibility(View.VISIBLE);
            } else {
                select.setVisibility(View.GONE);
            }

            switch (model.colorIndex) {
                case 1:
                    name.setBackgroundResource(R.drawable.account_bg_1);
                    break;
                case 2:
                    name.setBackgroundResource(R.drawable.account_bg_2);
                    break;
                case 3:
                    name.setBackgroundResource(R.drawable.account_bg_3);
                    break;
                case 4:
                    name.setBackgroundResource(R.drawable.account_bg_4);
                    break;
                case 5:
                    name.setBackgroundResource(R.drawable.account_bg_5);
                    break;
                case 6:
                    name.setBackgroundResource(R.drawable.account_bg_6);
                    break;
                case 7:
                    name.setBackgroundResource(R.drawable.account_bg_7);
                    break;
                case 8:
                    name.setBackgroundResource(R.drawable.account_bg_8);
                    break;
                case 9:
                    name.setBackgroundResource(R.drawable.account_bg_9);
                    break;
                case 10:
                    name.setBackgroundResource(R.drawable.account_bg_10);
                    break;
                default:
                    name.setBackgroundResource(R.drawable.account_bg_1);
                    break;


            }
        }
        // Every tile, including the default and add tiles, routes its click through onClick, which
        // dispatches on the tag set above.
        name.setOnClickListener(this);
    }

    /**
     * 按照账本查询账目并设置到对应view中
     */
    private void queryBillByAccount(AccountModel model, TextView shouru, TextView zhichu) {
        // The locals hold this ledger's sums for its own labels. They are then added to the
        // drawer-wide fields of the same names.
        float allshouru = 0;
        float allzhichu = 0;
        QueryBuilder<BaseOrmModel, Integer> builder = CommDao.queryWhere(BillModel.class);
        List<BaseOrmModel> bills = null;

        try {
            // A null model selects bills with no account, which is the default ledger's set.
            // Otherwise ORMLite compares the foreign column with the model's id.
            if (model == null) {
                builder.where().isNull("account");
            } else {
                builder.where().eq("account", model);
            }
            bills = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // If the query threw, bills stays null, both labels read 0.00 and nothing is added to the
        // totals.
        if (bills == null) {
            shouru.setText("收入:0.00");
            zhichu.setText("支出:0.00");
        } else {
            //遍历所有的账目
            for (int j = 0; j < bills.size(); j++) {
                BillModel billModel = (BillModel) bills.get(j);
                // Bills whose type equals WriteBillActivity.MODE_SHOURU go to the first sum; every
                // other type goes to the second.
                if (billModel.type == WriteBillActivity.MODE_SHOURU) {
                    allshouru += billModel.value;
                } else {
                    allzhichu += billModel.value;
                }
            }
            this.allshouru += allshouru;
            this.allzhichu += allzhichu;
            shouru.setText("收入:" + RhythmUtil.floatFormat(allshouru));
            zhichu.setText("支出:" + RhythmUtil.floatFormat(allzhichu));
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Tags come from setAccount: null is the default tile, the string add is the add tile, and
        // anything else is an AccountModel.
        if (tag == null) {
            AccountManagerCenter.changeAccount(null);
            return;
        } else if (tag instanceof String) {
            if (tag.equals("add")) {
                // When showLoginDialog returns true, the add screen is not opened. Otherwise
                // AddAccountActivity starts with request code 100.
                if (QandATool.showLoginDialog((Activity) getContext(), listener)) {
                    return;
                }
                Intent intent = new Intent(getContext(), AddAccountActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, 100);
            }
            return;
        }
        AccountModel model = (AccountModel) tag;
        // changeAccount saves the select flags and asks the main activity to refresh.
        AccountManagerCenter.changeAccount(model);

    }

    private MyProgressDialog proDialog = null;

    /*显示进度条*/
    public void showProgressDialog(String msg) {
        // The dialog is created once and reused. show is skipped when the dialog is already
        // visible, and the message text is replaced on every call.
        if (proDialog == null) {
            proDialog = new MyProgressDialog(getContext());
            proDialog.setCancelable(true);
        }
        if (!proDialog.isShowing()) {
            proDialog.show();
        }
        proDialog.loadingDialogText.setText(msg);
    }

    /*在主线程关闭进度条*/
    public void closeProgressDialog() {
        // Dismissal is posted through AppContext.runOnUiThread. The null and isShowing checks let
        // it run when no dialog is shown.
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
            }
        });
    }
}
