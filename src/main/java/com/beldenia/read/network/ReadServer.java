/*
 * Wraps cloud backend calls for readable items and for the current user's favorites. Queries run
 * in the background and pass results to an IHttpCallback as lists of ReadModel built by
 * parseReadModel, or null on failure. Favoriting and unfavoriting need a logged-in user.
 * Favoriting writes a FavirateReadModel row linking the user and the item. A successful favorite
 * save and each row of a loaded favorite list register the row id with its ReadModel through
 * FavoriteCenter.
 */
package com.beldenia.read.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.util.ToastTool;
import com.beldenia.read.model.FavirateModel;
import com.beldenia.read.model.ReadModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReadServer {

    /**
     * Loads one page of items, newest first, with at most pageSize items. Passing null fetches the
     * first page. Passing the createdAt of the oldest item already shown fetches only strictly
     * older items, so pages never overlap. Only items with delete 0 and version 1 are returned.
     */
    public static void getReadList(int pageSize, Date firstDay, final IHttpCallback callback) {
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>("ReadModel");
        avQuery.whereEqualTo("delete", 0);
        avQuery.whereEqualTo("version", 1);
        if (firstDay != null) {
            avQuery.whereLessThan("createdAt", firstDay);
        }
        avQuery.orderByDescending("createdAt");
        avQuery.limit(pageSize);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    List<ReadModel> readModels = new ArrayList<ReadModel>();
                    for (int i = 0; i < list.size(); i++) {
                        ReadModel model = parseReadModel(list.get(i));
                        readModels.add(model);
                    }
                    callback.onResponse(readModels);
                } else {
                    // A query error reaches the caller as null, while a successful query with no
                    // matches gives an empty list.
                    callback.onResponse(null);
                }
            }
        });

    }

    /**
     * Copies server fields into a new ReadModel, turning file fields into their URLs. A missing
     * attachment, picture, title or content becomes an empty string, so callers need not check
     * those for null; author may still be null.
     */
    private static ReadModel parseReadModel(AVObject avObject) {
        ReadModel model = new ReadModel();
        model.objectId = avObject.getObjectId();
        model.content = avObject.getString("content");
        model.version = avObject.getInt("version");
        model.type = avObject.getString("type");
        model.favCount = avObject.getInt("favCount");
        model.shareCount = avObject.getInt("shareCount");
        AVFile file = avObject.getAVFile("attach");
        if (file != null) {
            model.attach = file.getUrl();
        } else {
            model.attach = "";
        }
        file = avObject.getAVFile("pic");
        if (file != null) {
            model.pic = file.getUrl();
        } else {
            model.pic = "";
        }
        model.title = avObject.getString("title");
        model.author = avObject.getString("author");
        model.updatedAt = avObject.getUpdatedAt();
        model.createdAt = avObject.getCreatedAt();

        if (model.title == null) {
            model.title = "";
        }

        if (model.content == null) {
            model.content = "";
        }
        return model;
    }


    /**
     * Ids of items whose server favorite count has already been incremented in this process.
     * Favoriting the same item again in one run therefore adds to the count only once. Nothing
     * shown removes entries.
     */
    private static HashMap<String, String> favMap = new HashMap<String, String>();

    /**
     * Without a logged-in user it shows a toast and returns without calling callback. Otherwise it
     * saves the link row and, on success, records the new row id with the item before passing null
     * to callback.
     */
    public static void favoriteModel(final ReadModel model, final SaveCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            ToastTool.showToast("您还没有登录，请先登录再收藏");
            return;
        }
        final AVObject favirateModel = new AVObject("FavirateReadModel");
        favirateModel.put("user", AVUser.getCurrentUser());
        favirateModel.put("readModel", AVObject.createWithoutData("ReadModel", model.objectId));
        favirateModel.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    FavoriteCenter.saveFavirateModel(favirateModel.getObjectId(), model);
                    callback.done(null);
                } else {
                    callback.done(e);
                }
            }
        });

        // The count increment starts at once, alongside the link save, and does not wait for that
        // save's result. For example, favoriting item A twice sends one increment and raises
        // model.favCount by one.
        if (favMap.get(model.objectId) == null) {
            AVObject readModel = AVObject.createWithoutData("ReadModel", model.objectId);
            readModel.increment("favCount");
            // Asks the server to return the updated fields after the save.
            readModel.setFetchWhenSave(true);
            readModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        System.out.print("");
                    }
                }
            });
            favMap.put(model.objectId, model.objectId);

            model.favCount++;
        }
    }

    /**
     * Deletes the link row by id alone, since an object carrying only the objectId is enough. So
     * model.objectId must be the FavirateReadModel row id. Without a login the callback is not
     * called.
     */
    public static void deleteFavirateModel(FavirateModel model, DeleteCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            ToastTool.showToast("您还没有登录，请先登录再收藏");
            return;
        }

        AVObject favirateModel = new AVObject("FavirateReadModel");
        favirateModel.setObjectId(model.objectId);
        favirateModel.deleteInBackground(callback);
    }

    /**
     * Without a login it returns without calling callback.
     */
    public static void getFavList(final IHttpCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            return;
        }

        AVQuery<AVObject> avQuery = new AVQuery<AVObject>("FavirateReadModel");
        avQuery.orderByDescending("updatedAt");
        avQuery.whereEqualTo("user", AVUser.getCurrentUser());
        // Fetches the pointed item in the same query, so getAVObject returns its full fields for
        // parseReadModel.
        avQuery.include("readModel");
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    List<ReadModel> readModels = new ArrayList<ReadModel>();
                    for (int i = 0; i < list.size(); i++) {
                        AVObject avObject = list.get(i).getAVObject("readModel");
                        ReadModel model = ReadServer.parseReadModel(avObject);
                        readModels.add(model);

                        // Registers each link row id with its item, the same record favoriteModel
                        // makes after a successful save.
                        FavoriteCenter.saveFavirateModel(list.get(i).getObjectId(), model);
                    }

                    if (callback != null) {
                        callback.onResponse(readModels);
                    }
                } else {
                    if (callback != null) {
                        callback.onResponse(null);
                    }
                }
            }
        });
    }

}
