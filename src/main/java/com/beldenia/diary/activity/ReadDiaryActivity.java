/*
 * Shows one diary from the intent's "diary" extra: its content with inline images, its day,
 * weekday, year, month and time, plus address and weather rows shown only when set.
 * TextTool.getSpannableString turns the content into text with clickable image spans. Tapping an
 * image opens a full-screen dialog whose MyScrollLayout pages through every image, with a page
 * counter, a back button and a save button. setContentText rebuilds both the text and that dialog;
 * it is called again when the dialog closes and when a download completes while the dialog is
 * hidden. Editing opens WriteDiaryActivity; an OK result replaces the shown diary and passes
 * RESULT_OK back to the caller.
 */
package com.beldenia.diary.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;
import com.beldenia.diary.activity.ui.clickimagespan.ClickableMovementMethod;
import com.beldenia.diary.adapter.DiaryAdapter;
import com.beldenia.diary.module.diary.DiaryModel;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.forum.tool.TextTool;
import com.beldenia.diary.view.MyScrollLayout;
import com.beldenia.topic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ReadDiaryActivity extends BaseSwipeBackActivity
        implements OnDownloadListener, View.OnClickListener {

    private ImageView share;
    private TextView tvSaveContent;
    private Button editBtn;
    private ImageView imgBack;
    private ImageView more;
    /**
     * The diary shown; replaced by the edited copy when editing returns OK.
     */
    private DiaryModel diary;

    /**
     * The dialog, picLayout, scroll and number are recreated by each initPicDialog call, and the
     * image click handler reads these fields when a tap happens, so it always uses the newest set.
     */
    private Dialog dialog;
    private RelativeLayout picLayout;
    private MyScrollLayout scroll;
    private TextView day;
    private TextView month;
    private TextView week;
    private TextView number;
    private RelativeLayout addresslayout;
    private TextView address;
    private RelativeLayout weatherlayout;
    private TextView weather;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_diary);

        // The launching intent must carry a "diary" extra; without extras this line throws.
        diary = (DiaryModel) this.getIntent().getExtras().get("diary");

        initHolder();
        initData();
        bindListener();

    }

    private void initHolder() {
        share = (ImageView) findViewById(R.id.share);
        tvSaveContent = (TextView) findViewById(R.id.tvSaveContent);
        editBtn = (Button) findViewById(R.id.edit_diary);
        imgBack = (ImageView) findViewById(R.id.imgBack);

        day = (TextView) findViewById(R.id.day);
        week = (TextView) findViewById(R.id.week);
        month = (TextView) findViewById(R.id.month);

        addresslayout = (RelativeLayout) findViewById(R.id.location_layout);
        address = (TextView) findViewById(R.id.address);
        weatherlayout = (RelativeLayout) findViewById(R.id.weather_layout);
        weather = (TextView) findViewById(R.id.text_weather);
    }

    private void initData() {
        // 给TextView设置滚动
        tvSaveContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        setContentText();
        // Sets the shared BaseApplication.calendar to the diary time, and every field below reads
        // from it.
        BaseApplication.calendar.setTimeInMillis(diary.time);
        day.setText(BaseApplication.calendar.get(Calendar.DAY_OF_MONTH) + "");
        // The weekday text comes from DiaryAdapter.getDayOfWeek given Calendar's DAY_OF_WEEK
        // value.
        week.setText(DiaryAdapter.getDayOfWeek(BaseApplication.calendar.get(Calendar.DAY_OF_WEEK)));
        // Builds year/month hour:minute with two-digit fields, e.g. MONTH 2 at 9:05 gives the year
        // followed by /03 09:05.
        StringBuffer buffer = new StringBuffer().append((BaseApplication.calendar.get(Calendar.YEAR) + "/"))
                .append(String.format("%02d", BaseApplication.calendar.get(Calendar.MONTH)+1)+ " ")
                .append(String.format("%02d", BaseApplication.calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", BaseApplication.calendar.get(Calendar.MINUTE)));
        month.setText(buffer.toString());

        // A null or empty address hides the whole address row; weather below works the same way.
        if (TextUtils.isEmpty(diary.address)){
            addresslayout.setVisibility(View.GONE);
        } else {
            addresslayout.setVisibility(View.VISIBLE);
            address.setText(diary.address);
        }

        if (TextUtils.isEmpty(diary.weather)){
            weatherlayout.setVisibility(View.GONE);
        } else {
            weatherlayout.setVisibility(View.VISIBLE);
            weather.setText(diary.weather);
        }

    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        share.setOnClickListener(this);
        editBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            // 返回键
            this.finish();
        } else if (v == share) {
            // This scroll is the page's ScrollView from the layout, not the picture pager field of
            // the same name; the whole diary page is rendered to a bitmap for sharing.
            ScrollView scroll = (ScrollView) this.findViewById(R.id.scroll);
            PopWindowsHelp.popShareImagePanel(scroll, getBitmapByView(scroll));

        } else if (v == editBtn){
            Intent intent = new Intent(ReadDiaryActivity.this, WriteDiaryActivity.class);
            intent.putExtra("diary", diary);
            // Request code 10002 is the one onActivityResult checks.
            startActivityForResult(intent, 10002);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from the editor updates the page; RESULT_OK is passed up so the caller
        // sees that the diary changed.
        if (requestCode == 10002 && resultCode == RESULT_OK) {

            setResult(RESULT_OK);
            // The editor must return the updated diary in its "diary" extra.
            diary = (DiaryModel) data.getExtras().get("diary");

            // Reruns the whole setup so every field shows the edited diary.
            initHolder();
            initData();
            bindListener();
        }
    }

    /**
     * Rebuilds the spannable content and a fresh picture dialog; called at startup, after the
     * dialog closes, and after downloads.
     */
    private void setContentText() {
        SpannableString spannable = TextTool.getSpannableString(tvSaveContent, CommonData.screenWidth, diary.content,
                new ClickableImageSpan.OnClickListener() {

                    @Override
                    public void onClick(int num) {
                        // The tapped image's index selects the page, e.g. the third of five images
                        // gives num 2, page 2 and the counter 3/5.
                        scroll.setScreen(num);
                        number.setText((scroll.getCurrentScreen() + 1) + "/"
                                + scroll.getChildCount());
                        dialog.show();
                        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
                        p.gravity = Gravity.BOTTOM;
                        p.width = WindowManager.LayoutParams.MATCH_PARENT;
                        p.height = WindowManager.LayoutParams.MATCH_PARENT;
                        // The window is made to fill the screen after show, and picLayout then
                        // becomes its content.
                        dialog.onWindowAttributesChanged(p);
                        dialog.setContentView(picLayout);
                    }
                }, this);
        tvSaveContent.setText(spannable);
        // 设置TextView可以点击图片
        tvSaveContent.setMovementMethod(ClickableMovementMethod.getInstance());
        initPicDialog(spannable);
    }

    // 初始化界面，这个对话框用来显示图片
    private void initPicDialog(SpannableString spannable) {
        // Dialog对话框，用来显示图片
        dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        // 图片Layout(相对布局)
        picLayout = new RelativeLayout(this);

        // 图片展示Layout(滚动布局)
        scroll = new MyScrollLayout(this);
        picLayout.addView(scroll);
        scroll.setBackgroundColor(Color.BLACK);

        // 保存键
        TextView save = new TextView(this);
        save.setText("保存");
        save.setTextColor(Color.WHITE);
        save.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // 10 dp of horizontal padding and a third of that vertically, e.g. 30 px at density 3
        // gives 10 px top and bottom.
        int padding = DisplayUtil.dip2px(10);
        save.setPadding(padding, padding / 3, padding, padding / 3);
        save.setBackgroundResource(R.drawable.bg_gray_corner_solid);
        RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The save button sits at the bottom right, 20 dp in from both edges.
        saveParams.setMargins(0, 0, padding * 2, padding * 2);
        picLayout.addView(save, saveParams);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the spans back from the text currently shown; the pager was filled from
                // that same text in span order, so the current page index picks the matching
                // image.
                SpannableString span = (SpannableString) tvSaveContent.getText();
                ClickableImageSpan[] spans = span.getSpans(0, span.length(), ClickableImageSpan.class);
                // A failed save returns null and is told as such.
                String path = saveCroppedImage((BitmapDrawable)spans[scroll.getCurrentScreen()].getDrawable(), System.currentTimeMillis()+".png");
                ToastTool.showToast(path == null ? "图片保存失败" : "图片已经保存至："+ path);
            }
        });
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.back);
        // A 30 dp square back button, 20 dp in from the top left corner.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(30), DisplayUtil.dip2px(30));
        backParams.setMargins(padding * 2, padding * 2, 0, 0);
        picLayout.addView(back, backParams);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 让对话框消失
                dialog.dismiss();
            }
        });

        // 数字
        number = new TextView(this);
        number.setTextColor(Color.WHITE);
        number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        padding = DisplayUtil.dip2px(10);
        number.setPadding(padding, padding / 3, padding, padding / 3);
        number.setBackgroundResource(R.drawable.bg_gray_corner_solid);
        RelativeLayout.LayoutParams pageparams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        pageparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The page counter sits at the bottom left, mirroring the save button.
        pageparams.setMargins(padding * 2, 0, 0, padding * 2);
        picLayout.addView(number, pageparams);

        // 设置监听
        scroll.SetOnViewChangeListener(new MyScrollLayout.OnViewChangeListener() {
            @Override
            public void OnViewChange(int view) {
                // Page indexes start at 0, so page 0 of 4 shows 1/4.
                number.setText((view + 1) + "/" + scroll.getChildCount());
            }
        });

        // 当dialog dismiss的时候，重新设置TextView的Text，避免点击图片恢复不可点
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The rebuild also replaces the dialog and its pager with new ones.
                setContentText();
            }
        });

        // 把图片设置到scroll
        ClickableImageSpan[] spans = (spannable).getSpans(0, spannable.length(),
                ClickableImageSpan.class);
        // One page per image span, in text order; tapping any page closes the viewer.
        for (int i = 0; i < spans.length; i++) {
            ImageView image = getImageView(spans[i]);
            RelativeLayout layout = new RelativeLayout(this);
            layout.addView(image);
            scroll.addView(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 让对话框消失
                    dialog.dismiss();
                }
            });
        }
    }

    // 保存图片
    private String saveCroppedImage(BitmapDrawable bmp, String fileName) {
        // Makes the folder with any missing parents.
        File file = new File(TextTool.SAVE_PIC_PATH);
        if (!file.exists())
            file.mkdirs();
        Bitmap bitmap = bmp.getBitmap();
        // The folder path is joined to the name with no separator, so TextTool.SAVE_PIC_PATH must
        // end in one.
        file = new File(TextTool.SAVE_PIC_PATH + fileName);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Written as JPEG at quality 50; the finally block closes the stream even when
                // writing fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // Asks the media scanner to index the new file so gallery apps list it.
            final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException gives null, which the save button reports as a failure.
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds a full-size page image that keeps its aspect ratio and shows the span's drawable
     * object itself.
     */
    private ImageView getImageView(ImageSpan span) {
        ImageView image = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(span.getDrawable());
        return image;

    }

    @Override
    public void onDownloadComplete(DownLoadUtils utils, Object result) {
        // 让ui线程去执行，当图片被下载下来重新设置TextView的Text
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every finished download rebuilds the whole text and the picture viewer; while the
                // viewer is open that waits for its closing, which rebuilds them too.
                if (!dialog.isShowing()) {
                    setContentText();
                }
            }
        });

    }

    @Override
    public void onDownloadError(DownLoadUtils utils, Exception e) {

    }

    /**
     * Renders the whole scroll content, not just the visible part: the height is the sum of the
     * children's heights, e.g. one child 1080 px wide and 5000 px high gives a 1080x5000 ARGB_4444
     * bitmap of about 10.8 MB at 2 bytes per pixel. Each child is left with a white background so
     * that transparent areas come out white. A zero width or height makes createBitmap throw.
     */
    public static Bitmap getBitmapByView(ScrollView pScrollView) {
        int h = 0;
        Bitmap bitmap;
        for (int i = 0; i < pScrollView.getChildCount(); i++) {
            h += pScrollView.getChildAt(i).getHeight();
            pScrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
        }
        bitmap = Bitmap.createBitmap(pScrollView.getWidth(), h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        pScrollView.draw(canvas);
        return bitmap;
    }
}
