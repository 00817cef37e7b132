/*
 * Lists diary categories by adding a DiaryCategoryView into the screen's layout container and
 * handing that view the edit TextView to control through setManageTextView; the back button just
 * finishes the screen.
 */
package com.beldenia.diary.category;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.beldenia.diary.view.DiaryCategoryView;
import com.beldenia.topic.R;

/**
 * 日记账本分类显示类
 */
public class CategoryActivity extends BaseSwipeBackActivity implements View.OnClickListener{

    private ImageView imgBack;
    
    private DiaryCategoryView categoryView;
    
    private TextView edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_category);
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        // Created in code before initView runs, since initView passes it the edit TextView.
        categoryView = new DiaryCategoryView(this);
        layout.addView(categoryView);
        
        initView();
        bindListener();
    }

    
    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        edit = (TextView) findViewById(R.id.tvEdit);
        categoryView.setManageTextView(edit);
    }
    
    private void bindListener()
    {
        imgBack.setOnClickListener(this);
    }
    
    

    @Override
    public void onClick(View v) {
        if (v == imgBack)
        {
            finish();
        }
    }
    
    

    @Override
    protected void onResume() {
        super.onResume();
    }
}
