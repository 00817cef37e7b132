/*
 * Robolectric tests of the diary list, the reader and its picture viewer, month headers, the
 * category popup on the diary home, paging and picture tags. Each test writes its rows with
 * DiaryKit, opens a screen from its real intent, and drains the main looper before reading views,
 * because lists and readers fill in through posted work. TemporaryFolder supplies the picture
 * files, and setUp resets the cloud SDK state before each test.
 */
package com.beldenia.diary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.beldenia.diary.activity.ReadDiaryActivity;
import com.beldenia.diary.activity.WriteDiaryActivity;
import com.beldenia.diary.activity.category.DiaryListActivity;
import com.beldenia.diary.adapter.DiaryAdapter;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.topic.R;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.db.CommDao;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;
import com.quavatra.forum.tool.TextTool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.beldenia.diary.DiaryKit.*;
import static com.quavatra.bill.module.bill.BillTestSupport.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AVOSCloud.reset();
    }

    private static ListView list(View root) {
        // The list is the first child of the diaryListView container. Idling after the lookup lets
        // its first page load before rows are read.
        ListView list = (ListView) ((ViewGroup) root.findViewById(R.id.diaryListView)).getChildAt(0);
        idle(0);
        return list;
    }

    private static int rows(ListView list) {
        // The list has extra header or footer views, so the wrapped adapter counts only diary
        // rows; list.getCount would include the extras.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void aRowOpensTheDiaryToReadShareAndEdit() {
        diary("older", at(2024, 3, 1, 10, 0), null);
        DiaryModel newest = diary("最新的一篇", at(2024, 3, 5, 10, 0), null);
        DiaryListActivity a = Robolectric.setupActivity(DiaryListActivity.class);
        ListView list = list(a.getWindow().getDecorView());
        // Rows are newest first, so the 5 March diary is row 0 even though it was written second.
        assertEquals("最新的一篇", text(list.getChildAt(0), R.id.diary_content));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadDiaryActivity.class.getName(), open.getComponent().getClassName());
        ReadDiaryActivity r = Robolectric.buildActivity(ReadDiaryActivity.class, open).setup().get();
        idle(0);
        assertEquals("最新的一篇", text(r.getWindow().getDecorView(), R.id.tvSaveContent));
        // The reader's day field shows the day of the month of the diary's time, 5 here.
        assertEquals("5", text(r.getWindow().getDecorView(), R.id.day));

        r.findViewById(R.id.share).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        r.findViewById(R.id.edit_diary).performClick();
        // Editing is started for a result. The test later feeds the editor's result intent back to
        // the reader to check that the reader redraws.
        Intent edit = shadowOf(r).getNextStartedActivityForResult().intent;
        WriteDiaryActivity w = Robolectric.buildActivity(WriteDiaryActivity.class, edit).setup().get();
        ((EditText) w.findViewById(R.id.etSaveContent)).setText("改过的一篇");
        w.findViewById(R.id.tvEdit).performClick();
        // There are still two rows, so the edit updated the existing diary, the second one
        // written, rather than adding a copy.
        assertEquals(2, diaries().size());
        assertEquals("改过的一篇", ((DiaryModel) CommDao.queryAll(DiaryModel.class).get(1)).content);
        shadowOf(r).receiveResult(edit, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("改过的一篇", text(r.getWindow().getDecorView(), R.id.tvSaveContent));
    }

    @Test
    public void aPictureOpensInTheViewerAndSaves() throws Exception {
        File pic = png(tmp.newFile("a.png"));
        DiaryModel d = diary("看图\n<img src=\"file://" + pic.getPath() + "\"/>\n", at(2024, 3, 5, 10, 0), null);
        ReadDiaryActivity r = Robolectric.buildActivity(ReadDiaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadDiaryActivity.class).putExtra("diary", d)).setup().get();
        TextView content = (TextView) r.findViewById(R.id.tvSaveContent);
        ClickableImageSpan[] spans = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(content);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer page's children are found by position: 1 is the save button, 2 is back and 3
        // is the "1/1" counter. Changing the child order of the viewer layout breaks these
        // lookups.
        ViewGroup page = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("1/1", ((TextView) page.getChildAt(3)).getText().toString());
        ((TextView) page.getChildAt(1)).performClick(); // 保存
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast holds the save folder followed by the file name, and the file it names must
        // exist after the click.
        assertTrue(toast, toast.startsWith("图片已经保存至：" + new File(TextTool.SAVE_PIC_PATH).getAbsolutePath()));
        assertTrue(new File(toast.substring("图片已经保存至：".length())).exists());
    }

    @Test
    public void anHttpsPictureShowsFromItsDownloadedFile() throws Exception {
        String url = "https://pic.example/a.png";
        // An https picture is looked up in the download cache at PIC_PATH plus the url's hashCode.
        // Writing the PNG there first makes it show without any network.
        png(new File(WriteDiaryPicHelper.PIC_PATH + url.hashCode()));
        DiaryModel d = diary("看图<img src=\"" + url + "\"/>", at(2024, 3, 5, 10, 0), null);
        ReadDiaryActivity r = Robolectric.buildActivity(ReadDiaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadDiaryActivity.class).putExtra("diary", d)).setup().get();
        TextView content = (TextView) r.findViewById(R.id.tvSaveContent);
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class).length);
    }

    @Test
    public void theViewerStillClosesAfterADownloadEndsWhileItIsOpen() throws Exception {
        DiaryModel d = diary("<img src=\"file://" + png(tmp.newFile("c.png")).getPath() + "\"/>", at(2024, 3, 5, 10, 0), null);
        ReadDiaryActivity r = Robolectric.buildActivity(ReadDiaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadDiaryActivity.class).putExtra("diary", d)).setup().get();
        TextView content = (TextView) r.findViewById(R.id.tvSaveContent);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class)[0].onClick(content);
        Dialog viewer = ShadowDialog.getLatestDialog();
        // A download finishing while the viewer is open must not stop the back button from closing
        // it; null arguments are enough to trigger that path.
        r.onDownloadComplete(null, null); // as DownLoadUtils tells the screen when another picture arrives
        ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick(); // back
        assertFalse(viewer.isShowing());
    }

    @Test
    public void monthHeadersShowWhereTheMonthOrYearChangesWithThatMonthsCount() {
        diary("a", at(2024, 3, 20, 10, 0), null);
        diary("b", at(2024, 3, 2, 10, 0), null);
        diary("c", at(2024, 2, 10, 10, 0), null);
        diary("d", at(2024, 2, 1, 10, 0), null);
        diary("e", at(2023, 2, 8, 10, 0), null);
        DiaryAdapter adapter = new DiaryAdapter();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Row 0 shows no header and row 1 stays in March 2024. Row 2 starts February 2024 with its
        // 2 diaries, row 3 stays in it, and row 4 changes year to February 2023 with 1 diary.
        String[] expected = {null, null, "2024年2月(共2篇)", null, "2023年2月(共1篇)"};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, parent);
            boolean shown = row.findViewById(R.id.month_layout).getVisibility() == View.VISIBLE;
            assertEquals("row " + i, expected[i] != null, shown);
            if (shown) {
                assertEquals(expected[i], text(row, R.id.month_text));
            }
        }
    }

    @Test
    public void aMonthHeaderCountsOnlyTheListedDiaries() {
        DiaryCategoryModel work = category("工作");
        diary("a", at(2024, 3, 2, 10, 0), work);
        diary("b", at(2024, 2, 10, 10, 0), work);
        diary("c", at(2024, 2, 11, 10, 0), null);
        DiaryModel gone = diary("d", at(2024, 2, 12, 10, 0), work);
        // delete = 1 marks the row as removed, and the month count must skip it.
        gone.delete = 1;
        CommDao.createOrUpdateModel(gone);
        DiaryCategoryManagerCenter.changeCategory(work);
        // Under the 工作 category, row 1 is the 10 February diary. Its February count is 1 because c
        // has no category and d is deleted.
        View row = new DiaryAdapter().getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("2024年2月(共1篇)", text(row, R.id.month_text));
    }

    @Test
    public void theHomePopupChoosesTheCategoryAndTheListFollowsIt() throws Exception {
        DiaryCategoryModel work = category("工作");
        DiaryCategoryModel life = category("生活");
        diary("w1", at(2024, 3, 1, 10, 0), work);
        diary("l1", at(2024, 3, 2, 10, 0), life);
        diary("l2", at(2024, 3, 3, 10, 0), life);
        diary("n1", at(2024, 3, 4, 10, 0), null);
        // The diary home is reached from the app's main screen, so the popup and the list run
        // inside the real page.
        Activity home = openMineRow("日记");
        idle(0);
        TextView label = (TextView) home.findViewById(R.id.categroy_right);
        assertEquals("全部日记", label.getText().toString());

        label.performClick();
        // Waits out delayed posted work so the popup's rows exist before they are read.
        idle(300);
        LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // Row 0 is all diaries, showing the total of 4, and each category follows it. 生活 is row 2
        // with its 2 diaries, and the uncategorised n1 counts only in the total.
        assertEquals(3, rows.getChildCount());
        assertEquals("4篇", text(rows.getChildAt(0), R.id.sum));
        assertEquals("生活", text(rows.getChildAt(2), R.id.name));
        assertEquals("2篇", text(rows.getChildAt(2), R.id.sum));
        rows.getChildAt(2).performClick();

        assertEquals("生活", label.getText().toString());
        assertTrue(DiaryCategoryManagerCenter.isCurrent(life));
        // The list sits two levels inside layoutContainer. After 生活 is chosen it holds only l2 and
        // l1, newest first.
        ListView list = (ListView) ((ViewGroup) ((FrameLayout) home.findViewById(R.id.layoutContainer)).getChildAt(0)).getChildAt(0);
        assertEquals(2, rows(list));
        assertEquals("l2", ((DiaryModel) list.getItemAtPosition(0)).content);

        // Lets the earlier popup's delayed work finish before the label is tapped again.
        idle(600);
        label.performClick();
        idle(300);
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.container)).getChildAt(0).performClick();
        assertEquals("全部日记", label.getText().toString());
        // Choosing "全部日记" sets the current category to null, and the list goes back to all 4
        // diaries.
        assertNull(DiaryCategoryManagerCenter.getCurrentAccount());
        assertEquals(4, rows(list));
    }

    @Test
    public void theListPagesTenAtATimeNewestFirst() {
        for (int i = 0; i < 25; i++) {
            // The diaries are one hour apart, so d24 is the newest and d0 the oldest.
            diary("d" + i, at(2024, 1, 1, 10, 0) + i * 3600000L, null);
        }
        DiaryListActivity a = Robolectric.setupActivity(DiaryListActivity.class);
        ListView list = list(a.getWindow().getDecorView());
        assertEquals(10, rows(list));
        assertEquals("d24", ((DiaryModel) list.getItemAtPosition(0)).content);
        // Scrolling to the last item loads the next ten: 10 becomes 20, then 25 once only five
        // remain, and a further scroll stays at 25.
        int[] after = {20, 25, 25};
        for (int expected : after) {
            list.setSelection(list.getCount() - 1);
            idle(0);
            assertEquals(expected, rows(list));
        }
        assertEquals("d0", ((DiaryModel) list.getItemAtPosition(24)).content);
    }

    /**
     * A row shows the text without its picture tags; the editor keeps the tags in its text (it
     * saves getText().toString()), each covered by one picture span.
     */
    @Test
    public void aPictureDiaryListsOnlyItsTextAndTheEditorKeepsItsTags() throws Exception {
        String fileTag = "<img src=\"file://" + png(tmp.newFile("b.png")).getPath() + "\"/>";
        diary("早上\n\n" + fileTag + "\n<img src=\"http://pic.example/a.jpg\"/>晚上", at(2024, 3, 5, 10, 0), null);
        DiaryListActivity a = Robolectric.setupActivity(DiaryListActivity.class);
        // Each img tag is removed but the line breaks around it stay, so "早上\n\n" + tag + "\n" +
        // tag + "晚上" lists as "早上\n\n\n晚上".
        assertEquals("早上\n\n\n晚上", text(list(a.getWindow().getDecorView()).getChildAt(0), R.id.diary_content));

        String content = "今天" + fileTag + "好";
        DiaryModel d = diary(content, at(2024, 3, 6, 10, 0), null);
        WriteDiaryActivity w = Robolectric.buildActivity(WriteDiaryActivity.class, new Intent().putExtra("diary", d)).setup().get();
        EditText edit = (EditText) w.findViewById(R.id.etSaveContent);
        assertEquals(content, edit.getText().toString());
        ImageSpan[] spans = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span starts at 2, right after "今天", and ends at 2 plus the tag length, so it covers
        // exactly the tag text.
        assertEquals(2, edit.getText().getSpanStart(spans[0]));
        assertEquals(2 + fileTag.length(), edit.getText().getSpanEnd(spans[0]));
    }
}
