/*
 * Binds a list of DiaryModel rows, given through setData, to diary_adapter views. Each row shows
 * the day, weekday, time and weather, text, font, upload marker, up to three pictures, the address
 * and the category. The same class offers date helpers: queryDiaryCount counts the diaries stored
 * in an item's month, and getIntervalDay and getContinuousDays measure day gaps between items
 * using calcDayOffset. getView and queryDiaryCount both reuse one Calendar field and overwrite its
 * time. When a download completes, the list is refreshed on the UI thread.
 */
package com.beldenia.diary.activity.function.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.DownLoadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.diary.utils.DataParser;
import com.quavatra.base.util.DisplayUtil;
import com.beldenia.diary.utils.FontTool;
import com.beldenia.topic.R;

import java.util.Calendar;
import java.util.List;

public class DeletedDiaryAdapter extends BaseAdapter implements OnDownloadListener{
	/**
	 * Null until setData is called. While it is null, getCount returns 0, so no row is asked for.
	 */
	private List<DiaryModel> diaryList;
	/**
	 * Reused by getView and queryDiaryCount. Each sets the time it needs first, so neither depends
	 * on the value the other left.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Keeps the given list without notifying the view, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setData(List<DiaryModel> data) {
		this.diaryList = data;
	}

	public int getCount() {
		return diaryList == null ? 0 : diaryList.size();
	}

	public DiaryModel getItem(int position) {
		return diaryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled views keep the previous row's state, so every field below is set again on each
		// bind.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.diary_adapter, null);
		}

		DiaryModel item = diaryList.get(position);

		TextView day = (TextView) view.findViewById(R.id.day);
		TextView month = (TextView) view.findViewById(R.id.month);
		TextView content = (TextView) view.findViewById(R.id.diary_content);
		TextView address = (TextView) view.findViewById(R.id.address);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView update = (TextView) view.findViewById(R.id.update);

		calendar.setTimeInMillis(item.time);
		day.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
		day.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(),
				"font/HelveticaNeueLTPro-ThEx.otf"));

		StringBuffer sb = new StringBuffer();
		// Builds a zero-padded HH:mm time, so 9:05 gives "09:05", followed by the weather after
		// three spaces when present.
		sb.append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ String.format("%02d", calendar.get(Calendar.MINUTE)));
		if (!TextUtils.isEmpty(item.weather)) {
			sb.append("   " + item.weather);
		}
		time.setText(sb.toString());
		// Calendar.MONTH is zero-based, hence the +1. For example, a Sunday in March gives
		// "3月/周日".
		month.setText(calendar.get(Calendar.MONTH) + 1 + "月" + "/"
				+ getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		content.setText(WriteDiaryPicHelper.pickContent(item.content).trim());

		// A font value of 0 means the default typeface. Any other value n selects FontTool face
		// n-1, so a value of 2 gives face 1.
		if (item.font == 0) {
			content.setTypeface(Typeface.DEFAULT);
		} else {
			content.setTypeface(FontTool.getFontFaceByIndex(item.font - 1));
		}

		if (item.hasUpLoaded) {
			update.setVisibility(View.GONE);
		} else {
			update.setVisibility(View.VISIBLE);
		}

		List<String> pic = DataParser.pickPicList(item.content);

		ImageView img1 = (ImageView) view.findViewById(R.id.img1);
		ImageView img2 = (ImageView) view.findViewById(R.id.img2);
		ImageView img3 = (ImageView) view.findViewById(R.id.img3);
		// All three images are made visible and cleared, so a recycled row shows no stale
		// pictures.
		img1.setVisibility(View.VISIBLE);
		img2.setVisibility(View.VISIBLE);
		img3.setVisibility(View.VISIBLE);
		img1.setImageDrawable(null);		img2.setImageDrawable(null);		img3.setImageDrawable(null);
		
		LinearLayout llImg = (LinearLayout) view.findViewById(R.id.imgLayout);
		// The height is set back to 90dp on every bind, because the single-picture case raises it
		// to 120dp.
		llImg.getLayoutParams().height = DisplayUtil.dip2px(90);		
		// With no pictures the strip is hidden. One picture fills img1 at 120dp, and two fill img1
		// and img2 at 90dp. Three or more show only the first three.
		if (pic.size() == 0) {			
			llImg.setVisibility(View.GONE);
		} else if (pic.size() < 3) {
			llImg.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(pic.get(0), img1, getDio());
			img2.setVisibility(View.GONE);
			if(pic.size() == 2) {
				ImageLoader.getInstance().displayImage(pic.get(1), img2, getDio());
				img2.setVisibility(View.VISIBLE);
			} else {
				llImg.getLayoutParams().height = DisplayUtil.dip2px(120);
			}
			
			img3.setVisibility(View.GONE);
		} else {
			llImg.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(pic.get(0), img1, getDio());
			ImageLoader.getInstance().displayImage(pic.get(1), img2, getDio());
			ImageLoader.getInstance().displayImage(pic.get(2), img3, getDio());
		}

		
		if (TextUtils.isEmpty(item.address)) {
			address.setVisibility(View.GONE);
		} else {
			address.setVisibility(View.VISIBLE);
			address.setText(item.address);
		}
		
		view.findViewById(R.id.month_layout).setVisibility(View.GONE);

		if (item.category == null) {
			view.findViewById(R.id.category_layout).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.category)).setText(item.category.name);
		}

		return view;
	}

	public static DisplayImageOptions getDio() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
	}

	/**
	 * Counts every stored diary from 00:00 on the first of the item's month up to 1 ms before the
	 * first of the next month. For a December item, m+1 is 12, which the lenient Calendar rolls
	 * into January of the next year. Returns 0 if the query throws.
	 */
	public int queryDiaryCount(DiaryModel item) {
		int count = 0;
		try {
			calendar.setTimeInMillis(item.time);
			int y = calendar.get(Calendar.YEAR);
			int m = calendar.get(Calendar.MONTH);
			int d = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(y, m, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long start = calendar.getTimeInMillis();
			calendar.set(y, m+1, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long end = calendar.getTimeInMillis();
			
			count = (int) CommDao.queryWhere(DiaryModel.class).where().between("time", start, (end-1)).countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}

	/**
	 * Returns the number of calendar days from the first item's date to today, or -1 when the list
	 * is empty.
	 */
	public int getIntervalDay() {
		int day = -1;
		if (getCount() > 0) {
			day = calcDayOffset(getItem(0).time, System.currentTimeMillis());
		}
		return day;
	}

	/**
	 * 获取连续天数
	 */
	public int getContinuousDays(int index, int total) {
		long timeCurrent = 0l;
		if (getCount() > index) {
			timeCurrent = getItem(index).time;
			index++;
		} else {
			return total;
		}
		long timeNext = getCount() > index ? getItem(index).time : 0;
		int day = calcDayOffset(timeNext, timeCurrent);
		if (day == 1) {
			return getContinuousDays(index, total + 1);
		} else if (day == 0) {
			return getContinuousDays(index, total);
		} else {
			return total;
		}
	}

	/**
	 * 计算两个日期相差天数
	 */
	public static int calcDayOffset(long start, long end) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(start);
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(end);
		int startDay = startCal.get(Calendar.DAY_OF_YEAR);
		int endDay = endCal.get(Calendar.DAY_OF_YEAR);
		int year = startCal.get(Calendar.YEAR);
		int endYear = endCal.get(Calendar.YEAR);
		if (year != endYear) {
			int days = 0;
			for (; year < endYear; year++) {
				// 闰年366天，平年365天
				if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
					days += 366;
				} else {
					days += 365;
				}
			}
			return days + (endDay - startDay);
		}
		return endDay - startDay;
	}

	@Override
	public void onDownloadError(DownLoadUtils utils, Exception e) {
	           
	}

	@Override
	public void onDownloadComplete(DownLoadUtils utils, Object result) {
		// notifyDataSetChanged has to run on the main thread, so the refresh is posted through
		// BaseApplication.runOnUiThread.
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Maps the Calendar weekday constants 1–7 to Chinese labels. Any other value falls through to
	 * "周末".
	 */
	public static String getDayOfWeek(int week) {
		if (week == Calendar.SUNDAY) {
			return "周日";
		} else if (week == Calendar.MONDAY) {
			return "周一";
		} else if (week == Calendar.TUESDAY) {
			return "周二";
		} else if (week == Calendar.WEDNESDAY) {
			return "周三";
		} else if (week == Calendar.THURSDAY) {
			return "周四";
		} else if (week == Calendar.FRIDAY) {
			return "周五";
		} else if (week == Calendar.SATURDAY) {
			return "周六";
		} else {
			return "周末";
		}
	}
}
