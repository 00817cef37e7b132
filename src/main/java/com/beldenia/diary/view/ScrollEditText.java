/*
 * Keeps a scrolling parent from taking the drag while this text field can still scroll its own
 * text up or down, and hands the touch back once the gesture ends.
 */
package com.beldenia.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that scrolls its own text inside a scrolling parent: while it can scroll, the
 * parent does not take the touch.
 */
public class ScrollEditText extends EditText {

    public ScrollEditText(Context context) {
        super(context);
    }

    public ScrollEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            // Either direction counts, so text scrolled to its bottom still keeps the touch for
            // scrolling back up; text shorter than the box lets the parent scroll.
            boolean canScroll = canScrollVertically(1) || canScrollVertically(-1);
            int action = event.getActionMasked();
            getParent().requestDisallowInterceptTouchEvent(canScroll
                    && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}
