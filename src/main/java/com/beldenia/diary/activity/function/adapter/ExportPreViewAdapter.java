/*
 * Supplies the export preview rows. On construction it queries every stored diary, newest first,
 * and adds a category condition only when model is set. Each row reuses the read-diary layout with
 * its edit button and top bar hidden. It shows the parsed content, the day, weekday, year/month
 * and time, plus location and weather rows that appear only when those fields have text.
 */
package com.beldenia.diary.activity.function.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.beldenia.diary.adapter.DiaryAdapter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.topic.R;

import java.util.Calendar;
import java.util.List;

public class ExportPreViewAdapter extends BaseAdapter{
	private List<DiaryModel> diaryList;
	private DiaryCategoryModel model;
	
	public ExportPreViewAdapter() {
		init();
	}
	
	/**
	 * Runs the query again. On failure, diaryList keeps its previous value, which is null the
	 * first time, so getCount returns 0. It does not notify the list view.
	 */
	public void init() {
		try {
			QueryBuilder<DiaryModel, ?> qb = CommDao
					.queryWhere(DiaryModel.class);
			if (model != null) {
				qb.where().eq("category", model);
			}

			diaryList = qb.orderBy("time", false).query();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getCount() {
		return diaryList == null ? 0 : diaryList.size();
	}

	@Override
	public DiaryModel getItem(int position) {
		return diaryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private Calendar calendar = Calendar.getInstance();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The edit button and top bar are hidden once, at inflation, and a recycled view keeps
		// them hidden.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.activity_read_diary, null);
			view.findViewById(R.id.edit_diary).setVisibility(View.GONE);
			view.findViewById(R.id.layoutTop).setVisibility(View.GONE);
		}

		DiaryModel item = getItem(position);

		TextView tvContent = (TextView) view.findViewById(R.id.tvSaveContent);
		
		TextView tvDay = (TextView) view.findViewById(R.id.day);
		TextView tvWeek = (TextView) view.findViewById(R.id.week);
		TextView tvMonth = (TextView) view.findViewById(R.id.month);

		RelativeLayout locationLayout = (RelativeLayout) view
				.findViewById(R.id.location_layout);
		TextView tvLocation = (TextView) view.findViewById(R.id.address);

		RelativeLayout weatherLayout = (RelativeLayout) view
				.findViewById(R.id.weather_layout);
		TextView tvWeather = (TextView) view.findViewById(R.id.text_weather);

		// Renders the stored content into tvContent through WriteDiaryPicHelper.parseText.
		WriteDiaryPicHelper.parseText(tvContent, item.content,
				true, null);

		// Uses the shared BaseApplication.calendar, which every bind overwrites before reading.
		BaseApplication.calendar.setTimeInMillis(item.time);

		tvDay.setText("" + BaseApplication.calendar.get(Calendar.DAY_OF_MONTH));
		tvWeek.setText(DiaryAdapter.getDayOfWeek(BaseApplication.calendar
				.get(Calendar.DAY_OF_WEEK)));
		// Produces "yyyy/MM HH:mm". For example, March at 9:05 gives year + "/03 09:05".
		tvMonth.setText(new StringBuffer().append(
				BaseApplication.calendar.get(Calendar.YEAR) + "/").append(
				String.format("%02d", BaseApplication.calendar.get(Calendar.MONTH) + 1)
						+ " ").append(String.format("%02d", BaseApplication.calendar.get(Calendar.HOUR_OF_DAY))
				+ ":" + String.format("%02d", BaseApplication.calendar.get(Calendar.MINUTE))).toString());

		// Location and weather rows are set on every bind, because a recycled view may still show
		// the previous diary's values.
		if (TextUtils.isEmpty(item.address)) {
			locationLayout.setVisibility(View.GONE);
		} else {
			locationLayout.setVisibility(View.VISIBLE);
			tvLocation.setText(item.address);
		}

		if (TextUtils.isEmpty(item.weather)) {
			weatherLayout.setVisibility(View.GONE);
		} else {
			weatherLayout.setVisibility(View.VISIBLE);
			tvWeather.setText(item.weather);
		}

		return view;
	}
}
