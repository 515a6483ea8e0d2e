/*
 * Checks the Stream activity's card list for a logged-in parent. open() logs in, selects news,
 * calendar and media sources through settings, starts Stream, and waits until the Late Start card
 * is loaded. The card, view and tap helpers find a card by scanning each adapter row's texts,
 * build its view, click it or a child view, and return the intent the application then started,
 * which the tests pass to InboxTest.opens to check its target. Two tests first wait until the
 * StreamItem table holds one row per card, so later steps start from a fully stored stream.
 */
package com.belririx.pt;

import static com.belririx.pt.InboxTest.column;
import static com.belririx.pt.InboxTest.opens;
import static com.belririx.pt.InboxTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The older stream view (Stream), which nothing starts: started directly, logged in as a parent. */
public class StreamTest extends ServerTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	private Stream stream;
	private ListView list;

	@Before public void open() throws Exception {
		InboxTest.logInFollowing("parent1", "parent-pass");
		// The selected sources are saved as comma-separated IDs; the cards that appear come from
		// these selections.
		PLUtil.addSetting("news_selected", "11,12");
		PLUtil.addSetting("calendars_selected_native", "21");
		PLUtil.addSetting("media_sources_selected", "31");
		stream = Screens.start(new Intent(app, Stream.class));
		list = (ListView) stream.findViewById(R.id.stream_list_view);
		// Late Start is the card every test waits for, and one test expects it at position 0.
		Screens.waitFor(() -> card("Late Start") >= 0);
	}

	/**
	 * Returns the index of the first row whose texts contain the given text, or -1; getView with a
	 * null convertView builds a new view on every call.
	 */
	private int card(String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).toString().contains(text))
				return i;
		return -1;
	}

	/** The card showing the text, or its view with the id. */
	private View view(String text, int id) {
		View card = list.getAdapter().getView(card(text), null, list);
		// An id of 0 means the whole card, used where the card itself handles the click.
		return id == 0 ? card : card.findViewById(id);
	}

	private Intent tap(String text, int id) {
		view(text, id).performClick();
		// The application's shadow is asked, so activities started from any context of the app are
		// seen.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test public void showsTheCardsAndOpensThem() throws Exception {
		for (String text : asList("Board approves next year's calendar", "Friday's pep rally.", "Board of Education meeting", "Sam's science project", "Lab report 3"))
			assertTrue(text, card(text) >= 0);
		assertEquals(0, card("Late Start"));

		// The article screen gets a list of story IDs, here only the tapped post's 201.
		assertEquals(asList(201), opens(ArticleViewPager.class, tap("Board approves next year's calendar", R.id.stream_post_title)).getIntegerArrayListExtra("topStories"));
		assertTrue(opens(AccountAssignment.class, tap("Lab report 3", 0)).getStringExtra("assignment").contains("\"id\":71"));
		assertEquals("21-1", opens(CalendarEventDetail.class, tap("Board of Education meeting", R.id.stream_calendar_detail_view)).getStringExtra("eventID"));
		assertEquals(1, opens(OrganizationInfo.class, tap("Late Start", 0)).getIntExtra("directoryID", 0));
		view("Sam's science project", R.id.stream_message_body).performClick();
		// The message card starts its screen for a result, so the intent is read from the
		// activity's shadow, and its request code is checked too.
		IntentForResult message = shadowOf(stream).getNextStartedActivityForResult();
		assertEquals(63, opens(MessageViewPager.class, message.intent).getIntExtra("id", 0));
		assertEquals(Stream.REQUEST_INBOX_MESSAGE, message.requestCode);
	}

	@Test public void sharesPostsAndOpensTheirPictures() throws Exception {
		final int cards = list.getAdapter().getCount();
		// Waits until the database has as many StreamItem rows as the list has cards, so storing
		// has finished before sharing and refreshing.
		Screens.waitFor(() -> column("SELECT COUNT(*) FROM StreamItem").equals(String.valueOf(cards)));
		// The share button starts a chooser; the share intent itself is wrapped inside it as
		// EXTRA_INTENT.
		Intent share = tap("Board approves next year's calendar", R.id.social_share_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Board approves next year's calendar\n"));

		// The picture opens in an image viewer once it is downloaded; after a refresh, from memory, all the same.
		assertEquals("image/*", openPicture().getType());
		// The item object is kept so a different object at the same card later shows the list was
		// rebuilt by the refresh.
		Object before = list.getAdapter().getItem(card("Board approves next year's calendar"));
		Screens.select(stream, R.id.ab_refresh);
		Screens.waitFor(() -> card("Board approves next year's calendar") >= 0 && list.getAdapter().getItem(card("Board approves next year's calendar")) != before);
		assertEquals("image/*", openPicture().getType());
	}

	@Test public void aRefreshChangesTheListOnlyOnTheUIThread() throws Exception {
		final int cards = list.getAdapter().getCount();
		Screens.waitFor(() -> column("SELECT COUNT(*) FROM StreamItem").equals(String.valueOf(cards)));
		// With an unreachable host the refresh cannot load anything new, so the list should end up
		// as before.
		PLUtil.setVirtualHost("unreachable.example");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the whole load, before the UI thread hears of it
		Screens.select(stream, R.id.ab_refresh);
		// Restoring the executor lets later tasks run in the usual way again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Right after the whole load ran, the count is unchanged, since the adapter may only be
		// changed later on the UI thread.
		assertEquals(cards, list.getAdapter().getCount());
		Screens.waitFor(() -> list.getAdapter().getCount() == cards && card("Late Start") == 0);
	}

	private Intent openPicture() throws Exception {
		final Intent[] opened = new Intent[1];
		// The click repeats inside waitFor because the picture opens only once downloaded; each
		// pass clicks again until an activity is started.
		Screens.waitFor(() -> {
			view("Board approves next year's calendar", R.id.stream_post_image).performClick();
			// The one-element array lets the lambda hand the found intent back out.
			return (opened[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		return opened[0];
	}
}
