package com.quavatra.base.view.datepicker;

import android.app.Activity;
import android.view.View;

import com.quavatra.bill.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The picker rules the bill, chart and cycle screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {

    private Activity activity;
    private int[] selected;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        selected = new int[]{-100};
    }

    /**
     * WriteBillActivity and BillMainView subtract 1 from getMonth(): it must be 1-based, and the
     * picker starts at today.
     */
    @Test
    public void datePickerStartsTodayWithOneBasedMonth() {
        UIDatePicker picker = new UIDatePicker(activity);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), Integer.parseInt(picker.getYear()));
        assertEquals(today.get(Calendar.MONTH) + 1, Integer.parseInt(picker.getMonth()));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), Integer.parseInt(picker.getDay()));

        picker.setOnPickerSelectListener((view, position) -> selected[0] = position);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals(-1, selected[0]);
    }

    /**
     * The day wheel holds the days of the chosen month, so a picked date is always valid.
     */
    @Test
    public void dayWheelFollowsMonthLength() {
        UIDatePicker picker = new UIDatePicker(activity);
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        WheelView month = (WheelView) picker.findViewById(R.id.month);
        WheelView day = (WheelView) picker.findViewById(R.id.day);
        year.setCurrentItem(2023 - 1949);
        month.setCurrentItem(0);
        day.setCurrentItem(30);
        assertEquals("2023-01-31", picker.getSelectDate());

        month.setCurrentItem(1);
        assertEquals("2023-02-28", picker.getSelectDate());
        year.setCurrentItem(2024 - 1949);
        assertEquals(29, day.getAdapter().getItemsCount());
    }

    /**
     * CycleSettingActivity tells its two lists apart by getWheelValue().equals(CYCLE_VALUE), an
     * identity test; BillMainView reads the year as getCurrentItem() + 1970.
     */
    @Test
    public void pickerViewKeepsItsArrayAndIndex() {
        UIPickerView picker = new UIPickerView(activity);
        String[] values = {"按月展示", "按年展示", "全部展示"};
        picker.setWheelValue(values);
        assertSame(values, picker.getWheelValue());

        picker.setWheelValue(1970, 2035, 0);
        picker.setCurrentItem(54);
        picker.setOnPickerSelectListener((view, position) -> selected[0] = position);
        ((View) picker.findViewById(R.id.rightButtonForDatePicker)).performClick();
        assertEquals(54, selected[0]);
        assertEquals(2024, picker.getCurrentItem() + 1970);
    }
}
