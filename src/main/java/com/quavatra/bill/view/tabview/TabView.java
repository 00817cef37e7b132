/*
 * Builds a bottom tab bar of four tabs plus a centre button and switches which registered body
 * page is visible. The constructor inflates the layout and wires the tabs by resource name; pages
 * are added hidden through addBodyView, and setParameters loads skin drawables and colours, sizes
 * the bar and applies the current tab. Tab clicks and setIndex both end in slideToIndex, which
 * also notifies an optional SlidePositionListener so a paired pager can follow. The centre button
 * opens a bottom dialog whose two entries start an activity for a result.
 */
package com.quavatra.bill.view.tabview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.beldenia.diary.activity.WriteDiaryActivity;
import com.zhy.changeskin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页的底部tabview
 *
 */
public class TabView extends LinearLayout implements View.OnClickListener {


    /**
     * Parallel arrays indexed by tab position 0..3, matching the tag set on each tab layout.
     */
    private RelativeLayout[] tabLayouts;

    private ImageView[] img;
    private ImageView imgCenter;
    private TextView[] text;
    private TextView textCenter;

    /**
     * Currently selected tab; -1 is set only inside setParameters to get past slideToIndex's
     * same-index check.
     */
    private int index = 0;
    private List<View> bodyView;


    private int normalColor, clickColor;

    private Drawable[] normalDrawable;

    private Drawable[] clickDrawable;

    private Drawable backGroundDrawable;

    private View bottomLayout;

    /**
     * Bar height in pixels published by setParameters; 0 until it runs.
     */
    public static int TAB_BOTTOM_HEIGHT;


    public TabView(Context context) {
        super(context);
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater
                .inflate(R.layout.main_tab_view, this);

        tabLayouts = new RelativeLayout[4];
        img = new ImageView[4];
        text = new TextView[4];
        // Views are found by the composed names layout1..4, img1..4 and text1..4 through
        // getIdentifier, so the layout must define all twelve ids; the tag i is what onClick reads
        // back.
        for (int i = 0; i < 4; i++) {
            tabLayouts[i] = findViewById(getResources().getIdentifier("layout" + (i + 1), "id", getContext().getPackageName()));
            img[i] = findViewById(getResources().getIdentifier("img" + (i + 1), "id", getContext().getPackageName()));
            text[i] = findViewById(getResources().getIdentifier("text" + (i + 1), "id", getContext().getPackageName()));
            tabLayouts[i].setOnClickListener(this);
            tabLayouts[i].setTag(i);
        }
        bodyView = new ArrayList<>();
        container = (RelativeLayout) findViewById(R.id.container);
        bottomLayout = findViewById(R.id.bottom);
        imgCenter = findViewById(R.id.imgCenter);
        textCenter = findViewById(R.id.textCenter);
        imgCenter.setOnClickListener(v -> popBottomDialog());
    }


    public void popBottomDialog() {
        final Dialog popDialog = new Dialog(getContext(), R.style.FullHeightDialog);
        popDialog.setCanceledOnTouchOutside(true);
        popDialog.show();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_dialog_mainpage_bottom, null);

        ImageView imgClose = view.findViewById(R.id.close);
        // mutate() gives this drawable its own state, so tinting it with the skin colour does not
        // recolour other uses of the same icon.
        imgClose.setImageDrawable(BillAdapter.tintDrawable(getResources().getDrawable(R.drawable
                        .icon_bottom_close).mutate(),
                ColorStateList.valueOf(SkinManager.getInstance().getResourceManager().
                        getColor("title_bg_color"))));

        LinearLayout topLayout = view.findViewById(R.id.toplayout);
        LinearLayout layoutDiary = view.findViewById(R.id.layoutDiary);
        // Both entries use request code 10002, so the host's result handling sees them alike; the
        // cast requires this view's context to be an Activity.
        layoutDiary.setOnClickListener(v -> {
            //进入对应页面
            Intent intent = new Intent(getContext(), WriteDiaryActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 10002);

            popDialog.dismiss();

        });

        LinearLayout layoutBill = view.findViewById(R.id.layoutBill);
        layoutBill.setOnClickListener(v -> {
            //进入对应页面
            Intent intent = new Intent(getContext(), WriteBillActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 10002);
            popDialog.dismiss();
        });

        // A tap elsewhere on the dialog's root view closes it.
        view.setOnClickListener(v -> popDialog.dismiss());

        PopWindowsHelp.doRebound(topLayout);


