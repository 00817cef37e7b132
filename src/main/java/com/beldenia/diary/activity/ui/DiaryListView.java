/*
 * Wraps a ListView fed by DiaryAdapter. refreshList reloads the adapter's data, scrolling to the
 * end asks the adapter for the next page, and a tap hands the tapped diary to ReadDiaryActivity. A
 * blank footer view pads the list end, and callers set its height through resetSpaceHeight. The
 * hidden flag remembers that the window went away, so showing it again reloads once.
 */
package com.beldenia.diary.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.beldenia.diary.activity.ReadDiaryActivity;
import com.beldenia.diary.adapter.DiaryAdapter;

/**
 * The diary list: the diaries of the current category, newest first, ten more each time the end
 * is reached; a row opens the diary. It reloads when its window shows again, so diaries written
 * or edited meanwhile appear.
 */
public class DiaryListView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private DiaryAdapter adapter;
    private View footView;
    /**
     * Brackets the nextPage call in onScroll and is true only while that call runs.
     */
    private boolean isRequestingNextPage = false;
    /**
     * True after the window was hidden, so the next VISIBLE reloads the list exactly once; the
     * first showing doesn't reload.
     */
    private boolean hidden = false;

    public DiaryListView(Context context) {
        this(context, null);
    }

    public DiaryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setDivider(null);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Blank spacer at the list end, sized by resetSpaceHeight; it takes its own touches.
        listView.addFooterView(footView = new View(context));
        // Consuming its touches keeps the spacer from acting as a row.
        footView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView.setAdapter(adapter = new DiaryAdapter());
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Reloads the adapter's data, then redraws; the notify must follow refresh or the list keeps
     * showing the old rows.
     */
    public void refreshList() {
        adapter.refresh();
        adapter.notifyDataSetChanged();
    }

    public void resetSpaceHeight(int height) {
        footView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer sits at position getCount(), so a tap on it is ignored here.
        if (position >= adapter.getCount()) {
            return;
        }
        Intent intent = new Intent(getContext(), ReadDiaryActivity.class);
        intent.putExtra("diary", adapter.getItem(position));
        getContext().startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page loads once the last row, the footer included, becomes visible.
        if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount && !isRequestingNextPage) {
            // Example: 10 rows plus the footer give totalItemCount 11; with rows 3 to 10 visible,
            // 3 + 8 = 11 reaches the end and a page loads. totalItemCount above 1 means at least
            // one real row besides the footer.
            isRequestingNextPage = true;
            adapter.nextPage();
            isRequestingNextPage = false;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE marks the list hidden; only a later VISIBLE reloads it.
        if (visibility != VISIBLE) {
            hidden = true;
        } else if (hidden) {
            hidden = false;
            refreshList();
        }
    }
}
