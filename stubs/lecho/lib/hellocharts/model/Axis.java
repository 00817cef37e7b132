// Stand-in for the hellocharts chart library's Axis (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

/** An axis of a line chart: the colours of its line and text. */
public class Axis {

    private int lineColor = 0xff888888;
    private int textColor = 0xff888888;

    /**
     * No getters read these colours here, unlike hellocharts' Axis.
     */
    public Axis setLineColor(int color) {
        lineColor = color;
        return this;
    }

    public Axis setTextColor(int color) {
        textColor = color;
        return this;
    }
}
