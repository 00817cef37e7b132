/*
 * Holds the set-up every bill and chart test shares: reset() returns static state and settings to
 * defaults before each test, and a few builders write ledgers and bills into the local database
 * with chosen times. bills() launches the app and hands back its bill tab, and press() taps a
 * NumberKeyBoard key through real touch events. Queued main-looper tasks run only when idle() is
 * called, so callers flush it after steps that post work.
 */
package com.quavatra.bill.module.bill;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.StartAppTest;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.net.AccountServer;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.chart.BillDetailActivity;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the bill and chart tests: clean statics, bills in the database, key presses. */
public class BillTestSupport {

    /** Statics outlive one test in the sandbox, so each test starts from the default ledger and settings. */
    public static void reset() {
        // Views and activities held in statics would otherwise still point at the screens of an
        // earlier test.
        BillMainActivity._instance = null;
        BillMainView.instance = null;
        AccountLeftDrawer.instance = null;
        BillDetailActivity.billList = null;
        // A null account makes the default ledger current.
        AccountManagerCenter.changeAccount(null);
        UserSettingModel s = UserSettings.getUserSettingModel();
        // Cycle 0 with startDay 1 gives monthly periods from the first of the month, with no
        // budget shown.
        s.cycle = 0;
        s.startDay = 1;
        s.showBudget = false;
        s.totalBudget = "";
    }

    public static long at(int year, int month1, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and the result
        // depends only on the arguments and the default time zone; month1 is one-based, as in
        // at(2024, 3, 5, 0, 0) for 5 March 2024 at midnight.
        c.clear();
        c.set(year, month1 - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** A bill of type (0 expense, 1 income) with a new-style name and picIndex, saved locally. */
    public static BillModel bill(int type, float value, String name, int picIndex, long time, AccountModel account) {
        BillModel b = new BillModel();
        b.type = type;
        b.value = value;
        b.name = name;
        b.picIndex = picIndex;
        b.time = time;
        b.account = account;
        // The bill is returned so a caller can change fields and save it again.
        CommDao.createOrUpdateModel(b);
        return b;
    }

    /** Marks a saved bill as uploaded under this objectId, as a finished sync leaves it. */
    public static BillModel uploaded(BillModel b, String objectId) {
        // Both fields are set and the row saved again, so the stored bill matches what a sync
        // leaves.
        b.hasUpLoaded = true;
        b.objectId = objectId;
        CommDao.createOrUpdateModel(b);
        return b;
    }

    public static AccountModel account(String name, int color) {
        AccountModel a = new AccountModel();
        a.name = name;
        a.colorIndex = color;
        // stored on the (in-process) server first, as AddAccountActivity does
        AccountServer.newAccount(a, new SaveCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        // Runs the posted server callback before the ledger is stored locally.
        idle();
        CommDao.createOrUpdateModel(a);
        return a;
    }

    /** Starts the app as the launcher does and returns its bill tab. */
    public static BillMainView bills() throws Exception {
        // launch sets BillMainView.instance, which is read straight after.
        StartAppTest.launch();
        return BillMainView.instance;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the key with this code on the keyboard as a finger would. */
    public static void press(NumberKeyBoard kb, int code) {
        // Keys are matched on their first code only.
        for (Keyboard.Key k : kb.getKeyboard().getKeys()) {
            if (k.codes[0] == code) {
                // Key positions are relative to the keyboard's content area, so padding is added
                // to hit the key's centre.
                float x = kb.getPaddingLeft() + k.x + k.width / 2f, y = kb.getPaddingTop() + k.y + k.height / 2f;
                long t = SystemClock.uptimeMillis();
                kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // Down and up at the same point, 50 ms apart, make a single tap.
                kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // A code with no key fails the test rather than doing nothing.
        throw new AssertionError("no key " + code);
    }

    public static void type(NumberKeyBoard kb, String keys) {
        // Each character's char value is the key code, so "12+3" presses the keys coded '1', '2',
        // '+' and '3'.
        for (char c : keys.toCharArray()) press(kb, c);
    }
}
