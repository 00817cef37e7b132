// Stand-in for the hellocharts chart library's LineChartView (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.LineChartData;

/** A plain view holding the line chart data and select listener it is given (it draws nothing). */
public class LineChartView extends View {

    private LineChartData data;
    private LineChartOnValueSelectListener onValueTouchListener;
    private boolean zoomEnabled = true;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null is kept as null, while hellocharts puts dummy data in its place.
     */
    public void setLineChartData(LineChartData data) {
        this.data = data;
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    /**
     * The listener is never called here, since touches select nothing.
     */
    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        onValueTouchListener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }
}
