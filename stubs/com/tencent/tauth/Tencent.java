// Stands in for the QQ sign-in SDK (com.tencent.tauth), which no package registry serves. It is a
// plain stand-in: login answers with the profile that the system property "qq.profile" holds (a
// JSON object such as {"openid":"A1B2","nickname":"小明","figureurl":"http://..."}) and refuses
// through onError when the property is not set.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String PROFILE_PROPERTY = "qq.profile";

    private Tencent() {
    }

    /**
     * Ignores appId and context; the SDK ties its instance to that app id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Answers at once: onComplete with the profile JSONObject, or onError when no profile is set.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        // Ignores activity and scope, where the SDK opens QQ's own sign-in screen for that scope.
        String profile = System.getProperty(PROFILE_PROPERTY);
        if (profile == null || profile.length() == 0) {
            listener.onError(new UiError("QQ登录不可用"));
            return;
        }
        try {
            listener.onComplete(new JSONObject(profile));
        } catch (JSONException e) {
            listener.onError(new UiError("QQ登录资料有误"));
        }
    }
}
