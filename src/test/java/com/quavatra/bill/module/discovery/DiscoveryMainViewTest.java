/*
 * These tests build the discovery tab directly inside a bare Activity. They cover forum-list
 * loading and caching, the tool grid's launch intents, and the unread-comment badge with its login
 * gate. Each test calls AVOSCloud.reset() first. open() builds a fresh DiscoveryMainView each
 * time, so its loading runs again, and next() pops the intents the activity starts.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.cache.ForumCache;
import com.quavatra.forum.model.ForumModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryMainViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        AVOSCloud.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DiscoveryMainView open() {
        DiscoveryMainView view = new DiscoveryMainView(activity);
        activity.setContentView(view);
        return view;
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key. The object is saved before it is returned, so later records can point to it.
     */
    private static AVObject save(String className, Object... keyValues) throws Exception {
        AVObject o = new AVObject(className);
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        o.save();
        return o;
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void forumListComesFromTheStoreThenTheCacheAndOpensItsPosts() throws Exception {
        // Only published forums are shown: the draft is left out, so the list holds a header, one
        // forum and a footer.
        save("Forum", "nameCn", "记账交流", "discription", "晒账单", "published", true);
        save("Forum", "nameCn", "草稿", "published", false);
        DiscoveryMainView view = open();
        ListView list = (ListView) view.findViewById(R.id.listview);
        DiscoveryKit.waitFor(() -> list.getAdapter().getCount() == 3); // header + one forum + footer
        // The loaded list is also written to ForumCache.
        assertEquals("记账交流", ForumCache.load(ForumCache.FORUM_CACHE).get(0).nameCn);

        // Position 1 is the forum row after the header, and the tapped ForumModel travels as the
        // serializable extra "forum".
        list.performItemClick(null, 1, 0);
        Intent intent = next();
        assertEquals(PostListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("记账交流", ((ForumModel) intent.getSerializableExtra("forum")).nameCn);

        // A cached list is shown at once, the store is not asked.
        ForumModel cached = new ForumModel();
        cached.nameCn = "缓存的版块";
        ForumCache.save(ForumCache.FORUM_CACHE, Collections.singletonList(cached));
        // The store is reset after the cache is written, so the row checked below can only come
        // from the cache, and it is there without any waiting.
        AVOSCloud.reset();
        ListView list2 = (ListView) open().findViewById(R.id.listview);
        assertEquals(3, list2.getAdapter().getCount());
        assertEquals("缓存的版块", ((TextView) list2.getAdapter().getView(1, null, list2).findViewById(R.id.type)).getText());
    }

    @Test
    public void toolGridOpensHoroscopeAndWebTools() {
        GridView grid = (GridView) open().findViewById(R.id.grid);
        // There are nine tools: position 0 opens the horoscope detail with type "0", and position
        // 4 opens a web page whose title and address come in the extras.
        assertEquals(9, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent intent = next();
        assertEquals(StarDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", intent.getStringExtra("more_item_type"));

        grid.performItemClick(null, 4, 0);
        intent = next();
        assertEquals(WebH5Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("号码解析", intent.getStringExtra("title"));
        assertEquals("http://www.vendor.example/xbwl/jzys/haoma.html", intent.getStringExtra("url"));
    }

    @Test
    public void commentsToMeNeedLoginAndTheBadgeCountsOnlyNewCommentsByOthers() throws Exception {
        View left = open().findViewById(R.id.tvLeft);
        // With nobody signed in, the tap shows the login dialog and starts no activity.
        left.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login.findViewById(R.id.tvLoginQQ));
        assertNull(next());

        // other signs in first and me last, so me is the current user when the view opens.
        AVUser other = DiscoveryKit.login("other");
        AVUser me = DiscoveryKit.login("me");
        AVObject post = save("Post", "user", me, "content", "今天省了50");
        // Of the four comments, only the two from other to me count; the one from me to me and the
        // one addressed to other are left out, so the badge reads 2.
        save("Comment", "post", post, "toUser", me, "user", other, "content", "厉害");
        save("Comment", "post", post, "toUser", me, "user", other, "content", "学习了");
        save("Comment", "post", post, "toUser", me, "user", me, "content", "谢谢");
        save("Comment", "post", post, "toUser", other, "user", me, "content", "不是我的帖子");
        DiscoveryMainView view = open();
        TextView unread = (TextView) view.findViewById(R.id.unread);
        DiscoveryKit.waitFor(() -> unread.getVisibility() == View.VISIBLE);
        assertEquals("2", unread.getText().toString());

        // Opening the comment list hides the badge at once.
        view.findViewById(R.id.tvLeft).performClick();
        assertEquals(View.GONE, unread.getVisibility());
        Intent intent = next();
        assertEquals(CommentToMeActivity.class.getName(), intent.getComponent().getClassName());
        CommentToMeActivity comments = Robolectric.buildActivity(CommentToMeActivity.class, intent).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.listview);
        DiscoveryKit.waitFor(() -> list.getAdapter().getCount() == 2);
        // The later comment is listed first.
        assertEquals("学习了", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvContent)).getText());

        // Read now: nothing new until another comment comes.
        TextView unread2 = (TextView) open().findViewById(R.id.unread);
        DiscoveryKit.waitFor(() -> unread2.getVisibility() == View.GONE);
        // After the list was opened, a fresh view shows nothing unread; one more comment from
        // other then gives 1, not 3, so only comments after that read are counted.
        save("Comment", "post", post, "toUser", me, "user", other, "content", "再来一条");
        TextView unread3 = (TextView) open().findViewById(R.id.unread);
        DiscoveryKit.waitFor(() -> unread3.getVisibility() == View.VISIBLE);
        assertEquals("1", unread3.getText().toString());
    }
}
