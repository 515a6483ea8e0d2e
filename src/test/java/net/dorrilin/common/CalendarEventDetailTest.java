/*
 * Opens events as a user would, through a new user and track 1's event list, then checks
 * CalendarEventDetail's texts and actions and the intents they start. Expected times are computed
 * from today's UTC date in the same patterns the screen uses. The device-calendar checks call the
 * event's getAddToDeviceIntent directly after changing the timezone setting, which shows the zone
 * is read when the intent is built. tap searches only the contacts and documents lists, because
 * those rows carry the actions.
 */
package net.dorrilin.common;

import static com.belririx.pt.CalendarTest.click;
import static com.belririx.pt.CalendarTest.dialog;
import static com.belririx.pt.CalendarTest.newUser;
import static com.belririx.pt.CalendarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belririx.pt.CalendarTracksEvents;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;

/** An event's details (CalendarEventDetail), opened from a track's events as a user would. */
public class CalendarEventDetailTest extends ServerTestCase {

	@Test public void showsTheEventWithItsContactsAndDocuments() throws Exception {
		CalendarEventDetail detail = open("Board of Education meeting");
		// The expected start is today's UTC midnight plus two days at 23:00. If today is day D,
		// the range reads D+2 at 11:00 PM to D+3 at 1:00 AM, in the same pattern on both lines.
		DateTime start = DateMidnight.now(DateTimeZone.UTC).plusDays(2).toDateTime().withHourOfDay(23);
		String format = "EEEE, MMMM d, yyyy - h:mm a";
		List<String> texts = Screens.texts(detail);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Board of Education meeting", "District Office", "Regular monthly meeting. The public is welcome.",
				start.toString(DateTimeFormat.forPattern(format)) + "\n" + start.plusHours(2).toString(DateTimeFormat.forPattern(format)),
				"CONTACTS", "Chris Moreno", "DOCUMENTS", "Agenda", "Add notes")));
		// This event hides both the evaluate action and the device-calendar action.
		assertEquals(View.GONE, detail.findViewById(R.id.evaluateEvent).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.deviceCalendar).getVisibility());

		// A contact row opens that person's account in its directory form.
		tap(detail, "Chris Moreno");
		Intent account = Screens.nextStarted();
		assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
		assertEquals(105, account.getIntExtra("accountID", 0));
		assertTrue(account.getBooleanExtra("inDirectory", false));
		// A document row opens CustomLink with the document's address and its name as the title.
		tap(detail, "Agenda");
		Intent document = Screens.nextStarted();
		assertEquals(CustomLink.class.getName(), document.getComponent().getClassName());
		assertEquals("http://host01.staging.example/static/docs/handbook.pdf", document.getStringExtra("url"));
		assertEquals("Agenda", document.getStringExtra("title"));
	}

	@Test public void theStarAddsAndRemovesMyEventAndTellsTheCalendar() throws Exception {
		CalendarEventDetail detail = open("Science fair");
		// The one-element array lets the anonymous receiver count broadcasts, since a captured
		// local must be effectively final.
		final int[] told = {0};
		LocalBroadcastManager.getInstance(detail).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				told[0]++;
			}
		}, new IntentFilter("BROADCAST_MY_EVENTS_CHANGED"));
		View star = detail.findViewById(R.id.myEventsTextView);
		star.performClick();
		// The myEvents setting holds the starred event IDs. The first tap adds this event's ID and
		// the second removes it.
		assertTrue(PLUtil.getSetting("myEvents", "").contains("22-1"));
		star.performClick();
		assertTrue(!PLUtil.getSetting("myEvents", "").contains("22-1"));
		// Both taps must broadcast. Delivery through the local broadcast manager can come later
		// than the clicks, so the count is awaited.
		Screens.waitFor(() -> told[0] == 2);
	}

	@Test public void evaluatingOpensTheSurveyForTheEvent() throws Exception {
		CalendarEventDetail detail = open("Science fair");
		detail.findViewById(R.id.evaluateEvent).performClick();
		Intent survey = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, survey.getAction());
		// The survey address carries the event's summary form-encoded, so the space in the summary
		// becomes "+".
		assertEquals("http://host01.staging.example/static/pages/info.html?survey=event&rn=Science+fair", survey.getDataString());
	}

	/** The event's wall time is read in the district's zone from the settings; all-day events go as UTC days. */
	@Test public void addingToTheDeviceCalendarUsesTheDistrictsZone() throws Exception {
		// An app is registered for the insert-event intent before the screen opens, so the
		// device-calendar action has an activity that resolves it.
		Intent edit = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
		ResolveInfo calendarApp = new ResolveInfo();
		calendarApp.activityInfo = new ActivityInfo();
		calendarApp.activityInfo.packageName = "com.example.calendar";
		calendarApp.activityInfo.name = "com.example.calendar.Edit";
		shadowOf(PLApplication.getContext().getPackageManager()).addResolveInfoForIntent(edit, calendarApp);
		CalendarEventDetail detail = open("Science fair");
		detail.findViewById(R.id.deviceCalendar).performClick();
		Intent added = Screens.nextStarted();
		assertEquals("vnd.android.cursor.item/event", added.getType());
		assertEquals("Science fair", added.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("America/Chicago", added.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));
		// The event sits at 22:00 wall time on UTC day+5. Its begin time is the epoch millis of
		// that wall time read in the district's zone from the settings.
		DateMidnight day = DateMidnight.now(DateTimeZone.UTC).plusDays(5);
		assertEquals(new DateTime(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth(), 22, 0, DateTimeZone.forID("America/Chicago")).getMillis(),
				added.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		// After the setting changes, the same 22:00 wall time in the new zone gives different
		// millis, so the zone is read each time the intent is built.
		PLUtil.addSetting("timezone", "Asia/Tokyo");
		net.dorrilin.common.model.CalendarEvent fair = detail.db.getEvents().queryForId("22-1");
		assertEquals(new DateTime(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth(), 22, 0, DateTimeZone.forID("Asia/Tokyo")).getMillis(),
				fair.getAddToDeviceIntent().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// An all-day event is sent with the UTC zone and the ALL_DAY flag set.
		fair.setAllDay(true);
		assertEquals("UTC", fair.getAddToDeviceIntent().getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));
		assertTrue(fair.getAddToDeviceIntent().getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
	}

	/** An all-day event ends at the midnight after its last day. */
	@Test public void aMultiDayAllDayEventShowsItsLastDay() throws Exception {
		// The science fair, 10 PM to midnight on day 5, becomes all day on days 5 and 6.
		open("Science fair").db.getEvents().updateRaw("UPDATE CalendarEvent SET allDay = 1, start = start - 79200000, end = end + 86400000 WHERE _id = '22-1'");
		// The screen is started afresh so that it reads the row the raw update just rewrote.
		CalendarEventDetail twoDays = Screens.start(new Intent(PLApplication.getContext(), CalendarEventDetail.class).putExtra("eventID", "22-1"));
		DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
		DateMidnight first = DateMidnight.now(DateTimeZone.UTC).plusDays(5);
		List<String> texts = Screens.texts(twoDays);
		// A multi-day all-day range shows its first day, " to", a newline, its last day, and "
		// (All Day)".
		assertTrue(texts.toString(), texts.contains(first.toString(format) + " to\n" + first.plusDays(1).toString(format) + " (All Day)"));
	}

	@Test public void anUnknownEventIsAnError() throws Exception {
		Screens.start(new Intent(PLApplication.getContext(), CalendarEventDetail.class).putExtra("eventID", "99-9"));
		// An eventID with no stored event ends in an error dialog rather than an empty screen.
		Screens.waitFor(() -> dialog().contains("Error loading event."));
	}

	/** A new user opens track 1's events, then the event. */
	static CalendarEventDetail open(String summary) throws Exception {
		// Each call starts as a new user, so stars and notes from earlier calls do not carry over.
		newUser();
		CalendarTracksEvents events = Screens.start(new Intent(PLApplication.getContext(), CalendarTracksEvents.class).putExtra("trackID", 1));
		waitForText(events, summary);
		click(events.getListView(), summary);
		// The detail screen is started from the intent the list row asked for, so it gets exactly
		// the extras the list puts on it.
		return Screens.start(Screens.nextStarted());
	}

	/**
	 * Only the direct TextView children of the two lists are compared, by their whole text. Every
	 * match is clicked, and a text not found clicks nothing.
	 */
	private static void tap(CalendarEventDetail detail, String text) {
		for (int id : new int[]{R.id.accountsList, R.id.documentsList}) {
			android.view.ViewGroup list = (android.view.ViewGroup) detail.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i) instanceof android.widget.TextView && text.equals(((android.widget.TextView) list.getChildAt(i)).getText().toString()))
					list.getChildAt(i).performClick();
		}
	}
}
