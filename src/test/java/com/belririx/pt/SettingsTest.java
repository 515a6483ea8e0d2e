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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Checkable;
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
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Settings on the server stand-in, opened from the home screen's menu. */
public class SettingsTest extends ServerTestCase {

	/** The device loses its network. */
	static void offline() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	private static Settings settings() throws Exception {
		Intent i = new Intent(PLApplication.getContext(), Settings.class);
		i.putExtra("title", "Settings");
		final Settings s = Screens.start(i);
		Screens.waitFor(() -> s.findViewById(R.id.alert_loading).getVisibility() == View.GONE);
		return s;
	}

	private static void logIn() throws Exception {
		JSONObject user = Api.UserGet("parent1", "parent-pass");
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
	}

	private static boolean shown(Settings s, int id) {
		return s.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the row, then the list item of the dialog it shows. */
	private static void choose(Settings s, int row, int item) {
		s.findViewById(row).performClick();
		dialog().getListView().performItemClick(null, item, item);
	}

	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private static JSONObject serverTrigger(String type) {
		JSONArray triggers = Api.AlertTriggersGet();
		for (int i = 0; i < triggers.length(); i++)
			if (type.equals(triggers.optJSONObject(i).optString("alertType")))
				return triggers.optJSONObject(i);
		return null;
	}

	private static List<String> broadcasts(String... actions) {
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

	@Test public void loggedOutTheAlertsAreThisDevicesOwn() throws Exception {
		Settings s = settings();
		assertTrue(shown(s, R.id.new_message) && shown(s, R.id.org_status_change));
		assertFalse(shown(s, R.id.missing_assignment) || shown(s, R.id.logout));
		s.findViewById(R.id.new_message).performClick();
		assertFalse(((Checkable) s.findViewById(R.id.new_message)).isChecked());
		assertFalse(PLUtil.isNewMessageAlertOn());
	}

	@Test public void alertsAndThresholdsGoToTheServer() throws Exception {
		logIn();
		final Settings s = settings();
		assertTrue(shown(s, R.id.logout) && shown(s, R.id.cafeteria_balance) && shown(s, R.id.threshold_ls));
		assertEquals("70%", ((TextView) s.findViewById(R.id.threshold_ls_value)).getText().toString());

		s.findViewById(R.id.class_grade_update).performClick();
		Screens.waitFor(() -> serverTrigger("ClassGradeUpdate").optBoolean("mobile"));
		choose(s, R.id.threshold_ls, 25);
		Screens.waitFor(() -> "75".equals(serverTrigger("LowAssignmentScore").optString("threshold")));
		assertEquals("75%", ((TextView) s.findViewById(R.id.threshold_ls_value)).getText().toString());
		choose(s, R.id.threshold_cb, 4);
		Screens.waitFor(() -> "10".equals(serverTrigger("CafeteriaBalance").optString("threshold")));
		choose(s, R.id.threshold_cgd, 3);
		Screens.waitFor(() -> "B".equals(serverTrigger("ClassGradeDropped").optString("threshold")));
	}

	@Test public void aNewLanguageClearsTheDataAndGoesOutWithEveryCall() throws Exception {
		List<String> got = broadcasts("PL_LOCALE_CHANGE");
		final Settings s = settings();
		Screens.waitFor(() -> "Default".equals(((TextView) s.findViewById(R.id.languageName)).getText().toString()));
		PLApplication.getContext().openFileOutput("home_screen.json", 0).close();
		choose(s, R.id.languageTranslation, 2);
		assertEquals("es", PLUtil.getSetting("selectedLanguageID", ""));
		assertFalse(PLApplication.getContext().getFileStreamPath("home_screen.json").exists());
		Screens.waitFor(() -> got.contains("PL_LOCALE_CHANGE"));
		assertTrue(s.isFinishing());
	}

	@Test public void rowsOpenTheirScreens() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("_id", "e1");
		cv.put("summary", "Concert");
		cv.put("notes", "Bring a chair");
		Data.insertToDB("CalendarEvent", cv);
		Settings s = settings();
		assertEquals("Version 1.0 (1)", ((TextView) s.findViewById(R.id.version)).getText().toString());

		s.findViewById(R.id.follow_schools).performClick();
		Intent i = Screens.nextStarted();
		assertEquals(SourceSelection.class.getName(), i.getComponent().getClassName());
		assertEquals(EnumSet.allOf(SourceSelection.SourceType.class), i.getSerializableExtra("types"));
		assertEquals("Follow schools", i.getStringExtra("title"));

		s.findViewById(R.id.notes).performClick();
		assertEquals("Concert\n\nBring a chair", ((Intent) Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		s.findViewById(R.id.shareApp).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.belririx.pt",
				((Intent) Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		s.findViewById(R.id.rateApp).performClick();
		assertEquals("market://details?id=com.belririx.pt", Screens.nextStarted().getDataString());
		// Without a store app, the store's web page.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browse";
		shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belririx.pt")), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		s.findViewById(R.id.rateApp).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.belririx.pt", Screens.nextStarted().getDataString());
	}

	@Test public void theVersionHidesADeveloperMenu() throws Exception {
		Settings s = settings();
		assertFalse(shown(s, R.id.setup_wizard));
		for (int n = 0; n < 5; n++)
			s.findViewById(R.id.version).performClick();
		dialog().getListView().performItemClick(null, 1, 1);
		assertTrue(PLUtil.isDeveloperMode());
		for (int n = 0; n < 5; n++)
			s.findViewById(R.id.version).performClick();
		dialog().getListView().performItemClick(null, 0, 0);
		AlertDialog cacheTime = dialog();
		editText(cacheTime.getWindow().getDecorView()).setText("60");
		cacheTime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(60, (int) PLUtil.getSetting("overriddenStaleThreshold", -1));

		s = settings();
		assertTrue(shown(s, R.id.setup_wizard));
		s.findViewById(R.id.setup_wizard).performClick();
		assertEquals(SetupWizard.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}

	@Test public void logOutAndChangeDistrictAreConfirmedThenBroadcast() throws Exception {
		logIn();
		List<String> got = broadcasts("BROADCAST_LOG_OUT", "BROADCAST_CHANGE_DISTRICT");
		Settings s = settings();
		s.findViewById(R.id.logout).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.findViewById(R.id.change_district).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> got.size() == 2);
		assertEquals("[BROADCAST_LOG_OUT, BROADCAST_CHANGE_DISTRICT]", got.toString());
		assertTrue(s.isFinishing());
	}

	@Test public void fromTheInboxOnlyAlertsAndFollowingShow() throws Exception {
		Intent i = new Intent(PLApplication.getContext(), Settings.class);
		i.putExtra("fromInbox", true);
		Settings s = Screens.start(i);
		assertFalse(shown(s, R.id.change_district) || shown(s, R.id.languageTranslation) || shown(s, R.id.version));
		s.findViewById(R.id.follow_schools).performClick();
		assertEquals(EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS), Screens.nextStarted().getSerializableExtra("types"));
	}

	@Test public void offlineItShowsADialogThenCloses() throws Exception {
		offline();
		Settings s = Screens.start(Settings.class);
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		d.dismiss();
		Screens.waitFor(s::isFinishing);
	}
}
