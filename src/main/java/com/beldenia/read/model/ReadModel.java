/*
 * Holds one readable item as a row in a local ORM table: its text, title, author, attachment and
 * picture URLs, version, favorite and share counts, and timestamps.
 */
package com.beldenia.read.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

import java.util.Date;

@DatabaseTable(tableName = "ReadModel")
public class ReadModel extends BaseOrmModel {

    @DatabaseField(columnName = "type")
    public String type;

    @DatabaseField(columnName = "version")
    public int version;

    @DatabaseField(columnName = "favCount")
    public int favCount;

    @DatabaseField(columnName = "shareCount")
    public int shareCount;

    @DatabaseField(columnName = "content")
    public String content;

    /**
     * Stores the URL of the attached file, not the file itself. ReadServer sets it to an empty
     * string when the server object has no attachment.
     */
    @DatabaseField(columnName = "attach")
    public String attach;

    @DatabaseField(columnName = "pic")
    public String pic;

    @DatabaseField(columnName = "title")
    public String title;

    @DatabaseField(columnName = "author")
    public String author;

    @DatabaseField(columnName = "updatedAt")
    public Date updatedAt;

    @DatabaseField(columnName = "createdAt")
    public Date createdAt;

}
