// Stand-in for the hellocharts chart library's LineChartOnValueSelectListener (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.PointValue;

/** Told when a point of a LineChartView is selected or the selection is cleared. */
public interface LineChartOnValueSelectListener {

    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
