/*
 * Lists the category budgets of a UserSettingModel and lets the user reorder them by dragging and
 * add new ones. toActivity stores the model in a static field before starting the screen for a
 * result. The screen then works directly on that model's list, so reordering and additions change
 * the caller's object. Adding goes through AddBudgetClassifyActivity with a null bean. On
 * RESULT_OK, the bean left in that activity's static field is either inserted at the top or, if
 * already present, has its row refreshed. An empty list shows the no-data text instead of the
 * header text.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.adapter.ClassifyBudgetAdapter;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

public class BudgetClassifyActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Request code used both for starting this screen from toActivity and by
     * AddBudgetClassifyActivity when it is started from here.
     */
    public static final int REQUEST_CODE = 10005;
    
    private ImageView imgBack;
    private RecyclerView recyclerView;
    private TextView addClassify, noData, text;

    private ClassifyBudgetAdapter adapter;
    /**
     * Must be set by toActivity before onCreate runs, since initData reads settings.list without a
     * null check.
     */
    private static UserSettingModel settings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_classify);
        initViews();
        initData();
        bindListener();


    }

    private void initViews() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        noData = (TextView) findViewById(R.id.text_no_data);
        text = (TextView) findViewById(R.id.text);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        addClassify = (TextView) findViewById(R.id.addClassify);


    }

    private void initData() {
        if (settings.list.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter = new ClassifyBudgetAdapter(settings.list));
        // The callback forwards each drag step to the adapter's itemMove, which reorders the same
        // list held in settings.
        ItemDragCallback callback = new ItemDragCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
    }

    /**
     * Applies the same visibility rule as the start of initData. It is re-run after an insert so
     * that the empty-state text hides once the first budget appears.
     */
    private void refreshTitle(){
        if (settings.list.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        addClassify.setOnClickListener(this);
    }

    public static void toActivity(Activity activity, UserSettingModel settings){
        Intent intent = new Intent(activity, BudgetClassifyActivity.class);
        BudgetClassifyActivity.settings = settings;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();

        } else if (v == addClassify) {
            AddBudgetClassifyActivity.toActivity(BudgetClassifyActivity.this, null);
        }
    }

    public class ItemDragCallback extends ItemTouchHelper.Callback {
        private ClassifyBudgetAdapter mAdapter;

        public ItemDragCallback(ClassifyBudgetAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            mAdapter.itemMove(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView parent, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, parent, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (dX != 0 && dY != 0 || isCurrentlyActive) {
                ClassifyBudgetAdapter adapter = (ClassifyBudgetAdapter) parent.getAdapter();
            }
        }

        // Drag in all four directions, no swipe
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT
                    | ItemTouchHelper.RIGHT, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            UserSettingModel.BudgetClassifyBean bean = AddBudgetClassifyActivity.bean;
            // contains uses the bean's equals. A bean passed in for editing is changed in place,
            // so the same object is found and only its row is refreshed. A bean created for a new
            // budget is not found, so it is inserted at position 0 and reported as one inserted
            // item.
            if (!settings.list.contains(bean)){
                settings.list.add(0, bean);
                refreshTitle();
                adapter.notifyItemRangeInserted(0, 1);
            } else{
                int index = settings.list.indexOf(bean);
                adapter.notifyItemRangeChanged(index, 1);
            }
        }
    }


}
