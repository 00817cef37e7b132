/*
 * Draws a board of pipes and nodes in seven stacked groups and lets the user drag a ball onto a
 * start slot at the top. Releasing the ball within 10dp of that slot marks it started and calls
 * getDecision, which fills decisions with one random path down the board. onDraw then reads
 * decisions to paint the pipes on that path in decisionPipeColor. The dp-based size fields are
 * shared by the drawing and touch code. A background thread runs from construction until the view
 * is detached.
 */
package com.beldenia.diary.activity.decision;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavatra.base.util.DisplayUtil;

import java.util.Random;

public class DecisionView extends View {

    /**
     * Ball position and state, in pixels; reset puts the ball back at its start point of (40dp,
     * 50dp) and clears start and speed.
     */
    class BallModel {
        public float x = (float) DisplayUtil.dip2px(40.0f);
        public float y = (float) DisplayUtil.dip2px(50.0f);
        public float speed;
        public boolean start = false;
        private int ballRadius = DisplayUtil.dip2px(5.0f);

        public void reset() {
            this.x = (float) DisplayUtil.dip2px(40.0f);
            this.y = (float) DisplayUtil.dip2px(50.0f);
            this.start = false;
            this.speed = 0f;
        }
    }

    /**
     * Sleeps in 20 ms steps until exit is set by onDetachedFromWindow; an interrupt is printed and
     * the loop goes on.
     */
    class InteralThread extends Thread {
        public boolean exit = false;

        public void run() {
            super.run();
            while (!exit) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private InteralThread thread;
    /**
     * startHeight is the top of the first group, height the gap between a group's two node rows,
     * and pointHeight the length of each node's vertical bar. width is the spacing between
     * neighbouring nodes in a row.
     */
    private int startHeight = DisplayUtil.dip2px(100.0f);
    private int height = DisplayUtil.dip2px(24.0f);
    private int pointHeight = DisplayUtil.dip2px(12.0f);
    private int width = DisplayUtil.dip2px(150.0f);
    /**
     * Seven groups of five nodes give node numbers 1 to 35, and decisions holds two entries per
     * group.
     */
    private int groupNum = 7;
    private BallModel ball = new BallModel();

    /**
     * decisions[2k] holds the upper-row node taken in group k and decisions[2k+1] the lower-row
     * node. Until the first drop all entries are 0, which never equals a node number, so no pipe
     * is highlighted.
     */
    public int[] decisions;
    private int cursor = 0;
    public int pipeColor = -25929;
    public int decisionPipeColor = Color.BLUE;
    /**
     * Where the finger went down, and whether that was on the ball; MOVE only moves the ball while
     * drag is set.
     */
    private float downX;
    private float downY;
    private boolean drag = false;

    public DecisionView(Context context) {
        this(context, null);
    }

    public DecisionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Both constructors end here: the thread starts and decisions is sized groupNum * 2 = 14.
     */
    private void init() {
        this.thread = new InteralThread();
        this.thread.start();
        this.decisions = new int[(this.groupNum * 2)];
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(this.pipeColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth((float) DisplayUtil.dip2px(10.0f));
        this.cursor = 0;
        // startY is the top row of the current group. Each group is two rows tall, so group i
        // starts at startHeight + 2 * i * height; for example, group 1 starts at 100dp + 48dp =
        // 148dp.
        int startY = this.startHeight;
        int i = 0;
        Path path = new Path();
        while (i < this.groupNum) {
            // drawPanelBegin positions everything from startHeight, not startY, so each pass draws
            // the same start fan.
            drawPanelBegin(canvas, path, paint);
            for (int j = 0; j < 5; j++) {
                drawPanel(canvas, i, j, startY, paint, path);
            }
            startY += this.height * 2;
            i++;
        }
        // Drawn last so the ball sits over pipes and nodes.
        drawBall(canvas, paint);
    }

    private void drawBall(Canvas canvas, Paint paint) {
        paint.setColor(Color.BLACK);
        canvas.drawCircle(this.ball.x, this.ball.y, (float) this.ball.ballRadius, paint);
    }

    /**
     * With the default sizes ty = startHeight - height = 76dp. Two pipes run from (centre, ty +
     * 6dp) down to the first group's upper nodes at centre ∓ width/2. They end at startHeight -
     * 6dp, where those nodes' bars begin.
     */
    private void drawPanelBegin(Canvas canvas, Path path, Paint paint) {
        int vCenterW = getWidth() / 2;
        int ty = this.startHeight - this.height;
        paint.setStyle(Paint.Style.STROKE);

        path.reset();
        int targetX = (getWidth() - this.width) / 2;
        int targetY = this.height + ty;
        path.moveTo((float) vCenterW, (float) ((this.pointHeight / 2) + ty));
        path.lineTo((float) targetX, (float) (targetY - (this.pointHeight / 2)));
        canvas.drawPath(path, paint);

        path.reset();
        int targetX2 = (getWidth() + this.width) / 2;
        int targetY2 = this.height + ty;
        path.moveTo((float) vCenterW, (float) ((this.pointHeight / 2) + ty));
        path.lineTo((float) targetX2, (float) (targetY2 - (this.pointHeight / 2)));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);

        // drawRoundRect with plain coordinates needs API 21. The slot is a 30dp by 16dp rounded
        // rectangle centred at (centre, ty - pointHeight), the point onTouchEvent tests on
        // release. Older versions draw a 15dp circle at (centre, ty) instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawLine((float) vCenterW, (float) (ty - this.pointHeight), (float) vCenterW, (float) (ty + this.pointHeight), paint);
            canvas.drawRoundRect((float) (vCenterW - DisplayUtil.dip2px(15.0f)), (float) ((ty - this.pointHeight) - DisplayUtil.dip2px(8.0f)), (float) (vCenterW + DisplayUtil.dip2px(15.0f)), (float) ((ty - this.pointHeight) + DisplayUtil.dip2px(8.0f)), (float) DisplayUtil.dip2px(8.0f), (float) DisplayUtil.dip2px(8.0f), paint);
        } else {
            canvas.drawCircle((float) vCenterW, (float) ty, (float) DisplayUtil.dip2px(15.0f), paint);
        }
    }

