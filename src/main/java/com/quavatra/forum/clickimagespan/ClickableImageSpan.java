/*
 * ImageSpan that remembers a position index and a listener, so a tapped image in styled text can
 * report which image it was. ImageSpan has no click handling of its own: onClick runs only when
 * some caller invokes it with the tapped view, and it then forwards the stored index, doing
 * nothing until setOnClickListener has been called.
 */
package com.quavatra.forum.clickimagespan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.View;

public class ClickableImageSpan extends ImageSpan {
    public static final String TAG = "ClickableImageSpan";

    public ClickableImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public ClickableImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public ClickableImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public ClickableImageSpan(Drawable b, String source, int verticalAlignment) {
        super(b, source, verticalAlignment);
    }

    public ClickableImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public ClickableImageSpan(Drawable b) {
        super(b);
    }

    public ClickableImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public ClickableImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public ClickableImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public ClickableImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public String getSource() {
        return super.getSource();
    }

    /**
     * Position given by setOnClickListener; it stays 0 until then.
     */
    private int index;
    private OnClickListener mlistener;

    public void onClick(View view) {
        if (mlistener != null) {
            // The view argument is ignored; only the stored index reaches the listener.
            mlistener.onClick(index);
        }
    }

    public interface OnClickListener {
        public void onClick(int index);
    }

    /**
     * Index and listener are set together, replacing any earlier pair.
     */
    public void setOnClickListener(int index, OnClickListener listener) {
        this.index = index;
        mlistener = listener;
    }

}
