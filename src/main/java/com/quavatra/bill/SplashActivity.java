/*
 * Splash screen that reads app meta-data, refreshes a remote per-version config, and then either
 * shows a splash ad or goes straight to the main bill view. showMainView runs checkChannel, which
 * resets the stored config keys and fetches new ones on a ThreadPool thread. It then runs showAd,
 * which decides using check_info as read in onCreate, the value left by an earlier launch. The ad
 * callback, onResume and onActivityResult all lead into showBill, and isClick holds back that
 * switch while the user is away on a clicked ad. showBill may also queue a rating dialog, based on
 * the stored first_load_app time.
 */
package com.quavatra.bill;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.addam.AdHelper;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.HttpClientHelper;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.Tools;
import com.quavatra.base.view.RedPacketsDialog;
import com.quavatra.bill.module.skin.SkinActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends com.quavatra.bill.BillMainActivity {


   /**
    * The rating dialog currently held, if any; showPraiseDialog dismisses it before building a new
    * one, so only one is kept.
    */
   private Dialog noticeDialog;
    /**
     * Set when the splash ad reports a click. While true, later ad callbacks do not open the bill
     * view; onResume clears it and opens the view when the user returns.
     */
    private boolean isClick = false;
    /**
     * Snapshot of the stored check_info key; when it is empty or null, showAd skips the splash ad.
     */
    private String check_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and before checkChannel clears the stored key, so the field
        // holds what an earlier launch's config fetch saved; if nothing was saved, no splash ad is
        // shown.
        check_info = RhythmUtil.getValue("check_info");
        super.onCreate(savedInstanceState);

        isClick = false;


        CommonData.userAgent = Tools.getUserAgent(this);
        // The first_load_app key holds a launch time in milliseconds. If it has no value, this
        // launch is marked as the first and the current time is stored.
        if (TextUtils.isEmpty(RhythmUtil.getValue("first_load_app"))) {
            CommonData.ISFIRST_OPEN = true;
            RhythmUtil.saveValue("first_load_app", System.currentTimeMillis() + "");
        } else {
            CommonData.ISFIRST_OPEN = false;
        }


    }


    private void showBill() {
        // Calls the parent's showMainView directly, because this class overrides it to run
        // checkChannel and showAd, and calling the override would start the splash flow again.
        super.showMainView();
        String time = RhythmUtil.getValue("first_load_app");
        if (!TextUtils.isEmpty(time)) {
            long firstLoadTime = Long.parseLong(time);
            long now = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A stored time 25 hours back passes and
            // the dialog is queued 15,000 ms later; one 23 hours back does not.
            if (now - firstLoadTime >= 24 * 60 * 60 * 1000)
                AppContext.runOnUiThreadDelay(() -> {
                    showPraiseDialog();
                }, 15 * 1000);
        }

        SkinActivity.showSkinUpdateDialog(this);

    }

    private void showPraiseDialog() {


        // Overwrites the stored first-load value before the dialog appears, so the one-day check
        // in showBill compares against this new value from now on instead of the first launch
        // time.
        RhythmUtil.saveValue("first_load_app", "4102329599000");
        // Drops any earlier dialog so two rating dialogs never stack.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(this, R.style.MyDialog);// 创建Dialog并设置样式主题
        noticeDialog.setContentView(R.layout.view_praise_dialog);

        TextView tvNoticeOk = (TextView) noticeDialog
                .findViewById(R.id.tvNoticeOk);

        TextView tvNoticeCancel = (TextView) noticeDialog
                .findViewById(R.id.tvNoticeCancel);


        tvNoticeCancel.setOnClickListener(v -> {
            noticeDialog.dismiss();
        });

        // Opens the store page for CommonData.PACKAGENAME, which checkChannel fills from the
        // package info.
        tvNoticeOk.setOnClickListener(new NoDoubleViewClickListener() {


            @Override
            public void onNoDoubleClick(View v) {


                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + CommonData.PACKAGENAME));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastTool.showToast("您的手机上没有安装Android应用市场");
                    e.printStackTrace();
                }
                noticeDialog.dismiss();
            }
        });
        noticeDialog.setCancelable(true);

        // The dialog is shown 15 s after showBill, so the activity may be finishing by then;
        // showing a dialog on a finishing activity would fail.
        if (!isFinishing())
            noticeDialog.show();


    }

    /**
     * Shows the red-packet dialog only when the red_pocket key holds a non-empty value.
     */
    private void openRedPocket() {
        String count = RhythmUtil.getValue("red_pocket");
        if (!TextUtils.isEmpty(count)) {
            RedPacketsDialog.show(this, "drawable://2131231190", "");
        }
    }


    /**
     * Loads channel and app key from manifest meta-data and clears the five channel keys. It then
     * fetches the remote config list for this package and version on a pool thread and stores the
     * values of the matching entry.
     */
    private void checkChannel() {

        {
            try {
                // GET_META_DATA is needed for info.metaData to be filled.
                ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                CommonData.channelId = info.metaData.getString("UMENG_CHANNEL");
                CommonData.UM_APPKEY = info.metaData.getString("UMENG_APPKEY");
                CommonData.PACKAGENAME = info.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Fallback package name for the store link when the package lookup fails.
                CommonData.PACKAGENAME = "com.quavatra.girlscalendar";
            }
            // Cleared before the fetch, so if the fetch fails or no entry matches, these keys stay
            // empty and the next launch's onCreate reads an empty check_info and shows no splash
            // ad.
            RhythmUtil.saveValue("check_info", "");
            RhythmUtil.saveValue("gdt_channel", "");
            RhythmUtil.saveValue("gdt_banner_channel", "");
            RhythmUtil.saveValue("tou_channel", "");
            RhythmUtil.saveValue("tou_banner_channel", "");
            ThreadPool.execute(() -> {
                String url = null;
                try {
                    // The path ends in check_<versionName>.txt, so each app version reads its own
                    // file.
                    url = "https://conf.app-config.example/app/android/com.yima.dayima/xbwl/"
                            + getPackageName() + "/check_"
                            + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                            + ".txt";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //创建HttpGet对象
                HttpGet httpGet = new HttpGet(url);

                //创建HttpClient对象
                HttpClient client = HttpClientHelper.getHttpClient();

                try {
                    //调用HttpClient对象的execute 发送请求，获取服务器返回的内容
                    String result = EntityUtils.toString(client.execute(httpGet).getEntity(), "utf-8");
                    // Expects a JSON array of entries, each with version and channel strings;
                    // getString throws if either is missing, which ends the whole loop through the
                    // catch below.
                    JSONArray jsonArray = new JSONArray(result);
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String versionName = jsonObject.getString("version");
                        String channels = jsonObject.getString("channel");
                        // Only the first entry whose version equals CommonData.LOCAL_VERSION is
                        // applied; the break at the end of this block stops the loop.
                        if(CommonData.LOCAL_VERSION.equals(versionName)){
                            // Substring match on the channel list: for channels "a,b,c" and
                            // channelId "b", check_info is saved as "a,b,c"; if channelId is not
                            // in it, check_info stays empty.
                            if (channels.contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("check_info", channels);
                            }

                            // The four channel keys follow the same rule: each is saved only when
                            // its list contains channelId.
                            if (jsonObject.has("gdt_channel")) {
                                String gdt_channel = jsonObject.getString("gdt_channel");
                                if (gdt_channel.contains(CommonData.channelId))
                                    RhythmUtil.saveValue("gdt_channel", jsonObject.getString("gdt_channel"));
                            }
                            if (jsonObject.has("gdt_banner_channel")) {
                                String gdt_banner_channel = jsonObject.getString("gdt_banner_channel");
                                if (gdt_banner_channel.contains(CommonData.channelId))
                                    RhythmUtil.saveValue("gdt_banner_channel", jsonObject.getString("gdt_banner_channel"));
                            }
                            if (jsonObject.has("tou_channel")) {
                                String tou_channel = jsonObject.getString("tou_channel");
                                if (tou_channel.contains(CommonData.channelId))
                                    RhythmUtil.saveValue("tou_channel", jsonObject.getString("tou_channel"));
                            }
                            if (jsonObject.has("tou_banner_channel")) {
                                String tou_banner_channel = jsonObject.getString("tou_banner_channel");
                                if (tou_banner_channel.contains(CommonData.channelId))
                                    RhythmUtil.saveValue("tou_banner_channel", jsonObject.getString("tou_banner_channel"));
                            }
                            // From here on, keys are stored whenever present, with no channel
                            // check.
                            if (jsonObject.has("delay_time")) {
                                RhythmUtil.saveValue("delay_time", jsonObject.getString("delay_time"));
                            }



                            if (jsonObject.has("vip1")) {
                                RhythmUtil.saveValue("vip1", jsonObject.getString("vip1"));
                            }
                            if (jsonObject.has("vip2")) {
                                RhythmUtil.saveValue("vip2", jsonObject.getString("vip2"));
                            }
                            if (jsonObject.has("vip3")) {
                                RhythmUtil.saveValue("vip3", jsonObject.getString("vip3"));
                            }

                            // Ad ids are both persisted and written into AdHelper's static fields,
                            // so the running process uses them at once, not only on the next
                            // launch.
                            if (jsonObject.has("gdt_splash_id")) {
                                RhythmUtil.saveValue("gdt_splash_id", jsonObject.getString("gdt_splash_id"));
                                AdHelper.gdt_splash_id = jsonObject.getString("gdt_splash_id");
                            }
                            if (jsonObject.has("gdt_banner_id")) {
                                RhythmUtil.saveValue("gdt_banner_id", jsonObject.getString("gdt_banner_id"));
                                AdHelper.gdt_banner_id = jsonObject.getString("gdt_banner_id");
                            }
                            if (jsonObject.has("gdt_appkey")) {
                                RhythmUtil.saveValue("gdt_appkey", jsonObject.getString("gdt_appkey"));
                                AdHelper.gdt_appkey = jsonObject.getString("gdt_appkey");
                            }
                            if (jsonObject.has("toutiao_splash_id")) {
                                RhythmUtil.saveValue("toutiao_splash_id", jsonObject.getString("toutiao_splash_id"));
                                AdHelper.toutiao_splash_id = jsonObject.getString("toutiao_splash_id");
                            }
                            if (jsonObject.has("toutiao_banner_id")) {
                                RhythmUtil.saveValue("toutiao_banner_id", jsonObject.getString("toutiao_banner_id"));
                                AdHelper.toutiao_banner_id = jsonObject.getString("toutiao_banner_id");
                            }
                            if (jsonObject.has("toutiao_app_key")) {
                                RhythmUtil.saveValue("toutiao_app_key", jsonObject.getString("toutiao_app_key"));
                                AdHelper.toutiao_app_key = jsonObject.getString("toutiao_app_key");
                            }
                            if (jsonObject.has("avoscloud_server_api")) {
                                RhythmUtil.saveValue("avoscloud_server_api", jsonObject.getString("avoscloud_server_api"));
                                AppContext.initAVOSCloud(AppContext.applicationContext);
                            }
                            if (jsonObject.has("skip_percent")) {
                                // getInt yields a number, which is stored as its decimal string;
                                // for example, 30 becomes "30".
                                RhythmUtil.saveValue("skip_percent", jsonObject.getInt("skip_percent") + "");
                            }

                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any network, JSON or parse error ends processing here; keys already saved
                    // from the matched entry stay saved.
                    e.printStackTrace();
                }
                // Reached after both success and failure, so the connection is always shut down.
                client.getConnectionManager().shutdown();
                HttpClientHelper.release();




            });
        }
    }

    private void showAd() {
        // Uses the snapshot from onCreate, not the stored key that checkChannel has just cleared.
        if (TextUtils.isEmpty(check_info))
            showBill();
        else {
            {
                setContentView(R.layout.activity_base_spalsh);

                AppContext.runOnUiThread(() -> {

                    RelativeLayout layoutAction = (RelativeLayout) findViewById(R.id.layoutAction);
                    // The ad container is four fifths of the screen height; a 1920 px screen gives
                    // 1536 px.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonData.screenHeight * 4 / 5);

                    layoutAction.setLayoutParams(layoutParams);
                    showSplash(layoutAction);
                });
            }
        }
    }

    @Override
    protected void showMainView() {

        // Seeds dns_config only when it has no value, so a stored one is not replaced here.
        if (TextUtils.isEmpty(RhythmUtil.getValue("dns_config")))
            RhythmUtil.saveValue("dns_config", "5xing.shop,alicdn.com,tj.quan,tj.ffquan,dataoke.com,engine.tuirabbit.com");
        // checkChannel only starts the fetch; showAd does not wait for it and relies on the
        // check_info snapshot.
        checkChannel();
        showAd();

    }


    private void showSplash(ViewGroup container) {
        // Every non-click callback opens the bill view unless a click was seen; after a click,
        // onResume does it when the user comes back from the ad.
        AdHelper.getInstance().showSplash(container, (source, action, code) -> {

            if ("click".equals(action.toString()))
                isClick = true;
            else if (!isClick)
                showBill();
        });
    }


    @Override
    public void resetSpaceHeight(int height) {
        super.resetSpaceHeight(height);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first so that a later resume does not open the bill view again.
        if (isClick) {
            isClick = false;
            showBill();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a request started with AD_REQUEST_CODE also leads to the bill view.
        if (requestCode == AD_REQUEST_CODE)
            showBill();
    }

    private static final int AD_REQUEST_CODE = 201;

}
