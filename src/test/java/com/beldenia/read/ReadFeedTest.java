/*
 * Exercises the reading feed against cloud ReadModel rows. items() stores rows of one type, and
 * feed() opens the feed from the "阅读" row and returns its ViewPager. The tests cover paging by
 * creation time, share and favourite counts, login gating of favourites and its local
 * FavirateModel row, music playback through ShadowMediaPlayer with only one track playing at a
 * time, leaving out unsupported types, and releasing the player when the feed is destroyed. icon()
 * and play() read view state back from the attached pages.
 */
package com.beldenia.read;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.beldenia.read.adapter.ReadAdapter;
import com.beldenia.read.model.FavirateModel;
import com.beldenia.read.network.ReadServer;
import com.beldenia.topic.R;
import com.quavatra.base.db.CommDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.beldenia.diary.DiaryKit.*;
import static com.quavatra.bill.module.discovery.DiscoveryKit.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadFeedTest {

    @Before
    public void setUp() {
        AVOSCloud.reset();
    }

    /**
     * Rows are saved one by one, so index i matches creation order and content "第i篇". Music rows
     * also get a three-byte temp mp3 as "attach".
     */
    private static List<AVObject> items(int n, String type) throws Exception {
        List<AVObject> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            AVObject o = new AVObject("ReadModel");
            o.put("delete", 0);
            o.put("version", 1);
            o.put("type", type);
            o.put("content", "第" + i + "篇");
            o.put("author", "作者");
            if (type.equals("music")) {
                File song = File.createTempFile("song", ".mp3");
                song.deleteOnExit();
                Files.write(song.toPath(), new byte[]{1, 2, 3});
                o.put("attach", AVFile.withAbsoluteLocalPath("song.mp3", song.getPath()));
            }
            o.save();
            list.add(o);
        }
        return list;
    }

    private static ViewPager feed() throws Exception {
        ViewPager pager = (ViewPager) openMineRow("阅读").findViewById(R.id.view_pager);
        idle(0);
        return pager;
    }

    /**
     * Returns the resource id the ImageView's drawable was inflated from, which is how the play,
     * pause and favourite states are compared.
     */
    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Searches only the pages the pager has attached and matches the play button whose tag is the
     * page index; it returns null when that page is not attached.
     */
    private static View play(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.play);
            if (Integer.valueOf(page).equals(play.getTag())) return play;
        }
        return null;
    }

    @Test
    public void theFeedPagesByCreationTimeEvenWhenItemsWereUpdated() throws Exception {
        List<AVObject> saved = items(15, "word");
        // the oldest item of the first page is updated last
        AVObject bumped = AVObject.createWithoutData("ReadModel", saved.get(5).getObjectId());
        bumped.increment("shareCount");
        bumped.save();

        ViewPager pager = feed();
        ReadAdapter adapter = (ReadAdapter) pager.getAdapter();
        // Fifteen rows load as a first batch of 10, newest first; reaching page 9, the last loaded
        // page, fetches the remaining 5.
        assertEquals(10, adapter.getCount());
        pager.setCurrentItem(9);
        idle(0);
        assertEquals(15, adapter.getCount());
        // With newest first, the batches hold items 14–5 and 4–0, so the last date is item 0's
        // creation time, even though item 5 was updated after all the others.
        assertEquals(saved.get(0).getCreatedAt(), adapter.getLastDate());
        pager.setCurrentItem(14);
        idle(0);
        // Reaching the end again with no older rows left adds nothing.
        assertEquals(15, adapter.getCount());

        // a page of the second batch acts on its own item (page 12 is the 3rd item of its batch)
        pager.setCurrentItem(12, false);
        idle(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Position 12 in newest-first order is item 14 − 12 = 2, so the click must raise item
            // 2's count and leave item 12's alone.
            if (text(pager.getChildAt(i), R.id.content).equals("第2篇")) {
                pager.getChildAt(i).findViewById(R.id.share_img).performClick();
            }
        }
        assertEquals(1, new AVQuery<AVObject>("ReadModel").whereEqualTo("objectId", saved.get(2).getObjectId()).find().get(0).getInt("shareCount"));
        assertEquals(0, new AVQuery<AVObject>("ReadModel").whereEqualTo("objectId", saved.get(12).getObjectId()).find().get(0).getInt("shareCount"));
    }

    @Test
    public void favouriteAsksForLoginThenKeepsOneLocalRowPerReadItem() throws Exception {
        String readId = items(1, "word").get(0).getObjectId();
        ViewPager pager = feed();
        View fav = pager.findViewById(R.id.fav_img);

        fav.performClick();
        // Without a user the click only shows the login dialog and stores nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, CommDao.queryCount(FavirateModel.class));

        // A logged-in current user is all the next click needs, so the callback is left empty.
        AVUser.loginWithAuthData("qq", "u1", (user, e) -> { });
        fav.performClick();
        idle(0);
        assertEquals(R.drawable.icon_read_fav_saved, icon(fav));
        assertEquals("1", text(pager, R.id.fav_count));
        FavirateModel row = (FavirateModel) CommDao.queryAll(FavirateModel.class).get(0);
        assertEquals(readId, row.readObjId);
        assertEquals(1, new AVQuery<AVObject>("ReadModel").whereEqualTo("objectId", readId).find().get(0).getInt("favCount"));

        // the download after a login upserts by readObjId
        ReadServer.getFavList(null);
        idle(0);
        assertEquals(1, CommDao.queryCount(FavirateModel.class));

        // A second click on a saved favourite removes it locally and in the cloud, and the icon
        // returns to the unsaved drawable.
        fav.performClick();
        idle(0);
        assertEquals(R.drawable.icon_read_fav, icon(fav));
        assertEquals(0, CommDao.queryCount(FavirateModel.class));
        assertEquals(0, new AVQuery<AVObject>("FavirateReadModel").find().size());
    }

    @Test
    public void musicPlaysAndPausesAndAShareCountsOnce() throws Exception {
        AVObject song = items(1, "music").get(0);
        // Registers the attachment URL with a 60 s duration and no preparation delay, so playback
        // starts during the short idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAVFile("attach").getUrl()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ViewPager pager = feed();
        View play = pager.findViewById(R.id.play);
        play.performClick();
        idle(100);
        assertEquals(R.drawable.icon_read_pause, icon(play));
        play.performClick();
        assertEquals(R.drawable.icon_read_play, icon(play));

        pager.findViewById(R.id.share_img).performClick();
        pager.findViewById(R.id.share_img).performClick();
        // Two share clicks raise both the label and the cloud shareCount by only 1.
        assertEquals("1", text(pager, R.id.share_count));
        assertEquals(1, new AVQuery<AVObject>("ReadModel").whereEqualTo("objectId", song.getObjectId()).find().get(0).getInt("shareCount"));
    }

    @Test
    public void aTrackLoadsWithoutBlockingAnotherPageLoadsItsOwnAndAnEndedTrackShowsPlay() throws Exception {
        for (AVObject song : items(2, "music")) {
            // Each track lasts 1000 ms and takes 500 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAVFile("attach").getUrl()),
                    new ShadowMediaPlayer.MediaInfo(1000, 500));
        }
        ViewPager pager = feed();
        long clicked = SystemClock.uptimeMillis();
        play(pager, 0).performClick();
        // the click returns before the 500 ms preparation, the loading spinner showing
        assertTrue(SystemClock.uptimeMillis() - clicked < 500);
        assertEquals(View.VISIBLE, ((View) play(pager, 0).getParent()).findViewById(R.id.play_loading).getVisibility());
        idle(500);
        assertEquals(R.drawable.icon_read_pause, icon(play(pager, 0)));

        pager.setCurrentItem(1, false);
        idle(0);
        play(pager, 1).performClick();
        idle(500);
        assertEquals(R.drawable.icon_read_pause, icon(play(pager, 1)));
        // Starting page 1's track puts page 0 back to the play icon, so only one track plays.
        assertEquals(R.drawable.icon_read_play, icon(play(pager, 0)));
        // Running past the 1000 ms duration ends the track, and the button must then return to
        // play.
        idle(1000);
        waitFor(() -> icon(play(pager, 1)) == R.drawable.icon_read_play);
    }

    @Test
    public void anItemOfAnotherTypeIsLeftOutAndClosingTheFeedReleasesThePlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created afterwards is captured, so the one the feed creates can be
        // inspected after it closes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        items(1, "video");
        items(1, "word");
        ActivityController<ReadMainActivity> page = Robolectric.buildActivity(ReadMainActivity.class).setup();
        idle(0);
        // Only the "word" row is paged; the "video" row is left out.
        assertEquals(1, ((ViewPager) page.get().findViewById(R.id.view_pager)).getAdapter().getCount());
        page.pause().stop().destroy();
        // Destroying the activity must take the feed's player to END, which a released player
        // reaches.
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
    }
}
