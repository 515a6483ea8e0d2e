/*
 * Starts Sports the way the home screen does and checks its news, scores and sites tabs. It then
 * checks that choosing sports sources reloads the news and that SportsPageSelector picks a scores
 * page in two levels, organization then page. Refresh, fragments kept over a recreate, and the
 * error when no tab remains are covered too. LINK is the page the scores and sites tabs load here,
 * and a picked page adds a query to it.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Arrays;
import java.util.EnumSet;

import net.dorrilin.common.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sports: its news, scores and sites tabs, and the pickers of sources and pages (Sports, SportsPageSelector). */
public class SportsTest extends FromHomeTestCase {
	static final String LINK = "http://host01.staging.example/static/pages/info.html";

	@Test public void sportsShowsNewsScoresAndSitesTabs() throws Exception {
		Sports sports = Screens.start(fromHome("Sports"));
		ActionBar bar = sports.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertTrue(Screens.texts(sports).containsAll(Arrays.asList("News", "Scores", "Sites")));
		// With no sports sources chosen, the news tab shows this prompt.
		waitForText(sports, "No sources selected.\n\nTap Settings to select at least one source.");
		bar.selectTab(bar.getTabAt(1));
		Screens.waitFor(() -> LINK.equals(page(sports)));
		bar.selectTab(bar.getTabAt(2));
		Screens.waitFor(() -> LINK.equals(page(sports)));
	}

	@Test public void choosingSportsSourcesReloadsTheNews() throws Exception {
		// A controller is used so the screen can be stopped while sources are chosen and restarted
		// afterwards, which is when the news reloads.
		ActivityController<Sports> c = Robolectric.buildActivity(Sports.class, fromHome("Sports")).setup();
		waitForText(c.get(), "No sources selected.\n\nTap Settings to select at least one source.");
		assertTrue(tap(c.get(), R.id.ab_settings));
		Intent selection = Screens.nextStarted();
		// The settings action on the news tab offers only SPORTS sources.
		assertEquals(EnumSet.of(SourceSelection.SourceType.SPORTS), selection.getSerializableExtra("types"));
		c.pause().stop();
		chooseSource(selection, "Cedar Valley High School", "Cougar Athletics");
		c.restart().resume();
		assertTrue(texts(grid(c.get(), 2)).contains("Cougars win the conference title"));
	}

	@Test public void anotherScoresPageIsChosenFromAnOrganizationsLinks() throws Exception {
		Sports sports = Screens.start(fromHome("Sports"));
		sports.getSupportActionBar().selectTab(sports.getSupportActionBar().getTabAt(1));
		assertTrue(tap(sports, R.id.ab_settings));
		Intent pick = Screens.nextStarted();
		assertEquals("SPORTSCORE", pick.getStringExtra("type"));
		SportsPageSelector selector = Screens.start(pick);
		ListView list = selector.getListView();
		// the page viewed (the district's default) first, then the organizations with scores pages
		Screens.waitFor(() -> rows(list).size() > 2);
		assertEquals(Arrays.asList(-1L, 51L), rows(list).subList(0, 2));
		assertTrue(rows(list).containsAll(Arrays.asList(2L, 3L, 4L)));
		// Tapping organization 4 lists its one page, 71, and back returns to the organizations
		// rather than closing the picker.
		tapRow(list, 4);
		Screens.waitFor(() -> rows(list).equals(Arrays.asList(71L)));
		selector.onBackPressed(); // back to the organizations
		assertTrue(rows(list).contains(4L));
		tapRow(list, 4);
		Screens.waitFor(() -> rows(list).equals(Arrays.asList(71L)));
		// Picking a page finishes the picker; its result is handed back by hand and gives LINK
		// with "?maple", and 71 is saved as sports_scores_selected.
		tapRow(list, 71);
		assertTrue(selector.isFinishing());
		shadowOf(sports).receiveResult(pick, shadowOf(selector).getResultCode(), null);
		assertEquals(LINK + "?maple", page(sports));
		assertEquals(71, (int) PLUtil.getSetting("sports_scores_selected", -1));

		ListView again = ((SportsPageSelector) Screens.start(pick)).getListView();
		Screens.waitFor(() -> rows(again).size() > 3);
		// On reopening, the saved page 71 comes right after the -1 row and ahead of the default
		// 51.
		assertEquals(Arrays.asList(-1L, 71L, 51L), rows(again).subList(0, 3));
	}

	@Test public void aPickerWhoseOrganizationsCanNotBeFetchedListsNone() throws Exception {
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), SportsPageSelector.class).putExtra("type", "SPORTSCORE");
		PLUtil.setVirtualHost("unreachable.example");
		ListView list = ((SportsPageSelector) Screens.start(pick)).getListView();
		// When the organizations cannot be fetched, an empty adapter is still set, rather than
		// none.
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test public void refreshReloadsTheShownPage() throws Exception {
		Sports sports = Screens.start(fromHome("Sports"));
		sports.getSupportActionBar().selectTab(sports.getSupportActionBar().getTabAt(1));
		Screens.waitFor(() -> LINK.equals(page(sports)));
		assertTrue(tap(sports, R.id.ab_refresh));
		int reloads = 0;
		// Reloads are summed over every WebView in the window, so exactly one must have been
		// reloaded, whichever tab owns it.
		for (WebView w : views(sports.getWindow().getDecorView(), WebView.class))
			reloads += shadowOf(w).getReloadInvocations();
		assertEquals(1, reloads);
	}

	@Test public void aSourcesChangeWithoutTheNewsTabAndATurnKeepOnePageEach() throws Exception {
		Intent intent = fromHome("Sports");
		// With sports_updates off there is no news tab, so only the scores and sites fragments can
		// exist.
		PLUtil.addSetting("sports_updates", false);
		ActivityController<Sports> c = Robolectric.buildActivity(Sports.class, intent).setup();
		PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
		// This lets the broadcast be handled before the pause and the recreate.
		Screens.waitFor(() -> true);
		c.pause().resume();
		c.recreate();
		assertEquals(2, c.get().getSupportFragmentManager().getFragments().size());
		Screens.waitFor(() -> LINK.equals(page(c.get())));
	}

	@Test public void withoutAnyTabAnErrorCloses() throws Exception {
		Intent intent = fromHome("Sports");
		// Turning updates off and clearing both page selections leaves no tab, so the screen shows
		// an error and finishes.
		PLUtil.addSetting("sports_updates", false);
		PLUtil.deleteSetting("sports_scores_selected");
		PLUtil.deleteSetting("sports_sites_selected");
		Sports sports = Screens.start(intent);
		okError("An error has occurred. Please try again later.");
		assertTrue(sports.isFinishing());
	}
}
