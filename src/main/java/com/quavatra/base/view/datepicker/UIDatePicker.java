/*
 * Three WheelViews over NumericPickerAdapters hold the year, month and day indexes, and the
 * getters read the chosen texts back from those adapters. The year and month wheels share a
 * changing listener that rebuilds the day adapter, and all three report here when they settle so
 * the title follows. Year is START_YEAR plus index; month and day are index plus one.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.widget.TextView;

import com.quavatra.bill.R;

import java.util.Calendar;

/**
 * 年月日选择器: three wheels (year, month, day) in a dialog at the bottom of the screen, starting
 * at today. The day wheel always holds the days of the chosen month. Confirming dismisses the
 * dialog and tells the listener (with position -1); getYear(), getMonth() and getDay() then give
 * the choice, the month 1-based.
 */
public class UIDatePicker extends BasePickerView implements WheelView.OnPickerScrollListener {

    private static final int START_YEAR = 1949;
    private static final int END_YEAR = 2100;

    private WheelView yearView;
    private WheelView monthView;
    private WheelView dayView;
    private TextView titleView;

    public UIDatePicker(Context context) {
        super(context, R.layout.view_base_datepicker, R.id.leftButtonForDatePicker, R.id.rightButtonForDatePicker);

        yearView = (WheelView) findViewById(R.id.year);
        monthView = (WheelView) findViewById(R.id.month);
        dayView = (WheelView) findViewById(R.id.day);
        titleView = (TextView) findViewById(R.id.datePickerTitleView);

        Calendar today = Calendar.getInstance();
        yearView.setAdapter(new NumericPickerAdapter(START_YEAR, END_YEAR));
        yearView.setLabel("年");
        // A current year outside START_YEAR to END_YEAR is ignored by this non-cyclic wheel, which
        // then stays at index 0.
        yearView.setCurrentItem(today.get(Calendar.YEAR) - START_YEAR);

        monthView.setAdapter(new NumericPickerAdapter(1, 12, "%02d"));
        monthView.setLabel("月");
        monthView.setCyclic(true);
        // Calendar.MONTH is already 0-based, so it is the index as it stands: 2 shows "03".
        monthView.setCurrentItem(today.get(Calendar.MONTH));

        dayView.setLabel("日");
        dayView.setCyclic(true);
        // Must follow the year and month wheels, whose values it reads, and come before the day is
        // chosen, since the day wheel has no adapter until now.
        setDayWheel();
        dayView.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);

        // A new year or month can change the number of days (February, leap years).
        WheelView.OnPickerChangedListener daysFollow = new WheelView.OnPickerChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDayWheel();
            }
        };
        // Added after the starting values are set, so they trigger no rebuild of the day wheel.
        yearView.addChangingListener(daysFollow);
        monthView.addChangingListener(daysFollow);

        yearView.addScrollingListener(this);
        monthView.addScrollingListener(this);
        dayView.addScrollingListener(this);

        titleView.setText(getSelectDate());
    }

    /**
     * Fills the day wheel with the days of the chosen month, keeping the chosen day when the
     * month has it and moving to the last day when it does not.
     */
    private void setDayWheel() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() leaves no time or leftover fields in the calendar; with day 1 set,
        // getActualMaximum gives the month's length, 28 to 31, e.g. 29 for February in a leap
        // year.
        c.set(Integer.parseInt(getYear()), Integer.parseInt(getMonth()) - 1, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Index days - 1 is the last day: moving from the 31st (index 30) to a 30-day month gives
        // index 29, the 30th.
        int day = Math.min(dayView.getCurrentItem(), days - 1);
        dayView.setAdapter(new NumericPickerAdapter(1, days, "%02d"));
        dayView.setCurrentItem(day);
    }

    /**
     * 获取选择的日期, e.g. "2024-03-07".
     */
    public String getSelectDate() {
        return getYear() + "-" + getMonth() + "-" + getDay();
    }

    public String getYear() {
        return yearView.getAdapter().getItem(yearView.getCurrentItem());
    }

    /**
     * The month, 1-based and two digits ("01" to "12").
     */
    public String getMonth() {
        return monthView.getAdapter().getItem(monthView.getCurrentItem());
    }

    public String getDay() {
        return dayView.getAdapter().getItem(dayView.getCurrentItem());
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Only settling updates the title; a setCurrentItem call or a day moved by setDayWheel
        // leaves it as it was.
        titleView.setText(getSelectDate());
    }
}
