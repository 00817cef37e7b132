/*
 * Shows the settings "about" screen, where a back arrow closes it and three pressable rows open
 * either the app-info screen or a web page in WebH5Activity. Each row gets a pressed-state
 * background and shares this activity as its click listener. onClick tells the rows apart by
 * comparing the clicked view with the stored fields.
 */
package com.quavatra.bill.module.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.bill.R;

public class AboutActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;
    private LinearLayout layoutAgreement;
    private LinearLayout layoutPrivacy;
    private LinearLayout layoutAppInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        imgBack = findViewById(R.id.imgBack);
        // The back arrow uses its own lambda rather than onClick, so onClick only ever receives
        // the three rows.
        imgBack.setOnClickListener(v -> finish());

        initHolder();
    }


    private void initHolder() {
        //服务协议
        layoutAgreement = (LinearLayout) findViewById(R.id.layout_user_agreement);
        // Passes white and a light grey to SelectorHelp.newSeletor for the row background; the
        // same pair is used for all three rows.
        layoutAgreement.setBackground(SelectorHelp.newSeletor(0xFFFFFFFF, 0xFFF2F2F2));
        layoutAgreement.setOnClickListener(this);

        //隐私协议
        layoutPrivacy = (LinearLayout) findViewById(R.id.layout_privacy);
        layoutPrivacy.setBackground(SelectorHelp.newSeletor(0xFFFFFFFF, 0xFFF2F2F2));
        layoutPrivacy.setOnClickListener(this);

        //关于APP
        layoutAppInfo = (LinearLayout) findViewById(R.id.layout_app_info);
        layoutAppInfo.setBackground(SelectorHelp.newSeletor(0xFFFFFFFF, 0xFFF2F2F2));
        layoutAppInfo.setOnClickListener(this);
    }

    /**
     * Only the three rows are registered with this listener, so the final else branch is reached
     * for the privacy row.
     */
    @Override
    public void onClick(View v) {
        //关于APP
        if(v == layoutAppInfo){
            Intent intent = new Intent(AboutActivity.this,AppInfoActivity.class);
            startActivity(intent);
        }
        //服务协议
        else if(v == layoutAgreement)
        {
            Intent intent = new Intent(this,WebH5Activity.class);
            // The title extra is passed empty for both web pages.
            intent.putExtra("title", "");
            // The address is a fixed prefix plus the running app's package name, so each package
            // loads its own agreement.html.
            intent.putExtra("url", "http://conf.app-config.example/app/android/com.yima.dayima/xbwl/" + getPackageName() +"/agreement.html");
            startActivity(intent);
        }
        //隐私协议
        else
        {
            Intent intent = new Intent(this,WebH5Activity.class);
            intent.putExtra("title", "");
            // Built the same way as the agreement address but ends in privacy.html.
            intent.putExtra("url", "http://conf.app-config.example/app/android/com.yima.dayima/xbwl/" + getPackageName() +"/privacy.html");
            startActivity(intent);
        }
    }
}
