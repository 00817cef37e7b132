/*
 * Maps one local favorite record to an ORM table. It links a favorite flag, a read object id and a
 * type to a required ReadModel row that is loaded along with it.
 */
package com.beldenia.read.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "FavirateModel")
public class FavirateModel extends BaseOrmModel {
    @DatabaseField(columnName = "favirate")
    public boolean favirate = false;

    @DatabaseField(columnName = "readObjId")
    public String readObjId;

    @DatabaseField(columnName = "type")
    public String type;

    @DatabaseField(columnName = "readModel", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public ReadModel readModel;

}
