/*
 * Keeps the chosen index in currentItem and the pull between items in scrollingOffset; drags,
 * flings and the final settle all go through doScroll, which moves currentItem for every whole row
 * passed and keeps the rest as offset. Flings and settles run a Scroller stepped frame by frame by
 * the animation Runnable, which calls justify() when the scroller stops. Changing listeners hear
 * every index change; scrolling listeners hear when a user turn starts and when the offset is back
 * to zero.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current item sits in the middle band, the items around it above
 * and below. Dragging or flinging turns it; when it stops it settles on the nearest item. A cyclic
 * wheel runs on past the last item to the first.
 */
public class WheelView extends View {

    /**
     * Told every time the current item changes, by a drag or by setCurrentItem.
     */
    public interface OnPickerChangedListener {
        void onChanged(WheelView wheel, int oldValue, int newValue);
    }

    /**
     * Told when the user starts turning the wheel and when it has settled on an item.
     */
    public interface OnPickerScrollListener {
        void onScrollingStarted(WheelView wheel);

        void onScrollingFinished(WheelView wheel);
    }

    /**
     * Five rows fit the measured height; onDraw also draws one extra row at each end, 7 in all, so
     * rows sliding in are not cut off early.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_COLOR = 0xFF999999;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private String label;

    /**
     * Set once from the text size: 18sp at density 3 is 54 px, so a row is (int)(54 * 2.2) = 118
     * px.
     */
    private int itemHeight;
    /** How far the wheel is turned from the current item, in pixels; positive shows earlier items. */
    private int scrollingOffset = 0;
    /**
     * Set by the first drag or fling and cleared by finishScrolling, so listeners hear one start
     * and one finish per turn.
     */
    private boolean isScrolling = false;
    /**
     * The scroller's last Y, so each frame hands doScroll only the new distance; reset to 0
     * whenever a fling or settle starts the scroller at 0.
     */
    private int lastScrollY;

    private Paint textPaint;
    private Paint selectedPaint;
    private Paint linePaint;

    private GestureDetector gestureDetector;
    private Scroller scroller;

    private List<OnPickerChangedListener> changingListeners = new ArrayList<>();
    private List<OnPickerScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint = new Paint(textPaint);
        selectedPaint.setColor(SELECTED_TEXT_COLOR);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, textSize / 18));
        itemHeight = (int) (textSize * 2.2f);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the old position minus the new one, so a finger moving down gives a
                // positive delta and turns toward earlier items.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollY = 0;
                // The bounds are all but unlimited; only the change in getCurrY per frame is used,
                // and doScroll stops a non-cyclic wheel at its ends.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                postOnAnimation(animation);
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets the items. The current index stays, moved back to the last item when the new adapter
     * is shorter.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A wheel at index 30 given a 28-item adapter moves to 27 without telling the changing
        // listeners, and any pull in progress is dropped.
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Turns the wheel to the index. A cyclic wheel wraps an index outside its items; otherwise
     * such an index is ignored. The changing listeners hear the change.
     */
    public void setCurrentItem(int index) {
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnPickerChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnPickerScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // 12 items: 13 becomes 1 and -1 becomes 11; adding count once more keeps Java's
            // negative remainder from leaving a negative index.
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnPickerChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    private void startScrolling() {
        if (!isScrolling) {
            isScrolling = true;
            for (OnPickerScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrolling) {
            isScrolling = false;
            for (OnPickerScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    /**
     * Turns the wheel by delta pixels, moving the current item by every whole item passed.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scrollingOffset += delta;
        // Integer division cuts toward zero, so passed is whole rows with the offset's sign: with
        // 118 px rows, -250 passes -2 rows and moves two items forward, leaving -250 + 236 = -14
        // below.
        int passed = scrollingOffset / itemHeight;
        int pos = currentItem - passed;
        if (!cyclic) {
            if (pos < 0) {
                passed = currentItem;
                pos = 0;
            } else if (pos >= count) {
                passed = currentItem - count + 1;
                pos = count - 1;
            }
        }
        // Saved before changeCurrentItem runs the listeners, since a listener that calls
        // setAdapter or setCurrentItem on this wheel zeroes scrollingOffset and the remainder
        // would be lost.
        int offset = scrollingOffset;
        changeCurrentItem(pos);
        scrollingOffset = offset - passed * itemHeight;
        // Pulling past the first or last item of a non-cyclic wheel is cancelled outright, and a
        // running fling stops there.
        if (!cyclic && ((currentItem == 0 && scrollingOffset > 0)
                || (currentItem == count - 1 && scrollingOffset < 0))) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Settles the wheel on the nearest item.
     */
    private void justify() {
        // Only a wheel resting exactly on an item ends the turn and tells the scrolling listeners.
        if (scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        int target;
        // Beyond half a row it rolls on to the neighbour, otherwise back: with 118 px rows, an
        // offset of 70 scrolls 48 more, which doScroll turns into the previous item at offset 0,
        // while 30 scrolls back by -30.
        if (scrollingOffset > itemHeight / 2) {
            target = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2) {
            target = -itemHeight - scrollingOffset;
        } else {
            target = -scrollingOffset;
        }
        lastScrollY = 0;
        // The animation Runnable feeds this to doScroll over 300 ms and then calls justify()
        // again, which finds the offset at 0 and finishes the turn.
        scroller.startScroll(0, 0, 0, target, 300);
        postOnAnimation(animation);
    }

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(this);
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                justify();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops a fling or settle where it is, so the finger picks the wheel up at
            // its current offset.
            scroller.forceFinished(true);
            removeCallbacks(animation);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        // A fling keeps turning and settles by itself; a plain release settles at once.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                maxWidth = Math.max(maxWidth, (int) selectedPaint.measureText(item));
            }
        }
        if (label != null) {
            // Label room is added on both sides so the item text can stay centred while the label
            // sits to its right.
            maxWidth += 2 * ((int) selectedPaint.measureText(label) + itemHeight / 4);
        }
        int width = resolveSize(maxWidth + itemHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Five rows tall plus padding unless the parent sets the height; itemHeight also serves as
        // side margin in the width.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        if (count == 0) {
            return;
        }
        float baseline = -(selectedPaint.descent() + selectedPaint.ascent()) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                index = ((index % count) + count) % count;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Row i sits i rows from the centre plus the offset: with 118 px rows and offset 40,
            // the row above is at centre - 78.
            float y = centerY + i * itemHeight + scrollingOffset;
            // The darker paint goes to whichever row is within half a row of the centre, which
            // during a pull of 70 px is the row above, not currentItem.
            boolean selected = Math.abs(y - centerY) < itemHeight / 2f;
            canvas.drawText(text, centerX, y + baseline, selected ? selectedPaint : textPaint);
        }
        if (label != null) {
            String current = adapter.getItem(currentItem);
            float textWidth = current == null ? 0 : selectedPaint.measureText(current);
            float labelWidth = selectedPaint.measureText(label);
            // The paint centres text on x, so the label's centre goes half the current text's
            // width past the centre, plus an eighth of a row as a gap, plus half the label's own
            // width.
            canvas.drawText(label, centerX + textWidth / 2f + itemHeight / 8f + labelWidth / 2f,
                    centerY + baseline, selectedPaint);
        }
    }
}
