/*
 * Drives the news grid, the article pager and the superintendent corner against the test server,
 * starting each screen from the intent fromHome returns for a home-screen item. firstArticle and
 * fromStream build the pager intent the way the grid or the community stream would. shown()
 * gathers the HTML loaded into every WebView on screen. articles() opens the ORMLite article table
 * so tests can plant rows or check them. Several tests change a setting or the virtual host before
 * starting a screen, and that order decides what the screen shows.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.Arrays;
import java.util.EnumSet;

import net.dorrilin.common.Screens;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** News and its articles (NewsMash, MashFragment, ArticleViewPager, ArticleFragment) and the leader's corner. */
public class NewsTest extends FromHomeTestCase {
	/**
	 * The link expected at the end of the second article's shared text.
	 */
	static final String LINK = "http://host01.staging.example/static/pages/info.html";

	@Test public void newsShowsTheSelectedFeedsAndOpensAnArticle() throws Exception {
		Activity news = Screens.start(fromHome("News"));
		GridView grid = grid(news, 2);
		assertTrue(texts(grid).containsAll(Arrays.asList("Board approves next year's calendar", "Kindergarten registration opens")));
		// Clicks position 1, the second article; the intent must carry its entry id 202, mash 1
		// and the screen's title.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		Intent open = Screens.nextStarted();
		assertEquals(ArticleViewPager.class.getName(), open.getComponent().getClassName());
		assertEquals(202, open.getIntExtra("entryID", 0));
		assertEquals(1, open.getIntExtra("mashID", 0));
		assertEquals("News", open.getStringExtra("title"));
	}

	@Test public void refreshFetchesStoredArticlesAgain() throws Exception {
		Activity news = Screens.start(fromHome("News"));
		grid(news, 2);
		Dao<Article, Integer> articles = articles();
		// Article 201 is rewritten with a wrong title and an old modified time, so Refresh has to
		// fetch it again. The server's title must return both in the table and in the grid.
		Article stale = articles.queryForId(201);
		stale.setTitle("Old title");
		stale.setModified(new DateTime(2000, 1, 1, 0, 0));
		articles.update(stale);
		assertTrue(tap(news, R.id.ab_refresh));
		Screens.waitFor(() -> "Board approves next year's calendar".equals(articles.queryForId(201).getTitle()));
		assertTrue(texts(grid(news, 2)).contains("Board approves next year's calendar"));
	}

	/**
	 * Settings opens SourceSelection limited to NEWS. Once a source is chosen, the grid reloads
	 * with a first page of 20. Selecting index 19, the last loaded item, pulls in the rest, 23 in
	 * all.
	 */
	@Test public void choosingSourcesReloadsTheGridTwentyAPage() throws Exception {
		ActivityController<NewsMash> c = Robolectric.buildActivity(NewsMash.class, fromHome("News")).setup();
		GridView grid = grid(c.get(), 2);
		assertTrue(tap(c.get(), R.id.ab_settings));
		Intent selection = Screens.nextStarted();
		assertEquals(EnumSet.of(SourceSelection.SourceType.NEWS), selection.getSerializableExtra("types"));
		// Paused and stopped as if covered by the selection screen, so that restart and resume
		// after choosing bring the new sources in.
		c.pause().stop();
		chooseSource(selection, "Maple Elementary School", "Maple Messenger");
		c.restart().resume();
		Screens.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
		grid.setSelection(19);
		Screens.waitFor(() -> grid.getAdapter().getCount() == 23);
	}

	@Test public void messagesForNoSourcesNoArticlesAndNoNetwork() throws Exception {
		Intent news = fromHome("News");
		// Each case starts a fresh activity from the same intent. An empty news_selected gives the
		// no-sources message, source 15 gives the no-articles message, and going offline gives the
		// network message.
		PLUtil.addSetting("news_selected", "");
		waitForText(Screens.start(news), "No sources selected.\n\nTap Settings to select at least one source.");
		PLUtil.addSetting("news_selected", "15"); // a page with nothing posted
		waitForText(Screens.start(news), "No articles from the selected sources in the past year.");
		offline();
		waitForText(Screens.start(news), "No network connection.\n\nPlease try again later.");
	}

	@Test public void articlesNoLongerListedAreDeleted() throws Exception {
		Intent news = fromHome("News");
		// Article 299 is planted in the table but absent from the server's list, so loading the
		// grid must delete it.
		articles().create(Article.fromJSON(new JSONObject("{feedEntryID: 299, feedID: 11, title: 'Withdrawn', dateTime: '2020-01-02 03:04:05', lastModified: '2020-01-02 03:04:05'}")));
		grid(Screens.start(news), 2);
		assertNull(articles().queryForId(299));
	}

	@Test public void articlesSwipeWithTheirCountAndShareTheirLink() throws Exception {
		Activity pager = Screens.start(firstArticle());
		// The pager's title shows position and count, "1 of 2", next to the article's title and
		// its feed and district names.
		Screens.waitFor(() -> Screens.texts(pager).containsAll(Arrays.asList("1 of 2", "Board approves next year's calendar", "District News", "Cedar Valley School District")));
		assertTrue(shown(pager).contains("School starts the day after Labor Day."));
		((ViewPager) pager.findViewById(R.id.article_pager)).setCurrentItem(1);
		waitForText(pager, "2 of 2");
		assertTrue(tap(pager, R.id.menu_share));
		// The share goes out through a chooser, so the real intent is its EXTRA_INTENT; its text
		// is the title, a newline, then the link.
		Intent share = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Kindergarten registration opens\n" + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void anArticleImageOpensInTheViewer() throws Exception {
		Activity pager = Screens.start(firstArticle());
		// A one-element array lets the lambda store the view it finds for use after the wait.
		ImageView[] image = new ImageView[1];
		Screens.waitFor(() -> (image[0] = (ImageView) pager.findViewById(R.id.image)).isShown() && image[0].getDrawable() != null);
		image[0].performClick();
		Intent view = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The image is handed to an outside viewer as a local file of any image type.
		assertEquals("file", view.getData().getScheme());
	}

