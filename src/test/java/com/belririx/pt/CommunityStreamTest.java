/*
 * Tests CommunityStream, the list of cards built from the sources a user follows. Setup stores
 * every organization and the followed news, calendar, media and inbox sources as settings. open
 * starts the screen through an ActivityController and waits for a status card, which only the
 * server's answer brings. Cards are found by the prefix of their StreamItem id, rendered with the
 * adapter's getView, and tapped by clicking a view inside them; the Intent started is then read
 * from the application's shadow. Keeping the controller lets tests pause, resume and destroy the
 * screen to check reloads on return and that a closed stream stops listening.
 */
package com.belririx.pt;

import static com.belririx.pt.InboxTest.column;
import static com.belririx.pt.InboxTest.opens;
import static com.belririx.pt.InboxTest.select;
import static com.belririx.pt.InboxTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.util.SparseArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The community stream (HomeScreen's STREAM button) of the followed sources on the server stand-in. */
public class CommunityStreamTest extends ServerTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open, together with stream and list, so tests can drive the screen's lifecycle.
	 */
	private ActivityController<CommunityStream> controller;
	private CommunityStream stream;
	private ListView list;

	/** What a new user has after the setup wizard: the schools, and the sources followed. */
	@Before public void follow() {
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(app, Data.class));
		PLUtil.addSetting("publicInfoEnabled", true);
		// Source selections are stored as comma-separated ids, one setting per kind of source.
		PLUtil.addSetting("news_selected", "11,12,18");
		PLUtil.addSetting("calendars_selected_native", "21,22");
		PLUtil.addSetting("media_sources_selected", "31");
		PLUtil.addSetting("inbox_following", "1,2");
	}

	/** Opens the stream as HomeScreen's button does, once the server's answer is in. */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(CommunityStream.class, new Intent(app, CommunityStream.class).putExtra("title", "Stream")).setup();
		stream = controller.get();
		list = (ListView) stream.findViewById(R.id.stream_list_view);
		// A status card comes only from the server, so once one exists the answer has arrived.
		Screens.waitFor(() -> card("status") >= 0);
	}

	private StreamItem item(int position) {
		return (StreamItem) list.getAdapter().getItem(position);
	}

	/**
	 * Returns the first position whose id starts with the prefix, or -1. For example, "status"
	 * matches any status card and "alerts" any alert, while "messages - 63" picks one message.
	 */
	private int card(String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (item(i).getId().startsWith(id))
				return i;
		return -1;
	}

	private Intent tap(String card, int view) {
		// Renders the card afresh, clicks the given view inside it, and returns the next Intent
		// the application started, or null if none.
		list.getAdapter().getView(card(card), null, list).findViewById(view).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	private static ResolveInfo viewer() {
		// Describes a viewer activity that is registered later so the package manager reports an
		// app able to open the video's site link.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "example.viewer";
		info.activityInfo.name = "example.viewer.View";
		return info;
	}

	@Test public void showsEveryKindOfCardLoggedInAndThePublicOnesLoggedOut() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
		open();
		// Collects each card's type and rendered text. Every StreamItem.Type must appear at least
		// once, and the first card must be the organization status.
		EnumSet<StreamItem.Type> types = EnumSet.noneOf(StreamItem.Type.class);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			types.add(item(i).getType());
			shown.append(texts(list.getAdapter().getView(i, null, list)));
		}
		assertEquals(EnumSet.allOf(StreamItem.Type.class), types);
		assertEquals(StreamItem.Type.ORG_STATUS, item(0).getType());
		for (String text : asList("Late Start", "Board approves next year's calendar", "Friday's pep rally.", "Board of Education meeting",
				"Sam's science project", "Audio (0:01)", "Lab report 3", "Biology"))
			assertTrue(text, shown.toString().contains(text));
		assertEquals(-1, card("alerts - 76")); // a lunch balance stays in the inbox: the stream knows academic alerts only
		final int count = list.getAdapter().getCount();
		// The cards are also saved: the StreamItem row count is polled until it matches the number
		// shown.
		Screens.waitFor(() -> column("SELECT COUNT(*) FROM StreamItem").equals(String.valueOf(count)));
		assertEquals("0", column("SELECT read FROM InboxMessage WHERE _id = 63")); // unread, as the inbox keeps it

		// Logged out, a refresh keeps only the public cards.
		PLUtil.setMyAccountID(0);
		PLUtil.deleteSetting("auth_token");
		select(stream, R.id.ab_refresh);
		Screens.waitFor(() -> card("alerts") == -1 && card("messages - 63") == -1);
		assertTrue(card("messages - 61") >= 0 && card("feedEntries - 201") >= 0);
	}

	@Test public void offlineAfterARestartKeepsTheCardsItHas() throws Exception {
		open();
		Field calendars = StreamItem.class.getDeclaredField("cachedCalendars"); // gone after a restart
		calendars.setAccessible(true);
		((SparseArray<?>) calendars.get(null)).clear();
		PLUtil.setVirtualHost("host09.staging.example");
		select(stream, R.id.ab_refresh);
		// Without the server the status card goes, while the stored calendar event and message
		// cards stay.
		Screens.waitFor(() -> card("status") == -1);
		assertTrue(card("calendarEvents - 21-1") >= 0 && card("messages - 61") >= 0);
		// The kept cards are saved again, without the statuses that only the server gives.
		Screens.waitFor(() -> column("SELECT COUNT(*) FROM StreamItem WHERE \"group\" = 'status'").equals("0"));
	}

	@Test public void choosingWhatToFollowRefreshesOnReturn() throws Exception {
		// Feed 18 is left out at first, so its entry 207 is not shown.
		PLUtil.addSetting("news_selected", "11,12");
		open();
		assertEquals(-1, card("feedEntries - 207"));
		select(stream, R.id.ab_settings);
		// The settings screen is told it was opened from the stream.
		assertTrue(opens(SourceSelection.class, shadowOf(app).getNextStartedActivity()).getBooleanExtra("forStream", false));

		// SourceSelection saves the choice so; back on the stream, the YouTube channel shows.
		controller.pause();
		// The task runs asynchronously. The flag set in onPostExecute is polled so the stream
		// resumes only after the choice is saved.
		final boolean[] saved = {false};
		new PLUtil.SelectOrgsSourcesTask(Collections.singletonMap(SourceSelection.SourceType.NEWS, asList(11, 12, 18)), new PLCallback<Void, Void>() {
			@Override public void onPostExecute(Void result) {
				saved[0] = true;
			}
		}).execute();
		Screens.waitFor(() -> saved[0]);
		// On resume the stream notices the new choice and reloads, bringing in entry 207.
		controller.resume();
		Screens.waitFor(() -> card("feedEntries - 207") >= 0);

		// Closed, the stream no longer hears of changes.
		controller.pause().stop().destroy();
		// The stream is marked freshly updated before the news broadcast. The empty wait lets
		// queued work run, and STREAM must then still not be stale, showing the destroyed screen
		// reacted to nothing.
		PLUtil.setUpdatedTime(PLUtil.Resource.STREAM);
		PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
		Screens.waitFor(() -> true);
		assertFalse(PLUtil.isResourceStale(PLUtil.Resource.STREAM));
	}

	@Test public void opensEachKindOfCard() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
		open();
		// opens checks the started screen's class and returns its Intent, whose extras are then
		// checked for each kind of card.
		Intent article = opens(ArticleViewPager.class, tap("feedEntries - 201", R.id.stream_post_title));
		assertEquals(asList(201), article.getIntegerArrayListExtra("topStories"));
		Intent assignment = opens(AccountAssignment.class, tap("alerts - 71", R.id.stream_alert_title));
		assertEquals(71, new JSONObject(assignment.getStringExtra("assignment")).getInt("id"));
		assertEquals(102, opens(AccountClass.class, tap("alerts - 73", R.id.stream_alert_body)).getIntExtra("accountID", 0));
		assertEquals("21-1", opens(CalendarEventDetail.class, tap("calendarEvents - 21-1", R.id.stream_calendar_detail_view)).getStringExtra("eventID"));
		// The status card opens organization 2's info page, with directory 1.
		Intent school = opens(OrganizationInfo.class, tap("status", R.id.stream_org_status_rect));
		assertEquals(2, (int) ((Organization) school.getSerializableExtra("org")).getId());
		assertEquals(1, school.getIntExtra("directoryID", 0));

		// A message deleted in the viewer leaves the stream.
		Screens.waitFor(() -> column("SELECT COUNT(*) FROM InboxMessage").equals("4"));
		// The message opens for a result. After trashing and confirming, the viewer's result
		// Intent is fed back, and the stream removes the card.
		tap("messages - 63", R.id.stream_message_subject);
		IntentForResult message = shadowOf(stream).getNextStartedActivityForResult();
		assertEquals(63, message.intent.getIntExtra("id", 0));
		MessageViewPager viewer = Screens.start(message.intent);
		select(viewer, R.id.ab_trash);
		InboxTest.confirm();
		shadowOf(stream).receiveResult(message.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		assertEquals(-1, card("messages - 63"));
	}

	@Test public void cardActionsSharePlayAndViewImages() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
		open();
		// Sharing needs the card's feed entry to be loaded, so the test waits for it. The share
		// Intent arrives wrapped in EXTRA_INTENT.
		Screens.waitFor(() -> item(card("feedEntries - 201")).getFeedEntry() != null);
		Intent share = tap("feedEntries - 201", R.id.social_share_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Board approves next year's calendar\n"));
		share = tap("media - 41", R.id.social_share_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://host01.staging.example/static/pages/info.html", share.getStringExtra(Intent.EXTRA_TEXT));
		// The alert's action button starts a mailto Intent to the alert's contact.
		assertEquals(Uri.parse("mailto:mlee@cedarvalley.example"), tap("alerts - 71", R.id.stream_alert_action_button).getData());
		// Adding the event to the device calendar uses an ACTION_EDIT Intent that carries the
		// event title.
		Intent add = tap("calendarEvents - 21-1", R.id.stream_calendar_add_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT, add.getAction());
		assertEquals("Board of Education meeting", add.getStringExtra(CalendarContract.Events.TITLE));

		// The card's picture opens in an image viewer once it is downloaded.
		Screens.waitFor(() -> PLUtil.getCachedFile("/static/images/photo.png").exists());
		assertEquals("image/*", tap("feedEntries - 201", R.id.stream_post_image).getType());

		// A video plays in the YouTube app, or else on the YouTube site.
		assertEquals(Uri.parse("vnd.youtube:cvtv-concert"), tap("feedEntries - 207", R.id.stream_play_video).getData());
		// With checkActivities on, only Intents with a registered resolver can start. The site
		// link has one and the app link does not, so the tap falls back to the site address.
		Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=cvtv-concert"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(site, viewer());
		shadowOf(app).checkActivities(true);
		assertEquals(site.getData(), tap("feedEntries - 207", R.id.stream_play_video).getData());
	}

	@Test public void playsAMessagesRecording() throws Exception {
		final List<ShadowMediaPlayer> players = MessageViewPagerTest.playableAudio();
		open();
		tap("messages - 61", R.id.stream_message_audio_row);
		// Tapping the audio row starts exactly one player. The confirm presses Cancel, which ends
		// that player.
		Screens.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		InboxTest.confirm(); // Cancel
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test public void opensAttachmentsByType() throws Exception {
		InboxTest.logInFollowing("staff1", "staff-pass");
		open();
		// The attachment list sits inside the message card's view. Positions 0, 1 and 2 are an
		// image, a PDF and a file no app opens.
		ListView attachments = (ListView) list.getAdapter().getView(card("messages - 66"), null, list).findViewById(R.id.stream_message_attachments);

		attachments.performItemClick(null, 0, 0);
		Intent image = Screens.nextStarted();
		assertEquals("image/png", image.getType());
		// The image opens from its cached download with the image/png type.
		assertEquals(Uri.fromFile(PLUtil.getCachedFile("/static/images/photo.png")), image.getData());

		// Without a PDF viewer the document opens in the app's web view.
		attachments.performItemClick(null, 1, 0);
		// The web view receives the document's server path as url.
		assertEquals("/static/docs/handbook.pdf", opens(CustomLink.class, Screens.nextStarted()).getStringExtra("url"));

		// A file no app opens: the user is offered its address.
		shadowOf(app).checkActivities(true);
		// With checkActivities on and nothing registered, the start fails and a "Could not open
		// file" dialog appears.
		attachments.performItemClick(null, 2, 0);
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Could not open file"));
		// Turned off again before confirming, so the Intent for the file's address is recorded
		// instead of failing.
		shadowOf(app).checkActivities(false);
		InboxTest.confirm();
		assertEquals(Uri.parse("/static/pages/info.html"), shadowOf(app).getNextStartedActivity().getData());
	}
}
