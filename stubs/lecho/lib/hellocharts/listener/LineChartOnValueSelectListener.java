// Stand-in for the hellocharts chart library's LineChartOnValueSelectListener (lecho.lib.hellocharts, not served by any registry).
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.PointValue;

/** Told when a point of a LineChartView is selected or the selection is cleared. */
public interface LineChartOnValueSelectListener {

    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
