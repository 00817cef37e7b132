/*
 * Static helpers over the local DiaryCategoryModel table through CommDao. The current category is
 * not kept in memory; it is found each time by querying for select = true. changeCategory rewrites
 * that flag on every stored row, so at most one row carries it. Save and modify both go through
 * createOrUpdateModel.
 */
package com.beldenia.diary.category;

import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.ToastTool;
import com.beldenia.diary.module.diary.DiaryCategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The diary categories stored on this device and the current one, which is the stored category
 * whose select flag is set (none set: all diaries, the default notebook).
 */
public class DiaryCategoryManagerCenter {

    /**
     * 获取所有分类
     */
    public static List<DiaryCategoryModel> getAllAccount() {
        // A null result from the DAO becomes an empty list, so callers can loop without a check.
        List list = CommDao.queryAll(DiaryCategoryModel.class);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * 获取当前分类, or null when none is chosen.
     */
    public static DiaryCategoryModel getCurrentAccount() {
        HashMap<String, Object> keyValues = new HashMap<>();
        keyValues.put("select", true);
        List<DiaryCategoryModel> list = CommDao.query(keyValues, DiaryCategoryModel.class);
        if (list == null || list.size() == 0) {
            return null;
        }
        // If several rows carry the flag, the first one returned wins.
        return list.get(0);
    }

    public static boolean isCurrent(DiaryCategoryModel model) {
        DiaryCategoryModel current = getCurrentAccount();
        // Categories are compared by _id, not by reference, because each call loads fresh objects.
        return current != null && model != null && current._id == model._id;
    }

    /**
     * 切换分类: sets the select flag on the stored category with to's _id and clears it on the
     * others; null chooses none.
     */
    public static DiaryCategoryModel changeCategory(DiaryCategoryModel to) {
        List<DiaryCategoryModel> list = getAllAccount();
        for (int i = 0; i < list.size(); i++) {
            DiaryCategoryModel model = list.get(i);
            // Every stored row is written back, even unchanged ones; with to null all flags end
            // false, which means the default notebook.
            model.select = to != null && to._id == model._id;
            CommDao.createOrUpdateModel(model);
        }
        if (to != null) {
            // to is the caller's object, not one of the loaded rows, so its own flag is set here
            // to match what was stored.
            to.select = true;
        }
        return to;
    }

    /**
     * The same call as changeCategory, under the name the category editor uses.
     */
    public static DiaryCategoryModel changeAccount(DiaryCategoryModel to) {
        return changeCategory(to);
    }

    /**
     * True when no other category has this name; otherwise shows a toast and returns false.
     */
    public static boolean isAccountUsed(DiaryCategoryModel model) {
        List<DiaryCategoryModel> list = getAllAccount();
        for (int i = 0; i < list.size(); i++) {
            DiaryCategoryModel other = list.get(i);
            // The model's own row is skipped by _id, so keeping a category's current name passes
            // the check.
            if (other.name != null && other.name.equals(model.name) && other._id != model._id) {
                ToastTool.showToast("分类名已经被使用，请更换名字");
                return false;
            }
        }
        return true;
    }

    public static boolean saveAccount(DiaryCategoryModel model) {
        CommDao.createOrUpdateModel(model);
        return true;
    }

    public static boolean modifyAccount(DiaryCategoryModel model) {
        CommDao.createOrUpdateModel(model);
        return true;
    }
}
