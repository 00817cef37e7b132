/*
 * Helpers shared by the diary tests. They write DiaryModel and DiaryCategoryModel rows directly
 * through CommDao, read text from views, drain the main looper, create real PNG files and open
 * pages from the main app's "我的" tab. Rows made here exist only in the local database.
 */
package com.beldenia.diary;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.topic.R;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.StartAppTest;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Fixtures shared by the diary and read tests (not a test itself). */
public class DiaryKit {

    public static void idle(long ms) {
        // idleFor runs every task due within ms of paused-looper time; an argument of 0 runs only
        // the tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app and opens the page of the "我的" tab's row with this label. */
    public static Activity openMineRow(String label) throws Exception {
        BillMainActivity main = StartAppTest.launch();
        ViewGroup rows = main.getSettingMainView().findViewById(R.id.settingRows);
        // Every row whose label matches is clicked, not just the first. If no row matches, nothing
        // is started and page is null.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label))
                rows.getChildAt(i).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // The activity class is read from the started intent, so the helper opens whatever page
        // the row launches, with that intent's extras.
        Class<? extends Activity> type = Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, page).setup().get();
    }

    public static DiaryModel diary(String content, long time, DiaryCategoryModel category) {
        DiaryModel d = new DiaryModel();
        d.content = content;
        d.time = time;
        d.category = category;
        CommDao.createOrUpdateModel(d);
        return d;
    }

    public static DiaryCategoryModel category(String name) {
        DiaryCategoryModel c = new DiaryCategoryModel();
        c.name = name;
        // The id is derived from the name: category("工作") gets "c-工作". Calling it twice with one
        // name therefore gives both rows the same objectId.
        c.objectId = "c-" + name;
        CommDao.createOrUpdateModel(c);
        return c;
    }

    @SuppressWarnings("unchecked")
    public static List<DiaryModel> diaries() {
        return CommDao.queryAll(DiaryModel.class);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A small real PNG file. */
    public static File png(File file) throws Exception {
        // Creating the parent folders lets callers pass paths in folders that do not exist yet,
        // such as the download cache path used in DiaryListTest.
        file.getParentFile().mkdirs();
        // Writes a 40 by 30 RGB image that is never drawn on, so it is all black but is still a
        // valid PNG that the picture code can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
