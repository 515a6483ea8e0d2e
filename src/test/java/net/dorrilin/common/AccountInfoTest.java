/*
 * Drives AccountInfo and the list screens it opens through a logged-in session, checking what each
 * screen shows and which intent each tap asks for. account() and list() start a screen and wait
 * until its data has loaded, so every assertion reads a filled screen. The finding, tapping and
 * row and dialog reading come from OrganizationInfoTest's static helpers. Each test logs in first,
 * because which accounts load and whether the edit and password actions appear depend on the
 * signed-in user. The intent each tap starts is read right after that tap, through next() or
 * Screens.nextStarted().
 */
package net.dorrilin.common;

import static net.dorrilin.common.OrganizationInfoTest.assertShows;
import static net.dorrilin.common.OrganizationInfoTest.click;
import static net.dorrilin.common.OrganizationInfoTest.dialog;
import static net.dorrilin.common.OrganizationInfoTest.intent;
import static net.dorrilin.common.OrganizationInfoTest.next;
import static net.dorrilin.common.OrganizationInfoTest.rows;
import static net.dorrilin.common.OrganizationInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Accounts and the screens an account opens. */
public class AccountInfoTest extends ServerTestCase {

	/** As the home screen's account buttons open it (or, with inDirectory, the directory). */
	static AccountInfo account(int id, boolean inDirectory) throws Exception {
		// accountID picks the account and inDirectory the directory form, the same two extras the
		// other screens put on the intents they start.
		final AccountInfo a = Screens.start(intent(AccountInfo.class).putExtra("accountID", id).putExtra("inDirectory", inDirectory));
		// Loaded means both that the account field is set and that the view switcher shows child 1
		// rather than child 0; assertions made before that would read a screen without the
		// account's texts.
		Screens.waitFor(() -> a.account != null && a.viewSwitcher.getDisplayedChild() == 1);
		return a;
	}

	/**
	 * T is inferred from the assignment at the call site, so callers get the concrete list screen
	 * back without a cast. The wait ends only once at least one row has been laid out.
	 */
	private static <T extends PLListActivity> T list(Intent i) throws Exception {
		final T a = Screens.start(i);
		Screens.waitFor(() -> !rows(a).isEmpty());
		return a;
	}

	/**
	 * The parent opens its own account, so the password and edit actions are expected here. They
	 * are absent from a child's account and from a directory account.
	 */
	@Test public void myAccountWithContactsRelativesAndEdit() throws Exception {
		logIn("parent1", "parent-pass");
		AccountInfo a = account(101, false);
		assertShows(a, "Pat Parker\nCedar Valley School District, Cedar Valley High School", "5550123456\nMobile", "pat.parker@mail.org",
				"12 Birch Lane\nCedar Valley, MN 55402", "STUDENTS", "Sam Parker");
		// Only the end of the dial intent is checked. The number must appear at the end of its
		// data.
		click(a, "5550123456");
		assertTrue(next().endsWith("5550123456"));
		click(a, "12 Birch Lane");
		assertTrue(next().startsWith("android.intent.action.VIEW geo:0,0?q=12 Birch Lane"));
		click(a, "Sam Parker");
		// A row in the relatives section starts AccountInfo again, with the relative's accountID.
		assertEquals(102, Screens.nextStarted().getIntExtra("accountID", 0));

		click(a, "Change password");
		Screens.waitFor(() -> dialog().startsWith("Change password|"));

		// A MenuBuilder is filled by calling onCreateOptionsMenu directly, which shows whether the
		// screen offers the edit item for this account.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_edit) != null);
		Screens.select(a, R.id.menu_edit);
		Intent edit = Screens.nextStarted();
		assertEquals(AccountEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(101, edit.getIntExtra("accountID", 0));
	}

	/**
	 * A parent viewing the child's account (102) sees the child's sections, but not the password
	 * action, which belongs only to the signed-in user's own account.
	 */
	@Test public void aChildsCafeteriaLibraryAndBus() throws Exception {
		logIn("parent1", "parent-pass");
		AccountInfo a = account(102, false);
		assertShows(a, "Sam Parker\nCedar Valley High School\nGrade level: 10\nStudent ID: S-2041", "PARENTS", "Biology", "Algebra II");
		assertFalse(Screens.texts(a).contains("Change password"));
		click(a, "Cafeteria Balance: $3.50");
		assertEquals("android.intent.action.VIEW http://host01.staging.example/static/pages/info.html", next());

		click(a, "Library: $0.00");
		Library library = list(Screens.nextStarted());
		// List.toString joins the rows with ", ", and OrganizationInfoTest.text joins the views
		// inside a row with "|". Here the balance row keeps its newline because it is a single
		// TextView.
		assertEquals("[Balance\n$0.00, Open the library's site, The Hobbit\nDue " + due(7) + "]", rows(library).toString());
		tap(library, "Open the library's site");
		assertEquals("android.intent.action.VIEW http://host01.staging.example/static/pages/info.html", next());

		click(a, "Bus Info");
		AccountBusRoutes bus = list(Screens.nextStarted());
		assertEquals("[Route 7\nBirch Lane at 7:05 AM]", rows(bus).toString());
	}

	/**
	 * Today's date in UTC, shifted by days, in the pattern "MMM d, yyyy". A negative count gives a
	 * past date, so due(-2) is the day before yesterday, the date the missing assignment expects.
	 */
	private static String due(int days) {
		return org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC).plusDays(days).toString("MMM d, yyyy");
	}

