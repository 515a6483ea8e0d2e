/*
 * ORMLite maps this class to a table whose primary key is the text column _id, set by the code
 * rather than generated by the database, plus a name column.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The RecipientGroup table of the sending (admin) app, keyed by the group's id text. Nothing in
 * this app reads or writes it.
 */
@DatabaseTable(tableName = "RecipientGroup")
public class RecipientGroup implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private String id;

	@DatabaseField
	private String name;
}
