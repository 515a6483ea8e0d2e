/*
 * Checks the organization card, its people list and a person's card, and also holds the static
 * helpers other screen tests import. Those helpers read screens as text: text() joins a view's
 * visible texts with "|", rows() lays a list out and reads each row, and dialog() reads the latest
 * dialog. click() matches a text's first line and taps its nearest clickable ancestor, and next()
 * reads the next started intent as "action data". org() loads organizations from the server only
 * when the wanted one is not stored yet.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An organization's card, its people (OrganizationAccountList) and a person's card (OrganizationAccountInfo). */
public class OrganizationInfoTest extends ServerTestCase {

	public static Intent intent(Class<?> type) {
		// Every screen intent is built on Robolectric's current application, which AppTestCase has
		// bound for this test.
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** The shown texts of a view, "|" between views. */
	public static String text(View v) {
		// Hidden and gone views add nothing. A TextView, which includes buttons, gives its own
		// text, and any other group joins its children's texts. Empty parts get no separator, so
		// children "A", "" and "B" give "A|B".
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			s += s.length() > 0 && t.length() > 0 ? "|" + t : t;
		}
		return s;
	}

	/** Each part is within one of the texts the activity shows. */
	public static void assertShows(Activity a, String... parts) {
		// A part passes when it is a substring of any one shown text. A failure lists every text
		// the screen shows.
		List<String> texts = Screens.texts(a);
		for (String part : parts)
			if (!texts.stream().anyMatch(t -> t.contains(part)))
				fail(part + " not in " + texts);
	}

	/** The texts of the dialog shown last. */
	public static String dialog() {
		// Returns "" when no dialog exists or the latest one is gone, so waiting for a non-empty
		// result waits for a new dialog. A shown error reads "Error|message|OK".
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
	}

	/** The rows the list shows, laid out twice as a list is when it changes. */
	public static List<String> rows(PLListActivity a) {
		return rows(a.getListView());
	}

	public static List<String> rows(ListView list) {
		// The exact 480 by 4000 size lets every row of these short lists become a child view. Only
		// rows that were laid out are read, so rows beyond that height would be missing.
		for (int i = 0; i < 2; i++) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(text(list.getChildAt(i)));
		return rows;
	}

	public static void tap(PLListActivity a, String row) {
		tap(a.getListView(), row);
	}

	public static void tap(ListView list, String row) {
		// The row's index among the laid-out children is used both as the child to pass and as the
		// adapter position.
		int i = rows(list).indexOf(row);
		if (i < 0)
			fail(row + " not in " + rows(list));
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
	}

	/** Taps the shown text (its first line), or the row that holds it. */
	public static void click(View root, String text) {
		// A missing text fails the test with that text named, before the climb to a clickable
		// ancestor starts.
		View v = find(root, text);
		if (v == null)
			fail(text + " not shown");
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// A newline is added to both sides, so "5550123456" matches "5550123456\nMobile" but not
		// "55501234567". Only a whole first line, or more whole lines, can match.
		if (v instanceof TextView && (((TextView) v).getText().toString() + "\n").startsWith(text + "\n"))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	public static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/** The next (outside) activity asked for, as "action data". */
	public static String next() throws Exception {
		// A request with no data reads "action null".
		Intent i = Screens.nextStarted();
		return i.getAction() + " " + i.getData();
	}

	private static Organization org(int id) throws Exception {
		// The helper is fetched from OpenHelperManager, the same instance AppTestCase stored in
		// PLUtil for this test.
		Data db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Data.class);
		// Organizations are fetched from the server only when this ID is missing. The method then
		// reads again, and returns null if the ID is still absent.
		if (db.getOrganizations().queryForId(id) == null)
			Organization.fetchAllFromServer(db);
		return db.getOrganizations().queryForId(id);
	}

	private static OrganizationInfo shown(Intent i, final String text) throws Exception {
		// The screen is returned once its texts include the given one, which marks the
		// organization as loaded.
		final OrganizationInfo o = Screens.start(i);
		Screens.waitFor(() -> Screens.texts(o).contains(text));
		return o;
	}

	/**
	 * The card is opened both ways: by ID with a directory before any organization is stored, and
	 * with a stored organization object and no directory.
	 */
	@Test public void anOrganizationWithItsRoleGroupsAndVips() throws Exception {
		// As a one-organization directory opens it, before the organizations are stored
		OrganizationInfo o = shown(intent(OrganizationInfo.class).putExtra("orgID", 2).putExtra("directoryID", 1).putExtra("title", "Directory"), "Teachers");
		assertShows(o, "Cedar Valley High School\nGrades 9-12, Cougars", "Home of the Cougars.", "Late Start\nClasses begin at 10:00",
				"5550100200", "cvhs@cedarvalley.example", "ATTENDANCE LINE", "5550100201", "Administrators", "Dana Ortiz", "Principal");
		assertEquals(View.GONE, o.findViewById(R.id.facebookGroup).getVisibility());

		// As the organization list opens it: no directory
		o = shown(intent(OrganizationInfo.class).putExtra("org", org(1)), "Cedar Valley School District\nDistrict Office");
		assertShows(o, "5550100101", "https://www.facebook.com/cedarvalleyschools", "MAIN OFFICE");
		// Without a directory, the account section stays hidden.
		assertEquals(View.GONE, o.findViewById(R.id.accountGroup).getVisibility());
	}

