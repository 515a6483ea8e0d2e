/*
 * Holds the columns that Cal, Feed and MediaSource share. ORMLite maps these inherited fields into
 * each subclass's own table, and each subclass's fromJSON fills them from its own id key.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * What feeds, calendars and media sources have in common: the server's id, a name, a type and the
 * organization they belong to. Each subclass has its own table; these columns are in every one.
 */
public abstract class BasicInfo implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	protected int id;

	@DatabaseField
	protected String name;

	@DatabaseField
	protected String type;

	/**
	 * foreignAutoRefresh makes ORMLite load the organization's full row whenever the owner is
	 * read, not just its id.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	protected Organization organization;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Organization getOrganization() {
		return organization;
	}
}