        // The window is pinned to the bottom edge at full width, with the popup animation.
        Window window = popDialog.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        popDialog.onWindowAttributesChanged(lp);
        popDialog.setContentView(view);
    }


    private RelativeLayout container;

    /**
     * A page's position in bodyView is the tab index that later reveals it, so pages must be added
     * in tab order.
     */
    public void addBodyView(View view) {
        bodyView.add(view);
        container.addView(view);
        view.setVisibility(View.GONE);
    }

    /**
     * Expects one drawable name per tab in normalText and clickText, resolved through the skin's
     * resource manager along with the two colour names.
     */
    public void setParameters(String backgroundName, String[] normalText, String[] clickText,
                             String imgCenterName, String clickCenterName, String normalColorText, String clickColorText) {
        normalDrawable = new Drawable[normalText.length];
        for (int i = 0; i < clickText.length; i++) {
            normalDrawable[i] = SkinManager.getInstance()
                    .getResourceManager().getDrawableByName(normalText[i]);
        }
        clickDrawable = new Drawable[clickText.length];
        for (int i = 0; i < clickText.length; i++) {
            clickDrawable[i] = SkinManager.getInstance()
                    .getResourceManager().getDrawableByName(clickText[i]);
        }

        imgCenter.setBackgroundDrawable(SelectorHelp.newSeletor(
                SkinManager.getInstance()
                        .getResourceManager().getDrawableByName(imgCenterName),
                SkinManager.getInstance().getResourceManager().getDrawableByName(clickCenterName)));

        backGroundDrawable = SkinManager.getInstance()
                .getResourceManager().getDrawableByName(backgroundName);

        normalColor = SkinManager.getInstance().getResourceManager().getColor(normalColorText);
        clickColor = SkinManager.getInstance().getResourceManager().getColor(clickColorText);

        //计算backGround的比例
        if (backGroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) backGroundDrawable;
            int picWidth = drawable.getIntrinsicWidth();
            int picHeight = drawable.getIntrinsicHeight();

            int bottomHeight = picHeight * CommonData.screenWidth / picWidth;
            if(bottomHeight < DisplayUtil.dip2px(50)){
                bottomHeight = DisplayUtil.dip2px(50);
            }
            ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
            bottomParams.height = bottomHeight;
        }else{
            // A missing or non-bitmap background gets the floor height.
            int bottomHeight = DisplayUtil.dip2px(50);
            ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
            bottomParams.height = bottomHeight;

        }
        

        if (SkinManager.getInstance().needChangeSkin()) {
            textCenter.setTextColor(SelectorHelp.newTextColorList(normalColor, clickColor));
        }else{
            textCenter.setTextColor(getResources().getColor(R.color.main_text_color_black));
        }

        //重设主页面的留白部分


        TAB_BOTTOM_HEIGHT = bottomLayout.getLayoutParams().height;
        // BillMainActivity._instance must already exist here.
        BillMainActivity._instance.resetSpaceHeight(TAB_BOTTOM_HEIGHT);
        this.requestLayout();





        if (backGroundDrawable == null) {
            bottomLayout.setBackgroundColor(Color.WHITE);
        } else {
            bottomLayout.setBackgroundDrawable(backGroundDrawable);
        }

        // On the first call index is still 0, which slideToIndex would skip as unchanged; setting
        // -1 first forces the current tab to be redrawn with the freshly loaded drawables and
        // colours.
        if(-1 == index){
            slideToIndex(0);
        }else{
            int index = this.index;
            this.index = -1;
            slideToIndex(index);
        }


    }



    /**
     * 滑动到指定的下标
     */
    private SlidePositionListener mListener;

    /**
     * Any SlidePositionListener, e.g. a SlideBodyView, whose slideToIndex then animates to that
     * page.
     */
    public void setSlideListener(SlidePositionListener listener) {
        this.mListener = listener;
    }

    /**
     * 根据传进来的参数滑到指定位置
     */
    public void setIndex(int index) {
        slideToIndex(index);
    }

    /**
     * setParameters must have run first, since normalDrawable is read here, and bodyView needs an
     * entry at index. The listener hears the change before this.index is updated.
     */
    public void slideToIndex(int index) {
        if (this.index == index) {
            return;
        }
        // Hides every page then shows the chosen one, so a single body stays visible.
        for (int i = 0; i < bodyView.size(); i++) {
            bodyView.get(i).setVisibility(View.GONE);
        }
        bodyView.get(index).setVisibility(View.VISIBLE);

        if (mListener != null) {
            mListener.slideToIndex(index);
        }

        this.index = index;
        // The selected tab gets its click drawable and colour, every other tab the normal pair.
        for (int i = 0; i < normalDrawable.length; i++) {
            if (i == index) {
                img[i].setImageDrawable(clickDrawable[i]);
                text[i].setTextColor(clickColor);
            } else {
                img[i].setImageDrawable(normalDrawable[i]);
                text[i].setTextColor(normalColor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in the constructor is the tab's index.
        slideToIndex((int) v.getTag());
    }
}
