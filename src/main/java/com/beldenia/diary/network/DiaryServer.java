/*
 * Syncs diaries and categories with the back end through AVObject and AVQuery. Upload collects the
 * local diaries whose hasUpLoaded is false, saves them in one batch on a ThreadPool thread, and
 * writes the returned objectIds back. Download runs two chained background queries: categories
 * come first, so the map they fill can resolve each diary's category pointer. Deletion is soft;
 * server rows get delete = 1, and queries fetch only delete = 0.
 */
package com.beldenia.diary.network;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.common.UserCenter.ILeanCloudAsyncListener;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.ThreadPool;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the logged-in user's diaries (class DiaryModel) and categories (class DiaryCategoryModel)
 * on the server.
 */
public class DiaryServer {

    /**
     * What onDataAsynEnd reports when the diaries have been downloaded.
     */
    public static final int DIARY_DOWNLOADED = 3;

    /**
     * Keeps a second upload from starting while one runs; it is cleared after the batch, whether
     * the batch succeeded or threw.
     */
    private static boolean uploading = false;

    /**
     * Uploads the diaries not yet uploaded, off the UI thread; each saved one gets its objectId
     * and hasUpLoaded. Does nothing when nobody is logged in.
     */
    public static void uploadDiaryInBackGround() {
        // With no user there is no owner to put on the objects, so nothing is queued.
        if (AVUser.getCurrentUser() == null || uploading) {
            return;
        }
        uploading = true;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only rows with hasUpLoaded false are sent; rows already marked true are not
                    // sent again.
                    List<DiaryModel> list = CommDao.queryWhere(DiaryModel.class).where().eq("hasUpLoaded", false).query();
                    List<AVObject> objects = new ArrayList<AVObject>();
                    for (int i = 0; i < list.size(); i++) {
                        objects.add(toAVObject(list.get(i)));
                    }
                    if (objects.size() > 0) {
                        // saveAll blocks, which is why this runs on the pool. If it throws, no row
                        // is marked, and the next call sends them all again.
                        AVObject.saveAll(objects);
                        // objects was built in the same order as list, so index i pairs each diary
                        // with the object that now holds its objectId.
                        for (int i = 0; i < list.size(); i++) {
                            DiaryModel model = list.get(i);
                            model.objectId = objects.get(i).getObjectId();
                            model.hasUpLoaded = true;
                            CommDao.createOrUpdateModel(model);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploading = false;
            }
        });
    }

    private static AVObject toAVObject(DiaryModel model) {
        AVObject object = new AVObject("DiaryModel");
        // Reusing a stored objectId makes the save update that server row instead of creating a
        // new one.
        if (!TextUtils.isEmpty(model.objectId)) {
            object.setObjectId(model.objectId);
        }
        object.put("user", AVUser.getCurrentUser());
        object.put("packageName", BaseApplication.applicationContext.getPackageName());
        object.put("time", model.time);
        object.put("content", model.content);
        object.put("address", model.address);
        object.put("weather", model.weather);
        object.put("textSize", model.textSize);
        object.put("textColor", model.textColor);
        object.put("font", model.font);
        object.put("delete", model.delete);
        // A category is linked only when it has an objectId; a category not yet on the server
        // leaves the diary unlinked there.
        if (model.category != null && !TextUtils.isEmpty(model.category.objectId)) {
            object.put("category", AVObject.createWithoutData("DiaryCategoryModel", model.category.objectId));
        }
        return object;
    }

    /**
     * Marks the uploaded diaries deleted on the server; the callback hears the result.
     */
    public static void deleteDiarys(List<DiaryModel> list, SaveCallback callback) {
        // Each entry is a pointer built from the objectId alone and carries only the delete field,
        // so the diary's other server fields are not sent.
        List<AVObject> objects = new ArrayList<AVObject>();
        for (int i = 0; i < list.size(); i++) {
            AVObject object = AVObject.createWithoutData("DiaryModel", list.get(i).objectId);
            object.put("delete", 1);
            objects.add(object);
        }
        // Runs in the background; the local rows are not changed here.
        AVObject.saveAllInBackground(objects, callback);
    }

    /**
     * After a login: stores the user's categories, then the user's diaries (as uploaded, keyed by
     * objectId), then tells the listener DIARY_DOWNLOADED.
     */
    public static void downloadDiary(final ILeanCloudAsyncListener listener) {
        if (AVUser.getCurrentUser() == null) {
            return;
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>("DiaryCategoryModel");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Maps server objectId to stored category. It stays empty if the query failed, and
                // diaries then come down without categories.
                final HashMap<String, DiaryCategoryModel> categories = new HashMap<String, DiaryCategoryModel>();
                if (e == null) {
                    for (int i = 0; i < list.size(); i++) {
                        DiaryCategoryModel model = parseCategory(list.get(i));
                        HashMap<String, Object> keyValues = new HashMap<String, Object>();
                        keyValues.put("objectId", model.objectId);
                        // Keyed on objectId, so a repeated download updates the same local row
                        // instead of adding a copy.
                        CommDao.createOrUpdateByKeys(model, keyValues);
                        categories.put(model.objectId, model);
                    }
                }
                // Called even after a failed category query, so the listener still hears
                // DIARY_DOWNLOADED.
                downloadDiaryList(categories, listener);
            }
        });
    }

    private static void downloadDiaryList(final HashMap<String, DiaryCategoryModel> categories, final ILeanCloudAsyncListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("DiaryModel");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        // Newest first and at most 1000 rows; older diaries beyond that are not fetched.
        query.orderByDescending("time");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    for (int i = 0; i < list.size(); i++) {
                        AVObject object = list.get(i);
                        DiaryModel model = new DiaryModel();
                        model.objectId = object.getObjectId();
                        // Marked uploaded so the next upload doesn't send it back.
                        model.hasUpLoaded = true;
                        model.time = object.getLong("time");
                        model.content = object.getString("content");
                        model.address = object.getString("address");
                        model.weather = object.getString("weather");
                        model.textSize = object.getInt("textSize");
                        model.textColor = object.getInt("textColor");
                        model.font = object.getInt("font");
                        AVObject category = object.getAVObject("category");
                        if (category != null) {
                            // A category missing from the map, for example one deleted on the
                            // server, leaves the diary in the default notebook.
                            model.category = categories.get(category.getObjectId());
                        }
                        HashMap<String, Object> keyValues = new HashMap<String, Object>();
                        keyValues.put("objectId", model.objectId);
                        CommDao.createOrUpdateByKeys(model, keyValues);
                    }
                }
                // Reached on failure too, so the code reported means only that the step ended, not
                // that rows came down.
                if (listener != null) {
                    listener.onDataAsynEnd(DIARY_DOWNLOADED);
                }
            }
        });
    }

    private static DiaryCategoryModel parseCategory(AVObject object) {
        DiaryCategoryModel model = new DiaryCategoryModel();
        model.objectId = object.getObjectId();
        model.name = object.getString("name");
        model.colorIndex = object.getInt("colorIndex");
        // The server's select flag is copied, so the current category follows the account.
        model.select = object.getBoolean("select");
        model.delete = object.getInt("delete");
        model.hasUpLoaded = true;
        return model;
    }
}
