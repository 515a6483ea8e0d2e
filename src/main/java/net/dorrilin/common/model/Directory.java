/*
 * Keeps a directory's server JSON in storable form. fromJSON serializes the orgGroups array and
 * the organizations object to text, and the getters parse that text again on every call, so
 * callers receive new JSON objects each time. getRoleGroups and getVips share getOrgDetailList and
 * differ only in the key they read.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A directory, persisted in the Directory table and keyed by the server's directoryID. Its org
 * groups and its per-organization details (role groups and VIPs) are kept as JSON text and parsed
 * when asked for.
 */
@DatabaseTable(tableName = "Directory")
public class Directory implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String type;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String orgGroups;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String organizations;

	public Directory() {
	}

	public static Directory fromJSON(JSONObject jDirectory) {
		Directory directory = new Directory();
		directory.id = jDirectory.optInt("directoryID");
		directory.type = jDirectory.optString("type");
		JSONArray jOrgGroups = jDirectory.optJSONArray("orgGroups");
		// A missing or non-array value is stored as null, which getOrgGroups turns into an empty
		// array.
		directory.orgGroups = jOrgGroups != null ? jOrgGroups.toString() : null;
		JSONObject jOrganizations = jDirectory.optJSONObject("organizations");
		directory.organizations = jOrganizations != null ? jOrganizations.toString() : null;
		return directory;
	}

	/**
	 * An ORG directory lists organizations; any other type lists accounts by organization.
	 */
	public boolean isOrgDirectory() {
		return "ORG".equals(type);
	}

	/**
	 * Each group is {name, organizationIDs}. Empty when the directory has none.
	 */
	public JSONArray getOrgGroups() {
		if (orgGroups != null) {
			try {
				return new JSONArray(orgGroups);
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}
		return new JSONArray();
	}

	/**
	 * The organization's role groups, each {name, roleIDs}; empty when it has none.
	 */
	public List<JSONObject> getRoleGroups(int orgID) {
		return getOrgDetailList(orgID, "roleGroups");
	}

	/**
	 * The organization's VIPs, each {accountID, name, title, thumbnail}; empty when it has none.
	 */
	public List<JSONObject> getVips(int orgID) {
		return getOrgDetailList(orgID, "vips");
	}

	private List<JSONObject> getOrgDetailList(int orgID, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (organizations != null) {
			try {
				// The organizations object is keyed by the organization id as text, so getVips(12)
				// reads organizations["12"]["vips"].
				JSONObject org = new JSONObject(organizations).optJSONObject(String.valueOf(orgID));
				// A missing organization or key gives an empty list, not null.
				JSONArray array = org != null ? org.optJSONArray(key) : null;
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						list.add(array.optJSONObject(i));
					}
				}
			} catch (JSONException e) {
				// Unparseable stored text is logged and gives an empty list.
				PLLog.printStackTrace(e);
			}
		}
		return list;
	}
}
