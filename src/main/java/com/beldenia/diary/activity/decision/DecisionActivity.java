/*
 * Shows the decision board layout with swipe-back turned off for this screen, and keeps the board
 * view found in that layout in a field.
 */
package com.beldenia.diary.activity.decision;

import android.os.Bundle;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.beldenia.topic.R;

public class DecisionActivity extends BaseSwipeBackActivity {

    private DecisionView decisionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision);
        setSwipeBackEnable(false);
        decisionView = (DecisionView) findViewById(R.id.decisionView);
    }
}
