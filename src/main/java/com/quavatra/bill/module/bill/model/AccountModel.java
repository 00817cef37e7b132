package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 账本模型
 */
@DatabaseTable(tableName = "AccountModel")
public class AccountModel extends BaseOrmModel{

	/**
	 * Names act as account identity: duplicate checks, selection and the selected-tile marker all
	 * compare by name.
	 */
	@DatabaseField(columnName = "name")
	public String name;

	@DatabaseField(columnName = "des")
	public String des;

	/**
	 * Values 1 to 10 pick a tile background in the drawer; any other value falls back to the first.
	 */
	@DatabaseField(columnName = "color")
	public int colorIndex = 1;

	/**
	 * 0代表未删除，1代表删除
	 */
	@DatabaseField(columnName = "delete")
	public int delete;


	/**
	 * 是否被选中
	 */
	@DatabaseField(columnName = "select")
	public boolean select;

}
