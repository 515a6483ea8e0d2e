/*
 * Checks the app's start-up screens under Robolectric: SplashScreen decides where to go first,
 * ChooseDistrict finds districts by name or by location, and picking one stores the district's
 * host and settings before opening HomeScreen or Login. Each test starts an activity with
 * Screens.start and reads the intent it launched with Screens.nextStarted, so the assertions check
 * which screen comes next rather than the current one. The search and pick helpers share one
 * pattern: clear the list's adapter, act, then wait until an adapter is set again, which marks the
 * asynchronous result as arrived.
 */
package com.belririx.pt;

import static net.dorrilin.common.BasesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start of the app as a new user meets it: launcher, district chooser, home screen. */
public class StartFlowTest extends ServerTestCase {

	@Test public void firstStartResetsOnceAndOpensTheDistrictChooser() throws Exception {
		// Without a virtual_host setting no district has been chosen yet, which is why the splash
		// screen must send the user to the chooser.
		PLUtil.deleteSetting("virtual_host");
		Context app = PLApplication.getContext();
		// A loginID left in the app_settings preferences file is what the first start is expected
		// to carry over into PLUtil's settings.
		app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("loginID", "legacy1").commit();
		Screens.start(SplashScreen.class);
		assertEquals(ChooseDistrict.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertEquals("legacy1", PLUtil.getLoginID());

		// Once per build: a second start copies nothing again
		app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("loginID", "legacy2").commit();
		Screens.start(SplashScreen.class);
		// The intent is only taken here; its target was already checked by the first start.
		Screens.nextStarted();
		// Still legacy1: had the carry-over run again, this would now read legacy2.
		assertEquals("legacy1", PLUtil.getLoginID());
	}

	@Test public void theLauncherRoutesByTheDistrictsPublicInfo() throws Exception {
		// Here virtual_host is left as the test case sets it, so the launcher reads that
		// district's public info and goes straight to HomeScreen.
		Screens.start(SplashScreen.class);
		assertEquals(HomeScreen.class.getName(), Screens.nextStarted().getComponent().getClassName());
		// The help text is stored as a setting during the launch, taken from the district info it
		// fetched.
		assertEquals("Use the login ID and password from your school's welcome letter.", PLUtil.getSetting("loginHelpText", ""));

		PLUtil.setVirtualHost("host02.staging.example");
		// Clearing the stored update time makes the next launch fetch school info again for the
		// new host instead of reusing what the first launch stored.
		PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
		Screens.start(SplashScreen.class);
		Intent login = Screens.nextStarted();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("hideBack", false));
	}

	@Test public void searchByName() throws Exception {
		ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		// The query matches two districts; the next line checks one of them by its displayed name.
		assertEquals(2, search(chooser, "school district"));
		assertTrue(Screens.texts(chooser).contains("Birch Lake School District"));

		// An empty result still sets an adapter, so search returns 0 instead of waiting forever.
		assertEquals(0, search(chooser, "no such place"));
		assertTrue(Screens.texts(chooser).contains(chooser.getString(R.string.No_districts_found)));
	}

	@Test public void searchNearMyLocation() throws Exception {
		// Both location permissions are granted and the network provider enabled so the chooser
		// can ask for location updates at all.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) PLApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		click(chooser.getWindow().getDecorView(), chooser.getString(R.string.Near_my_location));

		// No last location yet: the search waits for the first fix
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(46.79);
		here.setLongitude(-92.1);
		// This fix, at latitude 46.79 and longitude -92.1, is what narrows the result to the
		// single district checked below.
		shadowOf(lm).simulateLocation(here);
		final ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// The list starts without an adapter on a new chooser, so no clearing is needed before
		// this wait.
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Birch Lake School District", list.getAdapter().getItem(0));
	}

	@Test public void aPublicDistrictOpensTheHomeScreenWithItsButtons() throws Exception {
		PLUtil.deleteSetting("virtual_host");
		ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		search(chooser, "cedar");
		// Row 0 of the cedar results is a district whose info leads to HomeScreen; choosing it
		// also stores host01 as the virtual host.
		pick(chooser, 0);
		Intent next = Screens.nextStarted();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("host01.staging.example", PLUtil.getVirtualHost());
		// The chooser finishes itself after a choice, so back does not return to it.
		assertTrue(chooser.isFinishing());

		final HomeScreen home = Screens.start(next);
		// The home screen's buttons appear only after its data loads, hence waitFor rather than an
		// immediate check.
		Screens.waitFor(() -> Screens.texts(home).containsAll(java.util.Arrays.asList("Enroll", "Log In", "School Finder")));
	}

	@Test public void aDistrictThatForcesLoginOpensLogin() throws Exception {
		PLUtil.deleteSetting("virtual_host");
		ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		search(chooser, "birch");
		pick(chooser, 0);
		assertEquals(Login.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertTrue(chooser.isFinishing());
		assertEquals("host02.staging.example", PLUtil.getVirtualHost());
		assertEquals("Birch Lake School District", PLUtil.getOrgName());
		// The defaults passed are the opposite of the expected values, so a setting the pick never
		// stored would fail these checks.
		assertTrue(PLUtil.getSetting("googleLogin", false));
		assertFalse(PLUtil.getSetting("facebookLogin", true));
	}

	/** Types the query, taps Search and waits for the results; returns how many. */
	private static int search(ChooseDistrict chooser, String query) throws Exception {
		final ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// Clearing the adapter first is what lets the wait below tell the new results from those
		// of an earlier search.
		list.setAdapter(null);
		((TextView) chooser.findViewById(R.id.district_query)).setText(query);
		click(chooser.getWindow().getDecorView(), chooser.getString(R.string.search));
		Screens.waitFor(() -> list.getAdapter() != null);
		return list.getAdapter().getCount();
	}

	private static void pick(ChooseDistrict chooser, int position) {
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// performItemClick needs the row's view, so it is built from the adapter; the position
		// also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
