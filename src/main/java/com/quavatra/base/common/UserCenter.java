package com.quavatra.base.common;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;

/**
 * Base of the app's user centre: who is logged in and how they show, and the sync hooks each app
 * fills in.
 */
public abstract class UserCenter {

    /**
     * Hears the end of one part of a download; what tells which part ended.
     */
    public interface ILeacnCloudAsynListener {
        void onDataAsynEnd(int what);
    }

    public abstract void doLoginSuccess();

    public abstract void doLogout();

    public abstract int getDefaultIcon();

    public abstract void uploadUserData();

    public abstract void downloadUserData(ILeacnCloudAsynListener listener);

    public boolean isLogin() {
        return AVUser.getCurrentUser() != null;
    }

    /**
     * The cloud objectId of the logged-in user, or null when nobody is logged in.
     */
    public String getUserId() {
        AVUser user = AVUser.getCurrentUser();
        return user == null ? null : user.getObjectId();
    }

    /**
     * The user's "photo" URL, or a drawable:// URI of the default icon when there is none.
     */
    public String getUserIconUrl(AVUser user, int defaultIcon) {
        String url = user == null ? null : user.getString("photo");
        if (TextUtils.isEmpty(url))
            return "drawable://" + defaultIcon;
        return url;
    }

    /**
     * The user's "nickname", or the given default when there is none.
     */
    public String getUserNickName(AVUser user, String defaultName) {
        String name = user == null ? null : user.getString("nickname");
        if (TextUtils.isEmpty(name))
            return defaultName;
        return name;
    }
}
