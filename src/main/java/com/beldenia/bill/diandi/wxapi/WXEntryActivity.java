/*
 * Receives WeChat SDK callbacks and finishes the login it started. onCreate hands the launching
 * intent to the shared AppContext.weixinApi, which calls back onReq or onResp, then closes the
 * activity at once. An accepted auth reply starts a worker thread that trades the returned code
 * for an access token, stores the token, expiry and openid through RhythmUtil, then fetches the
 * user profile. The outcome goes to the static ThirdPartLogin.wxListener, on that worker thread,
 * as a status and a message: 0 with the profile JSON on success, otherwise the HTTP status or -1.
 */
package com.beldenia.bill.diandi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quavatra.base.common.ThirdPartLogin;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{


    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppContext.weixinApi.handleIntent(getIntent(), this);

        // The login work runs on its own thread, so closing the activity here does not stop it.
        finish();

    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth reply goes on; cancelled or denied replies, and other reply
        // types, end here without any listener call.
        if (resp.errCode == 0 && resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp)resp;
            // The reply's state must match ThirdPartLogin.WX_LOGIN_STATE, so auth replies that
            // carry another state are ignored.
            if (auth.state.equals(ThirdPartLogin.WX_LOGIN_STATE)) {
                loginWx(resp);
            }
        }
    }

    private void loginWx(BaseResp resp) {
        // The reply's token field is what the token request below sends as its code parameter.
        final String code = ((SendAuth.Resp)resp).token;

        // The HTTP calls block, so they run on a new thread and not on the UI thread.
        new Thread(){
            @Override
            public void run() {
                try {
                    String url ="https://api.weixin.qq.com/sns/oauth2/access_token?appid="+WEIXIN_APP_ID+"&secret=YOUR_WEIXIN_APP_SECRET&code="+code+"&grant_type=authorization_code";

                    HttpPost request  = new HttpPost(url);
                    DefaultHttpClient client = new DefaultHttpClient();
                    // Connect and read timeouts of 2000 ms each; a timeout throws and ends in the
                    // outer catch, which reports -1.
                    client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
                    client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
                    HttpResponse httpResponse = client.execute(request);

                    // Each response's status is checked; a profile that is an HTTP error or an
                    // error JSON (errcode) is reported as a failure.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject object = new JSONObject(result);

                        try {
                            // One try covers all three saves, so a missing field skips the saves
                            // after it; if access_token or openid is missing, the get calls below
                            // throw and the outer catch reports -1.
                            RhythmUtil.saveValue("wexin_token", object.getString("access_token"));
                            RhythmUtil.saveValue("wexin_expires", object.getString("expires_in"));
                            RhythmUtil.saveValue("wexin_openid", object.getString("openid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String userInfoUrl ="https://api.weixin.qq.com/sns/userinfo?access_token="+object.get("access_token")+"&openid="+object.get("openid");
                        request  = new HttpPost(userInfoUrl);
                        client = new DefaultHttpClient();
                        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
                        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
                        httpResponse = client.execute(request);
                        // The profile body is decoded as UTF-8 so that non-ASCII names read
                        // correctly.
                        result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            if (ThirdPartLogin.wxListener != null)
                                ThirdPartLogin.wxListener.loginResponse(httpResponse.getStatusLine().getStatusCode(), "http error");
                        } else if (new JSONObject(result).has("errcode")) {
                            if (ThirdPartLogin.wxListener != null)
                                ThirdPartLogin.wxListener.loginResponse(-1, new JSONObject(result).optString("errmsg"));
                        } else if (ThirdPartLogin.wxListener != null) {
                            // The raw profile JSON is stored under weixin_json_result before it is
                            // handed on with status 0.
                            RhythmUtil.saveValue("weixin_json_result", result);
                            ThirdPartLogin.wxListener.loginResponse(0, result);
                        }


                    }
                    else {
                        if (ThirdPartLogin.wxListener != null)
                            ThirdPartLogin.wxListener.loginResponse(httpResponse.getStatusLine().getStatusCode(), "http error");
                    }
                } catch (Exception e) {
                    // Any failure, such as network, JSON parsing or a timeout, is reported as -1
                    // with the exception message.
                    e.printStackTrace();
                    if (ThirdPartLogin.wxListener != null)
                        ThirdPartLogin.wxListener.loginResponse(-1, e.getMessage());
                }
            };

        }.start();
    }
}
