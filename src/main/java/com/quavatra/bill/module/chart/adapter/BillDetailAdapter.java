/*
 * Lists bills newest first and, above the first bill of each calendar day, shows a date header
 * with that day's expense and income totals read from the database. setData sorts the given list
 * in place, getView formats each row, and for a header row it calls queryDayBill, which sums every
 * bill of that day for the current account rather than only the bills in this list. getView and
 * queryDayBill share one Calendar taken from AppContext.calendar, so getView reads the row's
 * month, day and weekday before queryDayBill moves that calendar to midnight.
 */
package com.quavatra.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.category.CategoryManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BillDetailAdapter extends BaseAdapter {
	/**
	 * Same object as AppContext.calendar, not a copy, so setTimeInMillis and set here change it
	 * for any other code holding that reference.
	 */
	private Calendar calendar;
	private List<BillModel> billList;
	/**
	 * Milliseconds in 24 hours: 24*60*60*1000 = 86,400,000, which fits in an int.
	 */
	public static final int DAY_TICKS = 24 * 60 * 60 * 1000;

	public BillDetailAdapter() {
		super();
		calendar = AppContext.calendar;
	}

	/**
	 * Keeps the caller's list itself and reorders it; a null list makes getCount return 0.
	 */
	public void setData(List<BillModel> billList) {
		this.billList = billList;
		if (billList != null) {
			// newest first
			Collections.sort(this.billList, new Comparator<BillModel>() {
				@Override
				public int compare(BillModel lhs, BillModel rhs) {
					return Long.compare(rhs.time, lhs.time);
				}

			});
		}
	}

	@Override
	public int getCount() {
		if (billList == null)
			return 0;
		return billList.size();
	}

	@Override
	public BillModel getItem(int position) {
		// Returns null when there is no list or it is empty; otherwise an out-of-range position
		// throws from List.get.
		if (billList == null || billList.size() == 0)
			return null;
		return billList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given; the views below are reset on every call
		// because a recycled row still holds the previous bill's text and visibility.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);
		}
		BillModel bill = getItem(position);

		convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
		TextView day = (TextView) convertView.findViewById(R.id.day);
		TextView week = (TextView) convertView.findViewById(R.id.week);
		calendar.setTimeInMillis(bill.time);
		day.setText((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
		week.setText(BillAdapter.getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

		// Because setData sorts by time descending, bills of one day sit next to each other, so
		// the header shows only on the first row and where the day changes from the row above.
		if (position > 0) {
			if (BillAdapter.isSameDay(getItem(position - 1).time, bill.time)) {
				convertView.findViewById(R.id.top).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
				TextView billBanner = (TextView) convertView.findViewById(R.id.billBanner);
				queryDayBill(billBanner, bill);
			}
		} else {
			convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
			TextView billBanner = (TextView) convertView.findViewById(R.id.billBanner);
			queryDayBill(billBanner, bill);
		}

		TextView value = (TextView) convertView.findViewById(R.id.value);
		ImageView photo = (ImageView) convertView.findViewById(R.id.icon);
		Drawable drawable = parent.getResources().getDrawable(CategoryManager.getClickResId(bill)).mutate();
		photo.setImageDrawable(BillAdapter.setDrawableColor(drawable, position));
		// Only MODE_ZHICHU counts as expense with a minus sign; any other type is shown as income
		// with a plus sign.
		if (bill.type == WriteBillActivity.MODE_ZHICHU) {
			value.setText("-" + bill.value);
			value.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
		} else {
			value.setText("+" + bill.value);
			value.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
		}

		TextView type = (TextView) convertView.findViewById(R.id.type);
		type.setText(CategoryManager.getName(bill));

		TextView extra = (TextView) convertView.findViewById(R.id.extra);
		// Cleared to an empty string so a recycled row doesn't keep the previous bill's note.
		if (!TextUtils.isEmpty(bill.extra)) {
			extra.setText(bill.extra);
		} else {
			extra.setText("");
		}

		return convertView;
	}

	// 查询日流水
	public void queryDayBill(TextView billBanner, BillModel model) {
		try {
			calendar.setTimeInMillis(model.time);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Moves to 00:00:00.000 of the bill's day; e.g. a bill at 15:20 on the 5th gives
			// start_time at that midnight and end_time 86,399,999 ms later, 23:59:59.999, so the
			// inclusive between stops before the next midnight.
			calendar.set(year, month, day, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long start_time = calendar.getTimeInMillis();
			long end_time = start_time + DAY_TICKS - 1;
			// Only the current account's bills count, as in BillAdapter.queryDayBill.
			Where<BillModel, Integer> where = CommDao.queryWhere(BillModel.class).where().between("time", start_time, end_time);
			// A null current account matches only rows whose account column is null.
			if (AccountManagerCenter.getCurrentAccount() == null) where.and().isNull("account");
			else where.and().eq("account", AccountManagerCenter.getCurrentAccount());
			List<BillModel> billList = where.query();
			float zhichu = 0;
			float shouru = 0;
			for (int i = 0; i < billList.size(); i++) {
				BillModel bill = billList.get(i);
				// Same split as getView: MODE_ZHICHU adds to expense, any other type to income.
				if (bill.type == WriteBillActivity.MODE_ZHICHU) {
					zhichu += bill.value;
				} else {
					shouru += bill.value;
				}
			}
			billBanner.setText("支出：" + RhythmUtil.floatFormat(zhichu) + "    收入：" + RhythmUtil.floatFormat(shouru));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
