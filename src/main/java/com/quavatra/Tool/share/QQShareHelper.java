package com.quavatra.Tool.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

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
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(QQ_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            ToastTool.showToast("请先安装QQ！");
            return;
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
