/*
 * Opens the Facebook, Twitter and YouTube screens the way the home screen does, using
 * FromHomeTestCase's helpers. It checks which page or channel each one shows or opens, and that
 * the settings action opens WebViewSelector with the right type and title. A choice made there
 * must persist. Picker results are handed back with receiveResult, because Robolectric does not
 * deliver activity results by itself.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import net.dorrilin.common.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Facebook, Twitter and YouTube buttons (SocialMedia) and the pages to choose among (WebViewSelector). */
public class SocialMediaTest extends FromHomeTestCase {

	@Test public void facebookShowsTheDistrictPageThenAnotherChosen() throws Exception {
		Activity facebook = Screens.start(fromHome("Facebook"));
		assertEquals("https://www.facebook.com/cedarvalleyschools", page(facebook));
		assertTrue(tap(facebook, R.id.ab_settings));
		Intent pick = Screens.nextStarted();
		assertEquals("facebook", pick.getStringExtra("type"));
		assertEquals("Facebook Pages", pick.getStringExtra("title"));
		WebViewSelector selector = Screens.start(pick);
		ListView list = selector.getListView();
		// recently viewed first, then every page by organization
		Screens.waitFor(() -> rows(list).size() > 2);
		assertEquals(Arrays.asList(-1L, 15L), rows(list).subList(0, 2));
		assertTrue(rows(list).containsAll(Arrays.asList(15L, 16L)));
		// Tapping page 16 and returning its result switches the page, and a fresh start shows the
		// same page, so the choice is saved.
		tapRow(list, 16);
		shadowOf(facebook).receiveResult(pick, shadowOf(selector).getResultCode(), null);
		assertEquals("https://www.facebook.com/cvhscougars", page(facebook));
		assertEquals("https://www.facebook.com/cvhscougars", page(Screens.start(fromHome("Facebook"))));
	}

	@Test public void twitterShowsItsOnlyFeedWithNothingToChange() throws Exception {
		Activity twitter = Screens.start(fromHome("Twitter"));
		assertEquals("https://twitter.com/cedarvalleysd", page(twitter));
		// Twitter has a single feed, so tapping the settings action is expected to do nothing.
		assertFalse(tap(twitter, R.id.ab_settings));
	}

	@Test public void youTubeOpensTheDistrictChannel() throws Exception {
		Intent intent = fromHome("YouTube");
		// With one channel, the screen forwards a VIEW intent for it and finishes at once.
		Activity youTube = Screens.start(intent);
		Intent view = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.youtube.com/user/cedarvalleysd", view.getDataString());
		assertTrue(youTube.isFinishing());

		PLUtil.addSetting("youtube_selected", 99); // a channel chosen before that is gone
		assertTrue(Screens.start(intent).isFinishing());
		// Every started activity is drained, and none may carry an action, so a saved channel that
		// no longer exists opens nothing to view.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertNull(next.getAction());
	}

	@Test public void severalYouTubeChannelsAreListedToOpenOne() throws Exception {
		Intent intent = fromHome("YouTube");
		// With youtube_multiple set, the screen starts the channel picker instead of viewing a
		// channel.
		PLUtil.addSetting("youtube_multiple", true);
		Activity youTube = Screens.start(intent);
		Intent pick = Screens.nextStarted();
		assertEquals(WebViewSelector.class.getName(), pick.getComponent().getClassName());
		assertEquals("YouTube Channels", pick.getStringExtra("title"));
		assertTrue(youTube.isFinishing());
		ListView list = ((WebViewSelector) Screens.start(pick)).getListView();
		Screens.waitFor(() -> rows(list).contains(18L));
		tapRow(list, 18);
		assertEquals("https://www.youtube.com/user/cedarvalleysd", Screens.nextStarted().getDataString());
	}

	@Test public void offlineAnErrorCloses() throws Exception {
		Intent intent = fromHome("Facebook");
		offline();
		Activity facebook = Screens.start(intent);
		// With no network, the error message must appear, and the screen finishes once it is
		// acknowledged.
		okError("Unable to load Facebook. Check your network connection.");
		assertTrue(facebook.isFinishing());
	}
}
