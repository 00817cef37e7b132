package com.beldenia.diary.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.view.datepicker.NumericPickerAdapter;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.WheelView;
import com.beldenia.topic.R;

import java.util.Calendar;

/**
 * 时间选择器: two wheels (hour 00-23, minute 00-59) in a dialog at the bottom of the screen,
 * starting at now. Confirming dismisses the dialog and tells the listener (with position -1);
 * getHour() and getMinute() then give the choice.
 */
public class UITimePicker extends LinearLayout implements WheelView.OnPickerScrollListener {

    private Dialog dialog;
    private WheelView hourView;
    private WheelView minuteView;
    private TextView titleView;
    private OnPickerSelectListener onPickerSelectListener;

    public UITimePicker(Context context) {
        super(context);
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(R.layout.view_diary_timepicker, this);

        hourView = (WheelView) findViewById(R.id.hour);
        minuteView = (WheelView) findViewById(R.id.minute);
        titleView = (TextView) findViewById(R.id.timePickerTitleView);

        Calendar now = Calendar.getInstance();
        hourView.setAdapter(new NumericPickerAdapter(0, 23, "%02d"));
        hourView.setLabel("时");
        hourView.setCyclic(true);
        hourView.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));

        minuteView.setAdapter(new NumericPickerAdapter(0, 59, "%02d"));
        minuteView.setLabel("分");
        minuteView.setCyclic(true);
        minuteView.setCurrentItem(now.get(Calendar.MINUTE));

        hourView.addScrollingListener(this);
        minuteView.addScrollingListener(this);

        findViewById(R.id.leftButtonForTimePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        findViewById(R.id.rightButtonForTimePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onPickerSelectListener != null) {
                    onPickerSelectListener.onSelect(UITimePicker.this, -1);
                }
            }
        });
        titleView.setText(getHour() + ":" + getMinute());
    }

    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        this.onPickerSelectListener = onPickerSelectListener;
    }

    /**
     * The hour, "00" to "23".
     */
    public String getHour() {
        return hourView.getAdapter().getItem(hourView.getCurrentItem());
    }

    /**
     * The minute, "00" to "59".
     */
    public String getMinute() {
        return minuteView.getAdapter().getItem(minuteView.getCurrentItem());
    }

    /**
     * Shows the picker as a full-width sheet at the bottom of the screen.
     */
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

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        titleView.setText(getHour() + ":" + getMinute());
    }
}