	@Test public void contactRowsOpenTheirApps() throws Exception {
		OrganizationInfo o = shown(intent(OrganizationInfo.class).putExtra("org", org(1)), "MAIN OFFICE");
		// The search is limited to the phone group, where the main number's row is.
		click(o.findViewById(R.id.phone_group), "5550100100");
		assertTrue(next().endsWith("5550100100"));
		click(o, "info@cedarvalley.example");
		assertEquals("android.intent.action.SENDTO mailto:info@cedarvalley.example", next());
		click(o, "100 Main Street");
		assertTrue(next().startsWith("android.intent.action.VIEW geo:0,0?q=100 Main Street"));
		click(o, "https://www.facebook.com/cedarvalleyschools");
		assertEquals("android.intent.action.VIEW https://www.facebook.com/cedarvalleyschools", next());
		click(o.findViewById(R.id.directoryInfoGroup), "http://host01.staging.example/static/pages/info.html");
		assertEquals("android.intent.action.VIEW http://host01.staging.example/static/pages/info.html", next());
	}

	@Test public void roleGroupsAndVipsOpenThePeople() throws Exception {
		logIn("student1", "student-pass");
		OrganizationInfo o = shown(intent(OrganizationInfo.class).putExtra("org", org(2)).putExtra("directoryID", 1), "Teachers");
		click(o, "Teachers");
		Intent i = Screens.nextStarted();
		// The role group tapped is passed on as its index, and the people list then shows only
		// that group.
		assertEquals(1, i.getIntExtra("roleGroupIndex", -1));
		final OrganizationAccountList list = Screens.start(i);
		Screens.waitFor(() -> !rows(list).isEmpty());
		assertEquals("[Morgan Lee|Science Teacher]", rows(list).toString());
		tap(list, "Morgan Lee|Science Teacher");
		// Tapping a person records their account ID in the directory_recent_staff setting.
		assertEquals(Arrays.asList(103), PLUtil.getSetting("directory_recent_staff"));

		final OrganizationAccountInfo card = Screens.start(Screens.nextStarted());
		Screens.waitFor(() -> Screens.texts(card).contains("Biography\nTeaches biology and chemistry."));
		assertShows(card, "Morgan Lee\nScience Teacher\nCedar Valley High School", "Phone\n5550100210", "Email\nmlee@cedarvalley.example");
		click(card, "Phone");
		assertTrue(next().endsWith("5550100210"));
		// Opening the card stores the person in the local directory table, so it can be read back
		// after the screen loads.
		DirectoryAccount seen = card.db.getDirectoryAccounts().queryForId(103);
		assertEquals("Lee", seen.getLastName());

		// A VIP opens the account as the directory shows it
		click(o, "Dana Ortiz");
		// A VIP opens AccountInfo in directory mode rather than the staff card.
		i = Screens.nextStarted();
		assertTrue(i.getBooleanExtra("inDirectory", false));
		final AccountInfo vip = Screens.start(i);
		Screens.waitFor(() -> Screens.texts(vip).stream().anyMatch(t -> t.contains("5550100202")));
		assertShows(vip, "Dana Ortiz\nCedar Valley High School", "5550100202");

		// As the directory opens an organization's people: all of them, by sort name
		final OrganizationAccountList all = Screens.start(intent(OrganizationAccountList.class).putExtra("orgID", 2).putExtra("directoryID", 1)
				.putExtra("title", "Cedar Valley High School"));
		Screens.waitFor(() -> !rows(all).isEmpty());
		// Opened without a role group, the list shows everyone in the organization, ordered by
		// sort name.
		assertEquals("[Morgan Lee|Science Teacher, Dana Ortiz|Principal]", rows(all).toString());
	}

	@Test public void aPersonNotInTheDirectoryHasNoCard() throws Exception {
		// An account ID that is not in the directory gets an error dialog instead of a card.
		Screens.start(intent(OrganizationAccountInfo.class).putExtra("id", 102).putExtra("name", "Sam Parker"));
		Screens.waitFor(() -> dialog().length() > 0);
		assertEquals("Error|Unable to retrieve staff information.|OK", dialog());
	}

	@Test public void anOrganizationStillMissingAfterTheLoadIsAnError() throws Exception {
		// The screen loads organizations when the ID is missing, and shows an error when it is
		// still missing afterwards.
		Screens.start(intent(OrganizationInfo.class).putExtra("orgID", 99));
		Screens.waitFor(() -> dialog().length() > 0);
		assertEquals("Error|Unable to retrieve organization information.|OK", dialog());
	}

	@Test public void theImageAndAnExternalApp() throws Exception {
		final OrganizationInfo o = shown(intent(OrganizationInfo.class).putExtra("org", org(3)), "LUNCH ACCOUNT");
		Screens.waitFor(() -> o.image != null);
		o.findViewById(R.id.organization_image).performClick();
		Intent i = Screens.nextStarted();
		assertEquals("image/*", i.getType());
		assertEquals(o.image.getPath(), i.getData().getPath());

		// The external-app row opens its page in a VIEW intent.
		click(o, "School Lunch");
		assertEquals("android.intent.action.VIEW http://host01.staging.example/static/pages/info.html", next());
	}
}
