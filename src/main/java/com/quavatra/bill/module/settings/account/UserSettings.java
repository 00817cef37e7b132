/*
 * Keeps the logged-in user's settings in a UserSettingModel: book name and colour, cycle, start
 * day, budget flag, total budget and per-category budget groups. The model is cached in a static
 * field and stored as JSON. getUserSettingModel reads the cache first, then local storage under a
 * per-user RhythmUtil key, and falls back to an empty model. saveToCloud writes the same JSON to
 * the user's UserConfig object, and only after a successful save does saveToLocal update local
 * storage and the cache. parseUserSetting and getJSONStrBySettings define the one JSON format both
 * stores share.
 */
package com.quavatra.bill.module.settings.account;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.listener.ICommerceObjectListener;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings {

    /**
     * Static cache shared by all callers; only getUserSettingModel and saveToLocal assign it.
     */
    private static UserSettingModel userSettingModel;

    public static UserSettingModel getUserSettingModel() {

        if (userSettingModel != null) {
            return userSettingModel;
        }

        // The default model built while no user is logged in is cached too, so later calls keep
        // returning it after login until saveToLocal replaces it.
        if (AVUser.getCurrentUser() == null) {
            userSettingModel = new UserSettingModel();
            return userSettingModel;
        }

        // The key includes the user's objectId, so each account on the device has its own stored
        // settings.
        String jsonStr = RhythmUtil.getValue("user_settings_" + AVUser.getCurrentUser().getObjectId());

        if (TextUtils.isEmpty(jsonStr)) {
            userSettingModel = new UserSettingModel();
            return userSettingModel;
        }

        userSettingModel = parseUserSetting(jsonStr);
        return userSettingModel;
    }

    private static UserSettingModel parseUserSetting(String jsonStr) {


        UserSettingModel userSettingModel = new UserSettingModel();


        try {

            if (TextUtils.isEmpty(jsonStr)) {
                return userSettingModel;
            }

            // Every key is read with a throwing getter, so a missing or mistyped key jumps to the
            // catch and the model keeps only the fields set before it; e.g. JSON lacking startDay
            // still returns accountName, accountColor and cycle, with an empty list.
            JSONObject joSettings = new JSONObject(jsonStr);

            userSettingModel.accountName = joSettings.getString("accountName");
            userSettingModel.accountColor = joSettings.getInt("accountColor");
            userSettingModel.cycle = joSettings.getInt("cycle");
            userSettingModel.startDay = joSettings.getInt("startDay");
            userSettingModel.showBudget = joSettings.getBoolean("showBudget");
            userSettingModel.totalBudget = joSettings.getString("totalBudget");

            // Each classify entry is one budget group; its budget, name, category names and
            // picIndex integers go into a new bean that is appended to the model's list.
            JSONArray classifyList = joSettings.getJSONArray("classify");

            for (int j = 0; j < classifyList.length(); j++) {
                JSONObject budgetClassifyBeanObj = classifyList.getJSONObject(j);
                UserSettingModel.BudgetClassifyBean budgetClassifyBean = new UserSettingModel.BudgetClassifyBean();
                budgetClassifyBean.budget = budgetClassifyBeanObj.getString("budget");
                budgetClassifyBean.name = budgetClassifyBeanObj.getString("name");

                JSONArray classify = budgetClassifyBeanObj.getJSONArray("classify");
                for (int k = 0; k < classify.length(); k++) {
                    budgetClassifyBean.classify.add(classify.getString(k));
                }

                JSONArray picIndexArray = budgetClassifyBeanObj.getJSONArray("picIndex");
                for (int k = 0; k < picIndexArray.length(); k++) {
                    budgetClassifyBean.picList.add(picIndexArray.getInt(k));
                }

                userSettingModel.list.add(budgetClassifyBean);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userSettingModel;
    }

    /**
     * Produces the JSON that parseUserSetting reads back; returns null if org.json throws while
     * building it.
     */
    public static String getJSONStrBySettings(UserSettingModel userSettingModel) {

        try {

            JSONObject joSettings = new JSONObject();

            joSettings.put("accountName", userSettingModel.accountName);
            joSettings.put("accountColor", userSettingModel.accountColor);
            joSettings.put("cycle", userSettingModel.cycle);
            joSettings.put("startDay", userSettingModel.startDay);
            joSettings.put("showBudget", userSettingModel.showBudget);
            joSettings.put("totalBudget", userSettingModel.totalBudget);

            JSONArray classifyList = new JSONArray();
            // classifyList is attached before it is filled; org.json stores the array object
            // itself, so entries put into it afterwards still appear in the output.
            joSettings.put("classify", classifyList);

            for (int j = 0; j < userSettingModel.list.size(); j++) {
                JSONObject budgetClassifyBeanObj = new JSONObject();
                classifyList.put(budgetClassifyBeanObj);

                budgetClassifyBeanObj.put("budget", userSettingModel.list.get(j).budget);
                budgetClassifyBeanObj.put("name", userSettingModel.list.get(j).name);

                JSONArray classify = new JSONArray();
                for (int k = 0; k < userSettingModel.list.get(j).classify.size(); k++) {
                    classify.put(userSettingModel.list.get(j).classify.get(k));
                }


                JSONArray picIndex = new JSONArray();
                for (int k = 0; k < userSettingModel.list.get(j).picList.size(); k++) {
                    picIndex.put(userSettingModel.list.get(j).picList.get(k));
                }

                budgetClassifyBeanObj.put("classify", classify);
                budgetClassifyBeanObj.put("picIndex", picIndex);
            }



            return joSettings.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up UserConfig rows whose user is the current AVUser, then updates the first match or
     * creates a new row. The listener is called in every outcome, with an empty string in place of
     * an AVObject when the query itself fails.
     */
    public static void saveToCloud(final UserSettingModel userSettingModel, final ICommerceObjectListener listener) {


        AVQuery query = new AVQuery("UserConfig");
        query.whereEqualTo("user", AVUser.getCurrentUser());

        query.findInBackground(new FindCallback() {
            @Override
            public void done(final List list, AVException e) {

                if (e == null) {

                    // When several rows match, only the first is updated.
                    if (list != null && list.size() != 0) {

                        ((AVObject) list.get(0)).put("usersettings", getJSONStrBySettings(userSettingModel));
                        ((AVObject) list.get(0)).put("pkgName", CommonData.PACKAGENAME);
                        ((AVObject) list.get(0)).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {

                                if (e == null) {
                                    // Local storage and the cache change only after the cloud save
                                    // succeeds, so they hold the same JSON as the server.
                                    saveToLocal(AVUser.getCurrentUser(), getJSONStrBySettings(userSettingModel));
                                }
                                listener.onData((AVObject) list.get(0), e);
                            }
                        });

                    } else {
                        final AVObject object = new AVObject("UserConfig");
                        object.put("user", AVUser.getCurrentUser());
                        object.put("usersettings", getJSONStrBySettings(userSettingModel));
                        object.put("pkgName", CommonData.PACKAGENAME);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {

                                if (e == null) {
                                    saveToLocal(AVUser.getCurrentUser(), getJSONStrBySettings(userSettingModel));
                                }

                                listener.onData(object, e);
                            }
                        });
                    }
                } else {
                    listener.onData("", e);
                }
            }
        });
    }

    /**
     * Stores the JSON under the same per-user key that getUserSettingModel reads, then re-parses
     * it into the cache so the next getUserSettingModel call returns the new settings.
     */
    public static void saveToLocal(AVUser user, String json) {

        RhythmUtil.saveValue("user_settings_" + user.getObjectId(), json);

        userSettingModel = parseUserSetting(json);
    }
}
