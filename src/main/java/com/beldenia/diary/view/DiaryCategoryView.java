/*
 * Two-column grid of category tiles backed by the inner CategoryAdapter, which reads the list
 * loaded from DiaryCategoryManagerCenter and adds one extra cell for adding a category.
 * onItemClick chooses among four outcomes by position and mode. The extra cell opens
 * AddCategoryActivity empty, and manage mode opens it with the tapped category. Otherwise a set
 * listener gets the choice, or else DiaryListActivity opens. The static instance lets another
 * screen refresh the live grid and is cleared on detach only if it still points here.
 */
package com.beldenia.diary.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.quavatra.base.db.CommDao;
import com.beldenia.diary.activity.category.DiaryListActivity;
import com.beldenia.diary.category.AddCategoryActivity;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.topic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The diary categories as coloured tiles with their diary counts, and a last tile that adds one.
 * A tap chooses the category (the listener, when one is set) or opens its diary list; in manage
 * mode (the manage text toggles it) a tap opens the category for renaming.
 */
public class DiaryCategoryView extends GridView implements AdapterView.OnItemClickListener {

    /**
     * The view built last, which AddCategoryActivity refreshes after a save.
     */
    public static DiaryCategoryView instance;

    public interface ICategoryListener {
        void onCategoryChoose(DiaryCategoryModel model);
    }

    /**
     * Replaced wholesale by refreshCategory; the adapter reads it directly, so it must be notified
     * after each swap.
     */
    private List<DiaryCategoryModel> list = new ArrayList<DiaryCategoryModel>();
    private CategoryAdapter adapter = new CategoryAdapter();
    private ICategoryListener listener;
    private TextView manageTextView;
    /**
     * While true, tiles show an edit hint instead of their counts, and taps open the editor.
     */
    private boolean manage = false;

    public DiaryCategoryView(Context context) {
        super(context);
        // Each new grid takes over the static slot, so the most recent one receives refreshes.
        instance = this;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setNumColumns(2);
        // 10dp in pixels, used for both gaps and all four paddings; at density 3 it is 30 px.
        int space = (int) (10 * getResources().getDisplayMetrics().density);
        setHorizontalSpacing(space);
        setVerticalSpacing(space);
        setPadding(space, space, space, space);
        setAdapter(adapter);
        setOnItemClickListener(this);
        // Loads the categories at once so the grid is filled before it first shows.
        refreshCategory();
    }

    public void refreshCategory() {
        list = DiaryCategoryManagerCenter.getAllAccount();
        adapter.notifyDataSetChanged();
    }

    public void setOnCategoryChooseListener(ICategoryListener listener) {
        this.listener = listener;
    }

    /**
     * The toolbar text that switches manage mode on (完成) and off (管理).
     */
    public void setManageTextView(TextView textView) {
        manageTextView = textView;
        manageTextView.setText("管理");
        manageTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redrawing the cells swaps every tile between count and hint; the list itself is
                // not reloaded.
                manage = !manage;
                manageTextView.setText(manage ? "完成" : "管理");
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Writes the number of undeleted diaries of the category, e.g. "3篇", into the TextView.
     */
    public static void queryDiaryByCategory(DiaryCategoryModel model, TextView textView) {
        long count = 0;
        try {
            // Counts only this category's undeleted diaries, on the calling thread, which for
            // getView is the UI thread. On a query error the count stays 0 and the tile shows 0篇.
            count = CommDao.queryWhere(DiaryModel.class).where().eq("category", model).and().eq("delete", 0).countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        textView.setText(count + "篇");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getContext();
        // Position list.size() is the add tile, one past the last category.
        if (position == list.size()) {
            context.startActivity(new Intent(context, AddCategoryActivity.class));
            return;
        }
        DiaryCategoryModel model = list.get(position);
        if (manage) {
            Intent intent = new Intent(context, AddCategoryActivity.class);
            intent.putExtra("category", model);
            context.startActivity(intent);
        } else if (listener != null) {
            listener.onCategoryChoose(model);
        } else {
            Intent intent = new Intent(context, DiaryListActivity.class);
            intent.putExtra("category", model);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A newer grid may already own the slot; clearing only this view's own reference leaves
        // that one reachable.
        if (instance == this) {
            instance = null;
        }
    }

    private static final int[] BACKGROUNDS = {R.drawable.account_bg_1, R.drawable.account_bg_2,
            R.drawable.account_bg_3, R.drawable.account_bg_4, R.drawable.account_bg_5,
            R.drawable.account_bg_6, R.drawable.account_bg_7, R.drawable.account_bg_8};

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One more than the categories, for the add tile; with none stored, the grid shows
            // just that tile.
            return list.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add tile has no model, so it yields null.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells keep their old background, visibility and text, so both branches
                // below set all three.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.diary_category_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView sum = (TextView) convertView.findViewById(R.id.sum);
            if (position == list.size()) {
                convertView.setBackgroundResource(R.drawable.account_bg_add);
                name.setText("添加分类");
                sum.setVisibility(View.GONE);
                return convertView;
            }
            DiaryCategoryModel model = list.get(position);
            // Values out of range fall back to 1: colorIndex 0 or 9 both draw account_bg_1, and 3
            // draws BACKGROUNDS[2].
            int color = model.colorIndex >= 1 && model.colorIndex <= 8 ? model.colorIndex : 1;
            convertView.setBackgroundResource(BACKGROUNDS[color - 1]);
            name.setText(model.name);
            // A cell recycled from the add tile has sum hidden, so it is shown again here.
            sum.setVisibility(View.VISIBLE);
            if (manage) {
                sum.setText("点击修改");
            } else {
                queryDiaryByCategory(model, sum);
            }
            return convertView;
        }
    }
}
