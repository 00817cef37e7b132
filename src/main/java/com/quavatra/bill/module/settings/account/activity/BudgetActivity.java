/*
 * Shows the budget list and routes the user to cycle settings. toActivity sends users with no
 * total budget straight to CycleSettingActivity; otherwise it opens this screen. Here the
 * right-hand button opens CycleSettingActivity for a result, but only for a logged-in AVUser. A
 * RESULT_OK return rebuilds the list adapter.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.activity.adapter.BudgetAdapter;

public class BudgetActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView imgBack;
    private TextView tvRight;
    private View headerView;
    private RecyclerView recyclerView;

    private BudgetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);

        initView();
        initData();
        bindListener();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvRight = (TextView) findViewById(R.id.tvRight);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A fresh BudgetAdapter is created on each call, so a re-run from onActivityResult
        // replaces the adapter rather than updating the old one.
        recyclerView.setAdapter(adapter = new BudgetAdapter());
        adapter.notifyDataSetChanged();
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();

        } else if (v == tvRight) {
            // Without a current user, a login dialog is shown. After login, the listener replays
            // the tap through performClick, which checks the user again and, now logged in, opens
            // cycle settings.
            if (AVUser.getCurrentUser() == null){
                ToastTool.showToast("该功能登录后可以使用，请先登录");
                SettingMainView.popLoginDialog(this, new ILoginListener() {
                    @Override
                    public void onLogin(String account, int type) {
                        tvRight.performClick();
                    }
                });
            }else {
                Intent intent = new Intent(BudgetActivity.this, CycleSettingActivity.class);
                startActivityForResult(intent, 1000);
            }
        }
    }

    public static void toActivity(Activity activity) {
        // 判断是否设置过，没有设置，先设置周期等
        if (TextUtils.isEmpty(UserSettings.getUserSettingModel().totalBudget)) {
            // When totalBudget is empty, cycle settings are opened in place of this screen, so the
            // budget list is only reachable once a total has been set.
            Intent intent = new Intent(activity, CycleSettingActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, BudgetActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload, and the request code is not checked, so any child
        // screen returning RESULT_OK causes the list to be rebuilt.
        if (resultCode == RESULT_OK) {
            initData();
        }
    }
}
