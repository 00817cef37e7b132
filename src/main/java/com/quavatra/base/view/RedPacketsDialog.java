/*
 * Builds a fresh dialog on every show() call, loads the picture through the shared ImageLoader and
 * makes the layout's root dismiss on click; nothing is kept between calls.
 */
package com.quavatra.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.bill.R;

/**
 * 红包弹窗: a picture (any Universal Image Loader URI, e.g. "drawable://...") with an optional
 * line of text under it, in the middle of the screen; a tap anywhere closes it.
 */
public class RedPacketsDialog {

    public static void show(Activity activity, String imageUri, String text) {
        // A finishing activity's window is going away, so the call returns without building
        // anything.
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.view_base_red_packets);
        dialog.setCanceledOnTouchOutside(true);

        ImageView image = (ImageView) dialog.findViewById(R.id.redPacketsImage);
        // The shared ImageLoader must be configured before this runs; the picture loads into the
        // view asynchronously.
        ImageLoader.getInstance().displayImage(imageUri, image);
        TextView textView = (TextView) dialog.findViewById(R.id.redPacketsText);
        if (TextUtils.isEmpty(text)) {
            // GONE rather than INVISIBLE, so a null or empty text leaves no blank gap under the
            // picture.
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
        dialog.findViewById(R.id.redPacketsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
