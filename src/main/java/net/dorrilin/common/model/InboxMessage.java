/*
 * Declares the InboxMessage columns so ORMLite can create the table. The class has no accessors,
 * and its 0-or-1 ints stand in for booleans in the raw rows.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The InboxMessage table, keyed by the server's messageID. Rows are written and read as
 * ContentValues through raw SQL; read, anonymous and deleted hold 0 or 1, and date is the API
 * date text, so ordering by it is chronological.
 */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String sender;

	@DatabaseField
	private String date;

	@DatabaseField
	private String subject;

	@DatabaseField
	private int read;

	@DatabaseField
	private String regarding;

	@DatabaseField
	private int anonymous;

	/**
	 * LONG_STRING makes ORMLite use an unbounded text column for message bodies instead of its
	 * default 255-wide string column.
	 */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String content;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String plainText;

	@DatabaseField
	private double audioLength;

	@DatabaseField
	private int deleted;
}
