/*
 * Tests drive the app from the splash screen to the home screen against the test server and check
 * what each button, menu item and broadcast starts or changes. home() follows the splash screen to
 * the home screen and waits for its buttons, so every test starts from a loaded home screen. tap()
 * clicks a button, and opens() turns the intent it starts into a string of class name and sorted
 * extras for comparison. The @Before hook marks the app as visited, and only
 * theSetupWizardIsOfferedOnce clears that flag. Local state is checked through table counts,
 * settings, the home_screen.json cache and the push tests' registry.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.ViewSwitcher;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.SubMenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The home screen on the server stand-in, reached from the launcher. */
public class HomeScreenTest extends ServerTestCase {

	/** The setup wizard is offered only in the test that asks for it. */
	@Before public void wizardSeen() {
		// Running before each test keeps the wizard from starting, so its intent does not get
		// between a tap and the nextStarted that reads it.
		visited(true);
	}

	private static void visited(boolean visited) {
		// commit() writes at once, so the flag is in place before the splash screen starts.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("already_visited", visited).commit();
	}

	private static Context app() {
		return PLApplication.getContext();
	}

	/** The launcher, then the home screen it opens, once its buttons show. */
	private static HomeScreen home() throws Exception {
		Screens.start(SplashScreen.class);
		// The intent the splash screen starts is the home screen, and the Settings button showing
		// is taken as the sign its buttons have loaded.
		return shown(Screens.<HomeScreen>start(Screens.nextStarted()), "Settings");
	}

	private static HomeScreen shown(final HomeScreen home, final String label) throws Exception {
		Screens.waitFor(() -> button(home.getWindow().getDecorView(), label) != null);
		return home;
	}

	/** Taps the home screen button with this label; gives what the screen it asks for opens. */
	private static String tap(HomeScreen home, String label) throws Exception {
		// button() gives null when no clickable view has the label, so a missing button fails the
		// test with a NullPointerException.
		button(home.getWindow().getDecorView(), label).performClick();
		return opens(Screens.nextStarted());
	}

