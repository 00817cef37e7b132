/*
 * Builds a stack of ten swipeable daily pages for today and the nine days before it, counted in
 * UTC+8, each pairing a picture with a text. A shared Calendar is stepped back one day per page by
 * formatDate. The yyyyMMdd tag it puts on each page's date view is the key that loadImage and the
 * click handlers use to find that page's .jpg and .txt under the album path. Page 0 uses today's
 * values stored through RhythmUtil, or fetches them with OneServer.download, while other pages
 * read files already on disk or fetch the day's archive with OneServer.downloadHistory. Network
 * work runs on ThreadPool, and views are updated back on the UI thread.
 */
package com.quavatra.bill.module.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.view.tabview.SlideBodyView;
import com.quavatra.bill.view.tabview.SlidePositionListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class OneActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private SlideBodyView body;
    private ImageView imgBack;
    private ImageView imgMenu;
    private ImageView imgNext;
    private ImageView imgDownload;
    private AnimationDrawable animationDrawable;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 for Sunday to 7 for
     * Saturday.
     */
    private String[] weeks = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is "JAN.".
     */
    private String[] months = {"JAN.", "FEB.", "MAR.", "APR.", "MAY.", "JUN.", "JUL.", "AUG.", "SEP.", "OCT.", "NOV.", "DEC."};
    /**
     * Shared cursor: each formatDate call reads its date and then moves it back one day, so the
     * order of addPager's calls decides which day each page shows.
     */
    private final Calendar calendar = Calendar.getInstance();
    private MyClickListener listener = new MyClickListener();
    /**
     * Index of the page now shown. It starts at 0 for today's page, and the share and save
     * handlers read it to find the current page.
     */
    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_one_test);
        MobclickAgent.onEvent(mContext, "OneActivity_onCreate");
        // Views are looked up first because initData inflates pages into body and starts imgNext's
        // animation, and the slide callback set up in bindListener stops the animation that
        // initData created.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        imgMenu = (ImageView) this.findViewById(R.id.imgMenu);
        imgNext = (ImageView) this.findViewById(R.id.imgNext);
        imgDownload = (ImageView) this.findViewById(R.id.imgDownload);
        body = (SlideBodyView) this.findViewById(R.id.body);
    }

    private void initData() {
        // The time zone is set before addPager, so every page's day, month and tag are computed in
        // UTC+8 rather than in the device's zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        addPager();
        imgNext.setImageResource(R.drawable.anim_one_next);
        // The cast holds because anim_one_next is an animation-list drawable; the same object is
        // stopped in slideToIndex.
        animationDrawable = (AnimationDrawable) imgNext.getDrawable();
        animationDrawable.start();
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
        imgDownload.setOnClickListener(listener);
        // Nothing is done for partial slide offsets; all the work is in slideToIndex.
        body.setSlidePositionListener(new SlidePositionListener() {
            @Override
            public void slideToPosition(float v) {

            }

            @Override
            public void slideToIndex(int index) {
                // Repeated reports for the page already shown are ignored. The first move away
                // hides the next arrow and stops its animation, and nothing in this class shows it
                // again.
                if (mIndex != index) {
                    imgNext.setVisibility(View.GONE);
                    animationDrawable.stop();
                    mIndex = index;

                    // Relies on the child order in view_one_item: 0 is the picture, 1 the text,
                    // and 2 the date view whose tag holds the yyyyMMdd key. Pages are reloaded on
                    // each visit, so a day whose files were missing when the pager was built is
                    // fetched again here.
                    TextView dateTextView = (TextView) ((RelativeLayout) body.getChildAt(index)).getChildAt(2);
                    TextView details = (TextView) ((RelativeLayout) body.getChildAt(index)).getChildAt(1);
                    ImageView holderImage = (ImageView) ((RelativeLayout) body.getChildAt(index)).getChildAt(0);
                    loadImage(holderImage, dateTextView, details, true);
                }
            }
        });
    }

    /**
     * Inflates ten pages in order. Because formatDate steps the calendar back after each read,
     * page i shows the day i days before today.
     */
    private void addPager() {
        for (int i = 0; i < 10; i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_one_item, null);
            final ImageView imgOneDetail = (ImageView) view.findViewById(R.id.imgOneDetail);
            TextView tvOneDetail = (TextView) view.findViewById(R.id.tvOneDetail);
            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            formatDate(tvDate);
            body.addView(view);

            // Today's page uses the stored today values rather than files named by date. When
            // either value is empty, they are cleared and today's archive is downloaded, which
            // stores them again; any result other than "0" leaves the page blank.
            if (i == 0) {
                String img_url = RhythmUtil.getTodayValue("img_url");
                String forward = RhythmUtil.getTodayValue("forward");
                if (TextUtils.isEmpty(img_url) || TextUtils.isEmpty(forward)) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            RhythmUtil.clearToday();
                            String result = OneServer.download(false);
                            if ("0".equals(result)) {
                                AppContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String img_url = RhythmUtil.getTodayValue("img_url");
                                        String forward = RhythmUtil.getTodayValue("forward");
                                        Glide.with(mContext).load(img_url).into(imgOneDetail);
                                        // This pattern removes literal backslash-n sequences (a
                                        // backslash followed by n) from the text, not real line
                                        // breaks.
                                        String replaceFeed = forward.trim().replaceAll("\\\\n", "");
                                        tvOneDetail.setText(replaceFeed);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    Glide.with(mContext).load(img_url).into(imgOneDetail);
                    // Stored text is shown as is, without the trim and backslash-n removal applied
                    // after a fresh download.
                    tvOneDetail.setText(forward);
                }
            } else {
                // Older pages are loaded from disk or fetched by date as soon as they are built,
                // not when they are first shown.
                loadImage(imgOneDetail, tvDate, tvOneDetail, false);
            }
        }
    }

    /**
     * When both the .jpg and the .txt for the tag's date exist, they are shown at once. If either
     * is missing, the whole archive for that date is fetched off the UI thread, and both files are
     * read from disk on the UI thread only when the result is "0".
     */
    private void loadImage(final ImageView img, final TextView dateTextView, final TextView textDetail, boolean needToShow) {
        // The tag is set by formatDate, so this must only be called with a date view that went
        // through it.
        final String tag = dateTextView.getTag().toString();
        final File txtFile = new File(CommonData.ALBUM_PATH + tag + ".txt");
        final File jpgFile = new File(CommonData.ALBUM_PATH + tag + ".jpg");

        if (txtFile.exists() && jpgFile.exists()) {
            Glide.with(mContext).load(new File(jpgFile.getAbsolutePath())).into(img);
            String text = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath()).trim();
            String replaceFeed = text.replaceAll("\\\\n", "");
            textDetail.setText(replaceFeed);
        } else {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String result = OneServer.downloadHistory(tag);
                    if ("0".equals(result)) {
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(mContext).load(new File(jpgFile.getAbsolutePath())).into(img);
                                String text = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath()).trim();
                                String replaceFeed = text.replaceAll("\\\\n", "");
                                textDetail.setText(replaceFeed);
                            }
                        });
                    }
                }
            });
        }
    }

    // Shows the calendar's current day, then steps it back one day for the next page
    private void formatDate(TextView textView) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, -1);

        // Seven nested big tags enlarge the day number. Below it, the month and weekday are joined
        // with no space: month index 0 and DAY_OF_WEEK 2 give "JAN.MONDAY".
        String date = "<big><big><big><big><big><big><big>"
                + day
                + "</big></big></big></big></big></big></big><br>"
                + months[month]
                + weeks[week - 1];

        textView.setText(Html.fromHtml(date));

        // Builds the yyyyMMdd key. Month is zero-based, so a zero is padded when the index is 8 or
        // less before the increment: index 8 gives "09" and index 9 gives "10". Day is padded
        // below 10: 9 gives "09" and 10 gives "10".
        String mDate = year + "" + ((month >= 9) ? "" : "0") + (++month) + "" + ((day > 9) ? "" : "0") + day;
        textView.setTag(mDate);
    }

    /**
     * Handles the back, share and save buttons; share and save both act on the page at mIndex.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View view) {
            if (view == imgBack) {
                OneActivity.this.onBackPressed();

            } else if (view == imgMenu) {
                // Share: the current page view is captured as a bitmap, saved under share_img with
                // the page's date key on a pool thread if that file is absent, and shown in the
                // share panel. The writer thread and the panel each get their own immutable copy
                // rather than the same bitmap.
                final TextView date = (TextView) ((RelativeLayout) body.getChildAt(mIndex)).getChildAt(2);
                final String share_img = CommonData.ALBUM_PATH + "share_img/" + "share_img" + date.getTag().toString() + ".png";
                final Bitmap shareBitmap = DisplayUtil.myShot(body.getChildAt(mIndex));
                File file = new File(share_img);
                if (!file.exists()) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            DisplayUtil.writeBitmap(CommonData.ALBUM_PATH + "share_img/", "share_img" + date.getTag().toString() + ".png",
                                    shareBitmap.copy(shareBitmap.getConfig(), false));
                        }
                    });
                }
                PopWindowsHelp.popShareImagePanel(body, shareBitmap.copy(shareBitmap.getConfig(), false), 0, date.getTag().toString());

            } else if (view == imgDownload) {
                // Save downloads nothing. It reports the .jpg path when the page's picture is
                // already on disk and shows a failure toast otherwise.
                final TextView date = (TextView) ((RelativeLayout) body.getChildAt(mIndex)).getChildAt(2);
                File file = new File(CommonData.ALBUM_PATH + date.getTag().toString() + ".jpg");
                if (file.exists()) {
                    ToastTool.showToast("已保存至" + CommonData.ALBUM_PATH + date.getTag().toString() + ".jpg", Toast.LENGTH_LONG);
                } else {
                    ToastTool.showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
   }

    @Override
    protected void onResume() {
        super.onResume();
        // Session start and end are reported to the analytics agent in step with the activity
        // lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
