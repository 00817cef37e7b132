/*
 * Checks, through AccountManagerCenter, how CommDao stores accounts keyed by objectId. Two saves
 * of obj-1 must leave one row carrying the later name, and obj-2 must add a second row. The
 * account helper only builds unsaved models with objectId and name set.
 */
package com.quavatra.base.db;

import static org.junit.Assert.assertEquals;

import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommDaoTest {

    private static AccountModel account(String objectId, String name) {
        AccountModel model = new AccountModel();
        model.objectId = objectId;
        model.name = name;
        return model;
    }

    /**
     * modifyAccount saves through createOrUpdateModel keyed by objectId: a new objectId inserts a
     * row, a known one updates that row in place.
     */
    @Test
    public void upsertByKeyMapUpdatesTheMatchingRowElseInserts() {
        AccountModel first = account("obj-1", "旅行");
        AccountManagerCenter.modifyAccount(first);
        AccountModel fromServer = account("obj-1", "出差");
        AccountManagerCenter.modifyAccount(fromServer);
        AccountManagerCenter.modifyAccount(account("obj-2", "家庭"));

        List<AccountModel> rows = AccountManagerCenter.getAllAccount();
        assertEquals(2, rows.size());
        // Saving an existing objectId writes that row's _id into the passed model, so both models
        // report the same _id.
        assertEquals(first._id, fromServer._id);
        // Rows come back in insert order, so the updated obj-1 row stays first.
        assertEquals("出差", rows.get(0).name);
        assertEquals("obj-1", rows.get(0).objectId);
        assertEquals("家庭", rows.get(1).name);
    }
}
