/*
 * Reads the current user's membership state from the cloud store with one synchronous query. The
 * result is one of three int codes, which callers compare against the constants.
 */
package com.quavatra.bill.vip;

import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import org.json.JSONObject;

import java.util.List;

/**
 * Tells whether a user is a VIP. The membership is the "vip" JSON {time, info, expire} of the
 * user's UserConfig row, which VipOrderServer writes once an order is paid.
 */
public class VipCenter {

    /**
     * These are plain codes, not flags, so callers compare for equality.
     */
    public static final int VIP = 0;
    public static final int NOT_VIP = 1;
    public static final int EXPIRED = 2;

    /**
     * 0 while the membership runs, 2 once its expire time has passed, 1 for no user, no
     * membership, or when the record cannot be read.
     */
    public static int isVip(AVUser user) {
        if (user == null) {
            return NOT_VIP;
        }
        try {
            AVQuery<AVObject> query = new AVQuery<AVObject>("UserConfig");
            query.whereEqualTo("user", user);
            // find() blocks the calling thread until the network answers.
            List<AVObject> list = query.find();
            if (list == null || list.size() == 0) {
                return NOT_VIP;
            }
            // If several rows match, only the first is read.
            String vip = list.get(0).getString("vip");
            if (TextUtils.isEmpty(vip)) {
                return NOT_VIP;
            }
            // Malformed JSON or a missing "expire" key throws, and the catch below turns that into
            // NOT_VIP.
            long expire = new JSONObject(vip).getLong("expire");
            // The comparison is strict, so an expire equal to now counts as EXPIRED.
            return expire > System.currentTimeMillis() ? VIP : EXPIRED;
        } catch (Exception e) {
            e.printStackTrace();
            return NOT_VIP;
        }
    }
}
