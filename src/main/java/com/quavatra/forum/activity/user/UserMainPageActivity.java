/*
 * Shows one user's profile header and posts. The user object comes from the intent. It supplies
 * the nickname and avatar, and it is the query key for ForumServer.getUserPosts, whose result
 * replaces the adapter's rows once.
 */
package com.quavatra.forum.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.Tool.ImageOption;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.network.ForumServer;

import java.util.List;

/**
 * A user's forum page (extra "user", the AVUser): avatar, nickname and the user's posts.
 */
public class UserMainPageActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list_page);
        ((TextView) findViewById(R.id.tvTitle)).setText("个人主页");
        // The shared list layout keeps its user header hidden, and this screen is the one that
        // shows it.
        findViewById(R.id.layoutUser).setVisibility(View.VISIBLE);
        // The user arrives as a Parcelable AVObject, so its fields are read without a fetch.
        AVObject user = getIntent().getParcelableExtra("user");
        ((TextView) findViewById(R.id.nickname)).setText(PostAdapter.nickName(user));
        String photo = user.getString("photo");
        // With no photo, the image view keeps whatever the layout gives it.
        if (photo != null) {
            ImageLoader.getInstance().displayImage(photo, (ImageView) findViewById(R.id.imgIcon), ImageOption.getRoundOptions());
        }
        final TextView empty = (TextView) findViewById(R.id.empty);
        final PostAdapter adapter = new PostAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ForumServer.getUserPosts(user, new ForumServer.IForumDataListener() {
            @Override
            public void onData(List list, AVException e) {
                // On failure, only the empty view's text changes.
                if (e != null) {
                    empty.setText("加载失败：" + e.getMessage());
                    return;
                }
                adapter.setList(list);
                // An empty result shows the layout's empty view with its own text.
                empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
