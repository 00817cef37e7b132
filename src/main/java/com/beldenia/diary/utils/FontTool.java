/*
 * Loads the diary fonts from the app's assets and caches each Typeface by index, so repeated
 * lookups reuse one object.
 */
package com.beldenia.diary.utils;

import android.graphics.Typeface;

import com.quavatra.base.BaseApplication;

import java.util.HashMap;

/**
 * The diary fonts, from the app's assets.
 */
public class FontTool {

    public static final String[] FONTS = {"font/HelveticaNeueLTPro-ThEx.otf"};

    private static HashMap<Integer, Typeface> cache = new HashMap<Integer, Typeface>();

    /**
     * The font at index (0-based) of FONTS, loaded once.
     */
    public static Typeface getFontFaceByIndex(int index) {
        // An index outside FONTS fails at the array access before anything is cached; with one
        // entry, only 0 is valid.
        Typeface typeface = cache.get(index);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(BaseApplication.applicationContext.getAssets(), FONTS[index]);
            cache.put(index, typeface);
        }
        return typeface;
    }
}
