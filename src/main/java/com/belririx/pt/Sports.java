/*
 * Shows a tabbed sports screen with up to three tabs (a news feed, a scores page and a websites
 * page), each created only when its setting or a matching database row allows it. All tab
 * fragments are added to one FrameLayout and switched by show/hide in onTabSelected, which also
 * hands the shared refresh menu item to whichever fragment is visible. The settings menu item
 * opens a selector for the current tab; onActivityResult loads the chosen link into the web view
 * and stores it for the next launch. A sports-changed broadcast or a news settings result sets
 * needsRefresh, and onPostResume then reloads the news feed. If no tab can be built, an error
 * dialog closes the activity.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.FrameLayout;

public class Sports extends PLFragmentActivity implements TabListener {
	/**
	 * Each of these fragment fields stays null when its tab was not created, which is why the code
	 * checks it for null before hiding it or clearing its refresh item.
	 */
	private MashFragment mMash;
	private WebViewFragment mScores;
	private WebViewFragment mSites;
	private MenuItem mRefreshMenuItem;
	private MenuItem mSettingsMenuItem;
	/**
	 * Set by the broadcast receiver and by a NEWS result. Cleared only in onPostResume, and only
	 * once a news fragment exists to reload.
	 */
	private Boolean needsRefresh = false;
	/**
	 * These values serve both as tab tags and as startActivityForResult request codes, so
	 * onActivityResult can map a result back to its tab.
	 */
	private final int NEWS = 0, SCORES = 1,	SITES = 2;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return ""; // Sent per tab in onTabSelected
	}
	
	private BroadcastReceiver sportsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		PLUtil.registerReceiver(sportsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
		
		// All fragments share this one container, and only one is visible at a time because
		// onTabSelected hides the others.
		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);

		// One transaction collects every fragment add and is committed before any tab is added to
		// the action bar.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		List<Tab> tabs = Lists.newArrayList();
		
		// News Tab
		if (PLUtil.getSetting("sports_updates", false)) {
			Bundle args = new Bundle();
			args.putInt("mash", Constants.MASH_ID_SPORTS);
			args.putBoolean("refresh", false);
			Fragment restored = getSupportFragmentManager().findFragmentByTag("mash");   // retained across a turn
			mMash = restored != null ? (MashFragment) restored : (MashFragment) Fragment.instantiate(this, MashFragment.class.getName(), args);
			mMash.setRetainInstance(true);
			Tab tab = getSupportActionBar().newTab().setTabListener(this).setText(R.string.news).setTag(NEWS);
			tabs.add(tab);
			if (restored == null) ft.add(R.id.root, mMash, "mash");
		}
		
		// -1 means no scores page has been chosen, and then the tab is not built at all.
		int selected = PLUtil.getSetting("sports_scores_selected", -1);
		
		// Scores Tab
		if (selected != -1) {
			// If the stored id no longer matches a row, the first SPORTSCORE link is used instead.
			// For example, a stored id 7 with no row 7 falls back to any scores link. If that
			// query is also empty, the tab is skipped.
			Cursor c = Data.selectFromDB("SELECT url FROM CustomLink WHERE _id = " + selected, db);
			if (c.getCount() == 0) {
				c = Data.selectFromDB("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1", db);
			}
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				c.close();
				Fragment restored = getSupportFragmentManager().findFragmentByTag("scores");   // retained across a turn
				mScores = restored != null ? (WebViewFragment) restored : (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
				mScores.setRetainInstance(true);
				Tab tab = getSupportActionBar().newTab().setTabListener(this).setText(R.string.scores).setTag(SCORES);
				tabs.add(tab);
				if (restored == null) ft.add(R.id.root, mScores, "scores");
			}
		}

		// Same steps as the scores tab, but using the sites setting and SPORTWEBSITE links.
		selected = PLUtil.getSetting("sports_sites_selected", -1);
		
		// Websites Tab
		if (selected != -1) {
			Cursor c = Data.selectFromDB("SELECT url FROM CustomLink WHERE _id = " + selected, db);
			if (c.getCount() == 0) {
				c = Data.selectFromDB("SELECT url FROM CustomLink WHERE type = 'SPORTWEBSITE' LIMIT 1", db);
			}
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				c.close();
				Fragment restored = getSupportFragmentManager().findFragmentByTag("sites");   // retained across a turn
				mSites = restored != null ? (WebViewFragment) restored : (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
				mSites.setRetainInstance(true);
				Tab tab = getSupportActionBar().newTab().setTabListener(this).setText(R.string.sites).setTag(SITES);
				tabs.add(tab);
				if (restored == null) ft.add(R.id.root, mSites, "sites");
			}
		}
		// Tabs are added only after the fragments are queued, because selecting a tab shows and
		// hides those fragments.
		ft.commit();
		for (Tab t : tabs) {
			getSupportActionBar().addTab(t);
		}
		
		// A zero tab count means no setting or row produced a tab. The dialog cannot be cancelled,
		// so only its button dismisses it, and dismissing it finishes the activity.
		if (getSupportActionBar().getTabCount() == 0) {
			PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage("An error has occurred. Please try again later.")
			.setNeutralButton(R.string.ok, null)
			.setCancelable(false)
			.show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
				}
			});
		} else if (savedInstanceState != null) {
			// The index restored here is the position saved in onSaveInstanceState, counted among
			// the tabs built in this pass.
			Tab selectedTab = getSupportActionBar().getTabAt(savedInstanceState.getInt("tab"));
			getSupportActionBar().selectTab(selectedTab);
		} else {
			getSupportActionBar().selectTab(tabs.get(0));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab's position is saved, not its tag, so the restore in onCreate relies on the same
		// tabs being built again.
		outState.putInt("tab", getSupportActionBar().getSelectedTab().getPosition());
	}
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		action_menu = menu;
		// This item is shared: onTabSelected gives it to the visible fragment and gives null to
		// the hidden ones.
		mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh);
        mRefreshMenuItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        mSettingsMenuItem = menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
        mSettingsMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // No tab is selected when none could be created
        Tab selectedTab = getSupportActionBar().getSelectedTab();
        if (selectedTab == null) {
        	return true;
        }
        // Tabs are first selected in onCreate, before this menu exists, so onTabSelected handed
        // out a null item. This passes the real item to the fragment on screen.
        switch ((Integer)selectedTab.getTag()) {
        case NEWS: mMash.setRefreshMenuItem(mRefreshMenuItem); break;
        case SCORES: mScores.setRefreshMenuItem(mRefreshMenuItem); break;
        case SITES: mSites.setRefreshMenuItem(mRefreshMenuItem); break;
        }
        return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	// The tag of the selected tab decides which fragment handles refresh and which selector
    	// settings opens.
    	int t = (Integer)getSupportActionBar().getSelectedTab().getTag();
    	
        switch (item.getItemId()) {
        case R.id.ab_refresh:
        	if (t == NEWS) {
        		return mMash.onOptionsItemSelected(item);
        	} else if (SCORES == t) {
        		return mScores.onOptionsItemSelected(item);
        	} else if (SITES == t) {
        		return mSites.onOptionsItemSelected(item);
        	}
        case R.id.ab_settings:
        	// News opens SourceSelection limited to sports sources. Scores and sites open
        	// SportsPageSelector with the same type strings that onCreate uses to query
        	// CustomLink. The request code is the tab constant, so the result can be routed back.
        	Intent i = new Intent();
        	int requestCode = 0;
        	
        	if (t == NEWS) {
        		i.setClass(this, SourceSelection.class).putExtra("types", EnumSet.of(SourceSelection.SourceType.SPORTS)).putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        		requestCode = NEWS;
        	} else if (SCORES == t) {
				i.setClass(this, SportsPageSelector.class).putExtra("type", "SPORTSCORE").putExtra("title", getString(R.string.placeholder_scores, getTitle())).putExtra("logo", R.drawable.ic_sports);
				requestCode = SCORES;
        	} else if (SITES == t) {
        		i.setClass(this, SportsPageSelector.class).putExtra("type", "SPORTWEBSITE").putExtra("title", getString(R.string.placeholder_sites, getTitle())).putExtra("logo", R.drawable.ic_sports);
        		requestCode = SITES;
        	}
        	
			startActivityForResult(i, requestCode);
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SportsPageSelector returns the chosen CustomLink id as the result code itself. An id
		// equal to RESULT_CANCELED (0) is therefore read as no choice. For the NEWS request, any other
		// result just marks the news feed for reload.
		if (resultCode != RESULT_CANCELED) {
			// Any non-cancelled result for the news request only marks the feed for reload.
			if (requestCode == NEWS) {
				needsRefresh = true;
			} else {
				// The prefix builds the setting keys. For SCORES, "sports_scores" gives
				// "sports_scores_selected", which onCreate reads on the next launch, and
				// "sports_scores_recent".
				String type;
				
				if (requestCode == SCORES) {
					type = "sports_scores";
				} else {
					type = "sports_sites";
				}
				
				// Handle results from SportsPageSelector
				String query = "SELECT url FROM CustomLink WHERE _id = " + resultCode + ";";
				// The result code is used directly as the row id. For example, a result of 42
				// loads the url of CustomLink row 42 into the scores or sites web view.
				Cursor row = Data.selectFromDB(query, db);
				row.moveToFirst();
				(requestCode == SCORES ? mScores : mSites).loadWebsite(row.getString(0));
				row.close();
				// Records the choice as recent and makes it the saved selection, so the next
				// onCreate opens it.
				PLUtil.updateRecent(type + "_recent", resultCode);
				PLUtil.addSetting(type + "_selected", resultCode);
			}
		}
	}
	
	@Override
    protected void onPostResume() {
    	super.onPostResume();
    	// onActivityResult runs before the activity resumes, so a news result that set the flag is
    	// handled here in the same resume. Without a news fragment the flag stays set.
    	if (needsRefresh && mMash != null) {
    		mMash.loadFeedIDs();
    		needsRefresh = false;
    	}
    }

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Each case shows its own fragment and gives it the refresh item. It hides the other fragments
	 * and detaches the item from them, so only the visible one updates it. onTabUnselected stays
	 * empty because this method does all the hiding.
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
        switch ((Integer)tab.getTag()) {
        case NEWS:
        	PLUtil.analyticsSendView("Mash - Sports");
        	// The settings item is null until the options menu is created. News settings are
        	// always offered.
        	if (mSettingsMenuItem != null) {
	        	mSettingsMenuItem.setVisible(true);
	        }
        	// mMash is used without a null check because the NEWS tab exists only when mMash was
        	// set in onCreate.
        	ft.show(mMash);mMash.setRefreshMenuItem(mRefreshMenuItem);
	        if (mScores != null) { mScores.setRefreshMenuItem(null); ft.hide(mScores); }
	        if (mSites != null) { mSites.setRefreshMenuItem(null); ft.hide(mSites); }
	        break;
        case SCORES:
        	PLUtil.analyticsSendView("Web View - Sports Score");
        	if (mSettingsMenuItem != null) {
        		// Scores settings appear only when the sports_scores_multiple setting is true.
        		mSettingsMenuItem.setVisible(PLUtil.getSetting("sports_scores_multiple", false));
        	}
        	ft.show(mScores); mScores.setRefreshMenuItem(mRefreshMenuItem);
        	if (mSites != null) { mSites.setRefreshMenuItem(null); ft.hide(mSites); }
        	if (mMash != null) { mMash.setRefreshMenuItem(null); ft.hide(mMash); }
        	break;
        case SITES:
        	PLUtil.analyticsSendView("Web View - Sports Website");
        	if (mSettingsMenuItem != null) {
	        	mSettingsMenuItem.setVisible(PLUtil.getSetting("sports_sites_multiple", false));
	        }
        	ft.show(mSites); mSites.setRefreshMenuItem(mRefreshMenuItem);
	        if (mScores != null) { mScores.setRefreshMenuItem(null); ft.hide(mScores); }
	        if (mMash != null) { mMash.setRefreshMenuItem(null); ft.hide(mMash); }
	        break;
        }
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}
}
