/*
 * Builds the main bill screen. It inflates the bill layout, lists the current account's bills
 * through a paged BillAdapter, and fills a top banner with income, expense and either a balance or
 * a budget for the chosen period. It also shows a notice about bills not yet synced to the cloud
 * and hosts the account drawer. The constructor wires the views, then calls checkLocalData, then
 * gotoBill to pick the period and create the adapter, and only then updateBillBanner, which needs
 * both. The pickers change selectYear and selectMonthOrWeek and call refreshList. lastYear and
 * lastMonthOrWeek hold the month the banner last showed in cycle 2, and setting lastYear to -1
 * forces that month to be worked out again.
 */
package com.quavatra.bill.module.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.comm.BillUserCenterHelper;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.activity.BillAccountActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;
import com.quavatra.bill.module.bill.view.UIMonthPicker;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.activity.BudgetActivity;

import java.util.Calendar;
import java.util.List;

public class BillMainView extends RelativeLayout implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ILoginListener {
    /**
     * Set by every constructor call, so it refers to the most recently built view.
     */
    public static BillMainView instance;
    private BillAdapter billAdapter;
    /**
     * The month is 0-based as in Calendar.MONTH; in cycle 1 only selectYear is read when the
     * period is built.
     */
    private int selectYear, selectMonthOrWeek;
    /**
     * Shared scratch calendar: updateBillBanner overwrites its fields on every call, so its value
     * between calls carries no meaning.
     */
    Calendar c = Calendar.getInstance();// 用calendar获取某个时间。第一个参数是年，第二个是0-11表示月，第三参数是日期
    /**
     * A stored value of exactly "true" hides the sync notice; a missing value or any other value
     * leaves it allowed.
     */
    private static final String KEY_SHOW_UNSYNCHRONIZED = "KEY_SHOW_UNSYNCHRONIZED";
    private static final String UNSYNCHRONIZED = "您有账单未及时同步到云端，打开网络，点击一键同步";
    private static final String SYNC_FAILED = "同步失败，请检查网络是否通畅，点击重新尝试";
    private static final String UPLOADING = "正在同步...";
    private static final String LOGIN = "登录后可以同步账单至云端,永久保存";
    public static final int PAGE_SIZE = 10;
    /**
     * Set only around the nextPage call, so it blocks only a re-entrant request made while that
     * call is still running.
     */
    private boolean isRequestingNextPage = false;
    /**
     * The year and month the cycle-2 banner was last computed for. -1 matches no real year, which
     * forces a recompute; resetCalendar sets both to 0.
     */
    private int lastYear, lastMonthOrWeek;
    private UIMonthPicker monthPicker;
    private UIPickerView yuePicker;
    private TextView title;

    public BillMainView(Context context) {
        super(context);
        instance = this;
        LayoutInflater.from(context).inflate(R.layout.module_bill, this);
        title = (TextView) findViewById(R.id.titleView);
        title.setOnClickListener(this);
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        // The header keeps a 520:1080 ratio to the screen width; for example, a 720 px wide screen
        // gives 720*520/1080 = 346 px after integer division.
        topLayout.getLayoutParams().height = CommonData.screenWidth * 520 / 1080;
        dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
        month = (TextView) findViewById(R.id.month);
        year = (TextView) findViewById(R.id.year);
        shouru = (TextView) findViewById(R.id.shouru);
        zhichu = (TextView) findViewById(R.id.zhichu);
        left = (TextView) findViewById(R.id.left);
        listView = (ListView) findViewById(R.id.list);
        tubiao = (ImageView) findViewById(R.id.tubiao);
        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(this);
        yueText = (TextView) findViewById(R.id.yuetext);
        yuelayout = (LinearLayout) findViewById(R.id.yuelayout);
        tubiao.setOnClickListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        // User swipes cannot open the drawer, so openDrawer and closeDrawer are the only ways it
        // moves.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        leftLayout = findViewById(R.id.lefttable);
        leftLayout.addView(new AccountLeftDrawer(getContext(), this));
        localdata_upload = (TextView) findViewById(R.id.localdata_upload_text);
        localdata_upload.setOnClickListener(this);

        closeNotice = findViewById(R.id.closeNotice);
        closeNotice.setOnClickListener(this);
        // Runs after the upload, year and month views are found, because it writes into all three.
        checkLocalData();
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        emptyBg = findViewById(R.id.empty_bg);
        emptyBg.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        listView.setOnItemLongClickListener(this);
        yuelayout.setOnClickListener(this);
        // gotoBill has to come before updateBillBanner: the banner reads billAdapter and the
        // selected period, and gotoBill sets both.
        gotoBill();
        updateBillBanner();
        // With no current account, the title falls back to a fixed default-book label.
        if (AccountManagerCenter.getCurrentAccount() == null) {
            title.setText("默认账本");
        } else {
            title.setText(AccountManagerCenter.getCurrentAccount().name);
        }
    }

