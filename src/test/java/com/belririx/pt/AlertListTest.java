/*
 * Each test logs in as a parent who follows the inbox and starts AlertList for one alert type
 * through Screens. It checks an opened list against the server's unviewed counts. It checks a
 * tapped row by the Intent the screen starts next, which is then started in turn to see what it
 * shows.
 */
package com.belririx.pt;

import static com.belririx.pt.InboxTest.opens;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A parent reads a type of academic alerts (AlertList), as the inbox opens it, and opens them. */
public class AlertListTest extends ServerTestCase {

	@Before public void logIn() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
	}

	/**
	 * Returns only once the adapter is set, so callers can read and tap rows without racing the
	 * load.
	 */
	private static AlertList open(String alertType) throws Exception {
		final AlertList alerts = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AlertList.class).putExtra("alertType", alertType));
		Screens.waitFor(() -> alerts.getListAdapter() != null);
		return alerts;
	}

	/**
	 * -1 means the type is missing from alertDetail, which fails any check against 0 or 1.
	 */
	private static long unviewed(String alertType) {
		JSONArray types = Api.AlertsCountGet().optJSONArray("alertDetail");
		for (int i = 0; i < types.length(); i++)
			if (alertType.equals(types.optJSONObject(i).optString("alertType")))
				return types.optJSONObject(i).optLong("unviewedCount");
		return -1;
	}

	@Test public void listsATypeMarksItReadAndOpensAnAssignment() throws Exception {
		// Exactly one unseen alert of this type exists before the list is opened.
		assertEquals(1, unviewed("MissingAssignment"));
		AlertList alerts = open("MissingAssignment");
		assertEquals("Missing assignments", alerts.getTitle().toString());
		assertTrue(Screens.texts(alerts).containsAll(asList("Biology", "Lab report 3", "Sam Parker")));
		// Opening the list marks this type viewed on the server in the background, so the test
		// polls for it. Other types keep their counts.
		Screens.waitFor(() -> unviewed("MissingAssignment") == 0);
		assertEquals(1, unviewed("LowAssignmentScore"));

		InboxTest.tap(alerts.getListView(), "Lab report 3");
		Intent open = opens(AccountAssignment.class, Screens.nextStarted());
		// The tapped alert's assignment travels as JSON text in the assignment extra.
		assertEquals(71, new JSONObject(open.getStringExtra("assignment")).getInt("id"));
		String shown = String.join("\n", Screens.texts(Screens.start(open)));
		assertTrue(shown.contains("Lab report 3\nBiology") && shown.contains("Sam Parker") && shown.contains("mlee@cedarvalley.example"));
	}

	@Test public void aRowReusedForAnotherKindShowsAsANewOne() throws Exception {
		AlertList alerts = open("MissingAssignment");
		JSONObject child = (JSONObject) alerts.getListAdapter().getItem(0);
		// The copy is marked as the logged-in account's own, so the two rows differ only in whose
		// alert they are.
		JSONObject own = new JSONObject(child.toString()).put("studentAccountID", PLUtil.getMyAccountID());
		AlertList.AlertListAdapter adapter = alerts.new AlertListAdapter(asList((Object) child, own));
		View childRow = adapter.getView(0, null, alerts.getListView());
		// Row 1 drawn into row 0's recycled view must show the same texts as a freshly built row,
		// so nothing from the first row's layout may carry over.
		assertEquals(InboxTest.texts(adapter.getView(1, null, alerts.getListView())), InboxTest.texts(adapter.getView(1, childRow, alerts.getListView())));
	}

	@Test public void opensAClassOrTheCafeteriaLink() throws Exception {
		InboxTest.tap(open("ClassGradeUpdate").getListView(), "Biology");
		Intent open = opens(AccountClass.class, Screens.nextStarted());
		// The class alert opens the class screen for account 102 and flags that it came from an
		// alert.
		assertEquals(102, open.getIntExtra("accountID", 0));
		assertTrue(open.getBooleanExtra("fromAlert", false));
		final AccountClass classScreen = Screens.start(open);
		Screens.waitFor(() -> Screens.texts(classScreen).contains("Morgan Lee"));
		assertEquals("Biology", classScreen.getTitle().toString());

		AlertList cafeteria = open("CafeteriaBalance");
		// The cafeteria row shows the student and the balance.
		assertTrue(Screens.texts(cafeteria).containsAll(asList("Sam Parker", "$3.50")));
		InboxTest.tap(cafeteria.getListView(), "Sam Parker");
		Intent link = Screens.nextStarted();
		// Tapping it starts a VIEW intent for a page on the district's host rather than another
		// screen.
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://host01.staging.example/static/pages/info.html"), link.getData());
	}
}
