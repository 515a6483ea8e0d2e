/*
 * Maps the AlertTrigger table for ORMLite, one row per alert type with the type text itself as the
 * _id key, a mobile flag, a threshold stored as text and a short description.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The AlertTrigger table: one row per alert type, whether it is sent to this device and its
 * threshold. The settings screen keeps its triggers in the settings instead, so nothing reads it.
 */
@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private String alertType;

	@DatabaseField
	private boolean mobile;

	@DatabaseField
	private String threshold;

	@DatabaseField
	private String shortDescription;
}
