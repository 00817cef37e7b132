/*
 * Keeps a content view above the soft keyboard by giving it a bottom margin equal to the height
 * the window's visible frame has lost. enable switches the window to adjust-resize and registers a
 * global layout listener on the decor view; disable switches to adjust-pan and removes the
 * listener. The content view must sit in a RelativeLayout, because its layout params are cast to
 * that type.
 */
package com.quavatra.bill.module.bill.tool;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavatra.base.util.DisplayUtil;

public class KeyboardPatch {
	private View decorView;
	private View contentView;
	private int height;
	private Activity activity;
	private int smartBarHeight;

	public KeyboardPatch(Activity activity, View contentView) {
		this.activity = activity;
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = contentView;
	}

	public void enable() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	public void disable() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		} else {
			decorView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			decorView.getWindowVisibleDisplayFrame(r);
			// 进入页面的时候高度会有变化，选用最高那个
			if (height < r.bottom) {
				height = r.bottom;
			}

			// height keeps the largest bottom seen, so the difference is how much of the window is
			// covered. For example, height 1920 with r.bottom 1100 gives a margin of 820.
			int heightDiff = height - r.bottom;
			// A difference under dip2px(100) is stored as the SmartBar height and subtracted from
			// later differences. With 144 stored, a keyboard difference of 964 becomes 820.
			if (isFlyme()) {
				// 魅族手机会多出 SmartBar 的高度，这里做个处理
				if (heightDiff < DisplayUtil.dip2px(100)) {// 当减去的高度小于100的时候，说明只是隐藏或者显示了虚拟键盘
					smartBarHeight = heightDiff;
				}

				heightDiff -= smartBarHeight;// 由于魅族需要减去键盘多余的高度
			}

			if (heightDiff < 0) { // 高度差不能为负
				heightDiff = 0;
			}

			RelativeLayout.LayoutParams contentViewLayoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
			if (heightDiff != 0) {
				// The margin changes only when it differs, because requestLayout starts another
				// layout pass that calls this listener again.
				if (contentViewLayoutParams.bottomMargin != heightDiff) {
					contentViewLayoutParams.setMargins(0, 0, 0, heightDiff);
					contentView.requestLayout();
				}
			} else {
				if (contentViewLayoutParams.bottomMargin != 0) {
					contentViewLayoutParams.setMargins(0, 0, 0, 0);
					contentView.requestLayout();
				}
			}

		}
	};

	/**
	 * Returns true when Build has a public hasSmartBar method. getMethod throws when the method is
	 * absent, and the catch turns that into false.
	 */
	public static boolean isFlyme() {
		boolean isFlyme = false;
		try {
			final java.lang.reflect.Method method = Build.class.getMethod("hasSmartBar");
			if (method != null) {
				isFlyme = true;
			}
		} catch (Exception e) {
		}
		return isFlyme;
	}

}
