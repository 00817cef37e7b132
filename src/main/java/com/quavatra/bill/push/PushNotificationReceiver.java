/*
 * Posts a bill-keeping reminder when a "PUSH_MESSAGE_ACTION" broadcast arrives; broadcasts with
 * any other action are ignored. It queries BillModel rows whose time falls in the last three days
 * and picks the text from that result. If there are none, it sends a reminder that nothing was
 * recorded; otherwise it sends a morning or evening greeting chosen by the message type. The
 * notification opens the app's launch activity, and any failure along the way is printed and
 * swallowed, so no notification is shown.
 */
package com.quavatra.bill.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.quavatra.app.bill.R;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.module.bill.model.BillModel;

import java.util.List;

public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("PUSH_MESSAGE_ACTION".equals(action)) {

            String content;
            String type = intent.getStringExtra("PUSH_MESSAGE_TYPE");
            // A missing type falls back to "T1", so it yields the morning text when bills exist.
            if (TextUtils.isEmpty(type)) {
                type = "T1";
            }

            try {
                // 查询账单数据
                long currentTimeMillis = System.currentTimeMillis();
                // The window is 3*1000*60*60*24 = 259,200,000 ms, the last 3 days up to now, as the text says.
                List<BillModel> modelList = CommDao.queryWhere(BillModel.class).where().between("time", currentTimeMillis - 3 * 1000 * 60 * 60 * 24, currentTimeMillis).query();
                if (modelList.size() <= 0) {
                    content = "您最近3天都没有记录新的账单呢";
                } else {
                    // Matching uses contains, so any type string with "T1" in it, for example
                    // "T1a", counts as morning.
                    if (type.contains("T1")) {
                        content = "我的小鱼你醒了，还认识早晨吗？";
                    } else {
                        content = "结束了一天繁忙的生活，给自己打个call吧！";
                    }
                }
                // Every exception in this block, including a failed bill query, ends in the catch
                // below with no notification shown.
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android 8 a notification is shown only on a channel.
                nm.createNotificationChannel(new NotificationChannel("bill_reminder", "记账提醒", NotificationManager.IMPORTANCE_DEFAULT));
                // This builder constructor takes a channel id and exists only from Android 8,
                // hence the lint suppression.
                @SuppressLint("NewApi") Notification.Builder builder = new Notification.Builder(context, "bill_reminder");
                builder.setDefaults(Notification.DEFAULT_ALL);

                // 点击打开应用
                builder.setContentIntent(PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                // Tapping the notification also removes it.
                builder.setAutoCancel(true);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setContentText(content);
                // A fixed id of 1 makes each new reminder replace the previous one instead of
                // stacking.
                nm.notify(1, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
