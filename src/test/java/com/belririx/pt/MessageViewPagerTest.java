/*
 * Exercises reading inbox messages in MessageViewPager after logging in as a parent and opening
 * the Inbox. open() clicks a row and starts the activity the inbox launched for a result. It keeps
 * that launch in `opened` so a test can start the viewer again or hand its result back to the
 * inbox. page() reaches the current page's fragment view through the pager adapter.
 * playableAudio() registers media that MediaPlayer can prepare and records every player created,
 * so audio tests can follow the player's state.
 */
package com.belririx.pt;

import static com.belririx.pt.InboxTest.column;
import static com.belririx.pt.InboxTest.select;
import static com.belririx.pt.InboxTest.serverMessage;
import static com.belririx.pt.InboxTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLCallback;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Reading inbox messages (MessageViewPager) as a parent opens them from the inbox. */
public class MessageViewPagerTest extends ServerTestCase {
	private Inbox inbox;
	/**
	 * The launch the inbox made for the last opened row; reused to restart the viewer and as the
	 * request when delivering the viewer's result back.
	 */
	private IntentForResult opened;

	@Before public void openInbox() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
		inbox = InboxTest.openInbox();
	}

	private MessageViewPager open(String subject) throws Exception {
		ListView list = inbox.getListView();
		// Clicks by the position InboxTest.row finds for the subject, with no row view and id 0.
		list.performItemClick(null, InboxTest.row(list, subject), 0);
		// The viewer is started for a result, so it is read from the inbox's recorded launches and
		// only then run through Screens.start.
		opened = shadowOf(inbox).getNextStartedActivityForResult();
		return Screens.start(opened.intent);
	}

	/** The view of the message on screen. */
	private static View page(MessageViewPager viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.article_pager);
		// Asks the adapter for the item at the pager's current position and reads that fragment's
		// view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** A voice recording that MediaPlayer can prepare, and the players made. */
	static List<ShadowMediaPlayer> playableAudio() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created from here on has its shadow appended, so a test can count
		// players and check their state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every file-descriptor source maps to one key, which the next line registers with a 1000
		// ms duration; that duration is what the row shows as "Audio (0:01)".
		DataSource.setFileDescriptorTransform((fd, offset) -> "downloaded audio");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("downloaded audio"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return players;
	}

	/**
	 * The second of four messages is opened, so its read flag is set locally at once and "new"
	 * clears on the server later. Next then goes 2, 3, 4 and wraps to 1, and Previous from 1 wraps
	 * back to 4.
	 */
	@Test public void marksReadWhenViewedAndPagesAround() throws Exception {
		final MessageViewPager viewer = open("Sam's science project");
		assertEquals("2 of 4", viewer.getTitle().toString());
		assertEquals("1", column("SELECT read FROM InboxMessage WHERE _id = 63"));
		Screens.waitFor(() -> serverMessage(63).optInt("new") == 0);

		select(viewer, R.id.ab_next);
		assertEquals("3 of 4", viewer.getTitle().toString());
		assertEquals("1", column("SELECT read FROM InboxMessage WHERE _id = 62"));
		select(viewer, R.id.ab_next);
		select(viewer, R.id.ab_next);
		assertEquals("1 of 4", viewer.getTitle().toString());
		select(viewer, R.id.ab_previous);
		assertEquals("4 of 4", viewer.getTitle().toString());
		Screens.waitFor(() -> texts(page(viewer)).contains("Field trip permission"));
	}

	@Test public void fetchesAMissingBodyOrSaysItCannot() throws Exception {
		// Message 64 came without its plain text and is below the fold, so it is still missing.
		assertEquals("", column("SELECT plainText FROM InboxMessage WHERE _id = 64"));
		// With this virtual host the body fetch fails and the viewer shows its error. The same
		// intent started after switching hosts loads the body into the WebView and stores its
		// plain text.
		PLUtil.setVirtualHost("host09.staging.example");
		final MessageViewPager failed = open("Field trip permission");
		Screens.waitFor(() -> Screens.texts(failed).contains("Unable to load this message."));

		PLUtil.setVirtualHost("host01.staging.example");
		final MessageViewPager viewer = Screens.start(opened.intent);
		Screens.waitFor(() -> texts(page(viewer)).contains("Field trip permission"));
		assertTrue(texts(page(viewer)).contains("Audio (0:01)"));
		WebView body = (WebView) page(viewer).findViewById(R.id.browser);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("museum trip"));
		assertEquals("Please sign the permission form for the museum trip.", column("SELECT plainText FROM InboxMessage WHERE _id = 64"));
	}

	/**
	 * Trash plus confirm finishes the viewer, sets deleted on message 63 locally and removes it
	 * from the server.
	 */
	@Test public void deletesTheMessageHereAndOnTheServer() throws Exception {
		MessageViewPager viewer = open("Sam's science project");
		select(viewer, R.id.ab_trash);
		InboxTest.confirm();
		assertTrue(viewer.isFinishing());
		assertEquals("1", column("SELECT deleted FROM InboxMessage WHERE _id = 63"));
		Screens.waitFor(() -> serverMessage(63) == null);

		// Hands the viewer's result intent to the inbox as a return from the viewer would, after
		// which row() finds no such subject and gives -1.
		shadowOf(inbox).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		assertEquals(-1, InboxTest.row(inbox.getListView(), "Sam's science project"));
	}

	@Test public void playsTheVoiceRecordingOrSaysItCannot() throws Exception {
		// Must run before the click so that the player the click makes is recorded.
		final List<ShadowMediaPlayer> players = playableAudio();
		View audio = page(open("Snow day tomorrow")).findViewById(R.id.message_audio_row);
		assertTrue(texts(audio).contains("Audio (0:01)"));
		audio.performClick();
		// Download and prepare are asynchronous, so this waits for exactly one player that has
		// reached STARTED.
		Screens.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		Dialog player = ShadowDialog.getLatestDialog();
		assertTrue(texts(player.getWindow().getDecorView()).contains("0:01"));
		// Pressing the dialog's button releases the player, which moves it to END, and closes the
		// dialog.
		InboxTest.confirm(); // Cancel
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(player.isShowing());

		// Backing out of the download tells the caller it did not play.
		final List<Boolean> played = new ArrayList<Boolean>();
		// Calls the download directly for message 61 so the callback's result can be seen;
		// cancelling its dialog must report false.
		PLUtil.downloadAndPlayAudio(inbox, 61, new PLCallback<Boolean, Void>() {
			@Override public void onPostExecute(Boolean result) {
				played.add(result);
			}
		});
		ShadowDialog.getLatestDialog().cancel();
		Screens.waitFor(() -> played.equals(Arrays.asList(false)));

		// With the failing host the download error shows and no second player is made.
		PLUtil.setVirtualHost("host09.staging.example");
		audio.performClick();
		Screens.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The audio could not be downloaded."));
		assertEquals(1, players.size());
	}
}
