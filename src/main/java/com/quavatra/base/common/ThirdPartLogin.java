/*
 * Runs a sign-in through QQ or WeChat and turns the platform identity into a cloud user. The
 * dialog hands each button to its own login path. QQ answers through a Tencent IUiListener, and
 * WeChat answers through the static wxListener, which WXEntryActivity calls with the user-info
 * JSON. Both paths record the platform under LOGIN_STATUS and end in signIn, which fills the
 * profile, updates the main screen, tells the listener, and then starts the data download.
 */
package com.quavatra.base.common;

import android.app.Activity;
import android.app.Dialog;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one login dialog and the QQ and WeChat sign-ins behind it. A platform's profile ends in the
 * cloud sign-in; then the caller hears onLogin(userId, 0) and the user's data downloads. A refused
 * sign-in only shows its message.
 */
public class ThirdPartLogin {

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Sent with the WeChat auth request; WXEntryActivity acts only on answers carrying it.
     */
    public static final String WX_LOGIN_STATE = "quavatra_bill_wx_login";

    /**
     * Hears the WeChat sign-in from WXEntryActivity, off the UI thread: code 0 with the WeChat
     * user-info JSON, else the HTTP status or -1 with the error message.
     */
    public interface IWxLoginListener {
        void loginResponse(int code, String result);
    }

    /**
     * Holds one pending WeChat sign-in; each loginWeixin replaces it, so only the latest caller's
     * listener is answered.
     */
    public static IWxLoginListener wxListener;

    public static void showLoginDialog(final Activity activity, final ILoginListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_login);
        // Dismissing first means the dialog is gone before the platform's own screen opens.
        dialog.findViewById(R.id.tvLoginQQ).setOnClickListener(v -> {
            dialog.dismiss();
            loginQQ(activity, listener);
        });
        dialog.findViewById(R.id.tvLoginWeixin).setOnClickListener(v -> {
            dialog.dismiss();
            loginWeixin(listener);
        });
        dialog.findViewById(R.id.tvLoginCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void loginQQ(Activity activity, final ILoginListener listener) {
        // The "all" scope asks QQ for every permission; the response is read as a JSONObject
        // carrying openid, nickname and figureurl.
        Tencent.createInstance(QQ_APP_ID, activity).login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                // The raw QQ response is stored next to the platform name.
                RhythmUtil.saveValue("LOGIN_STATUS", "qq");
                RhythmUtil.saveValue("qq_json_result", json.toString());
                signIn("qq", json.optString("openid"), json.optString("nickname"), json.optString("figureurl"), listener);
            }

            @Override
            public void onError(UiError error) {
                ToastTool.showToast("登录失败：" + error.errorMessage);
            }

            @Override
            public void onCancel() {
                ToastTool.showToast("已取消登录");
            }
        });
    }

    private static void loginWeixin(final ILoginListener listener) {
        // Without WeChat installed, no request is sent and wxListener keeps its previous value.
        if (!BaseApplication.weixinApi.isWXAppInstalled()) {
            ToastTool.showToast("请先安装微信！");
            return;
        }
        // Set before sendReq so the answer can't arrive unheard; it posts to the UI thread because
        // WXEntryActivity calls it off that thread.
        wxListener = (code, result) -> BaseApplication.runOnUiThread(() -> {
            if (code != 0) {
                ToastTool.showToast("登录失败：" + result);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                RhythmUtil.saveValue("LOGIN_STATUS", "weixin");
                // openid is required (getString throws, which the catch handles), while a missing
                // nickname or headimgurl becomes an empty string.
                signIn("weixin", json.getString("openid"), json.optString("nickname"), json.optString("headimgurl"), listener);
            } catch (JSONException e) {
                ToastTool.showToast("登录失败：" + e.getMessage());
            }
        });
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = WX_LOGIN_STATE;
        BaseApplication.weixinApi.sendReq(req);
    }

    /**
     * The cloud sign-in; a first sign-in takes the platform's nickname and photo.
     */
    private static void signIn(String platform, String uid, final String nickname, final String photo,
                               final ILoginListener listener) {
        // Signs in with the platform name and uid as auth data; the callback gets either the user
        // or an error.
        AVUser.loginWithAuthData(platform, uid, (user, e) -> {
            if (e != null) {
                ToastTool.showToast("登录失败：" + e.getMessage());
                return;
            }
            // Only missing fields are filled, so a nickname or photo the user changed later is
            // kept on the next sign-in.
            if (user.getString("nickname") == null)
                user.put("nickname", nickname);
            if (user.getString("photo") == null)
                user.put("photo", photo);
            // Saved in the background; the steps below don't wait for it.
            user.saveInBackground();
            BillUserCenter.getInstance().doLoginSuccess();
            if (BillMainActivity._instance != null)
                BillMainActivity._instance.getSettingMainView().updateUserStatus();
            // The caller hears success before the download starts, with the user's cloud objectId
            // and code 0.
            listener.onLogin(user.getObjectId(), 0);
            // Each download part that ends refreshes the main screen on the UI thread, if it still
            // exists.
            BillUserCenter.getInstance().downloadUserData(what -> BaseApplication.runOnUiThread(() -> {
                if (BillMainActivity._instance != null)
                    BillMainActivity._instance.refresh();
            }));
        });
    }
}
