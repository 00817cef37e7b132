/*
 * Lets the user pick two star signs, each through ChooseStarActivity started for a result, and
 * shows the match text that FortuneService returns for them. The request code tells
 * onActivityResult which side the returned index belongs to. Both indexes must be set before the
 * match button does anything, and picking either side again clears the old result.
 */
package com.beldenia.astro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.service.FortuneService;

/**
 * 星座合盘: two signs, each picked with ChooseStarActivity, and their match.
 */
public class AstroCoupleActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Request codes that route a ChooseStarActivity result to the first or the second sign.
     */
    private static final int REQUEST_FIRST = 1, REQUEST_SECOND = 2;
    private TextView tvFirst, tvSecond, tvResult;
    /** Sign indexes; -1 until chosen. */
    private int first = -1, second = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_astro_couple);
        tvFirst = (TextView) findViewById(R.id.tvFirst);
        tvSecond = (TextView) findViewById(R.id.tvSecond);
        tvResult = (TextView) findViewById(R.id.tvResult);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btnMatch).setOnClickListener(this);
        tvFirst.setOnClickListener(this);
        tvSecond.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBack) {
            finish();
        } else if (id == R.id.tvFirst || id == R.id.tvSecond) {
            // Both sign texts share this branch; the request code records which one was tapped so
            // onActivityResult can fill the matching side.
            startActivityForResult(new Intent(this, ChooseStarActivity.class), id == R.id.tvFirst ? REQUEST_FIRST : REQUEST_SECOND);
        } else if (id == R.id.btnMatch) {
            // A side still at -1 was never chosen, and passing it on would index STAR_KEYS out of
            // range.
            if (first < 0 || second < 0) {
                ToastTool.showToast("请先选择两个星座");
                return;
            }
            tvResult.setText("正在合盘…");
            FortuneService.getMatch(this, ChooseStarActivity.STAR_KEYS[first], ChooseStarActivity.STAR_KEYS[second], new FortuneService.Callback() {
                @Override
                public void onResult(String text, Exception e) {
                    // On failure the exception is not shown; a fixed message replaces the pending
                    // text.
                    tvResult.setText(e == null ? text : "获取合盘结果失败，请稍后再试");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves both choices and the result text untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A missing extra falls back to index 0, the first entry of STAR_NAMES.
        int star = data.getIntExtra("star", 0);
        if (requestCode == REQUEST_FIRST) {
            first = star;
            tvFirst.setText(ChooseStarActivity.STAR_NAMES[star]);
        } else if (requestCode == REQUEST_SECOND) {
            second = star;
            tvSecond.setText(ChooseStarActivity.STAR_NAMES[star]);
        }
        // A new sign makes any earlier match text stale, so it is cleared.
        tvResult.setText("");
    }
}
