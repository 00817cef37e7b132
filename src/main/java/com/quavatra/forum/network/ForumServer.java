/*
 * Builds and runs the cloud queries and writes for boards, posts, comments and votes.
 * getPublishedForum blocks the caller. The others run in the background and report through a
 * callback. Posts and comments refer to their board, post and users through pointers made by id,
 * so saving never needs a full fetch.
 */
package com.quavatra.forum.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.forum.model.ForumModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Forum calls on the cloud store. Classes: "Forum" {nameCn, discription, iconUrl, published},
 * "Post" {forum, user, content, voteCount}, "Comment" {post, toUser (the post's author), user, content}.
 */
public class ForumServer {
    /**
     * Only getPublishedForum pages with this size. The other queries take at most 100 rows.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * The list holds raw AVObjects from the query.
     */
    public interface IForumDataListener {
        void onData(List list, AVException e);
    }

    /** One page of the published forums, oldest first. Blocking; null on failure. */
    public static List<ForumModel> getPublishedForum(int page) {
        AVQuery<AVObject> q = new AVQuery<>("Forum");
        q.whereEqualTo("published", true);
        q.orderByAscending("createdAt");
        // Page numbers start at 0. Page 2 skips 40 rows and returns rows 41 to 60.
        q.skip(page * PAGE_SIZE);
        q.limit(PAGE_SIZE);
        try {
            List<ForumModel> list = new ArrayList<>();
            // find() blocks, and any AVException it throws turns the whole page into null.
            for (AVObject o : q.find()) {
                ForumModel model = new ForumModel();
                model.objectId = o.getObjectId();
                model.nameCn = o.getString("nameCn");
                model.discription = o.getString("discription");
                model.iconUrl = o.getString("iconUrl");
                list.add(model);
            }
            return list;
        } catch (AVException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Comments by others on the user's posts. */
    private static AVQuery<AVObject> commentsToMe(AVUser user) {
        AVQuery<AVObject> q = new AVQuery<>("Comment");
        q.whereEqualTo("toUser", user);
        // Leaving out the user's own comments means replies on one's own posts are never counted
        // as unread.
        q.whereNotEqualTo("user", user);
        return q;
    }

    /** Counts the comments to the user made after sinceMillis; no user has none. */
    public static void getUnReadComment(long sinceMillis, AVUser user, CountCallback callback) {
        // A null user reports a count of 0 at once, without touching the network.
        if (user == null) {
            callback.done(0, null);
            return;
        }
        AVQuery<AVObject> q = commentsToMe(user);
        // The comparison is strict, so a comment exactly at sinceMillis is not counted.
        q.whereGreaterThan("createdAt", new Date(sinceMillis));
        q.countInBackground(callback);
    }

    /** The newest comments to the user, with their authors and posts. */
    public static void getCommentsToMe(AVUser user, final IForumDataListener listener) {
        AVQuery<AVObject> q = commentsToMe(user);
        // Including "user" and "post" lets the list show author names and post text without
        // further fetches.
        q.include("user");
        q.include("post");
        q.orderByDescending("createdAt");
        q.limit(100);
        find(q, listener);
    }

    /** The newest posts of a forum, with their authors. */
    public static void getPosts(ForumModel forum, IForumDataListener listener) {
        AVQuery<AVObject> q = new AVQuery<>("Post");
        // A pointer made from the id alone is enough to match the "forum" field.
        q.whereEqualTo("forum", AVObject.createWithoutData("Forum", forum.objectId));
        q.include("user");
        q.orderByDescending("createdAt");
        q.limit(100);
        find(q, listener);
    }

    /** The newest posts of a user. */
    public static void getUserPosts(AVObject user, IForumDataListener listener) {
        AVQuery<AVObject> q = new AVQuery<>("Post");
        q.whereEqualTo("user", user);
        q.include("user");
        q.orderByDescending("createdAt");
        q.limit(100);
        find(q, listener);
    }

    private static void find(AVQuery<AVObject> q, final IForumDataListener listener) {
        q.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                listener.onData(list, e);
            }
        });
    }

    /** A post by the current user in the forum. */
    public static void createPost(ForumModel forum, String content, SaveCallback callback) {
        AVObject post = new AVObject("Post");
        post.put("forum", AVObject.createWithoutData("Forum", forum.objectId));
        post.put("user", AVUser.getCurrentUser());
        post.put("content", content);
        // voteCount starts at 0, so later reads and increments find a number.
        post.put("voteCount", 0);
        post.saveInBackground(callback);
    }

    /** A comment by the current user on the post, addressed to the post's author. */
    public static void addComment(AVObject post, String content, SaveCallback callback) {
        AVObject comment = new AVObject("Comment");
        // Only the post's id is needed for the pointer.
        comment.put("post", AVObject.createWithoutData("Post", post.getObjectId()));
        // The author comes from the post's "user" field, so that field must be loaded on the post
        // passed in.
        comment.put("toUser", post.getAVObject("user"));
        comment.put("user", AVUser.getCurrentUser());
        comment.put("content", content);
        comment.saveInBackground(callback);
    }

    public static void vote(AVObject post) {
        AVObject object = AVObject.createWithoutData("Post", post.getObjectId());
        // increment is applied on the server, so votes from several devices add up. The save has
        // no callback.
        object.increment("voteCount");
        object.saveInBackground();
    }
}
