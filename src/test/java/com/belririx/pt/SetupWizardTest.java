/*
 * Runs the setup wizard from the state the home screen leaves: login organization 1 and every
 * organization fetched into the ORMLite Data helper. The tests check that the pager waits for
 * organizations, that a location fix fills the nearest-schools list, the rules of name search, and
 * that checking a school saves its sources, inbox organization and push subscription. The static
 * SetupWizard.mapEnabled is reset before each test.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

/** The setup wizard, as the home screen offers it once organizations are loaded. */
public class SetupWizardTest extends ServerTestCase {

	/** Statics of a freshly started process. */
	@Before public void freshProcess() throws Exception {
		// Statics outlive a test within the same JVM, so a value set by one test would otherwise
		// carry into the next.
		SetupWizard.mapEnabled = true;
	}

	private static Data db() {
		return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	}

	/** The state the home screen leaves: the login organization set and every organization stored. */
	private static SetupWizard wizard() throws Exception {
		// Both the setting and the stored organizations must exist before the activity starts;
		// otherwise it shows the loading overlay, as itWaitsForTheOrganizations shows.
		PLUtil.addSetting("login_organization", 1);
		Organization.fetchAllFromServer(db());
		return Screens.start(SetupWizard.class);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((Organization) list.getAdapter().getItem(i)).getName());
		return rows;
	}

	private static boolean shown(SetupWizard w, int id) {
		return w.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test public void itWaitsForTheOrganizations() throws Exception {
		// No organizations are stored yet, so the overlay shows and the pager and buttons stay
		// hidden until the fetch fills the database.
		SetupWizard w = Screens.start(SetupWizard.class);
		assertTrue(shown(w, R.id.loading_overlay));
		assertFalse(shown(w, R.id.pager) || shown(w, R.id.button_bar));
		Organization.fetchAllFromServer(db());
		Screens.waitFor(() -> shown(w, R.id.pager) && shown(w, R.id.button_bar));
	}

	@Test public void theMapShowsTheNearestSchoolsOfEachLevel() throws Exception {
		// Two more elementary schools, farther from the user than Maple.
		for (int i = 0; i < 2; i++)
			db().getOrganizations().create(new Organization(new JSONObject().put("organizationID", 7 + i)
					.put("name", "Far Elementary " + i).put("type", "ELEMENTARY").put("latitude", 45.1 + i).put("longitude", -93.24)));
		SetupWizard w = wizard();
		assertTrue(shown(w, R.id.find_by_my_location));
		w.findViewById(R.id.find_by_my_location).performClick();
		// Left and back before the first fix, the map still waits for it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(w);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(w);
		Screens.waitFor(() -> true); // its fragments resume

		// The fix is simulated only after the pause and resume, so the map must still be waiting
		// for it after returning.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.97);
		here.setLongitude(-93.25);
		shadowOf((LocationManager) w.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final ListView nearest = (ListView) w.findViewById(R.id.closest_schools_list);
		Screens.waitFor(() -> nearest.getAdapter().getCount() > 0);
		// Rows come in name order, and Far Elementary 0 is listed while Far Elementary 1, the
		// farther one, is not.
		assertEquals("[Cedar Valley High School, Far Elementary 0, Maple Elementary School, Ridgeview Middle School]", rows(nearest).toString());
	}

	@Test public void withoutALocationThereIsOnlyTheList() throws Exception {
		// With both network and GPS providers off, no location can be had, so the location button
		// is hidden.
		shadowOf((LocationManager) PLApplication.getContext().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf((LocationManager) PLApplication.getContext().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SetupWizard w = wizard();
		assertFalse(shown(w, R.id.find_by_my_location));
	}

	@Test public void searchByName() throws Exception {
		final SetupWizard w = wizard();
		// segueToList switches to the list page, which the search button belongs to.
		w.segueToList(null);
		w.findViewById(R.id.search_button).performClick();
		EditText search = (EditText) w.findViewById(R.id.pl__searchbar_textview);
		final TextView empty = (TextView) w.findViewById(android.R.id.empty);
		search.setText("m");
		// One character only prompts for more, a miss says "No results.", and "MAPLE" matches the
		// stored name regardless of case.
		Screens.waitFor(() -> "Please enter at least 2 characters.".equals(empty.getText().toString()));
		search.setText("zz");
		Screens.waitFor(() -> "No results.".equals(empty.getText().toString()));
		search.setText("MAPLE");
		final ListView results = (ListView) w.findViewById(R.id.results_list);
		Screens.waitFor(() -> results.getAdapter().getCount() == 1);
		assertEquals("[Maple Elementary School]", rows(results).toString());
	}

	@Test public void theCheckedSchoolsAreFollowed() throws Exception {
		// Push registration comes before the wizard so that the followed organization can later be
		// found among PushTest's subscriptions.
		GCMRegistrar.register(PLApplication.getContext());
		final SetupWizard w = wizard();
		w.segueToList(null);
		final ListView list = (ListView) w.findViewById(R.id.setup_list);
		// Waiting for three laid-out child views makes sure getChildAt(0) exists before it is
		// clicked.
		Screens.waitFor(() -> list.getChildCount() == 3);
		assertEquals("[Cedar Valley High School, Maple Elementary School, Ridgeview Middle School]", rows(list).toString());
		// Next stays disabled until at least one school is checked.
		assertFalse(w.getNextButton().isEnabled());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(w.getNextButton().isEnabled());
		w.getNextButton().performClick();
		Screens.waitFor(() -> w.getCurrentPage() == SetupWizard.FINISH_FRAGMENT_PAGE_INDEX);

		// Checking Cedar Valley High School saves its news source 12 and sports source 13 and adds
		// organization 2 to the inbox and to push.
		assertTrue(PLUtil.<List<Integer>>getSetting("news_selected").contains(12));
		assertTrue(PLUtil.<List<Integer>>getSetting("sports_selected").contains(13));
		assertTrue(PLUtil.getInboxOrganizationIDs().contains(2));
		assertTrue(PushTest.subscriptions().contains(2L));
		w.findViewById(R.id.close).performClick();
		assertTrue(w.isFinishing());
	}
}
