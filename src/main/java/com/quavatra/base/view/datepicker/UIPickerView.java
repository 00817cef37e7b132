package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavatra.bill.R;

/**
 * One wheel of values in a dialog at the bottom of the screen. Confirming dismisses the dialog
 * and tells the listener the chosen index, which getCurrentItem() also gives.
 */
public class UIPickerView extends LinearLayout {

    private Dialog dialog;
    private WheelView wheelView;
    private String[] values;
    private OnPickerSelectListener onPickerSelectListener;

    public UIPickerView(Context context) {
        super(context);
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(R.layout.view_base_pickerview, this);
        wheelView = (WheelView) findViewById(R.id.pickerWheel);

        findViewById(R.id.leftButtonForDatePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        findViewById(R.id.rightButtonForDatePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onPickerSelectListener != null) {
                    onPickerSelectListener.onSelect(UIPickerView.this, wheelView.getCurrentItem());
                }
            }
        });
    }

    /**
     * Shows these values; getWheelValue() gives back this same array.
     */
    public void setWheelValue(final String[] values) {
        this.values = values;
        wheelView.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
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
        String[] numbers = new String[max - min + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.toString(min + i);
        }
        setWheelValue(numbers);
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

    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        this.onPickerSelectListener = onPickerSelectListener;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopupAnimation);
        dialog.setContentView(this);
    }
}
