/*
 * Runs the home screen: a paged grid of launcher buttons built from the cached file
 * home_screen.json, with an optional top stories marquee on the first page. LoadHomeInfoTask first
 * shows buttons from that cache. If the network is on and the home screen resource is stale, it
 * calls refreshHomeScreen to copy server data into settings and the local database, then rebuilds
 * the list from the cache. Each button update starts LoadMarquee, whose onPostExecute creates or
 * keeps HomeScreenAdapter and fills the marquee; the button list, showMarquee, marqueeItems and
 * the marquee flags are shared by these tasks and the adapter. Local broadcast receivers handle
 * login, logout, district change, account and news changes by clearing cached state and reloading.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.widget.GridLayout;

import org.acra.ACRA;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HomeScreen extends PLFragmentActivity implements View.OnClickListener { // Home screen
	/**
	 * Types that reach the last branch of the type chain in getButtonsFromCache; that branch
	 * re-puts "type" and adds the "_CAFETERIA" calendar category for CAFETERIA. A type is only
	 * tested here if it is not an account, CUSTOM or LOGIN type.
	 */
	private static final Set<String> TYPE_BASED_INTENTS = Sets.newHashSet(new String[]{
		"FACEBOOK",
		"TWITTER",
		"YOUTUBE",
		"RESOURCES",
		"CALENDAR",
		"CAFETERIA"
	});
	
	/**
	 * Read once, when the class loads, through the application context; used as the target pixel
	 * size when decoding profile pictures and custom button icons.
	 */
	private static int iconSize = (int) PLApplication.getContext().getResources().getDimension(R.dimen.hs_button_icon_size);
	
	// Map for the button's "type"s to the activities they launch
	private static HashMap<String, Class> activityClasses = new HashMap<String, Class>() {
		{
			// getButtonsFromCache drops a button whose type has no key here. Several types share a
			// class, such as CALENDAR and CAFETERIA, and onClick may still swap Calendar for
			// CalendarWeb.
			put("NEWS", NewsMash.class);
			put("SPORTS", Sports.class);
			put("CALENDAR", Calendar.class);
			put("CALENDARTRACKS", CalendarTracks.class);
			put("CAFETERIA", Calendar.class);
			put("NOTIFICATIONS", Inbox.class);
			put("TIPLINE", TipLine.class);
			put("SERVICEREQUEST", TipLine.class);
			put("SUPERCORNER", SuperCorner.class);
			put("MAYORCORNER", SuperCorner.class);
			put("PRINCIPALCORNER", SuperCorner.class);
			put("YOUTUBE", SocialMedia.class);
			put("FACEBOOK", SocialMedia.class);
			put("TWITTER", SocialMedia.class);
			put("DIRECTORY", Directory.class);
			put("BUSINESSES", BusinessTypes.class);
			put("SETTINGS", Settings.class);
			put("MYACCOUNT", AccountInfo.class);
			put("ACCOUNT", AccountInfo.class);
			put("LOGIN", Login.class);
			put("CUSTOM", CustomLink.class);
			put("RESOURCES", DistrictResources.class);
			put("MEDIA", Media.class);
			put("ORGFINDER", SchoolFinder.class);
			put("STREAM", CommunityStream.class);
		};
	};
	/**
	 * tryShowSetupWizard launches the wizard only when the login organization's type is one of
	 * these.
	 */
	private static final Set<String> setupWizardOrgTypes = new HashSet<String>() {
		{
			add("DISTRICT");
			add("HIGH");
			add("MIDDLE");
			add("ELEMENTARY");
		}
	};
	
	
	private class LocaleUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * The list the adapter pages through. Task callbacks replace it with a new list and
	 * reloadButtons clears it; a size of zero tells onResume and LoadHomeInfoTask that nothing has
	 * been shown yet.
	 */
	private List<ButtonInfo> buttons = Lists.newArrayList();
	
	private PageIndicator pageIndicator;
	private HomeScreenAdapter homeScreenAdapter;
	private TextView mFooter;
	private ViewFlipper marquee;
	/**
	 * Top stories cursor with columns entry ID, title, image URL and feed type, sorted newest
	 * first; LoadMarquee and LoadMarqueeImage replace it and onDestroy closes the last one.
	 */
	private Cursor marqueeItems;
	private ViewPager pager;
	private int previousPage = 0;
	/**
	 * True when page 0 is the marquee page, which changes getCount and the button ranges in
	 * instantiateItem.
	 */
	private boolean showMarquee = false;
	/**
	 * Set by LoadMarquee.onPostExecute just before it populates and cleared by populateMarquee;
	 * together with marqueeIsLoaded it lets instantiateItem populate a page 0 that is created
	 * after the task has finished.
	 */
	private boolean marqueeWantsLoad = false;
	private boolean marqueeIsLoaded = false;
	/**
	 * Set by LoadHomeInfoTask when a fresh list differs from the shown one; LoadMarquee then
	 * builds a new adapter.
	 */
	private boolean buttonsChanged = false;
	
	private BroadcastReceiver updateMarqueeReceiver = new UpdateMarqueeItems();
	private BroadcastReceiver changeDistrictReceiver = new ChangeDistrictReceiver();
	private BroadcastReceiver logoutReceiver = new LogoutReceiver();
	private BroadcastReceiver loginReceiver = new LoginReceiver();
	private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
	/**
	 * Account ID to the icon view of its button, filled as pages are built, so profile picture
	 * updates can reach a button that is already on screen.
	 */
	private SparseArray<ImageView> profilePicImageViewMap = new SparseArray<ImageView>();
	
	/**
	 * Task handles kept so onDestroy can cancel them.
	 */
	private AsyncTask loadHomeInfoTask;
	private AsyncTask loadMarqueeTask;
	private LoadMarqueeImage loadMarqueeImageTask;
	private ProfilePicLoader profilePicLoaderTask;
	
	private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
	private ViewSwitcher viewSwitcher;
	
	/**
	 * Entry IDs whose marquee image is downloading. It is concurrent because populateMarquee adds
	 * on the UI thread while LoadMarqueeImage removes on its worker thread; it stops a second
	 * populate from starting a duplicate download.
	 */
	private Set<Integer> loadingImages = Sets.newConcurrentHashSet();
	
	private LocaleUpdateReceiver localeChangedReceiver = new LocaleUpdateReceiver();
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Home";
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent first, so launchActivityFromIntent reads the new intent instead of the one
		// that created the activity.
		setIntent(intent);
		launchActivityFromIntent();
	}
	
	// Opens the activity named by the "launchActivity" extra of the current intent, if any
	private void launchActivityFromIntent() {
		// Only the "Resources" value is handled. Its org, orgID and parentID extras are passed on,
		// and missing ints become 0.
		String activityName = getIntent().getStringExtra("launchActivity");
		if (activityName != null) {
			if (activityName.equals("Resources")) {
				Intent myIntent = getIntent();
				Organization o = (Organization) myIntent.getSerializableExtra("org");
				int orgID = myIntent.getIntExtra("orgID", 0);
				int parentID = myIntent.getIntExtra("parentID", 0);
				
				PLLog.debug("Launching Resources for org " + orgID);
				Intent i = new Intent(this, DistrictResources.class);
				i.putExtra("org", o);
				i.putExtra("orgID", orgID);
				i.putExtra("parentID", parentID);
				
				startActivity(i);
			}
			else {
				PLLog.debug("!!! Unimplemented use of launchActivity");
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		setShareProvider();
		
		// An empty organizations table means the database was cleared, so every updated time is
		// dropped before any task checks staleness.
		try {
			if (db.getOrganizations().countOf() == 0) {
				PLUtil.clearUpdatedTimes(); // A cleared database will ALWAYS need these re-fetched
			}
		}
		catch (SQLException e) {
			PLLog.printStackTrace(e);
			ACRA.getErrorReporter().handleException(e);
		}
		
		setContentView(R.layout.home_screen);
		mFooter = (TextView) findViewById(R.id.no_internet);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

		pager = (ViewPager) findViewById(R.id.pager);
		pageIndicator = (PageIndicator) findViewById(R.id.vpi);
		
		// Keeps up to five pages on each side of the current one alive, so swiping does not rerun
		// instantiateItem and rebuild the marquee page.
		pager.setOffscreenPageLimit(5);
		
		mFooter.setTypeface(PLUtil.getActionbarTitleFont()); // Custom fonts
		
		// Each receiver is registered here and unregistered in onDestroy, so broadcasts are also
		// handled while the activity is stopped.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(PLApplication.getContext());
		
		lbm.registerReceiver(updateMarqueeReceiver, new IntentFilter("BROADCAST_NEWS_CHANGED"));
		lbm.registerReceiver(changeDistrictReceiver, new IntentFilter("BROADCAST_CHANGE_DISTRICT"));
		lbm.registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOG_OUT"));
		lbm.registerReceiver(loginReceiver, new IntentFilter("BROADCAST_LOG_IN"));
		lbm.registerReceiver(localeChangedReceiver, new IntentFilter("PL_LOCALE_CHANGE"));
		PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
		registerReceiver(connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Registers with GCM only when there is no registration yet.
		if (!GCMRegistrar.isRegistered(PLApplication.getContext())) {
			PLUtil.GCMRegister();
		} 
		
		// In branded builds the action bar title opens the organization splash; the handler is
		// attached only if the title view is found.
		if (PLUtil.isBranded()) {
			// Tapping the action bar title opens the organization splash screen
			android.widget.TextView windowTitle = (android.widget.TextView) findViewById(PLUtil.getActionBarTitleID());
			if (windowTitle != null) {
				windowTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HomeScreen.this, OrgSplash.class);
						startActivity(intent);
					}
				});
			}
		}
		
		// The launch intent may also carry a launchActivity extra.
		launchActivityFromIntent();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Uses the shareProvider that setShareProvider set up earlier in onCreate.
		menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.Share_this_app).setIcon(R.drawable.ic_menu_share)
				.setActionProvider(shareProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; all other items go to the superclass.
		boolean ret = true;
		switch(item.getItemId()) {
		// Opens OrgSplash only in branded builds; otherwise the event is consumed with no action.
		case android.R.id.home:
			if (PLUtil.isBranded()) {
				Intent intent = new Intent(HomeScreen.this, OrgSplash.class);
				startActivity(intent);
			}
			break;
		case R.id.menu_settings:
			Intent i = new Intent(this, Settings.class);
			i.putExtra("title", "Settings");
			startActivity(i);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		setTitle(PLUtil.getOrgName());
		// The no-internet footer shows only when offline; ConnectionUpdateReceiver keeps it
		// current after that.
		mFooter.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setShareProvider();
		// Loads on the first resume, when there are no buttons, and whenever the home screen
		// resource has gone stale.
		if (buttons.size() == 0 || PLUtil.isResourceStale(Resource.HOME_SCREEN)) {
			addTask(new LoadHomeInfoTask().execute(new Boolean[] { true }));
		}
		
		// The brandstamp is set again on every resume.
		ImageView logo = (ImageView) findViewById(R.id.pl_info);
		logo.setImageResource(PLUtil.getBrandstamp());
	}
	
	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not run onPostExecute, so these tasks do not touch the views
		// of a destroyed activity.
		if (loadHomeInfoTask != null) loadHomeInfoTask.cancel(true);
		if (profilePicLoaderTask != null) profilePicLoaderTask.cancel(true);
		if (loadMarqueeTask != null) loadMarqueeTask.cancel(true);
		if (loadMarqueeImageTask != null) loadMarqueeImageTask.cancel(true);
		
		// The last marquee cursor belongs to this activity and is closed here.
		if (marqueeItems != null) marqueeItems.close();
		
		unregisterReceiver(connectionUpdateReceiver);
		
		PLUtil.unregisterReceiver(localeChangedReceiver);
		PLUtil.unregisterReceiver(updateMarqueeReceiver);
		PLUtil.unregisterReceiver(changeDistrictReceiver);
		PLUtil.unregisterReceiver(logoutReceiver);
		PLUtil.unregisterReceiver(loginReceiver);
		PLUtil.unregisterReceiver(accountChangedReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) { // A click on a home screen button
		// The tag is the ButtonInfo set in instantiateItem; only real buttons get this listener,
		// so placeholder views never reach here.
		ButtonInfo bi = (ButtonInfo) v.getTag();
		// A CUSTOM button carrying externalApp JSON launches that app instead of an activity. A
		// JSON or database error is only logged, so the tap does nothing.
		if ("CUSTOM".equals(bi.mExtras.getString("type")) && bi.mExtras.containsKey("externalApp")) {
			String eInfo = bi.mExtras.getString("externalApp");
			
			ExternalApp app;
			try {
				app = ExternalApp.lookupOrCreate(eInfo);
				app.launch(this);
			}
			catch (JSONException e) {
				PLLog.printStackTrace(e); // Malformed external app JSON
			}
			catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
		else {
			Intent i = new Intent(this, bi.mTarget);
			
			// The setting key carries the calendar category, e.g. a CAFETERIA button reads
			// "calendar_defaultview_native_CAFETERIA". If it is false or absent, the web calendar
			// opens.
			if (bi.mTarget == Calendar.class &&
					!PLUtil.getSetting("calendar_defaultview_native" + (bi.mExtras.containsKey("calendarCategory") ? bi.mExtras.getString("calendarCategory") : ""), false)) {
				i.setClass(this, CalendarWeb.class); // If the web calendar is the default view, swap in the web one
			}
			
			if ("RESOURCES".equals(bi.mExtras.getString("type"))) {
				// The IDs are written into the button's own bundle, so they stay on that
				// ButtonInfo; with no saved org the orgID is 0.
				Integer lastViewedOrgID = PLUtil.getSetting("lastResourcesOrgID", 0);
				// Open the last viewed organization's resources
				bi.mExtras.putInt("orgID", lastViewedOrgID);
				bi.mExtras.putInt("parentID", 0);
			}
			
			i.putExtras(bi.mExtras);
			
			startActivityForResult(i, 100);
			
			// CUSTOM and DIRECTORY labels get the button ID, e.g. a CUSTOM button with id 42 gives
			// "CUSTOM_42". A button without an id gives "_0", the Bundle default.
			String analyticsLabel = bi.mExtras.getString("type");
			if ("CUSTOM".equals(analyticsLabel) || "DIRECTORY".equals(analyticsLabel)) {
				analyticsLabel += "_" + bi.mExtras.getInt("id");
			}
			PLUtil.analyticsTrackEvent(this, "Button press", analyticsLabel);
		}
	}
	
	/**
	 * Runs after each home info load and opens SetupWizard at most once per install: it needs more
	 * than one stored organization, a stored login organization of a listed type, and an unset
	 * Already_visited preference.
	 */
	private void tryShowSetupWizard() {
		try {
			List<Organization> orgs = db.getOrganizations().queryForAll();
			Integer loginOrgID = PLUtil.getLoginOrgID();
			Organization loginOrg = null;
			for (Organization org : orgs) {
				// Integer.equals, so a null login org ID matches nothing and the method returns
				// early below.
				if (org.getId().equals(loginOrgID)) {
					loginOrg = org;
					break;
				}
			}
			
			// Only try to show setup wizard if we have more than one org
			if (orgs.size() <= 1 || loginOrg == null) return;
			
			String orgType = loginOrg.getType();
			PLLog.debug(this, "Login Org: " + loginOrg.getId() + "; " + orgType);
			if (!setupWizardOrgTypes.contains(orgType)) {
				return;
			}
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean alreadyVisited = sharedPreferences.getBoolean(getString(R.string.Already_visited), false);
			if (!alreadyVisited) {
				SharedPreferences.Editor prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean(getString(R.string.Already_visited), true);
				// The flag is committed before the wizard starts, so a crash inside the wizard
				// does not show it again.
				prefEditor.commit();
				Intent intent = new Intent(this, SetupWizard.class);
				startActivity(intent);
			}
		} catch (SQLException e) {
			PLLog.error(this, "Error fetching all organizations from database.", e);
		}
	}
	
	private static void _downloadCustomButtonImages(JSONArray buttons) { // Download custom button images that are not cached yet
		// A null array means the response had no buttons; nothing is downloaded.
		if (buttons != null) {
			for (int i = 0; i < buttons.length(); ++i) {
				JSONObject button = buttons.optJSONObject(i);
				if (button != null) {
					String imageUrl = button.optString("imageUrl");
					if (PLUtil.validateString(imageUrl)) {
						File cachedImage = PLUtil.getCachedFile(imageUrl);
						// Only images with no cached file are fetched, which lets
						// getButtonsFromCache use them in the same load.
						if (cachedImage == null || !cachedImage.exists()) {
							Api.getAndSaveStaticResource(imageUrl);
						}
					}
				}
			}
		}
	}
	
	private static void _saveAccountInfo(JSONObject accountInfo) { // Save JSON account info
		if (accountInfo != null) {
			try {
				Account.saveAccount(accountInfo);
			} catch (SQLException e) { 
				PLLog.printStackTrace(e);
			}
			// optBoolean gives false when the key is missing, so the result matches the no-account
			// branch.
			PLUtil.addSetting("can_configure_alerts", accountInfo.optBoolean("canConfigureAlerts"));
		} else {
			PLUtil.addSetting("can_configure_alerts", false);
		}
	}
	
	private static void _initLoginOrg(int loginOrgID, Data db) { // Store the login organization and its alert subscriptions
		PLUtil.addSetting("login_organization", loginOrgID);
		
		// When already registered with GCM, a background runnable drops the anonymous server
		// triggers and, with public info on, subscribes anonymously to the login organization.
		// Otherwise a flag defers the trigger update.
		if (GCMRegistrar.isRegistered(PLApplication.getContext())) { // Tell the server to clear anonymous GCM data
			PLUtil.Load(new Runnable() {
				@Override
				public void run() {
					Api.AlertTriggersDeleteAnonymous();
					if (PLUtil.isPublicInfoEnabled()) { // Subscribe anonymously to the login organization's alerts
						Api.AlertTriggersPutAnonymous(Sets.newHashSet(loginOrgID), true);
					}
				}
			});
		}
		else {
			PLUtil.addSetting("alert_triggers_need_updating", true);
		}
		if (PLUtil.isPublicInfoEnabled()) {
			PLUtil.addSetting("inbox_following", String.valueOf(loginOrgID));
		}
		
		// Save the login time organization information
		JSONObject jOrg = Api.OrganizationsGet(true).optJSONObject(0);
		if (jOrg != null) { 
			Organization o = new Organization(jOrg);
			try {
				db.getOrganizations().createIfNotExists(o);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
	}
	
	private static void _cleanupRecents() { // Drop recently selected IDs the server no longer considers valid
		// Each group sends its IDs in one validity request and then prunes every list against the
		// shared valid set. For example, facebook_recent [5,7] and twitter_recent [9] with valid
		// [5,9] become [5] and [9], and a facebook_selected of 7 is deleted.
		LinkedList<Integer> recentFacebook = Lists.newLinkedList(PLUtil.getSetting("facebook_recent"));
		LinkedList<Integer> recentTwitter = Lists.newLinkedList(PLUtil.getSetting("twitter_recent"));
		LinkedList<Integer> recentYouTube = Lists.newLinkedList(PLUtil.getSetting("youtube_recent"));
		LinkedList<Integer> recentFeeds = new LinkedList<Integer>();
		recentFeeds.addAll(recentFacebook);
		recentFeeds.addAll(recentTwitter);
		recentFeeds.addAll(recentYouTube);
		// With no recent IDs in a group, no request is sent and its settings stay as they are.
		if (!recentFeeds.isEmpty()) {
			JSONArray validIDs = Api.FeedsGetValidity(recentFeeds);
			PLUtil.addSetting("facebook_recent", pruneInvalidIDs(validIDs, recentFacebook, "facebook_selected"));
			PLUtil.addSetting("twitter_recent", pruneInvalidIDs(validIDs, recentTwitter, "twitter_selected"));
			PLUtil.addSetting("youtube_recent", pruneInvalidIDs(validIDs, recentYouTube, "youtube_selected"));
		}

		LinkedList<Integer> recentCalendar = Lists.newLinkedList(PLUtil.getSetting("WEB_recent"));
		LinkedList<Integer> recentCalendarCafeteria = Lists.newLinkedList(PLUtil.getSetting("WEB_recent_CAFETERIA"));
		LinkedList<Integer> recentCalendars = new LinkedList<Integer>();
		recentCalendars.addAll(recentCalendar);
		recentCalendars.addAll(recentCalendarCafeteria);
		PLLog.error("recent cals: " + recentCalendar);
		if (!recentCalendars.isEmpty()) {
			JSONArray validIDs = Api.CalendarsGetValidity(recentCalendars);
			PLLog.error("valid cals: " + validIDs);
			PLUtil.addSetting("WEB_recent", pruneInvalidIDs(validIDs, recentCalendar, "calendars_web_selected"));
			PLLog.error("DONE");
			PLUtil.addSetting("WEB_recent_CAFETERIA", pruneInvalidIDs(validIDs, recentCalendarCafeteria, "calendars_web_selected_CAFETERIA"));
		}

		LinkedList<Integer> recentSportsScores = Lists.newLinkedList(PLUtil.getSetting("SPORTSCORE_recent"));
		LinkedList<Integer> recentSportsSites = Lists.newLinkedList(PLUtil.getSetting("SPORTWEBSITE_recent"));
		LinkedList<Integer> recentSportsLinks = new LinkedList<Integer>();
		recentSportsLinks.addAll(recentSportsScores);
		recentSportsLinks.addAll(recentSportsSites);
		if (!recentSportsLinks.isEmpty()) {
			JSONArray validIDs = Api.LinksGetValidity(recentSportsLinks);
			PLUtil.addSetting("SPORTSCORE_recent", pruneInvalidIDs(validIDs, recentSportsScores, "sports_scores_selected"));
			PLUtil.addSetting("SPORTWEBSITE_recent", pruneInvalidIDs(validIDs, recentSportsSites, "sports_sites_selected"));
		}
	}
	
	private static void _initFeeds(final JSONArray feeds, final Data db) { // Get home screen feed data in to the DB
		if (feeds != null) {
			// Each mash set starts from its current selection, and every feed in the response is
			// added, so new server feeds become selected and earlier choices stay.
			final SparseArray<HashSet<Integer>> selectedMap = new SparseArray<HashSet<Integer>>();
			
			selectedMap.put(Constants.MASH_ID_NEWS, Sets.newHashSet(PLUtil.getSetting(PLUtil.MashName(Constants.MASH_ID_NEWS) + "_selected")));
			selectedMap.put(Constants.MASH_ID_SPORTS, Sets.newHashSet(PLUtil.getSetting(PLUtil.MashName(Constants.MASH_ID_SPORTS) + "_selected")));
			selectedMap.put(Constants.MASH_ID_SUPER, Sets.newHashSet(PLUtil.getSetting(PLUtil.MashName(Constants.MASH_ID_SUPER) + "_selected")));
			
			try {
				final Dao<Organization, Integer> organizations = db.getOrganizations();
				final Dao<Feed, Integer> feedDao = db.getFeeds();
				
				// callBatchTasks runs the loop as one ORMLite batch, so the feed writes are
				// committed together.
				feedDao.callBatchTasks(new Callable<Object>() {

					@Override
					public Object call() throws Exception {
						for (int i = 0; i < feeds.length(); ++i) {
							JSONObject jFeed = feeds.optJSONObject(i);
							
							int orgID = jFeed.optInt("organizationID");	
							
							Feed f = Feed.fromJSON(jFeed, organizations.queryForId(orgID));
							
							// Only the news, sports and super mash IDs have sets. Any exception in
							// the batch skips the three selection writes below and is only logged.
							selectedMap.get(f.getMashID()).add(f.getId());
							
							feedDao.createOrUpdate(f);
						}
						
						return null;
					}
					
				});
				
				PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_NEWS) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_NEWS)));
				PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_SPORTS) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_SPORTS)));
				PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_SUPER) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_SUPER)));
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void _initTopStories(JSONArray topStories, Data db) { // Save latest stories locally
		if (topStories != null) {
			try {
				Dao<Article, Integer> dao = db.getArticles();
				
				ArrayList<Integer> entryIDs = new ArrayList<Integer>();
				for (int i = 0; i < topStories.length(); ++i) {
					JSONObject jStory = topStories.optJSONObject(i);
					Article a = Article.fromJSON(jStory);
					dao.createOrUpdate(a);
					
					// IDs are kept in server order; LoadMarquee compares against and queries with
					// this list.
					entryIDs.add(jStory.optInt("feedEntryID"));
				}
				PLUtil.addSetting("marquee_entry_ids", PLUtil.join(entryIDs));
				// Marks top stories fresh, so LoadMarquee reads these IDs instead of fetching
				// again.
				PLUtil.setUpdatedTime(Resource.TOP_STORIES);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
	}
	
	private static void _setupMedia(final JSONArray mediaSources, final Data db) { // Save media instances locally
		if (mediaSources != null) {
			try {
				final Dao<MediaSource, Integer> mediaSourceDao = db.getMediaSources();
				final Dao<Organization, Integer> organizations = db.getOrganizations();
				
				// Same pattern as _initFeeds: every source in the response joins the saved
				// selection.
				HashSet<Integer> selected = Sets.newHashSet(PLUtil.getSetting("media_sources_selected"));
				
				mediaSourceDao.callBatchTasks(new Callable<Object>() {

					@Override
					public Object call() throws Exception {
						for (int i = 0; i < mediaSources.length(); ++i) {
							JSONObject jSource = mediaSources.optJSONObject(i);

							int orgID = jSource.optInt("organizationID");

							MediaSource source = MediaSource.fromJSON(jSource, organizations.queryForId(orgID));

							selected.add(source.getId());

							mediaSourceDao.createOrUpdate(source);
						}
						
						return null;
					}
				});

				PLUtil.addSetting("media_sources_selected", PLUtil.join(selected));
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Fetches the home screen info from the server and stores it in settings and the local database.
	 */
	public static boolean refreshHomeScreen() {
		// A null response counts as failure, and then nothing is written.
		JSONObject root = Api.HomeScreenInfoGet();
		boolean success = root != null;
		
		if (success) {
			// refreshHomeScreen is called from LoadHomeInfoTask.doInBackground and gets the shared
			// ORMLite helper, since it is static and has no activity database.
			Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			
			// True only on the first successful refresh after logging in with public info enabled;
			// the flag set at the end keeps the inbox merge and the feed ID reset from running
			// twice.
			boolean firstLogin = PLUtil.isLoggedIn() && PLUtil.isPublicInfoEnabled() && !PLUtil.checkForSetting("requestedHomeInfoAfterLoggingIn");
			
			// Reused for every CustomLink row on this thread and cleared after each insert.
			ContentValues cv = new ContentValues();

			_downloadCustomButtonImages(root.optJSONArray("buttons"));
			
			_saveAccountInfo(root.optJSONObject("accountInfo"));
			
			HashSet<Integer> myOrgIDs = Sets.newHashSet(PLUtil.getSetting("my_orgs"));
			
			// The login organization is stored only once, until the login_organization setting is
			// removed.
			if (!PLUtil.checkForSetting("login_organization")) {
				int loginOrgID = root.optInt("loginOrgID");
				_initLoginOrg(loginOrgID, db);
			}
			
			if (firstLogin) {
				Set<Integer> inbox = Sets.newHashSet(PLUtil.getSetting("inbox_following"));
				inbox.addAll(myOrgIDs);
				PLUtil.addSetting("inbox_following", inbox);
				
				// Subscribes the user's organizations on the server, alongside adding them to
				// inbox_following.
				Api.AlertTriggersPutAnonymous(myOrgIDs, true); // Update the server's anonymous alert subscriptions (GCM-wise)
			}
			
			// Pruning runs before the defaults below. A selection removed as invalid is then
			// absent, and the server default can take its place in the same refresh.
			_cleanupRecents();
			
			_initFeeds(root.optJSONArray("feeds"), db);
			
			_initTopStories(root.optJSONArray("latestNewsFeedEntries"), db);
			
			// Set settings from JSON
			PLUtil.addSetting("super_bio", root.optBoolean("superHasBio"));
			PLUtil.addSetting("super_updates", root.optBoolean("superHasFeeds"));
			
			// One pass per network, e.g. "Twitter" reads hasMultipleTwitterFeeds into
			// twitter_multiple and defaultTwitterFeed. The default sets twitter_selected and
			// twitter_recent only when no selection exists, but the feed row is saved either way.
			for (String	s: new String[]{"Facebook", "Twitter", "YouTube"}) {
				PLUtil.addSetting(String.format("%1$s_multiple", s.toLowerCase()), root.optBoolean(String.format("hasMultiple%1$sFeeds", s)));
				
				JSONObject feed = root.optJSONObject(String.format("default%1$sFeed", s));
				if (feed != null) {
					Feed f = Feed.fromJSON(feed);
					String k = String.format("%1$s_selected", s.toLowerCase());
					if (!PLUtil.checkForSetting(k)) {
						PLUtil.addSetting(k, f.getId());
						
						PLUtil.addSetting(s.toLowerCase() + "_recent", Lists.newArrayList(f.getId()));
					}
					
					try {
						db.getFeeds().createOrUpdate(f);
					} catch (SQLException e) {
						PLLog.printStackTrace(e);
					}
					
					cv.clear();
				}
			}
			
			PLUtil.addSetting("sports_updates", root.optBoolean("hasSportsFeeds"));
			
			PLUtil.addSetting("sports_scores", root.optBoolean("hasSportsScoreLink"));
			PLUtil.addSetting("sports_sites", root.optBoolean("hasSportsWebSite"));
			PLUtil.addSetting("sports_scores_multiple", root.optBoolean("hasMultipleSportsScoreLinks"));
			PLUtil.addSetting("sports_sites_multiple", root.optBoolean("hasMultipleSportsWebSites"));
			
			// The default score link is saved as a CustomLink row; it becomes the selection and
			// the recent entry, stored as the ID text, only when nothing is selected.
			JSONObject jDefault = root.optJSONObject("defaultSportsScoreLink");
			if (jDefault != null) {
				cv.put("_id", jDefault.optInt("customLinkID"));
				cv.put("name", jDefault.optString("name"));
				cv.put("organizationID", jDefault.optInt("orgID"));
				cv.put("url", jDefault.optString("url"));
				cv.put("type", jDefault.optString("type"));
				
				if (!PLUtil.checkForSetting("sports_scores_selected")) {
					PLUtil.addSetting("sports_scores_selected", cv.getAsInteger("_id"));
					
					PLUtil.addSetting("SPORTSCORE_recent", cv.getAsString("_id"));
				}
				
				Data.insertToDB("CustomLink", cv, db);
				cv.clear();
			}
			
			// The full link list loads in the background with its own ContentValues, since the
			// outer one keeps being used on this thread. The transaction is ended in finally, and
			// the updated time is set only when a list arrived.
			if (root.optBoolean("hasMultipleSportsScoreLinks")) {
				PLUtil.Load(new Runnable() {
					@Override
					public void run() {						
						JSONArray links = Api.LinksGet("SPORTSCORE");
						if (links != null) {
							ContentValues cv = new ContentValues();
							Data.beginTransaction(db);
							try {
								for (int i = 0; i < links.length(); ++i) {
									JSONObject link = links.optJSONObject(i);

									cv.put("_id", link.optInt("customLinkID"));
									cv.put("name", link.optString("name"));
									cv.put("organizationID", link.optInt("orgID"));
									cv.put("url", link.optString("url"));
									cv.put("type", link.optString("type"));

									Data.insertToDB("CustomLink", cv, db);
									cv.clear();
								}
							} finally {
								Data.endTransaction(db);
							}
							
							PLUtil.setUpdatedTime(Resource.LINKS, "SPORTSCORE");
						}
					}
				});
			}
			
			// Same handling as the score link, for the default sports web site.
			jDefault = root.optJSONObject("defaultSportsWebSite");
			if (jDefault != null) {
				cv.put("_id", jDefault.optInt("customLinkID"));
				cv.put("name", jDefault.optString("name"));
				cv.put("organizationID", jDefault.optInt("orgID"));
				cv.put("url", jDefault.optString("url"));
				cv.put("type", jDefault.optString("type"));

				Data.insertToDB("CustomLink", cv, db);
				
				if (!PLUtil.checkForSetting("sports_sites_selected")) {
					PLUtil.addSetting("sports_sites_selected", cv.getAsInteger("_id"));
					
					PLUtil.addSetting("SPORTWEBSITE_recent", cv.getAsString("_id"));
				}
				
				cv.clear();
			}
			
			if (root.optBoolean("hasMultipleSportsWebSites")) {
				PLUtil.Load(new Runnable() {
					@Override
					public void run() {
						JSONArray links = Api.LinksGet("SPORTWEBSITE");
						if (links != null) {
							ContentValues cv = new ContentValues();
							Data.beginTransaction(db);
							try {
								for (int i = 0; i < links.length(); ++i) {
									JSONObject link = links.optJSONObject(i);

									cv.put("_id", link.optInt("customLinkID"));
									cv.put("name", link.optString("name"));
									cv.put("organizationID", link.optInt("orgID"));
									cv.put("url", link.optString("url"));
									cv.put("type", link.optString("type"));

									Data.insertToDB("CustomLink", cv, db);
									cv.clear();
								}
							} finally {
								Data.endTransaction(db);
							}
							
							PLUtil.setUpdatedTime(Resource.LINKS, "SPORTWEBSITE");
						}
					}
				});
			}
			
			if (root.has("tipLineCategories")) {
				// Stores the array without quotes or brackets, e.g. ["Roads","Parks"] becomes
				// Roads,Parks.
				PLUtil.addSetting("tip_categories", root.optJSONArray("tipLineCategories").toString().replaceAll("[\"\\[\\]]", ""));
			}
			
			// If the calendar DAO can't be had, every calendar setting below is skipped.
			Dao<Cal, Integer> calDao = null;
			try {
				calDao = db.getCalendars();
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
			
			if (calDao != null) {			
				// The first pass covers general calendars, the second cafeteria ones, with every
				// key suffixed, e.g. hasNativeCals_CAFETERIA goes to native_calendars_CAFETERIA.
				for (String s: new String[]{ "", "_CAFETERIA" }) {
					PLUtil.addSetting("native_calendars" + s, root.optBoolean("hasNativeCals" + s));
					PLUtil.addSetting("web_calendars" + s, root.optBoolean("hasWebCals" + s));
					PLUtil.addSetting("web_calendars_multiple" + s, root.optBoolean("hasMultipleWebCals" + s));

					// A user's default view is kept unless that kind is no longer offered. For
					// example, native chosen while hasNativeCals is now false resets it to true
					// only if defaultCalendarView is "NATIVE".
					if (PLUtil.checkForSetting("calendar_defaultview_native" + s)) {
						boolean nativeIsDefault = PLUtil.getSetting("calendar_defaultview_native" + s, false);
						
						if ((nativeIsDefault  && !root.optBoolean("hasNativeCals" + s)) ||
							(!nativeIsDefault && !root.optBoolean("hasWebCals" + s)) ) {
							PLUtil.addSetting("calendar_defaultview_native" + s, "NATIVE".equals(root.optString("defaultCalendarView" + s)));
						}
					} else {
						PLUtil.addSetting("calendar_defaultview_native" + s, "NATIVE".equals(root.optString("defaultCalendarView" + s)));
					}

					// The default web calendar row is always saved; it is selected only when there
					// is no current web selection.
					jDefault = root.optJSONObject("defaultWebCalendar" + s);
					if (jDefault != null) {
						Cal cal = Cal.fromJSON(jDefault);

						try {
							calDao.createOrUpdate(cal);
						} catch (SQLException e) {
							e.printStackTrace();
						}

						if (!PLUtil.checkForSetting("calendars_web_selected" + s)) {
							PLUtil.addSetting("calendars_web_selected" + s, cal.getId());

							PLUtil.addSetting("WEB_recent" + s, "" + cal.getId());
						}

						cv.clear();
					}

					JSONArray jCalendars = root.optJSONArray("calendars" + s);
					if (jCalendars != null) {
						for (int i = 0; i < jCalendars.length(); ++i) {
							JSONObject jCal = jCalendars.optJSONObject(i);

							// Calendars that insertOrUpdate returns are selected; a null result is
							// skipped.
							Cal cal = Cal.insertOrUpdate(jCal, calDao);
							if (cal != null) {
								PLUtil.selectCalendar(cal);
							}
						}
					}
				}
			}
			
			_setupMedia(root.optJSONArray("mediaSources"), db);
			
			// Brackets are stripped, e.g. [7,10] becomes 7,10.
			PLUtil.addSetting("valid_phone_lengths", root.optJSONArray("phoneLengths").toString().replaceAll("[\\[\\]]", ""));
			
			PLUtil.addSetting("timezone", root.optString("timezoneName"));
			
			PLUtil.addSetting("tipLineShow911Alert", root.optBoolean("tipLineShow911Alert"));
			PLUtil.addSetting("tipLineAlertText", root.optString("tipLineAlertText"));
			PLUtil.addSetting("tipLinePlaceholder", root.optString("tipLinePlaceholder"));
			// The fallback values apply when the response lacks these keys.
			PLUtil.addSetting("tipLineDefaultAnonymous", root.optBoolean("tipLineDefaultAnonymous", true));
			PLUtil.addSetting("tipLineForceIdentity", root.optBoolean("tipLineForceIdentity", false));
			PLUtil.addSetting("tipLineShowOrgSelection", root.optBoolean("tipLineShowOrgSelection", true));
			
			JSONObject labels = root.optJSONObject("calendarEventLabels");
			if (labels != null) {
				PLUtil.addSetting("calendarEventLabelsAccounts", labels.optString("accounts", "Accounts"));
				PLUtil.addSetting("calendarEventLabelsDocuments", labels.optString("documents", "Documents"));
			}
			PLUtil.addSetting("calendarTracks", root.optString("calendarTracks", ""));
			
			PLUtil.addSetting("myEventsEnabled", root.optBoolean("myEventsEnabled", false));
			
			PLUtil.addSetting("groupEventsByTime", root.optBoolean("groupEventsByTime", false));
			
			PLUtil.addSetting("singleBusinessTypeID", root.optInt("singleBusinessTypeID", 0));
			
			PLUtil.addSetting("directoryInfo", root.optString("directoryInfo", ""));
			
			PLUtil.addSetting("lastHomeInfoRequestDateTime", root.optString("lastRequestDateTime", ""));
			
			// Marks the home screen fresh, so LoadHomeInfoTask and onResume skip the server until
			// it is stale again.
			PLUtil.setUpdatedTime(Resource.HOME_SCREEN);
			
			if(firstLogin) {
				// The news and sports feed entry IDs are fetched again after the first login,
				// since the feed selections may have changed.
				for (String mashName: Arrays.asList(new String[]{ PLUtil.MashName(Constants.MASH_ID_NEWS), PLUtil.MashName(Constants.MASH_ID_SPORTS) })) {
					PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, mashName); // Force the feed entry IDs of these mashes to be re-fetched
				}
				PLUtil.addSetting("requestedHomeInfoAfterLoggingIn", true);
			}
		}
		
		return success;
	}
	
	/**
	 * Removes from allIDs, in place, each ID absent from validIDs and returns the same list; it
	 * also deletes selectedKey when its stored ID is invalid (-1 means unset). For example, valid
	 * [3,4], all [1,3] and selected 1 return [3] and delete the setting.
	 */
	private static List<Integer> pruneInvalidIDs(JSONArray validIDs, List<Integer> allIDs, String selectedKey) {
		HashSet<Integer> validIDsSet = new HashSet<Integer>();
		// A null response counts as an empty valid set, so every ID is dropped and any selection
		// deleted.
		if (validIDs == null) validIDs = new JSONArray();
		for (int i = 0; i < validIDs.length(); ++i) {
			try {
				// Entries that are not ints are logged and skipped.
				validIDsSet.add(validIDs.getInt(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Iterator<Integer> iterator = allIDs.iterator();
		while (iterator.hasNext()) {
			Integer id = iterator.next();
			if (!validIDsSet.contains(id)) {
				iterator.remove();
			}
		}
		
		Integer selectedID = PLUtil.getSetting(selectedKey, -1);
		if (selectedID != -1 && !validIDsSet.contains(selectedID)) {
			PLUtil.deleteSetting(selectedKey);
		}
		
		return allIDs;
	}
	
	public void showParentlinkInfo(View v) { // Show information about the app
		Intent i = new Intent(this, PLInfo.class);
		startActivity(i);
	}
	
	/**
	 * Called from the marquee's layout click. Child index i is the view populateMarquee made for
	 * cursor row i, so the displayed child picks the tapped entry.
	 */
	public void showTopStory(View v) { // Begin viewing the top stories
		PLUtil.analyticsTrackEvent(this, "View top stories");
		marqueeItems.moveToPosition(((ViewFlipper) v).getDisplayedChild());
		
		Intent i = new Intent(this, ArticleViewPager.class);
		i.putExtra("mashID", Constants.MASH_ID_NEWS);
		i.putExtra("entryID", marqueeItems.getInt(0));
		i.putExtra("title", getString(R.string.top_stories));
		
		ArrayList<Integer> topStories = Lists.newArrayList();
		
		// Moves before the first row so the loop collects every entry ID in cursor order for the
		// pager.
		marqueeItems.moveToPosition(-1);
		while (marqueeItems.moveToNext()) {
			topStories.add(marqueeItems.getInt(0));
		}
		
		i.putExtra("topStories", topStories);
		
		startActivity(i);
	}
	
	/**
	 * Clears the buttons and forces a server refresh. The adapter is notified so ViewPager drops
	 * its pages and the cached marquee page, then nulled so LoadMarquee builds a new one; the
	 * cleared list makes the task show cached buttons first.
	 */
	public void reloadButtons() { // Clear the buttons and reload the home screen info
		((View) pageIndicator).setVisibility(View.GONE);
		buttons.clear();
		if (homeScreenAdapter != null) homeScreenAdapter.notifyDataSetChanged();
		homeScreenAdapter = null;
		
		PLUtil.clearUpdatedTime(Resource.HOME_SCREEN);
		loadHomeInfoTask = new LoadHomeInfoTask();
		PLUtil.executeAsyncTask(loadHomeInfoTask, new Boolean[] { false });
	}
	
	/**
	 * Brings the marquee children in line with the cursor rows, reusing the child at each row's
	 * index. It returns at once while page 0 has not been built; instantiateItem calls it again
	 * once the marquee exists.
	 */
	public void populateMarquee() { // Fill the marquee with the top stories
		PLLog.debug(this, "Populate Marquee. Null: " + (marquee == null ? "Yes" : "No"));
		if (marquee == null) return;
		
		marqueeItems.moveToPosition(-1);
		try {
			while (marqueeItems.moveToNext()) {
				ContentValues cv = new ContentValues();
				
				DatabaseUtils.cursorRowToContentValues(marqueeItems, cv);
				
				MarqueeItemViewHolder tag;
				
				// Child index equals row position, which showTopStory relies on.
				View v = marquee.getChildAt(marqueeItems.getPosition());
				
				if (v == null) { // No view for this item yet, so create one
					v = PLUtil.GetPump().inflate(R.layout.marquee_item, marquee, false);
					// If inflation fails, the rest of the rows, the trimming and the flags below
					// are skipped.
					if (v == null) {
						return;
					}
					
					tag = new MarqueeItemViewHolder();
					
					tag.toggle = (ViewSwitcher) v.findViewById(R.id.toggle);
					tag.background = (ImageView) v.findViewById(R.id.image);
					tag.title = (TextView) v.findViewById(R.id.article_title);
					
					tag.title.setTypeface(PLUtil.getMarqueeTitleFont()); // Custom fonts
					TextView topStoriesLabel = (TextView) v.findViewById(R.id.top_stories);
					topStoriesLabel.setTypeface(PLUtil.getTopStoriesFont());
					
					v.setTag(tag);
					marquee.addView(v);
				}
				else { // Reuse the existing view
					tag = (MarqueeItemViewHolder) v.getTag();					
				}
				
				Integer entryID = marqueeItems.getInt(0);
				tag.title.setText(marqueeItems.getString(1));
				
				String imgUrl = marqueeItems.getString(2);
				String feedType = marqueeItems.getString(3);
				// With a URL, a cached file is shown at once. A missing file shows the toggle's
				// first child and starts one download per entry; loadingImages stops repeat
				// populates from starting another.
				if (PLUtil.validateString(imgUrl)) { // If we have an image URL
					File image = PLUtil.getCachedFile(imgUrl);
					
					if (image.exists()) { // Image is already cached
						tag.toggle.setDisplayedChild(1);
						
						try {
							tag.background.setImageBitmap(PLUtil.decodeFile(image));
						}
						catch (OutOfMemoryError e) {
							PLLog.error(this, "Out of memory loading marquee image", e);
						}
					}
					else { // Image does not exist
						if (!loadingImages.contains(entryID)) { // If not loading
							tag.toggle.setDisplayedChild(0);
							
							loadingImages.add(entryID);
							
							loadMarqueeImageTask = new LoadMarqueeImage(imgUrl, entryID, tag, feedType);
							PLUtil.executeAsyncTask(loadMarqueeImageTask);
						}
					}
				}
				else { // No image URL
					tag.toggle.setDisplayedChild(1);
					tag.background.setImageResource(marqueeDefaultBackground(feedType));
				}
			}
			
			/*
			 * Remove leftover child views when the set of top stories shrinks.
			 */
			marquee.removeViews(marqueeItems.getCount(), marquee.getChildCount() - marqueeItems.getCount());
			
			if (marquee.getChildCount() == 1) { // If we've got only one top story
				marquee.stopFlipping();
			}
			else {
				marquee.startFlipping();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		marqueeWantsLoad = false;
		marqueeIsLoaded = true;
	}

	/**
	 * Unknown feed types return 0, which is not a drawable.
	 */
	private int marqueeDefaultBackground (String feedType) { // Default background for the feed type
		int typeIcon = 0;
		if ("RSS".equals(feedType)) {
			typeIcon = R.drawable.marquee_rss;
		} else if ("TWITTER".equals(feedType)) {
			typeIcon = R.drawable.marquee_twitter;
		} else if ("FACEBOOK".equals(feedType)) {
			typeIcon = R.drawable.marquee_facebook;
		} else if ("YOUTUBE".equals(feedType)) {
			typeIcon = R.drawable.marquee_youtube;
		}

		return typeIcon;
	}

	/**
	 * Returns null for a null or empty list. Rows come back sorted by postedDate, newest first,
	 * which may differ from the order of the given IDs.
	 */
	private Cursor getMarqueeItems(List<Integer> items) {
		Cursor cursor = null;
		if (items != null && items.size() > 0) {
			String query = "SELECT FeedEntry._id, FeedEntry.title, FeedEntry.imgUrl, Feed.type FROM FeedEntry " +
					"JOIN Feed ON FeedEntry.feedID = Feed._id WHERE FeedEntry._id IN (%1$s) " +
					"ORDER BY FeedEntry.postedDate DESC";
			cursor = Data.selectFromDB(String.format(query, PLUtil.join(items)), db);
		}

		return cursor;
	}

	/**
	 * Rebuilds the cursor from the IDs last stored by the top stories load.
	 */
	private Cursor getMarqueeItemsFromSetting() {
		return getMarqueeItems(PLUtil.getSetting("marquee_entry_ids"));
	}
	
	/**
	 * Toggles the no-internet footer on each connectivity change.
	 */
	private class ConnectionUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mFooter.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
		}
	}
	
	private class UpdateMarqueeItems extends BroadcastReceiver { // Reload the top stories marquee when the news selection changes
		@Override
		public void onReceive(Context context, Intent intent) {
			PLLog.debug(HomeScreen.this, "News items changed");

			// A running task is cancelled so only the newest one applies its result.
			if (loadMarqueeTask != null && loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING) {
				PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
				loadMarqueeTask.cancel(true);
			}
			
			// Clearing the updated time makes the new task fetch top stories from the server.
			PLUtil.clearUpdatedTime(Resource.TOP_STORIES);
			loadMarqueeTask = new LoadMarquee();
			PLUtil.executeAsyncTask(loadMarqueeTask);
		}
	}
	
	/**
	 * Resets the app for a new district: it clears alert trigger times, the cached home screen
	 * JSON and the local database, then drops the GCM token and settings in a background runnable.
	 * After that it restarts at ChooseDistrict as a new task and finishes this screen.
	 */
	private class ChangeDistrictReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PLUtil.clearUpdatedTime(Resource.ALERT_TRIGGERS);
			
			deleteFile("home_screen.json");
			
			db.clearDB(); // Clear the local DB
			
			PLUtil.Load(new Runnable() { // Delete the GCM token on the server and clear local settings in the background
				@Override
				public void run() {
					Api.GcmTokenDelete(null);
					
					PLUtil.clearSettings();
				}
			});
			
			runOnUiThread(new Runnable() { // Go back to choosing a district
				@Override
				public void run() {
					Intent i = new Intent(HomeScreen.this, ChooseDistrict.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
				}
			});
		}
	}
	
	/**
	 * Drops the login state: account ID, auth and permission settings, cached times, non-anonymous
	 * inbox messages and logged-in tables. Without home_screen.json the next load must use the
	 * server.
	 */
	private class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			deleteFile("home_screen.json"); // Next time we'll get fresh
			
			PLUtil.setMyAccountID(0);
			
			for (String s: new String[]{
				"auth_token",
				"viewMyAccount",
				"viewMessages",
				"addEditRemoveMyAddresses",
				"editMyLoginID",
				"editMyPassword"
			}) {
				PLUtil.deleteSetting(s);
			}
			
			PLUtil.clearUpdatedTime(Resource.INBOX);
			PLUtil.clearUpdatedTime(Resource.ALERT_TRIGGERS);
			PLUtil.clearUpdatedTime(Resource.HOME_SCREEN);
			
			Data.removeFromDB("InboxMessage", "anonymous = 0", db);
			
			db.clearLoggedInTables();
			
			// With public info enabled and login optional, the home screen reloads for the
			// logged-out view. Otherwise Login opens as a new task with back hidden, and this
			// screen finishes.
			if (PLUtil.isPublicInfoEnabled() && !PLUtil.isLoginForced()) { // We're going to reload the old home screen
				reloadButtons();
			}
			else { // Time for a login page with no going back
				Intent i = new Intent(HomeScreen.this, Login.class);
				i.putExtra("hideBack", true);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
				finish();
			}
		}
	}
	
	/**
	 * A login makes the cached home screen and alert triggers out of date, so both are dropped
	 * before reloadButtons fetches again.
	 */
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PLUtil.clearUpdatedTime(Resource.ALERT_TRIGGERS);
			
			deleteFile("home_screen.json");
			
			reloadButtons();
		}
	}
	
	protected class AccountChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing accountID is ignored, as are change keys other than 2 and 3. Only buttons
			// already built have an entry in profilePicImageViewMap.
			int changeType = intent.getIntExtra("changeKey", -1);
			int accountID = intent.getIntExtra("accountID", -1);
			if (accountID != -1) {
				if (changeType == 2) { // Profile picture changed
					File img = (File) intent.getSerializableExtra("img");
					if (img != null && img.exists()) {
						ImageView imageView = profilePicImageViewMap.get(accountID);
						if (imageView != null) {
							imageView.setImageBitmap(PLUtil.decodeFile(img, iconSize));
						}
					}
				} else if (changeType == 3) { // Profile picture removed
					ImageView imageView = profilePicImageViewMap.get(accountID);
					if (imageView != null) {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account));
					}
				}
			}
		}
	}
	
	private class LoadHomeInfoTask extends AsyncTask<Boolean, List<ButtonInfo>, List<ButtonInfo>> { // Fill out the home screen with button and profile photos
		@Override
		protected void onPreExecute() {
			// Shows the switcher's first child; LoadMarquee.onPostExecute switches to the second
			// when the grid is ready.
			viewSwitcher.setDisplayedChild(0);
		}
		
		@Override
		protected List<ButtonInfo> doInBackground(Boolean... useCache) {
			List<ButtonInfo> buttons = null;
			
			// With nothing on screen, cached buttons are published first so the grid appears
			// before the network call. A null result, meaning no cache file or bad JSON, is
			// ignored in onProgressUpdate.
			if (HomeScreen.this.buttons.size() == 0) {
				publishProgress(getButtonsFromCache());
			}
			
			// Refreshes only when online and stale; a successful refresh then loads all
			// organizations in the background unless this task was cancelled.
			if (PLUtil.isNetworkOn() && PLUtil.isResourceStale(Resource.HOME_SCREEN)) {
				if (HomeScreen.refreshHomeScreen()) {
					PLUtil.Load(new Runnable() {
						@Override
						public void run() {
							if (!isCancelled()) {
								Organization.fetchAllFromServer(db);
							}
						}
					});
					
					// The fresh list is read from the cache file; a null return means no new list
					// to apply.
					if (fileList() != null && Lists.newArrayList(fileList()).contains("home_screen.json")) {
						buttons = getButtonsFromCache();
					}
				}
			}
			
			return buttons;
		}
		
		@Override
		protected void onProgressUpdate(List<ButtonInfo>... buttons) {
			if (buttons[0] != null) {
				// The cached list is applied and the marquee load starts, so the grid is built
				// from it.
				HomeScreen.this.buttons = buttons[0];
				loadMarquee();
			}
		}
		
		@Override
		protected void onPostExecute(List<ButtonInfo> buttons) {
			// With no new list and nothing shown, the screen can't show anything, and the dialog's
			// button closes the activity.
			if (buttons == null && HomeScreen.this.buttons.size() == 0) {
				PLUtil.getAlertDialogBuilder(HomeScreen.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, getString(R.string.home_screen_info)))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HomeScreen.this.finish();
							}
						})
						.show();
			}
			else {
				// A toast notes that the refresh failed or could not run while the data is stale;
				// the older buttons stay.
				if (buttons == null && PLUtil.isResourceStale(Resource.HOME_SCREEN)) {
					Toast.makeText(HomeScreen.this, getString(R.string.unable_to_retrieve, getString(R.string.home_screen_info)), Toast.LENGTH_SHORT).show();
				}
				if (buttons != null) {
					loadProfilePics(buttons);

					// List.equals compares element by element with ButtonInfo.equals. An equal
					// fresh list keeps the current one and the adapter.
					if (!buttons.equals(HomeScreen.this.buttons)) {
						HomeScreen.this.buttons = buttons;
						buttonsChanged = true;
					}
					else {
						buttonsChanged = false;
					}
				}

				// The wizard check and marquee load run whether or not a fresh list arrived.
				tryShowSetupWizard();
				
				loadMarquee();
			}
		}
		
		private void loadMarquee() {
			// Cancels a running marquee task so its result can't overwrite the newer one.
			if (loadMarqueeTask != null && loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING) {
				PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
				loadMarqueeTask.cancel(true);
			}
			loadMarqueeTask = new LoadMarquee();
			PLUtil.executeAsyncTask(loadMarqueeTask);
		}
		
		/**
		 * Only buttons with an accountID extra go to ProfilePicLoader, and none is started when
		 * there are none.
		 */
		private void loadProfilePics(List<ButtonInfo> buttons) {
			ArrayList<ButtonInfo> accountButtonInfos = new ArrayList<ButtonInfo>();
			for (ButtonInfo button: buttons) {
				if (button.mExtras.getInt("accountID", -1) != -1) {
					accountButtonInfos.add(button);
				}
			}
			
			if (accountButtonInfos.size() > 0) {
				profilePicLoaderTask = new ProfilePicLoader();
				PLUtil.executeAsyncTask(profilePicLoaderTask, accountButtonInfos.toArray(new ButtonInfo[accountButtonInfos.size()]));
			}
		}
		
		private List<ButtonInfo> getButtonsFromCache() { // Build the button list from the cached home screen JSON
			List<ButtonInfo> localButtonList = null;
			
			Scanner s;
			
			try {
				// A missing file returns null, which callers treat differently from an empty list
				// (a file with no known button types).
				s = new Scanner(openFileInput("home_screen.json"));
			} catch (FileNotFoundException e) {
				return localButtonList;
			}
			
			localButtonList = Lists.newArrayList();

			String jsonStr = "";
			// Lines are joined without separators. A parse failure also returns null.
			while (s.hasNextLine()) {
				jsonStr += s.nextLine();
			}
			
			s.close();
			
			JSONObject root;
					
			try {
				root = new JSONObject(jsonStr); // Get the whole thing
			} catch (JSONException e) {
				e.printStackTrace();
				localButtonList = null;
				return localButtonList;
			}
			
			JSONArray buttons = root.optJSONArray("buttons"); // Buttons one by one
			for (int i = 0; i < buttons.length(); ++i) {
				JSONObject buttonInfo = buttons.optJSONObject(i);
				
				String type = buttonInfo.optString("type"); // Identify the type of button we are dealing with
				int id = buttonInfo.optInt("id");
				
				// Buttons of unknown types are skipped.
				if (activityClasses.containsKey(type)) {
					ButtonInfo currentButton = new ButtonInfo();
					
					currentButton.mLabel = buttonInfo.optString("title");
					String imageID = buttonInfo.optString("imageID", "");
					// The drawable is "ic_" plus imageID, or the type when imageID is empty,
					// lowercased, e.g. type NEWS gives ic_news. getIdentifier returns 0 when no
					// such drawable exists.
					currentButton.mIcon = getResources().getIdentifier("ic_" + (imageID.length() == 0 ? type.toLowerCase() : imageID.toLowerCase()), "drawable", getPackageName());
					currentButton.mTarget = activityClasses.get(type);
					currentButton.mExtras = new Bundle();
					currentButton.mExtras.putString("title", currentButton.mLabel);
					currentButton.mExtras.putString("type", type);
					if (id != 0) {
						currentButton.mExtras.putInt("id", id);
					}
					// A custom image is used only when its file is cached, which refreshHomeScreen
					// makes sure of before this runs; mIcon is then null.
					String imageUrl = buttonInfo.optString("imageUrl"); // Custom button image, used only if already cached
					if (PLUtil.validateString(imageUrl)) {
						File customImage = PLUtil.getCachedFile(imageUrl);
						if (customImage.exists()) {
							currentButton.mExtras.putString("imageUrl", imageUrl);
							currentButton.mCustomIcon = customImage;
							currentButton.mIcon = null;
						}
					}
					
					// Account buttons use the account's cached profile picture when the file
					// exists, and their url is built from the ID, e.g. 17 gives /m/accounts/17/.
					if ("MYACCOUNT".equals(type) || "ACCOUNT".equals(type)) {
						int accountID = buttonInfo.optInt("accountID");
						
						Cursor c = Data.selectFromDB("SELECT profilePicUrl FROM Account WHERE _id = " + accountID, db);
						if (c.moveToFirst()) {
							File profilePic = PLUtil.getCachedFile(c.getString(0) != null ? c.getString(0) : "");
							if (profilePic.exists()) {
								currentButton.mProfilePic = profilePic;
								currentButton.mIcon = null;
							}
							
							c.close();
						}
						
						currentButton.mExtras.putInt("accountID", accountID);
						currentButton.mExtras.putString("url", String.format("/m/accounts/%1$s/", buttonInfo.optInt("accountID")));
					}
					else if ("CUSTOM".equals(type)) {
						currentButton.mExtras.putString("url", buttonInfo.optString("url"));

						if (buttonInfo.has("externalApp")) {
							currentButton.mExtras.putString("externalApp", buttonInfo.optString("externalApp"));
						}
					}
					else if ("LOGIN".equals(type)) {
						currentButton.mExtras.putString("title", currentButton.mLabel);
						currentButton.mExtras.putBoolean("fromHome", true);
					}
					else if (TYPE_BASED_INTENTS.contains(type)) {
						currentButton.mExtras.putString("type", type);
						if ("CAFETERIA".equals(type)) {
							currentButton.mExtras.putString("calendarCategory", "_CAFETERIA");
						}
					}
					
					// Stores each type's title for other screens; when two buttons share a type,
					// the later one wins.
					PLUtil.addSetting("BUTTON_TITLE_" + type, currentButton.mLabel);
					
					if (buttonInfo.has("mashID")) {
						currentButton.mExtras.putInt("mashID", buttonInfo.optInt("mashID"));
					}
					
					if (buttonInfo.has("extraID")) {
						currentButton.mExtras.putInt("extraID", buttonInfo.optInt("extraID"));
					}
					
					localButtonList.add(currentButton);
				}
			}
			
			return localButtonList;
		}
	}
	
	private class LoadMarquee extends AsyncTask<Object, Void, Boolean> { // Load the top stories marquee
		/**
		 * Captured when the task is created, before onPostExecute changes showMarquee.
		 * onPostExecute uses it to see whether the marquee was turned on or off, which changes the
		 * page count.
		 */
		private boolean oldShowMarquee = showMarquee;
		/** Worked out in doInBackground and handed to the screen in onPostExecute, on the UI thread. */
		private boolean newShowMarquee;
		/**
		 * Starts as the current cursor, so an unchanged result keeps it when onPostExecute copies
		 * it back.
		 */
		private Cursor newMarqueeItems = marqueeItems;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			PLLog.debug(HomeScreen.this, "Loading marquee");
			Boolean needsUpdate;
			// With no news feeds selected, the marquee is hidden and nothing is queried.
			if (!PLUtil.validateString(PLUtil.getSetting("news_selected", ""))) {
				newShowMarquee = false;
				newMarqueeItems = null;
				PLLog.debug(HomeScreen.this, "No news feeds selected. Hiding marquee. Setting: \"" + PLUtil.getSetting("news_selected", "") + "\"");
				needsUpdate = false;
			} else {
				newShowMarquee = true;
				List<Integer> items = Lists.newArrayList();

				// When stale, stories are fetched and saved in one batch, keeping their IDs in
				// server order. If the fetch fails, the empty list is still stored and marked
				// fresh, which hides the marquee until top stories go stale or are cleared.
				if (PLUtil.isResourceStale(Resource.TOP_STORIES)) {
					PLLog.debug(HomeScreen.this, "Loading top stories from server");
					
					final JSONArray jTopStories = Api.TopStories();
					if (jTopStories != null) {
						try {
							final Dao<Article, Integer> dao = db.getArticles();
							
							items = dao.callBatchTasks(new Callable<List<Integer>>() {
								@Override
								public List<Integer> call() throws Exception {
									List<Integer> items = Lists.newArrayList();
									
									for (int i = 0; i < jTopStories.length(); ++i) {
										JSONObject jStory = jTopStories.optJSONObject(i);
										items.add(jStory.optInt("feedEntryID"));
										dao.createOrUpdate(Article.fromJSON(jStory));
									}

									return items;
								}
							});
						} catch (SQLException e) {
							PLLog.printStackTrace(e);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					PLUtil.addSetting("marquee_entry_ids", PLUtil.join(items));
					PLUtil.setUpdatedTime(Resource.TOP_STORIES);

					PLLog.debug(HomeScreen.this, "Server returned marquee items: " + PLUtil.join(items));
				} else {
					items = PLUtil.getSetting("marquee_entry_ids");
					PLLog.debug(HomeScreen.this, "Cached marquee items: " + PLUtil.join(items));
				}

				if (items.size() == 0) {
					newShowMarquee = false;
					newMarqueeItems = null;
					PLLog.debug(HomeScreen.this, "No marquee items. Hiding marquee.");
					needsUpdate = false;
				}
				else {
					List<Integer> currentMarqueeItems = Lists.newArrayList();
					// Reads the shown cursor from this worker thread to get the current IDs in
					// display order.
					if (marqueeItems != null) {
						marqueeItems.moveToPosition(-1);
						while (marqueeItems.moveToNext()) {
							currentMarqueeItems.add(marqueeItems.getInt(0));
						}

						// Compares in order: the IDs from the current cursor, which is sorted by
						// postedDate descending, against the new list. On a match the old cursor
						// is kept, the marquee stays shown, and false is returned.
						if (items.equals(currentMarqueeItems)) {
							PLLog.debug(HomeScreen.this, "Marquee items have not changed.");
							return false;
						}
					}

					// Stories missing from the local database give zero rows and hide the marquee,
					// yet still count as an update.
					newMarqueeItems = getMarqueeItems(items);
					if (newMarqueeItems.getCount() == 0) {
						PLLog.debug(HomeScreen.this, "Marquee query returned no items");
						newShowMarquee = false;
					}
					PLLog.debug(HomeScreen.this, "Marquee needs update. Show marquee: " + (newShowMarquee ? "Yes" : "No") + ". # Items: " + newMarqueeItems.getCount());

					needsUpdate = true;
				}
			}
			return needsUpdate;
		}
		
		@Override
		protected void onPostExecute(Boolean needsUpdate) {
			PLLog.debug(HomeScreen.this, "Marquee needs update: " + (needsUpdate ? "Yes" : "No"));
			// Results are applied here on the UI thread, where the adapter reads them.
			showMarquee = newShowMarquee;
			marqueeItems = newMarqueeItems;
			
			int currentPage = pager.getCurrentItem();
			
			// A new adapter is needed when none exists, the buttons changed, or the marquee was
			// turned on or off, since each changes the page count and layout of page 0.
			if (homeScreenAdapter == null || buttonsChanged || oldShowMarquee != showMarquee) {
				PLLog.debug(HomeScreen.this, "Adapter " + (homeScreenAdapter == null ? "is" : "is not") + " null.");
				PLLog.debug(HomeScreen.this, "Buttons changed: " + (buttonsChanged ? "Yes" : "No"));
				PLLog.debug(HomeScreen.this, "Was Showing Marquee: " + (oldShowMarquee ? "Yes" : "No"));
				PLLog.debug(HomeScreen.this, "Will Show Marquee: " + (showMarquee ? "Yes" : "No"));
				
				homeScreenAdapter = new HomeScreenAdapter();
				
				pager.setAdapter(homeScreenAdapter);
				pager.setVisibility(View.VISIBLE);
				pageIndicator.setViewPager(pager);
				pageIndicator.setOnPageChangeListener(homeScreenAdapter);
			}
			
			if (showMarquee) {
				PLLog.debug(HomeScreen.this, "Marquee wants load. Populating.");
				marqueeWantsLoad = true;
				populateMarquee();
			}
			
			// The current page is restored after any adapter swap, and a single page hides the
			// indicator.
			pager.setCurrentItem(currentPage);
			((View) pageIndicator).setVisibility(homeScreenAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
			viewSwitcher.setDisplayedChild(1);
		}
	}
	
	/**
	 * Stored as each marquee child's tag, so populateMarquee can reuse a child without looking up
	 * its views again.
	 */
	private class MarqueeItemViewHolder {
		ViewSwitcher toggle;
		ImageView background;
		TextView title;
	}

	private class HomeScreenAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		/**
		 * Page 0 is kept here while the marquee shows, so its flipper survives being destroyed and
		 * recreated; notifyDataSetChanged clears it.
		 */
		ViewGroup marqueePage;
		/**
		 * Set on each instantiateItem: 6 (two columns by three rows) with six or fewer buttons,
		 * otherwise 9.
		 */
		private int itemsPerPage = 9;
		
		public HomeScreenAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// The marquee page carries a row of three buttons, or two in the two-column grid of six or
			// fewer. With the marquee and 14 buttons, ceil((14 - 3) / 9.0) + 1 = 2 + 1 = 3 pages;
			// without it, ceil(14 / 9.0) = 2. With 3 buttons and the marquee, ceil(1 / 9.0) + 1 = 2;
			// with 2, ceil(0 / 9.0) is 0, so there is one page.
			return buttons == null ? 0 :
				!showMarquee ? (int) Math.ceil(buttons.size() / 9.0) : (int) Math.ceil((buttons.size() - (buttons.size() <= 6 ? 2 : 3)) / 9.0) + 1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every page uses the marquee layout; other pages hide the marquee view.
			ViewGroup page = (ViewGroup) PLUtil.inflate(HomeScreen.this, R.layout.home_screen_page_marquee, container);
			GridLayout grid = (GridLayout) page.findViewById(R.id.buttons);

			boolean marqueeIsNew = false;

			int cols;
			if (buttons.size() <= 6) {
				cols = 2;
				itemsPerPage = 6;
			} else {
				cols = 3;
				itemsPerPage = 9;
			}
			grid.setColumns(cols);
			
			PLLog.debug(HomeScreen.this, "Creating page " + position + ". Columns: " + cols + ". Items per page: " + itemsPerPage + ".");
			
			int start;
			int end;
			if (position == 0 && showMarquee) {
				grid.setRows(1);
				
				// A reused page 0 is returned as it is, with its buttons and marquee.
				if (marqueePage != null) { // Reuse the marquee page
					PLLog.debug(HomeScreen.this, "Using existing marquee page.");
					PLLog.debug(HomeScreen.this, "Marquee is visible: " + (marqueePage.getVisibility() == View.VISIBLE ? "Yes" : "No"));
					
					container.addView(marqueePage);
					return marqueePage;
				}
				
				PLLog.debug(HomeScreen.this, "Creating marquee page.");
				
				marqueePage = page;
				
				marquee = (ViewFlipper) marqueePage.findViewById(R.id.marquee);
				marquee.setVisibility(View.VISIBLE);
				marqueeIsNew = true;
				start = 0;
				// The marquee page holds the first cols buttons, e.g. 0 to 3 with three columns.
				end = cols; // The marquee page has a single row of buttons
				
				PLLog.debug(HomeScreen.this, "Marquee page has buttons " + start + " through " + end + ".");
			}
			else {
				grid.setRows(3);
				page.findViewById(R.id.marquee).setVisibility(View.GONE);
				
				/*
				 * Work out which buttons appear on this page, accounting for the
				 * single row of buttons on the marquee page.
				 */
				
				if (showMarquee) {
					// The offset is the slots page 0 does not use, itemsPerPage minus cols. With
					// 14 buttons, page 1 gets 9 - 6 = 3 to 12 and page 2 gets 12 to 14; with 6
					// buttons, page 1 gets 6 - 4 = 2 to 6.
					start = position * itemsPerPage - (buttons.size() <= 6 ? 4 : 6);
					if (start + itemsPerPage > buttons.size()) { // Last page
						end = buttons.size();
					}
					else {
						// Reached only with more than six buttons, when itemsPerPage is 9.
						end = start + 9;
					}
				}
				else {
					// Without the marquee, pages are plain slices, e.g. with 14 buttons page 0
					// holds 0 to 9 and page 1 holds 9 to 14.
					start = position * itemsPerPage;
					if (start + itemsPerPage > buttons.size()) { // Last page
						end = buttons.size();
					}
					else {
						end = start + itemsPerPage;
					}
				}
				
				PLLog.debug(HomeScreen.this, "Page " + position + " has buttons " + start + " through " + end + ".");
			}
			
			List<ButtonInfo> pageButtons = buttons.subList(start, end);
			for (ButtonInfo bi: pageButtons) {
				View b = PLUtil.GetPump().inflate(R.layout.home_screen_button, page, false);
				
				if (b != null) {
					TextView label = (TextView) b.findViewById(R.id.label);
					label.setText(bi.mLabel);
					
					ImageView imageView = (ImageView) b.findViewById(R.id.icon);
					// Account icons are recorded so ProfilePicLoader and AccountChangedReceiver
					// can update them later.
					if (bi.mExtras.getInt("accountID", -1) != -1) { // Remember account icons so profile pictures can be updated later
						profilePicImageViewMap.put(bi.mExtras.getInt("accountID"), imageView);
					}
					// Icon order: profile picture, then custom image, then the drawable resource.
					if (bi.mProfilePic != null && bi.mProfilePic.exists()) {
						imageView.setImageBitmap(PLUtil.decodeFile(bi.mProfilePic, iconSize, iconSize));
					} else if (bi.mCustomIcon != null && bi.mCustomIcon.exists()) {
						imageView.setImageBitmap(PLUtil.decodeFile(bi.mCustomIcon, iconSize, iconSize));
					}
					else {
						imageView.setImageResource(bi.mIcon);
					}
					
					b.setTag(bi);
					
					b.setOnClickListener(HomeScreen.this);
					
					grid.addView(b);
				}
			}
			
			// Pages after the first get invisible views for the empty slots, e.g. 5 buttons on a
			// 9-slot page add 4. These have no tag or listener.
			if (pageButtons.size() < itemsPerPage && position != 0) { // Pad partial pages with invisible buttons
				for (int i = pageButtons.size(); i < itemsPerPage; ++i) {
					View b = PLUtil.GetPump().inflate(R.layout.home_screen_button, page, false);
					
					if (b != null) {
						b.setVisibility(View.INVISIBLE);
						
						page.addView(b);
					}
				}
			}
			
			// A new marquee page is filled at once. A rebuilt page 0 is filled only when the
			// marquee still wants loading, has never loaded, and the marquee task has finished.
			if (marqueeIsNew) { // Fill the newly created marquee
				PLLog.debug(HomeScreen.this, "Populating new marquee page.");
				populateMarquee();
			}
			else {
				PLLog.debug(HomeScreen.this, "Page " + position + ". Marquee wants load: " + (marqueeWantsLoad ? "Yes" : "No") + ". Marquee is loaded: " + (marqueeIsLoaded ? "Yes" : "No"));
				if (position == 0 && marqueeWantsLoad && !marqueeIsLoaded) {
					PLLog.debug(HomeScreen.this, "Marquee task " + (loadMarqueeTask == null ? "is" : "is not") + " null.");
					if (loadMarqueeTask != null) {
						PLLog.debug(HomeScreen.this, "Marquee task " + (loadMarqueeTask.getStatus() == AsyncTask.Status.FINISHED ? "is" : "is not") + " finished.");
						if (loadMarqueeTask.getStatus() == AsyncTask.Status.FINISHED) {
							PLLog.debug(HomeScreen.this, "Page 0, marquee wants load, but is not yet loaded. Load marquee task is finished. Re-populating marquee.");
							populateMarquee();
						}
					}
				}
			}
			
			container.addView(page);

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public void notifyDataSetChanged() {
			PLLog.debug(HomeScreen.this, "PageAdapter notifyDataSetChanged");
			
			// Dropping the cached page makes the next page 0 build a new marquee.
			marqueePage = null;

			super.notifyDataSetChanged();
		}

		@Override
		public void onPageScrolled(int position,
				float positionOffset,
				int positionOffsetPixels) {
		}

		// Analytics
		@Override
		public void onPageSelected(int position) {
			// Logged only when leaving the first page.
			if (previousPage == 0 && position != 0) {
				PLUtil.analyticsTrackEvent(HomeScreen.this, "Scroll off first page");
			}
			previousPage = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	private class LoadMarqueeImage extends AsyncTask<Object, Void, Bitmap> { // Downloads a marquee image
		private String url;
		private Integer id;
		private MarqueeItemViewHolder tag;
		private String feedType;
		/**
		 * Set only when the download failed; onPostExecute puts it in place of the shared cursor.
		 */
		private Cursor refreshedItems;
		
		public LoadMarqueeImage(String url, Integer id, MarqueeItemViewHolder tag, String feedType) {
			super();
			this.url = url;
			this.id = id;
			this.tag = tag;
			this.feedType = feedType;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;
			try {
				// If the download gives no file, the entry's imgUrl is cleared, so later populates
				// use the default background instead of trying again.
				File f = Api.getAndSaveStaticResource(url);
				if (f != null) {
					bitmap = PLUtil.decodeFile(f);
				}
				else {
					ContentValues cv = new ContentValues();
					cv.putNull("imgUrl");
					Data.updateInDB("FeedEntry", cv, "_id = " + id, db);
					// A fresh query, which onPostExecute puts in place of the shared cursor.
					refreshedItems = getMarqueeItemsFromSetting();
				}
			}
			catch (OutOfMemoryError e) {
				PLLog.error(HomeScreen.this, "Out of memory error loading marquee image", e);
			}
			finally {
				// In finally, so even an out-of-memory error frees the entry for another attempt.
				loadingImages.remove(id);
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread, which is where the shared cursor is replaced.
			if (refreshedItems != null) marqueeItems = refreshedItems;
			tag.toggle.setDisplayedChild(1);
			
			if (bitmap != null) {
				tag.background.setImageBitmap(bitmap);
			}
			else {
				tag.background.setImageResource(marqueeDefaultBackground(feedType));
			}
		}
	}
	
	/**
	 * Describes one home screen button.
	 */
	private class ButtonInfo {
		/**
		 * Null when a profile picture or custom image replaces the drawable.
		 */
		Integer mIcon;
		String mLabel;
		Class mTarget;
		Bundle mExtras;
		File mProfilePic;
		File mCustomIcon;
		
		/**
		 * Buttons must share the same target class; then the label, url and imageUrl are compared
		 * (nulls first), the icon only when this button has no profile picture, and extraID only
		 * when this one has one. For example, two NEWS buttons titled "News" and "Headlines"
		 * differ.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			
			if (o instanceof ButtonInfo) {
				final ButtonInfo bi = (ButtonInfo) o;
				if (mTarget == bi.mTarget) {
					ComparisonChain chain = ComparisonChain.start();
					chain.compare(mLabel, bi.mLabel);
					// Compare custom button URLs
					chain.compare(mExtras.getString("url"), bi.mExtras.getString("url"), Ordering.natural().nullsFirst());
					// Compare custom button image URLs
					chain.compare(mExtras.getString("imageUrl"), bi.mExtras.getString("imageUrl"), Ordering.natural().nullsFirst());
					// Compare default icons
					if(mProfilePic == null) {
						chain.compare(mIcon, bi.mIcon, Ordering.natural().nullsFirst());
					}
					// Compare extraIDs
					if (mExtras.get("extraID") != null) {
						chain.compare(mExtras.getInt("extraID"), bi.mExtras.getInt("extraID"));
					}
					ret = chain.result() == 0;
				}
			}
			
			return ret;
		}
	}
	
	private class ProfilePicLoader extends AsyncTask<ButtonInfo, ButtonInfo, Void> { // Loads profile pictures for account buttons, downloading missing ones
		@Override
		protected Void doInBackground(ButtonInfo... values) {
			for (ButtonInfo buttonInfo: values) {
				int accountID = buttonInfo.mExtras.getInt("accountID");
				File profilePic = null;
				// Accounts not stored locally get the default account icon.
				if (Account.loadAccount(accountID) != null) { // Only for accounts stored locally
					Cursor c = Data.selectFromDB("SELECT _id, profilePicUrl FROM Account WHERE _id = " + accountID, db);
					if (c.moveToFirst()) {
						String newPicUrl = c.getString(1);
						// The same File is checked after the download below, so a picture saved by
						// that download is used.
						profilePic = PLUtil.getCachedFile(c.getString(1));
						if (PLUtil.validateString(newPicUrl) && !profilePic.exists()) {
							Api.getAndSaveStaticResource(newPicUrl);
						}
						
						c.close();
					}
				}
				
				if (profilePic != null && profilePic.exists()) {
					buttonInfo.mProfilePic = profilePic;
					buttonInfo.mIcon = null;
				}
				else {
					buttonInfo.mIcon = R.drawable.ic_account;
					buttonInfo.mProfilePic = null;
				}
				
				// Each button is published when done, so icons update one by one.
				publishProgress(buttonInfo);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ButtonInfo... values) {
			ButtonInfo buttonInfo = values[0];
			int accountID = buttonInfo.mExtras.getInt("accountID");
			
			// Only buttons whose page has been built have an image view to update.
			if (buttonInfo.mProfilePic != null && profilePicImageViewMap.get(accountID) != null) {
				profilePicImageViewMap.get(accountID).setImageBitmap(PLUtil.decodeFile(buttonInfo.mProfilePic, iconSize, iconSize));
			}
		}
	}
}
