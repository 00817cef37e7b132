// Stand-in for the hellocharts chart library's PieChartView (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;

/** A plain view holding the pie chart data and select listener it is given (it draws nothing). */
public class PieChartView extends View {

    private PieChartData data;
    private PieChartOnValueSelectListener onValueTouchListener;
    private boolean zoomEnabled = true;
    private boolean valueSelectionEnabled;

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null is kept as null, so getPieChartData can give null; hellocharts puts dummy data in its
     * place.
     */
    public void setPieChartData(PieChartData data) {
        this.data = data;
        invalidate();
    }

    public PieChartData getPieChartData() {
        return data;
    }

    /**
     * Never called here, since the view handles no touches; in hellocharts a touched slice calls
     * onValueSelected.
     */
    public void setOnValueTouchListener(PieChartOnValueSelectListener listener) {
        onValueTouchListener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
    }
}
