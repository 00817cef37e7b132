/*
 * Shows a share panel as a popup at the bottom of the anchor's window and wires up its buttons.
 * For a web page it sends plain text to WeChat, QQ or the system chooser. For a picture it writes
 * the bitmap into a share folder when a target is tapped, then hands the file to a WeChat chat,
 * the WeChat timeline, QQ or the chooser. Every button dismisses the panel before sharing, and the
 * WeChat buttons first pass the WeChat API install check. doRebound is a separate helper that
 * animates a view's children upward with staggered delays.
 */
package com.quavatra.Tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import com.quavatra.Tool.share.QQShareHelper;
import com.quavatra.Tool.share.WeixinShareHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;

import java.io.File;

/**
 * 分享面板: a panel at the bottom of the screen offering WeChat (chat, timeline), QQ and the
 * system's other share targets; and the bounce of the main page's bottom chooser.
 */
public class PopWindowsHelp {

    /**
     * All share pictures go into this one folder, so the file names the callers pick decide
     * whether one picture replaces another.
     */
    private static final String SHARE_DIR = CommonData.ALBUM_PATH + "share_img/";

    /**
     * Shares a web page (its title, a line about it and its address) as text. The image is the
     * page's thumbnail for a WeChat card; the text share does not carry it. The listener, when
     * given, hears the panel close.
     */
    public static void popSharePanel(View anchor, PopupWindow.OnDismissListener onDismissListener,
                                     String url, String title, String content, String imageUrl) {
        final Context context = anchor.getContext();
        // The shared text has three lines: title, content, then url.
        final String text = title + "\n" + content + "\n" + url;
        final PopupWindow pop = createPanel(anchor);
        if (onDismissListener != null) {
            pop.setOnDismissListener(onDismissListener);
        }
        View view = pop.getContentView();
        // The timeline takes pictures only.
        view.findViewById(R.id.shareTimeline).setVisibility(View.GONE);
        // The WeChat text share is aimed at the package; if WeChat passes the API check but cannot
        // take the text, shareText shows its own toast.
        view.findViewById(R.id.shareWeixin).setOnClickListener(v -> {
            pop.dismiss();
            if (isWeixinInstalled()) {
                shareText(context, text, WeixinShareHelper.WX_PACKAGE);
            }
        });
        view.findViewById(R.id.shareQQ).setOnClickListener(v -> {
            pop.dismiss();
            // QQ gets no separate check here, because shareText resolves the intent and shows a
            // toast when QQ cannot take it.
            shareText(context, text, QQShareHelper.QQ_PACKAGE);
        });
        view.findViewById(R.id.shareMore).setOnClickListener(v -> {
            pop.dismiss();
            // With a null package, the text goes through the system chooser instead.
            shareText(context, text, null);
        });
    }

    /**
     * Shares the picture (written to the share folder when it is shared).
     */
    public static void popShareImagePanel(View anchor, Bitmap bitmap) {
        // With overwrite set, the single share_img.png is rewritten on every share, so the latest
        // bitmap is always the one sent.
        popImagePanel(anchor, bitmap, "share_img.png", true);
    }

    /**
     * Shares the picture of the page with this tag, kept as share_img{tag}.png in the share
     * folder; the picture is written there only when that file is not there yet. Callers pass 0
     * for index; the panel does not depend on it.
     */
    public static void popShareImagePanel(View anchor, Bitmap bitmap, int index, String tag) {
        // Without overwrite, a file already saved for this tag is reused, so a new bitmap under an
        // old tag is never written; tag "3" keeps sharing share_img3.png as it was first saved.
        popImagePanel(anchor, bitmap, "share_img" + tag + ".png", false);
    }

    /**
     * Shares the QR code picture, kept as share_img00000000.png in the share folder.
     */
    public static void popShareQRcodeImagePanel(View anchor, Bitmap bitmap) {
        // The same reuse rule applies: the first QR bitmap saved stays in place until the file is
        // removed.
        popImagePanel(anchor, bitmap, "share_img00000000.png", false);
    }