    /**
     * Draws node order of group index: its bar with end dots and the pipes leaving it downward.
     * Each pipe is coloured by whether it lies on the path in decisions.
     */
    private void drawPanel(Canvas canvas, int index, int order, int startY, Paint paint, Path path) {
        int startX1 = 0;
        int startY1 = 0;
        int endX = 0;
        int endY = 0;
        // Nodes are numbered five per group as in getDecision: group index holds 5 * index + 1 to
        // 5 * index + 5. Worked example for index 1: order 0 gives longGroupOrder 6, indexI 3 and
        // index1 2, and order 2 gives longGroupOrder 8, indexI 4 and index1 3. A pipe is
        // highlighted when decisions[index1] equals longGroupOrder and decisions[indexI] equals
        // longGroupOrder plus the offset tested for that pipe.
        int longGroupOrder = (index * 5) + order + 1;
        int indexI = (index * 2) + 1;
        if (order > 1) {
            indexI = indexI + 1;
        }
        // Both branches give indexI - 1, so index1 is the entry that must equal this node and
        // indexI the next step of the path.
        int index1;
        if (order > 1) {
            index1 = indexI - 1;
        } else {
            index1 = indexI - 1;
        }
        // Orders 0 and 1 are upper nodes at centre ∓ width/2; orders 2 to 4 are lower nodes at
        // centre - width, centre and centre + width. Order 0 feeds orders 2 (+2) and 3 (+3), and
        // order 1 feeds 3 (+2) and 4 (+3). Order 2 feeds the next group's order 0 (+3), order 3
        // feeds both next upper nodes (+2 and +3), and order 4 feeds the next order 1 (+2).
        paint.setStyle(Paint.Style.STROKE);
        if (order == 0) {
            startX1 = (getWidth() - this.width) / 2;
            startY1 = startY + this.height;
            path.reset();
            path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
            path.lineTo((float) (((getWidth() / 2) - this.width) + 0), (float) (startY1 - (this.pointHeight / 2)));
            if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 2) {
                paint.setColor(this.decisionPipeColor);
            } else {
                paint.setColor(this.pipeColor);
            }
            canvas.drawPath(path, paint);
            path.reset();
            path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
            path.lineTo((float) ((getWidth() / 2) + 0), (float) (startY1 - (this.pointHeight / 2)));
            if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 3) {
                paint.setColor(this.decisionPipeColor);
            } else {
                paint.setColor(this.pipeColor);
            }
            canvas.drawPath(path, paint);
        } else if (order == 1) {
            startX1 = (getWidth() + this.width) / 2;
            startY1 = startY + this.height;
            path.reset();
            path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
            path.lineTo((float) ((getWidth() / 2) + 0), (float) (startY1 - (this.pointHeight / 2)));
            if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 2) {
                paint.setColor(this.decisionPipeColor);
            } else {
                paint.setColor(this.pipeColor);
            }
            canvas.drawPath(path, paint);
            path.reset();
            path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
            path.lineTo((float) (((getWidth() / 2) + this.width) + 0), (float) (startY1 - (this.pointHeight / 2)));
            if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 3) {
                paint.setColor(this.decisionPipeColor);
            } else {
                paint.setColor(this.pipeColor);
            }
            canvas.drawPath(path, paint);
        } else if (order == 2) {
            startX1 = ((getWidth() / 2) - this.width) + 0;
            // startY moves down to the lower row, and the node drawing at the end uses this moved
            // value.
            startY = startY + this.height;
            // The last group's lower nodes are end slots with no pipe below. The guard also keeps
            // indexI, which is 14 for index 6, inside the 14-entry decisions.
            if (index != this.groupNum - 1) {
                path.reset();
                endX = (getWidth() - this.width) / 2;
                path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
                endY = startY + this.height;
                path.lineTo((float) endX, (float) (endY - (this.pointHeight / 2)));
                if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 3) {
                    paint.setColor(this.decisionPipeColor);
                } else {
                    paint.setColor(this.pipeColor);
                }
                canvas.drawPath(path, paint);
            }
        } else if (order == 3) {
            startX1 = (getWidth() / 2) + 0;
            startY = startY + this.height;
            if (index != this.groupNum - 1) {
                path.reset();
                endX = (getWidth() - this.width) / 2;
                path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
                endY = startY + this.height;
                path.lineTo((float) endX, (float) (endY - (this.pointHeight / 2)));
                if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 2) {
                    paint.setColor(this.decisionPipeColor);
                } else {
                    paint.setColor(this.pipeColor);
                }
                canvas.drawPath(path, paint);
                path.reset();
                endX = (getWidth() + this.width) / 2;
                path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
                endY = startY + this.height;
                path.lineTo((float) endX, (float) (endY - (this.pointHeight / 2)));
                if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 3) {
                    paint.setColor(this.decisionPipeColor);
                } else {
                    paint.setColor(this.pipeColor);
                }
                canvas.drawPath(path, paint);
            }
        } else if (order == 4) {
            startX1 = ((getWidth() / 2) + this.width) + 0;
            startY = startY + this.height;
            if (index != this.groupNum - 1) {
                path.reset();
                endX = (getWidth() + this.width) / 2;
                path.moveTo((float) startX1, (float) (this.pointHeight / 2 + startY));
                endY = startY + this.height;
                path.lineTo((float) endX, (float) (endY - (this.pointHeight / 2)));
                if (this.decisions[index1] == longGroupOrder && this.decisions[indexI] == longGroupOrder + 2) {
                    paint.setColor(this.decisionPipeColor);
                } else {
                    paint.setColor(this.pipeColor);
                }
                canvas.drawPath(path, paint);
            }
        } else {
            startY = 0;
        }
        paint.setStyle(Paint.Style.FILL);
        // Fill keeps the colour from the last setColor, so a node takes its last-drawn pipe's
        // colour, and an end slot keeps the colour left by the previous call.
        if (index != this.groupNum - 1 || order == 0 || order == 1) {
            canvas.drawCircle((float) startX1, (float) (startY - (this.pointHeight / 2)), (float) DisplayUtil.dip2px(5.0f), paint);
            canvas.drawLine((float) startX1, (float) (startY - (this.pointHeight / 2)), (float) startX1, (float) ((this.pointHeight / 2) + startY), paint);
            canvas.drawCircle((float) startX1, (float) ((this.pointHeight / 2) + startY), (float) DisplayUtil.dip2px(5.0f), paint);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect((float) (startX1 - DisplayUtil.dip2px(15.0f)), (float) ((startY - (this.pointHeight / 2)) - DisplayUtil.dip2px(8.0f)), (float) (DisplayUtil.dip2px(15.0f) + startX1), (float) (((startY - (this.pointHeight / 2)) + DisplayUtil.dip2px(8.0f)) + 0), (float) DisplayUtil.dip2px(8.0f), (float) DisplayUtil.dip2px(8.0f), paint);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Once the ball has started, touches go to View's default handling and the ball can no
        // longer be dragged.
        if (this.ball.start) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                // A drag starts only when the down lands within 10dp of the ball's centre.
                // Returning true even otherwise keeps the gesture's MOVE and UP events coming.
                if (Math.sqrt((double) (((this.downX - this.ball.x) * (this.downX - this.ball.x)) + ((this.downY - this.ball.y) * (this.downY - this.ball.y)))) < ((double) DisplayUtil.dip2px(10.0f))) {
                    this.drag = true;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.drag = false;
                int sx = getWidth() / 2;
                // (sx, sy) is the start slot's centre, 64dp down with the default sizes. The
                // ball's position is tested, not the finger's.
                int sy = (this.startHeight - this.height) - this.pointHeight;
                if (Math.sqrt((double) (((((float) sx) - this.ball.x) * (((float) sx) - this.ball.x)) + ((((float) sy) - this.ball.y) * (((float) sy) - this.ball.y)))) < ((double) DisplayUtil.dip2px(10.0f))) {
                    this.ball.start = true;
                    // The path is filled before the redraw so that redraw already highlights it.
                    getDecision();
                    postInvalidate();
                    break;
                }
                // A missed drop sends the ball back to its start point.
                this.ball.reset();
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.drag) {
                    this.ball.x = event.getX();
                    this.ball.y = event.getY();
                    postInvalidate();
                    break;
                }
                break;
        }
        return true;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Sets exit so the thread's loop stops after its current sleep.
        this.thread.exit = true;
    }

    /**
     * Fills decisions as a strictly increasing chain along the pipes. The first entry is 1 or 2, and
     * each next one adds to the previous by its value mod 5: +2 for 0, +3 for 3, and +2 or +3
     * otherwise. Example: 2 is followed by 4 or 5, and 5 always by 7. The last entry is the end node,
     * 33, 34 or 35.
     */
    public void getDecision() {
        Random random = new Random();
        int i = 0;
        while (i < this.decisions.length) {
            if (i == 0) {
                // Entry 0 is node 1 or 2, the two upper nodes the start pipes reach.
                this.decisions[i] = random.nextInt(2) + 1;
            } else {
                int cur = this.decisions[i - 1] % 5;
                if (cur == 0) {
                    this.decisions[i] = this.decisions[i - 1] + 2;
                } else if (cur == 1) {
                    // Remainders 1, 2 and 4 belong to nodes with two pipes below, so either +2 or
                    // +3 is picked at random.
                    this.decisions[i] = (random.nextInt(2) + 1) + (this.decisions[i - 1] + 1);
                } else if (cur == 2) {
                    this.decisions[i] = (random.nextInt(2) + 1) + (this.decisions[i - 1] + 1);
                } else if (cur == 3) {
                    this.decisions[i] = 3 + this.decisions[i - 1];
                } else if (cur == 4) {
                    this.decisions[i] = (random.nextInt(2) + 1) + (this.decisions[i - 1] + 1);
                }
            }
            i++;
        }
    }
}
