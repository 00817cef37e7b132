/*
 * Horizontal pager. onMeasure gives every child the layout's full size and onLayout places them
 * left to right, so the page shown is set by scrollX = currentScreen × width. A drag is taken from
 * the children only once it passes the touch slop. After that, onTouchEvent follows the finger,
 * and on release snapToScreen animates through the Scroller, which computeScroll drives. The
 * listener hears a page change as soon as the snap target differs, before the animation ends.
 */
package com.beldenia.diary.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children side by side, each as large as the layout; a horizontal swipe moves one
 * page. Taps still reach the pages.
 */
public class MyScrollLayout extends ViewGroup {

    /**
     * Fling speed in pixels per second, as computeCurrentVelocity(1000) measures it; a faster
     * swipe moves a page whatever the distance.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Index of the page shown or being snapped to, always clamped to the child range.
     */
    private int currentScreen = 0;
    private float lastMotionX;
    private float downX;
    private boolean dragging;
    private int touchSlop;
    private OnViewChangeListener onViewChangeListener;

    public interface OnViewChangeListener {
        void OnViewChange(int view);
    }

    public MyScrollLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        onViewChangeListener = listener;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Shows page screen at once (also before the first layout).
     */
    public void setScreen(int screen) {
        // Clamped to the children; with none, min gives -1 and max raises it to 0. Before the
        // first layout getWidth is 0, so the scroll stays 0 and onLayout applies the real offset
        // later.
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scroller.forceFinished(true);
        scrollTo(currentScreen * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // The offset is reset only when no animation runs, so a relayout during a snap doesn't
        // jump the page.
        if (scroller.isFinished()) {
            scrollTo(currentScreen * getWidth(), 0);
        }
    }

    private void snapToScreen(int screen) {
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        // delta is the distance left to the target, and the duration in ms equals it: 360 px takes
        // 360 ms.
        int delta = screen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        if (screen != currentScreen) {
            currentScreen = screen;
            if (onViewChangeListener != null) {
                onViewChangeListener.OnViewChange(currentScreen);
            }
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Keeps asking for frames until the Scroller reports that it has finished.
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = ev.getX();
                // A touch that lands while a snap is still moving takes hold of the pager at once.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance from the down point counts, so vertical moves never
                // start a drag.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Restarting lastMotionX here keeps the page from jumping by the slop distance
                    // when onTouchEvent takes over.
                    lastMotionX = ev.getX();
                }
                break;
            default:
                dragging = false;
                break;
        }
        // True takes the rest of the gesture from the child; taps stay under the slop and still
        // reach it.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker lives for one gesture and is recycled and nulled on lift or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves opposite to the finger: dragging left by 20 px scrolls 20 px right, toward
                // the next page.
                scrollBy((int) (lastMotionX - x), 0);
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Positive velocity is a swipe to the right, which goes back a page; snapToScreen
                // clamps at either end.
                if (velocity > SNAP_VELOCITY) {
                    snapToScreen(currentScreen - 1);
                } else if (velocity < -SNAP_VELOCITY) {
                    snapToScreen(currentScreen + 1);
                } else {
                    // Otherwise the nearest page wins: with width 1000 and scrollX 1600, (1600 +
                    // 500) / 1000 = 2. A zero width keeps the current page and avoids dividing by
                    // zero.
                    snapToScreen(getWidth() == 0 ? currentScreen : (getScrollX() + getWidth() / 2) / getWidth());
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
