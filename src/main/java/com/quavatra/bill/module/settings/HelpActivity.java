/*
 * Shows a fixed help layout; its only behaviour is the back arrow, which onClick turns into
 * finish().
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

public class HelpActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initHolder();
        bindListener();
    }


    private void initHolder() {
        imgBack = findViewById(R.id.imgBack);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            this.finish();
        }
    }

}
