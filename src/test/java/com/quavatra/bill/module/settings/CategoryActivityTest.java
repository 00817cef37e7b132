/*
 * Exercises the category editor: adding through AddCategoryActivity, dragging rows by their
 * handle, deleting in delete mode, and the order CategoryManager stores when the back button is
 * pressed. The helpers open the screen, read the DragSortListView's own adapter, and run the add
 * screen and hand its result back. They also feed real touch events while stepping the main looper
 * one task per 16 ms, so the list's animations can finish. Stored lists are read with
 * CategoryManager.getCategoryList(0), the list of the tab the screen opens on.
 */
package com.quavatra.bill.module.settings;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortListView;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.settings.category.AddCategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryAdapter;
import com.quavatra.bill.module.settings.category.CategoryManager;
import com.quavatra.bill.module.settings.category.CategoryModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
    }

    /**
     * Builds the screen and lets 200 ms of posted work run before the tests read its adapter.
     */
    private CategoryActivity open() {
        CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return a;
    }

    private CategoryAdapter adapter(CategoryActivity a) {
        // The DragSortListView wraps the adapter it is given. getInputAdapter returns the
        // CategoryAdapter itself, so its list and items can be read.
        return (CategoryAdapter) ((DragSortListView) a.findViewById(R.id.list)).getInputAdapter();
    }

    private static List<String> names(List<CategoryModel> list) {
        List<String> names = new ArrayList<>();
        for (CategoryModel m : list) names.add(m.name);
        return names;
    }

    /** Adds a category through AddCategoryActivity, as the "add" row does. */
    private void add(CategoryActivity a, String name) {
        a.findViewById(R.id.addCategory).performClick();
        // The request is kept so the same intent both builds the add screen and carries its result
        // back to the editor.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        AddCategoryActivity add = Robolectric.buildActivity(AddCategoryActivity.class, started.intent).setup().get();
        ((EditText) add.findViewById(R.id.edit)).setText(name);
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        // Hands AddCategoryActivity's result code and intent back to the editor, then drains the
        // looper so the list updates.
        shadowOf(a).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the screen at the middle of view: the screen dispatches it as a touch there. */
    private static void touch(CategoryActivity a, int action, View view) {
        // getLocationOnScreen fills in x and then y of the view's top left corner. Adding half the
        // width and half the height aims the event at the view's center.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        // Each event is followed by 50 ms of frames, which is four 16 ms steps, so the list reacts
        // before the next event.
        frames(50);
    }

    /** Lets the screen run for ms, a frame at a time: the list's drop and remove animations re-post themselves each frame. */
    private static void frames(int ms) {
        // Each pass advances the clock 16 ms and runs one queued task. For example, 500 ms is 32
        // passes, with t running from 0 to 496.
        for (int t = 0; t < ms; t += 16) {
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void addDragAndDeleteAreKeptInOrder() {
        CategoryActivity a = open();
        // A fresh editor holds the default expense categories, one for each entry of ZHICHU_TEXT.
        assertEquals(WriteBillActivity.ZHICHU_TEXT.length, adapter(a).getCount());

        add(a, "烘焙课");
        int count = adapter(a).getCount();
        // A new category is appended at the end of the list.
        assertEquals("烘焙课", adapter(a).getItem(count - 1).name);

        // drag row 0 by its handle onto row 2
        DragSortListView list = a.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        String first = adapter(a).getItem(0).name;
        touch(a, MotionEvent.ACTION_DOWN, list.getChildAt(0).findViewById(R.id.drag_handle));
        touch(a, MotionEvent.ACTION_MOVE, list.getChildAt(1).findViewById(R.id.drag_handle));
        touch(a, MotionEvent.ACTION_MOVE, list.getChildAt(2).findViewById(R.id.drag_handle));
        touch(a, MotionEvent.ACTION_UP, list.getChildAt(2).findViewById(R.id.drag_handle));
        // Half a second of frames lets the drop animation finish before the order is read.
        frames(500);
        assertEquals(first, adapter(a).getItem(2).name);

        // delete mode: the delete icon of row 0 removes it
        a.findViewById(R.id.rightText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String removed = adapter(a).getItem(0).name;
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        frames(500);
        assertEquals(count - 1, adapter(a).getCount());

        List<String> expected = names(adapter(a).getList());
        // Pressing back stores the list, which must match the adapter's order and no longer
        // contain the removed name.
        a.findViewById(R.id.imgBack).performClick();
        List<String> stored = names(CategoryManager.getCategoryList(0));
        assertEquals(expected, stored);
        assertFalse(stored.contains(removed));

        // the order survives a new visit, and the income tab has its own list
        CategoryActivity again = open();
        assertEquals(expected, names(adapter(again).getList()));
        again.findViewById(R.id.shouru).performClick();
        // The income tab loads a separate list sized by SHOURU_TEXT.
        assertEquals(WriteBillActivity.SHOURU_TEXT.length, adapter(again).getCount());
    }

    @Test
    public void duplicateAndEmptyNamesAreRefused() {
        CategoryActivity a = open();
        int count = adapter(a).getCount();
        // Reusing the name of row 3 must be refused with a toast and leave the count unchanged.
        add(a, adapter(a).getItem(3).name);
        assertEquals("类别已存在，请重新设置", ShadowToast.getTextOfLatestToast());
        assertEquals(count, adapter(a).getCount());

        AddCategoryActivity add = Robolectric.buildActivity(AddCategoryActivity.class).setup().get();
        add.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入类别名称", ShadowToast.getTextOfLatestToast());
        // The add screen stays open after a save with an empty name.
        assertFalse(add.isFinishing());
    }

    @Test
    public void atLeastOneCategoryStays() {
        CategoryActivity a = open();
        // A first visit followed by back stores the defaults, which is the list the refused save
        // must leave in place.
        a.findViewById(R.id.imgBack).performClick();
        List<String> saved = names(CategoryManager.getCategoryList(0));

        CategoryActivity b = open();
        b.findViewById(R.id.rightText).performClick();
        // Deletes row 0 until the adapter is empty, running half a second of frames per delete for
        // the remove animation.
        while (adapter(b).getCount() > 0) {
            ((DragSortListView) b.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.delete).performClick();
            frames(500);
        }
        b.findViewById(R.id.imgBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("至少需要一个类别", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, names(CategoryManager.getCategoryList(0)));
    }
}
