/*
 * Turns a normal and a pressed look into one drawable or text colour list; the colour and resource
 * overloads only wrap their arguments and end in the two-drawable version.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds two-state drawables and colour lists: the second value shows while pressed, the first
 * otherwise.
 */
public class SelectorHelp {

    public static Drawable newSeletor(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the pressed entry must
        // come before the empty set, which matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static Drawable newSeletor(int normalColor, int pressedColor) {
        return newSeletor(new ColorDrawable(normalColor), new ColorDrawable(pressedColor));
    }

    public static Drawable newSeletor(Context context, int normalResId, int pressedResId) {
        return newSeletor(context.getResources().getDrawable(normalResId), context.getResources().getDrawable(pressedResId));
    }

    public static ColorStateList newTextColorList(int normalColor, int pressedColor) {
        // States and colours pair up by position, and the empty set again comes last as the
        // catch-all.
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, normalColor});
    }
}
