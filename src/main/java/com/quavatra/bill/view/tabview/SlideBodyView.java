/*
 * Lays out its children as full-width pages side by side and lets a horizontal drag move between
 * them, snapping to a whole page when the finger lifts. Touch handling keeps scrollPosition, which
 * is 0 on the first page and drops by one width per page, and scrollToDestination or toPage turn
 * it into a Scroller animation. computeScroll steps that animation each frame, mirrors it into the
 * view's positive scroll X through scrollTo, and reports offsets and the settled page to the
 * listener.
 */
package com.quavatra.bill.view.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 横向分页容器，子控件按宽度依次排开，手指抬起后吸附到整页
 */
public class SlideBodyView extends FrameLayout implements SlidePositionListener {


    private Scroller mScroller;

    private SlidePositionListener listener;

    private int SCROLLTIMER = 500;// 动画时间
    /**
     * When false, onTouchEvent consumes every event without moving the pages.
     */
    private boolean isTouchFilterEnable = true;
    private int width;

    /**
     * View-space scroll X for the current drag, clamped to 0..width*(childCount-1) before
     * scrollTo.
     */
    private int tempPosition;//每次滑动的临时位置

    private int childTouchState;//当前子控件的滑动状态

    private float downX = 0;
    private float downY = 0;

    public SlideBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new Scroller(context);
    }

    public void setSlidePositionListener(SlidePositionListener listener){
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each visible child gets the container's full width and is placed end to end, so the n-th
        // visible child starts at n*width; GONE children take no slot.
        width = getWidth();
        if (getChildCount() == 0) {
            return;
        }

        int childCount = getChildCount();
        int childStart = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = width;
                int childEnd = childStart + childWidth;
                child.layout(childStart, 0, childEnd, getHeight());
                childStart = childEnd;
            }
        }


    }

    /**
     * Fling threshold in pixels per second, because velocity is computed with a 1000 ms unit.
     */
    public static final int SNAP_VELOCITY = 600;

    private VelocityTracker mVelocityTracker;
    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    private int mTouchState = TOUCH_STATE_REST;

    private float mLastMotionX;



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!isTouchFilterEnable){
            return true;
        }


        // While a snap animation is still running, touches are consumed and ignored so a drag
        // cannot fight it.
        if (mScroller.computeScrollOffset()) {
            return true;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:

                // scrollPosition goes negative as pages advance while View scroll X goes positive,
                // hence the negation. Example: width 1000 on page 1 (scrollPosition -1000),
                // dragging left 300 px gives -(-1000-300) = 1300.
                tempPosition = - (int)(scrollPosition +event.getX() - downX);


                if (tempPosition < 0) {
                    tempPosition = 0;
                }else if (tempPosition > width * (getChildCount() - 1)) {
                    tempPosition = width * (getChildCount() - 1);
                }

                scrollTo(tempPosition, 0);


                break;
            case MotionEvent.ACTION_UP:

                // The drag is committed only on lift; past either end it is clamped and no snap
                // starts, otherwise scrollToDestination picks the page.
                scrollPosition += (event.getX() - downX);

                if (scrollPosition > 0) {
                    scrollPosition = 0;
                } else if (scrollPosition < - width * (getChildCount() - 1)) {
                    scrollPosition = - width * (getChildCount() - 1);
                }else{
                    scrollToDestination();
                }
                break;

        }
        return true;
    }

    public void setTouchFilterEnable(boolean enable){
        isTouchFilterEnable = enable;
    }

    private float scrollPosition;//这是滑动条的位置

    /**
     * 自动移动到指定的内容
     */
    private void scrollToDestination() {
        float velocityX = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
             velocityX = (int) mVelocityTracker.getXVelocity();
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
        mScroller.abortAnimation();

        int scrollX = 0;
        int dx= 0;

        // Integer division truncates toward zero, which for a negative position means the lower
        // page index. Example, width 1000, scrollPosition -1300: a rightward fling gives -1 (page
        // 1), a leftward fling -2 (page 2), and otherwise the remainder -300 is under 500 so it
        // gives -1.
        if (velocityX > SNAP_VELOCITY) {
            // Fling enough to move left
            scrollX = (int)scrollPosition / width;
        } else if (velocityX < -SNAP_VELOCITY) {
            // Fling enough to move right
            scrollX = (int)scrollPosition / width - 1;
        } else {
            if (Math.abs(scrollPosition % width) < width / 2) {
                scrollX = (int)scrollPosition / width;
            } else {
                scrollX = (int)scrollPosition / width - 1;
            }
        }

        dx = scrollX * width;



        // setFinalX replaces the end point, so dx is the absolute target position, not a distance.
        mScroller.startScroll((int)scrollPosition, 0, dx, 0, SCROLLTIMER);
        mScroller.setFinalX(dx);
        // Y轴的移动 移动距离永远为0 所以mScroller.getCurY()永远为0
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // 先判断mScroller滚动是否完成
        if (mScroller.computeScrollOffset()) {
            scrollPosition = mScroller.getCurrX();
            // At the end frame the page is |position/width|, e.g. -2000/1000 gives 2.
            if(scrollPosition == mScroller.getFinalX()){
                listener.slideToIndex((int)Math.abs(scrollPosition/width));
            }
            // 这里调用View的scrollTo()完成实际的滚动
            scrollTo((int) -scrollPosition, 0);
            postInvalidate();
            // 这里必须调用invalidate()或postInvalidate()方法
            // 否则不一定能看到滚动效果
        }
    }

    public Scroller getScroller(){
        return mScroller;
    }

    public void toPage(int page){

        mScroller.abortAnimation();

        int scrollX = 0;
        int dx= 0;

        if (Math.abs(scrollPosition % width) < width / 2) {
            scrollX = (int)scrollPosition / width;
        } else {
            scrollX = (int)scrollPosition / width ;
        }

        // Absolute target offset, e.g. page 2 at width 1000 ends at -2000.
        dx =page*(-width);

        mScroller.startScroll((int)scrollPosition, 0, dx, 0, SCROLLTIMER);
        mScroller.setFinalX(dx);
        postInvalidate();
    }


    /**
     * Every scroll, from a drag or an animation frame, is forwarded to the listener, so
     * setSlidePositionListener must be called before the first scroll.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        listener.slideToPosition(x);
    }

    @Override
    public void slideToPosition(float position) {

    }

    /**
     * An index arriving from another component becomes an animated move to that page.
     */
    @Override
    public void slideToIndex(int index) {
        toPage(index);
    }
}
