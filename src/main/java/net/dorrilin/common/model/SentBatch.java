/*
 * ORMLite maps this class to a table keyed by an integer _id that the code assigns, plus a name
 * column; the class has no methods.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The SentBatch table of the sending (admin) app: one row per batch sent, keyed by its id. Nothing
 * in this app reads or writes it.
 */
@DatabaseTable(tableName = "SentBatch")
public class SentBatch implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;
}
