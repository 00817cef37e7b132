/*
 * Shows a shareable card with the user's avatar, nickname and two counters, then snapshots that
 * card to share it. For the timeline, QQ and download actions, the card's drawing cache is
 * captured and written by saveBitmap to one fixed JPEG file, and the file is shared or its path is
 * reported. The chat-share action sends the snapshot bitmap directly and writes no file.
 * saveBitmap returns the file path, or null on an I/O error, and the callers skip sharing when it
 * returns null.
 */
package com.quavatra.bill.module.settings.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.share.QQShareHelper;
import com.quavatra.Tool.share.WeixinShareHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowSignInActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private RelativeLayout content_layout;
    private ImageView imgBack;
    private LinearLayout layoutQQ;
    private LinearLayout layoutDownload;
    private LinearLayout layoutWeixin;
    private LinearLayout layoutWeixinTimeLine;

    private ImageView usericon;
    private TextView username;

    /**
     * Every save writes the same PIC_PATH + FILENAME file, so each snapshot replaces the previous
     * one.
     */
    public static String PIC_PATH = CommonData.ALBUM_PATH + "pic/";
    private static String FILENAME = "barcode.jpg";
    /**
     * Both counters are read only once, in initHolder, so they must be assigned before this
     * activity is created to show current values.
     */
    public static int countOfSignIn = 0;
    public static long countOfBill = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sign_in);

        initHolder();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        content_layout = (RelativeLayout) findViewById(R.id.content_layout);

        layoutQQ = (LinearLayout) findViewById(R.id.layoutQQ);
        // All four share rows get the same pressed-state selector from SelectorHelp.
        layoutQQ.setBackgroundDrawable(SelectorHelp.newSeletor(0, 0xffe0e0e0));

        layoutDownload = (LinearLayout) findViewById(R.id.layoutDownload);
        layoutDownload.setBackgroundDrawable(SelectorHelp.newSeletor(0, 0xffe0e0e0));

        layoutWeixin = (LinearLayout) findViewById(R.id.layoutWx);
        layoutWeixin.setBackgroundDrawable(SelectorHelp.newSeletor(0, 0xffe0e0e0));

        layoutWeixinTimeLine = (LinearLayout) findViewById(R.id.layoutWxPyq);
        layoutWeixinTimeLine.setBackgroundDrawable(SelectorHelp.newSeletor(0, 0xffe0e0e0));

        TextView text1 = (TextView) findViewById(R.id.text1);
        // Concatenating with "" turns the number into text, e.g. 12 becomes "12".
        text1.setText(countOfSignIn + "");

        TextView text3 = (TextView) findViewById(R.id.text3);
        text3.setText(countOfBill + "");

        usericon = (ImageView) findViewById(R.id.usericon);
        username = (TextView) findViewById(R.id.username);

        // The default drawable id and the nickname text are fallbacks passed to BillUserCenter for
        // the current user.
        String userIconUrl = BillUserCenter.getInstance().getUserIconUrl(AVUser.getCurrentUser(), R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(userIconUrl, usericon, ImageOption.getRoundOptions());

        String userNickName = BillUserCenter.getInstance().getUserNickName(AVUser.getCurrentUser(), "女生记账");
        username.setText(userNickName);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        layoutQQ.setOnClickListener(this);
        layoutDownload.setOnClickListener(this);
        layoutWeixin.setOnClickListener(this);
        layoutWeixinTimeLine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == layoutWeixinTimeLine) {
            // Each action builds the cache, reads the bitmap and destroys the cache, so every
            // click captures the card as it looks now.
            content_layout.buildDrawingCache();
            if (saveBitmap(content_layout.getDrawingCache()) == null) {
                ToastTool.showToast("图片保存失败");
            } else {
                // The share gets a new File for the fixed path that saveBitmap has just written,
                // not the path string it returned.
                sendImgToWeiXinLine(this, new File(PIC_PATH, FILENAME));
            }
            content_layout.destroyDrawingCache();
        } else if (v == layoutDownload) {
            content_layout.buildDrawingCache();
            // On success the toast shows the full saved path.
            ToastTool.showToast(saveBitmap(content_layout.getDrawingCache()) == null ? "图片保存失败" : "图片已经保存至：" + PIC_PATH + FILENAME);
            content_layout.destroyDrawingCache();
        } else if (v == layoutQQ) {
            content_layout.buildDrawingCache();
            if (saveBitmap(content_layout.getDrawingCache()) == null) {
                ToastTool.showToast("图片保存失败");
            } else {
                // QQ receives the saved file's path as a string.
                QQShareHelper.shareImgToQQ(this, PIC_PATH + FILENAME);
            }
            content_layout.destroyDrawingCache();
        } else if (v == layoutWeixin) {
            content_layout.buildDrawingCache();
            // This action passes the bitmap itself, so no file is written for it.
            WeixinShareHelper.sendImgToWeiXin(content_layout, 0, content_layout.getDrawingCache());
            content_layout.destroyDrawingCache();
        }
    }



    /**
     * 保存bitmap到本地，返回文件路径，失败时返回null
     */
    public String saveBitmap(Bitmap mBitmap) {

        // filePic also serves as the success flag: either catch block sets it to null, and the
        // method then returns null.
        File filePic = null;

        File dir = new File(PIC_PATH);
        // mkdirs creates every missing folder along PIC_PATH.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filePic = new File(PIC_PATH, FILENAME);

        try {
            // If the file already exists createNewFile returns false, and FileOutputStream then
            // truncates and overwrites it.
            filePic.createNewFile();
            // try-with-resources closes the stream even if compress throws. Quality 100 keeps the
            // JPEG at maximum quality.
            try (FileOutputStream fos = new FileOutputStream(filePic)) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
            //刷新相册
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(filePic);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            filePic = null;
        } catch (IOException e) {
            e.printStackTrace();
            filePic = null;
        }

        if (filePic != null) {
            return filePic.getAbsolutePath();
        } else {
            return null;
        }
    }


    /**
     * 发送图片到微信朋友圈并打开
     *
     * @param context
     * @param img     图片文件，只发送第一张
     */
    public static void sendImgToWeiXinLine(Context context, File... img) {
        // If the app is missing, a toast is shown and the method returns before any share call is
        // made.
        if (!BaseApplication.weixinApi.isWXAppInstalled()) {
            ToastTool.showToast("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }

        final String WXPACKAGE = "com.tencent.mm";
        final String WXACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
        // The explicit package and activity names send the share straight to the timeline screen.
        // img[0] must exist.
        WeixinShareHelper.shareImage(context, img[0], WXPACKAGE, WXACTIVITY);
    }
}
