/*
 * Tests the calendar tracks list and one track's events screen. The first test loads the home data
 * and organizations with newUser, goes from the list to the Family Events track and then to an
 * event's detail. The second test, without that data, checks the empty message and the error
 * dialog shown for a track the server does not know.
 */
package com.belririx.pt;

import static com.belririx.pt.CalendarTest.click;
import static com.belririx.pt.CalendarTest.dialog;
import static com.belririx.pt.CalendarTest.newUser;
import static com.belririx.pt.CalendarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.junit.Test;

/** Calendar tracks (CalendarTracks) and a track's events (CalendarTracksEvents). */
public class CalendarTracksTest extends ServerTestCase {

	@Test public void tracksListTheirEventsAndOpenOne() throws Exception {
		newUser();
		CalendarTracks tracks = Screens.start(new Intent(PLApplication.getContext(), CalendarTracks.class).putExtra("title", "Event Tracks"));
		// Each track row shows its name and its event count, so "2 events" comes from a track row.
		assertTrue(Screens.texts(tracks).containsAll(Arrays.asList("Family Events", "2 events", "Athletics")));
		click(tracks.getListView(), "Family Events");
		Intent track = Screens.nextStarted();
		// Tapping Family Events passes trackID 1 to the events screen.
		assertEquals(1, track.getIntExtra("trackID", 0));

		CalendarTracksEvents events = Screens.start(track);
		waitForText(events, "Board of Education meeting");
		assertTrue(Screens.texts(events).containsAll(Arrays.asList("Family Events", "Science fair")));
		// Only this track's events are listed, so another track's game is absent.
		assertFalse(Screens.texts(events).contains("Homecoming game"));
		click(events.getListView(), "Science fair");
		Intent detail = Screens.nextStarted();
		assertEquals(CalendarEventDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("22-1", detail.getStringExtra("eventID"));
	}

	@Test public void noTracksAndAnUnknownTrackSayWhy() throws Exception {
		// Without newUser no tracks are stored, so the empty message is already on screen when the
		// screen starts and no polling is needed.
		assertTrue(Screens.texts(Screens.start(CalendarTracks.class)).contains("No calendar tracks found."));
		Screens.start(new Intent(PLApplication.getContext(), CalendarTracksEvents.class).putExtra("trackID", 9));
		// Track 9 is unknown, so the failure appears as a dialog, whose text dialog() returns once
		// it shows.
		Screens.waitFor(() -> dialog().contains("An error occurred. Please try again."));
	}
}
