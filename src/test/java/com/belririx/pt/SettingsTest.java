/*
 * Drives the Settings activity under Robolectric against the test server case. It checks which
 * rows show when logged out, logged in or opened from the inbox. It also checks that alert choices
 * reach the server's trigger list, that a new language wipes cached files and broadcasts, and that
 * rows start the expected intents. The package-visible helpers offline and broadcasts change
 * device state that lasts for the rest of a test, and SourceSelectionTest reuses them. Every test
 * opens the screen through settings, which waits for loading to end, so row checks never race the
 * load. The dialog helpers act on the latest dialog only, so the tap that opens one must come
 * first.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.belririx.pt.SourceSelection.SourceType;

/** Settings on the server stand-in, as the home screen's menu opens it. */
public class SettingsTest extends ServerTestCase {

	/** The device loses its network. */
	static void offline() {
		// Both network types are marked disconnected, since leaving either one connected would
		// still report a network to the app.
		for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	/** The local broadcasts of these actions the app sends from now on. */
	static List<String> broadcasts(String... actions) {
		// The list is handed back live and filled from the receiver callback, so callers read it
		// later inside a waitFor; broadcasts sent before this registration are not recorded, and
		// the receiver is not unregistered here.
		final List<String> got = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		}, filter);
		return got;
	}

	/**
	 * The extra is the key put on the intent with the value "Settings": "title" gives the full
	 * screen and "fromInbox" the reduced one; the wait ends only once the alert_loading view is
	 * gone.
	 */
	private static Settings settings(String extra) throws Exception {
		final Settings s = Screens.start(new Intent(PLApplication.getContext(), Settings.class).putExtra(extra, "Settings"));
		Screens.waitFor(() -> s.findViewById(R.id.alert_loading).getVisibility() == View.GONE);
		return s;
	}

	private static boolean shown(Settings s, int id) {
		return s.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Settings s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the row (n times), then the item of the list the dialog shows. */
	private static void choose(Settings s, int row, int n, int item) {
		// The row is tapped n times before the dialog is read, e.g. five taps on version open the
		// developer list, and the item index is passed as both position and id.
		while (n-- > 0)
			s.findViewById(row).performClick();
		dialog().getListView().performItemClick(null, item, item);
	}

	private static EditText editText(View v) {
		// Depth-first search in child order: the first EditText among the descendants wins, then v
		// itself if it is one, otherwise null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return v instanceof EditText ? (EditText) v : null;
	}

	/** The alert triggers the server holds for the user, as "type mobile threshold". */
	private static String serverTriggers() {
		// Each trigger adds "alertType mobile threshold," so tests can match with contains; a
		// missing threshold becomes optString's empty string, which gives "ClassGradeUpdate true
		// ," with nothing before the comma.
		JSONArray triggers = Api.AlertTriggersGet();
		String s = "";
		for (int i = 0; i < triggers.length(); i++)
			s += triggers.optJSONObject(i).optString("alertType") + " " + triggers.optJSONObject(i).optBoolean("mobile") + " " + triggers.optJSONObject(i).optString("threshold") + ",";
		return s;
	}

	/**
	 * Logged out, only the device-level alert rows show, and tapping new_message both unchecks the
	 * row and turns the local setting off.
	 */
	@Test public void loggedOutTheAlertsAreThisDevicesOwn() throws Exception {
		Settings s = settings("title");
		assertTrue(shown(s, R.id.new_message) && shown(s, R.id.org_status_change));
		assertFalse(shown(s, R.id.missing_assignment) || shown(s, R.id.logout));
		s.findViewById(R.id.new_message).performClick();
		assertFalse(((Checkable) s.findViewById(R.id.new_message)).isChecked() || PLUtil.isNewMessageAlertOn());
	}

	/**
	 * Item 25 of the low-score list turns the shown "70%" into "75%"; the saves are not awaited,
	 * so the final check polls the server until both substrings appear, including the empty
	 * threshold of the class_grade_update row switched on here.
	 */
	@Test public void alertsAndThresholdsGoToTheServer() throws Exception {
		logIn("parent1", "parent-pass");
		final Settings s = settings("title");
		assertTrue(shown(s, R.id.logout) && shown(s, R.id.cafeteria_balance));
		assertEquals("70%", text(s, R.id.threshold_ls_value));
		s.findViewById(R.id.class_grade_update).performClick();
		choose(s, R.id.threshold_ls, 1, 25);
		choose(s, R.id.threshold_cb, 1, 4);
		choose(s, R.id.threshold_cgd, 1, 3);
		assertEquals("75%", text(s, R.id.threshold_ls_value));
		Screens.waitFor(() -> serverTriggers().contains("LowAssignmentScore true 75,ClassGradeUpdate true ,ClassGradeDropped true B,")
				&& serverTriggers().contains("CafeteriaBalance true 10,"));
	}

	@Test public void aNewLanguageClearsTheLocalData() throws Exception {
		// The receiver is registered before the screen opens so the locale broadcast cannot be
		// missed.
		List<String> got = broadcasts("PL_LOCALE_CHANGE");
		final Settings s = settings("title");
		Screens.waitFor(() -> "Default".equals(text(s, R.id.languageName)));
		// An empty home_screen.json is created so that its deletion can be checked after the
		// language change.
		PLApplication.getContext().openFileOutput("home_screen.json", Context.MODE_PRIVATE).close();
		// Item 2 of the language list stores "es" as selectedLanguageID.
		choose(s, R.id.languageTranslation, 1, 2);
		assertEquals("es", PLUtil.getSetting("selectedLanguageID", ""));
		assertFalse(PLApplication.getContext().getFileStreamPath("home_screen.json").exists());
		Screens.waitFor(() -> got.contains("PL_LOCALE_CHANGE") && s.isFinishing());
	}

	@Test public void rowsOpenTheirScreens() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("_id", "e1");
		cv.put("summary", "Concert");
		cv.put("notes", "Bring a chair");
		// A calendar event is stored so that the notes row has something to share, and it comes
		// back as summary, a blank line, then notes.
		Data.insertToDB("CalendarEvent", cv);
		Settings s = settings("title");
		assertEquals("Version 1.0 (1)", text(s, R.id.version));
		s.findViewById(R.id.follow_schools).performClick();
		assertEquals("SourceSelection {title=Follow schools, types=" + EnumSet.allOf(SourceType.class) + "}", HomeScreenTest.opens(Screens.nextStarted()));
		s.findViewById(R.id.notes).performClick();
		// The started intent carries the real send intent under EXTRA_INTENT, as a chooser does.
		assertEquals("Concert\n\nBring a chair", ((Intent) Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		String store = "https://play.google.com/store/apps/details?id=com.belririx.pt";
		s.findViewById(R.id.shareApp).performClick();
		assertEquals(store, ((Intent) Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		s.findViewById(R.id.rateApp).performClick();
		assertEquals("market://details?id=com.belririx.pt", Screens.nextStarted().getDataString());
		// Without a store app, the store's web page.
		HomeScreenTest.installs("org.example.Browser", new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
		// With activity checking on, an intent nothing resolves can no longer be started, so the
		// market link fails and the app falls back to the web page that the browser installed
		// above can handle.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		s.findViewById(R.id.rateApp).performClick();
		assertEquals(store, Screens.nextStarted().getDataString());
	}

	@Test public void theVersionHidesADeveloperMenu() throws Exception {
		Settings s = settings("title");
		assertFalse(shown(s, R.id.setup_wizard));
		// Five taps on version open the developer list, and item 1 turns developer mode on; item 0
		// opens a field whose value, 60, is saved as overriddenStaleThreshold.
		choose(s, R.id.version, 5, 1);
		assertTrue(PLUtil.isDeveloperMode());
		choose(s, R.id.version, 5, 0);
		editText(dialog().getWindow().getDecorView()).setText("60");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> PLUtil.getSetting("overriddenStaleThreshold", -1) == 60);

		// A fresh screen shows the setup_wizard row now that developer mode is on.
		s = settings("title");
		s.findViewById(R.id.setup_wizard).performClick();
		assertEquals("SetupWizard {}", HomeScreenTest.opens(Screens.nextStarted()));
	}

	@Test public void logOutAndChangeDistrictAreConfirmedThenBroadcast() throws Exception {
		logIn("parent1", "parent-pass");
		List<String> got = broadcasts("BROADCAST_LOG_OUT", "BROADCAST_CHANGE_DISTRICT");
		Settings s = settings("title");
		// Each confirmation is clicked straight after its own tap, because dialog() only reaches
		// the latest dialog; the broadcast order follows the tap order.
		for (int row : new int[]{R.id.logout, R.id.change_district}) {
			s.findViewById(row).performClick();
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Screens.waitFor(() -> got.size() == 2 && s.isFinishing());
		assertEquals("[BROADCAST_LOG_OUT, BROADCAST_CHANGE_DISTRICT]", got.toString());
	}

	@Test public void fromTheInboxOnlyAlertsAndFollowingShow() throws Exception {
		// Opened from the inbox, district, language and version rows are hidden, and following
		// schools offers only NOTIFICATIONS.
		Settings s = settings("fromInbox");
		assertFalse(shown(s, R.id.change_district) || shown(s, R.id.languageTranslation) || shown(s, R.id.version));
		s.findViewById(R.id.follow_schools).performClick();
		assertEquals(EnumSet.of(SourceType.NOTIFICATIONS), Screens.nextStarted().getSerializableExtra("types"));
	}

	@Test public void offlineItShowsADialogThenCloses() throws Exception {
		offline();
		// Started without any extra and with no network, so the loading wait in settings is
		// skipped; dismissing the dialog finishes the screen.
		Settings s = Screens.start(Settings.class);
		dialog().dismiss();
		Screens.waitFor(s::isFinishing);
	}
}
