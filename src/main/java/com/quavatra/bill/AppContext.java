/*
 * Application start-up. It records the instance, the launch time split into year, month and day,
 * the screen size and the app version in shared statics. It then creates the album folder and
 * starts image loading, skins, the cloud store and the WeChat API, and loads the stored ledger
 * last. The statics are filled before any service starts, so the services and screens that follow
 * can read them.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.avos.avoscloud.AVOSCloud;
import com.beldenia.bill.diandi.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.common.ThirdPartLogin;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.changeskin.SkinManager;

import java.io.File;
import java.util.Calendar;

/**
 * The Application: fills the shared statics and starts the services every screen uses. The
 * database and the stored settings open on first use.
 */
public class AppContext extends BaseApplication {

    private static final String AVOS_APP_ID = "YOUR_AVOS_APP_ID";
    private static final String AVOS_APP_KEY = "YOUR_AVOS_APP_KEY";

    /**
     * Set in onCreate; null before the application has been created.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = this;

        // Read once here, at launch; currentMonth is Calendar's zero-based month, so 0 means
        // January.
        calendar = Calendar.getInstance();
        currentTimeMillis = calendar.getTimeInMillis();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CommonData.screenWidth = metrics.widthPixels;
        CommonData.screenHeight = metrics.heightPixels;
        // If the package lookup fails, the stack trace is printed, LOCAL_VERSION keeps its
        // previous value and start-up carries on.
        try {
            CommonData.LOCAL_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The daily quote writes its downloads straight into this folder, which nothing else makes.
        new File(CommonData.ALBUM_PATH).mkdirs();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        SkinManager.getInstance().init(this);
        initAVOSCloud(this);

        // The API object is created with the WeChat app id and then registered under that same id
        // before any screen can use it.
        weixinApi = WXAPIFactory.createWXAPI(this, WXEntryActivity.WEIXIN_APP_ID);
        weixinApi.registerApp(WXEntryActivity.WEIXIN_APP_ID);

        // The ledger chosen last time; BillMainView reads it when it is built.
        AccountManagerCenter.initAccount();
    }

    @Override
    public void popLoginDialog(Activity activity, ILoginListener listener) {
        // Answers the base class's login request with the shared third-party login dialog, the
        // same one SettingMainView opens.
        ThirdPartLogin.showLoginDialog(activity, listener);
    }

    /**
     * (Re)starts the cloud store; also called after the remote config stores avoscloud_server_api.
     */
    public static void initAVOSCloud(Context context) {
        // Static so it can be re-run without an instance; every call initializes with the same id
        // and key.
        AVOSCloud.initialize(context, AVOS_APP_ID, AVOS_APP_KEY);
    }
}
