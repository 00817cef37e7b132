// Stands in for the cloud backend SDK (com.avos.avoscloud): set-up, plus what tests need of the in-process
// backend. There is no server here: all data lives in one static store per process (see AVStore).
//   AVOSCloud.reset()                  empties the store, drops queued failures, signs out, deletes stored files.
//   AVOSCloud.failNext(code, message)  the next call that would reach the server (a save, saveAll, delete,
//                                      deleteAll, find, count, file save/read or sign-in) fails with
//                                      AVException(code, message); each call queues one more failure.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    /** Keeps the context: saved files go under its files dir. The id and key are not needed here. */
    public static void initialize(Context context, String applicationId, String clientKey) {
        synchronized (AVStore.LOCK) {
            AVStore.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void reset() {
        AVStore.reset();
    }

    public static void failNext(int code, String message) {
        AVStore.failNext(new AVException(code, message));
    }
}
