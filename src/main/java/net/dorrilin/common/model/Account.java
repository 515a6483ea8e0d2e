/*
 * Stores account data from the server through ORMLite. saveAccount maps the AccountGet JSON onto a
 * new Account, keeps a locally saved picture from the stored row, and writes the account with
 * createOrUpdate. It then replaces the account's delivery addresses and relationships and records
 * the update time that getAccountIfRefreshNotNeeded checks. loadAccount fetches and then reads
 * back from the database, so callers get the stored row. Nested lists are saved as JSON text
 * columns and are parsed again, into new maps, on each getter call, and every database use pairs
 * OpenHelperManager.getHelper with releaseHelper in a finally block.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account (the user's own or one they may view), persisted in the Account table and keyed by
 * the server's accountID, with its delivery addresses and relationships in their own tables. The
 * lists the account screen shows are kept as JSON text and turned into maps of strings when asked
 * for.
 */
@DatabaseTable(tableName = "Account")
public class Account implements Serializable {

	/**
	 * The primary key is the server's accountID, not a generated value, so saving the same account
	 * again updates its row.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String profilePicUrl;

	/**
	 * True once a picture is saved on this device; saveAccount then keeps this row's profilePicUrl
	 * instead of the server's.
	 */
	@DatabaseField
	private boolean profilePictureLocallySaved;

	@DatabaseField
	private String gradeLevel;

	@DatabaseField
	private String studentIDs;

	/**
	 * LONG_STRING columns are stored as long text; organizations and the later LONG_STRING columns
	 * hold raw JSON from the server.
	 */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String bio;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String organizations;

	@DatabaseField
	private boolean canViewAssignments;

	@DatabaseField
	private boolean canViewClasses;

	@DatabaseField
	private boolean canViewAttendance;

	@DatabaseField
	private boolean missingAssignmentsEnabled;

	@DatabaseField
	private boolean canEditProfilePicture;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String cafeteriaInfo;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String libraryInfo;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String busRoutes;

	@DatabaseField
	private String directoryPhone;

	@DatabaseField
	private String directoryEmail;

	@DatabaseField
	private String directoryTwitter;

	@DatabaseField
	private String directoryLinkedIn;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String sections;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String calendarEvents;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String calendars;

