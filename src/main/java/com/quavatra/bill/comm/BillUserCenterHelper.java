/*
 * Uploads local bills not yet synced to the AVOSCloud BillModel class, at most 50 per call, and
 * writes the server object ids back to the local rows. uploadBill builds one AVObject per bill in
 * the order of the queried list, saves them with a blocking saveAll, and hands both lists to
 * handleUploadResult, which pairs them by index. The static uploading flag makes uploadBill post
 * UPLOADING and return until the current batch is handled. Results reach the UI through EventBus
 * MessageEvents and BillMainView.instance.
 */
package com.quavatra.bill.comm;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillUserCenterHelper {

    /**
     * True from the start of a batch until handleUploadResult or a failure path clears it.
     */
    public static boolean uploading = false;

    public static boolean hasUnsynchronizedBill() {
        try {
            // Counts rows with hasUpLoaded false; a query error counts as no pending bills.
            long count = CommDao.queryWhere(BillModel.class).where().eq("hasUpLoaded", false).countOf();

            return count > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

    }

    public static void uploadBill() {
        // The same UPLOADING event covers both a missing login and a batch already in flight.
        if (!BillUserCenter.getInstance().isLogin() || uploading) {
            EventBus.getDefault().post(new MessageEvent(MessageEvent.UPLOADING));
            return;
        }
        try {

            uploading = true;

            // At most 50 rows per call; remaining bills need another call, which
            // hasUnsynchronizedBill can detect.
            List objectList = CommDao.queryWhere(BillModel.class).limit(50).where().eq("hasUpLoaded", false).query();
            final ArrayList<AVObject> avObjects = new ArrayList<AVObject>();
            for (int i = 0; i < objectList.size(); i++) {
                BillModel model = (BillModel) objectList.get(i);

                // Set only on the in-memory model; it reaches the database only through the
                // success path of handleUploadResult.
                model.hasUpLoaded = true;
                AVObject object = new AVObject(BillModel.class.getSimpleName());
                object.put("time", model.time);
                object.put("extra", model.extra);
                object.put("type", model.type);
                object.put("nameIndex", model.nameIndex);
                object.put("value", model.value + "");

                // An existing objectId makes the save update that server row instead of creating a
                // new one.
                if (!TextUtils.isEmpty(model.objectId))
                    object.setObjectId(model.objectId);
                object.put("address", model.address);
                // The local _id together with time is what the code 137 handling uses to find an
                // existing server row.
                object.put("id", model._id);
                object.put("picIndex", model.picIndex);
                object.put("name", model.name);
                object.put("hasUpLoaded", true);
                object.put("delete", 0);
                object.put("userid", BillUserCenter.getInstance().getUserId());
                object.put("user", AVUser.getCurrentUser());

                // The account is linked by pointer only when it has a server objectId; otherwise
                // the bill goes up without one.
                if (model.account != null && !TextUtils.isEmpty(model.account.objectId)) {
                    object.put("account", AVObject.createWithoutData(AccountModel.class.getSimpleName(), model.account.objectId));
                }

                avObjects.add(object);
            }

            if (avObjects.size() > 0) {
                AVException avException = null;
                try {
                    // A blocking call that runs on the caller's thread.
                    AVObject.saveAll(avObjects);
                } catch (AVException e) {
                    avException = e;
                    e.printStackTrace();
                }
                handleUploadResult(avException, objectList, avObjects);

            } else {
                // Nothing pending: the flag is cleared here because handleUploadResult is not
                // called.
                uploading = false;
            }
            // Posted whatever saveAll returned; saveAll errors reach the view separately through
            // uploadFail.
            EventBus.getDefault().post(new MessageEvent(MessageEvent.OK));

        } catch (Exception e) {
            e.getMessage();
            // Any other error, such as a failed database query, clears the flag and posts FAILED
            // with the exception message.
            uploading = false;
            MessageEvent messageEvent = new MessageEvent(MessageEvent.FAILED);
            messageEvent.message = e.getMessage();
            EventBus.getDefault().post(messageEvent);
        }

    }

    /**
     * Pairs objectList and avObjects by index, which holds because uploadBill adds one AVObject
     * per list entry, in order.
     */
    private static void handleUploadResult(AVException avException, List<BillModel> objectList, ArrayList<AVObject> avObjects) {
        // Cleared first, so the recursive call below and every failure path leave it false.
        uploading = false;
        if (avException == null) {
            for (int i = 0; i < objectList.size(); i++) {
                objectList.get(i).objectId = avObjects.get(i).getObjectId();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Saving by _id persists the new objectId together with the hasUpLoaded value set
                // in uploadBill.
                map.put("_id", objectList.get(i)._id);
                CommDao.createOrUpdateModel(objectList.get(i), map);
            }
            // The view refresh is posted to the UI thread, and only if the main view exists.
            if (BillMainView.instance != null)
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BillMainView.instance.checkLocalData();
                        BillMainView.instance.refreshList();
                    }
                });
        } else {
            // 137: 数据已存在，查询已有记录后按成功处理
            if (avException.getCode() == 137) {
                // One query per bill, matching the current user, local id and time, combined with
                // OR into a single request.
                ArrayList<AVQuery<AVObject>> avQueries = new ArrayList();
                for (int i = 0; i < avObjects.size(); i++) {
                    AVQuery<AVObject> query = new AVQuery<AVObject>("BillModel");
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    query.whereEqualTo("id", objectList.get(i)._id);
                    query.whereEqualTo("time", objectList.get(i).time);
                    avQueries.add(query);
                }

                AVQuery<AVObject> objectAVQuery = AVQuery.or(avQueries);
                // Ordered by local id.
                objectAVQuery.orderByAscending("id");
                List<AVObject> values = null;
                try {
                    values = objectAVQuery.find();
                } catch (AVException e) {
                    e.printStackTrace();
                }
                // Each bill takes the id of the server row with its local id and time.
                int found = 0;
                // When find failed, values is null and no matching happens, so found stays 0.
                for (int i = 0; values != null && i < objectList.size(); i++) {
                    for (AVObject value : values) {
                        if (value.getInt("id") == objectList.get(i)._id && value.getLong("time") == objectList.get(i).time) {
                            avObjects.get(i).setObjectId(value.getObjectId());
                            found++;
                            break;
                        }
                    }
                }
                // The success path is retried only when every bill found its server row; for
                // example, 50 bills with 49 matches go to uploadFail and stay unsynced locally.
                if (found == objectList.size()) {
                    handleUploadResult(null, objectList, avObjects);
                } else if (BillMainView.instance != null)
                    BaseApplication.runOnUiThread(() -> BillMainView.instance.uploadFail());
            } else {
                if (BillMainView.instance != null)
                    BaseApplication.runOnUiThread(() -> BillMainView.instance.uploadFail());
            }
        }
    }

    /**
     * True only when both users are non-null and have the same objectId.
     */
    public static boolean isMe(AVUser user) {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null || user == null)
            return false;

        if (currentUser.getObjectId().equals(user.getObjectId()))
            return true;
        else
            return false;
    }

}
