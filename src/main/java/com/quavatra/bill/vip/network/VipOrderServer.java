/*
 * Drives a VIP purchase through the cloud object store: prepareToPay saves a new OrderModel row
 * for the logged-in user with a fresh trade number and a pending status, queryPayResult polls a
 * payment server for that trade, and changeOrderStatus writes the new status and then grants
 * membership. The grant step, addVipToUser, finds or creates the current user's UserConfig row and
 * stores a JSON text holding the start time, a description and an expiry computed from the chosen
 * plan. All cloud calls are asynchronous and report through the listener passed in, so callers
 * must wait for it before using the saved objects.
 */
package com.quavatra.bill.vip.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.listener.ICommerceObjectListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VipOrderServer {

    /**
     * Class name of order rows, shared by creation and by the status update so both touch the same
     * table.
     */
    private static final String ORDER_MODEL = "OrderModel";

    public static void prepareToPay(String pkgName, String information, float price,String payment,
                            final ICommerceObjectListener iCommerceObjectListener){
        // Without a logged-in user the method returns after a toast and never calls the listener.
        if (AVUser.getCurrentUser() == null){
            ToastTool.showToast("请先登录");
            return;
        }

        final AVObject object = new AVObject(ORDER_MODEL);
        object.put("pkgName", pkgName);
        object.put("payment", payment);
        object.put("type" , "vip");
        object.put("price" , price);
        // Each order gets a new 15-character trade number from getOutTradeNo, stored on the row so
        // a later status poll can refer to it.
        object.put("tradeNo" , getOutTradeNo());
        object.put("information" , information);
        object.put("status" , "待支付");
        object.put("user" , AVUser.getCurrentUser());
        object.put("version" , CommonData.LOCAL_VERSION);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
            // The listener receives the order object even when the save failed, so it must check e
            // before trusting the object's id.
            iCommerceObjectListener.onData(object, e);
            }
        });
    }

    /**
     * Same polling as SettleServer.queryPayResult, except that the server base address comes from
     * the caller.
     */
    public static void queryPayResult(final String baseUrl,final String tradeNo, final long delay,final ICommerceObjectListener<String> listener){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delay > 0){
                        Thread.sleep(delay);
                    }

                    String url =baseUrl + "/checkTradeNo.action?tradeno=" + tradeNo;
                    HttpPost httpParams = new HttpPost(url);
                    DefaultHttpClient client = new DefaultHttpClient();

                    client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 6 * 1);
                    client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000 * 6 * 1);

                    client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

                    HttpResponse httpResponse = client.execute(httpParams);

                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String contents = EntityUtils.toString(httpResponse.getEntity());
                        listener.onData(contents,null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    listener.onData(null,new AVException(e));
                }
            }
        });
    }

    public static void changeOrderStatus(String orderId ,final int select, String status,
                                         final ICommerceObjectListener listener) {
        // createWithoutData addresses an existing row by id, so only the status field is sent, not
        // a full copy of the order.
        AVObject object = AVObject.createWithoutData(ORDER_MODEL, orderId);
        object.put("status" , status);
        final AVObject object1 = object;
        object1.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The server's update time becomes the membership start; if the object has none,
                // e.g. after a failed save, the device clock is used instead.
                Date date = object1.getUpdatedAt();
                if(date == null){
                    date = new Date();
                }
                // The grant runs from inside the save callback, so it always follows the status
                // write; the e from this save is not forwarded to the listener.
                addVipToUser(date,select,listener);
            }
        });
    }

    private static void addVipToUser(final Date date, final int select,
                                     final ICommerceObjectListener listener) {
        // The config row is looked up by the current user, so the caller must still be logged in
        // when the save callback fires.
        AVQuery<AVObject> query = new AVQuery<AVObject>("UserConfig");
        query.whereEqualTo("user" , AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, AVException e) {
                if(e == null){
                    // No row yet: a new one is created carrying the user, the VIP JSON and the
                    // package name.
                    if(list == null || list.size() == 0){
                        final AVObject newObject = new AVObject("UserConfig");
                        newObject.put("user", AVUser.getCurrentUser());
                        newObject.put("vip", getVipInfo(date,select));
                        newObject.put("pkgName", CommonData.PACKAGENAME);
                        newObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                listener.onData(newObject,e);
                            }
                        });
                    }else{
                        // When several rows match, only the first one returned is updated.
                        list.get(0).put("vip", getVipInfo(date,select));
                        list.get(0).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                listener.onData(list.get(0),e);
                            }
                        });
                    }
                }else{
                    // A failed query reports an empty string with a null error to the listener.
                    listener.onData("",null);
                }
            }
        });
    }

    /**
     * For select 3 and a start T the JSON holds time T and expire T + 31536000000 (365 days in
     * ms); a JSON failure yields an empty string.
     */
    private static String getVipInfo(Date date, int select) {
        JSONObject object = new JSONObject();
        try {
            object.put("time" ,date.getTime());
            object.put("info" ,getDes(select));
            object.put("expire" ,date.getTime()+ getDuration(select));
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unknown select values leave only the prefix, while getDuration falls back to 90 days for
     * them.
     */
    private static String getDes(int select) {
        StringBuffer des = new StringBuffer();
        des.append("女生记账VIP-");
        switch (select){
            case 1:
                des.append("季会员");
                break;
            case 2:
                des.append("半年会员");
                break;
            case 3:
                des.append("年会员");
                break;
        }
        return des.toString();
    }

    /**
     * 生成唯一 的订单号
     */
    public static String getOutTradeNo() {
        // Ten digits of month to second, then the first five characters of a random int: e.g.
        // "0314152233" + "-123456789" is cut to "0314152233-1234" and returned as
        // "0314152233_1234".
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        // The cut keeps 15 characters, so two orders made in the same second differ only in those
        // five random characters.
        key = key.substring(0, 15);
        // A negative random int leaves a minus sign, which is replaced here by an underscore.
        return key.replaceAll("-", "_");
    }

    private static long getDuration(int select) {
        // 90 days is the fallback for any select other than 1 to 3.
        int days = 90;
        switch (select){
            case 1:
                // Plan 1 counts three 31-day months, 93 days.
                days = 31 * 3;
                break;
            case 2:
                days = 183;
                break;
            case 3:
                days = 365;
                break;
            default:
                break;
        }
        // The long cast comes first so the product is computed in long: 365 days is 31536000000
        // ms, beyond the int limit of 2147483647.
        return (long) days * 24 * 60 * 60 * 1000;
    }
}
