/*
 * Declares a two-column table, an integer _id key and a subject, with no constructor logic or
 * accessors.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The Message table of the sending (admin) app, keyed by the message id. Nothing in this app reads
 * or writes it; received messages are in InboxMessage.
 */
@DatabaseTable(tableName = "Message")
public class Message implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String subject;
}
