/*
 * Numeric keyboard view that lets the base KeyboardView draw every key, then repaints two kinds of
 * key on top. The key whose first code is -3525 gets a skin-coloured fill with a centred white
 * label. The delete key gets a white fill with a back icon. Touch events record the pointer
 * position, which onDraw uses to draw the pressed look, and reset it to -1 when the gesture ends.
 */
package com.quavatra.bill.module.bill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quavatra.base.util.DisplayUtil;
import com.quavatra.bill.R;
import com.zhy.changeskin.SkinManager;

import java.util.List;

/**
 * 功能:数字键盘
 */
public class NumberKeyBoard extends KeyboardView {

    /**
     * Last pointer position in view coordinates; it is set to -1 after the gesture ends, so no key
     * at non-negative coordinates tests as pressed.
     */
    private float pointX, pointY;
    public NumberKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Keyboard k = getKeyboard();
        if (k == null) {
            return;
        }
        List<Keyboard.Key> keys = k.getKeys();
        if (keys == null || keys.size() <= 0) {
            return;
        }
        // One paint is reused for every key, so each branch sets colour and alpha before it draws.
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setAntiAlias(true);
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == -3525) {
                RectF temp = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
                // White is painted first so the skin colour drawn next, when it is translucent,
                // sits over white rather than over the base view's key drawing.
                paint.setColor(Color.WHITE);
                canvas.drawRect(temp, paint);
                paint.setColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
                if (isInTouchMode() && temp.contains(pointX, pointY)) {
                    // Alpha 136 of 255 makes the key look lighter while the pointer is inside it.
                    paint.setAlpha(136);
                } else {
                    paint.setAlpha(255);
                }
                canvas.drawRect(temp, paint);
                // Alpha is restored before the label so the text is drawn opaque.
                paint.setAlpha(255);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);

                paint.setFakeBoldText(true);
                paint.setTextSize(DisplayUtil.dip2px(20));
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float top  = fontMetrics.top;//为基线到字体上边框的距离
                float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
                // top is negative and bottom positive relative to the baseline, so this puts the
                // middle of the glyph box on the key's centre; e.g. centerY 50, top -20, bottom 5
                // gives 50 + 10 - 2.5 = 57.5, cast to 57.
                int baseLineY = (int) (temp.centerY() - top/2 - bottom/2);//基线中间点的y轴计算公式
                canvas.drawText(key.label.toString(), temp.centerX(),
                        baseLineY, paint);
            } else if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                Rect temp = new Rect(key.x, key.y, key.x + key.width, key.y
                        + key.height);
                // The pressed delete key is drawn light grey instead of white; the pointer is
                // truncated to int for the integer Rect test.
                if (isInTouchMode() && temp.contains((int) pointX, (int) pointY)) {
                    paint.setColor(0xfff0f0f0);
                } else {
                    paint.setColor(getContext().getResources().getColor(R.color.white));
                }
                canvas.drawRect(temp, paint);

                int size = DisplayUtil.dip2px(10);
                // The icon is a square centred on the key, reaching 10 dp from the centre on each
                // side, so 20 dp wide.
                Rect rect = new Rect(temp.centerX() - size, temp.centerY() - size, temp.centerX() + size, temp.centerY() + size);
                Drawable d = getResources().getDrawable(R.drawable.keyboard_back);
                d.setBounds(rect);
                d.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        pointX = me.getX();
        pointY = me.getY();
        // Up, cancel and outside end the gesture, so the pointer is moved off all keys before the
        // redraw.
        if (me.getAction() == MotionEvent.ACTION_CANCEL || me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_OUTSIDE) {
            pointX = -1;
            pointY = -1;
        }
        // Redrawing on every event makes the pressed highlight follow the finger, while the base
        // class still handles the key press.
        invalidate();
        return super.onTouchEvent(me);
    }
}
