/*
 * Robolectric tests of the Media photo list and grid and of MediaFullScreen. Each screen starts
 * from the intent that fromHome gives for Photos. The media_sources_selected and media_grid_view
 * settings and the virtual host decide what the screen loads and how it shows it. Waiting for the
 * PLAYGROUND text serves as the sign that the first photos have loaded.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import net.dorrilin.common.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Community photos (Media) and the full screen viewer (MediaFullScreen). */
public class MediaTest extends FromHomeTestCase {
	static final String PLAYGROUND = "New playground - Maple's new playground is open.";

	@Test public void photosOfTheSelectedSourcesAreListed() throws Exception {
		Activity media = Screens.start(fromHome("Photos"));
		waitForText(media, PLAYGROUND);
		assertTrue(Screens.texts(media).containsAll(Arrays.asList("District Photos", "Cedar Valley School District")));
	}

	@Test public void photosComeFiftyAPage() throws Exception {
		Intent media = fromHome("Photos");
		// Written after the intent is built but before the screen starts, so the screen reads it
		// when it loads.
		PLUtil.addSetting("media_sources_selected", "71"); // a source with 51 photos
		ListView list = (ListView) Screens.start(media).findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter().getCount() == 50);
		// Selecting position 49, the last of the first 50, loads the next page, whose single photo
		// brings the count to 51.
		list.setSelection(49);
		Screens.waitFor(() -> list.getAdapter().getCount() == 51);
	}

	@Test public void theGridOpensTheListAtAPhotoAndBackReturnsToIt() throws Exception {
		Media media = Screens.start(fromHome("Photos"));
		waitForText(media, PLAYGROUND);
		assertTrue(tap(media, R.id.ab_switch));
		// The switch is remembered in the media_grid_view setting.
		assertTrue(PLUtil.getSetting("media_grid_view", false));
		GridView grid = (GridView) media.findViewById(R.id.grid);
		ListView list = (ListView) media.findViewById(R.id.list);
		Screens.waitFor(() -> grid.isShown() && grid.getChildCount() > 0);
		// Tapping a grid cell shows the list; Back then returns to the grid instead of closing the
		// screen.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(list.isShown());
		media.onBackPressed();
		assertTrue(grid.isShown());
		assertFalse(media.isFinishing());
	}

	@Test public void sharingAPhotoSharesItsLink() throws Exception {
		Activity media = Screens.start(fromHome("Photos"));
		waitForText(media, PLAYGROUND);
		media.findViewById(R.id.share_image).performClick();
		// The share goes through a chooser intent, and the link is in the wrapped EXTRA_INTENT.
		Intent share = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://host01.staging.example/static/pages/info.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void aPhotoOpensInTheViewer() throws Exception {
		Activity media = Screens.start(fromHome("Photos"));
		// A one-element array lets the lambda store the view it finds, since a lambda can only use
		// effectively final locals.
		ImageView[] image = new ImageView[1];
		Screens.waitFor(() -> (image[0] = (ImageView) media.findViewById(R.id.media_image)) != null && image[0].isShown());
		image[0].performClick();
		Intent view = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
	}

	@Test public void choosingSourcesReloadsThePhotos() throws Exception {
		// An ActivityController lets the test stop the screen while sources are chosen and restart
		// it afterwards, which is when it reloads.
		ActivityController<Media> c = Robolectric.buildActivity(Media.class, fromHome("Photos")).setup();
		waitForText(c.get(), PLAYGROUND);
		assertTrue(tap(c.get(), R.id.ab_settings));
		Intent selection = Screens.nextStarted();
		assertEquals(EnumSet.of(SourceSelection.SourceType.MEDIA), selection.getSerializableExtra("types"));
		c.pause().stop();
		chooseSource(selection, "Cedar Valley High School", "CVHS Instagram");
		c.restart().resume();
		waitForText(c.get(), "Pep rally - Friday's pep rally.");
	}

	@Test public void messagesForNoSourcesNoPhotosAndNoServer() throws Exception {
		Intent media = fromHome("Photos");
		// Each Screens.start gives a new screen that reads the settings as they are at that
		// moment: first an empty selection, then a source with nothing posted, then a host that
		// can't be reached.
		PLUtil.addSetting("media_sources_selected", "");
		waitForText(Screens.start(media), "No sources selected.\n\nTap Settings to select at least one source.");
		PLUtil.addSetting("media_sources_selected", "99"); // a source with nothing posted
		waitForText(Screens.start(media), "No articles from the selected sources in the past year.");
		PLUtil.setVirtualHost("unreachable.example");
		waitForText(Screens.start(media), "Unable to retrieve media.");
	}

	@Test public void fullScreenStepsThroughThePhotosBothWays() throws Exception {
		JSONObject answer = Api.CommunityMediaGet(0, Arrays.asList(31, 32), 50);
		JSONArray ids = answer.getJSONArray("order");
		// The order ids go into an ArrayList so they travel as a serializable extra, while the
		// media map travels as JSON text.
		ArrayList<String> order = new ArrayList<String>();
		for (int i = 0; i < ids.length(); i++)
			order.add(ids.getString(i));
		MediaFullScreen viewer = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MediaFullScreen.class)
				.putExtra("index", 1).putExtra("order", order).putExtra("media", answer.getJSONObject("media").toString()));
		// The title counts from 1, so index 1 shows as 2 of 3; next wraps from 3 to 1, and
		// previous wraps from 1 back to 3.
		assertEquals("2 of 3", viewer.getTitle().toString());
		ImageView image = (ImageView) viewer.findViewById(R.id.imageview);
		Screens.waitFor(() -> image.isShown() && image.getDrawable() != null);
		assertTrue(tap(viewer, R.id.ab_next));
		assertEquals("3 of 3", viewer.getTitle().toString());
		assertTrue(tap(viewer, R.id.ab_next));
		assertEquals("1 of 3", viewer.getTitle().toString());
		assertTrue(tap(viewer, R.id.ab_previous));
		assertEquals("3 of 3", viewer.getTitle().toString());
	}
}
