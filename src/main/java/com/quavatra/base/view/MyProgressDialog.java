/*
 * Builds its content from a layout in the constructor and exposes the text view found there; a tap
 * outside does not close it.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quavatra.bill.R;

/**
 * A small modal dialog with a spinner and a line of text; callers write the text into
 * loadingDialogText.
 */
public class MyProgressDialog extends Dialog {

    public TextView loadingDialogText;

    public MyProgressDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.view_base_progress_dialog);
        setCanceledOnTouchOutside(false);
        // Looked up only after setContentView, since findViewById searches the layout set there.
        loadingDialogText = (TextView) findViewById(R.id.loadingDialogText);
    }
}
