/*
 * Backs a diary list with rows read from the local database: init loads the newest ten undeleted
 * diaries (of the current category when one is set), nextPage appends the next ten, and getView
 * renders each row with date, weather, text, up to three pictures, address, category and a month
 * header. One shared Calendar is used by getView, getMonthHeader and queryDiaryCount, so each of
 * them sets it from a diary time before reading it. getIntervalDay and getContinuousDays derive
 * day gaps and streaks from the loaded list, which is ordered newest first.
 */
package com.beldenia.diary.adapter;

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

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.DownLoadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.diary.utils.DataParser;
import com.quavatra.base.util.DisplayUtil;
import com.beldenia.diary.utils.FontTool;
import com.beldenia.topic.R;

import java.util.Calendar;
import java.util.List;

public class DiaryAdapter extends BaseAdapter implements OnDownloadListener {

    /**
     * Newest first, as ordered by init and nextPage; stays null if the first query throws, which
     * getCount treats as an empty list.
     */
    private List<DiaryModel> diaryList;

    /**
     * Shared scratch calendar; its value only means something right after a setTimeInMillis call.
     */
    private Calendar calendar = Calendar.getInstance();

    public DiaryAdapter(){
        init();
    }

    /**
     * Replaces the list with the first page; refresh calls this to reload. Exceptions are printed
     * and leave the previous list in place.
     */
    public void init(){
        try{
            QueryBuilder qb = CommDao.queryWhere(DiaryModel.class);// 查询数据

            DiaryCategoryModel account = DiaryCategoryManagerCenter
                    .getCurrentAccount();
            Where where = qb.where();
            where.eq("delete",0);
            // Without a current category the list covers diaries of every category.
            if (account != null) {
                where.and().eq("category",
                        account);
            }

            // Descending time puts the most recent diary at position 0, which getIntervalDay and
            // getContinuousDays rely on.
            diaryList = qb.orderBy("time", false).limit(10).query();//首页查询前10条数据
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return diaryList==null?0:diaryList.size();
    }

    @Override
    public DiaryModel getItem(int position) {
        return diaryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view state below is set on each call rather than only after
        // inflation.
        if(convertView==null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.diary_adapter,null);
        }

        DiaryModel diaryModel = diaryList.get(position);
        final TextView day = (TextView) convertView.findViewById(R.id.day);
        TextView month = (TextView) convertView.findViewById(R.id.month);
        TextView content = (TextView) convertView.findViewById(R.id.diary_content);
        TextView address = (TextView) convertView.findViewById(R.id.address);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView update = (TextView) convertView.findViewById(R.id.update);

        // The shared calendar is read here for day, time and month before getMonthHeader overwrites
        // it further down.
        calendar.setTimeInMillis(diaryModel.time);
        day.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
        day.setTypeface(Typeface.createFromAsset(convertView.getContext().getAssets(), "font/HelveticaNeueLTPro-ThEx.otf"));

        StringBuffer sb = new StringBuffer();
        // Hours and minutes are zero-padded, e.g. 9:05 renders as "09:05", followed by the weather
        // when present.
        sb.append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" +String.format("%02d", calendar.get(Calendar.MINUTE)));
        if (!TextUtils.isEmpty(diaryModel.weather)){
            sb.append("   "+diaryModel.weather);
        }

        time.setText(sb.toString());

        // Calendar.MONTH is zero-based, hence the +1.
        month.setText((calendar.get(Calendar.MONTH)+1)+"月/"+getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
        content.setText(WriteDiaryPicHelper.pickContent(diaryModel.content).trim());

        // A font value of 0 means the system default; other values are 1-based, so font 3 selects
        // FontTool index 2.
        if(diaryModel.font==0){
            content.setTypeface(Typeface.DEFAULT);
        } else {
            content.setTypeface(FontTool.getFontFaceByIndex(diaryModel.font-1));
        }
        // The update marker is shown only for diaries not yet uploaded.
        if(diaryModel.hasUpLoaded){
            update.setVisibility(View.GONE);
        } else {
            update.setVisibility(View.VISIBLE);
        }

        List<String> urls = DataParser.pickPicList(diaryModel.content);
        ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
        ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
        ImageView img3 = (ImageView) convertView.findViewById(R.id.img3);

        // getDio does not ask the loader to reset views, so visibility and drawables are reset
        // here to keep a recycled row from showing another diary's pictures.
        img1.setVisibility(View.VISIBLE);
        img2.setVisibility(View.VISIBLE);
        img3.setVisibility(View.VISIBLE);

        img1.setImageDrawable(null);
        img2.setImageDrawable(null);
        img3.setImageDrawable(null);

        LinearLayout imgLayOut = (LinearLayout) convertView.findViewById(R.id.imgLayout);
        // Height goes back to 90dp each time because a recycled row may still carry the 120dp set
        // for a single picture.
        imgLayOut.getLayoutParams().height = DisplayUtil.dip2px(90);
        if(urls.size()==0){
            imgLayOut.setVisibility(View.GONE);
        }else {
            // One picture shows only img1 at 120dp; two pictures show img1 and img2 at 90dp; three
            // or more show the first three at 90dp and ignore the rest.
            if(urls.size()<3){
                imgLayOut.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urls.get(0), img1, getDio());
                img2.setVisibility(View.GONE);
                if(urls.size()==2){
                    ImageLoader.getInstance().displayImage(urls.get(1), img2, getDio());
                    img2.setVisibility(View.VISIBLE);
                }else {
                    imgLayOut.getLayoutParams().height = DisplayUtil.dip2px(120);
                }
                img3.setVisibility(View.GONE);
            }else {
                imgLayOut.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urls.get(0), img1, getDio());
                ImageLoader.getInstance().displayImage(urls.get(1), img2, getDio());
                ImageLoader.getInstance().displayImage(urls.get(2), img3, getDio());
            }
        }

