/*
 * Turns a relative's JSON into a row stored through ORMLite, with the owning Account kept as a
 * foreign key column. fromJSON is package-private, so only model code can parse relatives, and it
 * must pass the account that owns them.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A relative of an account (a parent of a student, or a student of a parent), persisted in the
 * Relationship table and tied to the account by accountID. type is what the relative is.
 */
@DatabaseTable(tableName = "Relationship")
public class Relationship implements Serializable {

	/**
	 * toString gives the heading shown above the list of relatives.
	 */
	public enum Type {
		PARENT("Parents"), STUDENT("Students");

		private final String heading;

		Type(String heading) {
			this.heading = heading;
		}

		@Override
		public String toString() {
			return heading;
		}
	}

	/**
	 * The database assigns this on insert, so a freshly parsed Relationship has id 0 until it is
	 * stored.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;

	/**
	 * foreign = true stores only the Account's id in accountID, not the account's other fields.
	 */
	@DatabaseField(columnName = "accountID", foreign = true)
	private Account account;

	/**
	 * ORMLite stores an enum field by default as the constant's name.
	 */
	@DatabaseField
	private Type type;

	@DatabaseField
	private int relativeAccountID;

	@DatabaseField
	private String relativeName;

	@DatabaseField
	private String thumbnail;

	@DatabaseField
	private boolean viewable;

	public Relationship() {
	}

	static Relationship fromJSON(JSONObject jRelationship, Account account) {
		Relationship relationship = new Relationship();
		relationship.account = account;
		// valueOf throws IllegalArgumentException when type is absent or is not exactly PARENT or
		// STUDENT, so fromJSON throws rather than return a row with no type.
		relationship.type = Type.valueOf(jRelationship.optString("type"));
		// Missing numeric and boolean keys fall back to 0 and false instead of throwing.
		relationship.relativeAccountID = jRelationship.optInt("relativeAccountID");
		relationship.relativeName = jRelationship.optString("relativeName");
		relationship.thumbnail = jRelationship.optString("thumbnail");
		relationship.viewable = jRelationship.optBoolean("viewable");
		return relationship;
	}

	public Type getType() {
		return type;
	}

	public int getRelativeAccountID() {
		return relativeAccountID;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public boolean isViewable() {
		return viewable;
	}
}
