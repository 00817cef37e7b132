/*
 * Shows one sign's name and date range with its fortune text for a chosen period, fetched through
 * FortuneService. The sign is held in key, which is always one of STAR_KEYS, and the period in
 * period. showStar only redraws the title, while load asks the service and writes the answer.
 * setKey changes only the title, so a caller sets the key and then calls setCurrentContent to
 * fetch. setSelectStar does both steps and also persists the key.
 */
package com.quavatra.starts.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.R;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.service.FortuneService;

import java.util.Arrays;

/**
 * The chosen sign's fortune for the chosen period (0..5: today, tomorrow, this week, next week, this month,
 * this year). A sign picked here is kept under the "stars_key" setting, which StarDetailActivity reads back.
 */
public class StarDetailView extends ScrollView {
    private final TextView tvStar;
    private final TextView tvContent;
    /**
     * Starts at the first sign so that the showStar call in the constructor has a valid index
     * before any key is set.
     */
    private String key = ChooseStarActivity.STAR_KEYS[0];
    private int period = 0;

    public StarDetailView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_star_detail, this);
        tvStar = (TextView) findViewById(R.id.tvStar);
        tvContent = (TextView) findViewById(R.id.tvContent);
        // The change button reopens the picker; its result reaches the activity's request 20000.
        findViewById(R.id.tvChange).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires the view to be built with an Activity context; any other context fails
                // this cast when the button is tapped.
                Activity activity = (Activity) getContext();
                activity.startActivityForResult(new Intent(activity, ChooseStarActivity.class), 20000);
            }
        });
        showStar();
    }

    /** Sets the sign by its key, as stored; an unknown key keeps the current sign. setCurrentContent loads it. */
    public void setKey(String key) {
        // Checking membership first keeps key a listed entry. showStar depends on this, since
        // indexOf returns -1 for an unknown key.
        if (Arrays.asList(ChooseStarActivity.STAR_KEYS).contains(key)) {
            this.key = key;
            showStar();
        }
    }

    /** Sets the sign by its index in ChooseStarActivity.STAR_KEYS and keeps the choice. */
    public void setSelectStar(int index) {
        // An index outside 0..11 throws here, before anything is saved or shown.
        key = ChooseStarActivity.STAR_KEYS[index];
        RhythmUtil.saveValue("stars_key", key);
        showStar();
        load();
    }

    public void setCurrentContent(int tabIndex) {
        period = tabIndex;
        load();
    }

    private void showStar() {
        int index = Arrays.asList(ChooseStarActivity.STAR_KEYS).indexOf(key);
        tvStar.setText(ChooseStarActivity.STAR_NAMES[index] + "  " + ChooseStarActivity.STAR_DATES[index]);
    }

    private void load() {
        // These copies are captured by the callback so it can compare the request with the sign
        // and period shown when the answer arrives. For example, switching from tab 0 to tab 2
        // mid-request discards the tab 0 answer.
        final String askedKey = key;
        final int askedPeriod = period;
        tvContent.setText("正在获取运势…");
        FortuneService.getFortune(getContext(), askedKey, askedPeriod, new FortuneService.Callback() {
            @Override
            public void onResult(String text, Exception e) {
                // An answer for a sign or period that is no longer shown is dropped.
                if (!askedKey.equals(key) || askedPeriod != period) {
                    return;
                }
                // A non-null e means the fetch failed, and text is then ignored in favour of the
                // failure message.
                tvContent.setText(e == null ? text : "获取运势失败，请稍后再试");
            }
        });
    }
}
