/*
 * Checks that exporting one category writes a PDF with one page per diary of that category. The
 * NativePdf shadow replaces PdfDocument's native methods so the Java side of the export runs
 * unchanged. Its static page counter is reset when a document is created, counted up as each page
 * finishes, and read by the test after the export.
 */
package com.beldenia.diary;

import android.widget.LinearLayout;

import com.avos.avoscloud.AVOSCloud;
import com.beldenia.diary.activity.function.ExportToPdfActivity;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.topic.R;
import com.quavatra.base.util.CommonData;

import android.graphics.pdf.PdfDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import static com.beldenia.diary.DiaryKit.*;
import static com.quavatra.bill.module.bill.BillTestSupport.at;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportToPdfTest.NativePdf.class)
public class ExportToPdfTest {

    /** Robolectric has no native PDF writer: this one counts the finished pages and writes a header. */
    @Implements(PdfDocument.class)
    public static class NativePdf {
        /**
         * Static so the test can read it after the export; every document created in the run
         * shares it.
         */
        static int pages;

        @Implementation
        protected long nativeCreateDocument() {
            pages = 0;
            // Returns a fixed handle, which the other shadowed methods ignore.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long doc) {
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // Writes only a header carrying the page count, which is enough for the file to exist
            // with content.
            out.write(("%PDF-1.4 pages=" + pages).getBytes("UTF-8"));
        }

        @Implementation
        protected void nativeClose(long doc) {
        }
    }

    @Test
    public void exportsTheChosenCategorysDiariesToAPdf() {
        AVOSCloud.reset();
        File pdf = new File(CommonData.ALBUM_PATH + "export/diary.pdf");
        // Removes any earlier file so that exists() below proves this export wrote it.
        pdf.delete();
        DiaryCategoryModel work = category("工作");
        diary("开会", at(2024, 3, 1, 10, 0), work);
        diary("周末", at(2024, 3, 2, 10, 0), null);
        ExportToPdfActivity a = Robolectric.setupActivity(ExportToPdfActivity.class);
        assertEquals("未生成Pdf", text(a.getWindow().getDecorView(), R.id.excelText));

        a.findViewById(R.id.layoutCategory).performClick();
        idle(300);
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.container)).getChildAt(1).performClick();
        assertEquals("工作", text(a.getWindow().getDecorView(), R.id.categoryText));

        a.findViewById(R.id.export).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), pdf.exists());
        // Only the 工作 diary is exported, giving one finished page; 周末 has no category and is left
        // out.
        assertEquals(1, NativePdf.pages);
        assertEquals("已存在", text(a.getWindow().getDecorView(), R.id.excelText));
        // The toast gives the number of diaries exported and the absolute path of the file.
        assertEquals("已导出1篇日记至：" + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }
}
