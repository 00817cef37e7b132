/*
 * Lets the user write or edit one diary entry. It takes a DiaryModel from the "diary" extra or
 * builds a new one, then lets the user edit its text, insert cropped pictures and pick a date,
 * time and category. On save it stores the entry through CommDao and returns it to the caller.
 * onCreate prepares the model before initHolder, initData and bindListener run, in that order,
 * because the later two use the views found by initHolder. When the entry has no address, a
 * location client fills the address and then, through a background HTTP call, the weather. The
 * size and colour are kept on save, the font on every exit, and a new entry's unsaved text on
 * exit, all under the DIARY_LAST_* keys, and the next opening reads them back.
 */
package com.beldenia.diary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.anim.ViewExpandAnimation;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.umeng.analytics.MobclickAgent;
import com.beldenia.diary.activity.category.ChooseCategoryActivity;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.quavatra.base.util.DisplayUtil;
import com.beldenia.diary.utils.FontTool;
import com.beldenia.diary.utils.weather.WeatherManager;
import com.beldenia.diary.view.ScrollEditText;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.beldenia.diary.view.datepicker.UITimePicker;
import com.beldenia.topic.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Passes itself as the last argument of WriteDiaryPicHelper.parseText, and onDownloadComplete
 * re-parses whichever text view is showing.
 */
public class WriteDiaryActivity extends BaseSwipeBackActivity implements OnDownloadListener {
    /**
     * Keys for values kept between openings of this screen: the unsaved text of a new entry and
     * the last used text size, colour and font.
     */
    private static final String DIARY_LAST_CONTENT = "DIARY_LAST_CONTENT";
    private static final String DIARY_LAST_SKIN = "DIARY_LAST_SKIN";
    private static final String DIARY_LAST_TEXT_SIZE = "DIARY_LAST_TEXT_SIZE";
    private static final String DIARY_LAST_TEXT_COLOR = "DIARY_LAST_TEXT_COLOR";
    private static final String DIARY_LAST_FONT = "DIARY_LAST_FONT";
    private ImageView imgBack;
    private TextView text_weather;

    private TextView text_location;
    private TextView tvEdit;
    private TextView tvSaveContent;
    private ScrollEditText etSaveContent;
    private DiaryModel diary;
    private RelativeLayout bottom_layout;
    private RelativeLayout bottom_content;
    private RelativeLayout content_layout;
    private RelativeLayout layoutCategory;

    private TextView category;
    /**
     * Read by finish: while false, a new entry's text is stored as a draft on exit.
     */
    private boolean save = false;
    private InputMethodManager imm;

    private MyClickListener listener = new MyClickListener();
    private ImageView imgBtn;

    private TextView tv_calendar;

    /**
     * Both pickers are created on the first calendar tap and reused on later taps.
     */
    private UIDatePicker datePicker;

