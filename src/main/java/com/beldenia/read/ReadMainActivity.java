/*
 * Creates the read page view with this activity as its context and sets it as the content view.
 * Only after that does it call initView, so initialization runs on a view that is already the
 * content.
 */
package com.beldenia.read;

import android.os.Bundle;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;

/**
 * Read feed page opened from the "我的" tab's 阅读 row: hosts ReadMainView and starts it.
 */
public class ReadMainActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReadMainView readMainView = new ReadMainView(this);
        setContentView(readMainView);
        readMainView.initView();
    }
}
