/*
 * Builds the payment request body and polls the payment server for a trade's result. getParmas
 * turns one order into a JSON object and runs its UTF-8 text through DES.DesEncrypt with the
 * caller's key, returning the resulting bytes or null on any failure. queryPayResult runs on the
 * ThreadPool, so its listener is called from a background thread, after the optional delay, with
 * the response body of a 200 reply or with the exception wrapped in an AVException.
 */
package com.quavatra.bill.vip.network;

import com.avos.avoscloud.AVException;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.bill.listener.ICommerceObjectListener;
import com.quavatra.bill.vip.tool.NumberTool;
import com.sign.DES;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettleServer {

    public static final String    URL         = "http://pay.example";
    public static final String    YEN         = "¥";

    public static byte[] getParmas( float price ,String  payment, String orderId, String des,String key,String tradeNo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tradeNo",tradeNo);
            // Price goes out as two-decimal text rather than as a JSON number, e.g. 12.5f becomes
            // "12.50".
            jsonObject.put("price", NumberTool.floatFormat(price));
            jsonObject.put("payMethod",getPaymenthodEn(payment));
            jsonObject.put("orderId", orderId);
            jsonObject.put("des", des);

            String needData=jsonObject.toString();
            DES des333 = new DES();
            // Key and payload are both taken as UTF-8 bytes, and the third argument 1 is passed
            // through to DesEncrypt unchanged.
            byte[] value2 = des333.DesEncrypt(key.getBytes("UTF-8"), needData.getBytes("UTF-8"),1);
            return value2;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must handle a null body.
        return  null;
    }

    private static String getPaymenthodEn(String paymethod) {
        // Only an exact match of the fixed label gives "z"; every other payment name, including an
        // empty one, gives "w".
        if (paymethod.equals("支付宝")){
            return "z";
        }else {
            return "w";
        }
    }


    public static void queryPayResult(final String tradeNo, final long delay, final ICommerceObjectListener<String> listener){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A delay of zero or less skips the wait, so the first poll can go out at
                    // once.
                    if (delay > 0){
                        Thread.sleep(delay);
                    }

                    String url =URL + "/checkTradeNo.action?tradeno=" + tradeNo;
                    HttpPost httpParams = new HttpPost(url);
                    DefaultHttpClient client = new DefaultHttpClient();

                    // 1000 * 6 * 1 is 6000 ms: six seconds to connect and six seconds of read
                    // silence before the request fails into the catch.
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
                    // Any failure, including an interrupted sleep or a timeout, reaches the
                    // listener as a null body plus the wrapped exception.
                    listener.onData(null,new AVException(e));
                }
            }
        });
    }
}
