/*
 * ORMLite row in the CategoryModel table: mode separates expense and income, name is the key for
 * duplicate checks, picIndex is the one-based drawable number, position is the default order
 * index, and use is set true wherever a model is created in these files.
 */
package com.quavatra.bill.module.settings.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "CategoryModel")
public class CategoryModel extends BaseOrmModel
{
    @DatabaseField(columnName = "mode")
    public int mode;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "picIndex")
    public int picIndex = 0;
    @DatabaseField(columnName = "position")
    public int position;
    @DatabaseField(columnName = "use")
    public boolean use;

}
