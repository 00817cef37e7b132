/*
 * Writes ledger records to the cloud as avoscloud AVObjects under the class name AccountModel,
 * kept apart from the local ORMLite table. newAccount creates a record, modifyAccount overwrites
 * one by objectId, and deleteAccount only flags one. Each save runs in the background and reports
 * to the caller's SaveCallback.
 */
package com.quavatra.bill.module.bill.net;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.bill.module.bill.model.AccountModel;

public class AccountServer {

    public static void modifyAccount(final AccountModel accountModel, final SaveCallback callback) {

        // createWithoutData targets the existing cloud record by objectId, so the puts below
        // overwrite its fields. The color goes out under the key colorIndex, which is the key
        // parseAccount reads back.
        final AVObject avObject = AVObject.createWithoutData(AccountModel.class.getSimpleName(), accountModel.objectId);
        avObject.put("name", accountModel.name);
        avObject.put("des", accountModel.des);
        avObject.put("colorIndex", accountModel.colorIndex);
        avObject.put("select", accountModel.select);
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("packageName", BaseApplication.applicationContext.getPackageName());
        avObject.put("platform", "android");
        avObject.put("delete", 0);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The returned objectId is copied onto the model before the caller's callback
                // runs, whether or not e is null.
                accountModel.objectId = avObject.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void newAccount(final AccountModel accountModel, final SaveCallback callback) {
        final AVObject avObject = new AVObject(AccountModel.class.getSimpleName());
        avObject.put("name", accountModel.name);
        avObject.put("des", accountModel.des);
        avObject.put("colorIndex", accountModel.colorIndex);
        avObject.put("select", accountModel.select);
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("packageName", BaseApplication.applicationContext.getPackageName());
        avObject.put("platform", "android");
        avObject.put("delete", 0);
        
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                accountModel.objectId = avObject.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void deleteAccount(AccountModel accountModel, final SaveCallback callback) {
        // This is a soft delete: only delete becomes 1. The drawer's success path then removes the
        // local row and its bills.
        AVObject avObject = AVObject.createWithoutData(AccountModel.class.getSimpleName(), accountModel.objectId);
        avObject.put("delete", 1);
        avObject.saveInBackground(callback);
    }
}
