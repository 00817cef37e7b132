/*
 * Shows a paged reading feed with today's date and a city-and-weather line. The constructor
 * inflates the layout and tints it, but paging only starts once initView builds a ReadAdapter and
 * asks ReadServer for 10 items after the adapter's last date. Each time the last page is selected,
 * the next batch is requested. A location client reports every second until a result carries a
 * city. It then stops, and the weather for that city is fetched on ThreadPool and posted to the UI
 * thread. resetSpaceHeight only moves the pager's bottom margin.
 */
package com.beldenia.read;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ThreadPool;
import com.beldenia.diary.utils.weather.WeatherManager;
import com.beldenia.read.adapter.ReadAdapter;
import com.beldenia.read.model.ReadModel;
import com.beldenia.read.network.ReadServer;
import com.beldenia.topic.R;

import java.util.List;

public class ReadMainView extends LinearLayout {

    private ViewPager viewPager;

    private ReadAdapter adapter;

    public ReadMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_read, this);
        // The context is cast to Activity, so this view must be built with an Activity context, or
        // the constructor throws ClassCastException.
        BaseSwipeBackActivity.setColor((Activity)getContext(),this);
        initData();
        bindListener();
    }

    /**
     * Only the first call does any work, since it creates the adapter. Later calls find a non-null
     * adapter and skip the first page request and location setup.
     */
    public void initView(){
        if(adapter==null){
            viewPager = (ViewPager)findViewById(R.id.view_pager);
            viewPager.setAdapter(adapter = new ReadAdapter(viewPager,getContext()));
            // Reaching the last page asks for the next one.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position == adapter.getCount() - 1) {
                        requestNextPage();
                    }
                }
            });

            // Stays visible until the first response arrives, which hides it whether or not any
            // data came back.
            findViewById(R.id.loading).setVisibility(View.VISIBLE);

            // The adapter is still empty here, so getLastDate gives null and this request fetches
            // the first batch.
            requestNextPage();

            ((TextView)findViewById(R.id.day)).setText(BaseApplication.currentDay+"");
            ((TextView)findViewById(R.id.month)).setText(getMonthEng(BaseApplication.currentMonth)+BaseApplication.currentYear);

            initLocation();
        }
    }

    /**
     * Null until initLocation runs. The listener below uses it to stop location updates.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            final String cityTmp = location.getCity();
            // Results without a city are ignored, and the client keeps reporting at the 1000 ms
            // span. The first result with a city stops it, so the weather is fetched only once per
            // start.
            if(TextUtils.isEmpty(cityTmp)){
                return;
            }
            mLocationClient.stop();
            // getWeatherByHttp is a blocking network call, so it runs on ThreadPool, and only the
            // TextView update is posted back to the UI thread.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    final String weather = WeatherManager.getWeatherByHttp(location.getCity());
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String temp = cityTmp;
                            // One trailing 市 or 省 character is dropped before the weather is
                            // appended. For example, a three-character name ending in 市 shows its
                            // first two characters, then ".", then the weather text.
                            if(cityTmp.endsWith("市")||cityTmp.endsWith("省")){
                               temp = cityTmp.substring(0,cityTmp.length() - 1);
                            }
                            TextView textView = (TextView)ReadMainView.this.findViewById(R.id.address_weather);
                            textView.setText(temp+"."+weather);
                        }
                    });

                }
            });
        }

    };
    /**声明LocationClient类实例并配置定位参数*/
    private void initLocation() {
        // 声明LocationClient类
        mLocationClient = new LocationClient(getContext());
        // 注册监听函数
        mLocationClient.registerLocationListener(myListener);
        // 配置定位 SDK 参数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度（硬件定位优先）/低功耗（网络定位优先）/仅设备（仅GPS）
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(1000);//可选，默认0（1次性），设置发起定位请求的间隔，int类型，单位ms
        option.setIsNeedAddress(true);//可选，默认false，设置是否需要地址信息（城市、街道等）
        option.setOpenGps(true);//可选，默认false，设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果（能在BDLocation.getLocationDescribe里得到，如：”在石林小区附近“）
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果（能在BDLocation.getPOIList里得到）
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个SERVICE
        //调 用stop的时候销毁服务，使用时设置为 false
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否 收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，是否需要过滤 GPS仿真结果，默认需要
        // The options take effect because they are set before start; the listener was registered
        // above.
        mLocationClient.setLocOption(option);

        //开启定位
        mLocationClient.start();
    }


    /**
     * Asks for 10 items keyed by the createdAt of the last item already added. The callback may
     * arrive off the UI thread, so adapter changes are posted with runOnUiThread.
     */
    private void requestNextPage(){

        ReadServer.getReadList(10,adapter.getLastDate(), new IHttpCallback() {
            @Override
            public void onResponse(final Object obj) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows the no-data layout and leaves the pages as they are.
                        // This happens on any null response, including one for a later batch.
                        if(obj==null){
                            findViewById(R.id.layout_nodata).setVisibility(View.VISIBLE);
                            return;
                        }
                        List<ReadModel> list = (List<ReadModel>)obj;
                        // addList drops items of unknown type. notifyDataSetChanged is needed so
                        // the pager picks up the new getCount.
                        adapter.addList(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Looks up the pager itself, so it works before initView. The cast requires the pager's parent
     * to be a RelativeLayout. Only the bottom margin is set, to height pixels; the other margins
     * become 0.
     */
    public void resetSpaceHeight(int height){
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
        layoutParams.setMargins(0,0,0,height);
        viewPager.setLayoutParams(layoutParams);
    }
    private void initData() {
    }

    private void bindListener() {

    }

    /**
     * Takes a zero-based month index: 0 gives "Jan." and 10 gives "Nov.", while 11 or any other
     * value falls through to "Dec.". The caller appends the year directly after the dot with no
     * space.
     */
    private String getMonthEng(int month){
        switch (month){
            case 0:return "Jan.";
            case 1:return "Feb.";
            case 2:return "Mar.";
            case 3:return "Apr.";
            case 4:return "May.";
            case 5:return "Jun.";
            case 6:return "Jul.";
            case 7:return "Aug.";
            case 8:return "Sept.";
            case 9:return "Oct.";
            case 10:return "Nov.";
        }
        return "Dec.";
    }
}
