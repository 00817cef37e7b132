/*
 * Builds a post editor whose board spinner is filled from the on-disk forum cache. Sending checks
 * the inputs, then login, and only then disables the button and saves the post through
 * ForumServer. A successful save closes the screen. If login has to happen first, the onLogin
 * callback replays the click, so every check runs again.
 */
package com.quavatra.forum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.QandATool;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.forum.cache.ForumCache;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.network.ForumServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a post in the forum picked from the cached forum list. An empty post is refused; sending
 * needs a logged-in user.
 */
public class CreateForumActivity extends BaseSwipeBackActivity implements View.OnClickListener, ILoginListener {
    /**
     * Spinner entries are built from this list in the same order, so a spinner position is also an
     * index into forums.
     */
    private final List<ForumModel> forums = new ArrayList<>();
    private Spinner spForum;
    private EditText etContent;
    private View tvSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_forum);
        spForum = (Spinner) findViewById(R.id.spForum);
        etContent = (EditText) findViewById(R.id.etContent);
        tvSend = findViewById(R.id.tvRight);
        // With no cache, or an unreadable one, forums stays empty. The spinner is then blank and
        // onClick refuses to send.
        List<ForumModel> cached = ForumCache.load(ForumCache.FORUM_CACHE);
        if (cached != null) {
            forums.addAll(cached);
        }
        List<String> names = new ArrayList<>();
        for (ForumModel model : forums) {
            names.add(model.nameCn);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spForum.setAdapter(adapter);
        findViewById(R.id.imgBack).setOnClickListener(this);
        tvSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back and send share this listener, so anything that is not back is treated as send.
        if (v.getId() == R.id.imgBack) {
            finish();
            return;
        }
        // Trimming means text that is only whitespace is refused as empty.
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastTool.showToast("内容不能为空");
            return;
        }
        // This guard keeps forums.get(...) below from being called on an empty list.
        if (forums.isEmpty()) {
            ToastTool.showToast("暂无可发帖的版块");
            return;
        }
        // When this returns true, sending stops here and resumes through onLogin.
        if (QandATool.showLoginDialog(this, this)) {
            return;
        }
        // The button stays disabled until the save callback runs, and it is re-enabled on both
        // success and failure, so a second tap cannot create a duplicate post.
        tvSend.setEnabled(false);
        ForumServer.createPost(forums.get(spForum.getSelectedItemPosition()), content, new SaveCallback() {
            @Override
            public void done(AVException e) {
                tvSend.setEnabled(true);
                if (e == null) {
                    ToastTool.showToast("发布成功");
                    finish();
                } else {
                    ToastTool.showToast("发布失败：" + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onLogin(String openId, int type) {
        // Only login type 0 replays the send click, which runs the content, board and login checks
        // again.
        if (type == 0) {
            tvSend.performClick();
        }
    }
}