    private UITimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_diary);
        // An existing entry arrives whole in the extras. A textColor of 0 counts as unset and is
        // replaced by a fixed opaque colour.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("diary") != null) {
            diary = (DiaryModel) getIntent().getExtras().get("diary");
            if (diary.textColor == 0) {
                diary.textColor = 0xFF767676;
            }
        } else {
            diary = new DiaryModel();
            // _date must hold at least three dash-separated numbers, year-month-day. The Date
            // constructor takes the year minus 1900 and a 0-based month, so "Y-M-D" becomes local
            // midnight of day D of month M.
            String _date = getIntent().getStringExtra("_date");
            if (!TextUtils.isEmpty(_date)) {
                String[] s = _date.split("-");
                int _year = Integer.parseInt(s[0]);
                int _month = Integer.parseInt(s[1]);
                int _day = Integer.parseInt(s[2]);
                Date date = new Date(_year - 1900, _month - 1, _day);
                diary.time = date.getTime();
            }

            // A new entry inherits the last stored size, colour and font. Any key with an empty
            // value leaves the model's own default in place.
            String tsize = RhythmUtil.getValue(DIARY_LAST_TEXT_SIZE);
            String tcolor = RhythmUtil.getValue(DIARY_LAST_TEXT_COLOR);
            String tfont = RhythmUtil.getValue(DIARY_LAST_FONT);
            if (!TextUtils.isEmpty(tsize)) {
                diary.textSize = Integer.parseInt(tsize);
            }
            if (!TextUtils.isEmpty(tcolor)) {
                diary.textColor = Integer.parseInt(tcolor);
            }
            if (!TextUtils.isEmpty(tfont)) {
                diary.font = Integer.parseInt(tfont);
            }

            diary.category = DiaryCategoryManagerCenter.getCurrentAccount();
        }

        // initHolder must come first because initData and bindListener dereference the views it
        // finds.
        initHolder();
        initData();
        bindListener();

        mLocationClient = new LocationClient(getApplicationContext());         //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(1000);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果
        option.setIgnoreKillProcess(false);//stop的时候杀死定位进程
        option.SetIgnoreCacheException(false);//收集CRASH信息
        option.setEnableSimulateGps(false);//过滤GPS仿真结果
        mLocationClient.setLocOption(option);
        // Location is requested only when the diary has no address. With a 1000 ms scan span the
        // listener keeps firing until a city arrives and stop() is called. finish() and onDestroy
        // also stop it.
        if (TextUtils.isEmpty(diary.address)) {
            mLocationClient.start();
            text_location.setText("正在获取地址");
        } else {
            text_location.setText(diary.address);
        }

        if (!TextUtils.isEmpty(diary.weather)) {
            text_weather.setText(diary.weather);
        }

        // A null category is shown under a fixed default notebook label rather than left blank.
        if (diary.category == null) {
            category.setText("默认日记本");
        } else {
            category.setText(diary.category.name);
        }
    }

    /**
     * Caches every view used later. The location text starts disabled, and the listener enables it
     * only when a lookup ends with an empty address.
     */
    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tv_calendar = (TextView) findViewById(R.id.tv_calendar);
        text_location = (TextView) findViewById(R.id.text_location);
        text_location.setEnabled(false);
        text_weather = (TextView) findViewById(R.id.text_weather);

        category = (TextView) findViewById(R.id.category);

        tvEdit = (TextView) findViewById(R.id.tvEdit);
        tvSaveContent = (TextView) findViewById(R.id.tvSaveContent);
        etSaveContent = (ScrollEditText) findViewById(R.id.etSaveContent);
        tvSaveContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
        bottom_content = (RelativeLayout) findViewById(R.id.bottom_content);

        etSaveContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, diary.textSize);
        imgBtn = (ImageView) findViewById(R.id.btn1);
        content_layout = (RelativeLayout) findViewById(R.id.content_layout);
        layoutCategory = (RelativeLayout) findViewById(R.id.layoutCategory);
        layoutCategory.setBackgroundDrawable(SelectorHelp.newSeletor(0xffffffff, 0xFFF0F0F0));

    }

    /**
     * Always opens in edit mode, with the editor visible, the read-only text view gone and the
     * save button tagged "1". The editor is then filled and styled from the model.
     */
    private void initData() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        tvEdit.setTag("0");
        Date d = new Date(diary.time);
        tv_calendar.setText(sdfDate.format(d));
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(diary.time);
        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
        etSaveContent.setVisibility(View.VISIBLE);
        tvSaveContent.setVisibility(View.GONE);
        etSaveContent.requestFocus();
        tvEdit.setTag("1");
        tvEdit.setText("保存");
        // The draft is read and cleared at once, so it is offered on one opening only. A non-empty
        // diary.content replaces it, which means an existing entry never shows the draft.
        String content = RhythmUtil.getValue(DIARY_LAST_CONTENT);

        RhythmUtil.saveValue(DIARY_LAST_CONTENT, "");

        if (!TextUtils.isEmpty(diary.content)) {
            content = diary.content;
        }

        // parseText fills the editor from the chosen text, including any picture tags.
        WriteDiaryPicHelper.parseText(etSaveContent, content, true, this);

        // Puts the cursor after the last character so typing continues at the end.
        etSaveContent.setSelection(etSaveContent.getText().length());
        etSaveContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, diary.textSize);
        tvSaveContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, diary.textSize);
        etSaveContent.setTextColor(diary.textColor);
        tvSaveContent.setTextColor(diary.textColor);
        refreshDiaryFont();
    }


    /**
     * The picture button goes to bottomClickListener. Every other tappable view shares
     * MyClickListener, which tells them apart by identity.
     */
    private void bindListener() {
        imgBack.setOnClickListener(listener);
        tvEdit.setOnClickListener(listener);
        content_layout.setOnClickListener(listener);
        etSaveContent.setOnClickListener(listener);
        imgBtn.setOnClickListener(bottomClickListener);
        tv_calendar.setOnClickListener(listener);
        layoutCategory.setOnClickListener(listener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page session, which onPause closes.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * A screen destroyed without finish (e.g. on rotation) stops the location client too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocationClient.stop();
    }

    /**
     * The location client is stopped on every exit, whether or not the entry was saved. The
     * current font is kept for the next new entry even when nothing was saved.
     */
    public void finish() {
        super.finish();
        mLocationClient.stop();
        RhythmUtil.saveValue(DIARY_LAST_FONT, diary.font + "");
        // 如果没有保存且是新日记, 缓存当前内容
        if (!save & diary._id == 0) {
            RhythmUtil.saveValue(DIARY_LAST_CONTENT, etSaveContent.getText().toString());
        }
    }

    /**
     * Dispatches by comparing the clicked view with the cached fields. A view matching no branch
     * is ignored.
     */
    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                imm.hideSoftInputFromWindow(etSaveContent.getWindowToken(), 0);
                onBackPressed();
            } else if (v == tvEdit) {
                imm.hideSoftInputFromWindow(etSaveContent.getWindowToken(), 0);
                // An entry that still has no time when saved is stamped with the current time.
                if (diary.time == 0) {
                    diary.time = System.currentTimeMillis();
                }
                diary.content = etSaveContent.getText().toString();
                diary.hasUpLoaded = false;
                // Empty text is refused with a toast: nothing is stored, no result is set and the
                // screen stays open.
                if (!TextUtils.isEmpty(diary.content)) {
                    try {
                        RhythmUtil.saveValue(DIARY_LAST_TEXT_SIZE, diary.textSize + "");
                        RhythmUtil.saveValue(DIARY_LAST_TEXT_COLOR, diary.textColor + "");

                        diary.hasUpLoaded = false;
                        save = true;
                        HashMap<String, Object> condition = new HashMap<String, Object>();
                        // The row is matched on _id. For a new entry this is 0, the same value
                        // finish uses to recognise a new entry.
                        condition.put("_id", diary._id);
                        CommDao.createOrUpdateModel(diary, condition);

                        Intent intent = new Intent();
                        intent.putExtra("diary", diary);
                        // The caller receives the saved model under "diary".
                        setResult(RESULT_OK, intent);
                        // Leaving by onBackPressed lets finish run, and since save is true by
                        // then, no draft is kept.
                        WriteDiaryActivity.this.onBackPressed();
                    } catch (Exception err) {
                        err.printStackTrace();
                        // Not saved after all: the text stays, and leaving keeps it as a draft.
                        save = false;
                        ToastTool.showToast("保存失败");
                    }
                } else {
                    ToastTool.showToast("还没有记录内容");
                }
            } else if (v == tv_calendar) {
                // The date picker is shown first, and its selection opens the time picker.
                // diary.time changes only when the time picker reports a selection.
                if (datePicker == null) {
                    datePicker = new UIDatePicker(WriteDiaryActivity.this);
                    datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                        @Override
                        public void onSelect(View pickerView, int position) {
                            if (timePicker == null) {
                                timePicker = new UITimePicker(WriteDiaryActivity.this);
                                timePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                                    @Override
                                    public void onSelect(View pickerView, int position) {
                                        int _year = Integer.parseInt(datePicker.getYear());
                                        int _month = Integer.parseInt(datePicker.getMonth());
                                        int _day = Integer.parseInt(datePicker.getDay());

                                        int _hour = Integer.parseInt(timePicker.getHour());
                                        int _minute = Integer.parseInt(timePicker.getMinute());
                                        // The picker texts are parsed as numbers. A year Y, month
                                        // M, day D, hour H and minute m become local time H:m on
                                        // day D, with month M-1 and year Y-1900, because of the
                                        // Date constructor's offsets.
                                        Date date = new Date(_year - 1900, _month - 1, _day, _hour, _minute);
                                        diary.time = date.getTime();
                                        tv_calendar.setText(sdfDate.format(date));
                                    }
                                });
                            }
                            timePicker.show();
                        }
                    });
                }

                datePicker.show();
            } else if (v == content_layout || v == etSaveContent) {
                // The bottom panel is animated only when it is taller than 190 dp.
                // ViewExpandAnimation receives that height and three times it, so at a density of
                // 2 it gets 380 px and 1140 px.
                int collapsedHeight = DisplayUtil.dip2px(190);
                ViewGroup.LayoutParams p = bottom_layout.getLayoutParams();
                if (p.height > collapsedHeight) {
                    ViewExpandAnimation va = new ViewExpandAnimation(bottom_layout, collapsedHeight, collapsedHeight * 3);
                    bottom_layout.startAnimation(va);
                }
            } else if (v == layoutCategory) {
                Intent intent = new Intent(WriteDiaryActivity.this, ChooseCategoryActivity.class);
                startActivityForResult(intent, 10000);
            }
        }
    }

    /**
     * Month and day without leading zeros and without a year. The same format is used when the
     * screen opens and after each date and time pick.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("M月d日");

    /**
     * Created in onCreate, so it is null until then. finish and onDestroy both call stop on it.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // An empty city leaves the client running, so the next scan reports again, and only
            // the failure texts are shown meanwhile.
            String city = location.getCity();
            if (TextUtils.isEmpty(city)) {
                text_location.setText("获取地址失败(请检查网络是否通畅)");
                text_weather.setText("获取天气失败");
            } else {
                String newCity = city;
                // A single trailing city or province suffix character is dropped, so a
                // three-character name ending in either becomes two characters.
                if (city.endsWith("市") || city.endsWith("省")) {
                    newCity = city.substring(0, city.length() - 1);
                }
                // The address is the trimmed city followed directly by district and street, with
                // no separators.
                diary.address = newCity + location.getAddress().district + location.getAddress().street;
                // The client is stopped as soon as a city arrives, so the location is taken once
                // per opening.
                mLocationClient.stop();
                if (TextUtils.isEmpty(diary.address)) {
                    text_location.setText("未获取到地址(请查看是否开放权限)");
                    text_location.setEnabled(true);
                } else {
                    text_location.setText(diary.address);
                }

                // Weather is fetched only when the entry has none, so an edited entry keeps its
                // stored weather. The fetch uses the untrimmed city.
                if (TextUtils.isEmpty(diary.weather)) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The HTTP call runs on the thread pool to keep the UI thread free.
                            // The model is updated there, and only the TextView change is posted
                            // back to the UI thread.
                            final String weather = WeatherManager.getWeatherByHttp(location.getCity());
                            diary.weather = weather;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    text_weather.setText(weather);
                                }
                            });
                        }
                    });
                }
            }
        }

        public void onConnectHotSpotMessage(String s, int i) {
        }
    };

    private OnClickListener bottomClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden first so the picker opened by openPic is not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tvEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (v == imgBtn) {
                WriteDiaryPicHelper.openPic(WriteDiaryActivity.this);
            } else if (v == text_location) {

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result of any request returns at once, so super.onActivityResult is not
        // reached in that case.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Requests 1, 0 and 3 all lead to startPhotoZoom: request 1 with
            // WriteDiaryPicHelper.imageUri, and requests 0 and 3 with the Uri returned in data.
            // The zoom result then comes back as request 2.
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    WriteDiaryPicHelper.startPhotoZoom(this, WriteDiaryPicHelper.imageUri);
                }
                break;
            case 0:
            case 3:
                if (resultCode != RESULT_CANCELED) {
                    WriteDiaryPicHelper.startPhotoZoom(this, data.getData());
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap = null;
                    try {
                        // The bitmap is loaded from WriteDiaryPicHelper.outputUri. Any failure
                        // shows a toast and leaves the text unchanged.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), WriteDiaryPicHelper.outputUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastTool.showToast("错误：" + e.getMessage());
                        return;
                    }
                    // The picture is written to a file, and a null path means the write failed.
                    // The file path goes into the tag below.
                    String filePath = WriteDiaryPicHelper.saveBitmap(bitmap);
                    if (filePath == null) {
                        ToastTool.showToast("图片保存失败");
                        return;
                    }

                    // getSelectionStart is -1 when there is no selection, and it equals the text
                    // length when the cursor is at the end.
                    int cuIndex = etSaveContent.getSelectionStart();

                    ImageSpan imgSpan = WriteDiaryPicHelper.getFitScreenSpanFromFile(this, filePath);
                    boolean endWithEnter = etSaveContent.getText().toString().endsWith("\n");
                    String img = "<img src=\"" + ("file://" + filePath) + "\"/>";
                    SpannableString spannableString = new SpannableString(img);
                    spannableString.setSpan(imgSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Editable editable = etSaveContent.getEditableText();
                    // With the cursor at the end of text of length L that lacks a trailing
                    // newline, "\n\n" goes in at L and the cursor moves to L+2. The tag is then
                    // appended at L+2, and the closing newline lands at L+2 plus the tag length,
                    // which is the new end.
                    if (cuIndex < 0 || cuIndex >= editable.length()) {
                        if (!endWithEnter) {
                            editable.insert(editable.toString().length(), "\n\n");
                            ++cuIndex;
                            ++cuIndex;
                        }
                        editable.append(spannableString);
                    } else {
                        // In the middle of "ab" with the cursor at 1, the result is "a", two
                        // newlines, the tag, a newline and then "b". The cursor moves by 2 so the
                        // tag follows the inserted breaks.
                        if (!endWithEnter) {
                            editable.insert(cuIndex, "\n\n");
                            ++cuIndex;
                            ++cuIndex;
                        }
                        editable.insert(cuIndex, spannableString);
                    }
                    // A newline always follows the tag, so text typed after it starts on its own
                    // line.
                    editable.insert(cuIndex + spannableString.length(), "\n");
                }
                break;

            case 10000:
                // The category screen was opened with request 10000. A result without a "category"
                // extra leaves the current category unchanged.
                if (data != null && data.getSerializableExtra("category") != null) {
                    diary.category = (DiaryCategoryModel) data.getSerializableExtra("category");
                    this.category.setText(diary.category.name);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDownloadComplete(DownLoadUtils utils, Object ret) {
        // The download callback may not arrive on the UI thread, so the re-parse is posted there.
        // The text is re-parsed from its own current string.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (etSaveContent.getVisibility() == View.VISIBLE) {
                    WriteDiaryPicHelper.parseText(etSaveContent, etSaveContent.getText().toString(), true, WriteDiaryActivity.this);
                } else {
                    WriteDiaryPicHelper.parseText(tvSaveContent, tvSaveContent.getText().toString(), true, WriteDiaryActivity.this);
                }
            }
        });
    }

    @Override
    public void onDownloadError(DownLoadUtils utils, Exception e) {

    }

    /**
     * A font of 0 means the system default, and any other value n selects FontTool index n-1, so a
     * font of 2 uses index 1. If loading throws, the error is logged and both views keep their
     * previous typeface.
     */
    public void refreshDiaryFont() {
        try {
            if (diary.font == 0) {
                tvSaveContent.setTypeface(Typeface.DEFAULT);
                etSaveContent.setTypeface(Typeface.DEFAULT);
            } else {
                tvSaveContent.setTypeface(FontTool.getFontFaceByIndex(diary.font - 1));
                etSaveContent.setTypeface(FontTool.getFontFaceByIndex(diary.font - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
