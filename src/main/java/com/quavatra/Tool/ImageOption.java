/*
 * Builds two Universal Image Loader option sets lazily and then shares the same objects. One draws
 * images as circles; the other draws them with 5dp rounded corners. Both cache in memory and on
 * disk and decode at full ARGB_8888 colour.
 */
package com.quavatra.Tool;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.quavatra.base.util.DisplayUtil;

/**
 * Universal Image Loader display options shared by the screens.
 */
public class ImageOption {

    /**
     * Each stays null until its getter is first called, and is then kept in a static field for
     * every later caller.
     */
    private static DisplayImageOptions roundOptions;
    private static DisplayImageOptions cornerOptions;

    /**
     * Round pictures (avatars), cached in memory and on disk.
     */
    public static DisplayImageOptions getRoundOptions() {
        if (roundOptions == null) {
            roundOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        return roundOptions;
    }

    /**
     * Pictures with rounded corners (5dp), cached in memory and on disk.
     */
    public static DisplayImageOptions getCornerOptions() {
        if (cornerOptions == null) {
            cornerOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(5)))
                    .build();
        }
        return cornerOptions;
    }
}