    /**
     * The bitmap is written inside each click handler, only once a target is chosen, so cancelling
     * the panel writes nothing.
     */
    private static void popImagePanel(View anchor, final Bitmap bitmap, final String fileName, final boolean overwrite) {
        final Context context = anchor.getContext();
        final PopupWindow pop = createPanel(anchor);
        View view = pop.getContentView();
        view.findViewById(R.id.shareWeixin).setOnClickListener(v -> {
            pop.dismiss();
            if (isWeixinInstalled()) {
                // A null activity name aims the intent at the WeChat package as a whole; the
                // timeline button below names the timeline screen instead.
                WeixinShareHelper.shareImage(context, imageFile(bitmap, fileName, overwrite), WeixinShareHelper.WX_PACKAGE, null);
            }
        });
        view.findViewById(R.id.shareTimeline).setOnClickListener(v -> {
            pop.dismiss();
            if (isWeixinInstalled()) {
                WeixinShareHelper.shareImage(context, imageFile(bitmap, fileName, overwrite),
                        WeixinShareHelper.WX_PACKAGE, WeixinShareHelper.WX_TIMELINE_ACTIVITY);
            }
        });
        view.findViewById(R.id.shareQQ).setOnClickListener(v -> {
            pop.dismiss();
            // shareImgToQQ takes a path, builds its own intent and shows a toast when QQ is
            // missing.
            QQShareHelper.shareImgToQQ(context, imageFile(bitmap, fileName, overwrite).getAbsolutePath());
        });
        view.findViewById(R.id.shareMore).setOnClickListener(v -> {
            pop.dismiss();
            // direct is false because the chooser is what gets started, and startChooser adds
            // NEW_TASK to the chooser when the context needs it.
            startChooser(context, WeixinShareHelper.imageIntent(context, imageFile(bitmap, fileName, overwrite), false));
        });
    }

    private static PopupWindow createPanel(View anchor) {
        // The view is inflated without a parent, so the root's layout params are dropped and the
        // popup's MATCH_PARENT width and WRAP_CONTENT height apply instead.
        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.view_base_share_panel, null);
        // The last argument makes the popup focusable, so it receives key events such as Back.
        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable lets touches outside the popup and the Back key
        // dismiss it.
        pop.setBackgroundDrawable(new ColorDrawable(0));
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation);
        view.findViewById(R.id.shareCancel).setOnClickListener(v -> pop.dismiss());
        // The popup is shown before the callers wire up their buttons; they set the listeners on
        // the same content view right after this returns.
        pop.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        return pop;
    }

    private static File imageFile(Bitmap bitmap, String fileName, boolean overwrite) {
        File file = new File(SHARE_DIR, fileName);
        // overwrite forces a fresh write; otherwise an existing file is reused as it is.
        if (overwrite || !file.exists()) {
            DisplayUtil.writeBitmap(SHARE_DIR, fileName, bitmap);
        }
        return file;
    }

    private static boolean isWeixinInstalled() {
        // Install status comes from the WeChat API rather than the package manager; when it says
        // no, a toast is shown and false is returned.
        if (!BaseApplication.weixinApi.isWXAppInstalled()) {
            ToastTool.showToast("请先安装微信！");
            return false;
        }
        return true;
    }

    /**
     * Shares the text with the app of this package (a toast when it is not installed), or through
     * the system's chooser when there is no package.
     */
    private static void shareText(Context context, String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (packageName == null) {
            startChooser(context, intent);
            return;
        }
        intent.setPackage(packageName);
        // Resolving first means that an app that is absent, or has no screen for text shares, gets
        // a toast instead of an ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // Only the QQ package gets the QQ message; every other package gets the WeChat
            // message.
            ToastTool.showToast(QQShareHelper.QQ_PACKAGE.equals(packageName) ? "请先安装QQ！" : "请先安装微信！");
            return;
        }
        context.startActivity(intent);
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.base_view_share_title));
        // An activity started from a non-Activity context needs NEW_TASK, so the chooser gets that
        // flag in that case.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Lets the children of the view rise into place one after the other with a small overshoot.
     */
    public static void doRebound(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The delay grows by 80ms per child, so the fourth child (i = 3) starts 240ms
                // after the first.
                rise(group.getChildAt(i), i * 80L);
            }
        } else {
            rise(view, 0);
        }
    }

    private static void rise(View view, long delay) {
        // Each view starts 200dp below its place and slides up over 500ms; the overshoot tension
        // of 1.5 carries it a little past its spot before it settles back.
        TranslateAnimation animation = new TranslateAnimation(0, 0, DisplayUtil.dip2px(200), 0);
        animation.setDuration(500);
        animation.setStartOffset(delay);
        animation.setInterpolator(new OvershootInterpolator(1.5f));
        view.startAnimation(animation);
    }
}
