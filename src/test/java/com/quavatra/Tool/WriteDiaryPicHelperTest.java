package com.quavatra.Tool;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * How diary text with picture tags is shown in lists and in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteDiaryPicHelperTest {

    private static final String FILE_TAG = "<img src=\"file:///sdcard/quavatra/diary/pic/1.jpg\"/>";
    private static final String WEB_TAG = "<img src=\"http://pic.example/a.jpg\"/>";

    @Test
    public void pickContentDropsEveryPictureTag() {
        assertEquals("早上\n\n\n晚上",
                WriteDiaryPicHelper.pickContent("早上\n\n" + FILE_TAG + "\n" + WEB_TAG + "晚上"));
        assertEquals("没有图片", WriteDiaryPicHelper.pickContent("没有图片"));
    }

    /**
     * The editor saves getText().toString(): the tags must stay in the text, each covered by one
     * picture span.
     */
    @Test
    public void parseTextKeepsTagsUnderPictureSpans() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(activity);
        String content = "今天" + FILE_TAG + "好";
        WriteDiaryPicHelper.parseText(tv, content, true, null);

        assertEquals(content, tv.getText().toString());
        Spanned text = (Spanned) tv.getText();
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, text.getSpanStart(spans[0]));
        assertEquals(2 + FILE_TAG.length(), text.getSpanEnd(spans[0]));
    }
}
