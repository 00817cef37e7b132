/*
 * Feeds a ListView with bills from the local database, newest first, limited to one time range and
 * to the currently selected account, or to bills with no account when none is selected.
 * setSelectMonthOrWeek computes an inclusive millisecond range into beginTime and endTime. init or
 * refresh loads the first page of PAGE_SIZE rows for that range, and nextPage appends later pages
 * by offset. getView draws each row and, at the first row of each calendar day, a header whose
 * totals come from a separate per-day query in queryDayBill. Some static helpers here are also
 * called by BillSearchAdapter.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.account.UserSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillAdapter extends BaseAdapter {
    /**
     * Rows loaded so far, in descending time order; null until a query succeeds, and grown in
     * place by nextPage.
     */
    private List<BillModel> billList;
    /**
     * Scratch calendar shared by getView and queryDayBill; each call overwrites its time, so a
     * value read from it must be used before the next call.
     */
    private Calendar calendar = Calendar.getInstance();


    /**
     * Inclusive millisecond bounds for the list queries, written only by setSelectMonthOrWeek;
     * both hold the default 0 until it runs.
     */
    private long beginTime;
    private long endTime;
    /**
     * Milliseconds in 24 hours: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final int DAY_TICKS = 24 * 60 * 60 * 1000;

    /**
     * Loads immediately with whatever range the fields hold at construction; refresh reruns the
     * same query once setSelectMonthOrWeek has changed the range.
     */
    public BillAdapter() {
        super();

        init();
    }

    public void init() {
        try {

            // Query: time within [beginTime, endTime] and account equal to the current one, or a
            // null account when none is current, newest first and capped at one page. The result
            // replaces billList, so init also resets any paging done by nextPage.
            QueryBuilder<BillModel, Integer> queryBuilder = CommDao.queryWhere(BillModel.class);
            Where<BillModel, Integer> where = queryBuilder.where().between("time", beginTime, endTime);

            AccountModel currentAccountModel = AccountManagerCenter.getCurrentAccount();
            if (currentAccountModel == null) where.and().isNull("account");
            else where.and().eq("account", currentAccountModel);

            billList = queryBuilder.orderBy("time", false).limit(BillMainView.PAGE_SIZE).query();

        } catch (Exception e) {
            // On failure billList keeps its previous value (null on first load), which getCount
            // reports as zero rows.
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {

        if (billList == null) return 0;
        return billList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public BillModel getItem(int position) {

        // A missing or empty list yields null; a position past the end yields a blank BillModel
        // instead of throwing.
        if (billList == null || billList.size() == 0)
            return null;

        if (position >= billList.size()) return new BillModel();

        return billList.get(position);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled view keeps the previous row's visibility flags and texts, so every view below
        // is set explicitly for each position.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);

        final BillModel model = getItem(position);

        convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);

        TextView day = (TextView) convertView.findViewById(R.id.day);
        TextView week = (TextView) convertView.findViewById(R.id.week);

        // The year is shown only when it differs from AppContext.currentYear; MONTH is 0-based, so
        // a bill on March 5 of the current year reads 3月5日. These reads must finish before
        // queryDayBill, which rewrites the shared calendar.
        calendar.setTimeInMillis(model.time);
        StringBuffer dsb = new StringBuffer();
        if (calendar.get(Calendar.YEAR) != AppContext.currentYear) {
            dsb.append(calendar.get(Calendar.YEAR) + "年");
        }
        dsb.append(calendar.get(Calendar.MONTH) + 1 + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");

        day.setText(dsb.toString());
        week.setText(getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

        // The header shows only where a new day starts: at row 0, or where the previous row falls
        // on another date. The list is sorted by time descending, so bills of one day sit together
        // and the day totals are queried only for header rows.
        if (position > 0) {
            if (isSameDay(getItem(position - 1).time, model.time)) {
                convertView.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                queryDayBill((TextView) convertView.findViewById(R.id.billBanner), model);
            }
        } else {
            convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
            queryDayBill((TextView) convertView.findViewById(R.id.billBanner), model);
        }

        TextView value = (TextView) convertView.findViewById(R.id.value);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // The icon name comes from the category: old-style bills use nameIndex + 1 (nameIndex 0
        // gives jz_1_click), others use picIndex directly, resolved in this app's package. mutate
        // gives this row a drawable whose state is not shared with other users of the same
        // resource.
        if (model.type == WriteBillActivity.MODE_ZHICHU) {

            int resourceId = isOldModel(model)
                    ? parent.getContext().getResources().getIdentifier(
                    "jz_" + (model.nameIndex + 1) + "_click", "drawable",
                    parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier(
                    "jz_" + (model.picIndex) + "_click", "drawable",
                    parent.getContext().getPackageName());

            icon.setImageDrawable(setDrawableColor(parent.getResources().getDrawable(resourceId).mutate(), position));
            value.setText("-" + model.value);
            value.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));

        } else {
            // Any type other than MODE_ZHICHU is drawn as income, with the sr_ icon set and a plus
            // sign.
            int resourceId = isOldModel(model)
                    ? parent.getContext().getResources().getIdentifier(
                    "sr_" + (model.nameIndex + 1) + "_click", "drawable",
                    parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier(
                    "sr_" + (model.picIndex) + "_click", "drawable",
                    parent.getContext().getPackageName());
            icon.setImageDrawable(setDrawableColor(parent.getResources().getDrawable(resourceId).mutate(), position));
            value.setText("+" + model.value);
            value.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }

        TextView type = (TextView) convertView.findViewById(R.id.type);
        // Old-style bills have no usable stored name, so the label comes from the fixed text array
        // for their type, indexed by nameIndex.
        if (isOldModel(model)) {
            type.setText(getNameByIndex(model.type, model.nameIndex));
        } else {
            type.setText(model.name);
        }

        TextView extra = (TextView) convertView.findViewById(R.id.extra);
        // The note line is hidden when empty or null, so the row collapses.
        if (!TextUtils.isEmpty(model.extra)) {
            extra.setText(model.extra);
            extra.setVisibility(View.VISIBLE);
        } else {
            extra.setText("");
            extra.setVisibility(View.GONE);
        }

        TextView tvUnsyconized = (TextView) convertView.findViewById(R.id.tvUnsyconized);
        // The not-uploaded marker appears only when the bill is not uploaded, a user is logged in,
        // and CommonData.PACKAGENAME equals the given package string.
        if (model.hasUpLoaded == false && BillUserCenter.getInstance().isLogin() && CommonData.PACKAGENAME.equals("com.quavatra.bill")) {
            tvUnsyconized.setVisibility(View.VISIBLE);
        } else {
            tvUnsyconized.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A bill is old-style when it has no name or a picIndex of 0; getView then uses nameIndex for
     * both its icon and its label.
     */
    public static boolean isOldModel(BillModel model) {
        return TextUtils.isEmpty(model.name) || model.picIndex == 0;
    }

    /**
     * index must be a valid position in the array for the type; any type other than MODE_ZHICHU
     * reads SHOURU_TEXT.
     */
    public static String getNameByIndex(int type, int index) {
        if (type == WriteBillActivity.MODE_ZHICHU) return WriteBillActivity.ZHICHU_TEXT[index];
        else return WriteBillActivity.SHOURU_TEXT[index];
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to short Chinese
     * weekday labels; any other value returns the fallback label.
     */
    public static String getDayOfWeek(int i) {
        if (i == 1) return "周日";
        else if (i == 2) return "周一";
        else if (i == 3) return "周二";
        else if (i == 4) return "周三";
        else if (i == 5) return "周四";
        else if (i == 6) return "周五";
        else if (i == 7) return "周六";
        return "周末";
    }

    // whether both timestamps fall on the same calendar day
    public static boolean isSameDay(long stamp1, long stamp2) {
        Date date1 = new Date(stamp1);
        Date date2 = new Date(stamp2);

        // Compares yyyyMMdd strings in the default time zone, so two stamps one minute apart
        // across local midnight count as different days.
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");

        if (sd.format(date1).equals(sd.format(date2)))
            return true;
        return false;
    }

    public void queryDayBill(TextView textView, BillModel model) {

        try {
            // Truncates the bill's time to local midnight and totals [midnight, midnight +
            // DAY_TICKS - 1]. The account filter matches the list query, but beginTime and endTime
            // are not applied.
            calendar.setTimeInMillis(model.time);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long beginTime = calendar.getTimeInMillis();

            QueryBuilder<BillModel, Integer> queryBuilder = CommDao.queryWhere(BillModel.class);
            AccountModel currentAccountModel = AccountManagerCenter.getCurrentAccount();
            Where<BillModel, Integer> where = null;
            if (currentAccountModel == null) where = queryBuilder.where().isNull("account");
            else where = queryBuilder.where().eq("account", currentAccountModel);

            List<BillModel> beanList = where.and().between("time", beginTime, beginTime + BillAdapter.DAY_TICKS - 1)
                    .query();

            // Values are summed by type: MODE_ZHICHU adds to spending, anything else to income.
            // With spending of 12.5 and 3 and income of 100, the banner shows 15.5 and 100 as
            // formatted by RhythmUtil.floatFormat.
            float shouru = 0, zhichu = 0;

            for (int i = 0; i < beanList.size(); i++) {
                BillModel model2 = beanList.get(i);
                if (model2.type == WriteBillActivity.MODE_ZHICHU) {
                    zhichu += model2.value;
                } else {
                    shouru += model2.value;
                }
            }

            textView.setText("支出：" + RhythmUtil.floatFormat(zhichu) + "    收入：" + RhythmUtil.floatFormat(shouru));
        } catch (Exception e) {
            // Errors are printed and the banner keeps the text it had before.
            e.printStackTrace();
        }

    }

    /**
     * Reloads only the first page, discarding appended pages; it does not call
     * notifyDataSetChanged itself.
     */
    public void refresh() {
        init();
    }

    /**
     * Appends the next page only when more matching rows exist. It first counts all rows matching
     * the same account and time filter and returns when billList already holds that many, for
     * example 40 loaded of 40. Otherwise it loads PAGE_SIZE rows at offset billList.size() in the
     * same descending order, appends them and notifies observers. It expects billList from a
     * successful init, and errors are printed.
     */
    public void nextPage() {
        try {

            QueryBuilder<BillModel, Integer> queryBuilder = CommDao.queryWhere(BillModel.class);
            AccountModel currentAccountModel = AccountManagerCenter.getCurrentAccount();
            Where<BillModel, Integer> where = null;
            if (currentAccountModel == null) where = queryBuilder.where().isNull("account");
            else where = queryBuilder.where().eq("account", currentAccountModel);
            if (billList.size() >= where.and().between("time", beginTime, endTime).countOf()) return;

            // A fresh builder runs the page query instead of the one that ran the count.
            queryBuilder = CommDao.queryWhere(BillModel.class);
            Where<BillModel, Integer> where2 = queryBuilder.where().between("time", beginTime, endTime);

            AccountModel currentAccountModel2 = AccountManagerCenter.getCurrentAccount();
            if (currentAccountModel2 == null) where2.and().isNull("account");
            else where2.and().eq("account", currentAccountModel2);

            List<BillModel> list = queryBuilder.orderBy("time", false).limit(BillMainView.PAGE_SIZE).offset(billList.size()).query();
            billList.addAll(list);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the wrapped drawable that carries the tint, so callers must use the returned object
     * rather than the argument.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Picks one of nine ARGB colors by index modulo 9; for example, index 10 gives remainder 1 and
     * 0xff97c66b. A negative index gives a negative remainder, which matches no branch and keeps
     * the initial value.
     */
    public static int getColorByIndex(int index) {
        int i = index % 9;
        int result = 0xffe28723;
        if (i == 0) result = 0xfff2ab55;
        else if (i == 1) result = 0xff97c66b;
        else if (i == 2) result = 0xffc69263;
        else if (i == 3) result = 0xff6488a0;
        else if (i == 4) result = 0xffb779e2;
        else if (i == 5) result = 0xffea6a68;
        else if (i == 6) result = 0xff41b3e0;
        else if (i == 7) result = 0xfff26493;
        else if (i == 8) result = 0xffe28723;
        return result;
    }

    /**
     * Sets beginTime and endTime from the user's cycle setting, with month 0-based as in Calendar.
     * It moves the shared AppContext.calendar and does not requery, so refresh must follow for the
     * list to change.
     */
    public void setSelectMonthOrWeek(int year, int month) {

        Calendar calendar = AppContext.calendar;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int cycle = UserSettings.getUserSettingModel().cycle;
        switch (cycle) {
            // Cycle 0 is a month-long period that starts on the user's startDay.
            case 0: {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);

                calendar.set(Calendar.DAY_OF_MONTH, UserSettings.getUserSettingModel().startDay);

                // Starts at the period start; between is inclusive.
                beginTime = calendar.getTimeInMillis();

                // December rolls over to January of the next year. The day of month stays at
                // startDay, so endTime lands one millisecond before that day in the following
                // month.
                if (calendar.get(Calendar.MONTH) == 11) {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                    calendar.set(Calendar.MONTH, 0);
                } else {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                }

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // With month 11 and startDay 5, the range runs from 5 Dec 00:00 to 4 Jan
                // 23:59:59.999.
                endTime = calendar.getTimeInMillis() - 1;

                break;
            }
            // Cycle 1 is the whole calendar year, from Jan 1 00:00 through Dec 31 23:59:59.999.
            case 1: {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, 0);

                calendar.set(Calendar.DAY_OF_MONTH, 1);
                beginTime = calendar.getTimeInMillis();
                calendar.set(Calendar.YEAR, year + 1);

                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                endTime = calendar.getTimeInMillis() - 1;

                break;
            }
            // Cycle 2 has no time limit; any other cycle value leaves the previous range in place.
            case 2: {
                beginTime = 0;
                endTime = Long.MAX_VALUE;
                break;
            }
        }
    }

    /**
     * Returns the given drawable with no color change.
     */
    public static Drawable setDrawableColor(Drawable drawable, int position) {
        return drawable;
    }
}
