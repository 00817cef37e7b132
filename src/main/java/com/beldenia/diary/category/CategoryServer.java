/*
 * Uploads diary categories as AVOSCloud objects of class "DiaryCategoryModel", keyed by the
 * model's objectId and tagged with the current user and the app's package name. Both methods
 * report through the caller's SaveCallback, including early failures with code 100 that never
 * reach the server.
 */
package com.beldenia.diary.category;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.beldenia.diary.module.diary.DiaryCategoryModel;

public class CategoryServer {

    /**
     * 修改账本
     */
    public static void modifyCategory(final DiaryCategoryModel accountModel, final SaveCallback callback) {
        // Without a logged-in user the callback runs at once, on the caller's thread, with error
        // 100.
        if (AVUser.getCurrentUser() == null){
            callback.done(new AVException(100,"还没有登录"));
            return;
        }
        final AVObject object = new AVObject("DiaryCategoryModel");
        object.setObjectId(accountModel.objectId);
        object.put("user", AVUser.getCurrentUser());
        object.put("packageName", BaseApplication.applicationContext.getPackageName());
        object.put("name", accountModel.name);
        object.put("colorIndex", accountModel.colorIndex);
        object.put("select", accountModel.select);
        object.put("delete", accountModel.delete);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                // The id is copied back even when e is set, so a new category gets the id the
                // server assigned.
                accountModel.objectId = object.getObjectId();
                callback.done(e);
            }
        });
    }
    
    /**
     * 删除账本
     */
    public static void deleteAccount(final DiaryCategoryModel accountModel, final SaveCallback callback) {
        // Deleting needs a server id; a category never uploaded gets error 100 immediately.
        if (TextUtils.isEmpty(accountModel.objectId)){
            callback.done(new AVException(100,"分类还未同步到服务器"));
            return;
        }
        // The model is marked deleted locally before the upload, so it stays marked even if the
        // save fails.
        accountModel.delete = 1;
        
        final AVObject object = new AVObject("DiaryCategoryModel");
        object.setObjectId(accountModel.objectId);
        object.put("user", AVUser.getCurrentUser());
        object.put("packageName", BaseApplication.applicationContext.getPackageName());
        object.put("name", accountModel.name);
        object.put("colorIndex", accountModel.colorIndex);
        object.put("select", accountModel.select);
        object.put("delete", accountModel.delete);
        object.saveInBackground(callback);
    }

}
