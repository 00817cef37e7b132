package com.quavatra.base.db;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.category.CategoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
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
        assertEquals(first._id, fromServer._id);
        assertEquals("出差", rows.get(0).name);
        assertEquals("obj-1", rows.get(0).objectId);
        assertEquals("家庭", rows.get(1).name);
    }

    private static CategoryModel category(int mode, String name) {
        CategoryModel model = new CategoryModel();
        model.mode = mode;
        model.name = name;
        return model;
    }

    /**
     * CategoryActivity deletes a mode's rows, then saves its list with an empty key map: each
     * model is inserted again and the other mode's rows are left alone.
     */
    @Test
    public void emptyKeyMapSavesEachModelByItsOwnId() throws Exception {
        CommDao.createOrUpdateModel(category(1, "工资"));
        CategoryModel a = category(0, "餐饮"), b = category(0, "交通");
        CommDao.createOrUpdateAll(Arrays.asList(a, b), new HashMap<String, Object>());
        DeleteBuilder<BaseOrmModel, Integer> delete = CommDao.deleteBuilder(CategoryModel.class);
        delete.where().eq("mode", 0);
        delete.delete();
        CommDao.createOrUpdateAll(Arrays.asList(b, a), new HashMap<String, Object>());

        List<CategoryModel> rows = CommDao.queryWhere(CategoryModel.class).orderBy("_id", true).query();
        assertEquals(3, rows.size());
        assertEquals("工资", rows.get(0).name);
        assertEquals("交通", rows.get(1).name);
        assertEquals("餐饮", rows.get(2).name);
    }
}
