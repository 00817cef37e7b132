/*
 * Hosts the shop page by adding an FXingShopView to layoutShop and letting that view wire the
 * search text and the right-hand menu icon. The activity handles only the back icon itself. The
 * analytics agent gets an event on creation and is told of each resume and pause.
 */
package com.quavatra.bill.module.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.ui.FXingShopView;
import com.umeng.analytics.MobclickAgent;

public class ShoppingActivity extends BaseSwipeBackActivity {

    private ImageView imgBack, imgMenu;
    private TextView tvSearch;
    private FrameLayout layoutShop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);
        initHolder();
        initData();
        bindListener();
        MobclickAgent.onEvent(this, "shopping_main");
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvSearch = (TextView) findViewById(R.id.tvSearch);

        imgMenu = (ImageView) findViewById(R.id.imgRight);
        layoutShop = (FrameLayout) findViewById(R.id.layoutShop);
    }

    private void initData() {
        // The view receives tvSearch and imgMenu before it is added, so their clicks open the
        // search screen and toggle the category panel.
        final FXingShopView shopView = new FXingShopView(this);
        shopView.doSearch(tvSearch);
        shopView.doCategory(imgMenu);
        layoutShop.addView(shopView);
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The back icon behaves like the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