    /**
     * Decides the text and visibility of the sync notice, then resets the year and month labels to
     * the app's current date.
     */
    public void checkLocalData() {
        String value = RhythmUtil.getValue(KEY_SHOW_UNSYNCHRONIZED);
        boolean showUnsynchronized;
        // The notice is allowed unless the user has dismissed it, which stores "true".
        if (TextUtils.isEmpty(value) || !value.equals("true")) {
            showUnsynchronized = true;
        } else {
            showUnsynchronized = false;
        }

        if (AVUser.getCurrentUser() == null) {
            localdata_upload.setText(LOGIN);
        } else {
            // A SYNC_FAILED message set by uploadFail is kept, so re-running this method after a
            // failure does not hide the error.
            if (!localdata_upload.getText().equals(SYNC_FAILED)) {
                localdata_upload.setText(UNSYNCHRONIZED);
            }
        }
        // The notice appears only when unsynchronized bills exist, the main activity instance is
        // non-null and the notice has not been dismissed.
        if (BillUserCenterHelper.hasUnsynchronizedBill()
                && BillMainActivity._instance != null && showUnsynchronized) {
            findViewById(R.id.localdata_upload_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.localdata_upload_layout).setVisibility(View.GONE);
        }

        year.setText(AppContext.currentYear + "年");
        // The month is 0-based, so it is shifted by one. For example, currentMonth 2 gives "3月":
        // spanStart is 1, the digit gets 20dp and the trailing character gets 13dp.
        String monthString = (AppContext.currentMonth + 1) + "月";
        int spanStart = monthString.indexOf('月');
        int spanEnd = monthString.length();
        SpannableString ss = new SpannableString(monthString);
        ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(20)), 0, spanStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(13)), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        month.setText(ss);
    }


    /**
     * Applies the bill header background, picks the period, makes sure the list has an adapter and
     * a footer, and shows the list or the empty image.
     */
    public void gotoBill() {
        topLayout.setBackgroundResource(R.drawable.module_bill_topbg);
        initSelectYearAndMonth();
        month.setVisibility(View.VISIBLE);
        // The adapter is created and loaded only the first time; later calls reuse it with
        // whatever data it holds.
        if (billAdapter == null) {
            billAdapter = new BillAdapter();
            billAdapter.setSelectMonthOrWeek(selectYear, selectMonthOrWeek);
            billAdapter.refresh();
        }
        // Each call adds another blank footer, and footView points to the newest one, which
        // resetSpaceHeight sizes.
        listView.addFooterView(footView = new View(getContext()));
        // Returning true consumes every touch on the footer, so tapping the spacer does not reach
        // the list's item click handling.
        footView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView.setAdapter(billAdapter);
        showEmptyBG();
    }

    /**
     * Only one of the empty image and the list is visible at a time, chosen by whether the adapter
     * holds any rows.
     */
    public void showEmptyBG() {
        if (billAdapter.getCount() == 0) {
            emptyBg.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyBg.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works out the period [start, temp] from the cycle setting and fills the banner with that
     * period's sums. Cycle 2 is the calendar month of the first visible bill, cycle 0 is a month
     * beginning on startDay, and cycle 1 is the selected year. Bills of type 1 are income and all
     * others are expense.
     */
    public void updateBillBanner() {
        long start = 0;
        long temp = 0;
        // In cycle 2 the banner follows the bill at the top of the list, so the period comes from
        // that bill's time.
        BillModel bm = billAdapter.getItem(listView.getFirstVisiblePosition());
        if (bm == null && UserSettings.getUserSettingModel().cycle == 2) {
            return;
        }
        if (UserSettings.getUserSettingModel().cycle == 2) {
            c.setTimeInMillis(bm.time);
            // Returning when the top bill is still in the same month keeps scrolling within a
            // month from re-querying the database.
            if (c.get(Calendar.YEAR) == lastYear && c.get(Calendar.MONTH) == lastMonthOrWeek) {
                return;
            }
            // Truncating to day 1 at midnight gives the period start. The end is the first instant
            // of the next month minus 1 ms. For a bill in month 11 of year Y, the end is 1 January
            // of Y+1 at 00:00 minus 1 ms.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            lastYear = c.get(Calendar.YEAR);
            lastMonthOrWeek = c.get(Calendar.MONTH);
            year.setText(c.get(Calendar.YEAR) + "年");

            String monthString = (c.get(Calendar.MONTH) + 1) + "月";
            int spanStart = monthString.indexOf('月');
            int spanEnd = monthString.length();
            SpannableString ss = new SpannableString(monthString);
            ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(20)), 0, spanStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(13)), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            month.setText(ss);
            start = c.getTimeInMillis();
            // December wraps to January of the following year.
            if (c.get(Calendar.MONTH) == 11) {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
                c.set(Calendar.MONTH, 0);
            } else {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR));
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
            }
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            temp = c.getTimeInMillis();
            temp -= 1;
        } else if (UserSettings.getUserSettingModel().cycle == 0) {
            c.set(Calendar.YEAR, selectYear);
            c.set(Calendar.MONTH, selectMonthOrWeek);
            // In cycle 0 the period runs from startDay of the selected month to startDay of the
            // next month minus 1 ms. For example, startDay 10 and month 4 give 10 May 00:00 up to
            // just before 10 June.
            c.set(Calendar.DAY_OF_MONTH, UserSettings.getUserSettingModel().startDay);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            start = c.getTimeInMillis();
            year.setText(c.get(Calendar.YEAR) + "年");
            String monthString = (selectMonthOrWeek + 1) + "月";
            int spanStart = monthString.indexOf('月');
            int spanEnd = monthString.length();
            SpannableString ss = new SpannableString(monthString);
            ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(20)), 0, spanStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(13)), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            month.setText(ss);
            if (c.get(Calendar.MONTH) == 11) {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
                c.set(Calendar.MONTH, 0);
            } else {
                c.set(Calendar.YEAR, c.get(Calendar.YEAR));
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
            }
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            temp = c.getTimeInMillis();
            temp -= 1;

        } else if (UserSettings.getUserSettingModel().cycle == 1) {
            c.set(Calendar.YEAR, selectYear);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            start = c.getTimeInMillis();

            // In yearly mode the year label is cleared, and the month label shows the year alone
            // at 16dp.
            year.setText("");
            String monthString = c.get(Calendar.YEAR) + "年";
            SpannableString ss = new SpannableString(monthString);
            ss.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(16)), 0, monthString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            month.setText(ss);
            // The yearly end is 1 January of selectYear+1 at midnight minus 1 ms.
            c.set(Calendar.YEAR, selectYear + 1);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            temp = c.getTimeInMillis();
            temp -= 1;
        }
        try {
            QueryBuilder<BillModel, Object> queryBuilder = CommDao.queryWhere(BillModel.class);
            AccountModel accountModel = AccountManagerCenter.getCurrentAccount();
            Where<BillModel, Object> where;
            // With no current account, the query matches bills whose account column is null.
            if (accountModel == null) {
                where = queryBuilder.where().isNull("account");
            } else {
                where = queryBuilder.where().eq("account", accountModel);
            }
            float leftTemp = 0, rightTemplet = 0, leftTotal = 0, rightTotal = 0;
            List<BillModel> list;
            // In total-balance mode (SELECT_INDEX set and not "0"), the query starts at time 0, so
            // leftTotal and rightTotal cover every bill up to the period end. leftTemp and
            // rightTemplet still count only bills at or after start.
            String selectIndex = RhythmUtil.getValue("SELECT_INDEX");
            if (!TextUtils.isEmpty(selectIndex) && !"0".equals(selectIndex)) {
                list = where.and().between("time", 0, temp).query();
            } else {
                list = where.and().between("time", start, temp).query();
            }
            for (int i = 0; i < list.size(); i++) {
                BillModel qb = list.get(i);
                if (qb.type == WriteBillActivity.MODE_SHOURU) {
                    leftTotal += qb.value;
                    if (qb.time >= start) {
                        leftTemp += qb.value;
                    }
                } else {
                    rightTotal += qb.value;
                    if (qb.time >= start) {
                        rightTemplet += qb.value;
                    }
                }
            }
            shouru.setText(RhythmUtil.floatFormat(leftTemp));// 收入
            zhichu.setText(RhythmUtil.floatFormat(rightTemplet));// 支出

            // The budget is the stored text parsed as a float, minus the period's expense. For
            // example, a budget of 1000 and an expense of 1200 give -200, shown as 200 over
            // budget. A result of exactly 0 also counts as over.
            if (UserSettings.getUserSettingModel().showBudget) {
                if (!TextUtils.isEmpty(UserSettings.getUserSettingModel().totalBudget)) {
                    float result = Float.parseFloat(UserSettings.getUserSettingModel().totalBudget) - rightTemplet;
                    if (result > 0) {
                        yueText.setText("预算(剩余)");
                        left.setText(RhythmUtil.floatFormat(result));
                    } else {
                        yueText.setText("预算(超出)");
                        left.setText(RhythmUtil.floatFormat(-result));
                    }

                } else {
                    yueText.setText("预算(未设置)");
                    left.setText("**");
                }
            } else {
                // The label is chosen by getSelectYueIndex. Mode 1 shows the balance over all
                // bills up to the period end, and mode 0 shows the balance of the period alone.
                String[] items = {"余额(当月)", "余额(总计)"};
                yueText.setText(items[getSelectYueIndex()]);
                if (getSelectYueIndex() == 1) {
                    left.setText(RhythmUtil.floatFormat(leftTotal - rightTotal));
                } else {
                    left.setText(RhythmUtil.floatFormat(leftTemp - rightTemplet));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0--当月结余  1--总结余
     */
    public int getSelectYueIndex() {
        // An empty or non-numeric stored value gives 0; any other integer is returned unchanged.
        String selectIndex = RhythmUtil.getValue("SELECT_INDEX");
        if (TextUtils.isEmpty(selectIndex)) {
            return 0;
        }
        try {
            return Integer.parseInt(selectIndex);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // Clicks are routed by comparing the view object itself. The xiala row is matched by id
        // because it is looked up, not kept in a field.
        if (view == tubiao) {
            intent = new Intent(getContext(), ChartActivity.class);
            getContext().startActivity(intent);
        } else if (view == search) {
            intent = new Intent(getContext(), BillSearchActivity.class);
            getContext().startActivity(intent);
        } else if (view == title) {
            intent = new Intent(getContext(), BillAccountActivity.class);
            getContext().startActivity(intent);
        } else if (view == localdata_upload) {
            // The notice text doubles as state: nothing happens when no user is logged in or when
            // the text already shows an upload in progress.
            if (AVUser.getCurrentUser() == null || localdata_upload.getText().equals(UPLOADING)) {
                return;
            } else {
                if (localdata_upload.getText().equals(UPLOADING)) {
                    return;
                }
                localdata_upload.setText(UPLOADING);
            }
            // If this upload fails, uploadFail turns the in-progress text into the failure
            // message.
            BillUserCenter.getInstance().uploadUserData();
        } else if (view == closeNotice) {
            // Confirming stores the dismissed flag and re-runs checkLocalData, which then hides
            // the notice layout.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("关闭提示");
            builder.setMessage("关闭后此提示不再出现，你也可以通过点击\"我的\"中的\"同步账单\"完成同步。");
            builder.setNegativeButton("取消", (dialogInterface, i) -> dialogInterface.dismiss());
            builder.setPositiveButton("确定", (dialogInterface, i) -> {
                RhythmUtil.saveValue(KEY_SHOW_UNSYNCHRONIZED, "true");
                checkLocalData();
            });
            builder.show();
        } else if (view == yuelayout) {
            // With the budget shown, the row opens the budget screen; otherwise it offers a picker
            // for the balance mode.
            if (UserSettings.getUserSettingModel().showBudget) {
                BudgetActivity.toActivity((Activity) getContext());
            } else {
                // The picker is built once, and not while the activity is finishing. Its choice is
                // saved as SELECT_INDEX, lastYear is set to -1 so that cycle 2 recomputes, and the
                // banner is redrawn.
                if (yuePicker == null && !((Activity) getContext()).isFinishing()) {
                    yuePicker = new UIPickerView(getContext());
                    yuePicker.setWheelValue(new String[]{"当月", "总计"});
                    yuePicker.setOnPickerSelectListener((view1, value) -> {
                        String[] items = {"余额(当月)", "余额(总计)"};
                        yueText.setText(items[yuePicker.getCurrentItem()]);
                        RhythmUtil.saveValue("SELECT_INDEX", yuePicker.getCurrentItem() + "");
                        lastYear = -1;
                        updateBillBanner();
                    });
                }
                if (yuePicker != null) {
                    yuePicker.show();
                }
            }
        } else if (view.getId() == R.id.xiala) {
            if (UserSettings.getUserSettingModel().cycle == 0) {
                if (monthPicker == null) {
                    monthPicker = new UIMonthPicker(getContext());
                    monthPicker.setOnPickerSelectListener((view1, value) -> {
                        lastYear = -1;
                        // The month picker returns a 1-based month as text; for example, "5"
                        // becomes month 4.
                        selectYear = Integer.parseInt(monthPicker.getYear());
                        selectMonthOrWeek = Integer.parseInt(monthPicker.getMonth()) - 1;
                        refreshList();
                    });
                }
                monthPicker.show();
            } else if (UserSettings.getUserSettingModel().cycle == 1) {
                if (yearPicker == null) {
                    yearPicker = new UIPickerView(getContext());
                    // The wheel spans 1970 to ten years past the current year. Index i maps to
                    // year 1970 + i, so the current year Y starts at index Y - 1970.
                    yearPicker.setWheelValue(1970, AppContext.currentYear + 10, 0);
                    yearPicker.setCurrentItem(AppContext.currentYear - 1970);
                    yearPicker.setOnPickerSelectListener((view1, value) -> {
                        selectYear = yearPicker.getCurrentItem() + 1970;
                        lastYear = -1;
                        refreshList();
                    });
                }
                yearPicker.show();
            }
        }
    }

    private UIPickerView yearPicker;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (billAdapter == null) {
            return;
        }
        // totalItemCount includes the footer. When the last visible row reaches the end, the next
        // page of bills is loaded.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestNextPage();
        }

        // In cycle 2 the banner is re-checked on every scroll, and its same-month early return
        // keeps this cheap.
        if (UserSettings.getUserSettingModel().cycle == 2) {
            updateBillBanner();
        }
    }

    private void requestNextPage() {

        if (isRequestingNextPage) {
            return;
        }
        isRequestingNextPage = true;
        if (billAdapter != null) {
            billAdapter.nextPage();
        }
        isRequestingNextPage = false;
    }

    /**
     * Pushes the selected period into the adapter and reloads it, then redraws the banner and
     * empty state. It also starts a cloud upload and refreshes the drawer's account list, which
     * needs AccountLeftDrawer.instance to exist.
     */
    public void refreshList() {
        // -1 makes the cycle-2 banner recompute even when the top bill's month has not changed.
        lastYear = -1;
        billAdapter.setSelectMonthOrWeek(selectYear, selectMonthOrWeek);
        billAdapter.refresh();
        billAdapter.notifyDataSetChanged();
        updateBillBanner();
        BillUserCenter.getInstance().uploadUserData();
        showEmptyBG();
        AccountLeftDrawer.instance.refreshAccount();
        if (AccountManagerCenter.getCurrentAccount() == null) {
            title.setText("默认账本");
        } else {
            title.setText(AccountManagerCenter.getCurrentAccount().name);
        }
    }

    private void toSearch() {
        Intent intent = new Intent(getContext(), BillSearchActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Clears the cycle-2 month cache and re-derives the period from the current date. The adapter
     * is not reloaded here.
     */
    public void resetCalendar() {
        lastYear = 0;
        lastMonthOrWeek = 0;
        initSelectYearAndMonth();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the editor with the tapped bill. Request code 10002 lets the hosting activity
        // recognise the result.
        Intent intent = new Intent(getContext(), WriteBillActivity.class);
        intent.putExtra("bill", billAdapter.getItem(position));
        ((Activity) getContext()).startActivityForResult(intent, 10002);
    }

    /**
     * A long press offers a single delete action, and returning true keeps the press from also
     * firing an item click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] items = {"删除"};
        builder.setItems(items, (dialogInterface, i) -> {
            BillModel bm = billAdapter.getItem(position);
            CommDao.deleteModel(bm);
            // Only bills that already have a cloud objectId get a remote deletion, queued with
            // deleteEventually so it can complete later.
            if (!TextUtils.isEmpty(bm.objectId)) {
                AVObject avObject = AVObject.createWithoutData(BillModel.class.getSimpleName(), bm.objectId);
                avObject.deleteEventually();
            }
            // The refresh goes through the main activity when it exists, and falls back to this
            // view's own refreshList otherwise.
            if (BillMainActivity._instance != null) {
                BillMainActivity._instance.refresh();
            } else {
                refreshList();
            }
        });
        builder.create();
        builder.show();
        return true;
    }

    public void resetSpaceHeight(int h) {
        // Gives the newest blank footer a height of h px, adding that much empty space after the
        // last bill.
        AbsListView.LayoutParams ll = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        footView.setLayoutParams(ll);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onLogin(String userId, int code) {
        // Only code == 0 leads to the add-account screen, with request code 100.
        if (code == 0) {
            Intent intent = new Intent(getContext(), AddAccountActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 100);
        }
    }

    /**
     * The failure text replaces only an in-progress message. checkLocalData then keeps it because
     * it never overwrites SYNC_FAILED.
     */
    public void uploadFail() {
        if (localdata_upload.getText().equals(UPLOADING)) {
            localdata_upload.setText(SYNC_FAILED);
        }
        checkLocalData();
    }

    /**
     * 定义
     */
    private TextView month;
    private TextView year;
    /**
     * Income total of the period.
     */
    private TextView shouru;
    /**
     * Expense total of the period.
     */
    private TextView zhichu;
    /**
     * Shows either the remaining or exceeded budget, or the balance.
     */
    private TextView left;
    private LinearLayout dateLayout;
    private ListView listView;
    private ImageView tubiao;
    private ImageView search;
    private TextView yueText;
    private LinearLayout yuelayout;
    private RelativeLayout topLayout;
    private DrawerLayout drawerLayout;
    private LinearLayout leftLayout;
    private TextView localdata_upload;
    private ImageView closeNotice;
    private ImageView emptyBg;
    /**
     * The newest footer added by gotoBill; it is null until gotoBill runs.
     */
    private View footView;

    /**
     * Shows the month or year drop-down arrow for the cycle, then sets the selected period from
     * AppContext's current date.
     */
    public void initSelectYearAndMonth() {
        // In cycle 2 the period follows scrolling, so both arrows are hidden and the period row
        // stops taking clicks. Any cycle other than 0 or 2 uses the year arrow.
        if (UserSettings.getUserSettingModel().cycle == 2) {
            findViewById(R.id.img_xiala).setVisibility(GONE);
            findViewById(R.id.img_xiala_nian).setVisibility(GONE);
            findViewById(R.id.xiala).setOnClickListener(null);
        } else if (UserSettings.getUserSettingModel().cycle == 0) {
            findViewById(R.id.img_xiala).setVisibility(View.VISIBLE);
            findViewById(R.id.img_xiala_nian).setVisibility(View.GONE);
            findViewById(R.id.xiala).setOnClickListener(this);
        } else {
            findViewById(R.id.img_xiala_nian).setVisibility(View.VISIBLE);
            findViewById(R.id.img_xiala).setVisibility(View.GONE);
            findViewById(R.id.xiala).setOnClickListener(this);
        }
        // before the start day the current period still belongs to the previous month
        if (UserSettings.getUserSettingModel().cycle == 0
                && UserSettings.getUserSettingModel().startDay > AppContext.currentDay) {
            // For example, with startDay 15, day 3 of month 0 in year Y selects month 11 of year
            // Y-1.
            if (AppContext.currentMonth == 0) {
                selectYear = AppContext.currentYear - 1;
                selectMonthOrWeek = 11;
            } else {
                selectYear = AppContext.currentYear;
                selectMonthOrWeek = AppContext.currentMonth - 1;
            }
        } else {
            // Without a start-day shift, the period is the current month of the current year.
            selectYear = AppContext.currentYear;
            selectMonthOrWeek = AppContext.currentMonth;
        }
    }
}
