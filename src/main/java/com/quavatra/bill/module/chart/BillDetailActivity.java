/*
 * Lists the bills in the static billList, which the starting screen must fill beforehand, and
 * titles the screen after the first bill's category. Tapping a row opens WriteBillActivity for
 * that bill. On return, the bill is read again from the database by _id and put back into the
 * list, and RESULT_OK is passed up so the caller reloads too.
 */
package com.quavatra.bill.module.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.chart.adapter.BillDetailAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView imgBack;
    private TextView titleText;
    private ListView listView;
    /**
     * Static and filled by the starting screen; onActivityResult edits it in place.
     */
    public static ArrayList<BillModel> billList;
    private BillDetailAdapter adapter;
    /**
     * The bill last opened for editing, kept so its row can be replaced on return.
     */
    private BillModel model;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        initHolder();
        bindListeners();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        titleText = (TextView) findViewById(R.id.tvTitle);
        // Old-format models store a type and a name index that BillAdapter turns into a name;
        // newer ones carry the name directly.
        if (billList != null) {
            BillModel model = billList.get(0);
            if (BillAdapter.isOldModel(model)) {
                titleText.setText(BillAdapter.getNameByIndex(model.type, model.nameIndex));
            } else {
                titleText.setText(model.name);
            }
        }
        adapter = new BillDetailAdapter();
        adapter.setData(billList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void bindListeners() {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WriteBillActivity.class);
        model = adapter.getItem(position);
        intent.putExtra("bill", model);
        // 10002 is the request code matched in onActivityResult.
        startActivityForResult(intent, 10002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002) {
            // Set for any result code, including a cancelled edit, so the caller always reloads.
            setResult(RESULT_OK);
            if (model != null) {
                HashMap<String, Object> whereKeyValue = new HashMap<>();
                whereKeyValue.put("_id", model._id);
                List<BillModel> modelList = CommDao.query(whereKeyValue, BillModel.class);
                // When the query finds no row or more than one, the list keeps the old entry.
                if (modelList != null && modelList.size() == 1) {
                    billList.remove(model);
                    // The refreshed bill is appended at the end rather than put back at its old
                    // position.
                    billList.add(modelList.get(0));
                    adapter.setData(billList);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
