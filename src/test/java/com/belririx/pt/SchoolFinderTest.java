/*
 * Tests SchoolFinder with the organizations fetched as the home screen fetches them. Location
 * fixes come from the shadowed LocationManager, and typed addresses go through PlacesGeocoder.
 * Setup turns GPS off, so fixes come only from the network provider when a test enables it.
 * markers() walks the map's view tree for views tagged with a Marker, which lets tests count and
 * click markers. The ViewFlipper's displayed child tells which of loading, map, list or empty is
 * shown.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The school finder on the server stand-in, with the organizations loaded as the home screen loads them. */
@Config(shadows = SchoolFinderTest.PlacesGeocoder.class)
public class SchoolFinderTest extends ServerTestCase {
	private LocationManager locations;

	@Before public void homeScreenLoaded() {
		assertTrue(HomeScreen.refreshHomeScreen());
		// Loads the organizations into the local database so the finder has schools to place.
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS off, so the finder's fixes come only from the network provider when a test enables
		// it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	@Test public void theSchoolsAroundMeAreMarkedListedAndOpenFromTheirMarker() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SchoolFinder finder = Screens.start(finder());
		ViewFlipper flipper = (ViewFlipper) finder.findViewById(R.id.map_list_container);
		assertEquals(SchoolFinder.LOADING_INDEX, flipper.getDisplayedChild());
		// A fix inside the district yields two markers, the district's first.
		shadowOf(locations).simulateLocation(fix(45.05, -93.25));
		Screens.waitFor(() -> markers(finder).size() == 2 && flipper.getDisplayedChild() == SchoolFinder.MAP_INDEX);
		assertEquals("Cedar Valley School District", markers(finder).get(0).getTitle());

		// The school's logo comes after its markers were made again for a second fix.
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are held, not run: one from clicking the second marker and one from the new
		// fix. Running the two newest-first makes the older task finish after the markers were
		// rebuilt.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		finder.findViewById(R.id.map).findViewWithTag(markers(finder).get(1)).performClick();
		finder.findViewById(R.id.geolocate_button).performClick();
		shadowOf(locations).simulateLocation(fix(45.05, -93.25));
		Screens.waitFor(() -> held.size() == 2);
		// Normal execution is restored before the held tasks run, so any task they start runs at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (int i = held.size() - 1; i >= 0; i--) {
			held.get(i).run();
			Screens.waitFor(() -> true);
		}
		Screens.waitFor(() -> markers(finder).size() == 2);

		// Index 1 is the high school again after the rebuild. Clicking its marker shows an info
		// window as the map's last child, and clicking that opens OrganizationInfo for the school.
		View high = finder.findViewById(R.id.map).findViewWithTag(markers(finder).get(1));
		high.performClick();
		ViewGroup map = (ViewGroup) high.getParent();
		map.getChildAt(map.getChildCount() - 1).performClick();
		Intent info = Screens.nextStarted();
		assertEquals(OrganizationInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("Cedar Valley High School", ((Organization) info.getSerializableExtra("org")).getName());

		Screens.select(finder, R.id.ab_switch);
		assertEquals(SchoolFinder.LIST_INDEX, flipper.getDisplayedChild());
		// The list puts an upper-case heading row before each group of organizations.
		assertEquals(Arrays.asList("DISTRICT", "Cedar Valley School District", "HIGH SCHOOLS", "Cedar Valley High School"),
				BusinessesTest.rows(finder));

		// Far from every school: nothing is found.
		finder.findViewById(R.id.geolocate_button).performClick();
		// A fix far from every school clears the markers and shows the empty child.
		shadowOf(locations).simulateLocation(fix(10, 10));
		Screens.waitFor(() -> flipper.getDisplayedChild() == SchoolFinder.EMPTY_INDEX);
		assertEquals(0, markers(finder).size());
	}

	@Test public void aTypedAddressIsSearchedAtItsPlaceNearestTheDistrict() throws Exception {
		// Both places match the text; the finder takes the one nearest the district, so the second
		// marker carries that address.
		PlacesGeocoder.places = Arrays.asList(place(39.80, -89.65, "100 North Road, Springfield"), place(45.10, -93.265, "100 North Road, Cedar Valley"));
		SchoolFinder finder = Screens.start(finder());
		submit(finder, "100 North Road");
		Screens.waitFor(() -> markers(finder).size() == 2);
		assertEquals("Cedar Valley School District", markers(finder).get(0).getTitle());
		assertEquals("100 North Road, Cedar Valley", markers(finder).get(1).getTitle());

		// Nothing found for the address, then no answer from the geocoder.
		PlacesGeocoder.places = new ArrayList<Address>();
		submit(finder, "Nowhere");
		assertEquals("No locations found for search.", TipLineTest.dialog());
		PlacesGeocoder.places = null;
		submit(finder, "Anywhere");
		assertTrue(TipLineTest.dialog().startsWith("Error retrieving search coordinates"));
	}

	private static Intent finder() {
		return new Intent(RuntimeEnvironment.getApplication(), SchoolFinder.class)
				.putExtra("title", "School Finder").putExtra("type", "ORGFINDER").putExtra("id", 25);
	}

	private static void submit(SchoolFinder finder, String address) throws Exception {
		// The search item must be expanded before its SearchView is used; setQuery with submit
		// true runs the search at once.
		BusinessesTest.item(finder, R.id.menu_search).expandActionView();
		((SearchView) BusinessesTest.item(finder, R.id.menu_search).getActionView()).setQuery(address, true);
	}

	/** The markers on the finder's map, in the order they were added. */
	private static List<Marker> markers(SchoolFinder finder) {
		List<Marker> markers = new ArrayList<Marker>();
		ViewGroup map = (ViewGroup) finder.findViewById(R.id.map);
		collect(map, markers);
		return markers;
	}

	private static void collect(View v, List<Marker> markers) {
		if (v.getTag() instanceof Marker)
			markers.add(0, (Marker) v.getTag());
		// Only ViewGroups are descended into; any other view ends the walk there.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), markers);
	}

	private static Address place(double latitude, double longitude, String line) {
		Address a = new Address(Locale.US);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		a.setAddressLine(0, line);
		return a;
	}

	private static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Robolectric's geocoder answers only reverse look-ups: this one answers a typed address with the places set here (null: no answer; none: null). */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Set by tests before a search: null makes the lookup throw, an empty list makes it return
		 * null, otherwise a copy of the list is returned.
		 */
		static List<Address> places;

		/**
		 * The name and maxResults are ignored; the answer depends only on places.
		 */
		@Implementation protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
			if (places == null)
				throw new IOException("no answer");
			return places.isEmpty() ? null : new ArrayList<Address>(places); // none found: null, as the platform may give
		}
	}
}
