// Stand-in for the hellocharts chart library's PieChartOnValueSelectListener (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.SliceValue;

/** Told when a slice of a PieChartView is selected or the selection is cleared. */
public interface PieChartOnValueSelectListener {

    void onValueSelected(int arcIndex, SliceValue value);

    void onValueDeselected();
}
