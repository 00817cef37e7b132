/*
 * An ORM table row that marks one post id as opened on this device.
 */
package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * A post this device has opened; read posts are shown dimmed.
 */
@DatabaseTable(tableName = "ReadRecord")
public class ReadRecord extends BaseOrmModel {
    /**
     * PostAdapter looks rows up by this column name, so it has to match.
     */
    @DatabaseField(columnName = "postId")
    public String postId;
}
