/*
 * Tests the bill reminder: a "PUSH_MESSAGE_ACTION" broadcast carrying a "PUSH_MESSAGE_TYPE" should
 * post notification 1 on channel "bill_reminder", with a text that depends on the type and on
 * whether a bill has been recorded.
 */
package com.quavatra.bill.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavatra.bill.module.settings.SettingsKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.quavatra.bill.module.bill.BillTestSupport.bill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReminderTest {

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String remind(String type) {
        // setPackage limits the broadcast to this app's receivers; idling the main looper lets the
        // receiver run before the notification is read.
        context.sendBroadcast(new Intent("PUSH_MESSAGE_ACTION").setPackage(context.getPackageName()).putExtra("PUSH_MESSAGE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getNotification(1);
        assertNotNull(n);
        assertEquals("bill_reminder", n.getChannelId());
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void reminderFollowsTodaysBills() {
        assertEquals("您最近3天都没有记录新的账单呢", remind("T1"));
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("bill_reminder"));

        // Records one bill timestamped 3,600,000 ms (one hour) before now, so the reminders below
        // take the has-bills branch.
        bill(0, 8, "餐饮", 1, System.currentTimeMillis() - 3600000L, null);
        assertEquals("我的小鱼你醒了，还认识早晨吗？", remind("T1"));
        assertEquals("结束了一天繁忙的生活，给自己打个call吧！", remind("T2"));
        // Three reminders were posted, yet one notification remains: each reuses id 1 and replaces
        // the one before.
        assertEquals(1, notifications.size());
    }
}
