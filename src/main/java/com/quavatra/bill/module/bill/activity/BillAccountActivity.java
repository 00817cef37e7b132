/*
 * Screen that shows a BillAccountMainView as its whole content, with a back button that closes it.
 * The view is built in code and set as the content before findViewById looks up imgBack inside it.
 * The status bar is styled through BillMainActivity.setStatusBar. Each onResume calls
 * refreshAccount on the view, so its account data reloads whenever the screen returns to the
 * foreground.
 */
package com.quavatra.bill.module.bill.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.activity.view.BillAccountMainView;

public class BillAccountActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView imgBack;
    private BillAccountMainView billAccountMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billAccountMainView = new BillAccountMainView(this);
        setContentView(billAccountMainView);
        initView();
        bindListener();
        BillMainActivity.setStatusBar(BillAccountActivity.this, true);
    }

    private void initView() {
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
    }


    private void bindListener() {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            BillAccountActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is created in onCreate, which runs before the first onResume.
        if (billAccountMainView != null)
            billAccountMainView.refreshAccount();
    }
}
