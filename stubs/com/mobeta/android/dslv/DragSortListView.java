// Stand-in for the drag-sort-listview library's DragSortListView (com.mobeta.android.dslv, not served by any registry).
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. While dragging is enabled, a touch that
 * goes down on a row's drag handle (its view with id "drag_handle", looked up by name in the app's
 * resources; a row without one can be dragged from anywhere) and comes up over another row calls
 * the drop listener with the two adapter positions; a touch coming up below the last row drops on
 * the last one. Other touches act as on a plain ListView. removeItem calls the remove listener.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;
    /** List position the current drag started on, or INVALID_POSITION when no drag is on. */
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** Removes the row at which (an adapter position) through the remove listener. */
    public void removeItem(int which, float velocityX) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = INVALID_POSITION;
                int position = pointToPosition(x, y);
                if (dragEnabled && position != INVALID_POSITION && onDragHandle(position, x, y)) {
                    dragFrom = position;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragFrom != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragFrom != INVALID_POSITION) {
                    int from = dragFrom - getHeaderViewsCount();
                    dragFrom = INVALID_POSITION;
                    int to = pointToPosition(x, y);
                    if (to == INVALID_POSITION && getChildCount() > 0) {
                        to = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    to -= getHeaderViewsCount();
                    if (dragEnabled && dropListener != null && to >= 0 && to != from) {
                        dropListener.drop(from, to);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragFrom != INVALID_POSITION) {
                    dragFrom = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Whether (x, y) lies on the visible drag handle of the row at position, or the row has none. */
    private boolean onDragHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        int handleId = getResources().getIdentifier("drag_handle", "id", getContext().getPackageName());
        View handle = row == null || handleId == 0 ? null : row.findViewById(handleId);
        if (handle == null) {
            return true;
        }
        if (handle.getVisibility() != VISIBLE) {
            return false;
        }
        int left = 0, top = 0;
        for (View v = handle; v != this; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
    }
}
