/*
 * Shares image files with WeChat or other apps through ACTION_SEND. imageIntent builds the intent
 * with a uri the receiver can read, and shareImage narrows it to a package or to one screen of
 * that package and starts it. sendImgToWeiXin first saves a bitmap to the share folder and then
 * hands it to shareImage. A missing target ends in a toast rather than a crash.
 */
package com.quavatra.Tool.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ToastTool;

import java.io.File;

/**
 * 微信分享: hands pictures to WeChat through the system share intent, after asking the WeChat API
 * whether WeChat is installed.
 */
public class WeixinShareHelper {

    public static final String WX_PACKAGE = "com.tencent.mm";
    /**
     * This is the screen inside the WeChat package that takes timeline shares; shareImage sets it
     * as the intent's explicit class.
     */
    public static final String WX_TIMELINE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    /**
     * Sends the bitmap to WeChat: scene 0 to a chat, 1 to the timeline (朋友圈).
     */
    public static void sendImgToWeiXin(View v, int scene, Bitmap bmp) {
        if (!BaseApplication.weixinApi.isWXAppInstalled()) {
            ToastTool.showToast("请先安装微信！");
            return;
        }
        // This is the same share folder PopWindowsHelp uses, but under its own file name, which
        // every call rewrites.
        String dir = CommonData.ALBUM_PATH + "share_img/";
        DisplayUtil.writeBitmap(dir, "share_weixin.png", bmp);
        // Any scene other than 1 goes to the WeChat package as a whole, which offers the chat
        // share.
        shareImage(v.getContext(), new File(dir, "share_weixin.png"), WX_PACKAGE,
                scene == 1 ? WX_TIMELINE_ACTIVITY : null);
    }

    /**
     * Shares the picture file with the given app; with an activity name, straight to that screen
     * of it. A toast tells when the app is not there.
     */
    public static void shareImage(Context context, File file, String packageName, String activityName) {
        Intent intent = imageIntent(context, file, true);
        if (activityName != null) {
            // setClassName makes the intent explicit, so only that one screen can take it.
            intent.setClassName(packageName, activityName);
        } else {
            intent.setPackage(packageName);
        }
        try {
            // The intent is started directly, so a missing package or screen throws, and the throw
            // is caught below.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastTool.showToast(WX_PACKAGE.equals(packageName) ? "请先安装微信！" : "没有可以分享的应用");
        }
    }

    /**
     * An image/* share of the file: on N and later a FileProvider uri the receiver may read, before
     * that a file uri. Started straight from the context (not through a chooser), it takes a new
     * task when that context is not an Activity.
     */
    public static Intent imageIntent(Context context, File file, boolean direct) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the FileProvider the app declares, and the file must lie
            // under a path that provider exposes, or getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // When the intent goes through a chooser (direct false), NEW_TASK is left to the chooser;
        // a direct start from an Application context gets the flag here.
        if (direct && !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
