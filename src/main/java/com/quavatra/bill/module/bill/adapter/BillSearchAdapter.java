/*
 * Renders an externally supplied list of bills, such as search results, with the same row layout
 * and date-grouped headers as the main bill list. refresh only stores the caller's list reference,
 * and the adapter queries the database solely for each day header's totals. Rows differ from the
 * main list in their fixed ARGB value colors and in showing, for new-style bills, the name of the
 * account they belong to. The weekday labels, drawable hook and day length come from BillAdapter's
 * static members.
 */
package com.quavatra.bill.module.bill.adapter;

import android.text.Html;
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
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillSearchAdapter extends BaseAdapter{
    /**
     * Caller-supplied list set by refresh; null until then, which getCount reports as zero rows.
     */
    private List<BillModel> billList;
    /**
     * Scratch calendar shared by getView and queryDayBill, each of which overwrites its time.
     */
    private Calendar calendar = Calendar.getInstance();

    public static final int DAY_TICKS = 24 * 60 * 60 * 1000;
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
        // Returns null for a missing or empty list; a position past the end throws from List.get.
        if (billList == null || billList.size() == 0) return null;
        return billList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep earlier visibility flags, so each one is set again below.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);

        BillModel model = getItem(position);

        convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);

        TextView day = (TextView) convertView.findViewById(R.id.day);
        TextView week = (TextView) convertView.findViewById(R.id.week);

        // The year is added only outside AppContext.currentYear; these fields are read before
        // queryDayBill reuses the calendar.
        calendar.setTimeInMillis(model.time);
        StringBuffer dsb = new StringBuffer();
        if (calendar.get(Calendar.YEAR) != AppContext.currentYear) {
            dsb.append(calendar.get(Calendar.YEAR) + "年");
        }
        dsb.append((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");

        day.setText(dsb.toString());
        week.setText(BillAdapter.getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

        // Grouping follows the caller's ordering: a header appears at row 0 and wherever the
        // previous row's date differs, so a date that appears in two separate runs gets two
        // headers.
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
        if (model.type == WriteBillActivity.MODE_ZHICHU) {

            // The icon is chosen from nameIndex + 1 for old-style bills and from picIndex
            // otherwise, with the jz_ prefix for spending and sr_ for every other type.
            int resourceId = isOldModel(model)
                    ? parent.getContext().getResources().getIdentifier(
                    "jz_" + (model.nameIndex + 1) + "_click", "drawable",
                    parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier(
                    "jz_" + (model.picIndex) + "_click", "drawable",
                    parent.getContext().getPackageName());

            icon.setImageDrawable(BillAdapter.setDrawableColor(parent.getResources().getDrawable(resourceId).mutate(), position));
            value.setText("-" + model.value);
            value.setTextColor(0xffff9ab7);

        } else {
            int resourceId = isOldModel(model)
                    ? parent.getContext().getResources().getIdentifier(
                    "sr_" + (model.nameIndex + 1) + "_click", "drawable",
                    parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier(
                    "sr_" + (model.picIndex) + "_click", "drawable",
                    parent.getContext().getPackageName());
            icon.setImageDrawable(BillAdapter.setDrawableColor(parent.getResources().getDrawable(resourceId).mutate(), position));
            value.setText("+" + model.value);
            value.setTextColor(0xff81e57f);
        }

        TextView type = (TextView) convertView.findViewById(R.id.type);
        if(isOldModel(model)) {
            type.setText(getNameByIndex(model.type, model.nameIndex));
        } else {
            // New-style labels append, in small gray text, the bill's own account name, or a fixed
            // default-ledger label when the bill has no account.
            type.setText(Html.fromHtml(model.name + "<font color=#b8b8b8> - <small>来自"+(model.account == null?"默认账本":model.account.name)  +"</small></font>"));
        }

        TextView extra = (TextView) convertView.findViewById(R.id.extra);
        if (!TextUtils.isEmpty(model.extra)) {
            extra.setText(model.extra);
            extra.setVisibility(View.VISIBLE);
        } else {
            extra.setText("");
            extra.setVisibility(View.GONE);
        }

        TextView tvUnsyconized = (TextView) convertView.findViewById(R.id.tvUnsyconized);
        // The unsynced marker needs all three conditions: not uploaded, logged in, and the given
        // package name.
        if (model.hasUpLoaded == false && BillUserCenter.getInstance().isLogin() && CommonData.PACKAGENAME.equals("com.quavatra.bill")) {
            tvUnsyconized.setVisibility(View.VISIBLE);
        } else {
            tvUnsyconized.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Same old-style test as BillAdapter.isOldModel: an empty name or a picIndex of 0.
     */
    public static boolean isOldModel(BillModel model) {
        return TextUtils.isEmpty(model.name) || model.picIndex == 0;
    }

    /**
     * Any type other than MODE_ZHICHU reads SHOURU_TEXT; index must lie within the array.
     */
    public static String getNameByIndex(int type, int index) {
        if (type == WriteBillActivity.MODE_ZHICHU) return WriteBillActivity.ZHICHU_TEXT[index];
        else return WriteBillActivity.SHOURU_TEXT[index];
    }

    // whether both timestamps fall on the same calendar day
    public static boolean isSameDay(long stamp1, long stamp2) {
        Date date1 = new Date(stamp1);
        Date date2 = new Date(stamp2);

        // Two stamps count as the same day when their yyyyMMdd strings match in the default time
        // zone.
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");

        if (sd.format(date1).equals(sd.format(date2)))
            return true;
        return false;
    }

    private void queryDayBill(TextView textView, BillModel model) {

        try {
            // Totals cover the bill's local day and are filtered by the currently selected account
            // (a null account when none is selected), not by the bill's own account.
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
            if(currentAccountModel == null) where = queryBuilder.where().isNull("account");
            else where = queryBuilder.where().eq("account", currentAccountModel);

            List<BillModel> beanList = where.and().between("time", beginTime, beginTime + BillAdapter.DAY_TICKS - 1)
                    .query();

            // Spending sums MODE_ZHICHU values and income sums all others; errors are printed and
            // leave the banner text unchanged.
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
            e.printStackTrace();
        }

    }

    /**
     * Stores the reference without copying it or notifying observers, so notifyDataSetChanged must
     * be called afterwards to redraw.
     */
    public void refresh(List<BillModel> billList) {
        this.billList = billList;
    }
}
