/*
 * Builds a bottom time-picker dialog from a layout with two cyclic numeric wheels, both set to the
 * current hour and minute, and a title line that shows the chosen time. The picker listens to the
 * scrolling of both wheels and rewrites the title only when a scroll finishes. It reads the values
 * back through getHour and getMinute, which return each adapter's zero-padded string for its
 * wheel's current item.
 */
package com.beldenia.diary.view.datepicker;

import android.content.Context;
import android.widget.TextView;

import com.quavatra.base.view.datepicker.BasePickerView;
import com.quavatra.base.view.datepicker.NumericPickerAdapter;
import com.quavatra.base.view.datepicker.WheelView;
import com.beldenia.topic.R;

import java.util.Calendar;

/**
 * 时间选择器: two wheels (hour 00-23, minute 00-59) in a dialog at the bottom of the screen,
 * starting at now. Confirming dismisses the dialog and tells the listener (with position -1);
 * getHour() and getMinute() then give the choice.
 */
public class UITimePicker extends BasePickerView implements WheelView.OnPickerScrollListener {

    private WheelView hourView;
    private WheelView minuteView;
    private TextView titleView;

    public UITimePicker(Context context) {
        super(context, R.layout.view_diary_timepicker, R.id.leftButtonForTimePicker, R.id.rightButtonForTimePicker);

        hourView = (WheelView) findViewById(R.id.hour);
        minuteView = (WheelView) findViewById(R.id.minute);
        titleView = (TextView) findViewById(R.id.timePickerTitleView);

        // One Calendar reading serves both wheels, so the hour and the minute come from the same
        // instant.
        Calendar now = Calendar.getInstance();
        // The items run from 0 to 23 and are formatted with %02d, so an item's index equals its
        // hour and setCurrentItem(HOUR_OF_DAY) lands on it; 7 shows as "07".
        hourView.setAdapter(new NumericPickerAdapter(0, 23, "%02d"));
        hourView.setLabel("时");
        // Cyclic wheels wrap around, so scrolling past 23 reaches 00 and scrolling past 59 reaches
        // 00.
        hourView.setCyclic(true);
        hourView.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));

        minuteView.setAdapter(new NumericPickerAdapter(0, 59, "%02d"));
        minuteView.setLabel("分");
        minuteView.setCyclic(true);
        minuteView.setCurrentItem(now.get(Calendar.MINUTE));

        hourView.addScrollingListener(this);
        minuteView.addScrollingListener(this);

        // The title is set here and otherwise changes only in onScrollingFinished; at 9:05 it
        // reads "09:05".
        titleView.setText(getHour() + ":" + getMinute());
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

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        titleView.setText(getHour() + ":" + getMinute());
    }
}
