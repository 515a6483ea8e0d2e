/*
 * Robolectric tests of the Inbox screen against the server that ServerTestCase sets up, once
 * logged in and once logged out. Each test writes its settings first, either a session through
 * logInFollowing or only the public-info and followed-school settings, and then calls openInbox,
 * which returns only once the list adapter exists. The helpers act for the user: menu and select
 * rebuild the options menu and pick an item, tap clicks a row found by its text, and confirm
 * accepts the latest dialog. Results are read from the screen texts, the intents started, the
 * local InboxMessage table through column, and the server's own lists through Api.
 */
package com.belririx.pt;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The inbox (HomeScreen's NOTIFICATIONS button) on the server stand-in, logged in and out. */
@Config(qualifiers = "w480dp-h1600dp")
public class InboxTest extends ServerTestCase {

	/** Logs in as Login and HomeScreen leave a parent: session, alert access, followed schools. */
	static void logInFollowing(String login, String password) throws Exception {
		// Must run before openInbox, so the screen finds the session, alert access and followed
		// ids 1 and 2 when it starts.
		logIn(login, password);
		PLUtil.addSetting("can_configure_alerts", true);
		PLUtil.addSetting("inbox_following", "1,2");
	}

	static Inbox openInbox() throws Exception {
		// Returning only once the adapter is set lets callers read the list and its rows straight
		// away.
		final Inbox inbox = Screens.start(new Intent(RuntimeEnvironment.getApplication(), Inbox.class).putExtra("title", "Inbox"));
		Screens.waitFor(() -> inbox.getListAdapter() != null);
		return inbox;
	}

	static Menu menu(Activity activity) {
		// A new MenuBuilder on every call, filled by onCreateOptionsMenu, so the items match the
		// activity's state at that moment; the offline check relies on this to see refresh and
		// edit go.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	static void select(Activity activity, int id) {
		// The item is looked up in a freshly built menu, so an id the activity does not add at
		// that moment gives findItem null.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	static Intent opens(Class<?> type, Intent intent) {
		// Compares the started component's class name with the expected type, then returns the
		// same intent so its extras can be checked in one expression.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static int row(ListView list, String text) {
		// Finds the first item whose string form contains the text, or returns -1; a match on any
		// part of that string counts, so a text must not also appear in an earlier row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains(text))
				return i;
		return -1;
	}

	static void tap(ListView list, String text) {
		// The text must be listed, because the position is used directly; the row view is built
		// fresh from the adapter rather than taken from the screen, and the id passed is 0.
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
	}

	static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
	}

	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		// A hidden view is skipped along with all its children; otherwise its own non-empty text
		// comes before its children's texts, depth first.
		if (v.getVisibility() != View.VISIBLE)
			return texts;
		if (v instanceof TextView && ((TextView) v).length() > 0)
			texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/** The first column of the query's first row. */
	static String column(String sql) {
		Cursor c = Data.selectFromDB(sql);
		// Assumes the query returns at least one row; the cursor is closed before the value is
		// returned.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/** The message as the server lists it to the user, null when it is not listed. */
	static JSONObject serverMessage(int id) {
		JSONArray messages = Api.InboxMessagesGet();
		// optInt gives 0 for an entry without messageID, so only a real id can match.
		for (int i = 0; i < messages.length(); i++)
			if (messages.optJSONObject(i).optInt("messageID") == id)
				return messages.optJSONObject(i);
		return null;
	}

	@Test public void listsAlertCountsAndMessagesFillingMissingBodies() throws Exception {
		logInFollowing("parent1", "parent-pass");
		final Inbox inbox = openInbox();
		// Message 64 comes without its plain text; the inbox fetches it and keeps it.
		Screens.waitFor(() -> Screens.texts(inbox).contains("Please sign the permission form for the museum trip."));
		// The texts are read only after the fetched body shows, so the list has its full contents
		// by then.
		List<String> texts = Screens.texts(inbox);
		assertTrue(texts.toString(), texts.containsAll(asList("ALERTS", "Missing assignments", "Low lunch balances", "INBOX",
				"Snow day tomorrow", "Sam's science project", "Picture day on Thursday", "Field trip permission")));
		// The alert rows come before the INBOX heading, which keeps the two sections in that
		// order.
		assertTrue(texts.indexOf("Low lunch balances") < texts.indexOf("INBOX"));
		// The fetched body was also stored in the local row for message 64.
		assertEquals("Please sign the permission form for the museum trip.", column("SELECT plainText FROM InboxMessage WHERE _id = 64"));

		select(inbox, R.id.ab_settings);
		Intent settings = opens(Settings.class, Screens.nextStarted());
		// Logged in, the settings item opens Settings with fromInbox set; logged out, it opens
		// SourceSelection instead.
		assertTrue(settings.getBooleanExtra("fromInbox", false));
		assertEquals("Inbox Setup", settings.getStringExtra("title"));
	}

	@Test public void loggedOutShowsPublicMessagesAndTheErrors() throws Exception {
		// No logIn here: only the public-info switch and the followed schools are set before the
		// screen opens.
		PLUtil.addSetting("publicInfoEnabled", true);
		PLUtil.addSetting("inbox_following", "1,2");
		final Inbox inbox = openInbox();
		List<String> texts = Screens.texts(inbox);
		assertTrue(texts.containsAll(asList("Snow day tomorrow", "Picture day on Thursday")));
		// Personal messages and the alert section stay hidden without a session.
		assertFalse(texts.contains("Sam's science project") || texts.contains("ALERTS"));

		select(inbox, R.id.ab_settings);
		Intent follow = opens(SourceSelection.class, Screens.nextStarted());
		assertEquals(EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS), follow.getSerializableExtra("types"));

		// The server can't be reached: the kept messages stay under an error row.
		PLUtil.setVirtualHost("host09.staging.example");
		select(inbox, R.id.ab_refresh);
		Screens.waitFor(() -> Screens.texts(inbox).contains("Unable to retrieve new messages."));
		// The error row is added while the messages already listed stay on screen.
		assertTrue(Screens.texts(inbox).contains("Snow day tomorrow"));

		// A school without messages: the list is empty.
		PLUtil.setVirtualHost("host01.staging.example");
		PLUtil.addSetting("inbox_following", "3");
		select(inbox, R.id.ab_refresh);
		// Once only school 3 is followed, the refresh brings the adapter count to 0 and the
		// empty-list text shows.
		Screens.waitFor(() -> inbox.getListAdapter().getCount() == 0);
		assertTrue(Screens.texts(inbox).contains("No messages"));
	}

	@Test public void refreshesOnlineOnTapOrPushAndClearsTheStatusBar() throws Exception {
		logInFollowing("parent1", "parent-pass");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		final Inbox inbox = openInbox();
		// The notification was posted before the inbox opened; opening the inbox clears the status
		// bar, so the count is 0.
		assertEquals(0, shadowOf(notifications).size());

		// Changes on the server show on refresh, and on a push while the inbox is on screen.
		Api.InboxMessageDelete(63);
		// The deletion is made on the server only; the row leaves the list once the refresh
		// reloads it.
		select(inbox, R.id.ab_refresh);
		Screens.waitFor(() -> row(inbox.getListView(), "Sam's science project") == -1);
		Api.InboxMessageDelete(64);
		// The push carries a NewMessage alert for message 64 and account 101 and is handed
		// straight to the service's onMessage.
		Intent push = new Intent().putExtra("alertType", "NewMessage").putExtra("messageID", "64").putExtra("accountID", "101");
		Robolectric.buildService(GCMIntentService.class).create().get().onMessage(RuntimeEnvironment.getApplication(), push);
		Screens.waitFor(() -> row(inbox.getListView(), "Field trip permission") == -1);
		// A push that arrives while the inbox is on screen posts no status bar notification.
		assertEquals(0, shadowOf(notifications).size());

		// Offline: neither refresh nor edit is offered.
		for (NetworkInfo network : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertNull(menu(inbox).findItem(R.id.ab_refresh));
		assertNull(menu(inbox).findItem(R.id.ab_edit));
	}

	@Test public void deletesSelectedMessagesAndAlertTypes() throws Exception {
		logInFollowing("parent1", "parent-pass");
		Inbox inbox = openInbox();
		ListView list = inbox.getListView();
		// The first ab_edit starts selecting, and each tap toggles a row, so the double tap leaves
		// the snow day message unselected.
		select(inbox, R.id.ab_edit);
		tap(list, "Missing assignments");
		tap(list, "Sam's science project");
		tap(list, "Snow day tomorrow");
		tap(list, "Snow day tomorrow"); // unchecked again
		// The second ab_edit asks for confirmation, which confirm accepts.
		select(inbox, R.id.ab_edit);
		confirm();

		assertEquals(-1, row(list, "Missing assignments"));
		assertEquals(-1, row(list, "Sam's science project"));
		assertTrue(row(list, "Snow day tomorrow") >= 0);
		// A deleted message keeps its local row with the deleted flag at 1, while an unselected
		// one stays at 0.
		assertEquals("1", column("SELECT deleted FROM InboxMessage WHERE _id = 63"));
		assertEquals("0", column("SELECT deleted FROM InboxMessage WHERE _id = 61"));
		// The server side is polled until message 63 is no longer listed and the alert counts no
		// longer mention MissingAssignment.
		Screens.waitFor(() -> serverMessage(63) == null && !Api.AlertsCountGet().toString().contains("MissingAssignment"));
	}

	@Test public void opensAlertListsAndMessagesAndTakesBackWhatWasRead() throws Exception {
		logInFollowing("parent1", "parent-pass");
		Inbox inbox = openInbox();
		ListView list = inbox.getListView();
		tap(list, "Missing assignments");
		// Tapping an alert row starts AlertList for a result, carrying the alert type, and the
		// row's unviewedCount drops to 0 at once.
		assertEquals("MissingAssignment", opens(AlertList.class, shadowOf(inbox).getNextStartedActivityForResult().intent).getStringExtra("alertType"));
		assertEquals(0, (int) ((ContentValues) list.getAdapter().getItem(row(list, "Missing assignments"))).getAsInteger("unviewedCount"));

		tap(list, "Sam's science project");
		IntentForResult open = shadowOf(inbox).getNextStartedActivityForResult();
		// A message row opens MessageViewPager at that message's id.
		assertEquals(63, opens(MessageViewPager.class, open.intent).getIntExtra("id", 0));
		MessageViewPager viewer = Screens.start(open.intent);
		// The viewer's own result is handed back to the inbox, which then marks the row as read.
		shadowOf(inbox).receiveResult(open.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(1, (int) ((ContentValues) list.getAdapter().getItem(row(list, "Sam's science project"))).getAsInteger("read"));
	}
}
