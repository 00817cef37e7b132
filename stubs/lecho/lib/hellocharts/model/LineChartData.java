// Stand-in for the hellocharts chart library's LineChartData (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

import java.util.List;

/** What a LineChartView shows: its lines, the axes and the base value. */
public class LineChartData {

    private final List<Line> lines;
    private Axis axisXBottom, axisXTop;
    private float baseValue;

    /**
     * A null list stays null; hellocharts uses an empty list instead.
     */
    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setAxisXBottom(Axis axis) {
        axisXBottom = axis;
    }

    public void setAxisXTop(Axis axis) {
        axisXTop = axis;
    }

    public LineChartData setBaseValue(float baseValue) {
        this.baseValue = baseValue;
        return this;
    }
}
