/*
 * Turns server JSON into stored calendars. insertOrUpdate finds the row by calendarID and either
 * refreshes it with updateFromJSON or builds a new one with fromJSON, and in both cases it gives
 * the calendar a palette color from getNextColor if it has none. The palette position lives in the
 * settings and is shared by every caller of getNextColor, so each call moves it on by one.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * A calendar, persisted in the Calendar table and keyed by the server's calendarID. type is NATIVE
 * (events shown in the app) or WEB (a page at url); category is DEFAULT or CAFETERIA. The color is
 * chosen on the device and kept when the calendar is updated from the server.
 */
@DatabaseTable(tableName = "Calendar")
public class Cal extends BasicInfo {

	/**
	 * The palette new calendars take their colors from, in turn.
	 */
	private static final int[] COLORS = {R.color.calendar_blue, R.color.calendar_green, R.color.calendar_orange,
			R.color.calendar_purple, R.color.calendar_red, R.color.calendar_brown, R.color.calendar_yellow};

	@DatabaseField
	private String category;

	@DatabaseField
	private int color;

	@DatabaseField
	private String url;

	@DatabaseField
	private String surveyUrl;

	public Cal() {
	}

	/**
	 * The organization is looked up by the JSON's organizationID. The color is left unset.
	 */
	public static Cal fromJSON(JSONObject jCal) {
		return fromJSON(jCal, Organization.lookup(jCal.optInt("organizationID")));
	}

	public static Cal fromJSON(JSONObject jCal, Organization org) {
		Cal cal = new Cal();
		// The key comes from calendarID; a missing one gives 0.
		cal.id = jCal.optInt("calendarID");
		cal.updateFromJSON(jCal);
		// Set after updateFromJSON, which never touches the organization.
		cal.organization = org;
		return cal;
	}

	/**
	 * Stores the calendar: a stored one is updated from the JSON and keeps its color and
	 * organization, a new one (or a stored one without a color) takes the next palette color. A null JSON stores nothing and gives
	 * null.
	 */
	public static Cal insertOrUpdate(JSONObject jCal, Dao<Cal, Integer> dao) {
		if (jCal == null) {
			return null;
		}
		Cal cal = null;
		try {
			// optInt gives 0 when calendarID is absent, so such JSON matches or creates the row
			// with id 0.
			cal = dao.queryForId(jCal.optInt("calendarID"));
			if (cal != null) {
				cal.updateFromJSON(jCal);
				// A stored organization is kept; it is looked up only when the row has none.
				if (cal.organization == null) {
					cal.organization = Organization.lookup(jCal.optInt("organizationID"));
				}
				// A calendar first stored with only its id (by CalendarEvent) has no color yet.
				if (cal.color == 0) {
					cal.setColor(getNextColor());
				}
				dao.update(cal);
			} else {
				cal = fromJSON(jCal);
				cal.setColor(getNextColor());
				dao.create(cal);
			}
		} catch (SQLException e) {
			// A SQLException is logged, not thrown: the result is null if the lookup failed, or
			// the calendar as built if the write failed.
			PLLog.printStackTrace(e);
		}
		return cal;
	}

	/**
	 * Overwrites the server's fields; the id, color and organization are left as they are.
	 */
	public void updateFromJSON(JSONObject jCal) {
		name = jCal.optString("name");
		type = jCal.optString("type");
		category = jCal.optString("category");
		url = jCal.optString("url");
		surveyUrl = jCal.optString("surveyUrl");
	}

	/**
	 * The next palette color as a color value. The position is kept in the settings, so colors go
	 * on in turn across launches.
	 */
	public static int getNextColor() {
		// Example with seven palette entries: a stored 6 saves 0 and returns COLORS[6], and the
		// next call saves 1 and returns COLORS[0]. The modulo below also brings a stored position
		// past the end back into range, so 9 picks COLORS[2].
		int index = PLUtil.getSetting("calendar_next_color", 0);
		PLUtil.addSetting("calendar_next_color", (index + 1) % COLORS.length);
		return PLApplication.getContext().getResources().getColor(COLORS[index % COLORS.length]);
	}

	/**
	 * "" for DEFAULT calendars and "_CAFETERIA" for cafeteria ones, the suffix of the settings that
	 * hold each category's selection.
	 */
	public String getSettingSuffix() {
		// Any category other than CAFETERIA, including null or "", gets the empty suffix.
		return "CAFETERIA".equals(category) ? "_CAFETERIA" : "";
	}

	public String getCategory() {
		return category;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getSurveyUrl() {
		return surveyUrl;
	}
}
