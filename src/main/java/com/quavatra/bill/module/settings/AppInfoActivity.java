/*
 * Shows the app's version name and a rounded launcher icon, with a back arrow that finishes the
 * activity. getAppVersionName is public and static, so other code can read the version without
 * opening this screen.
 */
package com.quavatra.bill.module.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.bill.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 关于APP
 */
public class AppInfoActivity extends BaseSwipeBackActivity {

    private TextView version;
    private ImageView imgBack;
    private ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfoActivity.this.finish();
            }
        });

        // Runs after setContentView because findViewById needs the inflated layout.
        initHolder();
    }

    private void initHolder() {


        imgBack = (ImageView) findViewById(R.id.imgBack);

        version = (TextView) findViewById(R.id.version);
        // A version name of "1.2.0" gives "版本号:V1.2.0"; if the lookup fails the label reads just
        // "版本号:V".
        version.setText("版本号:V"+getAppVersionName(AppInfoActivity.this));


        logo = (ImageView) findViewById(R.id.logo);
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_launcher, logo, new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(5))) // rounded
                .cacheOnDisk(true).build());
    }

    /**
     * 获取APP版本号
     */
    public static String getAppVersionName(Context context) {
        // Starts empty so a failed lookup returns "" instead of null.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            // Flags 0 ask only for basic package info about this app's own package; any exception
            // is caught below.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty version name is reported as "".
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
