/*
 * Lets the user pick a diary category and hands it back to whichever activity started this one. A
 * DiaryCategoryView is built in code, added to the layout container, then given the edit label and
 * this activity as its choose listener. Choosing a category returns it in the "category" extra
 * with RESULT_OK, and the back icon finishes with RESULT_CANCELED and no data.
 */
package com.beldenia.diary.activity.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.view.DiaryCategoryView;
import com.beldenia.topic.R;

public class ChooseCategoryActivity extends BaseSwipeBackActivity implements View.OnClickListener, DiaryCategoryView.ICategoryListener {

    private TextView edit;

    private DiaryCategoryView categoryView;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_category);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        // The category view must exist before initView runs, because initView passes the edit
        // label to it.
        layout.addView((categoryView = new DiaryCategoryView(this)));
        initView();
        bindListener();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        edit = (TextView) findViewById(R.id.tvEdit);
        categoryView.setManageTextView(edit);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        categoryView.setOnCategoryChooseListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCategoryChoose(DiaryCategoryModel model) {
        Intent intent = new Intent();
        // The key "category" is the same one DiaryListActivity reads its starting category from.
        intent.putExtra("category", model);
        setResult(RESULT_OK, intent);
        finish();
    }
}
