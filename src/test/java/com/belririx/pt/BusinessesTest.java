/*
 * Exercises the business directory screens through Robolectric against the server that
 * ServerTestCase provides. BusinessTypes lists the business types and, when searched, shows
 * matching categories and businesses; BusinessList lists one type's businesses, filtered by tag or
 * searched. Each test begins after a home screen refresh and starts a screen from an Intent. It
 * then polls Screens.waitFor until the rows read from the adapter match, taps a row and checks the
 * Intent started next. The package-visible helpers rows, item and search let other tests read list
 * rows and drive the action-bar search.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Local businesses on the server stand-in, after the home screen's first refresh. */
public class BusinessesTest extends ServerTestCase {

	/**
	 * Every test fails right away if the home screen refresh does not succeed, before any business
	 * screen is started.
	 */
	@Before public void homeScreenRefreshed() {
		assertTrue(HomeScreen.refreshHomeScreen());
	}

	@Test public void theTypesAreListedAndATypesBusinessOpens() throws Exception {
		BusinessTypes types = Screens.start(types());
		// The list fills asynchronously, so its rows are polled until they equal the expected pair
		// instead of being checked once.
		Screens.waitFor(() -> rows(types).equals(Arrays.asList("Restaurants", "Tutoring")));
		// Position 0 is "Restaurants". The screen this starts is taken from Screens.nextStarted
		// and started in turn.
		types.getListView().performItemClick(null, 0, 0);
		BusinessList list = Screens.start(Screens.nextStarted());
		Screens.waitFor(() -> rows(list).equals(Arrays.asList("Valley Diner", "Pizza Corner")));
		assertEquals("Restaurants", list.getTitle());
		// Position 1 is "Pizza Corner", the second row in the expected list above.
		list.getListView().performItemClick(null, 1, 1);
		assertBusinessOpened("Pizza Corner");
	}

	@Test public void aSingleTypeOpensStraightToItsBusinesses() throws Exception {
		// With singleBusinessTypeID set, BusinessTypes skips its own list. The next started Intent
		// is already a BusinessList for type 2 that carries the types screen's title, and the
		// types screen finishes.
		PLUtil.addSetting("singleBusinessTypeID", 2);
		BusinessTypes types = Screens.start(types());
		Intent list = Screens.nextStarted();
		assertEquals(BusinessList.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("businessTypeID", 0));
		assertEquals("Local Businesses", list.getStringExtra("title"));
		assertTrue(types.isFinishing());
	}

	@Test public void searchFindsCategoriesAndBusinessesThatOpen() throws Exception {
		BusinessTypes types = Screens.start(types());
		Screens.waitFor(() -> types.getListAdapter() != null);
		// One character is below the minimum, so the list's empty view shows the
		// R.string.Please_enter_at_least_2_characters text instead of results.
		search(types, "p");
		Screens.waitFor(() -> types.getString(R.string.Please_enter_at_least_2_characters).equals(
				((TextView) types.findViewById(android.R.id.empty)).getText().toString()));

		search(types, "piz");
		// Results are split into sections. The header rows "Categories" and "Businesses" sit at
		// positions 0 and 2, so the business is at 3 and the category at 1.
		Screens.waitFor(() -> rows(types).equals(Arrays.asList("Categories", "Pizza", "Businesses", "Pizza Corner")));
		types.getListView().performItemClick(null, 3, 3);
		assertBusinessOpened("Pizza Corner");

		// The category row opens a BusinessList for type 1 with the category as overrideTag, which
		// narrows that list to "Pizza Corner".
		types.getListView().performItemClick(null, 1, 1);
		Intent category = Screens.nextStarted();
		assertEquals(1, category.getIntExtra("businessTypeID", 0));
		assertEquals("Pizza", category.getStringExtra("overrideTag"));
		BusinessList list = Screens.start(category);
		Screens.waitFor(() -> rows(list).equals(Arrays.asList("Pizza Corner")));

		// The stand-in answers one business a page: the next page comes as the list reaches its end.
		search(types, "or");
		// Each poll measures and lays out the list at a fixed 480 by 800 so its rows are laid out
		// and its end can be reached. The header plus two businesses means both pages arrived.
		Screens.waitFor(() -> {
			types.getListView().measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
			types.getListView().layout(0, 0, 480, 800);
			return rows(types).equals(Arrays.asList("Businesses", "Pizza Corner", "Bright Minds Tutoring"));
		});

		// Cleared before its search runs, the field brings back the types, and the search never comes.
		search(types, "piz");
		search(types, "");
		long cleared = System.currentTimeMillis();
		// Waits a fixed second after clearing, then reads the rows once. Had the "piz" search
		// still been delivered in that time, its results would show instead of the two types.
		Screens.waitFor(() -> System.currentTimeMillis() - cleared > 1000);
		assertEquals(Arrays.asList("Restaurants", "Tutoring"), rows(types));
	}

