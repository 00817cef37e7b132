/*
 * Edits the stored category lists for the expense and income tabs. The current tab's list comes
 * from CategoryManager and is held by CategoryAdapter. The user can drag to reorder, switch to
 * delete mode to remove rows, or add a category through AddCategoryActivity. All edits stay in the
 * adapter's list until save() runs, which happens before each tab switch and on finish. save()
 * drops duplicate names, refuses an empty list, then replaces the stored rows for selectMode with
 * the list. Because selectMode names the tab whose list the adapter holds, it must not change
 * before that save.
 */
package com.quavatra.bill.module.settings.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.zhy.changeskin.SkinManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class CategoryActivity extends BaseSwipeBackActivity implements View.OnClickListener
{
    /**
     * Passed to CategoryAdapter.setStatus: in order mode rows show drag handles, in delete mode
     * they show delete buttons.
     */
    public static final int STATUS_ORDER = 0;
    public static final int STATUS_DELETE = 1;

    private ImageView imgBack;
    private TextView zhichu;
    private TextView shouru;
    private TextView rightText;
    private DragSortListView listView;
    private CategoryAdapter adapter;
    private TextView addCategory;

    private int status = STATUS_ORDER;// 0:可排序 1:可删除
    /**
     * Starts at -1 so the first switchMode call never returns early. On that first call save()
     * finds no list in the adapter and returns without writing.
     */
    private int selectMode = -1;

    /**
     * Scratch map keyed by category name, used to find duplicates. Both users clear it first.
     */
    private HashMap<String, CategoryModel> map = new HashMap<>();

    /**
     * Moves the dragged item by removing it and re-inserting it at the drop index. For example,
     * with [A,B,C], drop(0,2) leaves [B,C] after the removal and [B,C,A] after the insert.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            CategoryModel item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        initHolder();
        bindListener();
    }

    private void initHolder()
    {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        listView = (DragSortListView) findViewById(R.id.list);
        adapter = new CategoryAdapter(listView);
        listView.setAdapter(adapter);
        listView.setDropListener(onDrop);

        zhichu = (TextView) findViewById(R.id.zhichu);
        shouru = (TextView) findViewById(R.id.shouru);
        rightText = (TextView) findViewById(R.id.rightText);
        addCategory = (TextView) findViewById(R.id.addCategory);
        addCategory.setBackgroundDrawable(SelectorHelp.newSeletor(0xfff0f0f0, 0xffe0e0e0));
        // The initial tab comes from the "mode" extra and defaults to expense. Until switchMode
        // runs, the adapter's list is null and getCount reports zero rows.
        AppContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switchMode(getIntent().getIntExtra("mode", WriteBillActivity.MODE_ZHICHU));
            }
        }, 100);

    }

    private void bindListener()
    {
        imgBack.setOnClickListener(this);
        zhichu.setOnClickListener(this);
        shouru.setOnClickListener(this);
        addCategory.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v == imgBack)
        {
            finish();
        }
        else if (v == zhichu)
        {
            switchMode(WriteBillActivity.MODE_ZHICHU);
        }
        else if (v == shouru)
        {
            switchMode(WriteBillActivity.MODE_SHOURU);
        }
        else if (v == addCategory)
        {
            Intent intent = new Intent(this, AddCategoryActivity.class);
            intent.putExtra("mode", selectMode);
            // onActivityResult checks only the result code, not this request code.
            startActivityForResult(intent, 10000);
        }
        else if (v == rightText)
        {
            // The button label names the mode a tap will switch to. Dragging is turned off while
            // delete mode is active.
            if (status == STATUS_ORDER)
            {
                status = STATUS_DELETE;
                rightText.setText("排序");
                listView.setDragEnabled(false);
            }
            else
            {
                status = STATUS_ORDER;
                rightText.setText("删除");
                listView.setDragEnabled(true);
            }
            adapter.setStatus(status);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Returns early for the current mode, so tapping the active tab does not save or reload.
     * save() must run while selectMode still names the old tab, because its delete clause uses
     * selectMode; updating it first would clear the other tab's stored rows. After saving, the tab
     * colours are swapped using skin resources and the new mode's list is loaded.
     */
    private void switchMode(int mode)
    {
        if (selectMode == mode)
        {
            return;
        }
        save();
        selectMode = mode;
        if (selectMode == WriteBillActivity.MODE_SHOURU)
        {
            shouru.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_choose"));
            shouru.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
            zhichu.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_normal"));
            zhichu.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            shouru.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_normal"));
            shouru.setTextColor(getResources().getColor(R.color.white));
            zhichu.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_choose"));
            zhichu.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
        }
        // Loads the stored list for the mode, or built-in defaults when none are stored.
        adapter.setData(CategoryManager.getCategoryList(selectMode));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish() has been requested; the adapter still holds the list, so the
        // current tab is saved on leaving.
        save();
    }

    private void save()
    {
        /**
         * 保存当前模式下的类别顺序
         */
        List<CategoryModel> list = adapter.getList();

        // 对重复的类别进行特殊处理
        if (list == null)
        {
            return;
        }
        // Duplicates are removed from the adapter's own list in place, keeping the first
        // occurrence. For example, [Food, Bus, Food] becomes [Food, Bus]. The i-- makes the
        // element that shifted into slot i get checked next.
        map.clear();
        for (int i = 0; i < list.size(); i++)
        {
            CategoryModel model = list.get(i);
            if (map.get(model.name) != null)
            {
                list.remove(i);
                i--;
            }
            else
            {
                map.put(model.name, model);
            }
        }

        // An empty list shows a toast and returns before the delete, so the rows already stored
        // for this mode are left as they were.
        if (list.size() == 0)
        {
            ToastTool.showToast("至少需要一个类别");
            return;
        }

        try
        {
            // Deletes every stored row of the current mode, then writes the list back. A
            // SQLException is only printed.
            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = CommDao.deleteBuilder(CategoryModel.class);
            deleteBuilder.where().eq("mode", selectMode);
            deleteBuilder.delete();
            CommDao.createOrUpdateAll(list, new HashMap<>());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // AddCategoryActivity builds this model with the mode it was given, which is
            // selectMode.
            CategoryModel model = (CategoryModel) data.getSerializableExtra("model");
            // 检查是否有重复的类别
            List<CategoryModel> list = adapter.getList();
            // Applies the same in-place duplicate removal as save(), which also fills map with
            // every remaining name.
            map.clear();
            for (int i = 0; i < list.size(); i++)
            {
                CategoryModel item = list.get(i);
                if (map.get(item.name) != null)
                {
                    list.remove(i);
                    i--;
                }
                else
                {
                    map.put(item.name, item);
                }
            }

            // Because map now holds every name in the list, this lookup tests the new name against
            // all existing categories.
            if (map.get(model.name) != null)
            {
                ToastTool.showToast("类别已存在，请重新设置");
                return;
            }
            // Appended at the end of the list; it reaches the database only when save() next runs.
            adapter.insert(model, adapter.getCount());
            adapter.notifyDataSetChanged();
        }
    }

}
