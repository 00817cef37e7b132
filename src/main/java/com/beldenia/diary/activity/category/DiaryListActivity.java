package com.beldenia.diary.activity.category;

import android.os.Bundle;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.topic.R;

public class DiaryListActivity extends BaseSwipeBackActivity {

    private DiaryCategoryModel categoryModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the category from the "category" extra and lists it. The field stays null when the
        // starting intent has no such extra, and the current category is listed.
        categoryModel = (DiaryCategoryModel) getIntent().getSerializableExtra("category");
        if (categoryModel != null) {
            DiaryCategoryManagerCenter.changeCategory(categoryModel);
        }
        setContentView(R.layout.module_diary);
    }
}
