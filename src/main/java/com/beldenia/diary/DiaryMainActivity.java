/*
 * Activity whose whole content is a DiaryMainView built in code, with no layout resource;
 * swipe-back comes from its base class.
 */
package com.beldenia.diary;

import android.os.Bundle;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;

/**
 * Diary home page opened from the "我的" tab's 日记 row: hosts DiaryMainView.
 */
public class DiaryMainActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new DiaryMainView(this));
    }
}
