/*
 * A LinearLayout subclass created from a context alone, with a resetSpaceHeight method that takes
 * a height.
 */
package com.beldenia.topic;

import android.content.Context;
import android.widget.LinearLayout;

public class TopicMainView extends LinearLayout {

    public TopicMainView(Context context) {
        super(context);
    }

    public void resetSpaceHeight(int height) {
    }
}
