/*
 * Holds one dialog per picker, made with the view and reused by every show(); the buttons are
 * bound in the constructor, so the layout must contain both ids, or findViewById returns null and
 * setOnClickListener throws.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavatra.bill.R;

/**
 * What the pickers share: their layout in a dialog at the bottom of the screen, a left button that
 * only dismisses it and a right button that dismisses it and tells the listener selectedPosition().
 */
public class BasePickerView extends LinearLayout {

    protected Dialog dialog;
    protected WindowManager.LayoutParams lp;
    /**
     * lp and mWindow stay null until the first show(), which reads them from the dialog.
     */
    protected Window mWindow;

    private OnPickerSelectListener onPickerSelectListener;

    protected BasePickerView(Context context, int layout, int leftButton, int rightButton) {
        super(context);
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        // Inflating with this as the root makes the layout's views children of this view, so the
        // findViewById calls below find the buttons.
        LayoutInflater.from(context).inflate(layout, this);
        findViewById(leftButton).setOnClickListener(v -> dialog.dismiss());
        findViewById(rightButton).setOnClickListener(v -> {
            dialog.dismiss();
            // Read when the button is clicked, so a listener set after construction is used; with
            // none set the button only dismisses.
            if (onPickerSelectListener != null) {
                onPickerSelectListener.onSelect(this, selectedPosition());
            }
        });
    }

    /**
     * The position the listener is told on confirming: -1 unless the picker says otherwise.
     */
    protected int selectedPosition() {
        return -1;
    }

    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        this.onPickerSelectListener = onPickerSelectListener;
    }

    /**
     * Shows the picker as a full-width sheet at the bottom of the screen.
     */
    public void show() {
        dialog.show();
        mWindow = dialog.getWindow();
        lp = mWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Hands the edited attributes back to the dialog, which applies them to its window so the
        // gravity and width take effect.
        dialog.onWindowAttributesChanged(lp);
        mWindow.setWindowAnimations(R.style.PopupAnimation);
        dialog.setContentView(this);
    }
}
