/*
 * Shows grouped bills as rows with each group's total, its bill count, its share of the grand
 * total as a percentage, and a progress bar of that share. setData copies the value list of each
 * map entry into mlist and sums every bill into totalValue; getView then divides each group's own
 * sum by that totalValue, so setData must run before rows are drawn. The first bill of a group
 * supplies the icon, name and expense-or-income color for the whole row.
 */
package com.quavatra.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.category.CategoryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ChartItemAdapter extends BaseAdapter {
	private ArrayList<ArrayList> mlist = new ArrayList<ArrayList>();;
	/**
	 * Sum of every bill's value over all groups from the last non-empty setData; the denominator
	 * for each row's percentage.
	 */
	public float totalValue;

	public ChartItemAdapter() {
		super();
	}

	/**
	 * Entry keys are not used; only the lists of BillModel are kept, in the iteration order of the
	 * given list.
	 */
	public void setData(List<Entry<String, ArrayList>> list) {
		mlist.clear();
		if (list == null || list.size() == 0) {
			return;
		} else {
			totalValue = 0;
			Iterator<Entry<String, ArrayList>> iter = list.iterator();
			while (iter.hasNext()) {
				Entry entry = iter.next();
				ArrayList mArray = (ArrayList) entry.getValue();
				mlist.add(mArray);
				for (int i = 0; i < mArray.size(); i++) {
					totalValue += ((BillModel) mArray.get(i)).value;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public ArrayList<BillModel> getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chart_adapter, null);
		}

		ArrayList<BillModel> bills = getItem(position);
		// Each group must hold at least one bill, since get(0) throws on an empty group.
		BillModel one = bills.get(0);
		float value = 0;
		for (int i = 0; i < bills.size(); i++) {
			value += bills.get(i).value;
		}

		// Example: a group summing 30 out of a totalValue of 120 gives 25.0; a share of 25.7 shows
		// as "25.7" but sets the bar to 25 because the int cast truncates.
		float percent = value * 100 / totalValue;

		TextView valueView = (TextView) convertView.findViewById(R.id.value);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		Drawable drawable = parent.getResources().getDrawable(CategoryManager.getClickResId(one)).mutate();
		icon.setImageDrawable(BillAdapter.setDrawableColor(drawable, position));

		valueView.setText(RhythmUtil.floatFormat(value));
		if (one.type == WriteBillActivity.MODE_ZHICHU) {
			valueView.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
		} else {
			valueView.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
		}
		TextView type = (TextView) convertView.findViewById(R.id.type);
		type.setText(CategoryManager.getName(one) + "  " + bills.size() + "笔  " + floatFormat(percent) + "%");

		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		// Expense uses the primary progress and income the secondary progress, each clearing the
		// other so a recycled row doesn't keep an old bar.
		if (one.type == WriteBillActivity.MODE_ZHICHU) {
			progressBar.setProgress((int) percent);
			progressBar.setSecondaryProgress(0);
		} else {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress((int) percent);
		}

		return convertView;
	}

	/**
	 * Returns "0.00" for exactly zero and otherwise one decimal place, e.g. 12.34f gives "12.3"
	 * and 0.5f gives "0.5".
	 */
	public static String floatFormat(float f) {
		String text = "0.00";
		if (f != 0) {
			DecimalFormat format = new DecimalFormat("#0.0");
			text = format.format(f);
		}

		return text;
	}
}
