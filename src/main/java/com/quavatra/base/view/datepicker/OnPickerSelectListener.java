/*
 * BasePickerView calls onSelect after dismissing its dialog and passes the picker itself as the
 * view.
 */
package com.quavatra.base.view.datepicker;

import android.view.View;

/**
 * Told when the user confirms a picker. UIPickerView passes its current item as the position;
 * the date pickers pass -1.
 */
public interface OnPickerSelectListener {
    void onSelect(View view, int position);
}
