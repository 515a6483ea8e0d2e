/*
 * Exercises the TipLine screen against DistrictServer, whose tips() list holds each tip it
 * received as a map of string fields. open() builds the activity as the home screen's button does,
 * and send() types a tip, submits it and waits for the success dialog. dialog() walks the latest
 * dialog's views and joins the visible non-button texts, so validation messages are compared as
 * newline-joined strings. Several tests destroy the screen and open it again to check what it
 * keeps between openings, such as the draft, contact fields, category and organization. Every test
 * first requires HomeScreen.refreshHomeScreen() to succeed.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.DistrictServer;

/** The tip line on the server stand-in, after the home screen's first refresh. */
public class TipLineTest extends ServerTestCase {
	/**
	 * Holds the controller of the screen open now, so a test can destroy it before reopening;
	 * open() replaces it each time.
	 */
	private ActivityController<TipLine> screen;

	@Before public void homeScreenRefreshed() {
		assertTrue(HomeScreen.refreshHomeScreen());
	}

	@Test public void anAnonymousTipIsSentAndItsReceiptShown() throws Exception {
		TipLine tip = open();
		// The first dialog on opening is the district's alert text.
		assertEquals("If this is an emergency, call 911.", dialog());
		send(tip, "Someone broke the fence behind the gym.");
		assertTrue(dialog().contains("Your tip was received as number 1"));
		// Entry 0 is the first tip the server got; all values arrive as strings, so anonymous
		// reads "1".
		Map<String, Object> sent = DistrictServer.tips().get(0);
		assertEquals("1", sent.get("anonymous"));
		assertEquals("1", sent.get("organizationID"));
		assertEquals("Bullying", sent.get("category"));
		// An anonymous tip carries no name field at all.
		assertNull(sent.get("name"));

		tap(DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(tip::isFinishing);
		screen.pause().stop().destroy();
		// Once a tip is sent its draft text is cleared, so a new screen opens with an empty tip
		// field.
		assertEquals("", text(open(), R.id.tip_text));
	}

	@Test public void eachMissingOrBadFieldIsNamedBeforeSending() throws Exception {
		// Organization 99 matches none, so submitting must ask for an organization as well as a
		// description.
		PLUtil.addSetting("tipline_organization", 99); // an organization that is gone
		TipLine tip = open();
		tip.findViewById(R.id.tip_submit).performClick();
		// All problems are reported in one dialog, one per line, in this fixed order.
		assertEquals(tip.getString(R.string.please_provide_description) + "\n" + tip.getString(R.string.Please_choose_an_organization), dialog());
		screen.pause().stop().destroy();
		// With the setting gone the screen uses its default organization again.
		PLUtil.deleteSetting("tipline_organization");
		tip = open();

		// After this tap the phone and email fields are checked before sending.
		tip.findViewById(R.id.tip_anonymous).performClick();
		type(tip, R.id.tip_text, "The gate is broken.");
		type(tip, R.id.phone, "555-1234");
		type(tip, R.id.email, "pat@mail");
		tip.findViewById(R.id.tip_submit).performClick();
		// Both values fail their checks, and both messages appear together, phone first.
		assertEquals(tip.getString(R.string.Please_provide_a_valid_phone_number) + "\n"
				+ tip.getString(R.string.Please_provide_a_valid_email_address), dialog());
		screen.pause().stop().destroy();

		// The district forces identity: no anonymous choice, and a name and a contact are needed.
		PLUtil.addSetting("tipLineForceIdentity", true);
		// An empty alert text makes the screen show its built-in emergency message instead.
		PLUtil.addSetting("tipLineAlertText", "");
		tip = open();
		assertEquals(tip.getString(R.string.tipline_dial_911_if_emergency), dialog());
		assertEquals(View.GONE, tip.findViewById(R.id.tip_anonymous).getVisibility());
		type(tip, R.id.phone, "");
		type(tip, R.id.email, "");
		tip.findViewById(R.id.tip_submit).performClick();
		// With identity forced and no name, phone or email, the name is asked for and either one
		// contact is enough.
		assertEquals(tip.getString(R.string.Please_provide_name) + "\n"
				+ tip.getString(R.string.Please_provide_either_phone_or_email), dialog());

		type(tip, R.id.name, "Pat");
		type(tip, R.id.phone, "+1 (555) 012-3456");
		send(tip, "The gate is broken.");
		Map<String, Object> sent = DistrictServer.tips().get(0);
		assertEquals("0", sent.get("anonymous"));
		assertEquals("Pat", sent.get("name"));
		// The phone is sent as digits only: "+1 (555) 012-3456" becomes "5550123456", the leading
		// country code and punctuation dropped.
		assertEquals("5550123456", sent.get("phoneNumber"));
	}

	@Test public void aTipTheServerRefusesGivesTheFailureMessage() throws Exception {
		TipLine tip = open();
		// Text of only spaces raises no validation dialog, but the server refuses the tip, so
		// nothing is recorded.
		type(tip, R.id.tip_text, "   ");
		tip.findViewById(R.id.tip_submit).performClick();
		// The failure message arrives only after the asynchronous request, hence the wait.
		Screens.waitFor(() -> dialog().equals(tip.getString(R.string.tip_server_fail)));
		assertTrue(DistrictServer.tips().isEmpty());
	}

	@Test public void theDraftIsKeptAndMyContactInfoPrefilled() throws Exception {
		// Logging in with a token and account ID, then refreshing again, lets the screen fill the
		// contact fields from the account.
		JSONObject user = Api.UserGet("parent1", "parent-pass");
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
		assertTrue(HomeScreen.refreshHomeScreen());

		TipLine tip = open();
		// The tipper section is hidden on a new screen; on reopening after the tap below it shows,
		// so that choice is kept with the draft.
		assertEquals(View.GONE, tip.findViewById(R.id.tip_tipper).getVisibility());
		tip.findViewById(R.id.tip_anonymous).performClick();
		assertEquals("Pat Parker", text(tip, R.id.name));
		assertEquals("5550123456", text(tip, R.id.phone));
		assertEquals("pat.parker@mail.org", text(tip, R.id.email));
		type(tip, R.id.tip_text, "Half written");
		// The edited email replaces the filled-in one and is what the reopened screen shows.
		type(tip, R.id.email, "pat@work.org");
		screen.pause().stop().destroy();

		tip = open();
		assertEquals("Half written", text(tip, R.id.tip_text));
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_tipper).getVisibility());
		assertEquals("pat@work.org", text(tip, R.id.email));
	}

	@Test public void theCategoryAndOrganizationChosenAreSentAndKept() throws Exception {
		TipLine tip = open();
		tip.findViewById(R.id.tip_category).performClick();
		// Item 2 of the category dialog is Facilities.
		choose(2);
		assertEquals("Facilities", text(tip, R.id.category));

		tip.findViewById(R.id.tip_target_organization).performClick();
		Intent choose = Screens.nextStarted();
		ShadowPausedAsyncTask.overrideExecutor(task -> {}); // searching, then closing the search, before the list is read
		TipLineOrgChooser early = Screens.start(choose);
		// Both handlers must report the event handled even while no search result has arrived.
		assertTrue(early.onQueryTextChange("ridge") && early.onMenuItemActionCollapse(BusinessesTest.item(early, R.id.menu_search)));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// A second chooser is built from the same intent, now with tasks running normally.
		TipLineOrgChooser chooser = Screens.start(choose);
		Screens.waitFor(() -> chooser.getListAdapter() != null);
		chooser.onQueryTextChange("ridge");
		Screens.waitFor(() -> chooser.getListAdapter().getCount() == 2);
		// Of the two ridge matches, position 1 is the one with orgID 3.
		chooser.getListView().performItemClick(null, 1, 1);
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals(3, chosen.getIntExtra("orgID", 0));
		// Hands the chooser's result to TipLine as if returning from that screen.
		shadowOf(tip).receiveResult(choose, Activity.RESULT_OK, chosen);
		assertEquals("Ridgeview Middle School", text(tip, R.id.organization));

		send(tip, "The north door does not lock.");
		assertEquals("3", DistrictServer.tips().get(0).get("organizationID"));
		assertEquals("Facilities", DistrictServer.tips().get(0).get("category"));
		// Category and organization stay after sending, unlike the tip text.
		screen.pause().stop().destroy();
		tip = open();
		assertEquals("Facilities", text(tip, R.id.category));
		assertEquals("Ridgeview Middle School", text(tip, R.id.organization));
	}

	@Test public void myLocationAndAPhotoGoWithTheTip() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled so the location button can ask it for a fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TipLine tip = open();
		tip.findViewById(R.id.tip_location).performClick();
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_location_searching).getVisibility());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.99);
		here.setLongitude(-93.25);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		Screens.waitFor(() -> tip.findViewById(R.id.tip_map).getVisibility() == View.VISIBLE);
		tip.findViewById(R.id.tip_map).performClick();
		// The map opens a geo URI with the fix as both center and query, at zoom 2.
		assertEquals("geo:44.99,-93.25?q=44.99,-93.25&z=2", Screens.nextStarted().getDataString());

		Screens.select(tip, R.id.ab_camera);
		Intent add = Screens.nextStarted();
		// The result carries a file Uri of the picture under stubs/server, which TipLine reads as
		// the taken photo.
		Intent photo = new Intent().setData(Uri.fromFile(new File("stubs/server/static/images/photo.png")));
		shadowOf(tip).receiveResult(add, Activity.RESULT_OK, photo);
		Screens.waitFor(() -> tip.findViewById(R.id.tip_snapshot).getVisibility() == View.VISIBLE);
		tip.findViewById(R.id.tip_snapshot).performClick();
		// Item 0 of the snapshot menu opens an image viewer; item 1 below removes the photo and
		// hides the snapshot.
		choose(0);
		assertEquals("image/*", Screens.nextStarted().getType());
		tip.findViewById(R.id.tip_snapshot).performClick();
		choose(1);
		assertEquals(View.GONE, tip.findViewById(R.id.tip_snapshot).getVisibility());
		// Delivering the same result again attaches the photo anew, so a photo goes with the tip.
		shadowOf(tip).receiveResult(add, Activity.RESULT_OK, photo);
		Screens.waitFor(() -> tip.findViewById(R.id.tip_snapshot).getVisibility() == View.VISIBLE);

		send(tip, "Graffiti on the bus shelter.");
		Map<String, Object> sent = DistrictServer.tips().get(0);
		// Coordinates are sent as strings.
		assertEquals("44.99", sent.get("latitude"));
		assertEquals("-93.25", sent.get("longitude"));
		assertNotNull(sent.get("photo"));
	}

	/** Opens the tip line as its home screen button does. */
	private TipLine open() {
		// The title, type and id extras are those the home screen's button passes.
		screen = Robolectric.buildActivity(TipLine.class, new Intent(RuntimeEnvironment.getApplication(), TipLine.class)
				.putExtra("title", "Tip Line").putExtra("type", "TIPLINE").putExtra("id", 8)).setup();
		return screen.get();
	}

	/** Writes the tip, sends it and waits for the receipt. */
	private static void send(TipLine tip, String text) throws Exception {
		type(tip, R.id.tip_text, text);
		tip.findViewById(R.id.tip_submit).performClick();
		// Sending is asynchronous; the wait ends when the latest dialog begins with the success
		// text.
		Screens.waitFor(() -> dialog().startsWith(tip.getString(R.string.success)));
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps an item of the dialog's list. */
	private static void choose(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
	}

	private static void tap(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** The texts (buttons left out) of the dialog shown last, or "" when none is showing. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one, so the isShowing check keeps its old text from
		// being returned.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView()).trim();
	}

	private static String texts(View v) {
		String s = "";
		// Buttons are left out so OK and Cancel labels never enter the compared strings.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && !(v instanceof Button))
			s = ((TextView) v).getText() + "\n";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		// Collapses blank lines left by empty texts; replace makes one pass, so three newlines in
		// a row become two.
		return s.replace("\n\n", "\n");
	}
}
