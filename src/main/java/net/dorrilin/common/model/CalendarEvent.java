/*
 * Represents one calendar event instance in two forms. The first is an ORMLite-mapped object built
 * from API JSON. The second is a set of static helpers that work on ContentValues: they convert
 * JSON to a row, insert or update it with raw SQL while keeping locally entered notes, and index
 * rows by UTC day. The object form also builds an Intent for adding the event to the device
 * calendar, and the static formatters turn a start and end pair into display strings. The ids of
 * the user's chosen events are kept as a comma-joined app setting.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.provider.CalendarContract;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable {

	/**
	 * String primary key taken from eventInstanceID, so each occurrence of a repeating event has
	 * its own row.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private String id;

	@DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true)
	private Cal calendar;

	@DatabaseField
	private String description;

	/**
	 * End and start are epoch milliseconds; getEnd and getStart wrap them as UTC DateTimes.
	 */
	@DatabaseField
	private long end;

	@DatabaseField
	private String location;

	@DatabaseField
	private String rrule;

	@DatabaseField
	private boolean allDay;

	@DatabaseField
	private long start;

	@DatabaseField
	private String summary;

	/**
	 * Never filled from JSON; insertOrUpdate leaves this column out of its update values, so a
	 * stored note survives refreshes.
	 */
	@DatabaseField
	private String notes;

	@DatabaseField
	private String accounts;

	@DatabaseField
	private String documents;

	public CalendarEvent() {
	}

	/**
	 * Resolves the calendar before parsing fields. A calendar not yet stored is created with only
	 * its id so the foreign key resolves later. On SQLException an unsaved Cal carrying the id is
	 * used instead.
	 */
	public CalendarEvent(JSONObject jEvent) {
		id = jEvent.optString("eventInstanceID");
		try {
			Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			calendar = db.getCalendars().queryForId(jEvent.optInt("calendarID"));
			if (calendar == null) {
				calendar = new Cal();
				calendar.setId(jEvent.optInt("calendarID"));
				db.getCalendars().create(calendar);
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			calendar = new Cal();
			calendar.setId(jEvent.optInt("calendarID"));
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// Parsed with the UTC API format, so the stored millis are UTC instants.
		start = DateTime.parse(jEvent.optString("startDateTime"), PLUtil.getApiDateFormatUtc()).getMillis();
		end = DateTime.parse(jEvent.optString("endDateTime"), PLUtil.getApiDateFormatUtc()).getMillis();
		allDay = jEvent.optBoolean("allDay");
		summary = jEvent.optString("summary");
		description = jEvent.optString("description");
		location = jEvent.optString("location");
		rrule = jEvent.optString("rrule");
		accounts = jEvent.optString("accounts");
		documents = jEvent.optString("documents");
	}

	public void updateContentValues(ContentValues cv) {
		cv.put("notes", notes);
	}

	/**
	 * Builds a row from JSON. For all-day events, end moves back one minute, so an end at 00:00 of
	 * the following day becomes 23:59 of the last day and does not add an extra day when mapped.
	 * Times are stored as strings of millis, which ContentValues.getAsLong parses back.
	 */
	public static void contentValuesFromJson(JSONObject event, ContentValues cv, Cal cal) {
		cv.put("_id", event.optString("eventInstanceID"));
		cv.put("calendarID", event.optString("calendarID"));
		DateTime start = DateTime.parse(event.optString("startDateTime"), PLUtil.getApiDateFormatUtc());
		DateTime end = DateTime.parse(event.optString("endDateTime"), PLUtil.getApiDateFormatUtc());

		if (event.optBoolean("allDay")) {
			end = end.minusMinutes(1);
		}

		cv.put("start", String.valueOf(start.getMillis()));
		cv.put("end", String.valueOf(end.getMillis()));
		cv.put("summary", event.optString("summary"));
		cv.put("description", event.optString("description"));
		cv.put("location", event.optString("location"));
		cv.put("allDay", event.optBoolean("allDay"));
		cv.put("rrule", event.optString("rrule"));
		cv.put("accounts", event.optString("accounts"));
		cv.put("documents", event.optString("documents"));

		// Display-only columns are added only when a calendar is given, and cal.getOrganization()
		// must then be non-null.
		if (cal != null) {
			cv.put("organization", cal.getOrganization().getName());
			cv.put("calendar", cal.getName());
			cv.put("color", cal.getColor());
			cv.put("surveyUrl", cal.getSurveyUrl());
		}
	}

	/**
	 * Adds cv to the list of every UTC day from its start day to its end day inclusive; e.g. 22:00
	 * on day 1 to 01:00 on day 3 fills days 1, 2 and 3. The do-while always covers the start day,
	 * even when end precedes start.
	 */
	public static void populateEventMapForContentValues(Map<DateMidnight, List<ContentValues>> eventMap,
			ContentValues cv) {
		// Get starting and ending date
		DateMidnight startDate = new DateMidnight(cv.getAsLong("start"), DateTimeZone.UTC);
		DateMidnight endDate = new DateMidnight(cv.getAsLong("end"), DateTimeZone.UTC);
		// iterate across all dates in between and put a link in the map for each date between the event dates
		do {
			if (eventMap.containsKey(startDate)) {
				// ContentValues.equals compares values, so adding the same row twice leaves one
				// entry per day.
				if (!eventMap.get(startDate).contains(cv)) {
					eventMap.get(startDate).add(cv);
				}
			} else {
				eventMap.put(startDate, new ArrayList<ContentValues>());
				eventMap.get(startDate).add(cv);
			}
			startDate = startDate.plusDays(1);
		} while (startDate.compareTo(endDate) <= 0);
	}

	/**
	 * The row written to the database never carries display columns. The returned values include
	 * them when cal is given; otherwise they are the same object. An existing row is updated and
	 * its stored notes are copied into the returned values. The event id is quoted with
	 * sqlEscapeString before being placed in raw SQL.
	 */
	public static ContentValues insertOrUpdate(JSONObject jEvent, Data db, Cal cal) {
		ContentValues updateInsertCv = new ContentValues();
		contentValuesFromJson(jEvent, updateInsertCv, null);
		ContentValues returnCv = new ContentValues();
		if (cal != null) {
			contentValuesFromJson(jEvent, returnCv, cal);
		} else {
			returnCv = updateInsertCv;
		}

		String eventID = updateInsertCv.getAsString("_id");
		String quotedEventID = DatabaseUtils.sqlEscapeString(eventID);
		Cursor cursor = Data.selectFromDB("SELECT _id, notes FROM CalendarEvent WHERE _id = " + quotedEventID, db);
		if (cursor != null && cursor.moveToFirst()) {
			Data.updateInDB("CalendarEvent", updateInsertCv, "_id = " + quotedEventID, db);
			returnCv.put("notes", cursor.getString(1));
		} else {
			Data.insertToDB("CalendarEvent", updateInsertCv, db);
		}
		if (cursor != null)
			cursor.close();

		return returnCv;
	}

	/**
	 * allDay is a "0" or "1" string in rows read back from a cursor, and a Boolean when set by
	 * contentValuesFromJson; any other value type throws ClassCastException, and a missing value
	 * throws NullPointerException on unboxing.
	 */
	public static boolean isAllDay(ContentValues cv) {
		Object allDay = cv.get("allDay");
		if ("0".equals(allDay)) {
			return false;
		} else if ("1".equals(allDay)) {
			return true;
		} else {
			return (Boolean) allDay;
		}
	}

	public Intent getAddToDeviceIntent() {
		// Uses the app's timezone setting, falling back to the device zone.
		String tz = PLUtil.getSetting("timezone", TimeZone.getDefault().getID());

		DateTime eventStart = getStart();
		DateTime eventEnd = getEnd();

		DateTime utcStart;
		DateTime utcEnd;

		// All-day events are sent in UTC, with both ends moved to midnight of the day after their
		// UTC start of day.
		if (allDay) {
			tz = "UTC";
			utcStart = new DateTime(eventStart.withTimeAtStartOfDay().plusDays(1).getMillis(), DateTimeZone.UTC);
			utcEnd = new DateTime(eventEnd.withTimeAtStartOfDay().plusDays(1).getMillis(), DateTimeZone.UTC);
		} else {
			// Treats the stored millis as wall-clock time in tz and converts them to a true UTC
			// instant, e.g. 15:00 in a +02:00 zone becomes 13:00 UTC; strict mode throws
			// IllegalArgumentException for a wall time inside a daylight-saving gap.
			DateTimeZone timeZone = DateTimeZone.forID(tz);
			long utcStartMillis = timeZone.convertLocalToUTC(eventStart.getMillis(), true);
			long utcEndMillis = timeZone.convertLocalToUTC(eventEnd.getMillis(), true);
			utcStart = new DateTime(utcStartMillis, DateTimeZone.UTC);
			utcEnd = new DateTime(utcEndMillis, DateTimeZone.UTC);
		}

		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		// CalendarContract keys exist from API 14 on; older releases get the plain string extras.
		// DTSTART receives the unconverted start millis.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.putExtra(CalendarContract.Events.TITLE, getSummary());
			intent.putExtra(CalendarContract.Events.DESCRIPTION, getDescription());
			intent.putExtra(CalendarContract.Events.ALL_DAY, allDay);
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getLocation());
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, utcStart.getMillis());
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, utcEnd.getMillis());
			intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, tz);
			if (PLUtil.validateString(rrule)) {
				intent.putExtra(CalendarContract.Events.RRULE, rrule);
				intent.putExtra(CalendarContract.Events.DTSTART, eventStart.getMillis());
			}
		} else {
			intent.putExtra("title", summary);
			intent.putExtra("description", description);
			intent.putExtra("beginTime", utcStart.getMillis());
			intent.putExtra("endTime", utcEnd.getMillis());
			intent.putExtra("allDay", allDay);
			intent.putExtra("eventLocation", location);
			intent.putExtra("eventTimezone", tz);
			if (PLUtil.validateString(rrule)) {
				intent.putExtra("rrule", rrule);
			}
		}

		return intent;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public Cal getCalendar() {
		return calendar;
	}

	public void setCalendar(Cal calendar) {
		this.calendar = calendar;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DateTime getEnd() {
		return new DateTime(end, DateTimeZone.UTC);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	public DateTime getStart() {
		return new DateTime(start, DateTimeZone.UTC);
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAccounts() {
		return accounts;
	}

	public String getDocuments() {
		return documents;
	}

	@Override
	public String getFilterString() {
		return summary;
	}

	@Override
	public int compareTo(CalendarEvent another) {
		// Orders events by start instant only, so events with equal starts compare as 0.
		return getStart().compareTo(another.getStart());
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public static Set<String> getMyEvents() {
		return Sets.newHashSet(PLUtil.getSetting("myEvents", "").split(","));
	}

	/**
	 * Guava's default Joiner throws NullPointerException on a null element; ids containing commas
	 * would be split apart by getMyEvents.
	 */
	public static void setMyEvents(Set myEvents) {
		PLUtil.addSetting("myEvents", Joiner.on(",").join(myEvents));
	}

	/**
	 * The same-day test compares against end minus one minute, so 09:00 until the next midnight
	 * counts as one date. Spans over several days show a date range, with times only when the
	 * event is not all-day.
	 */
	public static String getStreamDateString(Context context, DateTime eventStart, DateTime eventEnd,
			boolean allDay) {
		String result;
		if (eventStart.toLocalDate().equals(eventEnd.minusMinutes(1).toLocalDate())) {
			result = eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"));
		} else if (allDay) {
			DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
			result = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));
		} else {
			DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
			result = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));
		}
		return result;
	}

	/**
	 * For a single day, gives the all-day text, one time when start equals end, or a time range.
	 * For a span over several days, gives the all-day text or a date range without times.
	 */
	public static String getStreamTimeString(Context context, DateTime eventStart, DateTime eventEnd,
			boolean allDay) {
		String result;
		if (eventStart.toLocalDate().equals(eventEnd.minusMinutes(1).toLocalDate())) {
			if (allDay) {
				result = context.getString(R.string.all_day);
			} else {
				DateTimeFormatter format = DateTimeFormat.forPattern("h:mm a");
				if (eventStart.getMillis() == eventEnd.getMillis()) {
					result = eventStart.toString(format);
				} else {
					result = context.getString(R.string.time_range,
							eventStart.toString(format), eventEnd.toString(format));
				}
			}
		} else if (allDay) {
			result = context.getString(R.string.all_day);
		} else {
			DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
			result = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));
		}
		return result;
	}

}
