/*
 * Runs a whole forum round trip against the in-process backend. One user with a nickname posts
 * into a board that is both saved as a Forum row and cached as a ForumModel. Blank text is
 * refused, and real text is saved as a Post pointing at the author; the post list for that board
 * then shows the nickname and the board name. A second user then votes twice, opens the post and
 * comments. The comment must point at the commenter as user and at the post's author as toUser.
 */
package com.quavatra.forum.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.R;
import com.quavatra.bill.module.discovery.DiscoveryKit;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.cache.ForumCache;
import com.quavatra.forum.model.ForumModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateForumActivityTest {

    @Before
    public void setUp() {
        // Empties the in-process store before each test, so counts such as the Post and Comment
        // sizes start from zero.
        AVOSCloud.reset();
    }

    @Test
    public void emptyPostIsRefusedAndAWrittenOneShowsInItsForum() throws Exception {
        AVUser me = DiscoveryKit.login("me");
        me.put("nickname", "小美");
        me.save();
        AVObject board = new AVObject("Forum");
        board.put("nameCn", "记账交流");
        board.save();
        ForumModel forum = new ForumModel();
        // The cached ForumModel is tied to the stored Forum row through this objectId.
        forum.objectId = board.getObjectId();
        forum.nameCn = "记账交流";
        ForumCache.save(ForumCache.FORUM_CACHE, Collections.singletonList(forum));

        CreateForumActivity create = Robolectric.buildActivity(CreateForumActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.etContent)).setText("   ");
        create.findViewById(R.id.tvRight).performClick();
        // The test expects text made only of spaces to count as empty.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new AVQuery<>("Post").find().size());

        ((EditText) create.findViewById(R.id.etContent)).setText("本月省下300元");
        create.findViewById(R.id.tvRight).performClick();
        // Saving the post is asynchronous here; the toast and row checks follow once the screen
        // reports it is finishing.
        DiscoveryKit.waitFor(create::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(me.getObjectId(), posts(1).getAVObject("user").getObjectId());

        Intent intent = new Intent().putExtra("forum", forum);
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listview);
        // Waits for the list to load; exactly one row is expected, the post just written.
        DiscoveryKit.waitFor(() -> listView.getAdapter().getCount() == 1);
        TextView name = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.tvName);
        assertEquals("小美", name.getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.tvTitle)).getText().toString().contains("记账交流"));

        // Another user reads it, votes once and comments; the comment is addressed to the author.
        AVUser other = DiscoveryKit.login("other");
        // One row view serves both vote clicks, so the second tap meets the same row and its
        // already-voted state.
        View row = listView.getAdapter().getView(0, null, listView);
        row.findViewById(R.id.tvVote).performClick();
        row.findViewById(R.id.tvVote).performClick();
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
        // Two taps give one vote: the second is refused with a toast, and the stored count stays
        // 1.
        assertEquals(1, posts(1).getInt("voteCount"));
        row.performClick();
        // Opening the post writes one ReadRecord row to the local database.
        assertEquals(1, CommDao.queryCount(ReadRecord.class));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText("我也要省钱");
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DiscoveryKit.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        AVObject comment = new AVQuery<>("Comment").find().get(0);
        assertEquals(me.getObjectId(), comment.getAVObject("toUser").getObjectId());
        assertEquals(other.getObjectId(), comment.getAVObject("user").getObjectId());
    }

    /**
     * Asserts the number of Post rows before returning the first, so posts(1) yields the only
     * post.
     */
    private static AVObject posts(int expected) throws Exception {
        List<AVObject> posts = new AVQuery<>("Post").find();
        assertEquals(expected, posts.size());
        return posts.get(0);
    }
}
