/*
 * Adds no columns of its own: every stored field comes from BasicInfo and is filled from sourceID,
 * name, type and the organization. The one-argument fromJSON looks the organization up; the
 * two-argument one takes the caller's.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A community media source (Instagram, Facebook, Flickr or Dropbox), persisted in the MediaSource
 * table and keyed by the server's sourceID.
 */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo {

	public MediaSource() {
	}

	/**
	 * The organization is looked up by the JSON's organizationID. A null JSON gives null.
	 */
	public static MediaSource fromJSON(JSONObject jSource) {
		return jSource == null ? null : fromJSON(jSource, Organization.lookup(jSource.optInt("organizationID")));
	}

	/**
	 * A null organization is replaced by an unsaved one carrying the JSON's organizationID.
	 */
	public static MediaSource fromJSON(JSONObject jSource, Organization org) {
		if (jSource == null) {
			return null;
		}
		MediaSource source = new MediaSource();
		source.id = jSource.optInt("sourceID");
		source.name = jSource.optString("name");
		source.type = jSource.optString("type");
		// An id-only placeholder keeps the foreign organizationID column filled when null is
		// passed.
		if (org == null) {
			org = new Organization();
			org.setId(jSource.optInt("organizationID"));
		}
		source.organization = org;
		return source;
	}
}
