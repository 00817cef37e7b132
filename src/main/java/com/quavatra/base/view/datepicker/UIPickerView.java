/*
 * Drives one WheelView, fed either an array through an adapter over that same array or an integer
 * range turned into decimal strings; the base class asks selectedPosition() for the wheel's index
 * when the right button is pressed.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;

import com.quavatra.bill.R;

/**
 * One wheel of values in a dialog at the bottom of the screen. Confirming dismisses the dialog
 * and tells the listener the chosen index, which getCurrentItem() also gives.
 */
public class UIPickerView extends BasePickerView {

    private WheelView wheelView;
    private String[] values;

    public UIPickerView(Context context) {
        super(context, R.layout.view_base_pickerview, R.id.leftButtonForDatePicker, R.id.rightButtonForDatePicker);
        wheelView = (WheelView) findViewById(R.id.pickerWheel);
    }

    @Override
    protected int selectedPosition() {
        return wheelView.getCurrentItem();
    }

    /**
     * Shows these values; getWheelValue() gives back this same array.
     */
    public void setWheelValue(final String[] values) {
        this.values = values;
        wheelView.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                // The adapter reads the array it was given, not a copy, so later writes to its
                // elements show when the wheel next draws.
                return values.length;
            }

            @Override
            public String getItem(int index) {
                return index >= 0 && index < values.length ? values[index] : null;
            }
        });
    }

    /**
     * Shows the numbers from min to max (both included) and turns to the index current; the
     * index of a number is number - min.
     */
    public void setWheelValue(int min, int max, int current) {
        // max - min + 1 strings: min 5 and max 9 give "5" to "9", and current 2 then shows "7".
        String[] numbers = new String[max - min + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.toString(min + i);
        }
        setWheelValue(numbers);
        // Comes after setAdapter so the index is checked against the new items; this wheel is
        // never made cyclic, so an index outside them is ignored.
        wheelView.setCurrentItem(current);
    }

    public String[] getWheelValue() {
        return values;
    }

    public int getCurrentItem() {
        return wheelView.getCurrentItem();
    }

    public void setCurrentItem(int index) {
        wheelView.setCurrentItem(index);
    }
}
