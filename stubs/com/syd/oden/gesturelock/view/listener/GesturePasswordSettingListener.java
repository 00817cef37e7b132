// Stand-in for the gesturelock library's GesturePasswordSettingListener (com.syd.oden.gesturelock, not served by any registry).
package com.syd.oden.gesturelock.view.listener;

/** Told how the setting of a new pattern goes (see GestureLockViewGroup). */
public interface GesturePasswordSettingListener {

    /** The first drawing has len points; false rejects it, so the first drawing is asked for again. */
    boolean onFirstInputComplete(int len);

    /** The second drawing equals the first; it is now stored as the password. */
    void onSuccess();

    /** The second drawing differs from the first; the first is kept and the second asked for again. */
    void onFail();
}
