/*
 * Loads the comments that other users left on the current user's posts, shows them in a list, and
 * records the newest one's time as the read mark. The server callback fills the shared list, the
 * adapter reads that same list, and the saved time is later used by ForumServer.getUnReadComment
 * as its lower bound.
 */
package com.quavatra.forum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.R;
import com.quavatra.forum.adapter.AVObjectListAdapter;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.network.ForumServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments by others on the logged-in user's posts, newest first. Showing them marks them read:
 * LAST_FORUM_UNREAD takes the newest one's time, and the discovery tab counts only later ones.
 */
public class CommentToMeActivity extends BaseSwipeBackActivity {
    /**
     * The adapter holds this same list by reference, so adding to it and then notifying is enough
     * to redraw.
     */
    private final List<AVObject> comments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list_page);
        ((TextView) findViewById(R.id.tvTitle)).setText("评论我的");
        final TextView empty = (TextView) findViewById(R.id.empty);
        // The adapter is created before the query starts, so the callback always finds it
        // attached.
        final CommentAdapter adapter = new CommentAdapter();
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ForumServer.getCommentsToMe(AVUser.getCurrentUser(), new ForumServer.IForumDataListener() {
            @Override
            public void onData(List list, AVException e) {
                // On failure, the empty view's text changes but its visibility is left as it is.
                if (e != null) {
                    empty.setText("加载失败：" + e.getMessage());
                    return;
                }
                // onCreate runs once per activity instance, so appending here cannot duplicate
                // rows.
                comments.addAll(list);
                adapter.notifyDataSetChanged();
                empty.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
                // Index 0 is the newest comment because the query sorts by createdAt in descending
                // order. getUnReadComment counts only times strictly later than this one. For
                // example, if the newest comment is at 1000 ms, only comments after 1000 ms are
                // counted as unread. When the list is empty, the old mark stays.
                if (!comments.isEmpty()) {
                    RhythmUtil.saveValue("LAST_FORUM_UNREAD", "" + comments.get(0).getCreatedAt().getTime());
                }
            }
        });
    }

    /**
     * This is an inner class, so it binds rows straight from the activity's comments list.
     */
    private class CommentAdapter extends AVObjectListAdapter {
        CommentAdapter() {
            super(comments, R.layout.adapter_forum_comment);
        }

        @Override
        protected void bindView(View convertView, AVObject comment) {
            // "post" is included by the query, but a deleted post can still come back null, so the
            // label then shows no text.
            AVObject post = comment.getAVObject("post");
            ((TextView) convertView.findViewById(R.id.tvName)).setText(PostAdapter.nickName(comment.getAVObject("user")));
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(DateUtils.formatDate(comment.getCreatedAt().getTime()));
            ((TextView) convertView.findViewById(R.id.tvContent)).setText(comment.getString("content"));
            ((TextView) convertView.findViewById(R.id.tvPost)).setText("评论了你的帖子：" + (post == null ? "" : post.getString("content")));
        }
    }
}
