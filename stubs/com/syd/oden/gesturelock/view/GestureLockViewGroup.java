// Stand-in for the gesturelock library's GestureLockViewGroup (com.syd.oden.gesturelock, not served by any registry).
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points (numbered 0-8 row by row) on which a pattern is drawn: a touch goes down,
 * moves over points (each taken once, in order) and comes up.
 *
 * When a finished pattern comes in:
 * - if a password is stored (GesturePreference), the pattern is compared with it and the event
 *   listener told the result; once the unmatched drawings reach the limit set with
 *   setGestureUnmatchedExceedListener, that listener is told too, after each further miss, until a match;
 * - otherwise a new password is being set: the first drawing goes to onFirstInputComplete(len), and
 *   is kept only when that returns true (this is where the caller sets the minimum); the next
 *   drawing equal to it is stored and onSuccess is called, a different one calls onFail.
 */
public class GestureLockViewGroup extends View {

    private static final int COUNT = 3;

    private final List<Integer> pattern = new ArrayList<>();
    /** The accepted first drawing while a new password is being set, else null. */
    private String firstPattern;
    private int unmatchedCount;
    private int retryLimit;

    private GestureEventListener gestureEventListener;
    private GesturePasswordSettingListener settingListener;
    private GestureUnmatchedExceedListener unmatchedExceedListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureEventListener(GestureEventListener listener) {
        gestureEventListener = listener;
    }

    public void setGesturePasswordSettingListener(GesturePasswordSettingListener listener) {
        settingListener = listener;
    }

    public void setGestureUnmatchedExceedListener(int retryTimes, GestureUnmatchedExceedListener listener) {
        retryLimit = retryTimes;
        unmatchedExceedListener = listener;
    }

    public boolean isSetPassword() {
        return GesturePreference.isSetPassword(getContext());
    }

    public void removePassword() {
        GesturePreference.removePassword(getContext());
        firstPattern = null;
    }

    /** Clears the drawing on screen and any first drawing of a new password. */
    public void resetView() {
        pattern.clear();
        firstPattern = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                addPointAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPointAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPointAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addPointAt(event.getX(), event.getY());
                if (!pattern.isEmpty()) {
                    onPatternDone();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pattern.clear();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void addPointAt(float x, float y) {
        float cellW = getWidth() / (float) COUNT, cellH = getHeight() / (float) COUNT;
        float radius = Math.min(cellW, cellH) * 0.3f;
        for (int i = 0; i < COUNT * COUNT; i++) {
            float dx = x - (i % COUNT + 0.5f) * cellW, dy = y - (i / COUNT + 0.5f) * cellH;
            if (dx * dx + dy * dy <= radius * radius && !pattern.contains(i)) {
                pattern.add(i);
                invalidate();
            }
        }
    }

    private void onPatternDone() {
        StringBuilder sb = new StringBuilder();
        for (int point : pattern) {
            sb.append(sb.length() == 0 ? "" : ",").append(point);
        }
        String drawn = sb.toString();
        if (isSetPassword()) {
            boolean matched = drawn.equals(GesturePreference.getPassword(getContext()));
            unmatchedCount = matched ? 0 : unmatchedCount + 1;
            if (gestureEventListener != null) {
                gestureEventListener.onGestureEvent(matched);
            }
            if (!matched && unmatchedExceedListener != null && unmatchedCount >= retryLimit) {
                unmatchedExceedListener.onUnmatchedExceedBoundary();
            }
        } else if (firstPattern == null) {
            if (settingListener == null || settingListener.onFirstInputComplete(pattern.size())) {
                firstPattern = drawn;
            }
        } else if (firstPattern.equals(drawn)) {
            GesturePreference.savePassword(getContext(), drawn);
            firstPattern = null;
            if (settingListener != null) {
                settingListener.onSuccess();
            }
        } else if (settingListener != null) {
            settingListener.onFail();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / (float) COUNT, cellH = getHeight() / (float) COUNT;
        float radius = Math.min(cellW, cellH) * 0.3f;
        paint.setStrokeWidth(radius / 6);
        paint.setColor(0xffff6699);
        for (int i = 1; i < pattern.size(); i++) {
            int a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine((a % COUNT + 0.5f) * cellW, (a / COUNT + 0.5f) * cellH,
                    (b % COUNT + 0.5f) * cellW, (b / COUNT + 0.5f) * cellH, paint);
        }
        for (int i = 0; i < COUNT * COUNT; i++) {
            boolean on = pattern.contains(i);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(on ? 0xffff6699 : Color.GRAY);
            canvas.drawCircle((i % COUNT + 0.5f) * cellW, (i / COUNT + 0.5f) * cellH, radius, paint);
        }
    }
}
