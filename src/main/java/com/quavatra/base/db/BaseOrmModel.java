/*
 * Base of every ORMLite model saved through CommDao. The id and sync columns live here, so
 * subclasses declare only their own fields.
 */
package com.quavatra.base.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * The columns every table shares. _id is the local row id (0 until the row is first saved),
 * objectId the server's id of the record, and hasUpLoaded whether the server has the latest copy.
 */
public class BaseOrmModel implements Serializable {

    /**
     * The database assigns _id on insert, and CommDao's save by _id relies on it.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    public int _id;

    @DatabaseField(columnName = "objectId")
    public String objectId;

    @DatabaseField(columnName = "hasUpLoaded")
    public boolean hasUpLoaded;
}
