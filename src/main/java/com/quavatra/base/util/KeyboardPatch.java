/*
 * Adds nothing of its own: the one constructor hands the activity and content view unchanged to
 * the superclass.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.view.View;

/**
 * The bill module's KeyboardPatch under the base package's name.
 */
public class KeyboardPatch extends com.quavatra.bill.module.bill.tool.KeyboardPatch {

    public KeyboardPatch(Activity activity, View contentView) {
        super(activity, contentView);
    }
}
