/*
 * Keeps the ledger in use in the static currentAccount, where null stands for the built-in default
 * ledger, and keeps the select column of the local AccountModel rows in step with it. initAccount
 * restores it from stored rows, and changeAccount rewrites every row's flag and reloads the main
 * screen. The other methods check names, save rows or build a model from a cloud AVObject.
 */
package com.quavatra.bill.module.bill.tool;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.model.AccountModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountManagerCenter {

    /**
     * Takes the first stored row with select set. When none is set, currentAccount keeps its
     * previous value, which is null at start.
     */
    public static void initAccount() {
        List<AccountModel> accountModels = getAllAccount();
        for (int i = 0; i < accountModels.size(); i++) {
            AccountModel accountModel = accountModels.get(i);
            if (accountModel.select) {
                currentAccount = accountModel;
                break;
            }
        }
    }

    /**
     * 获取所有账本
     */
    public static List<AccountModel> getAllAccount() {
        // A null result from CommDao becomes an empty list, so callers can loop without a null
        // check.
        List list = CommDao.queryAll(AccountModel.class);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private static AccountModel currentAccount;

    /**
     * 获取当前使用的账本
     */
    public static AccountModel getCurrentAccount() {
        return currentAccount;
    }

    /**
     * 切换账本
     *
     * @param to 切换到哪个账本上
     */
    public static AccountModel changeAccount(AccountModel to) {
        if (to == null) {
            currentAccount = null;
        }
        // When no rows exist, currentAccount changes only for a null target. A non-null to is not
        // stored, and null is returned.
        List list = CommDao.queryAll(AccountModel.class);
        if (list == null || list.size() == 0) {
            refreshMainView();
            return null;
        }
        HashMap<String, Object> queryKeyValues = new HashMap<>();
        //设置切换选择
        for (int i = 0; i < list.size(); i++) {
            AccountModel accountModel = (AccountModel) list.get(i);
            if (to != null) {
                // Rows are matched by name rather than _id. With to named A, every row named A
                // gets select true and all others get false.
                if (to.name.equals(accountModel.name)) {
                    accountModel.select = true;
                } else {
                    accountModel.select = false;
                }
            } else {
                accountModel.select = false;
            }
            // The shared map's _id entry is replaced on each pass, so every row is written back
            // under its own _id.
            queryKeyValues.put("_id", accountModel._id);
            CommDao.createOrUpdateByKeys(accountModel, queryKeyValues);
        }
        currentAccount = to;

        refreshMainView();

        return to;
    }

    /**
     * The main activity's refresh reloads the bill list and the chart tab, so both follow the
     * ledger.
     */
    private static void refreshMainView() {
        if (BillMainActivity._instance != null) {
            BillMainActivity._instance.refresh();
        }
    }

    /**
     * 判断用户定义的账本是否被使用
     */
    public static boolean isAccountUsed(AccountModel accountModel) {
        // Returns false with a toast when another account already has the name, true when it is
        // free. The account being edited (same _id) does not count.
        List<AccountModel> list = getAllAccount();
        for (int i = 0; i < list.size(); i++) {
            AccountModel accountModel1 = list.get(i);
            if (accountModel1.name.equals(accountModel.name) && accountModel1._id != accountModel._id) {
                ToastTool.showToast("账本名已经被使用，请更换名字");
                return false;
            }
        }
        return true;
    }

    public static boolean modifyAccount(AccountModel accountModel) {
        HashMap<String, Object> queryKeyValues = new HashMap<>();
        // Keyed by objectId, so the row holding that cloud record is updated. The method returns
        // true without checking the write.
        queryKeyValues.put("objectId", accountModel.objectId);
        CommDao.createOrUpdateModel(accountModel, queryKeyValues);
        return true;
    }

    public static boolean saveAccount(AccountModel accountModel) {
        List<AccountModel> list = getAllAccount();
        for (int i = 0; i < list.size(); i++) {
            AccountModel accountModel1 = list.get(i);
            // Unlike isAccountUsed there is no _id exclusion. Any stored row with the same name,
            // including the passed model itself, blocks the save.
            if (accountModel1.name.equals(accountModel.name)) {
                ToastTool.showToast("账本名已经被使用，请更换名字");
                return false;
            }
        }
        CommDao.createOrUpdateModel(accountModel);
        return true;
    }

    /**
     * Builds a new model from a cloud record using the same keys AccountServer writes; _id is not
     * assigned here.
     */
    public static AccountModel parseAccount(AVObject avObject) {
        if (null == avObject) {
            return null;
        }
        AccountModel model = new AccountModel();
        model.name = avObject.getString("name");
        model.objectId = avObject.getObjectId();
        model.select = avObject.getBoolean("select");
        model.colorIndex = avObject.getInt("colorIndex");
        model.delete = avObject.getInt("delete");
        model.des = avObject.getString("des");
        return model;
    }
}