	private static View button(View v, String label) {
		// A match is a view with click listeners whose subtree holds an R.id.label view with
		// exactly this text. v is tried before its children, and the matching child is searched
		// twice to return it.
		View text = v.findViewById(R.id.label);
		if (v.hasOnClickListeners() && text != null && label.equals(((TextView) text).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (button(((ViewGroup) v).getChildAt(i), label) != null)
				return button(((ViewGroup) v).getChildAt(i), label);
		return null;
	}

	/** The screen an intent opens with its extras, or the address it views. */
	static String opens(Intent i) {
		// A view intent has no component, so its address is all that is given.
		if (i.getComponent() == null)
			return i.getDataString();
		Map<String, Object> extras = new TreeMap<String, Object>();
		// An intent without extras gives an empty map, printed as {}.
		for (String key : i.getExtras() == null ? new String[0] : i.getExtras().keySet().toArray(new String[0]))
			extras.put(key, i.getExtras().get(key));
		String name = i.getComponent().getClassName();
		// The TreeMap sorts extras by key, so the string is stable, for example "Directory
		// {extraID=1, id=16, title=Directory, type=DIRECTORY}"; only the simple class name is
		// kept.
		return name.substring(name.lastIndexOf('.') + 1) + " " + extras;
	}

	/** Another app, whose activity of this name handles the intent. */
	static void installs(String activity, Intent handled) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example";
		info.activityInfo.name = activity;
		// The package manager now resolves intents that match handled to this activity in another
		// package; the share test relies on it for a single share target.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(handled, info);
	}

	private static int count(String table) {
		// Whatever follows SELECT * FROM is used as given, so a caller can add a WHERE clause
		// after the table name, as the first-load test does.
		return Data.selectFromDB("SELECT * FROM " + table).getCount();
	}

	@Test public void eachButtonOpensItsScreen() throws Exception {
		HomeScreen home = home();
		// Each pair is a button label and what opens() gives for the intent its tap starts; the
		// last button opens by address, so only its address is compared.
		String[][] buttons = {
			{"Stream", "CommunityStream {id=1, title=Stream, type=STREAM}"},
			{"News", "NewsMash {id=2, mashID=1, title=News, type=NEWS}"},
			{"Sports", "Sports {id=3, mashID=2, title=Sports, type=SPORTS}"},
			{"Calendar", "Calendar {id=4, title=Calendar, type=CALENDAR}"},
			{"Event Tracks", "CalendarTracks {id=5, title=Event Tracks, type=CALENDARTRACKS}"},
			{"Lunch Menus", "Calendar {calendarCategory=_CAFETERIA, id=6, title=Lunch Menus, type=CAFETERIA}"},
			{"Inbox", "Inbox {id=7, title=Inbox, type=NOTIFICATIONS}"},
			{"Tip Line", "TipLine {id=8, title=Tip Line, type=TIPLINE}"},
			{"Report a Problem", "TipLine {id=9, title=Report a Problem, type=SERVICEREQUEST}"},
			{"Superintendent", "SuperCorner {id=10, mashID=3, title=Superintendent, type=SUPERCORNER}"},
			{"Mayor's Corner", "SuperCorner {id=11, mashID=3, title=Mayor's Corner, type=MAYORCORNER}"},
			{"Principal's Corner", "SuperCorner {id=12, mashID=3, title=Principal's Corner, type=PRINCIPALCORNER}"},
			{"YouTube", "SocialMedia {id=13, title=YouTube, type=YOUTUBE}"},
			{"Facebook", "SocialMedia {id=14, title=Facebook, type=FACEBOOK}"},
			{"Twitter", "SocialMedia {id=15, title=Twitter, type=TWITTER}"},
			{"Directory", "Directory {extraID=1, id=16, title=Directory, type=DIRECTORY}"},
			{"Local Businesses", "BusinessTypes {id=17, title=Local Businesses, type=BUSINESSES}"},
			{"Settings", "Settings {id=18, title=Settings, type=SETTINGS}"},
			{"Log In", "Login {fromHome=true, id=21, title=Log In, type=LOGIN}"},
			{"Enroll", "CustomLink {id=22, imageUrl=/static/images/button.png, title=Enroll, type=CUSTOM, url=http://host01.staging.example/static/pages/info.html}"},
			{"Resources", "DistrictResources {id=23, orgID=0, parentID=0, title=Resources, type=RESOURCES}"},
			{"Photos", "Media {id=24, title=Photos, type=MEDIA}"},
			{"School Finder", "SchoolFinder {id=25, title=School Finder, type=ORGFINDER}"},
			{"Lunch Money", "http://host01.staging.example/static/pages/info.html"},
		};
		for (String[] b : buttons)
			assertEquals(b[1], tap(home, b[0]));
		// After all the taps, ExternalApp holds exactly one row.
		assertEquals(1, count("ExternalApp"));
		// With calendar_defaultview_native false, the same Calendar button opens CalendarWeb
		// instead of Calendar.
		PLUtil.addSetting("calendar_defaultview_native", false);
		assertTrue(tap(home, "Calendar").startsWith("CalendarWeb "));
	}

	@Test public void aLoggedInUsersButtonsAndTheSessionBroadcasts() throws Exception {
		HomeScreen home = home();
		logIn("parent1", "parent-pass");
		// The login broadcast is sent by hand after logIn, and the screen is then waited on until
		// My Account shows.
		PLUtil.sendBroadcast("BROADCAST_LOG_IN");
		shown(home, "My Account");
		assertEquals("AccountInfo {accountID=101, id=19, title=My Account, type=MYACCOUNT, url=/m/accounts/101/}", tap(home, "My Account"));
		// Besides My Account, the user's linked account gets a button of its own, of type ACCOUNT.
		assertEquals("AccountInfo {accountID=102, id=20, title=Sam Parker, type=ACCOUNT, url=/m/accounts/102/}", tap(home, "Sam Parker"));
		// The account image is cached in the background, and both accounts are stored as rows in
		// Account.
		Screens.waitFor(() -> PLUtil.getCachedFile("/static/images/person.png").exists());
		assertEquals(2, count("Account"));

		// The session ends on the server: the next call is refused, and the user logged out.
		PLUtil.setAuthToken("expired-token");
		// Any call made with the refused token is enough. Afterwards the user is logged out,
		// Account is empty and Log In replaces My Account.
		Api.UserGet();
		shown(home, "Log In");
		assertFalse(PLUtil.isLoggedIn());
		assertEquals(0, count("Account"));
		assertNull(button(home.getWindow().getDecorView(), "My Account"));
	}

	@Test public void changingDistrictForgetsItAll() throws Exception {
		HomeScreen home = home();
		// Running the started service registers the device, so its token is known to the push
		// registry before the district changes.
		PushTest.runStartedService();
		final String token = GCMRegistrar.getRegistrationId(app());
		assertTrue(PushTest.devices().containsKey(token));

		PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
		// Changing district starts ChooseDistrict with FLAG_ACTIVITY_CLEAR_TOP and finishes the
		// home screen.
		Intent i = Screens.nextStarted();
		assertEquals("ChooseDistrict {}", opens(i));
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && home.isFinishing());
		// In the background the device is removed from push and the virtual host is cleared;
		// organizations and the home_screen.json cache are gone too.
		Screens.waitFor(() -> !PushTest.devices().containsKey(token) && !PLUtil.validateString(PLUtil.getVirtualHost()));
		assertEquals(0, count("Organization"));
		assertFalse(app().getFileStreamPath("home_screen.json").exists());
	}

