/*
 * Builds a two-date picker view that shows itself inside a centered dialog, with two
 * year/month/day wheel sets. init inflates the layout, registers this object as the scroll
 * listener of all six wheels and seeds both sets from today's date, except that the second year
 * comes from AppContext.currentYear. A set's day wheel is rebuilt whenever its year or month
 * changes. When any scroll finishes, the first set's date goes to the active left or right title
 * text, and also to the title when the left side is active. Touching a title text makes that side
 * active and loads its slash-separated date back into the first set. The confirm button dismisses
 * the dialog and hands the title view to the registered listener.
 */
package com.quavatra.bill.module.chart;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.view.datepicker.NumericPickerAdapter;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 模仿  iPhone的滚动时间 效果
 */
public class UICustomMonthPicker extends LinearLayout implements WheelView.OnPickerScrollListener, View.OnTouchListener {

    /**
     * Created in init and hosts this view once show() runs. close, dismiss and both default
     * buttons dismiss it.
     */
    protected Dialog dialog;
    /**
     * Window attributes fetched in show() after the dialog is shown; only gravity and width are
     * changed.
     */
    protected WindowManager.LayoutParams lp;
    protected Window mWindow;

    /**
     * The year.
     */
    private WheelView yearView;

    /**
     * The month.
     */
    private WheelView monthView;

    /**
     * The day.
     */
    private WheelView dayView;


    /**
     * 第2个loop 年
     */
    private WheelView yearView2;

    /**
     * 第2个loop 月
     */
    private WheelView monthView2;

    /**
     * 第2个loop 日
     */
    private WheelView dayView2;

    private int tag;

    /**
     * The day changed.
     */
    private boolean isDayChanged = false;

    /**
     * The leftButton.
     */
    private Button leftButton;

    /**
     * The rightButton.
     */
    private Button rightButton;


    /**
     * 日期选择器标题
     */
    private TextView titleView;

    /**
     * 左日期
     */
    private TextView leftTitleButton;

    /**
     * Picks which title text onScrollingFinished writes to. It starts on the left side and is
     * flipped by onTouch.
     */
    private boolean leftTitleButtonIsSelect = true;
    /**
     * 右日期
     */
    private TextView rightTitleButton;

    /**
     * Found in init but not read again in this class.
     */
    private RelativeLayout titleLayout;
    /**
     * The picker select listener.
     */
    private OnPickerSelectListener onPickerSelectListener;

    /**
     * Captured once in init. date is the fixed "today" used to seed the wheels and to reset day
     * wheels until a day is scrolled.
     */
    private Calendar ctime;
    private Date date;

    /**
     * Looked up on every measure pass; the relative layout is resized from the linear layout's
     * measured height.
     */
    private LinearLayout uidatepicker_wheelLinearLayout;
    private RelativeLayout uidatepicker_wheelRelativeLayout;

    /**
     * The gregorianCutoverYear.
     */
    private static int gregorianCutoverYear = 1582;
    /**
     * Cached across measure passes so only its height is updated after the first pass.
     */
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Shared formatter that is reassigned with the "yyyy", "MM" or "dd" pattern just before each
     * use, so its pattern at any moment depends on the last caller.
     */
    private SimpleDateFormat df;

    private Context _context;

    /**
     * Both constructors keep the context before init because init builds the dialog and the
     * inflater from it.
     */
    public UICustomMonthPicker(Context context) {
        super(context);
        _context = context;
        init();
    }


