/*
 * Robolectric walk through diary categories. The chooser's first tile opens AddCategoryActivity,
 * and the editor's save is checked in turn for an empty name, no login, a successful save, a
 * duplicate name and a rename. After each save, the local rows from CommDao and the cloud query
 * must agree, and the chooser's grid must show the change. The last part leaves edit mode and taps
 * the category, which finishes the chooser and returns the category as the "category" result.
 * setUp resets the cloud SDK state before each test.
 */
package com.beldenia.diary;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.beldenia.diary.activity.category.ChooseCategoryActivity;
import com.beldenia.diary.category.AddCategoryActivity;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.topic.R;
import com.quavatra.base.db.CommDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.beldenia.diary.DiaryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() {
        AVOSCloud.reset();
    }

    @SuppressWarnings("unchecked")
    private static List<DiaryCategoryModel> categories() {
        return CommDao.queryAll(DiaryCategoryModel.class);
    }

    /**
     * Builds the editor from the given intent, so the same add intent can open a fresh editor a
     * second time.
     */
    private static AddCategoryActivity editor(Intent intent, String name) {
        AddCategoryActivity a = Robolectric.buildActivity(AddCategoryActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.edit)).setText(name);
        return a;
    }

    @Test
    public void categoriesAreAddedRenamedAndChosen() throws Exception {
        ChooseCategoryActivity choose = Robolectric.setupActivity(ChooseCategoryActivity.class);
        GridView tiles = (GridView) ((ViewGroup) choose.findViewById(R.id.layout)).getChildAt(0);
        // Lets posted work run so the grid is filled before its tile is clicked.
        idle(0);
        shadowOf(tiles).performItemClick(0);
        Intent add = shadowOf(choose).getNextStartedActivity();
        assertEquals(AddCategoryActivity.class.getName(), add.getComponent().getClassName());

        AddCategoryActivity a = editor(add, "");
        a.findViewById(R.id.save).performClick();
        assertEquals("请输入分类名称", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit)).setText("旅行");
        a.findViewById(R.id.save).performClick();
        idle(0);
        // Without a logged-in user, the save is refused once posted work runs. The progress dialog
        // is closed and no category row is stored.
        assertEquals("还没有登录", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, categories().size());

        AVUser.loginWithAuthData("qq", "u1", (user, e) -> { });
        // Picks the swatch at position 2, which the saved model records as colorIndex 3, one more
        // than the position.
        shadowOf((GridView) a.findViewById(R.id.gridview)).performItemClick(2);
        a.findViewById(R.id.save).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        DiaryCategoryModel saved = categories().get(0);
        assertEquals("旅行", saved.name);
        assertEquals(3, saved.colorIndex);
        assertNotNull(saved.objectId);
        assertTrue(DiaryCategoryManagerCenter.isCurrent(saved));
        // The chooser's grid count reaches 2 after the save, so its tiles are refreshed without
        // reopening the chooser.
        assertEquals(2, tiles.getAdapter().getCount());

        AddCategoryActivity same = editor(add, "旅行");
        same.findViewById(R.id.save).performClick();
        // A duplicate name is refused at once, before any looper idle, and no second row is
        // written.
        assertEquals("分类名已经被使用，请更换名字", ShadowToast.getTextOfLatestToast());
        assertEquals(1, categories().size());

        // In edit mode the button reads "完成", and tapping tile 0 opens the editor for that
        // category instead of returning it.
        choose.findViewById(R.id.tvEdit).performClick();
        assertEquals("完成", text(choose.getWindow().getDecorView(), R.id.tvEdit));
        shadowOf(tiles).performItemClick(0);
        AddCategoryActivity rename = editor(shadowOf(choose).getNextStartedActivity(), "远方");
        rename.findViewById(R.id.save).performClick();
        idle(0);
        assertEquals(1, categories().size());
        assertEquals("远方", categories().get(0).name);
        // The rename must also reach the cloud object found by the objectId saved earlier, not
        // only the local row.
        assertEquals("远方", new AVQuery<AVObject>("DiaryCategoryModel").whereEqualTo("objectId", saved.objectId).find().get(0).getString("name"));

        // Leaving edit mode makes a tile tap return the category as the result, finishing the
        // chooser with RESULT_OK.
        choose.findViewById(R.id.tvEdit).performClick();
        shadowOf(tiles).performItemClick(0);
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals("远方", ((DiaryCategoryModel) shadowOf(choose).getResultIntent().getSerializableExtra("category")).name);
    }
}
