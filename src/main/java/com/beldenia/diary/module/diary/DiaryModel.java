/*
 * ORMLite row for one diary. It holds the text, where and in what weather it was written, how it
 * is shown (size, colour, font), an optional category and a soft-delete flag. DiaryServer copies
 * these same columns to and from the server object.
 */
package com.beldenia.diary.module.diary;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 日记模型. content is the text with its pictures as {@code <img src="..."/>} tags.
 */
@DatabaseTable(tableName = "DiaryModel")
public class DiaryModel extends BaseOrmModel {

	/**
	 * The diary's date and time in milliseconds; a new diary starts at the current time.
	 */
	@DatabaseField(columnName = "time")
	public long time = System.currentTimeMillis();

	/**
	 * DataParser.pickPicList reads the picture addresses back out of this text, in order.
	 */
	@DatabaseField(columnName = "content")
	public String content;

	@DatabaseField(columnName = "address")
	public String address;

	@DatabaseField(columnName = "weather")
	public String weather;

	/**
	 * In sp; a new diary without a stored last size uses this one.
	 */
	@DatabaseField(columnName = "textSize")
	public int textSize = 16;

	/**
	 * ARGB; a new diary without a stored last colour uses this grey.
	 */
	@DatabaseField(columnName = "textColor")
	public int textColor = 0xFF767676;

	/**
	 * 0 is the system font, n is FontTool's font n - 1.
	 */
	@DatabaseField(columnName = "font")
	public int font;

	/**
	 * Null is the default notebook.
	 */
	@DatabaseField(columnName = "category", foreign = true, foreignAutoRefresh = true, canBeNull = true)
	public DiaryCategoryModel category;

	/**
	 * 0代表未删除，1代表删除
	 */
	@DatabaseField(columnName = "delete")
	public int delete;
}
