/*
 * A stand-alone page that hosts the same ChartMainView the chart tab uses. It adds a back button
 * and the skin-coloured status bar. When a bill edited from here comes back, it refreshes both
 * this chart and the main screen.
 */
package com.quavatra.bill.module.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.chart.ChartMainView;

/**
 * Chart page opened from the bill banner: hosts ChartMainView and gives it a back button.
 */
public class ChartActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView imgBack;
    private ChartMainView chartMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chartMainView = new ChartMainView(this);
        setContentView(chartMainView);
        // module_chart keeps the back button hidden for the chart tab; this page shows it.
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);
        BillMainActivity.setStatusBar(ChartActivity.this, true);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            ChartActivity.this.finish();
        }
    }

    /**
     * 10002 comes back from BillDetailActivity after a bill was edited there, so the figures are
     * recounted, and the bill tab too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002) {
            chartMainView.refresh();
            // Null when no main activity exists; in that case only this page's chart is refreshed.
            if (BillMainActivity._instance != null) {
                BillMainActivity._instance.refresh();
            }
        }
    }
}
