/*
 * Stores a snapshot of a staff member's card fields under their account id. The full constructor
 * fills every column at once, the no-argument one lets ORMLite read rows back, and the getters
 * return the stored values unchanged.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A staff account seen in the directory, persisted in the DirectoryAccount table and keyed by its
 * account id, so recently viewed staff can be listed without a server call.
 */
@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount implements Serializable {

	/**
	 * The account id is the primary key, so the table holds at most one row per staff member.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String firstName;

	@DatabaseField
	private String lastName;

	@DatabaseField
	private String title;

	@DatabaseField
	private String orgName;

	@DatabaseField
	private String image;

	public DirectoryAccount() {
	}

	/**
	 * A staff member as their card shows them, kept so the recent list can show them again.
	 */
	public DirectoryAccount(int id, String firstName, String lastName, String title, String orgName, String image) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.title = title;
		this.orgName = orgName;
		this.image = image;
	}

	public Integer getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getTitle() {
		return title;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getImage() {
		return image;
	}
}
