/*
 * Mirrors the server's organizations on the device and shapes them for screens. fetchAllFromServer
 * downloads and stores the whole list, bracketing the work with the SCHOOLS loading flag. lookup
 * gives other models an organization to attach by id. getSortedOrgList and
 * getSortedOrgListRawQuery turn stored rows into a sectioned list of String headers and rows, both
 * ordered by sectionOf and labelled by sectionHeader. Instance methods format the address, status
 * and location, and fetch the organization's images through the shared file cache, reporting back
 * through OrgImageLoadedCallback.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school, the district or another organization, persisted in the Organization table and keyed
 * by the server's organizationID. It is Serializable so screens can pass it in an Intent; tags and
 * directory info are therefore kept as JSON text and the location as two numbers.
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements PLFilter.PLFilterable, Serializable {

	/**
	 * Told when an organization image is ready, and first told when it has to be downloaded.
	 */
	public interface OrgImageLoadedCallback {
		/**
		 * isThumbnail tells which of the two images the file is, matching the flag given to
		 * fetchImage.
		 */
		public void orgImageLoaded(Organization org, File image, boolean isThumbnail);

		public void fetchingOrgImage(Organization org, boolean isThumbnail);
	}

	/**
	 * Section order of the sorted lists; any other type goes last, under the plural org label.
	 */
	private static final List<String> TYPE_ORDER = Arrays.asList("DISTRICT", "HIGH", "MIDDLE", "ELEMENTARY");
	/**
	 * Index-aligned with TYPE_ORDER: section i uses header i, and the section one past the end
	 * uses the org label instead.
	 */
	private static final String[] TYPE_HEADERS = {"District", "High Schools", "Middle Schools", "Elementary Schools"};

	/**
	 * The key comes from the server's organizationID; a placeholder from lookup carries only this
	 * field.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String shortName;

	@DatabaseField
	private String type;

	@DatabaseField
	private String thumbnail;

	@DatabaseField
	private String image;

	/**
	 * The server's tags array as JSON text, or null when the JSON had none.
	 */
	@DatabaseField
	private String tags;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String description;

	@DatabaseField
	private String statusName;

	@DatabaseField
	private String statusDescription;

	@DatabaseField
	private String statusStartTime;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String fax;

	@DatabaseField
	private String email;

	@DatabaseField
	private String url;

	@DatabaseField
	private String facebookUrl;

	@DatabaseField
	private String addressLine1;

	@DatabaseField
	private String addressLine2;

	@DatabaseField
	private String city;

	@DatabaseField
	private String state;

	@DatabaseField
	private String zip;

	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	/**
	 * The directoryInfo array as JSON text; getDirectoryInfo parses it again on each call.
	 */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String directoryInfo;

	public Organization() {
	}

	/**
	 * Absent strings come back as "" from optString; absent coordinates as 0, which the map
	 * screens treat as unknown.
	 */
	public Organization(JSONObject jOrg) {
		id = jOrg.optInt("organizationID");
		name = jOrg.optString("name");
		shortName = jOrg.optString("shortName");
		type = jOrg.optString("type");
		thumbnail = jOrg.optString("thumbnail");
		image = jOrg.optString("image");
		JSONArray jTags = jOrg.optJSONArray("tags");
		// Null rather than "" when tags is missing or not an array, unlike the optString fields.
		tags = jTags != null ? jTags.toString() : null;
		description = jOrg.optString("description");
		statusName = jOrg.optString("statusName");
		statusDescription = jOrg.optString("statusDescription");
		statusStartTime = jOrg.optString("statusStartTime");
		phone = jOrg.optString("phoneNumber");
		fax = jOrg.optString("fax");
		email = jOrg.optString("email");
		url = jOrg.optString("url");
		facebookUrl = jOrg.optString("facebookUrl");
		addressLine1 = jOrg.optString("addressLine1");
		addressLine2 = jOrg.optString("addressLine2");
		city = jOrg.optString("city");
		state = jOrg.optString("state");
		zip = jOrg.optString("postCode");
		latitude = jOrg.optDouble("latitude", 0);
		longitude = jOrg.optDouble("longitude", 0);
		JSONArray jDirectoryInfo = jOrg.optJSONArray("directoryInfo");
		directoryInfo = jDirectoryInfo != null ? jDirectoryInfo.toString() : null;
	}

	/**
	 * The stored organization with this id, or an unsaved one carrying only the id when none is
	 * stored or the query fails, so a foreign organizationID column still gets its value.
	 */
	static Organization lookup(int orgID) {
		Organization org = null;
		try {
			// The helper is released in finally whether or not queryForId throws, which keeps its
			// use count balanced.
			org = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getOrganizations().queryForId(orgID);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		if (org == null) {
			org = new Organization();
			org.id = orgID;
		}
		return org;
	}

	/**
	 * Fetches every organization, stores each one (replacing the stored copy) and marks SCHOOLS as
	 * updated. The SCHOOLS loading flag is set for the duration; at the end loadingStopped broadcasts
	 * LOAD_FINISHED with the key Resource.SCHOOLS, whether or not the fetch worked. If it failed,
	 * the organizations already stored are returned.
	 */
	public static List fetchAllFromServer(Data db) {
		// The flag is set before any work, and every exception below is caught, so loadingStopped
		// always follows it.
		PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		List<Organization> orgs = null;
		try {
			JSONArray jOrgs = Api.OrganizationsGet(false);
			if (jOrgs != null) {
				final Dao<Organization, Integer> dao = db.getOrganizations();
				final List<Organization> fetched = new ArrayList<Organization>();
				for (int i = 0; i < jOrgs.length(); i++) {
					JSONObject jOrg = jOrgs.optJSONObject(i);
					// Elements that are not JSON objects are skipped.
					if (jOrg != null) {
						fetched.add(new Organization(jOrg));
					}
				}
				// All writes run in one ORMLite batch. createOrUpdate replaces a row with the same
				// id, and organizations missing from the response stay in the table.
				dao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (Organization org : fetched) {
							dao.createOrUpdate(org);
						}
						return null;
					}
				});
				// Reached only when every write succeeded, since an exception in the batch jumps
				// to the catch and leaves orgs null.
				PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
				// The parsed list is returned rather than re-read from the table, so it holds only
				// organizations from this response.
				orgs = fetched;
			}
		} catch (Exception e) {
			PLLog.printStackTrace(e);
		}

		if (orgs == null) {
			try {
				orgs = db.getOrganizations().queryForAll();
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				// If both the fetch and the read fail, the result is an empty list, never null.
				orgs = new ArrayList<Organization>();
			}
		}

		PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);

		return orgs;
	}

	/**
	 * The organizations the query selects (all of them for a null query), in sections: District,
	 * High, Middle and Elementary Schools, then every other type under the plural org label. Each
	 * section is a String header followed by its organizations sorted by name, ignoring case; empty
	 * sections are left out.
	 */
	public static List getSortedOrgList(PreparedQuery<Organization> query) {
		List<Organization> orgs = new ArrayList<Organization>();
		try {
			Dao<Organization, Integer> dao = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getOrganizations();
			// A failed query is logged and leaves the list empty, which gives no rows at all.
			orgs = query == null ? dao.queryForAll() : dao.query(query);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		Collections.sort(orgs, new Comparator<Organization>() {
			@Override
			public int compare(Organization lhs, Organization rhs) {
				// Example: a HIGH school (section 1) sorts before an ELEMENTARY one (section 3)
				// whatever their names. Within a section, names compare ignoring case, and
				// String.valueOf turns a null name into "null".
				int byType = sectionOf(lhs.type) - sectionOf(rhs.type);
				return byType != 0 ? byType : String.valueOf(lhs.name).compareToIgnoreCase(String.valueOf(rhs.name));
			}
		});

		List rows = new ArrayList();
		int section = -1;
		for (Organization org : orgs) {
			// A header is added each time the section changes, which works because the sort has
			// already grouped each section together.
			if (sectionOf(org.type) != section) {
				section = sectionOf(org.type);
				rows.add(sectionHeader(section));
			}
			rows.add(org);
		}
		return rows;
	}

	/**
	 * Runs a raw query whose rows carry the organization's type in a column named "type" and
	 * returns them as ContentValues under the same section headers as getSortedOrgList. Rows keep
	 * the query's order within a section.
	 */
	public static List<Object> getSortedOrgListRawQuery(String query) {
		Map<Integer, List<ContentValues>> sections = new LinkedHashMap<Integer, List<ContentValues>>();
		// Five lists, for sections 0 to 4, are made up front so every sectionOf result finds one,
		// and LinkedHashMap keeps them in that order for the output.
		for (int i = 0; i <= TYPE_ORDER.size(); i++) {
			sections.put(i, new ArrayList<ContentValues>());
		}

		Cursor c = Data.selectFromDB(query);
		// A null cursor gives an empty result rather than an error.
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				// A row with no type column, or with an unlisted type, lands in the last section.
				sections.get(sectionOf(cv.getAsString("type"))).add(cv);
			}
			c.close();
		}

		List<Object> rows = new ArrayList<Object>();
		for (Map.Entry<Integer, List<ContentValues>> entry : sections.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				rows.add(sectionHeader(entry.getKey()));
				rows.addAll(entry.getValue());
			}
		}
		return rows;
	}

	private static int sectionOf(String type) {
		// Example: "MIDDLE" gives 2, while "CHARTER", "" or null give 4, the catch-all section
		// after ELEMENTARY.
		int index = TYPE_ORDER.indexOf(type);
		return index >= 0 ? index : TYPE_ORDER.size();
	}

	private static String sectionHeader(int section) {
		// Sections 0 to 3 take the fixed headers; section 4 asks PLUtil for the plural org label.
		return section < TYPE_HEADERS.length ? TYPE_HEADERS[section] : PLUtil.getOrgLabel(true);
	}

	/**
	 * Status names containing "closed" are red, "delay" or "early" orange, "open" green; any other
	 * status is blue.
	 */
	public static int colorForStatus(String statusName) {
		// statusName must not be null. The checks run in order, so "Closed early" is red and
		// "Reopened", which contains "open", is green.
		String status = statusName.toLowerCase();
		if (status.contains("closed")) {
			return Color.rgb(0xCC, 0x00, 0x00);
		} else if (status.contains("delay") || status.contains("early")) {
			return Color.rgb(0xFF, 0x88, 0x00);
		} else if (status.contains("open")) {
			return Color.rgb(0x66, 0x99, 0x00);
		}
		return Color.rgb(0x33, 0xB5, 0xE5);
	}

	/**
	 * A cached image is handed to the callback at once. Otherwise fetchingOrgImage is called
	 * first, the image is downloaded in the background, and orgImageLoaded follows on the UI
	 * thread if the download worked.
	 */
	public void fetchImage(final boolean thumbnail, final OrgImageLoadedCallback callback) {
		// The thumbnail flag chooses which path serves as both the cache key and the download
		// path.
		final String path = thumbnail ? this.thumbnail : image;
		File cached = PLUtil.getCachedFile(path);
		// On a cache hit, orgImageLoaded runs synchronously on the calling thread and
		// fetchingOrgImage is never called.
		if (cached.exists()) {
			callback.orgImageLoaded(this, cached, thumbnail);
		} else {
			callback.fetchingOrgImage(this, thumbnail);
			new AsyncTask<Void, Void, File>() {
				@Override
				protected File doInBackground(Void... voids) {
					return Api.getAndSaveStaticResource(path);
				}

				@Override
				protected void onPostExecute(File file) {
					// When the download gives no file, the callback hears nothing after
					// fetchingOrgImage.
					if (file != null && file.exists()) {
						callback.orgImageLoaded(Organization.this, file, thumbnail);
					}
				}
			}.execute();
		}
	}

	/**
	 * With singleLine the parts are joined with ", " for a map search; otherwise the street lines
	 * and "city, state  zip" are on lines of their own.
	 */
	public String getAddress(boolean singleLine) {
		List<String> lines = new ArrayList<String>();
		if (PLUtil.validateString(addressLine1)) lines.add(addressLine1);
		if (PLUtil.validateString(addressLine2)) lines.add(addressLine2);

		String cityLine = PLUtil.validateString(city) ? city : "";
		if (PLUtil.validateString(state)) cityLine += (cityLine.length() > 0 ? ", " : "") + state;
		// Two spaces separate the state from the zip, where DeliveryAddress uses one; city, state
		// and zip all set give "city, state  zip".
		if (PLUtil.validateString(zip)) cityLine += (cityLine.length() > 0 ? "  " : "") + zip;
		if (cityLine.length() > 0) lines.add(cityLine);

		// Example: two street lines and a city line give three lines joined with "\n", or one line
		// with ", " between the parts when singleLine is set.
		return TextUtils.join(singleLine ? ", " : "\n", lines);
	}

	/**
	 * A location is always returned; 0,0 means the organization has no coordinates.
	 */
	public Location getLocation() {
		// The provider name is empty because the location is built here, not read from a sensor.
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Null when the organization has no directory info or it is not a JSON array.
	 */
	public JSONArray getDirectoryInfo() {
		// Text rejected by validateString gives null without parsing.
		if (!PLUtil.validateString(directoryInfo)) {
			return null;
		}
		try {
			return new JSONArray(directoryInfo);
		} catch (JSONException e) {
			PLLog.printStackTrace(e);
			return null;
		}
	}

	/**
	 * The status name, followed by the description on a second line when there is one.
	 */
	public String getStatusText() {
		// With no usable description, only the name is returned, with no trailing line break.
		return PLUtil.validateString(statusDescription) ? statusName + "\n" + statusDescription : statusName;
	}

	/**
	 * Falls back to the full name when no short name is set.
	 */
	public String getShortName() {
		return PLUtil.validateString(shortName) ? shortName : name;
	}

	@Override
	public String getFilterString() {
		// Filtering matches on the full name, not the short name.
		return name;
	}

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

	public String getThumbnail() {
		return thumbnail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTags() {
		return tags;
	}

	public String getDescription() {
		return description;
	}

	public String getStatusName() {
		return statusName;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getStatusStartTime() {
		return statusStartTime;
	}

	public String getPhone() {
		return phone;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getUrl() {
		return url;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public String getAddressLine1() {
		return addressLine1;
	}
}
