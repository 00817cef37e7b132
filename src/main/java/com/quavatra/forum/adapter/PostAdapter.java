/*
 * Binds post rows and handles their taps. Read and vote marks are kept per post id in local ORM
 * tables through CommDao, and each bind queries those tables to choose a text color. Votes go to
 * ForumServer while the row's count is also raised locally. Comments pass through QandATool's
 * login check and then ForumServer.addComment.
 */
package com.quavatra.forum.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.QandATool;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.network.ForumServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of posts ("Post" objects with their "user" included). A tap on a row marks the post read and
 * opens the comment box (login first); "赞" votes once.
 */
public class PostAdapter extends AVObjectListAdapter {
    private final Activity activity;

    public PostAdapter(Activity activity) {
        // The adapter owns its list, and setList copies posts into it.
        super(new ArrayList<AVObject>(), R.layout.adapter_forum_post);
        this.activity = activity;
    }

    /**
     * The list is cleared first, so each call replaces the rows, and the caller's list is not
     * kept.
     */
    public void setList(List<AVObject> posts) {
        list.clear();
        list.addAll(posts);
        notifyDataSetChanged();
    }

    @Override
    protected void bindView(View convertView, final AVObject post) {
        // "user" is expected to be included by the query. nickName turns a null user into the
        // anonymous name.
        final AVObject user = post.getAVObject("user");
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
        TextView tvVote = (TextView) convertView.findViewById(R.id.tvVote);
        tvName.setText(nickName(user));
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(DateUtils.formatDate(post.getCreatedAt().getTime()));
        tvContent.setText(post.getString("content"));
        // Read posts get the first, dimmer color. This runs a database query for every bind.
        tvContent.setTextColor(hasRecord(ReadRecord.class, post.getObjectId()) ? 0xFF999999 : 0xFF333333);
        tvVote.setText("赞 " + post.getInt("voteCount"));
        // Listeners are set again on every bind because rows are recycled and would otherwise act
        // on an older post.
        tvVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(post);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read record is written only once per post. Notifying redraws the rows, so
                // this one dims right away.
                if (!hasRecord(ReadRecord.class, post.getObjectId())) {
                    ReadRecord record = new ReadRecord();
                    record.postId = post.getObjectId();
                    CommDao.createOrUpdateModel(record);
                    notifyDataSetChanged();
                }
                // The comment dialog opens whether or not the post was already read.
                showCommentDialog(post);
            }
        });
    }

    /**
     * Both a null user and an empty nickname give the anonymous name.
     */
    public static String nickName(AVObject user) {
        String name = user == null ? null : user.getString("nickname");
        return TextUtils.isEmpty(name) ? "匿名" : name;
    }

    /**
     * Looks up rows of the given record table by the postId column. A null result counts as no
     * record.
     */
    private static boolean hasRecord(Class<? extends BaseOrmModel> c, String postId) {
        Map<String, Object> keys = new HashMap<>();
        keys.put("postId", postId);
        List<?> rows = CommDao.query(keys, c);
        return rows != null && !rows.isEmpty();
    }

    /**
     * The local VoteRecord is what enforces one vote per post on this device. It is written before
     * the server call, which has no callback.
     */
    private void vote(AVObject post) {
        if (hasRecord(VoteRecord.class, post.getObjectId())) {
            ToastTool.showToast("已经赞过了");
            return;
        }
        VoteRecord record = new VoteRecord();
        record.postId = post.getObjectId();
        CommDao.createOrUpdateModel(record);
        ForumServer.vote(post);
        // The server increments its own pointer object, so the shown post is bumped by hand. For
        // example, voteCount 4 becomes 5, and the row then reads "赞 5".
        post.put("voteCount", post.getInt("voteCount") + 1);
        notifyDataSetChanged();
    }

    /**
     * When a login prompt is needed, this method returns and calls itself again after a type-0
     * login, so the dialog opens only for a logged-in user.
     */
    private void showCommentDialog(final AVObject post) {
        if (QandATool.showLoginDialog(activity, new ILoginListener() {
            @Override
            public void onLogin(String openId, int type) {
                if (type == 0) {
                    showCommentDialog(post);
                }
            }
        })) {
            return;
        }
        final EditText edit = new EditText(activity);
        edit.setHint("写下你的评论");
        new AlertDialog.Builder(activity)
                .setTitle("评论")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed text that is empty is refused, and the dialog still closes.
                        String content = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(content)) {
                            ToastTool.showToast("评论不能为空");
                            return;
                        }
                        ForumServer.addComment(post, content, new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                ToastTool.showToast(e == null ? "评论成功" : "评论失败：" + e.getMessage());
                            }
                        });
                    }
                })
                .show();
    }
}