	/**
	 * The student signs in and opens the same account 102 the parent saw. This reaches the
	 * assignment, class and attendance screens.
	 */
	@Test public void aStudentsAssignmentsClassesAndAttendance() throws Exception {
		logIn("student1", "student-pass");
		AccountInfo a = account(102, false);
		click(a, "Upcoming assignments");
		assertEquals("[Lab report 4|Biology, Due " + due(4) + "]", rows(list(Screens.nextStarted())).toString());
		click(a, "Missing assignments");
		AccountAssignments missing = list(Screens.nextStarted());
		assertEquals("[Lab report 3|Biology, Due " + due(-2) + "|Missing]", rows(missing).toString());
		// Tapping a missing assignment opens its detail list, which must hold the title row and
		// the Missing status row.
		tap(missing, "Lab report 3|Biology, Due " + due(-2) + "|Missing");
		assertTrue(rows(list(Screens.nextStarted())).containsAll(Arrays.asList("Lab report 3\nBiology", "Missing")));

		click(a, "Classes");
		AccountClasses classes = list(Screens.nextStarted());
		// Each class row reads name|teacher|grade. Tapping one opens AccountClass, which lists a
		// teacher row first and then the class's assignments.
		assertEquals("[Biology|Morgan Lee|B+, Algebra II|Dana Ortiz|C]", rows(classes).toString());
		tap(classes, "Algebra II|Dana Ortiz|C");
		AccountClass algebra = list(Screens.nextStarted());
		assertEquals("[Teacher|Dana Ortiz|C, Quiz 4|Algebra II, Due " + due(-5) + "|55%]", rows(algebra).toString());
		tap(algebra, "Quiz 4|Algebra II, Due " + due(-5) + "|55%");
		assertTrue(rows(list(Screens.nextStarted())).containsAll(Arrays.asList("Score\n55", "Grade\n55%")));

		click(a, "Attendance");
		// Attendance rows use the long pattern with the weekday, here three UTC days back.
		assertEquals("[" + org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC).minusDays(3).toString("EEEE, MMMM d, yyyy") + "|Biology|Tardy]",
				rows(list(Screens.nextStarted())).toString());
	}

	/**
	 * Account 103 is opened in its directory form by a user who does not own it, so no edit item
	 * may be offered.
	 */
	@Test public void aStaffMemberFromTheDirectory() throws Exception {
		logIn("student1", "student-pass");
		AccountInfo a = account(103, true);
		assertShows(a, "Morgan Lee\nCedar Valley High School", "5550100210", "mlee@cedarvalley.example", "Twitter\n@mleescience", "LinkedIn",
				"Teaches biology and chemistry.");
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_edit));

		click(a, "mlee@cedarvalley.example");
		// The email row starts a SENDTO intent with a mailto address, and the social rows start
		// VIEW intents with their profile addresses.
		assertEquals("android.intent.action.SENDTO mailto:mlee@cedarvalley.example", next());
		click(a, "Twitter");
		assertEquals("android.intent.action.VIEW https://twitter.com/mleescience", next());
		click(a, "LinkedIn");
		assertEquals("android.intent.action.VIEW https://www.linkedin.com/in/mleescience", next());
		click(a, "Science fair");
		Intent event = Screens.nextStarted();
		assertEquals(CalendarEventDetail.class.getName(), event.getComponent().getClassName());
		// The event row starts CalendarEventDetail with an eventID string. Finding that ID in the
		// local database proves the account's events were stored when the account loaded.
		assertEquals("Science fair", a.db.getEvents().queryForId(event.getStringExtra("eventID")).getSummary());
	}

	/** An account change loads the account again on the next start: sections and events are listed once. */
	@Test public void anAccountChangeShowsItsSectionsAndEventsOnce() throws Exception {
		// Each row of the table holds an account ID, the inDirectory flag, and the start of a text
		// that must appear exactly once after the reload.
		logIn("parent1", "parent-pass");
		for (Object[] shown : new Object[][] {{102, false, "Biology"}, {103, true, "Science fair"}}) {
			// An ActivityController is used instead of Screens.start so the test can drive pause,
			// stop, restart and resume itself.
			ActivityController<AccountInfo> c = Robolectric.buildActivity(AccountInfo.class,
					intent(AccountInfo.class).putExtra("accountID", (Integer) shown[0]).putExtra("inDirectory", (Boolean) shown[1])).setup();
			Screens.waitFor(() -> c.get().account != null && c.get().viewSwitcher.getDisplayedChild() == 1);
			// The broadcast only sets loadNeeded; the reload itself waits for the screen to start
			// again, which is why the flag is awaited before the lifecycle cycle.
			PLUtil.sendBroadcast(new Intent("BROADCAST_ACCOUNT_CHANGED"));
			Screens.waitFor(() -> c.get().loadNeeded);
			// After the restart the screen loads again. A count of exactly one catches sections or
			// events being appended a second time to rows already shown.
			c.pause().stop().restart().start().resume();
			Screens.waitFor(() -> c.get().viewSwitcher.getDisplayedChild() == 1);
			assertEquals(1, Screens.texts(c.get()).stream().filter(t -> t.startsWith((String) shown[2])).count());
			// Each screen is destroyed before the next row starts, so its broadcast receiver
			// cannot react to the next iteration's broadcast.
			c.pause().stop().destroy();
		}
	}

	/**
	 * A staff login asking for an account it may not see gets an error dialog. Its text reads
	 * title|message|button, and the account's name must never reach the screen.
	 */
	@Test public void anAccountTheUserMayNotSeeIsNotShown() throws Exception {
		logIn("staff1", "staff-pass");
		final AccountInfo a = Screens.start(intent(AccountInfo.class).putExtra("accountID", 102));
		Screens.waitFor(() -> dialog().length() > 0);
		assertEquals("Error|Unable to retrieve account information.|OK", dialog());
		assertFalse(Screens.texts(a).contains("Sam Parker"));
	}
}
