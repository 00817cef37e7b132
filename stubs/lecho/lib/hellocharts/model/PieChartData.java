// Stand-in for the hellocharts chart library's PieChartData (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

import java.util.List;

/** What a PieChartView shows: its slices, the labels and the three lines of centre text. */
public class PieChartData {

    private final List<SliceValue> values;
    private boolean hasLabels, hasLabelsOutside, hasLabelsOnlyForSelected, hasCenterCircle;
    private float centerCircleScale = 1;
    private String centerText1, centerText2, centerText3;
    private int centerText2Color;
    private int centerText1FontSize, centerText2FontSize;

    /**
     * A null list stays null here; hellocharts' PieChartData puts an empty list in its place, so
     * getValues there never gives null.
     */
    public PieChartData(List<SliceValue> values) {
        this.values = values;
    }

    public List<SliceValue> getValues() {
        return values;
    }

    public PieChartData setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public PieChartData setHasLabelsOutside(boolean hasLabelsOutside) {
        this.hasLabelsOutside = hasLabelsOutside;
        return this;
    }

    public PieChartData setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        return this;
    }

    public PieChartData setHasCenterCircle(boolean hasCenterCircle) {
        this.hasCenterCircle = hasCenterCircle;
        return this;
    }

    public PieChartData setCenterCircleScale(float scale) {
        centerCircleScale = scale;
        return this;
    }

    public PieChartData setCenterText1(String text) {
        centerText1 = text;
        return this;
    }

    public PieChartData setCenterText2(String text) {
        centerText2 = text;
        return this;
    }

    public PieChartData setCenterText3(String text) {
        centerText3 = text;
        return this;
    }

    public PieChartData setCenterText2Color(int color) {
        centerText2Color = color;
        return this;
    }

    public PieChartData setCenterText1FontSize(int size) {
        centerText1FontSize = size;
        return this;
    }

    public PieChartData setCenterText2FontSize(int size) {
        centerText2FontSize = size;
        return this;
    }
}
