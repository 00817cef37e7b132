/*
 * Maps one bill to the BillModel table through ORMLite annotations. The drawer queries rows by
 * account and adds value into one of two totals, chosen by type.
 */
package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 账目模型
 */
@DatabaseTable(tableName = "BillModel")
public class BillModel extends BaseOrmModel {

	/**
	 * 账目对应的图片索引
	 */
	@DatabaseField(columnName = "picIndex")
	public int picIndex;

	/**
	 * 账目的名字
	 */
	@DatabaseField(columnName = "name")
	public String name;

	@DatabaseField(columnName = "value")
	public float value;

	@DatabaseField(columnName = "nameIndex")
	public int nameIndex;

	/**
	 * ORMLite stores the account's id in this column and reloads the full account when a bill is
	 * read. A null account puts the bill in the default ledger, and deleting an account in the
	 * drawer removes the bills that match it here.
	 */
	@DatabaseField(columnName = "account", foreign = true, foreignAutoRefresh = true, canBeNull = true)
	public AccountModel account;

	/**
	 * 账目的类型，1代表收入，其他代表支出
	 */
	@DatabaseField(columnName = "type")
	public int type;

	/**
	 * 账目的时间
	 */
	@DatabaseField(columnName = "time")
	public long time;

	/**
	 * 购买的地址
	 */
	@DatabaseField(columnName = "address")
	public String address;

	/**
	 * 付款方式
	 */
	@DatabaseField(columnName = "payLevel")
	public String payLevel;

	/**
	 * 备注
	 */
	@DatabaseField(columnName = "extra")
	public String extra;
}
