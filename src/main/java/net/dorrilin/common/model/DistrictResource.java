/*
 * Converts a resource JSON object into a storable row tied to the organization the caller passes,
 * then exposes its fields read-only. Nothing here writes to the database, and the organization is
 * not looked up from the JSON.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A district resource (a custom link of type RESOURCE), persisted in the DistrictResource table and
 * keyed by the server's customLinkID. icon says how the url opens: IMAGE, PDF, AUDIO or any other
 * value for a web page; thumbnail is an optional image URL.
 */
@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;

	/**
	 * foreignAutoRefresh loads the full organization row whenever a resource is read back.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization organization;

	@DatabaseField
	private String url;

	@DatabaseField
	private String icon;

	@DatabaseField
	private String thumbnail;

	public DistrictResource() {
	}

	/**
	 * A null JSON gives null.
	 */
	public static DistrictResource fromJSON(JSONObject jResource, Organization org) {
		if (jResource == null) {
			return null;
		}
		DistrictResource resource = new DistrictResource();
		resource.id = jResource.optInt("customLinkID");
		resource.name = jResource.optString("name");
		resource.organization = org;
		// optString gives "" for an absent key, so url, icon and thumbnail are never null after
		// fromJSON, and an absent icon therefore opens as a web page.
		resource.url = jResource.optString("url");
		resource.icon = jResource.optString("icon");
		resource.thumbnail = jResource.optString("thumbnail");
		return resource;
	}

	public String getName() {
		return name;
	}

	public Organization getOrganization() {
		return organization;
	}

	public String getUrl() {
		return url;
	}

	public String getIcon() {
		return icon;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
