/*
 * Fixes its direction once, in the constructor, from the view's current layout height, then on
 * each frame writes a height between the two ends into the view's layout params over 300 ms.
 */
package com.quavatra.base.view.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height between a collapsed and an expanded height: a view taller than the
 * collapsed height shrinks to it, any other grows to the expanded height.
 */
public class ViewExpandAnimation extends Animation {

    private View view;
    private int startHeight;
    private int endHeight;

    public ViewExpandAnimation(View view, int collapsedHeight, int expandedHeight) {
        this.view = view;
        startHeight = view.getLayoutParams().height;
        // Example: collapsed 100, expanded 400: a view at 400 or at 250 shrinks to 100, one at 100
        // grows to 400.
        endHeight = startHeight > collapsedHeight ? collapsedHeight : expandedHeight;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // At interpolatedTime 0.5 going from 100 to 400 this gives 250; setLayoutParams requests a
        // fresh layout each frame.
        lp.height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
        view.setLayoutParams(lp);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
