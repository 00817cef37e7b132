package com.quavatra.base.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shop's keyword chips and the account choice rest on the children wrapping into lines.
 */
@RunWith(RobolectricTestRunner.class)
public class WarpLinearLayoutTest {

    @Test
    public void childrenWrapToANewLineWhenTheWidthIsUsedUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WarpLinearLayout layout = new WarpLinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            View chip = new View(activity);
            chip.setLayoutParams(new ViewGroup.LayoutParams(400, 50));
            layout.addView(chip);
        }
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 1000, layout.getMeasuredHeight());

        View first = layout.getChildAt(0), second = layout.getChildAt(1), third = layout.getChildAt(2);
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
        assertEquals(0, third.getLeft());
        assertTrue(third.getTop() >= first.getBottom());
        assertTrue(layout.getMeasuredHeight() >= third.getBottom());
    }
}
