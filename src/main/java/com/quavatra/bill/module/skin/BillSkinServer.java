/*
 * Fetches one page of SkinPackage records from the cloud backend and turns each into a
 * BillSkinModel for the caller's listener. Pages are keyed by creation time: records come oldest
 * first, and the next page starts strictly after the createdAt the caller passes back. The
 * listener is always called, either with models and a null error or, after a toast, with a null
 * list and the error.
 */
package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.network.ForumServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillSkinServer {
    public static void requestSkinPackageByPage(int count, Date lastTime, final ForumServer.IForumDataListener listener) {
        AVQuery<AVObject> q = new AVQuery<>("SkinPackage");
        // Ascending order is what makes the last item's createdAt a usable cursor for the next
        // page.
        q.orderByAscending("createdAt");
        if (lastTime != null) {
            q.whereGreaterThan("createdAt", lastTime);
        }
        q.limit(count);
        // Pulls in the package and preview file objects so parseSkinModel can read their URL and
        // size.
        q.include("package");
        q.include("preview");
        // Only records with skinVersion below 3, platform android and this app's package name are
        // returned.
        q.whereLessThan("skinVersion", 3);
        q.whereEqualTo("platform", "android");
        q.whereEqualTo("app", CommonData.PACKAGENAME);
        q.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    List skins = new ArrayList<>();
                    for (int i = 0; i < list.size(); ++i) {
                        BillSkinModel item = parseSkinModel(list.get(i));
                        skins.add(item);
                    }
                    listener.onData(skins, e);
                } else {
                    ToastTool.showToast("在线获取皮肤失败：" + e.getMessage());
                    listener.onData(null, e);
                }
            }
        });
    }

    /**
     * A null record yields null; otherwise the preview URL, package file and its size, and the
     * counters are copied into a new model.
     */
    private static BillSkinModel parseSkinModel(AVObject avObject) {
        if (avObject == null)
            return null;
        BillSkinModel item = new BillSkinModel();
        item.skinVersion = avObject.getInt("skinVersion");
        item.name = avObject.getString("name");
        item.previewUrl = avObject.getAVFile("preview").getUrl();
        item.skinPackage = avObject.getAVFile("package");
        item.length = item.skinPackage.getSize();
        item.packageName = avObject.getString("packageName");
        item.createdAt = avObject.getCreatedAt();
        item.downloadCount = avObject.getInt("downloadCount");
        item.objectId = avObject.getObjectId();
        item.money = avObject.getInt("money");
        return item;
    }
}