	@Test public void theFirstLoadSetsUpTheDistrict() throws Exception {
		GCMRegistrar.register(app());
		// Both settings name 999 next to 15. After the first load the recents keep only 15 and the
		// selection becomes 15.
		PLUtil.addSetting("facebook_recent", "15,999");
		PLUtil.addSetting("facebook_selected", 999);
		home();
		// The district's organization, id 1, becomes the login organization and the only inbox
		// organization, and push is subscribed to it.
		assertEquals(1, (int) PLUtil.getLoginOrgID());
		assertEquals("[1]", PLUtil.getInboxOrganizationIDs().toString());
		Screens.waitFor(() -> PushTest.subscriptions() != null && PushTest.subscriptions().contains(1L));
		assertEquals("[15]", PLUtil.getSetting("facebook_recent").toString());
		assertEquals(15, (int) PLUtil.getSetting("facebook_selected", 0));
		// Organizations and the sports score links load in the background, so their counts are
		// polled; the button image is also cached.
		Screens.waitFor(() -> count("Organization") == 4 && count("CustomLink WHERE type = 'SPORTSCORE'") == 3);
		assertTrue(PLUtil.getCachedFile("/static/images/button.png").exists());
	}

	@Test public void withoutTheServerTheLastButtonsShowElseAnError() throws Exception {
		// Finishing the first home screen leaves the home_screen.json cache in place; offline, a
		// new home screen shows the cached buttons with the no-internet view.
		home().finish();
		SettingsTest.offline();
		HomeScreen home = shown(Screens.<HomeScreen>start(HomeScreen.class), "Settings");
		assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet).getVisibility());

		// With no cache and no network, an error dialog shows, and its positive button finishes
		// the screen.
		app().deleteFile("home_screen.json");
		home = Screens.start(HomeScreen.class);
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(home::isFinishing);
	}

	@Test public void theSameButtonsKeepTheirPagesAndThreeFillTwo() throws Exception {
		final HomeScreen home = home();
		// Top stories filling the marquee marks the end of the first load, before the refresh
		// begins.
		Screens.waitFor(() -> ((ViewGroup) home.findViewById(R.id.marquee)).getChildCount() > 0);
		final ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		PagerAdapter pages = pager.getAdapter();
		// Clearing the updated time makes the home screen info stale, so pause then resume reloads
		// it. Because the buttons are the same, the pager keeps its adapter object, checked by
		// identity.
		PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
		Screens.waitFor(() -> !PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN) && ((ViewSwitcher) home.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		assertTrue(pages == pager.getAdapter());
		home.finish();

		// Three buttons and the top stories, as the cache gives them offline: the third is on a page of its own.
		JSONObject cached = new JSONObject(new Scanner(app().openFileInput("home_screen.json")).useDelimiter("\\A").next());
		// The cache was read whole, since the \A delimiter makes next() return the entire file.
		// Only its first three buttons are written back, and the rest of the object is kept.
		JSONArray three = new JSONArray();
		for (int i = 0; i < 3; i++)
			three.put(cached.getJSONArray("buttons").get(i));
		FileOutputStream out = app().openFileOutput("home_screen.json", Context.MODE_PRIVATE);
		out.write(cached.put("buttons", three).toString().getBytes("UTF-8"));
		out.close();
		SettingsTest.offline();
		HomeScreen few = shown(Screens.<HomeScreen>start(HomeScreen.class), "Stream");
		// The page count of 2 is waited for before the third button, Sports, is looked up.
		Screens.waitFor(() -> ((ViewPager) few.findViewById(R.id.pager)).getAdapter().getCount() == 2);
		assertTrue(button(few.getWindow().getDecorView(), "Sports") != null);
	}

	@Test public void theSetupWizardIsOfferedOnce() throws Exception {
		// With the visited flag cleared and a login organization stored, the first home() is
		// followed by SetupWizard. The second home() starts nothing further, so the offer is not
		// repeated.
		visited(false);
		PLUtil.addSetting("login_organization", 1);
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(app(), Data.class));
		home();
		assertEquals("SetupWizard {}", opens(Screens.nextStarted()));
		home();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test public void theMenuTheStampTheTopStoriesAndTheFooter() throws Exception {
		// One app to share to, and the share targets' registry as in a new process.
		installs("org.example.Mail", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		// The share target registry is a static map that outlives a test; clearing it through
		// reflection makes the share provider read the installed targets again.
		Field registry = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getDeclaredField("sDataModelRegistry");
		registry.setAccessible(true);
		((Map<?, ?>) registry.get(null)).clear();
		final HomeScreen home = home();

		// The settings menu item opens Settings with only a title, and the info view opens PLInfo.
		Screens.select(home, R.id.menu_settings);
		assertEquals("Settings {title=Settings}", opens(Screens.nextStarted()));
		home.findViewById(R.id.pl_info).performClick();
		assertEquals("PLInfo {}", opens(Screens.nextStarted()));

		Screens.waitFor(() -> ((ViewGroup) home.findViewById(R.id.marquee)).getChildCount() > 0);
		home.findViewById(R.id.marquee).performClick();
		Intent i = Screens.nextStarted();
		// Tapping the marquee opens ArticleViewPager on mash 1, and the shown entry is among the
		// topStories ids passed with it.
		assertEquals("ArticleViewPager", opens(i).split(" ")[0]);
		assertEquals(1, i.getIntExtra("mashID", 0));
		assertTrue(i.getIntegerArrayListExtra("topStories").contains(i.getIntExtra("entryID", 0)));

		// The options menu is built by hand, and preparing the share submenu fills it with
		// targets. Invoking the first target starts the installed mail activity, with the app's
		// store page address as the text.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.menu_share);
		SubMenuBuilder targets = new SubMenuBuilder(home, menu, share);
		((ShareActionProvider) share.getActionProvider()).onPrepareSubMenu(targets);
		((MenuItemImpl) targets.getItem(0)).invoke();
		i = Screens.nextStarted();
		assertEquals("org.example.Mail", i.getComponent().getClassName());
		assertEquals("https://play.google.com/store/apps/details?id=com.belririx.pt", i.getStringExtra(Intent.EXTRA_TEXT));

		SettingsTest.offline();
		// The connectivity broadcast is sent by hand after offline(), and the screen's no-internet
		// view is then waited on until it shows.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.waitFor(() -> home.findViewById(R.id.no_internet).getVisibility() == View.VISIBLE);
	}

	@Test public void launchActivityOpensResources() throws Exception {
		Intent intent = new Intent(app(), HomeScreen.class);
		intent.putExtra("launchActivity", "Resources");
		intent.putExtra("org", new Organization(new JSONObject().put("organizationID", 2).put("name", "Cedar Valley High School")));
		intent.putExtra("orgID", 2);
		intent.putExtra("parentID", 7);
		Screens.start(intent);
		// launchActivity set to Resources makes the home screen forward to DistrictResources,
		// copying org, orgID and parentID.
		Intent i = Screens.nextStarted();
		assertEquals("Cedar Valley High School", ((Organization) i.getSerializableExtra("org")).getName());
		// The org extra is removed before opens(), which would otherwise print the Organization
		// object.
		i.removeExtra("org");
		assertEquals("DistrictResources {orgID=2, parentID=7}", opens(i));
	}

	@Test public void theOrganizationSplashShowsHowToReachIt() throws Exception {
		home();
		Screens.waitFor(() -> count("Organization") == 4);
		// An address kept without its scheme opens as a web page.
		OpenHelperManager.getHelper(app(), Data.class).getWritableDatabase().execSQL("UPDATE Organization SET url = 'host01.staging.example/static/pages/info.html'");
		// The url row shows only once the organization has loaded, so it is waited on before any
		// tap.
		final OrgSplash s = Screens.start(OrgSplash.class);
		Screens.waitFor(() -> s.findViewById(R.id.url).getVisibility() == View.VISIBLE);
		String[][] rows = {
			{"" + R.id.address, "http://maps.google.com/maps?q=100 Main Street\nCedar Valley, MN  55401 (Cedar Valley School District)"},
			{"" + R.id.phone, "tel:5550100100"},
			{"" + R.id.url, "http://host01.staging.example/static/pages/info.html"},
		};
		for (String[] row : rows) {
			s.findViewById(Integer.parseInt(row[0])).performClick();
			assertEquals(row[1], Screens.nextStarted().getDataString());
		}
		// Tapping the container finishes the splash screen.
		s.findViewById(R.id.container).performClick();
		assertTrue(s.isFinishing());
	}
}
