package com.quavatra.bill.module.settings;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.discovery.DiscoveryKit;
import com.quavatra.bill.module.settings.account.UserSettings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test data and waiting for the settings, sync and VIP tests (not a test itself). */
public class SettingsKit {

    /** An empty cloud store, no user, no pending upload, the default ledger, no cached settings. */
    public static void reset() throws Exception {
        BillMainActivity._instance = null;
        BillMainView.instance = null;
        BillUserCenter.getInstance().doLogout();
        AVOSCloud.reset();
        BillUserCenterHelper.uploading = false;
        AccountManagerCenter.changeAccount(null);
        // as SplashActivity sets it at launch
        CommonData.PACKAGENAME = RuntimeEnvironment.getApplication().getPackageName();
        clearSettingsCache();
    }

    /** Drops the cached UserSettingModel, so the next read loads the stored one. */
    public static void clearSettingsCache() throws Exception {
        Field f = UserSettings.class.getDeclaredField("userSettingModel");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static AVUser login(String uid) throws Exception {
        AVUser.loginWithAuthData("qq", uid, (user, e) -> { });
        return AVUser.getCurrentUser();
    }

    public static BillModel bill(long time, int type, float value, String name, AccountModel account,
                                 boolean uploaded, String objectId) {
        BillModel b = new BillModel();
        b.time = time;
        b.type = type;
        b.value = value;
        b.name = name;
        b.picIndex = 1;
        b.account = account;
        b.hasUpLoaded = uploaded;
        b.objectId = objectId;
        CommDao.createOrUpdateModel(b);
        return b;
    }

    public static AccountModel account(String name) {
        AccountModel a = new AccountModel();
        a.name = name;
        CommDao.createOrUpdateModel(a);
        return a;
    }

    /** Runs the main looper until cond holds (work on other threads posts back to it), at most 10 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        DiscoveryKit.waitFor(cond);
    }
}
