/*
 * Puts the static state shared by the settings, sync and VIP tests back to one start point, so
 * each test begins alike whatever ran earlier in the same JVM. reset is meant to run in a test's
 * setup, before any screen is built, and ends by calling clearSettingsCache.
 */
package com.quavatra.bill.module.settings;

import com.avos.avoscloud.AVOSCloud;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.account.UserSettings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A clean start for the settings, sync and VIP tests (not a test itself). */
public class SettingsKit {

    /** An empty cloud store, no user, no pending upload, the default ledger, no cached settings. */
    public static void reset() throws Exception {
        // Both screens are held in static fields, so without this a screen built by an earlier
        // test would still be reachable from the next one.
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
        // The field is private and static, so it is reached by reflection and set with a null
        // target; renaming it in UserSettings makes this throw NoSuchFieldException and fails
        // every test that calls reset.
        Field f = UserSettings.class.getDeclaredField("userSettingModel");
        f.setAccessible(true);
        f.set(null, null);
    }
}
