/*
 * Builds the image share intent through WeixinShareHelper, narrows it to QQ's package, and starts
 * it only when some QQ activity resolves it; otherwise a toast is shown.
 */
package com.quavatra.Tool.share;

import android.content.Context;
import android.content.Intent;

import com.quavatra.base.util.ToastTool;

import java.io.File;

/**
 * QQ分享: hands a picture to QQ through the system share intent.
 */
public class QQShareHelper {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * Shares the picture file with QQ; when QQ is not installed only a toast is shown.
     */
    public static void shareImgToQQ(Context context, String filePath) {
        Intent intent = WeixinShareHelper.imageIntent(context, new File(filePath), true);
        intent.setPackage(QQ_PACKAGE);
        // Resolving first keeps a missing QQ from throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            ToastTool.showToast("请先安装QQ！");
            return;
        }
        context.startActivity(intent);
    }
}
