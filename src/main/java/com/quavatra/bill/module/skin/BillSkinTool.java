/*
 * Holds the shared skin folder path, applies or removes a skin through SkinManager, then hands the
 * tab bar of BillMainActivity its resource names again. Also formats byte counts for the skin
 * list.
 */
package com.quavatra.bill.module.skin;

import android.os.Environment;
import android.text.TextUtils;

import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.BillMainActivity;
import com.zhy.changeskin.SkinManager;
import com.zhy.changeskin.callback.ISkinChangingCallback;

import java.io.File;

public class BillSkinTool {

    /**
     * All downloaded packages are stored here, and the adapter builds its file names under this
     * folder.
     */
    public static String mSkinPkgPath = Environment.getExternalStorageDirectory()
            + File.separator + "/quavatra/com.quavatra.bill/skin/";

    public static void changeSkin(String pkgPath, String apkPkgName){
        // Loading a skin needs both a path and a package name; otherwise any applied skin is
        // removed and the tab bar is updated at once.
        if (!TextUtils.isEmpty(pkgPath) && !TextUtils.isEmpty(apkPkgName)) {
            SkinManager.getInstance().changeSkin(pkgPath, apkPkgName, new ISkinChangingCallback() {
                @Override
                public void onError(Exception e) {
                    ToastTool.showToast("换肤失败");
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete() {
                    // On this path the tab bar is only updated after the skin has finished
                    // loading.
                    modifyTabView();
                    ToastTool.showToast("换肤成功");
                }
            });
        } else {
            SkinManager.getInstance().removeAnySkin();
            modifyTabView();
        }
    }

    private static void modifyTabView() {
        // Needs BillMainActivity._instance to be set; passes the tab view its resource names again
        // and redraws it.
        BillMainActivity._instance.tabView.setParameters("tab_backgourd", new String[]{"zhangdan_normal", "tubiao_normal", "faxian_normal", "wode_normal"},
                new String[]{"zhangdan_click", "tubiao_click", "faxian_click", "wode_click"},
                "jiyibi_normal", "jiyibi_click", "tabview_text_normal", "tabview_text_click");
        BillMainActivity._instance.tabView.invalidate();
    }

    /**
     * Binary units, truncated rather than rounded: 1536 bytes gives 1536/1024 = 1KB. 5550080 bytes
     * gives 5420KB, then 5420*100/1024 = 529 hundredths, shown as 5.29MB.
     */
    public static String getPrintSize(long size) {
        if (size < 1024)
            return String.valueOf(size) + "B";
        else
            size = size / 1024;
        if (size < 1024)
            return String.valueOf(size) + "KB";
        else
            size = size * 100 / 1024;
        // size: hundredths of a MB
        if (size < 1024 * 100) {
            // Hundredths below 10 get a leading zero, so 105 prints as 1.05 and not 1.5.
            return String.valueOf((size / 100)) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100)) + "MB";
        } else {
            // For example, 2097152 KB gives 204800 hundredths of a MB, and /1024 gives 200
            // hundredths of a GB, printed as 2.00GB.
            size = size / 1024;
            return String.valueOf((size / 100)) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100)) + "GB";
        }
    }
}