    public UICustomMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        init();

    }

    /**
     * Wires the whole view: dialog, inflated layout, wheels, buttons and initial values. Every
     * wheel must be found before the adapters and listeners below touch it.
     */
    private void init() {

        // Made first so the cancel and confirm listeners and the final title check have a dialog
        // to use.
        dialog = new Dialog(_context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout, so the findViewById calls below search the
        // inflated children.
        inflater.inflate(R.layout.uimultidatepicker, this);

        //第一个loop 开始处理
        yearView = (WheelView) findViewById(R.id.year);
        // Every wheel reports to onScrollingFinished, which refreshes the title texts after any
        // scroll in either set.
        yearView.addScrollingListener(this);
        monthView = (WheelView) findViewById(R.id.month);
        monthView.addScrollingListener(this);
        dayView = (WheelView) findViewById(R.id.day);
        dayView.addScrollingListener(this);

        //第2个loop
        yearView2 = (WheelView) findViewById(R.id.year2);
        yearView2.addScrollingListener(this);
        monthView2 = (WheelView) findViewById(R.id.month2);
        monthView2.addScrollingListener(this);
        dayView2 = (WheelView) findViewById(R.id.day2);
        dayView2.addScrollingListener(this);

        //左右确认和取消操作
        leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
        rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
        leftTitleButton = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
        rightTitleButton = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
        rightButton.setText("确定");
        // Without a registered listener this click does nothing and the dialog stays open. With
        // one, the dialog closes before onSelect gets the title view and -1.
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onPickerSelectListener != null) {
                    dialog.dismiss();
                    onPickerSelectListener.onSelect(titleView, -1);
                }

            }
        });

        leftButton.setText("取消");
        leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
        titleView = (TextView) findViewById(R.id.datePickerTitleView);
        titleLayout = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
        // today's date, read once. Later resets of the day wheels use this value, not the clock.
        ctime = Calendar.getInstance();
        date = ctime.getTime();

        //第一个wheel的设置
        final NumericPickerAdapter yearsAdapter = new NumericPickerAdapter(1949, 2100);
        df = new SimpleDateFormat("yyyy", Locale.getDefault());
        yearView.setAdapter(yearsAdapter);
        yearView.setLabel("年");
        // Wheel positions are offsets from 1949. For example, a current year of 2024 selects item
        // 75.
        yearView.setCurrentItem(Integer.parseInt(df.format(date)) - 1949);//设置初始值

        NumericPickerAdapter monthDownAdapter = new NumericPickerAdapter(1, 12, "%02d");
        monthView.setAdapter(monthDownAdapter);
        monthView.setLabel("月");
        // Cyclic month and day wheels wrap around, so scrolling past December lands on January.
        monthView.setCyclic(true);
        df = new SimpleDateFormat("MM", Locale.getDefault());
        monthView.setCurrentItem(Integer.parseInt(df.format(date)) - 1);
        dayView.setLabel("日");
        dayView.setCyclic(true);
        // Fills the day wheel for the seeded year and month before the change listeners are
        // attached, so the first set starts with a valid day range.
        setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(yearView.getCurrentItem())), Integer.parseInt(monthView.getAdapter().getItem(monthView.getCurrentItem())));

        // A year change can turn February 29 on or off, so the day range is recomputed from both
        // wheels' current items.
        yearView.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(yearView.getCurrentItem())), Integer.parseInt(monthView.getAdapter().getItem(monthView.getCurrentItem())));
            }
        });

        monthView.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(yearView.getCurrentItem())), Integer.parseInt(monthView.getAdapter().getItem(monthView.getCurrentItem())));
            }
        });

        // Any day scroll sets the shared flag. From then on, rebuilt day wheels keep the scrolled
        // day instead of resetting to today.
        dayView.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                isDayChanged = true;

            }
        });


        //第2个wheel的设置
        yearView2.setAdapter(yearsAdapter);
        // yearView2 was given the same yearsAdapter instance as yearView, so both year wheels list
        // 1949 to 2100.
        yearView2.setLabel("年");
        // The second year comes from AppContext.currentYear rather than from date, using the same
        // 1949 offset.
        yearView2.setCurrentItem(AppContext.currentYear - 1949);
        NumericPickerAdapter monthDownAdapter2 = new NumericPickerAdapter(1, 12, "%02d");

        monthView2.setAdapter(monthDownAdapter2);
        monthView2.setLabel("月");
        monthView2.setCyclic(true);
        df = new SimpleDateFormat("MM", Locale.getDefault());
        monthView2.setCurrentItem(Integer.parseInt(df.format(date)) - 1);

        dayView2.setLabel("日");
        dayView2.setCyclic(true);
        // Seeds the second day wheel in the same way the first set was seeded.
        setDayNumc2(Integer.parseInt(yearView2.getAdapter().getItem(yearView2.getCurrentItem())), Integer.parseInt(monthView2.getAdapter().getItem(monthView2.getCurrentItem())));

        yearView2.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDayNumc2(Integer.parseInt(yearView2.getAdapter().getItem(yearView2.getCurrentItem())), Integer.parseInt(monthView2.getAdapter().getItem(monthView2.getCurrentItem())));
            }
        });

        monthView2.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDayNumc2(Integer.parseInt(yearView2.getAdapter().getItem(yearView2.getCurrentItem())), Integer.parseInt(monthView2.getAdapter().getItem(monthView2.getCurrentItem())));
            }
        });

        dayView2.addChangingListener(new WheelView.OnPickerChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                isDayChanged = true;

            }
        });
        // dialog was assigned at the top of init, so the title always starts as the first set's
        // date.
        if (dialog != null) {
            titleView.setText(getSelectDate());
        }
    }

    /**
     * Maps a month (1 to 12) to its base day count. Any other value matches no case and leaves the
     * day wheel untouched. The leap flag only matters for the 28-day case.
     */
    private void setDayNumc(int year, int month) {
        switch (month) {
            // 这些月份有31天
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                setDayWheel(31, isLeapYear(year));
                break;
            case 2:
                setDayWheel(28, isLeapYear(year));
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                setDayWheel(30, isLeapYear(year));
                break;
        }
    }

    private void setDayNumc2(int year, int month) {
        switch (month) {
            // 这些月份有31天
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                setDayWheel2(31, isLeapYear(year));
                break;
            case 2:
                setDayWheel2(28, isLeapYear(year));
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                setDayWheel2(30, isLeapYear(year));
                break;
        }
    }

    private void setDayWheel2(int dayCount, boolean leapYear) {
        // Only February grows with a leap year, for example 28 becomes 29 in 2024.
        dayCount = ((leapYear && dayCount == 28) ? dayCount + 1 : dayCount);
        // Reads the old day position before the adapter is replaced and clamps it to the new last
        // index. For example, item 30 (day 31) moving to a 30-day month gives 29.
        int scale = dayView2.getCurrentItem() <= dayCount - 1 ? dayView2
                .getCurrentItem() : dayCount - 1;

        dayView2.setAdapter(new NumericPickerAdapter(1, dayCount, "%02d"));
        df = new SimpleDateFormat("dd", Locale.getDefault());
        // isDayChanged is shared by both wheel sets, so a day scroll on either set makes both keep
        // the clamped day. Until then the day is reset to today's day from date, clamped to the
        // month's last day.
        if (isDayChanged) {
            dayView2.setCurrentItem(Integer.parseInt(dayView2.getAdapter().getItem(scale)) - 1);
        } else {
            dayView2.setCurrentItem(Math.min(Integer.parseInt(df.format(date)), dayCount) - 1);
        }
    }

    /**
     * Rebuilds the first day wheel for a month of dayCount days. After any day scroll it keeps the
     * clamped old day; until then it selects today's day of the month.
     */
    private void setDayWheel(int dayCount, boolean leapYear) {
        dayCount = ((leapYear && dayCount == 28) ? dayCount + 1 : dayCount);
        // Clamp example: with day 31 selected (item 30) and April chosen, dayCount is 30, so scale
        // becomes 29, which is April 30.
        int scale = dayView.getCurrentItem() <= dayCount - 1 ? dayView
                .getCurrentItem() : dayCount - 1;

        dayView.setAdapter(new NumericPickerAdapter(1, dayCount, "%02d"));
        df = new SimpleDateFormat("dd", Locale.getDefault());
        if (isDayChanged) {
            // The new adapter lists 1 to dayCount, so the item at scale parses to scale + 1 and
            // the minus one brings it back to scale.
            dayView.setCurrentItem(Integer.parseInt(dayView.getAdapter().getItem(scale)) - 1);
        } else {
            // Today's day is clamped to the month length. On the 31st, a 28-day February gives
            // min(31, 28) - 1 = 27, which is day 28.
            dayView.setCurrentItem(Math.min(Integer.parseInt(df.format(date)), dayCount) - 1);
        }
    }


    /**
     * Sets the picker select listener.
     *
     * @param onPickerSelectListener The object.
     */
    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        // A null argument is ignored, so a listener once set cannot be cleared through this
        // method.
        if (onPickerSelectListener != null) {
            this.onPickerSelectListener = onPickerSelectListener;
        }
    }


    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Sets the date in the picker.
     *
     * @param year  The year.
     * @param month The month.
     * @param day   The day.
     */
    public void setWheelDate(int year, int month, int day) {
        // Only the first wheel set moves. For example, 2023, 4, 15 selects items 74, 3 and 14.
        yearView.setCurrentItem(year - 1949);
        monthView.setCurrentItem(month - 1);
        dayView.setCurrentItem(day - 1);
    }

    /**
     * The dialog is shown before its window attributes are read. The width becomes the screen
     * width minus 100 dp, and this view becomes the dialog's content.
     */
    public void show() {
        dialog.show();
        mWindow = dialog.getWindow();
        lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(100);// 设置宽度
        dialog.onWindowAttributesChanged(lp);
        mWindow.setWindowAnimations(R.style.PopupAnimation);
        dialog.setContentView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheels' measured height is only known after super.onMeasure. The wheel container is
        // then set to that height plus 10 pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        uidatepicker_wheelLinearLayout = (LinearLayout) this.findViewById(R.id.uidatepicker_wheelLinearLayout);
        uidatepicker_wheelRelativeLayout = (RelativeLayout) this.findViewById(R.id.uidatepicker_wheelRelativeLayout);
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    uidatepicker_wheelLinearLayout.getMeasuredHeight() + 10);
        }
        layoutParams.height = uidatepicker_wheelLinearLayout
                .getMeasuredHeight() + 10;
        uidatepicker_wheelRelativeLayout.setLayoutParams(layoutParams);

    }

    /**
     * 关闭控件
     */
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    /**
     * 获取选择的日期
     */
    public String getSelectDate() {
        // Joins the first set's year, month and day with dashes. Month and day use the "%02d"
        // adapters, so April 5 prints as 04 and 05.
        return yearView.getAdapter().getItem(yearView.getCurrentItem()) + "-" + monthView.getAdapter().getItem(monthView.getCurrentItem()) + "-" + dayView.getAdapter().getItem(dayView.getCurrentItem());
    }


    public String getYear() {
        return yearView.getAdapter().getItem(yearView.getCurrentItem());
    }

    public String getMonth() {
        return monthView.getAdapter().getItem(monthView.getCurrentItem());
    }

    public String getDay() {
        return dayView.getAdapter().getItem(dayView.getCurrentItem());
    }


    /**
     * The getters ending in 2 read the second wheel set; the others read the first.
     */
    public String getYear2() {
        return yearView2.getAdapter().getItem(yearView2.getCurrentItem());
    }

    public String getMonth2() {
        return monthView2.getAdapter().getItem(monthView2.getCurrentItem());
    }

    public String getDay2() {
        return dayView2.getAdapter().getItem(dayView2.getCurrentItem());
    }

    public void setTitle(String title) {
        titleView.setText(title);

    }

    public TextView getTitle() {
        return titleView;
    }

    /**
     * 设置显示时间
     *
     * @param isSelectDate
     */
    public void setTimeTitleView(boolean isSelectDate) {
        // Only acts when true. Both title texts are then seeded with the first set's dash-joined
        // date and shrunk to size 8, and become touch targets for onTouch, with the left side
        // active.
        if (isSelectDate) {
            ((Button) titleView).setText("—");
            leftTitleButtonIsSelect = true;
            leftTitleButton.setOnTouchListener(this);
            rightTitleButton.setOnTouchListener(this);
            preLeftTime = getSelectDate();
            leftTitleButton.setText(getSelectDate());
            preRightTime = getSelectDate();
            rightTitleButton.setText(getSelectDate());
            leftTitleButton.setTextSize(8);
            rightTitleButton.setTextSize(8);

        }
    }

    /**
     * Only the first date moves the wheels; the second date only fills the right text. Month and
     * day are zero-padded with slashes, so 2023, 4, 5 becomes "2023/04/05", the form onTouch
     * parses.
     */
    public void setLeftRightTime(int year, int month, int day, int year2, int month2, int day2) {
        setWheelDate(year, month, day);
        leftTitleButton.setText(year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day));
        rightTitleButton.setText(year2 + "/" + (month2 < 10 ? "0" + month2 : month2) + "/" + (day2 < 10 ? "0" + day2 : day2));
    }

    public String getTitleTime() {
        if (leftTitleButton != null && rightTitleButton != null) {
            // Joins the left and right texts with a dash, or returns null when either view is
            // missing.
            return leftTitleButton.getText() + "-" + rightTitleButton.getText();
        } else {
            return null;
        }

    }


    public String getLeftTime() {
        if (leftTitleButton != null) {
            return (String) leftTitleButton.getText();
        } else {
            return null;
        }

    }


    public String getRightTime() {

        if (rightTitleButton != null) {
            return (String) rightTitleButton.getText();
        } else {
            return null;
        }

    }


    public void setLeftButton(String text, int color, OnClickListener onClickListener) {
        setButton(leftButton, text, color, onClickListener);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public void setRightButton(String text, int color, OnClickListener onClickListener) {
        setButton(rightButton, text, color, onClickListener);
    }

    /**
     * Replaces the button's click listener, so the default cancel or confirm behavior set in init
     * is lost.
     */
    private void setButton(Button button, String text, int color, OnClickListener onClickListener) {
        button.setText(text);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(onClickListener);
    }

    private boolean isLeapYear(int year) {
        // Uses the Gregorian rule from 1582 and the every-fourth-year rule before it. For example,
        // 1900 is not a leap year and 2000 is. Years from the 1949 to 2100 wheels only take the
        // Gregorian branch.
        return ((year >= gregorianCutoverYear) ?
                ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0))) :
                (year % 4 == 0));
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {


    }

    @Override
    public void onScrollingFinished(WheelView wheel) {

        // Only the left side mirrors into the main title; scrolls while the right side is active
        // update the right text alone.
        if (leftTitleButtonIsSelect) {
            titleView.setText(getSelectDate());
            leftTitleButton.setText(getSelectDate());
        } else {
            rightTitleButton.setText(getSelectDate());
        }

    }

    String preLeftTime, preRightTime;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event acts; every other action returns true and is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String touchTime = null;
            // The active side switches before the text is checked, so the next scroll writes to
            // the tapped side even when its text cannot be parsed.
            if (v == leftTitleButton) {
                touchTime = getLeftTime();
                leftTitleButtonIsSelect = true;
            }
            if (v == rightTitleButton) {
                touchTime = getRightTime();
                leftTitleButtonIsSelect = false;
            }
            // Only slash-separated text such as "2023/04/05" is loaded into the first set.
            // Dash-joined text from getSelectDate or setTimeTitleView fails this check, and the
            // touch returns false.
            if (touchTime != null && touchTime.contains("/")) {
                String[] ymdString = touchTime.split("/");
                int year = Integer.parseInt(ymdString[0]);
                int month = Integer.parseInt(ymdString[1]);
                int day = Integer.parseInt(ymdString[2]);

                setWheelDate(year, month, day);
            } else {
                return false;
            }

        }
        return true;
    }


    /**
     * Unlike close(), this does not check for null. It relies on init always creating the dialog.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
