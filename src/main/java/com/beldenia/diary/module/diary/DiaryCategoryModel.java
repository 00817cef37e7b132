/*
 * ORMLite table of diary categories holding the name, tile colour, the flag marking the current
 * category and a soft-delete flag, plus the _id, objectId and hasUpLoaded fields it inherits from
 * BaseOrmModel.
 */
package com.beldenia.diary.module.diary;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 日记分类 (a notebook), stored on the server as class DiaryCategoryModel.
 */
@DatabaseTable(tableName = "DiaryCategoryModel")
public class DiaryCategoryModel extends BaseOrmModel {

	@DatabaseField(columnName = "name")
	public String name;

	/**
	 * 1 to 8: the tile background account_bg_N.
	 */
	@DatabaseField(columnName = "colorIndex")
	public int colorIndex = 1;

	/**
	 * 是否是当前分类
	 */
	@DatabaseField(columnName = "select")
	public boolean select;

	/**
	 * 0代表未删除，1代表删除
	 */
	@DatabaseField(columnName = "delete")
	public int delete;
}
