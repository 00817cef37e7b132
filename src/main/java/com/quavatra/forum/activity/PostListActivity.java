/*
 * Shows one board's posts and reloads them each time the screen comes back to the foreground.
 * onCreate reads the board from the intent and attaches an empty PostAdapter. onResume queries
 * that board's posts and replaces the adapter's rows.
 */
package com.quavatra.forum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.network.ForumServer;

import java.util.List;

/**
 * The posts of the forum given as extra "forum" (ForumModel), newest first.
 */
public class PostListActivity extends BaseSwipeBackActivity {
    private ForumModel forum;
    private PostAdapter adapter;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list_page);
        // The extra must be present, because forum is used right away for the title and later for
        // the query.
        forum = (ForumModel) getIntent().getSerializableExtra("forum");
        ((TextView) findViewById(R.id.tvTitle)).setText(forum.nameCn);
        empty = (TextView) findViewById(R.id.empty);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new PostAdapter(this));
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so a post just written shows.
        ForumServer.getPosts(forum, new ForumServer.IForumDataListener() {
            @Override
            public void onData(List list, AVException e) {
                if (e != null) {
                    empty.setText("加载失败：" + e.getMessage());
                    empty.setVisibility(View.VISIBLE);
                    return;
                }
                // setList replaces the rows rather than adding to them, so repeated resumes never
                // duplicate posts.
                adapter.setList(list);
                // The text is reset here because an earlier failed load may have left an error
                // message.
                empty.setText("还没有帖子，快来发第一帖吧");
                empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
