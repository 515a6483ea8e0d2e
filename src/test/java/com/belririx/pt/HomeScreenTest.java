package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.SubMenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen on the server stand-in, reached from the launcher. */
public class HomeScreenTest extends ServerTestCase {

	/** The setup wizard is offered in the tests that ask for it. */
	@Before public void wizardSeen() {
		visited(true);
	}

	private static void visited(boolean visited) {
		PreferenceManager.getDefaultSharedPreferences(PLApplication.getContext()).edit().putBoolean("already_visited", visited).commit();
	}

	private static Context app() {
		return PLApplication.getContext();
	}

	/** The launcher, then the home screen it opens, once its buttons show. */
	private static HomeScreen home() throws Exception {
		Screens.start(SplashScreen.class);
		return shown(Screens.<HomeScreen>start(Screens.nextStarted()), "Settings");
	}

	private static HomeScreen shown(final HomeScreen home, final String label) throws Exception {
		Screens.waitFor(() -> button(home.getWindow().getDecorView(), label) != null);
		return home;
	}

	/** Taps the home screen button with this label and gives the screen it asks for. */
	private static Intent tap(Activity home, String label) throws Exception {
		button(home.getWindow().getDecorView(), label).performClick();
		return Screens.nextStarted();
	}

	private static View button(View v, String label) {
		View text = v.findViewById(R.id.label);
		if (v.hasOnClickListeners() && text != null && label.equals(((TextView) text).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void assertOpens(Class<?> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	private static int count(String table) {
		return Data.selectFromDB("SELECT * FROM " + table).getCount();
	}

	private static void logIn() throws Exception {
		JSONObject user = Api.UserGet("parent1", "parent-pass");
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
	}

	@Test public void eachButtonOpensItsScreen() throws Exception {
		HomeScreen home = home();
		Object[][] buttons = {
			{"Stream", CommunityStream.class}, {"Sports", Sports.class}, {"Event Tracks", CalendarTracks.class},
			{"Inbox", Inbox.class}, {"Tip Line", TipLine.class}, {"Report a Problem", TipLine.class},
			{"Superintendent", SuperCorner.class}, {"Mayor's Corner", SuperCorner.class}, {"Principal's Corner", SuperCorner.class},
			{"YouTube", SocialMedia.class}, {"Facebook", SocialMedia.class}, {"Twitter", SocialMedia.class},
			{"Local Businesses", BusinessTypes.class}, {"Settings", Settings.class}, {"Photos", Media.class},
			{"School Finder", SchoolFinder.class},
		};
		for (Object[] b : buttons) {
			Intent i = tap(home, (String) b[0]);
			assertOpens((Class<?>) b[1], i);
			assertEquals(b[0], i.getStringExtra("title"));
		}
		Intent i = tap(home, "News");
		assertOpens(NewsMash.class, i);
		assertEquals(1, i.getIntExtra("mashID", 0));
		assertEquals("SUPERCORNER", tap(home, "Superintendent").getStringExtra("type"));
		assertEquals("TWITTER", tap(home, "Twitter").getStringExtra("type"));
		i = tap(home, "Calendar");
		assertOpens(Calendar.class, i);
		i = tap(home, "Lunch Menus");
		assertOpens(Calendar.class, i);
		assertEquals("_CAFETERIA", i.getStringExtra("calendarCategory"));
		assertEquals(1, tap(home, "Directory").getIntExtra("extraID", 0));
		i = tap(home, "Log In");
		assertOpens(Login.class, i);
		assertTrue(i.getBooleanExtra("fromHome", false));
		i = tap(home, "Enroll");
		assertOpens(CustomLink.class, i);
		assertEquals("http://host01.staging.example/static/pages/info.html", i.getStringExtra("url"));
		i = tap(home, "Resources");
		assertOpens(DistrictResources.class, i);
		assertEquals(0, i.getIntExtra("orgID", -1));

		i = tap(home, "Lunch Money");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://host01.staging.example/static/pages/info.html", i.getDataString());
		assertEquals(1, count("ExternalApp"));

		PLUtil.addSetting("calendar_defaultview_native", false);
		assertOpens(CalendarWeb.class, tap(home, "Calendar"));
	}

	@Test public void aLoggedInUsersAccountButtonsAndTheSessionBroadcasts() throws Exception {
		HomeScreen home = home();
		logIn();
		PLUtil.sendBroadcast("BROADCAST_LOG_IN");
		shown(home, "My Account");
		Intent i = tap(home, "My Account");
		assertOpens(AccountInfo.class, i);
		assertEquals(101, i.getIntExtra("accountID", 0));
		assertEquals("/m/accounts/101/", i.getStringExtra("url"));
		assertEquals(102, tap(home, "Sam Parker").getIntExtra("accountID", 0));
		Screens.waitFor(() -> PLUtil.getCachedFile("/static/images/person.png").exists());
		assertEquals(2, count("Account"));

		// The session ends on the server: the next call is refused, and the user logged out.
		PLUtil.setAuthToken("expired-token");
		Api.UserGet();
		shown(home, "Log In");
		assertFalse(PLUtil.isLoggedIn());
		assertEquals(0, count("Account"));
		assertNull(button(home.getWindow().getDecorView(), "My Account"));
	}

	@Test public void changingDistrictForgetsItAll() throws Exception {
		HomeScreen home = home();
		PushTest.runStartedService();
		final String token = GCMRegistrar.getRegistrationId(app());
		assertTrue(PushTest.devices().containsKey(token));

		PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
		Intent i = Screens.nextStarted();
		assertOpens(ChooseDistrict.class, i);
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(home.isFinishing());
		Screens.waitFor(() -> !PushTest.devices().containsKey(token) && !PLUtil.validateString(PLUtil.getVirtualHost()));
		assertEquals(0, count("Organization"));
		assertFalse(app().getFileStreamPath("home_screen.json").exists());
	}

	@Test public void theFirstLoadSetsUpTheDistrict() throws Exception {
		GCMRegistrar.register(app());
		PLUtil.addSetting("facebook_recent", Arrays.asList(15, 999));
		PLUtil.addSetting("facebook_selected", 999);
		home();
		assertEquals(1, (int) PLUtil.getLoginOrgID());
		assertEquals(Arrays.asList(1), PLUtil.getInboxOrganizationIDs());
		Screens.waitFor(() -> PushTest.subscriptions() != null && PushTest.subscriptions().contains(1L));
		assertEquals(Arrays.asList(15), PLUtil.<List<Integer>>getSetting("facebook_recent"));
		assertEquals(15, (int) PLUtil.getSetting("facebook_selected", 0));
		Screens.waitFor(() -> count("Organization") == 4 && count("CustomLink WHERE type = 'SPORTSCORE'") == 2);
		assertTrue(PLUtil.getCachedFile("/static/images/button.png").exists());
	}

	@Test public void withoutTheServerTheLastButtonsShowElseAnError() throws Exception {
		home().finish();
		SettingsTest.offline();
		HomeScreen home = shown(Screens.<HomeScreen>start(HomeScreen.class), "Settings");
		assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet).getVisibility());

		app().deleteFile("home_screen.json");
		home = Screens.start(HomeScreen.class);
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(home::isFinishing);
	}

	@Test public void theSetupWizardIsOfferedOnce() throws Exception {
		visited(false);
		PLUtil.addSetting("login_organization", 1);
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(app(), Data.class));
		home();
		assertOpens(SetupWizard.class, Screens.nextStarted());
		home();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test public void theMenuTheStampAndTheTopStories() throws Exception {
		// One app to share to, and the share targets' registry as in a new process.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.mail";
		target.activityInfo.name = "org.example.mail.Compose";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		Field registry = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getDeclaredField("sDataModelRegistry");
		registry.setAccessible(true);
		((Map<?, ?>) registry.get(null)).clear();
		final HomeScreen home = home();
		Screens.select(home, R.id.menu_settings);
		Intent i = Screens.nextStarted();
		assertOpens(Settings.class, i);
		assertEquals("Settings", i.getStringExtra("title"));
		home.findViewById(R.id.pl_info).performClick();
		assertOpens(PLInfo.class, Screens.nextStarted());

		Screens.waitFor(() -> ((ViewGroup) home.findViewById(R.id.marquee)).getChildCount() > 0);
		home.findViewById(R.id.marquee).performClick();
		i = Screens.nextStarted();
		assertOpens(ArticleViewPager.class, i);
		assertEquals(1, i.getIntExtra("mashID", 0));
		assertTrue(i.getIntegerArrayListExtra("topStories").contains(i.getIntExtra("entryID", 0)));

		// Share this app.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.menu_share);
		SubMenuBuilder targets = new SubMenuBuilder(home, menu, share);
		((ShareActionProvider) share.getActionProvider()).onPrepareSubMenu(targets);
		((MenuItemImpl) targets.getItem(0)).invoke();
		i = Screens.nextStarted();
		assertEquals("org.example.mail.Compose", i.getComponent().getClassName());
		assertEquals("https://play.google.com/store/apps/details?id=com.belririx.pt", i.getStringExtra(Intent.EXTRA_TEXT));

		SettingsTest.offline();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.waitFor(() -> home.findViewById(R.id.no_internet).getVisibility() == View.VISIBLE);
	}

	@Test public void launchActivityOpensResources() throws Exception {
		Organization org = new Organization(new JSONObject().put("organizationID", 2).put("name", "Cedar Valley High School"));
		Intent intent = new Intent(app(), HomeScreen.class);
		intent.putExtra("launchActivity", "Resources");
		intent.putExtra("org", org);
		intent.putExtra("orgID", 2);
		intent.putExtra("parentID", 7);
		Screens.start(intent);
		Intent i = Screens.nextStarted();
		assertOpens(DistrictResources.class, i);
		assertEquals(2, i.getIntExtra("orgID", 0));
		assertEquals(7, i.getIntExtra("parentID", 0));
		assertEquals("Cedar Valley High School", ((Organization) i.getSerializableExtra("org")).getName());
	}

	@Test public void theOrganizationSplashShowsHowToReachIt() throws Exception {
		home();
		final OrgSplash s = Screens.start(OrgSplash.class);
		Screens.waitFor(() -> s.findViewById(R.id.url).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.address).performClick();
		assertEquals("http://maps.google.com/maps?q=100 Main Street\nCedar Valley, MN  55401 (Cedar Valley School District)", Screens.nextStarted().getDataString());
		s.findViewById(R.id.phone).performClick();
		assertEquals("tel:5550100100", Screens.nextStarted().getDataString());
		s.findViewById(R.id.url).performClick();
		assertEquals("http://host01.staging.example/static/pages/info.html", Screens.nextStarted().getDataString());
		s.findViewById(R.id.container).performClick();
		assertTrue(s.isFinishing());
	}
}