	/**
	 * Eager collections are read along with the account, matched on the accountID column of the
	 * child tables.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<DeliveryAddress> deliveryAddresses;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Relationship> relationships;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public Account() {
	}

	/**
	 * The stored account when it was fetched recently enough (see Resource.ACCOUNT), else null.
	 */
	public static Account getAccountIfRefreshNotNeeded(int accountID) {
		// The result is also null when the account was never stored, since queryAccount then finds
		// no row.
		if (PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID)) {
			return null;
		}
		return queryAccount(accountID);
	}

	/**
	 * Fetches the account from the server and stores it, then returns the stored account. When the
	 * fetch fails, the copy stored earlier (or null) is returned.
	 */
	public static Account loadAccount(int accountID) {
		JSONObject jAccount = Api.AccountGet(accountID);
		if (jAccount != null) {
			try {
				// An SQLException is only logged, so callers can't tell a failed save from a
				// successful one.
				saveAccount(jAccount);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
		return queryAccount(accountID);
	}

	/**
	 * Reads the stored row by primary key; the result is null when there is no such row or the
	 * query fails.
	 */
	private static Account queryAccount(int accountID) {
		try {
			return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getAccounts().queryForId(accountID);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			// Every getHelper must be matched by a releaseHelper, on success and on failure alike.
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Stores the account and replaces its delivery addresses and relationships, then marks it as
	 * updated. A picture saved only on this device is kept over the server's profilePicUrl.
	 */
	public static void saveAccount(JSONObject jAccount) throws SQLException {
		Account account = new Account();
		// optInt gives 0 for a missing accountID, so such an account is stored under id 0;
		// optString and optBoolean also fall back to their defaults for missing keys.
		account.id = jAccount.optInt("accountID");
		account.name = jAccount.optString("name");
		account.profilePicUrl = jAccount.optString("profilePicUrl");
		account.gradeLevel = jAccount.optString("gradeLevel");
		account.studentIDs = jAccount.optString("studentIDs");
		account.bio = jAccount.optString("bio");
		// Nested arrays and objects go through jsonText, which keeps their JSON text and gives
		// null when they are absent.
		account.organizations = jsonText(jAccount, "organizations");
		account.canViewAssignments = jAccount.optBoolean("canViewAssignments");
		account.canViewClasses = jAccount.optBoolean("canViewClasses");
		account.canViewAttendance = jAccount.optBoolean("canViewAttendance");
		account.missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");
		account.canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");
		account.cafeteriaInfo = jsonText(jAccount, "cafeteriaInfo");
		account.libraryInfo = jsonText(jAccount, "libraryInfo");
		account.busRoutes = jsonText(jAccount, "busRoutes");
		account.directoryPhone = jAccount.optString("directoryPhone");
		account.directoryEmail = jAccount.optString("directoryEmail");
		// The Twitter and LinkedIn entries arrive as objects, so they are kept as JSON text.
		account.directoryTwitter = jsonText(jAccount, "directoryTwitter");
		account.directoryLinkedIn = jsonText(jAccount, "directoryLinkedIn");
		account.sections = jsonText(jAccount, "sections");
		account.calendarEvents = jsonText(jAccount, "calendarEvents");
		account.calendars = jsonText(jAccount, "calendars");

		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Account, Integer> accounts = db.getAccounts();
			Account stored = accounts.queryForId(account.id);
			// The stored row is read before it is overwritten, so a picture saved on the device
			// survives a refresh from the server.
			if (stored != null && stored.profilePictureLocallySaved) {
				account.profilePictureLocallySaved = true;
				account.profilePicUrl = stored.profilePicUrl;
			}
			accounts.createOrUpdate(account);

			Dao<DeliveryAddress, Integer> addresses = db.getDeliveryAddresses();
			// Old addresses are deleted first so that the stored list matches the server's; an
			// address the server dropped doesn't linger.
			DeleteBuilder<DeliveryAddress, Integer> deleteAddresses = addresses.deleteBuilder();
			deleteAddresses.where().eq("accountID", account.id);
			addresses.delete(deleteAddresses.prepare());
			JSONArray jAddresses = jAccount.optJSONArray("deliveryAddresses");
			// A missing array leaves the account with no addresses.
			if (jAddresses != null) {
				for (int i = 0; i < jAddresses.length(); i++) {
					addresses.createOrUpdate(DeliveryAddress.fromJSON(jAddresses.optJSONObject(i), account));
				}
			}

			Dao<Relationship, Integer> relationships = db.getRelationships();
			DeleteBuilder<Relationship, Integer> deleteRelationships = relationships.deleteBuilder();
			deleteRelationships.where().eq("accountID", account.id);
			relationships.delete(deleteRelationships.prepare());
			JSONArray jRelationships = jAccount.optJSONArray("relationships");
			if (jRelationships != null) {
				for (int i = 0; i < jRelationships.length(); i++) {
					relationships.create(Relationship.fromJSON(jRelationships.optJSONObject(i), account));
				}
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}

		// Reached only when no SQLException was thrown, so a failed save leaves the account marked
		// stale for getAccountIfRefreshNotNeeded.
		PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, account.id);
	}

	/**
	 * The value under key as JSON text, or null when it is absent.
	 */
	private static String jsonText(JSONObject json, String key) {
		Object value = json.opt(key);
		// JSONObject.NULL, a JSON null, is treated like a missing key.
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	/**
	 * Each object of the stored JSON array as a map of its keys to their values as strings (a
	 * nested object becomes its JSON text). Empty when nothing is stored.
	 */
	private static ArrayList<Map<String, String>> mapList(String jsonArray) {
		// Values are read with optString, so numbers and nested objects become text; for example,
		// {"id":3,"name":"Lib"} becomes a map with id → "3" and name → "Lib".
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (PLUtil.validateString(jsonArray)) {
			try {
				JSONArray array = new JSONArray(jsonArray);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					// Array elements that aren't objects are skipped.
					if (object != null) {
						Map<String, String> map = new HashMap<String, String>();
						Iterator keys = object.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							map.put(key, object.optString(key));
						}
						list.add(map);
					}
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}
		return list;
	}

	/**
	 * The stored text parsed as an object; null when nothing is stored or the text doesn't parse.
	 */
	private static JSONObject jsonObject(String json) {
		if (PLUtil.validateString(json)) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}

	/**
	 * Sets the field only; nothing is written to the database here.
	 */
	public void setProfilePicUrl(String profilePicUrl) {
		this.profilePicUrl = profilePicUrl;
	}

	public boolean isProfilePictureLocallySaved() {
		return profilePictureLocallySaved;
	}

	public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
		this.profilePictureLocallySaved = profilePictureLocallySaved;
	}

	public String getGradeLevel() {
		return gradeLevel;
	}

	public String getStudentIDs() {
		return studentIDs;
	}

	public String getBio() {
		return bio;
	}

	/**
	 * Each organization as {id, name, phoneNumber}.
	 */
	public List<Map<String, String>> getOrganizations() {
		// The list is parsed anew on each call, so changes to the returned list are not saved.
		return mapList(organizations);
	}

	public boolean canViewAssignments() {
		return canViewAssignments;
	}

	public boolean canViewClasses() {
		return canViewClasses;
	}

	public boolean canViewAttendance() {
		return canViewAttendance;
	}

	public boolean missingAssignmentsEnabled() {
		return missingAssignmentsEnabled;
	}

	public boolean canEditProfilePicture() {
		return canEditProfilePicture;
	}

	/**
	 * Each cafeteria account as {balance, orgID, url, app}.
	 */
	public List<Map<String, String>> getCafeteriaInfoList() {
		return mapList(cafeteriaInfo);
	}

	/**
	 * Each library account as {balance, bookCount, orgID, url, app}.
	 */
	public List<Map<String, String>> getLibraryInfoList() {
		return mapList(libraryInfo);
	}

	/**
	 * An ArrayList so it can go into an Intent as a Serializable extra.
	 */
	public ArrayList<Map<String, String>> getBusRoutes() {
		return mapList(busRoutes);
	}

	public String getDirectoryPhone() {
		return directoryPhone;
	}

	public String getDirectoryEmail() {
		return directoryEmail;
	}

	/**
	 * {url, handle}, or null.
	 */
	public JSONObject getDirectoryTwitter() {
		return jsonObject(directoryTwitter);
	}

	/**
	 * {url}, or null.
	 */
	public JSONObject getDirectoryLinkedIn() {
		return jsonObject(directoryLinkedIn);
	}

	/**
	 * JSON array text of {name}.
	 */
	public String getSections() {
		return sections;
	}

	/**
	 * JSON array text of calendar events.
	 */
	public String getCalendarEvents() {
		return calendarEvents;
	}

	/**
	 * JSON object text of calendars keyed by calendarID.
	 */
	public String getCalendars() {
		return calendars;
	}

	/**
	 * Already loaded along with the account, since the collection is eager.
	 */
	public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
		return deliveryAddresses;
	}

	public ForeignCollection<Relationship> getRelationships() {
		return relationships;
	}
}