        if (TextUtils.isEmpty(diaryModel.address)){
            address.setVisibility(View.GONE);
        }else {
            address.setVisibility(View.VISIBLE);
            address.setText(diaryModel.address);
        }


        // Hidden by default; shown below only when getMonthHeader returns a label.
        convertView.findViewById(R.id.month_layout).setVisibility(View.GONE);

        // This must stay after all the calendar reads above, because getMonthHeader moves the shared
        // calendar to other diaries.
        String str = getMonthHeader(position);
        if (!TextUtils.isEmpty(str)){
            convertView.findViewById(R.id.month_layout).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.month_text)).setText(str);
        }


        if (diaryModel.category==null){
            convertView.findViewById(R.id.category_layout).setVisibility(View.GONE);
        }else {
            convertView.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.category)).setText(diaryModel.category.name);
        }



        return convertView;
    }

    /**
     * Returns a label of year, month and diary count when the diary at position falls in a
     * different month from the one above it, else null; position 0 never gets one. Folding year
     * and month into year*12+month makes the same month of different years compare as different.
     */
    private String  getMonthHeader(int position){

        if (position>0){
            DiaryModel obj1 = getItem(position);
            DiaryModel obj2 = getItem(position -1);
            calendar.setTimeInMillis(obj1.time);
            int month1 =  calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(obj2.time);
            int month2 =  calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);

            if (month1- month2 != 0 ){

                // queryDiaryCount moves the shared calendar to the start of the next month, so it
                // is set back to obj1's time before the label is built.
                int count  = queryDiaryCount(obj1);
                calendar.setTimeInMillis(obj1.time);
                return calendar.get(Calendar.YEAR) +"年"+(calendar.get(Calendar.MONTH)+1)+"月(共"+count+"篇)";
            }
        }
        return null;

    }
    /**
     * 获取图片Options
     */
    public static DisplayImageOptions getDio() {
        // Each call builds a new options object; images are cached in memory and on disk and
        // decoded as ARGB_8888.
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }


    public void refresh(){
        init();
    }

    /**
     * Appends the next page while fewer diaries are loaded than the database holds for the same
     * filter; e.g. with 10 loaded and 25 matching, the offset-10 query adds rows 11 to 20 and a
     * later call adds 21 to 25.
     */
    public void nextPage(){

        try{
            QueryBuilder qb = CommDao.queryWhere(DiaryModel.class);// 查询数据

            Where where = qb.where();

            where.eq("delete",0);

            DiaryCategoryModel account = DiaryCategoryManagerCenter
                    .getCurrentAccount();

            if (account != null) {
                where.and().eq("category",
                        account);
            }

            // Stops once every matching diary is loaded, so repeated calls add nothing.
            if(diaryList.size()>=qb.countOf()){
                return;
            }

            qb = CommDao.queryWhere(DiaryModel.class);// 查询数据

            account = DiaryCategoryManagerCenter
                    .getCurrentAccount();

            where = qb.where();

            where.eq("delete",0);

            if (account != null) {
                where.and().eq("category",
                        account);
            }

            List<DiaryModel>   diaryAddList = qb.orderBy("time", false).limit(10).offset(diaryList.size()).query();//分页查询

            diaryList.addAll(diaryAddList);
            notifyDataSetChanged();

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Adapter change notifications must happen on the main thread, so the refresh is posted there.
     */
    @Override
    public void onDownloadComplete(DownLoadUtils utils, Object obj) {
        //图片加载完成
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadError(DownLoadUtils utils, Exception e) {

    }


    /**
     * 该月日志数量
     */
    public int queryDiaryCount(DiaryModel obj) {

        // Uses the shared calendar itself, leaving it at the start of the following month; callers
        // must set it again before reading.
        Calendar dateAndTime = calendar;
        int count =  0;
        try{
            dateAndTime.setTimeInMillis(obj.time);
            int year = dateAndTime.get(Calendar.YEAR);
            int month = dateAndTime.get(Calendar.MONTH);
            int day = dateAndTime.get(Calendar.DAY_OF_MONTH);
            //设置日期的时间为0点
            dateAndTime.set(year, month, 1, 0, 0, 0);
            dateAndTime.set(Calendar.MILLISECOND, 0);
            long start = dateAndTime.getTimeInMillis();

            // month + 1 past December rolls into January of the next year because Calendar is
            // lenient by default; the query then uses end - 1 because between includes both ends.
            dateAndTime.set(year, month + 1, 1, 0, 0, 0);
            dateAndTime.set(Calendar.MILLISECOND, 0);
            long end = dateAndTime.getTimeInMillis();

            // Counts the diaries the list shows: undeleted, and of the current category when
            // one is set.
            Where where = CommDao.queryWhere(DiaryModel.class)
                    .where().between("time",start, end-1).and().eq("delete",0);
            DiaryCategoryModel account = DiaryCategoryManagerCenter.getCurrentAccount();
            if (account != null) {
                where.and().eq("category", account);
            }
            count = (int) where.countOf();

        }catch (Exception e)
        {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

    /**
     * Calendar days from the newest loaded diary to now: 0 if it was written today, 1 if
     * yesterday; -1 when the list is empty.
     */
    public int getIntervalDay() {
        int day = -1;
        if (getCount()>0){
            long time = System.currentTimeMillis();

            long lastTime  = getItem(0).time;

            day  = calcDayOffset(lastTime,time);

        }

        return day;
    }


    /**
     * Counts consecutive calendar days going back from position: each step compares an item with
     * the older one after it, a gap of 1 day adds one, a gap of 0 (same day) adds nothing, and any
     * other gap stops. E.g. items on days 10, 9, 9, 7 from position 0 with days 0 give 1, then 1,
     * then stop at the gap of 2. Only loaded items are scanned.
     */
    public int getContinuousDays(int position,int days) {

        // no diary at this position: nothing left to count
        if (getCount()<=position){
            return days;
        }

        long time = 0;

        if (getCount()>position){
            time =  getItem(position).time;
            position++;
        }

        // Past the last loaded item the older time is 0, whose day gap from a present-day time is
        // far more than 1, so the count ends there.
        long lastTime  = getCount()>position?getItem(position).time:0;

        int day  = calcDayOffset(lastTime, time);

        if (day == 1 || day == 0){
            int newDays = day==1?days+1:days;
            return  getContinuousDays(position,newDays);
        }
        return days;
    }

    /** * 获取两个日期相差的天数
     */
    public static int calcDayOffset(long time1,long time2){
        // Counts calendar days, not 24-hour spans: 23:59 and 00:01 the next day give 1.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time1);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time2);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        int day2 = cal1.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);
        int year2 = cal1.get(Calendar.YEAR);
        // Adds the length of each whole year from year1 up to year2 using the Gregorian leap rule;
        // e.g. from day 365 of a 365-day year to day 1 of the next: 365 + (1 - 365) = 1.
        if(year1!=year2){ //不同年
            int timeDistance = 0;
            for(int i=year1;i<year2;i++){
                if(i%4==0 && i%100!=0 || i%400==0){ //闰年
                    timeDistance += 366;
                }else{ //不是闰年
                    timeDistance += 365;
                }
            }
            return timeDistance + (day2-day1);
        }else{ //同年
            return day2-day1;
        }
    }

    public static String getDayOfWeek(int dayOfWeek) {
        // Any value outside SUNDAY to SATURDAY keeps this fallback label.
        String week = "周末";
        if (dayOfWeek == Calendar.SUNDAY) {
            week = "周日";
        } else if (dayOfWeek == Calendar.MONDAY) {
            week = "周一";
        } else if (dayOfWeek == Calendar.TUESDAY) {
            week = "周二";
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            week = "周三";
        } else if (dayOfWeek == Calendar.THURSDAY) {
            week = "周四";
        } else if (dayOfWeek == Calendar.FRIDAY) {
            week = "周五";
        } else if (dayOfWeek == Calendar.SATURDAY) {
            week = "周六";
        }
        return week;
    }
}
