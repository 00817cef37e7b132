// Stand-in for the gesturelock library's GestureUnmatchedExceedListener (com.syd.oden.gesturelock, not served by any registry).
package com.syd.oden.gesturelock.view.listener;

/** Told when the drawings that did not match the stored password reach the set limit. */
public interface GestureUnmatchedExceedListener {

    void onUnmatchedExceedBoundary();
}
