/*
 * Shared helpers for the discovery tests: login signs in through AVUser's auth-data login and
 * returns the current user, and waitFor polls a condition while draining the main looper.
 */
package com.quavatra.bill.module.discovery;

import android.os.Looper;

import com.avos.avoscloud.AVUser;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting and signing in for the discovery, forum, book and skin tests (not a test itself). */
public class DiscoveryKit {

    public static AVUser login(String uid) throws Exception {
        // The callback is empty, so the result is whatever AVUser.getCurrentUser() holds once the
        // call returns.
        AVUser.loginWithAuthData("qq", uid, (user, e) -> { });
        return AVUser.getCurrentUser();
    }

    /** Runs the main looper until cond holds (work on other threads posts back to it), at most 10 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s bound; the final idle and the assert run whether the
        // loop ended early or timed out.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }
}
