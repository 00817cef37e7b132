/*
 * Drives the diary editor end to end under Robolectric. setUp seeds the location preferences and a
 * weather data file that the editor reads. The first test opens the editor from the main screen's
 * centre button, sets the date, time, category and a cropped gallery picture, saves, and checks
 * the stored DiaryModel and the activity result. The second test checks two things: empty text is
 * refused with a toast, and text left unsaved when the editor finishes is kept as a draft that the
 * next editor restores and then clears. Both tests rely on the DiaryKit helpers text, idle,
 * diaries, category and png.
 */
package com.beldenia.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.avos.avoscloud.AVOSCloud;
import com.beldenia.diary.activity.WriteDiaryActivity;
import com.beldenia.diary.activity.category.ChooseCategoryActivity;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.topic.R;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.StartAppTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import static com.beldenia.diary.DiaryKit.*;
import static com.quavatra.bill.module.discovery.DiscoveryKit.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteDiaryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AVOSCloud.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The location label asserted later joins the city with its last character dropped,
        // followed by the district and the street, so these three values fix that expected string.
        app.getSharedPreferences("baidu_location", 0).edit().putString("city", "杭州市")
                .putString("district", "西湖区").putString("street", "文三路").commit();
        // The weather file lives in the rule's temporary folder and is keyed by the short city
        // name; the editor is expected to show exactly the mapped value.
        File weather = tmp.newFile("weather.json");
        Files.write(weather.toPath(), "{\"杭州\": \"晴 18℃\"}".getBytes("UTF-8"));
        app.getSharedPreferences("weather_service", 0).edit().putString("data_file", weather.getPath()).commit();
    }

    @Test
    public void writesADiaryWithPlaceWeatherTimeCategoryAndPicture() throws Exception {
        // The category is created before the editor opens so that its _id exists when the chooser
        // result hands it back.
        DiaryCategoryModel travel = category("旅行");
        BillMainActivity main = StartAppTest.launch();
        main.findViewById(R.id.imgCenter).performClick();
        // The chooser's diary entry starts WriteDiaryActivity for a result; the next line builds
        // the editor from that same intent so it gets the same extras.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDiary).performClick();
        WriteDiaryActivity a = Robolectric.buildActivity(WriteDiaryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1: on 7 March the default label is "3月7日".
        assertEquals((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日",
                text(a.getWindow().getDecorView(), R.id.tv_calendar));
        // The weather text arrives after the activity is set up, so the test polls for a non-empty
        // value before comparing it.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.text_weather).length() > 0);
        assertEquals("杭州西湖区文三路", text(a.getWindow().getDecorView(), R.id.text_location));
        assertEquals("晴 18℃", text(a.getWindow().getDecorView(), R.id.text_weather));
        assertEquals("默认日记本", text(a.getWindow().getDecorView(), R.id.category));

        // date, then time: the 1st of this month at 09:30
        a.findViewById(R.id.tv_calendar).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.day)).setCurrentItem(0);
        // Confirming the date opens the time dialog, which then becomes the latest dialog.
        date.findViewById(R.id.rightButtonForDatePicker).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.hour)).setCurrentItem(9);
        ((WheelView) time.findViewById(R.id.minute)).setCurrentItem(30);
        time.findViewById(R.id.rightButtonForTimePicker).performClick();
        // Only the day changes in the label; month and year keep today's values.
        assertEquals((c.get(Calendar.MONTH) + 1) + "月1日", text(a.getWindow().getDecorView(), R.id.tv_calendar));

        // Lets 600 ms of posted work run before the category row is clicked.
        idle(600);
        a.findViewById(R.id.layoutCategory).performClick();
        Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ChooseCategoryActivity.class.getName(), choose.getComponent().getClassName());
        // The chosen category comes back as the "category" extra, and the editor's result handling
        // must relabel the row with it.
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("category", travel));
        assertEquals("旅行", text(a.getWindow().getDecorView(), R.id.category));

        // picture: from the gallery, then cropped
        a.findViewById(R.id.btn1).performClick();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the source list is the gallery entry; its intent is captured next so a result
        // can be fed back.
        shadowOf(source).clickOnItem(1);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        File photo = png(tmp.newFile("photo.png"));
        // The crop result below is an empty Intent, so the cropped picture must already exist as
        // outTemp.jpg under PIC_PATH.
        png(new File(WriteDiaryPicHelper.PIC_PATH, "outTemp.jpg"));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());

        EditText edit = (EditText) a.findViewById(R.id.etSaveContent);
        edit.getText().insert(0, "今天去了西湖");
        idle(600);
        a.findViewById(R.id.tvEdit).performClick();

        List<DiaryModel> saved = diaries();
        assertEquals(1, saved.size());
        DiaryModel d = saved.get(0);
        // The content is passed as the failure message so a mismatch shows what was stored.
        assertTrue(d.content, d.content.startsWith("今天去了西湖\n\n<img src=\"file://" + WriteDiaryPicHelper.PIC_PATH));
        assertEquals("杭州西湖区文三路", d.address);
        assertEquals("晴 18℃", d.weather);
        assertEquals(travel._id, d.category._id);
        // The expected time keeps today's year and month, sets day 1 and 09:30, and zeroes seconds
        // and milliseconds because the pickers set no finer fields.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), d.time);
        assertEquals(16, d.textSize);
        assertFalse(d.hasUpLoaded);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The editor returns the saved diary under the "diary" extra; matching _id proves it is
        // the same row.
        assertEquals(d._id, ((DiaryModel) shadowOf(a).getResultIntent().getSerializableExtra("diary"))._id);
    }

    @Test
    public void refusesEmptyTextAndKeepsAnUnsavedNewDiaryAsADraft() {
        // Started with no intent, so the editor is in new-diary mode.
        WriteDiaryActivity a = Robolectric.setupActivity(WriteDiaryActivity.class);
        a.findViewById(R.id.tvEdit).performClick();
        assertEquals("还没有记录内容", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The refused save wrote nothing to the database.
        assertEquals(0, diaries().size());

        ((EditText) a.findViewById(R.id.etSaveContent)).setText("写到一半");
        // the back button's onBackPressed ends in this finish() on a device (Robolectric's
        // onBackPressed skips the override)
        a.finish();
        assertEquals(0, diaries().size());
        // Finishing without saving stores the text under DIARY_LAST_CONTENT instead of as a diary.
        assertEquals("写到一半", RhythmUtil.getValue("DIARY_LAST_CONTENT"));

        WriteDiaryActivity b = Robolectric.setupActivity(WriteDiaryActivity.class);
        assertEquals("写到一半", ((EditText) b.findViewById(R.id.etSaveContent)).getText().toString());
        // Restoring the draft empties the key, so a third editor would open blank.
        assertEquals("", RhythmUtil.getValue("DIARY_LAST_CONTENT"));
    }
}
