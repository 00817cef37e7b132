/*
 * Drives DecisionView through its activity and checks two things. A drag of the ball to the top
 * must leave in decisions a 14-node route in which each step follows a pipe and the last node is
 * 33 to 35. onDraw must then paint exactly the 13 pipes on that route in decisionPipeColor. touch
 * sends single synthetic MotionEvents, and PipeCanvas records paint colours in draw order without
 * rasterising anything.
 */
package com.beldenia.diary.activity.decision;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.beldenia.topic.R;
import com.quavatra.base.util.DisplayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.beldenia.diary.DiaryKit.idle;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DecisionTest {

    private static void touch(DecisionView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; the event is recycled once the
        // view has handled it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Records the colour of every pipe drawn, in drawing order. */
    private static class PipeCanvas extends Canvas {
        final List<Integer> colors = new ArrayList<>();

        PipeCanvas() {
            // The bitmap only gives the canvas a size; drawPath never draws into it.
            super(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            colors.add(paint.getColor());
        }
    }

    @Test
    public void draggingTheBallToTheTopDrawsOnePathDownToAnEndNode() {
        DecisionActivity a = Robolectric.setupActivity(DecisionActivity.class);
        DecisionView view = (DecisionView) a.findViewById(R.id.decisionView);
        idle(0);
        // Coordinates are dp converted to pixels; the target height works out to 100 − 24 − 12 =
        // 64 dp at the horizontal centre.
        touch(view, MotionEvent.ACTION_DOWN, DisplayUtil.dip2px(40), DisplayUtil.dip2px(50));
        float topX = view.getWidth() / 2f, topY = DisplayUtil.dip2px(100 - 24 - 12);
        touch(view, MotionEvent.ACTION_MOVE, topX, topY);
        touch(view, MotionEvent.ACTION_UP, topX, topY);

        int[] d = view.decisions;
        assertTrue(d[0] == 1 || d[0] == 2);
        // each step follows a drawn pipe: upper left/right, then lower left/centre/right, per group
        for (int i = 1; i < d.length; i++) {
            int step = d[i] - d[i - 1];
            // Nodes come in groups of five, and a node's place in its group decides which steps
            // are legal: places 1, 2 and 4 may step +2 or +3, place 3 only +3, place 0 only +2
            // (for example 3 → 6, 5 → 7).
            switch (d[i - 1] % 5) {
                case 1: case 2: case 4: assertTrue(step == 2 || step == 3); break;
                case 3: assertEquals(3, step); break;
                default: assertEquals(2, step);
            }
        }
        // d[13] is the 14th and last node on the route.
        assertTrue("end node " + d[13], d[13] >= 33 && d[13] <= 35);

        // onDraw highlights exactly the 13 pipes between the 14 chosen nodes (the two pipes of
        // the top node, drawn first in each group's 10, are left out)
        PipeCanvas canvas = new PipeCanvas();
        view.onDraw(canvas);
        int lit = 0;
        for (int i = 0; i < canvas.colors.size(); i++) {
            // i % 10 > 1 skips the first two paths of each block of ten, so only the other pipes
            // of each group are counted.
            if (i % 10 > 1 && canvas.colors.get(i) == view.decisionPipeColor) {
                lit++;
            }
        }
        assertEquals(13, lit);
    }
}
