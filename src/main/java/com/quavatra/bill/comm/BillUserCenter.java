/*
 * Singleton user center that syncs bills between the AVOSCloud backend and local ORM storage.
 * downloadUserData first loads the user's non-deleted accounts into accountMap. It then pages
 * through the user's bills newest first, turning each into a BillModel that is saved through
 * CommDao with its account swapped for the accountMap entry of the same name. duplicateMap
 * persists across downloads and is cleared only on logout, so a bill seen once in a session is not
 * written again. Uploads are posted to one static background HandlerThread, and logout removes the
 * synced local data.
 */
package com.quavatra.bill.comm;

import android.os.Handler;
import android.os.HandlerThread;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.common.UserCenter;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.diary.network.DiaryServer;
import com.beldenia.read.network.FavoriteCenter;
import com.beldenia.read.network.ReadServer;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillUserCenter extends UserCenter {

    /**
     * Holder class: the instance is created when getInstance first touches it.
     */
    private static class SingletonHolder {
        private static BillUserCenter singleton = new BillUserCenter();
    }

    /**
     * Page size for bill queries; a page that returns exactly this many rows triggers another
     * request.
     */
    private int limit = 1000;
    /**
     * Highest page index that may still request a next page.
     */
    private int limitPage = 20;


    /**
     * Accounts from the latest downloadUserData, keyed by name; a later account with the same name
     * replaces an earlier one.
     */
    private HashMap<String, AccountModel> accountMap = new HashMap<String, AccountModel>();

    /**
     * Keys are the bill time and its server-side id joined as strings; for example, time 1000 and
     * id 7 give "10007".
     */
    private HashMap<String, BillModel> duplicateMap = new HashMap<String, BillModel>();


    public static BillUserCenter getInstance() {

        return SingletonHolder.singleton;

    }

    private BillUserCenter() {
    }

    private void downloadAllBill(String userId, final FindCallback<AVObject> callback) {
        downloadBillByPage(userId, 0, null, callback);
    }


    /**
     * Each next page asks for rows created before the last row of the previous page. With limit
     * 1000 and limitPage 20, full pages continue through page 21, so there are at most 22 requests
     * and 22,000 bills; the callback receives only the final page's list.
     */
    private void downloadBillByPage(String userid, int page, Date date, final FindCallback<AVObject> callback) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(BillModel.class.getSimpleName());
        query.whereEqualTo("userid", getUserId());
        query.orderByDescending("createdAt");
        if (date != null)
            query.whereLessThan("createdAt", date);
        // Includes the linked account object so that parseAccount gets its fields.
        query.include("account");

        query.limit(limit);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Each page is stored before the next request starts.
                handleDownLoadData(avObjects, e);

                if (avObjects != null && avObjects.size() == limit && page <= limitPage)
                    downloadBillByPage(userid, page + 1, avObjects.get(avObjects.size() - 1).getCreatedAt(), callback);
                else
                    callback.done(avObjects, e);
            }
        });

    }

    /**
     * On error only a toast is shown and the list is ignored.
     */
    private void handleDownLoadData(List<AVObject> avObjects, AVException e) {
        if (e == null) {
            if (avObjects != null && avObjects.size() > 0) {
                for (int i = 0; i < avObjects.size(); i++) {

                    BillModel billModel = new BillModel();
                    AVObject avObject = avObjects.get(i);
                    billModel.time = avObject.getLong("time");
                    billModel.extra = avObject.getString("extra");
                    billModel.type = avObject.getInt("type");
                    billModel.nameIndex = avObject.getInt("nameIndex");
                    // value is kept on the server as a string, matching how uploadBill writes it;
                    // parseFloat throws on a malformed value.
                    billModel.value = Float.parseFloat(avObject.getString("value"));
                    billModel.address = avObject.getString("address");
                    billModel.hasUpLoaded = avObject.getBoolean("hasUpLoaded");
                    billModel.objectId = avObject.getObjectId();
                    billModel.picIndex = avObject.getInt("picIndex");
                    billModel.name = avObject.getString("name");

                    billModel.account = AccountManagerCenter.parseAccount(avObject.getAVObject("account"));
                    if (billModel.account != null) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("objectId", billModel.objectId);

                        if (billModel.account.delete == 0)// 删除的账户 不显示其下面的账目
                        {
                            // 按时间和id去重
                            if (duplicateMap.get(billModel.time + "" + avObject.getInt("id")) == null) {
                                // The key is recorded before saving, so a second row with the same
                                // time and id, in this page or a later one, is skipped.
                                duplicateMap.put(billModel.time + "" + avObject.getInt("id"), billModel);

                                // Links the bill to the locally saved account of the same name; if
                                // no such account was downloaded, account becomes null.
                                billModel.account = accountMap.get(billModel.account.name);
                                CommDao.createOrUpdateModel(billModel, map);
                            }
                        }
                        // 否则直接跳过
                    } else
                    {
                        // Bills without an account are saved with the same de-duplication.
                        if (duplicateMap.get(billModel.time + "" + avObject.getInt("id")) == null) {
                            duplicateMap.put(billModel.time + "" + avObject.getInt("id"), billModel);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("objectId", billModel.objectId);
                            CommDao.createOrUpdateModel(billModel, map);
                        }

                    }

                }
            }
        } else {
            ToastTool.showToast("账单同步失败：" + e.getMessage());
        }
    }


    @Override
    public void doLoginSuccess() {

    }

    @Override
    public void doLogout() {
        // Logs out first, then clears the de-duplication map so that the next download writes
        // every bill again.
        AVUser.logOut();

        if (duplicateMap != null)
            duplicateMap.clear();

        try {
            // Only bills and diaries already uploaded are deleted, so local entries not yet synced
            // stay; all accounts and diary categories are deleted.
            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = CommDao.deleteBuilder(BillModel.class);
            deleteBuilder.where().eq("hasUpLoaded", true);
            deleteBuilder.delete();


            CommDao.deleteBuilder(AccountModel.class).delete();

            DeleteBuilder<BaseOrmModel, Integer> diaryDeleteBuilder = CommDao.deleteBuilder(DiaryModel.class);
            diaryDeleteBuilder.where().eq("hasUpLoaded", true);
            diaryDeleteBuilder.delete();

            CommDao.deleteBuilder(DiaryCategoryModel.class).delete();

            // The current diary category and account are reset to null because their rows were
            // just deleted.
            DiaryCategoryManagerCenter.changeCategory(null);


            AccountManagerCenter.changeAccount(null);

            FavoriteCenter.clearFavorite();
        } catch (SQLException e) {
            // An SQL failure skips every deletion and reset after it.
            e.printStackTrace();
        }


    }

    @Override
    public int getDefaultIcon() {
        return R.drawable.default_user_icon;
    }


    private static HandlerThread handlerThread;
    private static Handler handler;


    static {
        // One looper thread, started when the class loads; uploads posted to it run one after
        // another, in post order.
        handlerThread = new HandlerThread("bill_upload_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void uploadUserData() {
        // When no user is logged in, posts UPLOADING and returns without queueing anything.
        if (!isLogin()) {
            EventBus.getDefault().post(new MessageEvent(MessageEvent.UPLOADING));
            return;
        }

        handler.post(() -> BillUserCenterHelper.uploadBill());
    }


    @Override
    public void downloadUserData(ILeanCloudAsyncListener listener) {
        // Cleared first so that accounts from an earlier user or download do not get linked to
        // bills.
        accountMap.clear();
        AVQuery<AVObject> query = new AVQuery<AVObject>(AccountModel.class.getSimpleName());
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e != null) {
                    // Bills wait for the accounts, so the download ends here as a failed one.
                    handleDownLoadData(null, e);
                    listener.onDataAsynEnd(2);
                    return;
                }
                for (int i = 0; i < avObjects.size(); i++) {
                    AccountModel model = AccountManagerCenter.parseAccount(avObjects.get(i));
                    AccountManagerCenter.saveAccount(model);
                    accountMap.put(model.name, model);
                }

                // Bills are fetched only after accountMap is filled, because handleDownLoadData
                // looks accounts up there by name.
                downloadAllBill(getUserId(), new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> avObjects, AVException e) {
                        // Reports 2 whatever the bill result is, as the account failure path does.
                        listener.onDataAsynEnd(2);
                    }
                });


            }
        });

        // These start at once, alongside the account query; the diary download gets the same
        // listener, and favourites are fetched with none.
        DiaryServer.downloadDiary(listener);
        ReadServer.getFavList(null);

    }


}
