/*
 * Shows the current account's bills for either one calendar month or a custom day range, as a
 * per-day line chart, a pie chart of totals per bill name, and a ranked list under the charts.
 * refresh drives the flow. updateBill, or updateCustom when selectYear is -1, queries the period's
 * bills, fills the header totals and computes the daily averages. switchMode then picks the zhichu
 * or shouru mode and calls resetChartViewData. That method builds one line point per day and,
 * while doing so, groups the chosen mode's bills by name into pieMap. resetPieData then sorts
 * pieMap, feeds it to the list adapter and turns it into slices. Every date range is computed on
 * the shared AppContext.calendar, so each step sets the calendar fields it needs before reading
 * the time. The selection fields persist between refreshes.
 */
package com.quavatra.bill.module.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.chart.adapter.ChartItemAdapter;
import com.quavatra.bill.module.settings.category.CategoryManager;
import com.zhy.changeskin.SkinManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * Handles clicks on the two mode icons, the two chart tabs and the title bar, and item clicks on
 * the ranked list.
 */
public class ChartMainView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	private View headerView;
	private View footView;
	private RelativeLayout top_layout;
	private TextView tvTitle;
	private ImageView shouruImg;
    private ImageView zhichuImg;
    private TextView chartLine;
    private TextView chartPie;
    private TextView shouruText;
    private TextView zhichuText;
    private TextView billDes;
    private TextView text3;
    private LineChartView lineChartView;
    private LineChartData lineChartData;
    private PieChartView pieChartView;
    private PieChartData pieChartData;
    /**
     * Custom range fields are stored with 0-based months, because onSelect subtracts one from the
     * picker's months. betweendays is the number of whole days in the custom range, set by
     * updateCustom.
     */
    private int startYear, startMonth, startDay, endYear, endMonth, endDay,betweendays;

    // -------------------------------------Data---------------------------------
    private int selectMonth = AppContext.currentMonth;
    /**
     * A value of -1 marks a custom date range. updateBill and resetLineChartViewData branch on it.
     */
    private int selectYear = AppContext.currentYear;
    private int selectWeek = 0;
    /**
     * resetLineChartViewData builds line data only when this is 2. Nothing in this class changes
     * it.
     */
    private int selectType = 2;
    //0：支出。1：收入
    private int selectMode = 0;



	private ChartItemAdapter adapter;

	private ListView listView;
	/**
	 * Style flags applied to the line in resetLineChartViewData. hasLabelForSelected is also
	 * applied to the pie labels.
	 */
	private boolean hasLines = true;
	private boolean hasPoints = true;
	private ValueShape shape = ValueShape.CIRCLE;
	private boolean isFilled = false;
	private boolean hasLabels = false;
	private boolean isCubic = false;
	private boolean hasLabelForSelected = false;
	private boolean hasGradientToTransparent = false;
	/**
	 * Maps a bill name to the bills of the current mode within the period. resetLineChartViewData
	 * clears and refills it, and resetPieData reads it, so the pie depends on the line pass
	 * running first.
	 */
	private HashMap<String,ArrayList> pieMap = new HashMap<String,ArrayList>();

	/**
	 * The context must be an Activity, because it is cast to one here and in onItemClick. The
	 * constructor ends with refresh, so the view shows the current month's data as soon as it is
	 * created.
	 */
	public ChartMainView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.module_chart, this);
		BaseSwipeBackActivity.setColor((Activity)context, this);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		top_layout = (RelativeLayout)findViewById(R.id.top_layout);
		top_layout.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.list);
		headerView = LayoutInflater.from(context).inflate(R.layout.chart_header, null);
		listView.setOnItemClickListener(this);
		// The header becomes list position 0, which is why onItemClick ignores 0 and shifts other
		// positions by one.
		listView.addHeaderView(headerView);
		// A blank white footer whose height is set by resetSpaceHeight. Its touch listener returns
		// true, so touches on it are consumed.
		footView = new View(getContext());
		listView.addFooterView(footView);
		footView.setBackgroundColor(Color.WHITE);
		footView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		adapter = new ChartItemAdapter();
		listView.setAdapter(adapter);


		chartLine = (TextView)findViewById(R.id.chartLine);
		chartLine.setOnClickListener(this);
		chartPie = (TextView)findViewById(R.id.chartPie);
		// The pie tab starts styled as not chosen.
		chartPie.setBackground(SkinManager.getInstance().getResourceManager()
                .getDrawableByName("right_corner_normal"));
		chartPie.setOnClickListener(this);
		lineChartView = (LineChartView)findViewById(R.id.linechart);
		lineChartView.setZoomEnabled(false);
		lineChartView.setOnValueTouchListener(new LineValueTouchListener());
		pieChartView = (PieChartView)findViewById(R.id.piechart);
		pieChartView.setZoomEnabled(false);
		pieChartView.setOnValueTouchListener(new PieValueTouchListener());
		shouruImg = (ImageView)headerView.findViewById(R.id.shouru_img);
		zhichuImg = (ImageView)headerView.findViewById(R.id.zhichu_img);
		shouruText = (TextView)headerView.findViewById(R.id.shouru);
		zhichuText = (TextView)headerView.findViewById(R.id.zhichu);
		billDes = (TextView)headerView.findViewById(R.id.billDes);
		text3 = (TextView)findViewById(R.id.text3);
		shouruImg.setOnClickListener(this);
		zhichuImg.setOnClickListener(this);
		refresh();
	}

	/**
	 * updateBill must run first, because it computes zhichuAverage and shouruAverage, which
	 * switchMode then displays.
	 */
	public void refresh(){
		updateBill();
		switchMode(selectMode);
	}

	/**
	 * Any mode other than MODE_ZHICHU takes the else branch and is stored as MODE_SHOURU.
	 */
	private void switchMode(int mode){
		if(mode == WriteBillActivity.MODE_ZHICHU){
			shouruImg.setImageResource(R.drawable.chart_round_shouru_unselect);
			zhichuImg.setImageResource(R.drawable.chart_round_zhichu_select);
			selectMode = WriteBillActivity.MODE_ZHICHU;
			resetChartViewData(selectYear, selectMonth, selectWeek, selectType, selectMode);
			billDes.setText("月平均支出："+RhythmUtil.floatFormat(zhichuAverage));
			text3.setText("支出排行榜");
		}else{
			shouruImg.setImageResource(R.drawable.chart_round_shouru_select);
			zhichuImg.setImageResource(R.drawable.chart_round_zhichu_unselect);
			selectMode = WriteBillActivity.MODE_SHOURU;
			resetChartViewData(selectYear, selectMonth, selectWeek, selectType, selectMode);
			billDes.setText("月平均收入："+RhythmUtil.floatFormat(shouruAverage));
			text3.setText("收入排行榜");
		}
	}

	@Override
	public void onClick(View v) {
		// The line tab only restyles the tabs and swaps visibility, since every refresh already
		// rebuilds the line data. The pie tab also rebuilds both charts.
		if (v == zhichuImg) {
			switchMode(WriteBillActivity.MODE_ZHICHU);
		} else if (v == shouruImg) {
			switchMode(WriteBillActivity.MODE_SHOURU);
		} else if (v == chartLine) {
			// 点击左边按钮，切换到折线图
			chartLine.setBackground(SkinManager.getInstance().getResourceManager()
	                .getDrawableByName("left_corner_choose"));
			chartPie.setBackground(SkinManager.getInstance().getResourceManager()
	                .getDrawableByName("right_corner_normal"));
			chartLine.setTextColor(SkinManager.getInstance().getResourceManager().getColor("white"));
			chartPie.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
			lineChartView.setVisibility(View.VISIBLE);
			pieChartView.setVisibility(View.GONE);
			billDes.setVisibility(View.VISIBLE);
		} else if (v == chartPie) {
			// 点击右边按钮，切换到饼图
			chartLine.setBackground(SkinManager.getInstance().getResourceManager()
	                .getDrawableByName("left_corner_normal"));
			chartPie.setBackground(SkinManager.getInstance().getResourceManager()
	                .getDrawableByName("right_corner_choose"));
			chartLine.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
			chartPie.setTextColor(SkinManager.getInstance().getResourceManager().getColor("white"));
			lineChartView.setVisibility(View.GONE);
			pieChartView.setVisibility(View.VISIBLE);
			billDes.setVisibility(View.GONE);
			resetChartViewData(selectYear, selectMonth, selectWeek, selectType,selectMode);
		} else if(v == top_layout){
			// The month callback stores its month as is, and updateBill uses it directly as a
			// Calendar.MONTH value. The range callback reduces its months by one before storing
			// them.
			TimePopupWindowHelp.popSelectTimePanel(top_layout, new TimePopupWindowHelp.ITimeSelectListener(){
				@Override
				public void onSelect(int year, int month) {
					selectYear = year;
					selectMonth = month;
					refresh();
				}
				@Override
				public void onSelect(int sYear, int sMonth, int sDay, int eYear,
						int eMonth, int eDay) {
					// Each date is packed as year*10000 + month*100 + day so a plain integer
					// comparison orders dates. For example, month 3 day 5 of year Y gives Y*10000
					// + 305. An equal or reversed range is rejected with a toast and leaves the
					// selection unchanged.
					int startPoint = sYear*10000 + sMonth*100 + sDay;
					int endPoint = eYear*10000 + eMonth*100 + eDay;
					if(startPoint>=endPoint){
						ToastTool.showToast("结束时间必须大于开始时间");
						return;
					}
					// Setting -1 routes updateBill to updateCustom.
					selectYear = -1;
					startYear = sYear;
					startMonth = sMonth-1;
					startDay = sDay;
					endYear = eYear;
					endMonth = eMonth-1;
					endDay = eDay;
					refresh();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header view.
		if(position == 0){
			return;
		}
		// The tapped entry's bill list is handed to BillDetailActivity through a static field
		// before that activity is started with request code 10002.
		BillDetailActivity.billList = adapter.getItem(position - 1);
		Intent intent = new Intent(getContext(), BillDetailActivity.class);
		((Activity)getContext()).startActivityForResult(intent, 10002);
	}

	/**
	 * Receives the sorted entry list from resetPieData, so the rows follow the pie's order.
	 */
	private void resetBottomAdapter(List<Map.Entry<String, ArrayList>> list) {
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Daily averages of the current period, computed by updateBill or updateCustom and shown by
	 * switchMode.
	 */
	float zhichuAverage = 0;
	float shouruAverage = 0;
	/**
	 * Counts bills from the first millisecond of the selected month up to, but not including, the
	 * first millisecond of the next month.
	 */
	public void updateBill(){
		if(selectYear==-1){
			updateCustom();
			return;
		}
		Calendar calendar = AppContext.calendar;
		calendar.set(Calendar.YEAR, selectYear);
		calendar.set(Calendar.MONTH, selectMonth);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long start = calendar.getTimeInMillis();
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		// December rolls over to January of the next year. Any other month just moves forward by
		// one.
		if(calendar.get(Calendar.MONTH)==Calendar.DECEMBER){
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
		}else{
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long end = calendar.getTimeInMillis();
		try {
			QueryBuilder<BillModel, Long> queryBuilder = CommDao.queryWhere(BillModel.class);
			// ORMLite's between is inclusive, so end-1 keeps the first millisecond of the next
			// month out.
			Where<BillModel, Long> where = queryBuilder.where().between("time", start, end-1);
			AccountModel account = AccountManagerCenter.getCurrentAccount();
			// With no current account, only bills whose account is null are counted.
			if(account==null){
				where.and().isNull("account");
			}else{
				where.and().eq("account", account);
			}
			List<BillModel> list = queryBuilder.query();
			float zhichu = 0;
			float shouru = 0;
			// Any type other than MODE_ZHICHU is added to shouru.
			for(int i=0;i<list.size();i++){
				BillModel billModel = list.get(i);
				if(billModel.type == WriteBillActivity.MODE_ZHICHU){
					zhichu += billModel.value;
				}else{
					shouru += billModel.value;
				}
			}

			// Totals are divided by DateUtils.getMonthDays for the selected month. For example, a
			// zhichu total of 300 in a month reported as 30 days gives an average of 10.
			float monthDays = DateUtils.getMonthDays(selectYear, selectMonth);

			zhichuAverage =  zhichu / monthDays;
			shouruAverage =  shouru / monthDays;

			shouruText.setText("收入:"+RhythmUtil.floatFormat(shouru));
			zhichuText.setText("支出:"+RhythmUtil.floatFormat(zhichu));

			// selectMonth is 0-based, so one is added for display.
			tvTitle.setText( selectYear + "年" + (selectMonth + 1) + "月");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A custom range always shows the pie chart and hides billDes, which holds the average text.
	 * The range runs from midnight of the start day to one millisecond before the day after the
	 * end day.
	 */
	private void updateCustom(){
		lineChartView.setVisibility(View.GONE);
		pieChartView.setVisibility(View.VISIBLE);
		billDes.setVisibility(View.GONE);
		Calendar calendar = AppContext.calendar;
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, startMonth);
		calendar.set(Calendar.DAY_OF_MONTH, startDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long start = calendar.getTimeInMillis();

		calendar.set(Calendar.YEAR, endYear);
		calendar.set(Calendar.MONTH, endMonth);
		calendar.set(Calendar.DAY_OF_MONTH, endDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long end = calendar.getTimeInMillis()-1+BillAdapter.DAY_TICKS;
		// end+1-start is a whole number of days. For example, start day 1 to end day 3 of the same
		// month gives 3 days.
		betweendays = (int)((end+1-start)/BillAdapter.DAY_TICKS);

		try{
			QueryBuilder<BillModel, Long> queryBuilder = CommDao.queryWhere(BillModel.class);
			Where<BillModel, Long> where = queryBuilder.where().between("time", start, end);
			AccountModel account = AccountManagerCenter.getCurrentAccount();
			if(account==null){
				where.and().isNull("account");
			}else{
				where.and().eq("account", account);
			}
			List<BillModel> list = queryBuilder.query();
			float zhichu = 0;
			float shouru = 0;
			for(int i=0;i<list.size();i++){
				BillModel billModel = list.get(i);
				if(billModel.type == WriteBillActivity.MODE_ZHICHU){
					zhichu += billModel.value;
				}else{
					shouru += billModel.value;
				}
			}

			// The averages here use the number of days in the end date's month, read back from the
			// calendar, which still holds the end day.
			float monthDays = DateUtils.getMonthDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

			zhichuAverage =  zhichu / monthDays;
			shouruAverage =  shouru / monthDays;

			// Unlike the month view, these totals are shown without the text prefixes.
			shouruText.setText(RhythmUtil.floatFormat(shouru));
			zhichuText.setText(RhythmUtil.floatFormat(zhichu));

			// The title shows the range with months converted back to 1-based.
			tvTitle.setText( startYear + "-" + (startMonth + 1) + "-"+startDay
					+ "至" + endYear + "-" + (endMonth+1)+"-"+endDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置折线图和饼图数据
	 *
	 * @param year
	 * @param month
	 * @param week
	 * @param type
	 *            类型：仅为2时生成折线图数据
	 * @param mode
	 *            0：支出，1：收入
	 */
	public void resetChartViewData(final int year, final int month,final int week,
			final int type,final int mode) {
		// The line pass must run before the pie pass, because it fills pieMap. On an SQLException
		// the trace is printed and the pie is not rebuilt.
		try {
			resetLineChartViewData(year, month, week, type, mode);
			resetPieData();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one query per day over midnight to midnight + DAY_TICKS - 1. It sums each day by type,
	 * adds a point (day index, total of the chosen mode), and groups the chosen mode's bills into
	 * pieMap by name. The empty layout is shown first and is swapped for the container once any
	 * day has a positive total for the mode.
	 */
	public void resetLineChartViewData(final int year,final int month,final int week,final int type,final int mode) throws SQLException{
		AppContext.calendar.set(Calendar.YEAR, year);
		AppContext.calendar.set(Calendar.MONTH, month);
		pieMap.clear();
		findViewById(R.id.emptylayout).setVisibility(View.VISIBLE);
		findViewById(R.id.container).setVisibility(View.GONE);
		if(type == 2){
			List<Line> lines = new ArrayList<Line>();
			// The number of points is betweendays for a custom range, or the month's day count
			// otherwise.
			int dataSize = betweendays;
			if(selectYear!=-1){
				dataSize = DateUtils.getMonthDays(year, month);
			}
			List<PointValue> values = new ArrayList<PointValue>();
			for (int i = 1; i < dataSize+1; ++i) {
				// Day i, counting from 1, is that day of the month. In custom mode it is
				// startDay+i-1, and days past the month's end roll into the next month because
				// Calendar is lenient by default, so startDay 30 with i = 3 becomes day 32 of
				// startMonth.
				if(selectYear!=-1){
					AppContext.calendar.set(year, month, i, 0, 0, 0);
				}else{
					// 自定义区间从开始日当天算起
					AppContext.calendar.set(startYear, startMonth, startDay+i-1, 0, 0, 0);
				}
				// Clearing milliseconds makes start exactly midnight, so consecutive days neither
				// overlap nor leave gaps.
				AppContext.calendar.set(Calendar.MILLISECOND, 0);
				long start = AppContext.calendar.getTimeInMillis();
				QueryBuilder<BillModel, Long> queryBuilder = CommDao.queryWhere(BillModel.class);
				Where<BillModel, Long> where = queryBuilder.where().between("time", start, start + BillAdapter.DAY_TICKS - 1);
				AccountModel account = AccountManagerCenter.getCurrentAccount();
				if(account==null){
					where.and().isNull("account");
				}else{
					where.and().eq("account", account);
				}
				List<BillModel> list = queryBuilder.query();
				float zhichu = 0;
				float shouru = 0;
				for(int j=0;j<list.size();j++){
					BillModel billModel = list.get(j);
					if(billModel.type == WriteBillActivity.MODE_ZHICHU){
						zhichu += billModel.value;
					}else{
						shouru += billModel.value;
					}
					if(mode == billModel.type){
						// Older records get their name from nameIndex, so they group under the
						// same key as newer ones.
						if(BillAdapter.isOldModel(billModel)){
							billModel.name = BillAdapter.getNameByIndex(billModel.type, billModel.nameIndex);
						}
						// A list is created the first time a name appears. It is put back every
						// time, which keeps the map entry current.
						ArrayList<BillModel> listPie = pieMap.get(billModel.name);
						if(listPie==null){
							listPie = new ArrayList<BillModel>();
						}
						listPie.add(billModel);
						pieMap.put(billModel.name, listPie);
					}
				}
				// Only the chosen mode's total becomes a point, with the day index as its x value.
				if(mode == WriteBillActivity.MODE_ZHICHU){
					values.add(new PointValue(i, zhichu));
					if(zhichu>0){
						findViewById(R.id.emptylayout).setVisibility(View.GONE);
						findViewById(R.id.container).setVisibility(View.VISIBLE);
					}
				}else{
					values.add(new PointValue(i, shouru));
					if(shouru>0){
						findViewById(R.id.emptylayout).setVisibility(View.GONE);
						findViewById(R.id.container).setVisibility(View.VISIBLE);
					}
				}
			}
			Line line = new Line(values);
			// The single line is coloured by mode.
			if(mode==WriteBillActivity.MODE_ZHICHU){
				line.setColor(getResources().getColor(R.color.zhichu_color));
			}else{
				line.setColor(getResources().getColor(R.color.shouru_color));
			}
			line.setShape(shape);
			line.setCubic(isCubic);
			line.setFilled(isFilled);
			line.setHasLabels(hasLabels);
			line.setHasLabelsOnlyForSelected(hasLabelForSelected);
			line.setHasLines(hasLines);
			line.setHasPoints(hasPoints);
			line.setHasGradientToTransparent(hasGradientToTransparent);
			line.setStrokeWidth(1);
			line.setPointRadius(3);
			lines.add(line);

			lineChartData = new LineChartData(lines);

			Axis axisX = new Axis();// X轴

			// The top axis is drawn with a transparent line and transparent text, so it does not
			// show.
			Axis axisXTop = new Axis().setLineColor(Color.TRANSPARENT).setTextColor(Color.TRANSPARENT);// 顶部透明轴
			lineChartData.setAxisXBottom(axisX);
			lineChartData.setAxisXTop(axisXTop);
			lineChartData.setBaseValue(Float.NEGATIVE_INFINITY);
			lineChartView.setLineChartData(lineChartData);
		}
	}

	/**
	 * Sorts pieMap's entries by summed value, largest first. The comparator re-sums both lists on
	 * every comparison. The same sorted list goes to the list adapter, so row order matches slice
	 * order.
	 */
	private void resetPieData(){
		pieMap.keySet().iterator();
		List<SliceValue> values = new ArrayList<SliceValue>();
		List<Map.Entry<String, ArrayList>> infoIds = new ArrayList<Map.Entry<String, ArrayList>>(pieMap.entrySet());
		Collections.sort(infoIds, new Comparator<Map.Entry<String, ArrayList>>() {
	        public int compare(Map.Entry<String, ArrayList> o1, Map.Entry<String, ArrayList> o2) {
        		ArrayList<BillModel> b1 = o1.getValue();
        		ArrayList<BillModel> b2 = o2.getValue();
        		float value1 = 0;
        		float value2 = 0;
        		for(int i=0;i<b1.size();i++){
        			value1 += b1.get(i).value;
        		}
        		for(int i=0;i<b2.size();i++){
        			value2 += b2.get(i).value;
        		}
	            if(value1 > value2){
	            	return -1;
	            }
	            return 1;
	        }
	    });
		resetBottomAdapter(infoIds);
		int i = 0;
		// Every list in pieMap holds at least one bill, because one is added when the list is
		// created, so get(0) below has an element to read.
		for(Map.Entry<String, ArrayList> entry : infoIds){
			ArrayList<BillModel> list = entry.getValue();
			float value = 0;
			for(int j=0;j<list.size();j++){
				value+=list.get(j).value;
			}
			// Colours follow rank, so the largest entry gets index 0.
			SliceValue sliceValue = new SliceValue(value, BillAdapter.getColorByIndex(i++));
			values.add(sliceValue);
			// The tag carries the slice's bills back to PieValueTouchListener.
			sliceValue.tag = list;
			sliceValue.setLabel(list.get(0).name + " " + RhythmUtil.floatFormat(value));
		}
		pieChartData = new PieChartData(values);
		pieChartData.setHasLabels(true);
		pieChartData.setHasLabelsOutside(true);
		pieChartData.setHasLabelsOnlyForSelected(hasLabelForSelected);
		pieChartData.setHasCenterCircle(true);
		// The centre shows 100% and the mode's overall label until a slice is selected.
		pieChartData.setCenterText1("100%");
		pieChartData.setCenterCircleScale(1);
		if(selectMode==WriteBillActivity.MODE_ZHICHU){
			pieChartData.setCenterText2("总体支出");
			pieChartData.setCenterText2Color(getResources().getColor(R.color.zhichu_color));
		}else{
			pieChartData.setCenterText2("总体收入");
			pieChartData.setCenterText2Color(getResources().getColor(R.color.shouru_color));
		}
		pieChartData.setCenterText1FontSize(20);
		pieChartData.setCenterText2FontSize(12);
		pieChartView.setPieChartData(pieChartData);
		pieChartView.setValueSelectionEnabled(true);
	}

	/**
	 * Both line selection callbacks do nothing.
	 */
	private class LineValueTouchListener implements LineChartOnValueSelectListener {

		@Override
		public void onValueSelected(int lineIndex, int pointIndex,
				PointValue value) {
		}

		@Override
		public void onValueDeselected() {

		}

	}

	private class PieValueTouchListener implements PieChartOnValueSelectListener{

		@SuppressWarnings({ "unchecked" })
		@Override
		public void onValueSelected(int arcIndex, SliceValue sliceValue) {
			ArrayList<BillModel> list = (ArrayList<BillModel>)sliceValue.tag;
			float percent = sliceValue.getValue() * 100 / adapter.totalValue;
			pieChartData.setCenterText1(ChartItemAdapter.floatFormat(percent)+"%");
			pieChartData.setCenterText2(RhythmUtil.floatFormat(sliceValue.getValue()));
			pieChartData.setCenterText3(CategoryManager.getName(list.get(0)));
			pieChartView.invalidate();
		}

		@Override
		public void onValueDeselected() {
			pieChartData.setCenterText1("100%");
			if(selectMode==WriteBillActivity.MODE_ZHICHU){
				pieChartData.setCenterText2("总体支出");
			}else{
				pieChartData.setCenterText2("总体收入");
			}
			pieChartData.setCenterText3("");
			pieChartView.postInvalidate();
		}

	}
	/**
	 * Sets the footer to the given height in pixels at full width.
	 */
	public void resetSpaceHeight(int height){
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height);
		footView.setLayoutParams(params);
	}
}
