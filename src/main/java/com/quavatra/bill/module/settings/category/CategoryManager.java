/*
 * Provides static helpers for categories. getCategoryList loads a mode's categories from the
 * database, falling back to a built-in default list when nothing is stored or the query fails. The
 * other helpers resolve a bill's display name and icon resource ids. When BillAdapter.isOldModel
 * is true, they use the bill's zero-based nameIndex into the built-in names; otherwise they use
 * its stored name and one-based picIndex.
 */
package com.quavatra.bill.module.settings.category;

import com.quavatra.base.db.CommDao;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryManager
{

    public static List<CategoryModel> getCategoryList(int type)
    {
        try
        {
            // The query returns a raw List that is returned without element checks.
            List list = CommDao.queryWhere(CategoryModel.class).where().eq("mode", type).query();
            if (list != null && list.size() > 0)
            {
                return list;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Reached when no rows are stored or the query fails. The defaults are not written here;
        // CategoryActivity.save stores them when the list is saved.
        return getDefaultCategory(type);
    }

    private static List<CategoryModel> getDefaultCategory(int type)
    {
        List<CategoryModel> list = new ArrayList<CategoryModel>();
        // Any type other than MODE_ZHICHU gets the income names.
        int max = type == WriteBillActivity.MODE_ZHICHU ? WriteBillActivity.ZHICHU_TEXT.length : WriteBillActivity.SHOURU_TEXT.length;
        
        for (int i = 0; i < max; i++)
        {
            CategoryModel model = new CategoryModel();
            model.mode = type;
            model.name = BillAdapter.getNameByIndex(type, i);
            // The icon number is one-based while the order index is zero-based: the first default
            // gets picIndex 1, resolving jz_1_normal or sr_1_normal, and position 0.
            model.picIndex = i + 1;
            model.position = i;
            model.use = true;
            list.add(model);
        }
        return list;
    }
    
  
    
    public static String getName(BillModel model) {
        if (BillAdapter.isOldModel(model)) {
            return BillAdapter.getNameByIndex(model.type, model.nameIndex);
        } else {
            return model.name;
        }
    }
    public static int getNormalResId(BillModel model) {
        // Older bills carry a zero-based nameIndex, so 1 is added: nameIndex 0 resolves
        // jz_1_normal. Newer bills already store the one-based picIndex. getIdentifier returns 0
        // when no drawable matches.
        if (BillAdapter.isOldModel(model)) {
            return model.type == WriteBillActivity.MODE_ZHICHU ? AppContext.getInstance().getResources().getIdentifier("jz_" + (model.nameIndex + 1) + "_normal", "drawable", AppContext.getInstance().getPackageName())
                    : AppContext.getInstance().getResources()
                            .getIdentifier("sr_" + (model.nameIndex + 1) + "_normal", "drawable", AppContext.getInstance().getPackageName());
        } else {
            return model.type == WriteBillActivity.MODE_ZHICHU ? AppContext.getInstance().getResources().getIdentifier("jz_" + (model.picIndex) + "_normal", "drawable", AppContext.getInstance().getPackageName())
                    : AppContext.getInstance().getResources()
                            .getIdentifier("sr_" + (model.picIndex) + "_normal", "drawable", AppContext.getInstance().getPackageName());
        }

    }

    /**
     * Applies the same lookup as getNormalResId, but resolves the _click drawables.
     */
    public static int getClickResId(BillModel model) {
        if (BillAdapter.isOldModel(model)) {
            return model.type == WriteBillActivity.MODE_ZHICHU ? AppContext.getInstance().getResources().getIdentifier("jz_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getInstance().getPackageName())
                    : AppContext.getInstance().getResources()
                            .getIdentifier("sr_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getInstance().getPackageName());
        } else {
            return model.type == WriteBillActivity.MODE_ZHICHU ? AppContext.getInstance().getResources().getIdentifier("jz_" + (model.picIndex) + "_click", "drawable", AppContext.getInstance().getPackageName())
                    : AppContext.getInstance().getResources()
                            .getIdentifier("sr_" + (model.picIndex) + "_click", "drawable", AppContext.getInstance().getPackageName());
        }
    }

}
