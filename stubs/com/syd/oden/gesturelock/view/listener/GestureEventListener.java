// Stand-in for the gesturelock library's GestureEventListener (com.syd.oden.gesturelock, not served by any registry).
package com.syd.oden.gesturelock.view.listener;

/** Told whether a drawing matched the stored password. */
public interface GestureEventListener {

    void onGestureEvent(boolean matched);
}
