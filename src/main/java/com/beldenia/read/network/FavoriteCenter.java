/*
 * Keeps local favorites of read items in step with the server. Saving stores the read item and a
 * favorite row that points to it through readObjId. Deleting asks the server first and removes the
 * local row only on success or error code 1. Lookup and clearing work on the local table alone,
 * and readObjId is the key that every lookup and upsert of a favorite row uses.
 */
package com.beldenia.read.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.CommDao;
import com.beldenia.read.model.FavirateModel;
import com.beldenia.read.model.ReadModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteCenter {

    /**
     * Keeps one local favorite per read model, because the row is upserted by readObjId. favId is
     * the server favorite's objectId, which a later delete uses.
     */
    public static void saveFavirateModel(String favId, final ReadModel model) {
        // The read item is stored first, keyed by its own objectId, and the favorite row below
        // then refers to it through readModel.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("objectId", model.objectId);
        CommDao.createOrUpdateByKeys(model, map);

        Map<String, Object> keyVal = new HashMap<String, Object>();
        keyVal.put("readObjId", model.objectId);
        FavirateModel favirateModel = new FavirateModel();
        // Every saved row is marked favirate = true; removing a favorite deletes the row instead
        // of clearing this flag.
        favirateModel.favirate = true;
        favirateModel.readObjId = model.objectId;
        favirateModel.objectId = favId;
        favirateModel.readModel = model;
        favirateModel.type = model.type;

        CommDao.createOrUpdateByKeys(favirateModel, keyVal);
    }

    public static void deleteFavirateModel(final FavirateModel model, final SaveCallback callback) {
        // When nobody is logged in, ReadServer returns without calling back, so callback is never
        // called either.
        ReadServer.deleteFavirateModel(model, new DeleteCallback() {
            @Override
            public void done(AVException e) {
                // Error code 1 is handled like success: the local row is removed and the callback
                // gets null.
                if (e == null || e.getCode() == 1) {
                    CommDao.deleteModel(model);
                    // The callback is called on both paths, so it must not be null.
                    callback.done(null);
                } else {
                    callback.done(e);
                }
            }
        });
    }

    public static void clearFavorite() {
        // This works on the local table only; no server call is made here, so server favorites
        // stay as they are.
        CommDao.deleteClass(FavirateModel.class);
    }

    /**
     * Returns the first local favorite for this read model's objectId, or null when there is none.
     */
    public static FavirateModel isFavorite(ReadModel model) {
        Map<String, Object> keyVal = new HashMap<String, Object>();
        keyVal.put("readObjId", model.objectId);
        // When several rows share one readObjId, the first one the query returns is used.
        List models = CommDao.query(keyVal, FavirateModel.class);
        if (models == null || models.size() == 0) {
            return null;
        }

        return (FavirateModel) models.get(0);
    }

}
