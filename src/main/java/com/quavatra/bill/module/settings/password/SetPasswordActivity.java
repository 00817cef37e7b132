/*
 * Screen for drawing a gesture password, or for replacing an existing one, on a
 * GestureLockViewGroup. onCreate registers the view's three listeners first. It then shows the
 * "draw" prompt, or enters verification mode when a pattern is already stored. In verification
 * mode isReset is true, and a matching gesture clears the stored pattern so a new one can be
 * drawn. Saving a new pattern needs two matching drawings of at least four points, and a confirmed
 * save closes the screen.
 */
package com.quavatra.bill.module.settings.password;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.syd.oden.gesturelock.view.GestureLockViewGroup;
import com.syd.oden.gesturelock.view.GesturePreference;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;

public class SetPasswordActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private GestureLockViewGroup mGestureLockViewGroup;

    private TextView tv_state;//状态
    private TextView tv_reset;
    private ImageView imgBack; //返回图标

    /**
     * ARGB grey used for normal prompts. Red marks errors.
     */
    private int TEXT_BLACK = 0xff666666;
    /**
     * True only while the old pattern still has to be verified. It decides what a matched gesture
     * does, and it blocks the reset button.
     */
    private boolean isReset = false;//是否是在修改手势密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        tv_state = (TextView) findViewById(R.id.tv_state);//状态
        tv_reset = (TextView) findViewById(R.id.tv_reset);//重设按钮
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tv_reset.setOnClickListener(this);

        initGesture();
        setGestureWhenNoSet();
        // Order matters here. setGestureWhenNoSet sets the prompt only when nothing is stored, and
        // askOldPassword then replaces it when a password exists.
        if (GesturePreference.isSetPassword(this)) {
            askOldPassword();//当前已设置密码，需要输入原密码
        }
    }



    void askOldPassword() {
        // With isReset set, the next matched gesture clears the stored pattern instead of only
        // reporting success.
        isReset = true;
        tv_state.setTextColor(TEXT_BLACK);
        tv_state.setText("请输入原手势密码");

        //延时100ms刷新界面
        AppContext.runOnUiThread(() -> {
            mGestureLockViewGroup.resetView();
        }, 100);
    }

    private void initGesture() {
        // The listeners are bound here, before onCreate checks for a stored password, so the view
        // can report results from the first gesture onward.
        mGestureLockViewGroup = (GestureLockViewGroup) findViewById(R.id.gesturelock);
        //返回解锁结果
        gestureEventListener();

        //返回绘制结果
        gesturePasswordSettingListener();

        //返回手势错误次数过多
        gestureRetryLimitListener();
    }


    /**
     * 返回解锁结果
     */
    private void gestureEventListener() {
        mGestureLockViewGroup.setGestureEventListener(matched -> {
            if (!matched) {//未匹配成功
                tv_state.setTextColor(Color.RED);
                tv_state.setText("手势密码错误");
            } else {
                // isReset is cleared before the pattern is removed, so later matches fall to the
                // plain success branch.
                if (isReset) {//原密码验证通过，清除后重新绘制
                    isReset = false;
                    ToastTool.showToast("请重新绘制手势密码");
                    resetGesturePattern();
                } else {//手势匹配成功
                    tv_state.setTextColor(TEXT_BLACK);
                    tv_state.setText("手势密码正确");

                }
            }
        });

    }




    /**
     * 返回绘制结果
     */
    private void gesturePasswordSettingListener() {
        mGestureLockViewGroup.setGesturePasswordSettingListener(new GesturePasswordSettingListener() {
            @Override
            public boolean onFirstInputComplete(int len) {
                // len is the number of points in the first drawing. For example, 3 points show the
                // red "at least 4 points" prompt and return false, while 4 points ask for the
                // confirming draw and return true.
                if (len > 3) {
                    tv_state.setTextColor(TEXT_BLACK);
                    tv_state.setText("再次绘制手势密码");
                    return true;
                } else {
                    tv_state.setTextColor(Color.RED);
                    tv_state.setText("最少连接4个点，请重新输入!");
                    return false;
                }
            }

            @Override
            public void onSuccess() {
                tv_state.setTextColor(TEXT_BLACK);
                ToastTool.showToast("密码设置成功!");
                tv_state.setText("请输入手势密码解锁!");
                // Closing the activity right after the toast means the prompt text set just before
                // it is hardly seen.
                finish();
            }

            @Override
            public void onFail() {
                tv_state.setTextColor(Color.RED);
                tv_state.setText("与上一次绘制不一致，请重新绘制");
            }
        });
    }

    /**
     * 错误尝试次数限制
     */
    private void gestureRetryLimitListener() {
        // After 3 unmatched attempts the view calls back here. This code only shows the "too many
        // errors" message.
        mGestureLockViewGroup.setGestureUnmatchedExceedListener(3, () -> {
            tv_state.setTextColor(Color.RED);
            tv_state.setText("错误次数过多，请稍后再试!");
        });
    }


    /**
     * Asks the view whether it holds a pattern, while onCreate asks GesturePreference.
     */
    private void setGestureWhenNoSet() {
        if (!mGestureLockViewGroup.isSetPassword()) {
            tv_state.setTextColor(TEXT_BLACK);
            tv_state.setText("绘制手势密码");
        }
    }


    /**
     * 重设手势密码
     */
    private void resetGesturePattern() {

        // The pattern is removed before setGestureWhenNoSet, so the "draw" prompt is shown.
        // resetView then clears the drawing on the lock view.
        mGestureLockViewGroup.removePassword();
        setGestureWhenNoSet();
        mGestureLockViewGroup.resetView();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == tv_reset && !isReset) {//原密码验证通过后才能清除
            resetGesturePattern();
            ToastTool.showToast("密码已清除");
        }
    }
}
