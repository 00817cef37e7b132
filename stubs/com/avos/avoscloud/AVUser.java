// Stands in for the cloud backend SDK (com.avos.avoscloud): the user, a row of class "_User" in the in-process
// store, and a plain stand-in of the sign-in service.
//
// Sign-in (for the app's login dialog):
//   AVUser.loginWithAuthData(String platform, String uid, LogInCallback<AVUser> callback)
//     platform: the sign-in platform's name, e.g. "qq" or "weixin"; uid: the user's id on that platform.
//     The first sign-in of a (platform, uid) pair creates the user row (fields "authData" = {platform: uid} and
//     "username" = platform + "_" + uid); later ones find that row. The user becomes getCurrentUser(), then the
//     callback is called on the main thread with it (or with the error and no current user change).
//     Profile fields (e.g. "nickname", "photo") are then set with put(...) and saveInBackground(...).
// getCurrentUser() is null until a sign-in and after logOut(). AVOSCloud.reset() also signs out.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVUser extends AVObject {

    static final String CLASS_NAME = "_User";

    AVUser() {
        super(CLASS_NAME);
    }

    /**
     * The signed-in user is held only in memory, so it is null again in a new process, whereas the
     * cloud backend SDK keeps the current user on disk across restarts.
     */
    public static AVUser getCurrentUser() {
        synchronized (AVStore.LOCK) {
            return AVStore.currentUser;
        }
    }

    public static void logOut() {
        synchronized (AVStore.LOCK) {
            AVStore.currentUser = null;
        }
    }

    private static AVUser loginWithAuthData(String platform, String uid) throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            AVUser user = null;
            for (AVStore.Record r : AVStore.all(CLASS_NAME)) {
                Object auth = r.fields.get("authData");
                if (auth instanceof Map && uid != null && uid.equals(((Map<?, ?>) auth).get(platform))) {
                    user = (AVUser) AVObject.fromRecord(r);
                    break;
                }
            }
            if (user == null) {
                Map<String, Object> auth = new HashMap<String, Object>();
                auth.put(platform, uid);
                user = new AVUser();
                user.put("authData", auth);
                user.put("username", platform + "_" + uid);
                user.saveLocked();
            }
            AVStore.currentUser = user;
            return user;
        }
    }

    /**
     * Takes just the platform name and uid and checks no access token, unlike the cloud backend
     * SDK, whose version takes an AVThirdPartyUserAuth.
     */
    public static void loginWithAuthData(String platform, String uid, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            user = loginWithAuthData(platform, uid);
        } catch (AVException e) {
            error = e;
        }
        final AVUser result = user;
        final AVException err = error;
        AVStore.post(() -> callback.done(result, err));
    }
}
