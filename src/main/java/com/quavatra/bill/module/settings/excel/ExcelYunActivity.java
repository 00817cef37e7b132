/*
 * Lists, uploads and soft-deletes cloud backups of an exported bill spreadsheet for the signed-in
 * user, using the AVOS cloud SDK. On create it binds the views, then runs a query for YunBill rows
 * with delete 0, newest first, to fill the adapter; pull-to-refresh runs the same query again. The
 * upload control first checks that the exported file exists, then on a pool thread saves it as an
 * AVFile plus a YunBill row holding its URL. Long-press delete removes the row locally at once,
 * then marks it deleted on the server.
 */
package com.quavatra.bill.module.settings.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;

import java.io.File;
import java.util.List;

public class ExcelYunActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {

    /**
     * Kept for building the delete dialog inside the anonymous listener.
     */
    private Context mContext;

    private ImageView imgBack;
    private TextView yun;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvYun;
    private TextView tvNotice;

    /**
     * Class name shared by the list query, newly saved backups and the delete updates.
     */
    private final String YUNBILL = "YunBill";

    // 数据
    private YunBillAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_excel_yun);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder(){
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        yun = (TextView) this.findViewById(R.id.yun);
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        lvYun = (ListView) this.findViewById(R.id.lvYun);
        tvNotice = (TextView) this.findViewById(R.id.tvNotice);
    }

    private void initData(){
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        // The spinner shows until the first query returns; the callback clears it whether or not
        // the query succeeded.
        swipeRefreshLayout.setRefreshing(true);
        adapter = new YunBillAdapter();
        // Selected marks the empty-list notice; it stays set until a query or upload yields at
        // least one row.
        tvNotice.setSelected(true);
        lvYun.setAdapter(adapter);

        getYunBill();
    }

    private void bindListener(){
        swipeRefreshLayout.setOnRefreshListener(this); // 下拉刷新
        imgBack.setOnClickListener(listener);
        yun.setOnClickListener(listener);
        lvYun.setOnItemLongClickListener(this);
    }

    private void getYunBill(){
        AVQuery<AVObject> query = new AVQuery<>(YUNBILL);
        // Only rows owned by the current user and not soft-deleted are listed.
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                swipeRefreshLayout.setRefreshing(false);
                // On error or a null list the adapter keeps its old rows, so a failed refresh only
                // stops the spinner.
                if(e == null && list != null){
                    if(list.size() > 0){
                        tvNotice.setSelected(false);
                    }
                    adapter.setData(list);
                    // The adapter change is posted to the UI thread, since the callback is not
                    // assumed to run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private void yunBill(){
        showProgressDialog("正在备份...");
        // Disabled so a second upload cannot start; both the save callback and the catch block
        // turn it back on.
        yun.setEnabled(false);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentBillDate = RhythmUtil.getValue("bill_date");
                    String currentBillAccount = RhythmUtil.getValue("bill_account");
                    File excel = new File(CommonData.ALBUM_PATH + "export/bill.xlsx");
                    // 文件名取日期与账户的哈希
                    final AVFile avFile = AVFile.withAbsoluteLocalPath((currentBillDate+"_"+currentBillAccount).hashCode()+".xlsx", excel.getAbsolutePath());
                    // save() blocks until the upload finishes, which is why this runs on the pool
                    // thread; if it throws, control goes to the catch below.
                    avFile.save();
                    String url = avFile.getUrl();
                    final AVObject object = new AVObject(YUNBILL);
                    object.put("user", AVUser.getCurrentUser());
                    object.put("url", url);
                    object.put("date", currentBillDate);
                    // Drops the account's first character; an empty or null account throws here
                    // and is handled by the catch.
                    object.put("account", currentBillAccount.substring(1, currentBillAccount.length()));
                    // Starts at 0 so the new row matches the list query's filter.
                    object.put("delete", 0);
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(final AVException e) {
                            // The row is inserted only when the save succeeded. View updates are
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    yun.setEnabled(true);
                                    if (e == null) {
                                        tvNotice.setSelected(false);
                                        // Inserted at the top to keep the newest-first order the
                                        // query uses.
                                        adapter.insert(object, 0);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }catch(Exception e){
                    // Reached when the file save fails or the row cannot be built; the row is then
                    // never saved.
                    e.printStackTrace();
                    // 失败时恢复界面状态
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            yun.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        getYunBill();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Only one option exists, so the chosen index is not checked.
        String[] list = new String[]{"删除"};
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position captured at long-press is read again when the option is tapped.
                final AVObject vo = adapter.getItem(position);
                // Rows without an object id have no server record to update, so they are left
                // alone.
                if(!TextUtils.isEmpty(vo.getObjectId())){
                    // 从界面移除
                    adapter.remove(vo);
                    adapter.notifyDataSetChanged();
                    if(adapter.getCount() == 0){
                        tvNotice.setSelected(true);
                    }
                    // A reference built from the id alone, so only the delete field is sent; the
                    // server keeps the row, and the list filter hides it.
                    AVObject object = AVObject.createWithoutData(YUNBILL, vo.getObjectId());
                    object.put("delete", 1);
                    // 异步保存事件; a failed save says so and lists the server's rows again.
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                ToastTool.showToast("删除失败");
                                // Reloading brings the row back, because on the server it still
                                // has delete 0.
                                getYunBill();
                            }
                        }
                    });
                }
            }
        });
        builder.create();
        builder.show();
        // Returning true consumes the long-press, so no ordinary item click follows.
        return true;
    }

    private final class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if(v == imgBack){
                ExcelYunActivity.this.finish();
            }else if(v == yun){
                // Same path that the upload reads, checked first so a missing export gets a
                // message instead of a failed upload.
                File file = new File(CommonData.ALBUM_PATH + "export/bill.xlsx");
                if(file.exists()){
                    yunBill();
                }else{
                    ToastTool.showToast("请先导出账单!");
                }
            }
        }
    }

    /**
     * Set at construction, before bindListener in onCreate attaches it.
     */
    private MyClickListener listener = new MyClickListener();
}