	@Test public void aMissingArticleIsFetchedAndItsVideoPlays() throws Exception {
		fromHome("News");
		// Entry 722 is not stored yet, so the pager fetches it, and the next line checks that it
		// was also saved.
		Activity pager = Screens.start(fromStream(722));
		waitForText(pager, "Winter concert");
		assertEquals("Winter concert", articles().queryForId(722).getTitle());
		View play = pager.findViewById(R.id.play_video);
		play.performClick();
		// The first click asks for the YouTube app's own scheme.
		assertEquals("vnd.youtube:cvtv-concert", Screens.nextStarted().getDataString());

		// Without the YouTube app the video opens on the web
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=cvtv-concert"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, only intents that resolve can start; the web intent is the
		// only one registered, so the second click must fall back to the watch page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		play.performClick();
		assertEquals(web.getData(), Screens.nextStarted().getData());
	}

	@Test public void aPagerWithNoArticlesOpensWithoutItsMenu() throws Exception {
		// One intent has no entry id; the other names 201 before any article was stored. Neither
		// may show a count such as "1 of 0".
		Intent noEntry = new Intent(RuntimeEnvironment.getApplication(), ArticleViewPager.class).putExtra("mashID", 1);
		Intent noStoredEntries = new Intent(noEntry).putExtra("entryID", 201);
		for (Intent open : new Intent[] {noEntry, noStoredEntries}) {
			Activity pager = Screens.start(open);
			Screens.waitFor(() -> true);
			assertFalse(Screens.texts(pager).contains("1 of 0"));
		}
	}

	@Test public void anArticleGoneFromTheServerShowsAnError() throws Exception {
		fromHome("News");
		// Entry 999 is not on the server, so the pager shows an error.
		waitForText(Screens.start(fromStream(999)), "Error");
	}

	@Test public void leadersCornerShowsUpdatesAndBio() throws Exception {
		// The corner has an Updates page and a Bio page, and moving the pager to index 1 shows the
		// bio.
		ActivityController<SuperCorner> c = Robolectric.buildActivity(SuperCorner.class, fromHome("Superintendent")).setup();
		waitForText(c.get(), "A letter from the superintendent");
		assertTrue(Screens.texts(c.get()).containsAll(Arrays.asList("Updates", "Bio")));
		((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(1);
		Screens.waitFor(() -> shown(c.get()).contains("Dr. Chris Moreno"));

		// recreate rebuilds the activity as a rotation would.
		c.recreate(); // turned: the pages the fragment manager restores show the bio again
		Screens.waitFor(() -> shown(c.get()).contains("Dr. Chris Moreno"));
	}

	/**
	 * With an unreachable host the updates page shows its empty text, and opening the bio fails
	 * and sends the pager back to page 0 without closing. With super_updates off there is no
	 * updates page to return to, so a failed bio closes the screen.
	 */
	@Test public void aBioThatFailsSendsBackToUpdatesOrCloses() throws Exception {
		Intent super_ = fromHome("Superintendent");
		PLUtil.setVirtualHost("unreachable.example");
		Activity corner = Screens.start(super_);
		waitForText(corner, "There are no articles at this time.\n\nPlease try again later.");
		ViewPager pager = (ViewPager) corner.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		okError("Unable to retrieve superintendent bio.");
		assertEquals(0, pager.getCurrentItem());
		assertFalse(corner.isFinishing());

		PLUtil.addSetting("super_updates", false);
		Activity bioOnly = Screens.start(super_);
		okError("Unable to retrieve superintendent bio.");
		assertTrue(bioOnly.isFinishing());
	}

	/** The article pager as the grid's first article opens it. */
	private static Intent firstArticle() throws Exception {
		GridView grid = grid(Screens.start(fromHome("News")), 2);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		return Screens.nextStarted();
	}

	/** The article pager as the community stream opens one entry. */
	private static Intent fromStream(int entryID) {
		// topStories holds only the one entry, as the stream passes it.
		return new Intent(RuntimeEnvironment.getApplication(), ArticleViewPager.class).putExtra("mashID", 1).putExtra("entryID", entryID)
				.putIntegerArrayListExtra("topStories", Lists.newArrayList(entryID));
	}

	/** The HTML the WebViews were given. */
	private static String shown(Activity a) {
		// Concatenates the last data loaded into each WebView under the decor view; WebViews never
		// given data add nothing, and no WebViews give "".
		String html = "";
		for (WebView w : views(a.getWindow().getDecorView(), WebView.class))
			if (shadowOf(w).getLastLoadDataWithBaseURL() != null)
				html += shadowOf(w).getLastLoadDataWithBaseURL().data;
		return html;
	}

	private static Dao<Article, Integer> articles() throws Exception {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Data.class).getArticles();
	}
}
