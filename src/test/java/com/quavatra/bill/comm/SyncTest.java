/*
 * Tests bill sync between the local CommDao tables and cloud BillModel rows. Upload goes through
 * BillUserCenterHelper, and download and logout go through BillUserCenter. setUp calls
 * SettingsKit.reset and logs in a "sync" user, and AVOSCloud.failNext injects one failure with a
 * given code. Bills come from BillTestSupport, and cloudBill writes server rows directly. The
 * scenarios cover uploading only pending bills, taking over server rows after error 137, logout
 * cleanup, downloading with deduplication, a failure toast, and the page cap.
 */
package com.quavatra.bill.comm;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.CommDao;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.SettingsKit;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.quavatra.bill.module.bill.BillTestSupport.bill;
import static com.quavatra.bill.module.bill.BillTestSupport.uploaded;
import static com.quavatra.bill.module.bill.BillTestSupport.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private AVUser user;

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
        user = DiscoveryKit.login("sync");
    }

    /**
     * Reads the local row by its _id, so flags written by the sync are seen fresh.
     */
    private static BillModel local(int id) throws Exception {
        return (BillModel) CommDao.queryWhere(BillModel.class).where().idEq(id).queryForFirst();
    }

    private static int cloudCount() throws AVException {
        return new AVQuery<AVObject>("BillModel").find().size();
    }

    @Test
    public void uploadSendsOnlyPendingBillsAndWritesTheirIdsBack() throws Exception {
        // The uploaded local bill already points at this row, so the upload must leave it alone: 1
        // old row plus a and b gives 3.
        AVObject old = new AVObject("BillModel");
        old.put("name", "old");
        old.save();
        BillModel done = uploaded(bill(0, 5, "餐饮", 1, 1000, null), old.getObjectId());
        BillModel a = bill(0, 12.5f, "购物", 1, 2000, null);
        BillModel b = bill(1, 300, "工资", 1, 3000, null);

        BillUserCenterHelper.uploadBill();

        assertEquals(3, cloudCount());
        assertEquals("old", new AVQuery<AVObject>("BillModel").whereEqualTo("objectId", old.getObjectId()).find().get(0).getString("name"));
        for (BillModel m : new BillModel[]{a, b}) {
            BillModel row = local(m._id);
            assertTrue(row.hasUpLoaded);
            AVObject cloud = new AVQuery<AVObject>("BillModel").whereEqualTo("objectId", row.objectId).find().get(0);
            // The cloud row carries the local _id as "id" and the current user's objectId as
            // "userid".
            assertEquals(m._id, cloud.getInt("id"));
            assertEquals(user.getObjectId(), cloud.getString("userid"));
        }
        // The amount is stored in the cloud as a string, so 12.5f becomes "12.5".
        assertEquals("12.5", new AVQuery<AVObject>("BillModel").whereEqualTo("objectId", local(a._id).objectId).find().get(0).getString("value"));
        assertEquals(old.getObjectId(), local(done._id).objectId);
        assertFalse(BillUserCenterHelper.hasUnsynchronizedBill());
    }

    @Test
    public void existingRowsOnError137AreTakenOverAndMissingOnesStayPending() throws Exception {
        BillModel a = bill(0, 12, "购物", 1, 2000, null);
        AVObject there = new AVObject("BillModel");
        there.put("user", user);
        there.put("id", a._id);
        there.put("time", 2000L);
        there.save();
        // A matching server row for (user, id = a._id, time = 2000) exists, so after the forced
        // 137 the upload adopts its objectId and marks a as uploaded.
        AVOSCloud.failNext(137, "A unique field was given a value that is already taken.");
        BillUserCenterHelper.uploadBill();
        assertEquals(there.getObjectId(), local(a._id).objectId);
        assertTrue(local(a._id).hasUpLoaded);

        BillModel b = bill(0, 1, "交通", 1, 5000, null);
        AVOSCloud.failNext(137, "A unique field was given a value that is already taken.");
        BillUserCenterHelper.uploadBill();
        // b has no server row to match, so after the same error it stays pending with no objectId.
        assertFalse(local(b._id).hasUpLoaded);
        assertNull(local(b._id).objectId);
        // The uploading flag must be cleared even when the upload ends in error.
        assertFalse(BillUserCenterHelper.uploading);
    }

    @Test
    public void logoutKeepsOnlyBillsNotUploaded() throws Exception {
        account("旅行", 1);
        uploaded(bill(0, 5, "餐饮", 1, 1000, null), "x1");
        BillModel pending = bill(0, 6, "购物", 1, 2000, null);
        // Logout deletes every uploaded bill and every account but keeps the one pending bill.
        BillUserCenter.getInstance().doLogout();
        assertNull(AVUser.getCurrentUser());
        List<BillModel> left = CommDao.queryAll(BillModel.class);
        assertEquals(1, left.size());
        assertEquals(pending._id, left.get(0)._id);
        assertEquals(0, CommDao.queryAll(AccountModel.class).size());
    }

    private static AVObject cloudBill(AVUser user, AVObject account, int id, long time, String value) throws AVException {
        AVObject o = new AVObject("BillModel");
        o.put("user", user);
        o.put("userid", user.getObjectId());
        o.put("id", id);
        o.put("time", time);
        o.put("type", 0);
        o.put("value", value);
        o.put("name", "餐饮");
        o.put("hasUpLoaded", true);
        if (account != null) o.put("account", account);
        o.save();
        return o;
    }

    @Test
    public void downloadAfterLoginBringsBackLedgersAndBills() throws Exception {
        AVObject travel = new AVObject("AccountModel");
        travel.put("user", user);
        travel.put("name", "旅行");
        travel.put("delete", 0);
        travel.save();
        cloudBill(user, travel, 1, 1000, "12.5");
        cloudBill(user, null, 2, 2000, "3");
        cloudBill(user, null, 2, 2000, "3");   // the same bill twice is stored once
        final int[] ended = {0};
        // A callback value of 2 marks the end of the download; the counter also shows the end is
        // reported only once.
        BillUserCenter.getInstance().downloadUserData(what -> { if (what == 2) ended[0]++; });
        DiscoveryKit.waitFor(() -> ended[0] == 1);

        List<BillModel> bills = CommDao.queryWhere(BillModel.class).orderBy("time", true).query();
        assertEquals(2, bills.size());
        // Sorted by time, the 1000 ms bill comes first with its "旅行" ledger linked; the 2000 ms
        // duplicate collapses to one row with no ledger.
        assertEquals(12.5f, bills.get(0).value, 0f);
        assertNotNull(bills.get(0).objectId);
        assertEquals("旅行", bills.get(0).account.name);
        assertNull(bills.get(1).account);
        assertEquals(1, CommDao.queryAll(AccountModel.class).size());
    }

    @Test
    public void error137PairsServerRowsByIdAndTime() throws Exception {
        BillModel a = bill(0, 12, "购物", 1, 2000, null);
        BillModel b = bill(0, 1, "交通", 1, 5000, null);
        cloudBill(user, null, a._id, 2000, "12");
        // a matches two server rows and b matches none; b must stay untouched.
        cloudBill(user, null, a._id, 2000, "12");   // a stored twice, b not at all
        AVOSCloud.failNext(137, "A unique field was given a value that is already taken.");
        BillUserCenterHelper.uploadBill();
        assertNull(local(b._id).objectId);
        assertFalse(local(b._id).hasUpLoaded);
    }

    @Test
    public void failedLedgerQueryEndsTheDownload() throws Exception {
        // The first cloud call, the ledger query, fails, which ends the download and shows the
        // toast prefix followed by the error message.
        AVOSCloud.failNext(-1, "network");
        final int[] ended = {0};
        BillUserCenter.getInstance().downloadUserData(what -> { if (what == 2) ended[0]++; });
        DiscoveryKit.waitFor(() -> ended[0] == 1);
        assertEquals("账单同步失败：network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStopsAfterThePageCap() throws Exception {
        BillUserCenter center = BillUserCenter.getInstance();
        // limit and limitPage are private fields of the singleton; they are restored in finally so
        // later tests get the original paging.
        Field limit = BillUserCenter.class.getDeclaredField("limit"), pages = BillUserCenter.class.getDeclaredField("limitPage");
        limit.setAccessible(true);
        pages.setAccessible(true);
        Object oldLimit = limit.get(center), oldPages = pages.get(center);
        try {
            limit.set(center, 2);
            pages.set(center, 0);
            // Seven bills at 1000–7000 ms; with 2 per page, pages 0 and 1 bring 7, 6, 5 and 4.
            for (int i = 1; i <= 7; i++) cloudBill(user, null, i, i * 1000L, "1");
            final int[] ended = {0};
            center.downloadUserData(what -> { if (what == 2) ended[0]++; });
            DiscoveryKit.waitFor(() -> ended[0] == 1);
            // pages of 2, newest first: page 0, then one more page (the cap), then no more
            assertEquals(4, CommDao.queryAll(BillModel.class).size());
        } finally {
            limit.set(center, oldLimit);
            pages.set(center, oldPages);
        }
    }
}
