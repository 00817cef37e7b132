/*
 * An ORM table row that marks one post id as voted for on this device.
 */
package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * A post this device has voted for; a post takes one vote per device.
 */
@DatabaseTable(tableName = "VoteRecord")
public class VoteRecord extends BaseOrmModel {
    /**
     * PostAdapter looks rows up by this column name, so it has to match.
     */
    @DatabaseField(columnName = "postId")
    public String postId;
}
