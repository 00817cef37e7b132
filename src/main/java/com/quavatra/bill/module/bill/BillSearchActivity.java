/*
 * Screen that searches locally stored bills by keyword and lets the user open a result for
 * editing. onCreate looks up the views, then binds an adapter over billList, then attaches the
 * listeners. Pressing the keyboard's search action calls doSearch, which runs an ORMLite query on
 * the extra and name columns and swaps the matches into the adapter. Tapping a result starts
 * WriteBillActivity with request code 10002. When that screen returns, the same search runs again
 * and the shared BillMainActivity instance, if one exists, is refreshed.
 */
package com.quavatra.bill.module.bill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillSearchAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BillSearchActivity extends BaseSwipeBackActivity implements TextView.OnEditorActionListener {
    private Context mContext;

    private EditText etBillSearch;
    private ListView lvBillSearch;

    private ImageView imgBack;

    private BillSearchAdapter billAdapter;
    /**
     * Starts empty, so the list shows nothing until the first search. Each doSearch replaces this
     * reference with the query's new result list.
     */
    private List<BillModel> billList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_bill_search);

        initView();
        initData();
        bindListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        etBillSearch = (EditText) findViewById(R.id.etBillSearch);
        lvBillSearch = (ListView) findViewById(R.id.lvBillSearch);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The adapter is created only once, and it is always handed the current billList before
        // being attached to the ListView.
        if (billAdapter == null) {
            billAdapter = new BillSearchAdapter();
        }
        billAdapter.refresh(billList);
        lvBillSearch.setAdapter(billAdapter);
    }

    /**
     * 初始化监听器
     */
    private void bindListener() {
        etBillSearch.setOnEditorActionListener(this);
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                BillSearchActivity.this.finish();
            }
        });
        lvBillSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击项跳往写账单界面
                Intent intent = new Intent(mContext, WriteBillActivity.class);
                // The adapter's item at the tapped position travels as the "bill" extra. The code
                // 10002 is what onActivityResult matches to rerun the search.
                intent.putExtra("bill", billAdapter.getItem(position));
                BillSearchActivity.this.startActivityForResult(intent, 10002);
            }
        });
    }


    /**
     * 开始查询
     *
     * @param keywords 关键词
     */
    private void doSearch(String keywords) {
        try {
            QueryBuilder<BillModel, Integer> builder = CommDao.queryWhere(BillModel.class);
            // Passing false sorts by time in descending order, so the newest bills come first.
            builder.orderBy("time", false);
            // Both conditions bind the keyword through SelectArg instead of putting it into the
            // SQL text. For the keyword "rent" both patterns become "%rent%", and because of or()
            // a bill matches if either extra or name contains it.
            Where<BillModel, Integer> where = builder.where();
            //模糊查询扩展属性和账单名字
            where.like("extra", new SelectArg("%" + keywords + "%"));
            where.or().like("name", new SelectArg("%" + keywords + "%"));
            // query() returns a new list, which is passed to refresh and then announced with
            // notifyDataSetChanged so the ListView redraws.
            billList = builder.query();
            billAdapter.refresh(billList);
            billAdapter.notifyDataSetChanged();
            // With matches, the keyboard is hidden so the list is visible. With none, a toast says
            // no related bill was found and the keyboard is shown again for another try.
            if (billList.size() > 0) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(etBillSearch.getWindowToken(), 0);
                }
            } else {
                ToastTool.showToast("没有找到相关账单");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etBillSearch, 0);
            }
        } catch (SQLException e) {
            // A failed query is only printed, and the list keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled. Every path returns false, so the editor's default
        // handling for the action still runs.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                //点击搜索键时查询
                String searchKey = etBillSearch.getText().toString().trim();
                // Because the text is trimmed first, input made only of spaces counts as empty and
                // no query runs.
                if (TextUtils.isEmpty(searchKey)) {
                    return false;
                }
                doSearch(searchKey);
                return false;
            }
        }
        return false;
    }

    /**
     * 10002 comes back from WriteBillActivity after a result was edited, so the search runs again,
     * and the bill tab refreshes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the search box is empty by now, doSearch runs with the pattern "%%", which SQL LIKE
        // matches against any non-null extra or name.
        if (requestCode == 10002) {
            doSearch(etBillSearch.getText().toString().trim());
            if (BillMainActivity._instance != null) {
                BillMainActivity._instance.refresh();
            }
        }
    }
}
