/*
 * Shows a drop-down panel for picking a month or a date range and reports the choice through
 * ITimeSelectListener. popSelectTimePanel builds one shared PopupWindow holding a ViewPager. Its
 * DatePager adapter makes one four-column GridView per year, and DateAdapter fills each grid's
 * cells, calling hasBill to decide whether a month shows a pen mark. Tapping a cell dismisses the
 * popup and calls the two-argument onSelect with the grid's year and a zero-based month. The
 * custom button instead opens a UICustomMonthPicker, whose fields are parsed into the six-argument
 * onSelect.
 */
package com.quavatra.bill.module.chart;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePopupWindowHelp {

	public static void popSelectTimePanel(final View view,final ITimeSelectListener listener)
	{
		// The popup and its pages are built on the screen that opens them and dropped when the popup
		// closes, so no screen is held after it.
		if(null==sharePop)
		{
			sharePop=new PopupWindow();
			// Clearing the field on dismiss makes the next call rebuild every page, so the pen
			// marks are queried again rather than kept from an earlier open.
			sharePop.setOnDismissListener(() -> sharePop=null);
			sharePop.setWidth(CommonData.screenWidth);
			sharePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			sharePop.setFocusable(true);
			sharePop.setBackgroundDrawable(new BitmapDrawable());
			sharePop.setOutsideTouchable(true);
			
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			View customLayout = inflater.inflate(R.layout.layout_chart_time_select, null);
			ViewPager viewpager=(ViewPager) customLayout.findViewById(R.id.viewpager);
			DatePager datePager=new DatePager(viewpager,sharePop,listener);
			viewpager.setAdapter(datePager);
			// Opens on the last page, the grid for AppContext.currentYear.
			viewpager.setCurrentItem(datePager.getCount()-1,false);
			sharePop.setContentView(customLayout);
		}
		
		// The pager may have been built by an earlier call with another listener, so it is
		// replaced here; cell clicks read DatePager.this.listener at click time and so reach this
		// call's listener.
		DatePager pager =(DatePager)((ViewPager)sharePop.getContentView().findViewById(R.id.viewpager)).getAdapter();
		pager.setListener(listener);
		
		// Re-attached on every call so the custom button uses this call's anchor view and
		// listener.
		sharePop.getContentView().findViewById(R.id.zidingyi).setOnClickListener(v -> {
			sharePop.dismiss();
			popCustomDialog(view,listener);
		});
		sharePop.showAsDropDown(view);
	}
	
	private static void popCustomDialog(final View view,final ITimeSelectListener listener)
	{
		final UICustomMonthPicker picker = new UICustomMonthPicker(view.getContext());
		picker.show();
		
		// The picker's values are parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException inside this callback.
		picker.setOnPickerSelectListener((pickerView, code) -> listener.onSelect(
				Integer.parseInt(picker.getYear()),Integer.parseInt(picker.getMonth()),Integer.parseInt(picker.getDay()),
				Integer.parseInt(picker.getYear2()),Integer.parseInt(picker.getMonth2()),Integer.parseInt(picker.getDay2())
		));
	}

	public static void popSelectDialog(final View view,final ITimeSelectListener listener)
	{
		final UICustomMonthPicker pickerSelect = new UICustomMonthPicker(view.getContext());
		pickerSelect.show();
		pickerSelect.setOnPickerSelectListener((tagView, position) -> listener.onSelect(
				Integer.parseInt(pickerSelect.getYear()),Integer.parseInt(pickerSelect.getMonth()),Integer.parseInt(pickerSelect.getDay()),
				Integer.parseInt(pickerSelect.getYear2()),Integer.parseInt(pickerSelect.getMonth2()),Integer.parseInt(pickerSelect.getDay2())));
	}
	
	private static PopupWindow sharePop=null;
	
	private static class DateAdapter extends BaseAdapter
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(null==convertView)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView=inflater.inflate(R.layout.time_pop_layout_item, null);
				
			}
			TextView textView=(TextView) convertView.findViewById(R.id.text);
			// the parent grid's id holds the year it shows
			int year=parent.getId();
			// position is the zero-based month, and the label adds one: position 0 in grid 2023
			// reads "2023年1月".
			textView.setText(year+"年"+(position+1)+"月");
			
			// hasBill takes the same zero-based month as Calendar.MONTH.
			if(hasBill(year,position))
			{
				convertView.findViewById(R.id.pen).setVisibility(View.VISIBLE);
				
			}else
			{
				convertView.findViewById(R.id.pen).setVisibility(View.GONE);
				
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			return 12;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	}
	
	public interface ITimeSelectListener
	{
		void onSelect(int year,int month);
		void onSelect(int fromyear, int frommonth, int fromday, int endyear, int endmonth, int endday);
	}
	
	
	private static class DatePager extends PagerAdapter implements ViewPager.OnPageChangeListener
	{
		/**
		 * The first page is the year after fromYear, because page ids are built as i+1+fromYear.
		 */
		private int fromYear=2000;
		private ITimeSelectListener listener;
		public DatePager(ViewPager viewPager,final PopupWindow window,ITimeSelectListener listener)
		{
			int toyear=AppContext.currentYear;
			// count = currentYear - 2000, so a currentYear of 2024 gives 24 pages for the years
			// 2001 to 2024, and a currentYear of 2000 or earlier gives no pages.
			int count=toyear-fromYear;
			this.listener=listener;
			for(int i=0;i<count;i++)
			{
				GridView gridView=new GridView(viewPager.getContext());
				gridView.setNumColumns(4);
				gridView.setAdapter(new DateAdapter());
				gridView.setId(i+1+fromYear);
				viewLists.add(gridView);
				
				gridView.setOnItemClickListener((parent, view, position, id) -> {
					window.dismiss();
					// Sends the zero-based position as the month: tapping the third cell sends 2,
					// meaning March.
					DatePager.this.listener.onSelect(parent.getId(),position);
				});
				
			}
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the GridView itself, so identity is enough.
			return view==object;
		}
		
		List<View> viewLists=new ArrayList<>();
		
		@Override
		public int getCount() {
			
			return viewLists.size();
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewLists.get(position));
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewLists.get(position), 0);
			return viewLists.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
		}

		public void setListener(ITimeSelectListener listener) {
			this.listener = listener;
		}
	}
	
	
	private static boolean hasBill(int year,int month)
	{
		// The shared AppContext calendar is overwritten here, so any other code reading it
		// afterwards sees this month's fields.
		Calendar calendar=AppContext.calendar;
		// A year of -1 or a month outside 0..11 is answered as having no bills, without a query.
		if(year==-1||month<0||month>11)
		{
			return false;
		}
		calendar.set(Calendar.YEAR,year);
		calendar.set(Calendar.MONTH,month);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		// Start of the month: year 2023 with month 11 gives December 1, 2023 at 00:00:00.000.
		final long fromTime =calendar.getTimeInMillis();
		
		calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
		// December rolls over to January of the next year, and other months step forward by one;
		// the day stays 1 and the milliseconds stay 0 from the steps above, so endTime is midnight
		// on the next month's first day.
		if(calendar.get(Calendar.MONTH)==11)
		{
			calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR)+1);
			calendar.set(Calendar.MONTH,0);
			
		}else
		{
			calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+1);
		}
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		final long endTime =calendar.getTimeInMillis();
		
		try {
			QueryBuilder builder = CommDao.queryWhere(BillModel.class);
			
			// between includes both ends, so endTime-1 keeps the first millisecond of the next
			// month out of the count.
			Where where = builder.where().between("time", fromTime, endTime-1);
			AccountModel model=AccountManagerCenter.getCurrentAccount();
			// With no current account, only bills whose account column is null are counted.
			if(null==model)
			{
				where.and().isNull("account");
			}else
			{
				where.and().eq("account",model);
			}
			int count=(int) builder.countOf();
			if(count!=0)
			{
				//当前月有账单记录
				return true;
			}
			
		} catch (Exception e) {
			// A failed query is logged, and the month is then reported as having no bills.
			e.printStackTrace();

		}

		return false;
	}
	
}
