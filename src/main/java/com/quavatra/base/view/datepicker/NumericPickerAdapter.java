/*
 * Works out each item from minValue plus its index instead of storing a list, so the range costs
 * nothing up front.
 */
package com.quavatra.base.view.datepicker;

/**
 * The numbers from min to max, both included. Index 0 is min; each item is the number written
 * with the format (e.g. "%02d" gives "03"), or plainly when there is none.
 */
public class NumericPickerAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    public NumericPickerAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericPickerAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // Both ends count: 1 to 12 gives 12 items, while a max below min gives zero or less and
        // getItem then returns null for any index.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
