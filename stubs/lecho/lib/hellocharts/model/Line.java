// Stand-in for the hellocharts chart library's Line (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

import java.util.List;

/** One line of a LineChartData: its points and how it is drawn. */
public class Line {

    private final List<PointValue> values;
    private int color;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic, filled, hasLabels, hasLabelsOnlyForSelected, hasGradientToTransparent;
    private boolean hasLines = true, hasPoints = true;
    private int strokeWidth = 3, pointRadius = 6;

    /**
     * A null list stays null here; hellocharts' Line puts an empty list in its place.
     */
    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public Line setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        return this;
    }

    public Line setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public Line setHasGradientToTransparent(boolean hasGradientToTransparent) {
        this.hasGradientToTransparent = hasGradientToTransparent;
        return this;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }
}
