/*
 * Tests open the resources screen with the extras the Resources button gives, built by
 * resources(). From the list of organizations that have resources they open one organization's
 * resource list and go back. That list is built from stored organizations, so most tests fetch
 * them from the server first. Rows are read with BusinessesTest.rows and loads are awaited with
 * Screens.waitFor. Each tapped resource is checked by the intent it starts or the dialog it shows.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLAudioPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** District resources, which the home screen's Resources button opens, on the server stand-in. */
public class DistrictResourcesTest extends ServerTestCase {
	/**
	 * Base address of the server's static files; the tests compare whole addresses built on it.
	 */
	private static final String STATIC = "http://host01.staging.example/static/";

	@Test public void theOrganizationsWithResourcesWaitForTheSchoolsToLoad() throws Exception {
		// A new user's first visit: no organization is stored yet.
		DistrictResources first = Screens.start(resources());
		// With nothing stored, the screen gets the organizations itself and lists the two that
		// have resources, each under a type header: four rows.
		Screens.waitFor(() -> BusinessesTest.rows(first).equals(Arrays.asList("DISTRICT", "Cedar Valley School District", "HIGH SCHOOLS", "Cedar Valley High School")));

		// The home screen is still loading the organizations when the screen opens.
		PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		// While the SCHOOLS load is marked as started, the screen shows no rows. The four rows
		// appear only after fetchAllFromServer stores the organizations.
		DistrictResources second = Screens.start(resources());
		assertEquals(0, BusinessesTest.rows(second).size());
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
		Screens.waitFor(() -> BusinessesTest.rows(second).size() == 4);
	}

	@Test public void aListOfOrganizationsStillFreshIsNotAskedForAgain() throws Exception {
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
		// orgsWithResources names only organization 3, and setUpdatedTime marks LINKS fresh for
		// RESOURCES. The screen therefore uses the stored list, showing only that school, where
		// the other tests get two organizations.
		PLUtil.addSetting("orgsWithResources", Arrays.asList(3));
		PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES");
		DistrictResources resources = Screens.start(resources());
		Screens.waitFor(() -> BusinessesTest.rows(resources).equals(Arrays.asList("MIDDLE SCHOOLS", "Ridgeview Middle School")));
	}

	@Test public void anOrganizationsResourcesShowTheirIconsAndOpenEachInItsWay() throws Exception {
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
		DistrictResources resources = Screens.start(resources());
		Screens.waitFor(() -> BusinessesTest.rows(resources).size() == 4);
		// Position 3 is the high school row, after DISTRICT, the district and the HIGH SCHOOLS
		// header. Tapping it swaps in that organization's resources under its name in capitals.
		resources.getListView().performItemClick(null, 3, 3);
		Screens.waitFor(() -> BusinessesTest.rows(resources).equals(Arrays.asList("CEDAR VALLEY HIGH SCHOOL", "Campus map", "Counseling office")));
		// The thumbnail is fetched into the file cache; once it is there, the row at position 2
		// draws it as its left compound drawable.
		Screens.waitFor(() -> PLUtil.getCachedFile(STATIC + "images/thumb.png").exists());
		assertNotNull(((TextView) resources.getListAdapter().getView(2, null, resources.getListView())).getCompoundDrawables()[0]);

		resources.getListView().performItemClick(null, 1, 1);
		Intent image = Screens.nextStarted();
		assertEquals(STATIC + "images/photo.png", image.getDataString());
		assertEquals("image/*", image.getType());
		resources.getListView().performItemClick(null, 2, 2);
		assertEquals(STATIC + "pages/info.html", Screens.nextStarted().getDataString());

		// Back returns to the organization list, where position 1 is now the district.
		resources.onBackPressed();
		resources.getListView().performItemClick(null, 1, 1);
		Screens.waitFor(() -> BusinessesTest.rows(resources).equals(Arrays.asList("CEDAR VALLEY SCHOOL DISTRICT", "Family Handbook", "Welcome from the superintendent")));
		resources.getListView().performItemClick(null, 1, 1);
		// A PDF resource opens in CustomLink, with the address and the resource title as extras,
		// rather than through a view intent.
		Intent pdf = Screens.nextStarted();
		assertEquals(CustomLink.class.getName(), pdf.getComponent().getClassName());
		assertEquals(STATIC + "docs/handbook.pdf", pdf.getStringExtra("url"));
		assertEquals("Family Handbook", pdf.getStringExtra("title"));

		// An audio resource shows a dialog headed by its title, holding a PLAudioPlayer that
		// player() finds in the dialog's view tree.
		resources.getListView().performItemClick(null, 2, 2);
		assertTrue(TipLineTest.dialog().startsWith("Welcome from the superintendent"));
		assertNotNull(player(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test public void theHomeScreenReopensTheOrganizationLastViewed() throws Exception {
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
		DistrictResources first = Screens.start(resources());
		Screens.waitFor(() -> BusinessesTest.rows(first).size() == 4);
		first.getListView().performItemClick(null, 3, 3);
		Screens.waitFor(() -> BusinessesTest.rows(first).size() == 3);
		// The screen reached again from the home screen reopens the organization last viewed, with
		// the organization list one back press away.
		DistrictResources again = Screens.start(FromHomeTestCase.fromHome("Resources"));
		Screens.waitFor(() -> BusinessesTest.rows(again).equals(Arrays.asList("CEDAR VALLEY HIGH SCHOOL", "Campus map", "Counseling office")));
		again.onBackPressed();
		// The four organization rows are back at once, so this is checked without a wait.
		assertEquals(4, BusinessesTest.rows(again).size());
	}

	/** The screen as the home screen's Resources button opens it. */
	private static Intent resources() {
		// orgID and parentID 0 open the list of organizations rather than one organization's
		// resources.
		return new Intent(RuntimeEnvironment.getApplication(), DistrictResources.class).putExtra("title", "Resources")
				.putExtra("type", "RESOURCES").putExtra("id", 23).putExtra("orgID", 0).putExtra("parentID", 0);
	}

	private static PLAudioPlayer player(View v) {
		// Depth-first search that checks the children before v itself. A child that holds a match
		// is searched a second time to return it, so each hit walks that subtree twice.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (player(((ViewGroup) v).getChildAt(i)) != null)
				return player(((ViewGroup) v).getChildAt(i));
		return v instanceof PLAudioPlayer ? (PLAudioPlayer) v : null;
	}
}
