/*
 * Lists locally stored bills that have not been uploaded yet and lets the user start an upload.
 * refresh loads BillModel rows whose hasUpLoaded is false, newest first, into a BillSearchAdapter.
 * The sync button calls syconize, which starts BillUserCenter's upload. Results come back as
 * MessageEvent over EventBus, and a success runs refresh again so uploaded bills drop out of the
 * list.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.comm.MessageEvent;
import com.quavatra.bill.module.bill.adapter.BillSearchAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 未同步记录
 */
public class UnSyconizedActivity extends BaseSwipeBackActivity implements View.OnClickListener {


    private ImageView imgBack;
    private TextView sync;
    private ListView list;

    private BillSearchAdapter billAdapter;
    private List<BillModel> billList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyconized);
        // Registered before any upload can start, so every upload event reaches onNetSyncResult;
        // it is undone in onDestroy.
        EventBus.getDefault().register(this);

        initView();
        refresh();

        bindListener();

        // By this point billList holds the result of refresh's query, so the toast reflects the
        // database.
        if (billList == null
                || billList.size() == 0) {
            ToastTool.showToast("本地没有未同步账单");
        }
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        sync = (TextView) findViewById(R.id.sync);
        list = (ListView) findViewById(R.id.list);
    }

    private void refresh() {
        try {
            QueryBuilder<BillModel, Integer> builder = CommDao.queryWhere(BillModel.class);
            builder.where().eq("hasUpLoaded", false);
            // Passing false sorts by "time" descending, so the newest bills come first.
            builder.orderBy("time", false);
            billList = builder.query();

            // The adapter is created on the first refresh only; later refreshes just replace its
            // data.
            if (billAdapter == null) {
                billAdapter = new BillSearchAdapter();
                list.setAdapter(billAdapter);
            }
            billAdapter.refresh(billList);
            billAdapter.notifyDataSetChanged();

            // The empty background is only ever made visible here and in syconize.
            if (billList == null || billList.size() == 0) {
                findViewById(R.id.empty_bg).setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        sync.setOnClickListener(this);
    }

    private void syconize() {
        // BillUserCenterHelper decides whether anything is pending; if nothing is, the empty
        // background and a toast are shown instead of uploading.
        if (!BillUserCenterHelper.hasUnsynchronizedBill()) {
            findViewById(R.id.empty_bg).setVisibility(View.VISIBLE);
            ToastTool.showToast("本地没有未同步数据");
            return;
        }
        // A running upload, flagged by the static BillUserCenterHelper.uploading, makes the tap do
        // nothing, with no toast.
        if (BillUserCenterHelper.uploading) {
            return;
        }
        ToastTool.showToast("正在同步数据");
        BillUserCenter.getInstance().uploadUserData();
    }

    // eventType: 1 正在上传，0 上传成功，-1 上传失败
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetSyncResult(MessageEvent event) {
        // ThreadMode.MAIN delivers on the UI thread, so refresh and the toasts can touch views
        // directly.
        switch (event.eventType) {
            case MessageEvent.UPLOADING:
                ToastTool.showToast("正在上传,请稍后再试...");
                break;
            case MessageEvent.OK:
                refresh();
                break;
            case MessageEvent.FAILED:
                ToastTool.showToast("上传失败：" + event.getMessage());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            this.finish();
        } else if (v == sync) {
            syconize();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checking first means unregister is called only when this activity is actually
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
