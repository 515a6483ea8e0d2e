/*
 * Tests Calendar, which lists events from the selected calendars or from the cafeteria category,
 * against the server ServerTestCase provides. Most tests call newUser so the home screen data and
 * every organization are in the local database. They then open the calendar with the Intent the
 * home screen buttons use and poll the screen's texts with waitForText. Some tests write events
 * straight into the CalendarEvent table through Data to see which ones a sync drops or keeps.
 * Settings stored through PLUtil choose the calendars and record the remembered view, and the
 * public static helpers are shared with the other calendar and stream tests.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.EnumSet;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The integrated calendar and the cafeteria menus (Calendar), opened as the home screen opens them. */
public class CalendarTest extends ServerTestCase {

	/** A new user follows the district: its calendar is selected, the high school's is not. */
	@Test public void listsTheSelectedCalendarsEventsAndOpensOne() throws Exception {
		newUser();
		// An empty category opens the integrated calendar, while "_CAFETERIA" opens the lunch
		// menus.
		Calendar calendar = open("");
		waitForText(calendar, "Board of Education meeting");
		assertTrue(Screens.texts(calendar).contains("No school: staff development"));
		// Only the district's calendar is selected, so events from other calendars and the menu
		// item must be absent.
		for (String other : new String[]{"Science fair", "Spring concert", "Lunch: chicken tacos, corn, fruit cup"})
			assertFalse(Screens.texts(calendar).contains(other));

		// The detail screen receives the tapped event's id, "21-2" here, as eventID.
		click(calendar, R.id.all_events, "No school: staff development");
		Intent detail = Screens.nextStarted();
		assertEquals(CalendarEventDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("21-2", detail.getStringExtra("eventID"));

		Calendar menus = open("_CAFETERIA");
		waitForText(menus, "Lunch: chicken tacos, corn, fruit cup");
		assertFalse(Screens.texts(menus).contains("Board of Education meeting"));
	}

	/** MonthView reports a tapped day to the calendar, which lists that day's events. */
	@Test public void monthGridListsTheChosenDayAndTodayComesBack() throws Exception {
		newUser();
		PLUtil.addSetting("myEventsEnabled", false);
		final Calendar calendar = open("");
		final ViewPager pager = (ViewPager) calendar.findViewById(R.id.pager);
		// Page 3 is where the pager opens and where R.id.today later brings it back. The day's
		// list is checked only once it is shown.
		assertEquals(3, pager.getCurrentItem());
		Screens.waitFor(() -> calendar.findViewById(R.id.day_events).isShown());
		// The meeting falls two days after today in UTC. Choosing that day lists the meeting but
		// not the staff development event, which falls on another day.
		DateMidnight meeting = DateMidnight.now(DateTimeZone.UTC).plusDays(2);
		calendar.onDaySelected(meeting.getYear(), meeting.getMonthOfYear(), meeting.getDayOfMonth());
		waitForText(calendar, "Board of Education meeting");
		assertFalse(Screens.texts(calendar).contains("No school: staff development"));

		// Today has no events, so once the meeting is gone the day list reads "No events." on page
		// 3 again.
		Screens.select(calendar, R.id.today);
		Screens.waitFor(() -> !Screens.texts(calendar).contains("Board of Education meeting"));
		assertEquals(3, pager.getCurrentItem());
		assertTrue(Screens.texts(calendar).contains("No events."));
	}

	@Test public void theListLoadsMoreMonthsOnScrollAndIsRemembered() throws Exception {
		newUser();
		PLUtil.addSetting("myEventsEnabled", false);
		// Built through an ActivityController instead of Screens.start so the test can later
		// pause, stop and destroy the screen and then read what it saved.
		ActivityController<Calendar> controller = Robolectric.buildActivity(Calendar.class, intent("")).setup();
		final Calendar calendar = controller.get();
		// ab_switch moves to the list of all events. That choice is what calendar_native_list_view
		// holds once the screen has been torn down.
		Screens.select(calendar, R.id.ab_switch);
		final ListView list = (ListView) calendar.findViewById(R.id.all_events);
		waitForText(calendar, "Board of Education meeting");
		assertFalse(Screens.texts(calendar).contains("Spring concert"));

		Screens.waitFor(() -> {
			// Each poll jumps to the last row, which makes the list load further months until an
			// event missing from the first load, the spring concert, shows up.
			list.setSelection(list.getCount() - 1);
			return Screens.texts(calendar).contains("Spring concert");
		});
		controller.pause().stop().destroy();
		assertTrue(PLUtil.getSetting("calendar_native_list_view", false));
	}

	@Test public void starredEventsShowInMyEvents() throws Exception {
		newUser();
		Calendar calendar = open("");
		waitForText(calendar, "Board of Education meeting");
		Screens.select(calendar, R.id.ab_switch);
		// After the switch the view shows only starred events, and the meeting is not yet among
		// them.
		assertFalse(Screens.texts(calendar).contains("Board of Education meeting"));

		click(calendar, R.id.all_events, "Board of Education meeting");
		CalendarEventDetail detail = Screens.start(Screens.nextStarted());
		// Tapping the detail's My Events text stars the event. The calendar, still open behind it,
		// then lists the meeting.
		detail.findViewById(net.dorrilin.common.R.id.myEventsTextView).performClick();
		waitForText(calendar, "Board of Education meeting");
	}

	@Test public void settingsChooseCalendarsAndAChangeReloads() throws Exception {
		newUser();
		Calendar calendar = open("");
		waitForText(calendar, "Board of Education meeting");
		Screens.select(calendar, R.id.ab_settings);
		Intent settings = Screens.nextStarted();
		assertEquals(SourceSelection.class.getName(), settings.getComponent().getClassName());
		assertEquals(EnumSet.of(SourceSelection.SourceType.CALENDARS), settings.getSerializableExtra("types"));

		// as SourceSelection saves a changed selection
		PLUtil.addSetting("calendars_selected_native", "");
		// The broadcast makes the open calendar reload. With an empty selection it shows "No
		// calendars selected." instead of events.
		PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		waitForText(calendar, "No calendars selected.");
		assertFalse(Screens.texts(calendar).contains("Board of Education meeting"));

		Calendar menus = open("_CAFETERIA");
		Screens.select(menus, R.id.ab_settings);
		// The cafeteria calendar opens settings with its own source type, not the integrated
		// calendar's.
		assertEquals(EnumSet.of(SourceSelection.SourceType.CALENDARS_CAFETERIA), Screens.nextStarted().getSerializableExtra("types"));
	}

	@Test public void switchingToTheWebCalendarsIsRemembered() throws Exception {
		newUser();
		Calendar menus = open("_CAFETERIA");
		// The switch starts CalendarWeb with the same category and title and finishes the menus
		// screen. The remembered view is kept per category: the cafeteria key turns false while
		// the integrated calendar's key reads true.
		Screens.select(menus, R.id.ab_switch_calendars);
		Intent web = Screens.nextStarted();
		assertEquals(CalendarWeb.class.getName(), web.getComponent().getClassName());
		assertEquals("_CAFETERIA", web.getStringExtra("calendarCategory"));
		assertEquals("Lunch Menus", web.getStringExtra("title"));
		assertTrue(menus.isFinishing());
		assertFalse(PLUtil.getSetting("calendar_defaultview_native_CAFETERIA", true));
		assertTrue(PLUtil.getSetting("calendar_defaultview_native", false));
	}

	/** Months are synced with the server in ranges; events overlapping the range are shown. */
	@Test public void eventsTheServerDroppedGoAndSpanningOnesShow() throws Exception {
		newUser();
		DateTime today = DateMidnight.now(DateTimeZone.UTC).toDateTime();
		// Three local events in calendar 21: one a month ago that the server no longer returns,
		// one spanning from five months back to three months ahead, and one five months back.
		localEvent("21-dropped", today.minusMonths(1), today.minusMonths(1).plusHours(1), "Dropped");
		localEvent("21-spanning", today.minusMonths(5), today.plusMonths(3), "Spanning");
		localEvent("21-old", today.minusMonths(5), today.minusMonths(5).plusHours(1), "Old");
		final Calendar calendar = open("");
		Screens.waitFor(() -> listed(calendar).contains("Board of Education meeting"));
		assertTrue(listed(calendar).contains("Spanning"));
		// After the sync the dropped event is deleted. The old one stays in the table but is not
		// listed, since it lies outside the range, while the spanning one overlaps the range and
		// is listed.
		assertFalse(listed(calendar).contains("Dropped") || listed(calendar).contains("Old"));
		assertEquals("[21-old, 21-spanning]", ids("SELECT _id FROM CalendarEvent WHERE _id IN ('21-dropped', '21-old', '21-spanning')"));
	}

	@Test public void emptyOrOfflineCalendarsSayWhyAndOldEventsAreCleanedUp() throws Exception {
		newUser();
		DateTime today = DateMidnight.now(DateTimeZone.UTC).toDateTime();
		localEvent("21-old", today.minusMonths(5), today.minusMonths(5).plusHours(1), "Old");
		localEvent("21-recent", today.minusMonths(2), today.minusMonths(2).plusHours(1), "Recent");
		// Only calendar 24 is selected. The calendar shows no events, the five-month-old row is
		// removed, and "21-recent" is the only calendar 21 row left.
		PLUtil.addSetting("calendars_selected_native", "24");
		waitForText(open(""), "No events.");
		Screens.waitFor(() -> ids("SELECT _id FROM CalendarEvent WHERE _id LIKE '21-%'").equals("[21-recent]"));

		offline();
		// With every network down and the app pointed at a host that cannot answer, the cafeteria
		// calendar says a connection is required.
		PLUtil.setVirtualHost("offline.invalid");
		waitForText(open("_CAFETERIA"), "A network connection is required.");
	}

	/** What the home screen does for a new user: its info, then every organization. */
	public static void newUser() {
		HomeScreen.refreshHomeScreen();
		// Writes every organization into the app's ORMLite database, the same helper db() returns.
		Organization.fetchAllFromServer(db());
	}

	/** The device's networks are down. */
	public static void offline() {
		// Each NetworkInfo the ConnectivityManager reports is marked DISCONNECTED through its
		// Robolectric shadow; the networks stay listed.
		for (NetworkInfo network : ((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	/** Opens the calendar as the CALENDAR and CAFETERIA home screen buttons do. */
	static Calendar open(String category) throws Exception {
		return Screens.start(intent(category));
	}

	private static Intent intent(String category) {
		Intent i = new Intent(PLApplication.getContext(), Calendar.class);
		// An empty category gives the CALENDAR title and type. Any other category gives the
		// CAFETERIA ones and also carries the category, so the integrated calendar's Intent has no
		// calendarCategory extra.
		i.putExtra("title", category.isEmpty() ? "Calendar" : "Lunch Menus");
		i.putExtra("type", category.isEmpty() ? "CALENDAR" : "CAFETERIA");
		if (!category.isEmpty())
			i.putExtra("calendarCategory", category);
		return i;
	}

	public static void waitForText(final android.app.Activity activity, final String text) throws Exception {
		try {
			// A timeout from waitFor is rethrown with the text sought and every text on screen, so
			// the failure shows what was there.
			Screens.waitFor(() -> Screens.texts(activity).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in " + Screens.texts(activity));
		}
	}

	/** Taps the row of a list showing the text. */
	static void click(android.app.Activity activity, int listID, String text) {
		click((ListView) activity.findViewById(listID), text);
	}

	public static void click(ListView list, String text) {
		// Builds each row from the adapter and taps the first enabled row whose texts contain the
		// given text, skipping disabled rows such as headers. If nothing matches, it fails with an
		// AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (list.getAdapter().isEnabled(i) && text(row).contains(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The texts of the dialog on top, "" when none shows. */
	public static String dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// A missing or dismissed dialog gives "", so callers can poll with contains and no null
		// check.
		return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
	}

	private static String text(android.view.View v) {
		// Joins every TextView's text depth-first, each followed by a space, so a group holding
		// "A" then "B" gives "A B ".
		String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + " " : "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s += text(((android.view.ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The events in the list of all events. */
	private static java.util.List<String> listed(Calendar calendar) {
		ListView list = (ListView) calendar.findViewById(R.id.all_events);
		java.util.List<String> events = new java.util.ArrayList<String>();
		// Only rows whose item is ContentValues count as events, so other rows such as headers are
		// left out. Each event contributes its summary value.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof ContentValues)
				events.add(((ContentValues) list.getItemAtPosition(i)).getAsString("summary"));
		return events;
	}

	/**
	 * Writes a row straight into CalendarEvent for calendar 21, with times in epoch milliseconds
	 * and not all-day, as if it had been synced before.
	 */
	private static void localEvent(String id, DateTime start, DateTime end, String summary) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("calendarID", 21);
		cv.put("start", start.getMillis());
		cv.put("end", end.getMillis());
		cv.put("summary", summary);
		cv.put("allDay", false);
		Data.insertToDB("CalendarEvent", cv, db());
	}

	private static String ids(String query) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		// Sorting by _id keeps the result stable, for example "[21-old, 21-spanning]". Only the
		// first column is read, and the cursor is closed before returning.
		Cursor c = Data.selectFromDB(query + " ORDER BY _id", db());
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids.toString();
	}

	private static Data db() {
		// The ORMLite helper for Data, obtained with the application context.
		return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	}
}
