/*
 * Converts dp to pixels and turns a view into a PNG file: myShot draws the view into a bitmap, and
 * writeBitmap stores it.
 */
package com.quavatra.base.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class DisplayUtil {

    /**
     * dp to px with the screen density, rounded: 40 dp at density 3 gives 120 px.
     */
    public static int dip2px(float dpValue) {
        // System resources give the device density without needing a Context.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A bitmap of the view as it is drawn now, at its laid-out size.
     */
    public static Bitmap myShot(View view) {
        // A view not yet laid out has width or height 0, which createBitmap rejects with an
        // exception.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG to dir + fileName, creating dir first.
     */
    public static void writeBitmap(String dir, String fileName, Bitmap bitmap) {
        File folder = new File(dir);
        // The result of mkdirs isn't checked; if it fails, the stream below throws and the error
        // is only printed.
        folder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, fileName));
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