	@Test public void aTypesBusinessesAreFilteredByTagAndSearchedByNameOrTag() throws Exception {
		// Opened directly with type 1 and its title, without going through BusinessTypes.
		Intent restaurants = new Intent(RuntimeEnvironment.getApplication(), BusinessList.class)
				.putExtra("businessTypeID", 1).putExtra("title", "Restaurants");
		BusinessList list = Screens.start(restaurants);
		Screens.waitFor(() -> rows(list).size() == 2 && item(list, R.id.menu_switch).isVisible());
		// The switch action shows an AlertDialog of choices. Item 3 narrows the list to one tag,
		// whose name then joins the title as "Restaurants - Pizza".
		Screens.select(list, R.id.menu_switch);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		Screens.waitFor(() -> rows(list).equals(Arrays.asList("Pizza Corner")));
		assertEquals("Restaurants - Pizza", list.getTitle());

		// Starting the same Intent again shows only "Pizza Corner", so the chosen tag outlives the
		// first screen. The search for "FAMILY" still finds "Valley Diner", which is outside that
		// tag, matching it by tag without regard to case.
		BusinessList again = Screens.start(restaurants);
		Screens.waitFor(() -> rows(again).equals(Arrays.asList("Pizza Corner")));
		search(again, "FAMILY");
		Screens.waitFor(() -> rows(again).equals(Arrays.asList("Valley Diner")));
		search(again, "corner");
		Screens.waitFor(() -> rows(again).equals(Arrays.asList("Pizza Corner")));
	}

	private static Intent types() {
		// The title carried here is what the single-type case passes on to BusinessList.
		return new Intent(RuntimeEnvironment.getApplication(), BusinessTypes.class)
				.putExtra("title", "Local Businesses").putExtra("type", "BUSINESSES").putExtra("id", 17);
	}

	private static void assertBusinessOpened(String name) throws Exception {
		// Expects the next started screen to be OrganizationInfo, flagged as a business, whose
		// serialized Organization has the given name.
		Intent info = Screens.nextStarted();
		assertEquals(OrganizationInfo.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getBooleanExtra("isBusiness", false));
		assertEquals(name, ((Organization) info.getSerializableExtra("org")).getName());
	}

	/** The first line of each row the list shows. */
	static List<String> rows(PLListActivity a) {
		// Builds each row with getView and no recycled view, takes its first non-empty text and
		// keeps only the part before the first newline. A null adapter gives an empty list.
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = a.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(firstText(adapter.getView(i, null, a.getListView())).split("\n")[0]);
		return rows;
	}

	private static String firstText(View v) {
		// Depth-first search: a TextView gives its own text, otherwise the first child whose
		// subtree has any text is used. Any other view, or a group with no text, gives "".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (!firstText(((ViewGroup) v).getChildAt(i)).isEmpty())
				return firstText(((ViewGroup) v).getChildAt(i));
		return "";
	}

	/** The screen's action bar item. */
	static MenuItem item(Activity a, int id) throws Exception {
		// The action bar menu is read from PLActivity's action_menu field by reflection;
		// setAccessible lets getDeclaredField reach it whatever its access.
		Field menu = PLActivity.class.getDeclaredField("action_menu");
		menu.setAccessible(true);
		return ((Menu) menu.get(a)).findItem(id);
	}

	/** Opens the screen's search field and types the text into it. */
	static void search(Activity a, String text) throws Exception {
		MenuItem search = item(a, R.id.menu_search);
		// The action view is expanded before its SearchView takes the query. Passing false to
		// setQuery changes the text without submitting, so results come from the screen reacting
		// to the text change.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery(text, false);
	}
}
