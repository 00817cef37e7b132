/*
 * Shows a horoscope detail view in a frame, with the title working as a drop-down that picks one
 * of six fortune periods. The chosen period index lives in the static STAR_SELECT_INDEX and is
 * saved through StarsUtil under "STAR_SELECT_INDEX". onCreate restores it, then calls initHolder,
 * initData and bindListener in that order, because initData uses the views that initHolder looks
 * up and ends by applying the restored index. On the first visit, when the RhythmUtil flag is
 * empty, it opens ChooseStarActivity, and onActivityResult passes the chosen star to the detail
 * view.
 */
package com.quavatra.bill.module.stars;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.bill.R;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.activity.ui.StarDetailView;
import com.quavatra.starts.utils.StarsUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 功 能: 星座详情界面
 */
public class StarDetailActivity extends BaseSwipeBackActivity {

    /**
     * Period titles indexed by STAR_SELECT_INDEX; the menu loop in showMenu builds exactly these
     * six rows, so valid indexes are 0 to 5.
     */
    private static final String[] STAR_TAB_STR = {"今日运势", "明日运势",
            "本周运势", "下周运势", "本月运势", "本年运势"};
    private FrameLayout layoutMoreItem;
    private StarDetailView starView;
    private ImageView imgBack;
    private PopupWindow popupWindow;
    private MyClickListener listener = new MyClickListener();

    private TextView tvTitle;
    private String type = "0";

    /**
     * Static, so the last chosen period is shared by every instance in the process; setIndex is
     * the only shown writer besides the restore in onCreate.
     */
    public static int STAR_SELECT_INDEX = 0;

    private static String FIRST_STAR_KEY = "FIRST_STAR_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_detail);

        // The index is stored as text; an empty value means nothing was saved yet, so the static
        // keeps its current value (0 on a fresh process).
        String value = StarsUtil.getValue(this, "STAR_SELECT_INDEX");
        if (!TextUtils.isEmpty(value)) {
            STAR_SELECT_INDEX = Integer.parseInt(value);
        }

        initHolder();
        initData();
        bindListener();
        MobclickAgent.onEvent(this, "star_main");
        // 首次进入时先选择星座
        String firstStarFlag = RhythmUtil.getValue(FIRST_STAR_KEY);
        // The flag is saved before the chooser is launched, so the chooser opens only once even if
        // the user leaves it without choosing.
        if (TextUtils.isEmpty(firstStarFlag)) {
            RhythmUtil.saveValue(FIRST_STAR_KEY, "true");
            Intent intent = new Intent();
            intent.setClass(StarDetailActivity.this, ChooseStarActivity.class);
            // Request code 20000 is the one onActivityResult checks for.
            startActivityForResult(intent, 20000);
        }
    }

    private void initHolder() {
        // getStringExtra returns null when the launching intent has no "more_item_type" extra,
        // replacing the "0" default.
        type = getIntent().getStringExtra("more_item_type");
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        layoutMoreItem = (FrameLayout) findViewById(R.id.layoutMoreItem);
    }

    public void bindListener() {
        imgBack.setOnClickListener(listener);
    }

    /**
     * Dispatches by comparing the clicked view with the stored references: the back image closes
     * the screen and the title opens the period menu.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == tvTitle) {
                showMenu();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the chooser is applied; a missing "star" extra falls back
        // to 0.
        if (requestCode == 20000 && resultCode == RESULT_OK) {
            int star = data.getIntExtra("star", 0);
            starView.setSelectStar(star);
        }
    }

    private void initData() {
        starView = new StarDetailView(this);
        String value = RhythmUtil.getValue("stars_key");
        // A literal "null" string is treated like an empty value, so the view keeps its own key.
        if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
            starView.setKey(value);
        }
        layoutMoreItem.addView(starView);

        // 标题右侧的下拉箭头
        Drawable drawable = getResources().getDrawable(R.drawable.arrow_pull_down);
        // setCompoundDrawables draws the drawable at its bounds, so without this 15dp square the
        // arrow would have no size.
        drawable.setBounds(0, 0, DisplayUtil.dip2px(15), DisplayUtil.dip2px(15));
        tvTitle.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
        tvTitle.setCompoundDrawables(null, null, drawable, null);
        tvTitle.setOnClickListener(listener);

        setIndex(STAR_SELECT_INDEX);
    }

    /**
     * 功 能: 设置运势显示字体和内容
     *
     * @param index
     */
    public void setIndex(int index) {
        // Writes the static, saves it, and refreshes both content and title; an index outside 0 to
        // 5 would overrun STAR_TAB_STR.
        STAR_SELECT_INDEX = index;
        StarsUtil.saveValue(this, "STAR_SELECT_INDEX", "" + STAR_SELECT_INDEX);
        starView.setCurrentContent(STAR_SELECT_INDEX);
        tvTitle.setText(STAR_TAB_STR[STAR_SELECT_INDEX]);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void showMenu() {
        // The popup is created once and reused, while its rows are rebuilt on every call so the
        // check mark follows the current selection.
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            popupWindow.setWidth(CommonData.screenWidth);
            popupWindow.setHeight(DisplayUtil.dip2px(300));
            popupWindow.setFocusable(true);
            // A non-null background lets outside touches dismiss the popup on older platform
            // versions.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
        }
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(50));
        layout.setBackgroundColor(0xffffffff);
        layout.setOrientation(LinearLayout.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.dui);
        drawable.setBounds(0, 0, DisplayUtil.dip2px(18), DisplayUtil.dip2px(18));
        for (int i = 0; i < 6; i++) {
            TextView tv = new TextView(this);
            tv.setTextColor(0xff666666);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setText(STAR_TAB_STR[i]);
            // The row's view id carries its period index, which onClick reads back to select it.
            tv.setId(i);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIndex(v.getId());
                    popupWindow.dismiss();
                }
            });
            tv.setGravity(Gravity.CENTER_VERTICAL);

            // The selected row gets an 18dp check mark plus a 10dp gap after 50dp of padding;
            // other rows use 78dp (50 + 18 + 10), so all texts line up.
            if (i == STAR_SELECT_INDEX) {
                tv.setCompoundDrawablePadding(DisplayUtil.dip2px(10));
                tv.setCompoundDrawables(drawable, null, null, null);
                tv.setPadding(DisplayUtil.dip2px(50), 0, 0, 0);
            } else {
                tv.setPadding(DisplayUtil.dip2px(78), 0, 0, 0);
            }
            // Each row gets its own state drawable built from white and light grey, so rows don't
            // share one drawable instance.
            tv.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0xffeeeeee)));
            layout.addView(tv, layoutParams);
        }
        popupWindow.setContentView(layout);
        popupWindow.showAsDropDown(tvTitle);
    }
}
