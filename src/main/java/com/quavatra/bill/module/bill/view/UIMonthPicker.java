/*
 * Month-only picker that reuses the date picker layout with the day column hidden and the year
 * column's margins cleared. It shows as a full-width dialog whose window gravity defaults to
 * bottom.
 */
package com.quavatra.bill.module.bill.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.R;

public class UIMonthPicker extends UIDatePicker {

    int gravity = Gravity.BOTTOM;

    public UIMonthPicker(Context context) {
        super(context);
        findViewById(R.id.day).setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.year).getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        findViewById(R.id.year).setLayoutParams(lp);
    }

    /**
     * Joins year and month with a hyphen, with no day part.
     */
    @Override
    public String getSelectDate(){
        return getYear() + "-" + getMonth();
    }

    /**
     * Only stores the gravity; it takes effect at the next show().
     */
    @Override
    public void setGravity(int gravity){
        this.gravity = gravity;
    }

    @Override
    public void show(){
        dialog.show();
        mWindow = dialog.getWindow();
        lp = mWindow.getAttributes();
        lp.gravity = gravity;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        dialog.onWindowAttributesChanged(lp);
        mWindow.setWindowAnimations(R.style.PopupAnimation);
        // The content is set after show() and after the window attributes are applied.
        dialog.setContentView(this);
    }
}
