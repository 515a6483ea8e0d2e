/*
 * Builds a custom link from JSON in its constructor and exposes its id, name and organization. url
 * and type are stored but have no getters here.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A custom link (a sports score page, a sports web site, ...), persisted in the CustomLink table
 * and keyed by the server's customLinkID. type is the link kind, e.g. SPORTSCORE or SPORTWEBSITE.
 */
@DatabaseTable(tableName = "CustomLink")
public class Link implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization organization;

	@DatabaseField
	private String url;

	@DatabaseField
	private String type;

	public Link() {
	}

	/**
	 * The organization is looked up by the JSON's orgID.
	 */
	public Link(JSONObject jLink) {
		id = jLink.optInt("customLinkID");
		name = jLink.optString("name");
		// This JSON carries the organization under orgID, not organizationID as the feed, calendar
		// and media source JSON do. lookup gives an id-only placeholder when no organization is
		// stored.
		organization = Organization.lookup(jLink.optInt("orgID"));
		url = jLink.optString("url");
		type = jLink.optString("type");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Organization getOrganization() {
		return organization;
	}
}
