/*
 * Lets the user choose which news feeds, sports feeds, calendars, cafeteria calendars, media
 * sources and inbox organizations to follow, for the set of source types passed in the launching
 * intent. The screen has two levels: a list of organizations, then, after a tap, a checkable list
 * of that organization's sources that replaces it until back or a menu item is pressed. onCreate
 * copies each type's saved selection into two sets, original and updated. Only updated is edited
 * by the toggles, which also keep the tapped organization's selected count current. onPause
 * compares the two sets per type, saves what changed, clears the matching cache timestamps and
 * broadcasts the change; inbox changes are also pushed to the server.
 */
package com.belririx.pt;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class SourceSelection extends PLListActivity {
	/**
	 * One constant per kind of selectable source; the launching intent passes an EnumSet of them
	 * under "types", and headers in the source list are rows holding these constants.
	 */
	public enum SourceType {
		NEWS, SPORTS, CALENDARS, CALENDARS_CAFETERIA, NOTIFICATIONS, MEDIA;
		/**
		 * Cafeteria menus use a localized label; every other constant keeps its first letter and
		 * lowercases the rest, so NEWS gives "News" and CALENDARS gives "Calendars". onCreate
		 * uppercases this text to build a settings key, so NEWS looks up "BUTTON_TITLE_NEWS".
		 */
		public String toString() {
			String name = super.toString();
			if ("CALENDARS_CAFETERIA".equals(name)) {
				name = PLApplication.getContext().getString(R.string.Cafeteria_Menus);	
			}
			else {
				name = name().charAt(0) + name.substring(1).toLowerCase();
			}
			return name;
		}
		
		/**
		 * The keys returned here are the same setting names onPause writes each changed selection
		 * to.
		 */
		public String getSelectedSettingName() {
			String name = null;
			switch (this) {
			case NEWS: 
				name = "news_selected";
				break;
			case SPORTS: 
				name = "sports_selected";
				break;
			case CALENDARS: 
				name = "calendars_selected_native";
				break;
			case CALENDARS_CAFETERIA: 
				name = "calendars_selected_native_CAFETERIA";
				break;
			case NOTIFICATIONS: 
				name = "inbox_following";
				break;
			case MEDIA: 
				name = "media_sources_selected";
				break;
			}
			return name;
		}
	};

	/**
	 * Pairs an organization with the counts shown on its row; -1 in either count means it has not
	 * been computed yet, and getView fills both in once that organization's sources are no longer
	 * stale.
	 */
	private class OrganizationWithSources implements PLFilter.PLFilterable  {
		Organization organization;
		/**
		 * Raised and lowered by updateSource as rows are toggled, so the organization row and the
		 * "All" row reflect edits without a new database query.
		 */
		int selectedCount = -1;
		int availableCount = -1;
		
		@Override
		public String getFilterString() {
			return organization.getFilterString();
		}
	}

	
	private AsyncTask backgroundTask;   //Keeping track of this so we can cancel in onDestroy
	private SourceOrganizationAdapter organizationAdapter;
	/**
	 * Organizations whose sources are being fetched; getView checks this so that redrawing a row
	 * during a fetch does not start a second fetch for the same organization.
	 */
	private Set<Organization> currentlyLoading = Sets.newHashSet();

	/**
	 * Read once in onCreate and never changed; every map lookup below is guarded by a contains
	 * check on this set.
	 */
	private EnumSet<SourceType> types;
	private boolean forStream;
	/**
	 * Only types in the types set get entries, so get() for any other type returns null. Both maps
	 * hold sorted sets, so equals compares the IDs they contain and ignores the order they were
	 * loaded in.
	 */
	private Map<SourceType, Set<Integer>> original = Maps.newHashMap();
	/**
	 * The working selection: row toggles add and remove IDs here, and getView reads it to set each
	 * row's checked state.
	 */
	private Map<SourceType, Set<Integer>> updated = Maps.newHashMap();
	/**
	 * Maps a SourceType to the header text read from settings; when there is no setting, the
	 * type's own toString() is used.
	 */
	private Map titleMap = Maps.newHashMap();
	
	/**
	 * Static so every adapter row shares the same instances; each onCreate reloads them and gives
	 * them bounds.
	 */
	private static Drawable RSS_ICON;
	private static Drawable FACEBOOK_ICON;
	private static Drawable TWITTER_ICON;
	private static Drawable YOUTUBE_ICON;
	private static Drawable DROPBOX_ICON;
	private static Drawable FLICKR_ICON;
	private static Drawable INSTAGRAM_ICON;


	/**
	 * With exactly one type the title names it, for example {SPORTS} with selectOrganization false
	 * gives "Setup Sports"; with several types the generic title is used. True appends " - Select
	 * Organization".
	 */
	private String getAnalyticsViewTitle(boolean selectOrganization) {
		String title = "Follow Schools";
		if (types.size() > 1) {
			title = "Follow Schools";	
		}
		else if (types.contains(SourceType.NEWS)) {
			title = "Setup News";
		} 
		else if (types.contains(SourceType.SPORTS)) {
			title = "Setup Sports";
		} 
		else if (types.contains(SourceType.CALENDARS)) {
			title = "Setup Calendars";
		} 
		else if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
			title = "Setup Menus";
		} 
		else if (types.contains(SourceType.NOTIFICATIONS)) {
			title = "Setup Notifications";
		} 
		else if (types.contains(SourceType.MEDIA)) {
			title = "Setup Media";
		}
		
		return title + (selectOrganization ? " - Select Organization" : "");
	}
	
	/**
	 * The organization-list form; CreateSourceAdapter sends the form without the suffix once a
	 * source list is shown.
	 */
	protected String getAnalyticsViewTitle() {
		return this.getAnalyticsViewTitle(true);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RSS_ICON = getResources().getDrawable(R.drawable.ic_rss_small);
		FACEBOOK_ICON = getResources().getDrawable(R.drawable.ic_facebook);
		TWITTER_ICON = getResources().getDrawable(R.drawable.ic_twitter_small);
		YOUTUBE_ICON = getResources().getDrawable(R.drawable.ic_youtube_small);
		DROPBOX_ICON = getResources().getDrawable(R.drawable.ic_dropbox_small);
		FLICKR_ICON = getResources().getDrawable(R.drawable.ic_flickr_small);
		INSTAGRAM_ICON = getResources().getDrawable(R.drawable.ic_instagram_small);
		// setCompoundDrawables draws a drawable at its own bounds, so each icon is given a 20dp
		// square here before any row uses it.
		int size = PLUtil.toDP(20);
		RSS_ICON.setBounds(0, 0, size, size);
		FACEBOOK_ICON.setBounds(0, 0, size, size);
		TWITTER_ICON.setBounds(0, 0, size, size);
		YOUTUBE_ICON.setBounds(0, 0, size, size);
		DROPBOX_ICON.setBounds(0, 0, size, size);
		FLICKR_ICON.setBounds(0, 0, size, size);
		INSTAGRAM_ICON.setBounds(0, 0, size, size);

		Intent i = getIntent();

		// The extra must be present: every later method calls contains() on this set, and the loop
		// below would fail on null.
		types = (EnumSet<SourceType>)getIntent().getSerializableExtra("types");
		forStream = i.getBooleanExtra("forStream", false);

		for (SourceType type : types) {
			titleMap.put(type, PLUtil.getSetting("BUTTON_TITLE_" + type.toString().toUpperCase(), type.toString()));
		}

		// Each type gets two separate sets built from the same list, so edits to updated leave
		// original unchanged until onPause compares them.
		if (types.contains(SourceType.NEWS)) {
			List<Integer> selected = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
			original.put(SourceType.NEWS, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.NEWS, Sets.<Integer>newTreeSet(selected));
		}
		if (types.contains(SourceType.SPORTS)) {
			List<Integer> selected = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS);
			original.put(SourceType.SPORTS, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.SPORTS, Sets.<Integer>newTreeSet(selected));
		}
		if (types.contains(SourceType.CALENDARS)) {
			List<Integer> selected = PLUtil.getSelectedCalendarIDs(false);
			original.put(SourceType.CALENDARS, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.CALENDARS, Sets.<Integer>newTreeSet(selected));
		}
		if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
			List<Integer> selected = PLUtil.getSelectedCalendarIDs(true);
			original.put(SourceType.CALENDARS_CAFETERIA, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.CALENDARS_CAFETERIA, Sets.<Integer>newTreeSet(selected));
		}
		if (types.contains(SourceType.NOTIFICATIONS)) {
			List<Integer> selected = PLUtil.getInboxOrganizationIDs();
			original.put(SourceType.NOTIFICATIONS, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.NOTIFICATIONS, Sets.<Integer>newTreeSet(selected));
		}
		if (types.contains(SourceType.MEDIA)) {
			List<Integer> selected = PLUtil.getSelectedMediaSources();
			original.put(SourceType.MEDIA, Sets.<Integer>newTreeSet(selected));
			updated.put(SourceType.MEDIA, Sets.<Integer>newTreeSet(selected));
		}

		// Offline, the dialog closes the screen and no background load starts. The selections
		// above are already loaded, so onPause still finds its map entries.
		if (!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.network_required)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
			return;
		}

		// Kept in a field so onDestroy can cancel the task; onPostExecute sets the field back to
		// null.
		backgroundTask = new CreateOrganizationAdapter().execute();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a source list is shown, any menu item returns to the organization list instead of
		// being handled normally. notifyDataSetChanged refreshes the selected counts changed by
		// the toggles.
		boolean handled = false;
		if (getListAdapter() != null && !getListAdapter().equals(organizationAdapter)) {
			organizationAdapter.notifyDataSetChanged();  
			setListAdapter(organizationAdapter);  
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		// With cancel(false) a running doInBackground may finish, but AsyncTask then skips
		// onPostExecute, so a destroyed screen gets no adapter.
		if (backgroundTask != null) backgroundTask.cancel(false);		

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Each type is saved only when its working set differs from its baseline, so pausing
		// without edits writes nothing and sends no broadcast.
		if (types.contains(SourceType.NOTIFICATIONS)) {
			if (!original.get(SourceType.NOTIFICATIONS).equals(updated.get(SourceType.NOTIFICATIONS))) {
				// The inbox change is saved only while online because it must also reach the
				// server; offline, the baseline stays old, so the next pause sees the same
				// difference and tries again.
				if (PLUtil.isNetworkOn()) {
					PLUtil.clearUpdatedTime(Resource.INBOX);   //Invalidate cached inbox data
					PLUtil.addSetting("inbox_following", updated.get(SourceType.NOTIFICATIONS));
					
					PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");
					
					// A copy of what was saved becomes the baseline for the next pause. The old
					// baseline and that copy are left to the background task alone.
					final Set<Integer> orgIDsToDisable = original.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(updated.get(SourceType.NOTIFICATIONS)));
					final Set<Integer> followed = original.get(SourceType.NOTIFICATIONS);
					//Push the changed inbox following to the server
					PLUtil.Load(new Runnable() {
						@Override
						public void run() {
							// The old baseline is reduced to the IDs that were followed before and
							// are not followed now. Those IDs are disabled first, then every
							// currently followed ID is re-enabled.
							orgIDsToDisable.removeAll(followed);  //All organizations that were originally selected but then got unfollowed
							// For a baseline {1,2,3} and a new selection {2,4}, organizations
							// {1,3} are disabled and then {2,4} are enabled; an empty selection
							// skips the enable call.
							if (orgIDsToDisable.size() != 0) {
								Api.AlertTriggersPutAnonymous(orgIDsToDisable, false);
							}
							if (!followed.isEmpty()) {
								Api.AlertTriggersPutAnonymous(followed, true);
							}
						}
					});
				}
			}
		}
		if (types.contains(SourceType.NEWS)) {
			if (!original.get(SourceType.NEWS).equals(updated.get(SourceType.NEWS))) {
				PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_NEWS));   //Invalidate cached news entry IDs
				PLUtil.addSetting("news_selected", updated.get(SourceType.NEWS));
				PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
			}
		}
		if (types.contains(SourceType.SPORTS)) {
			if (!original.get(SourceType.SPORTS).equals(updated.get(SourceType.SPORTS))) {
				PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_SPORTS));   //Invalidate cached sports entry IDs
				PLUtil.addSetting("sports_selected", updated.get(SourceType.SPORTS));
				PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
			}
		}
		if (types.contains(SourceType.CALENDARS)) {
			if (!original.get(SourceType.CALENDARS).equals(updated.get(SourceType.CALENDARS))) {
				PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);   //Invalidate cached calendar events
				PLUtil.addSetting("calendars_selected_native", updated.get(SourceType.CALENDARS));
				PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
			}
		}
		if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
			if (!original.get(SourceType.CALENDARS_CAFETERIA).equals(updated.get(SourceType.CALENDARS_CAFETERIA))) {
				PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");   //Invalidate cached cafeteria calendar events
				PLUtil.addSetting("calendars_selected_native_CAFETERIA", updated.get(SourceType.CALENDARS_CAFETERIA));
				// Default and cafeteria calendars share one broadcast; only the cleared cache and
				// the setting key differ.
				PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
			}
		}
		if (types.contains(SourceType.MEDIA)) {
			if (!original.get(SourceType.MEDIA).equals(updated.get(SourceType.MEDIA))) {
				PLUtil.clearUpdatedTime(Resource.COMMUNITY_MEDIA);   //Invalidate cached community media
				PLUtil.addSetting("media_sources_selected", updated.get(SourceType.MEDIA));
				PLUtil.sendBroadcast("BROADCAST_MEDIA_CHANGED");
			}
		}
		// What was saved is the baseline for the next pause; inbox changes made offline stay unsaved.
		for (SourceType type : types) {
			if (type != SourceType.NOTIFICATIONS) original.put(type, Sets.newTreeSet(updated.get(type)));
		}
		
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back from a source list returns to the organization list, refreshing its counts; back
		// from the organization list leaves the screen.
		if (getListAdapter() != null && !getListAdapter().equals(organizationAdapter))  {
			organizationAdapter.notifyDataSetChanged();  
			setListAdapter(organizationAdapter);  
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		//Forward onItemClick to the correct adapter
		((AdapterView.OnItemClickListener)getListAdapter()).onItemClick(l, v, position, id);
	}

	/**
	 * Deletes local rows for the organization that are not in idsToKeep. A non-null mashID
	 * targets feeds, calendars targets NATIVE calendars, and otherwise media sources are targeted.
	 * With an empty keep list the notIn filter is skipped, so every matching row for the
	 * organization is removed.
	 */
	private void deleteSources(Organization organization, List idsToKeep, Integer mashID, boolean calendars) {
		try {
			Dao dao;
			if (mashID != null) {
				dao = db.getFeeds();
			}
			else if (calendars) {
				dao = db.getCalendars();
			}
			else {
				dao = db.getMediaSources();
			}
			
			// Every delete is limited to the one organization; the next condition narrows it to
			// one feed mash ID or to NATIVE calendars.
			Where w = dao.deleteBuilder().where().eq("organizationID", organization.getId());
			if (mashID != null) {
				w = w.and().eq("mashID", mashID);
			}
			else if (calendars) {
				w = w.and().eq("type", "NATIVE");
			}
			if (!idsToKeep.isEmpty()) {
				// For example, keeping [5,7] deletes the organization's other matching rows, and
				// an empty list deletes all of them.
				w = w.and().notIn("_id", idsToKeep);
			}
			dao.delete((PreparedDelete)w.prepare());
		} catch (SQLException e) {
			// Errors are only printed; the caller gets no sign that the delete failed.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the organization list off the UI thread; a null result means some server or database
	 * step failed, and onPostExecute then shows an error text instead of a list.
	 */
	private class CreateOrganizationAdapter extends AsyncTask<Void, Void, SourceOrganizationAdapter> {

		@Override
		protected SourceOrganizationAdapter doInBackground(Void... params) {
			
			//If our cache is stale, then load the organizations.  Otherwise, we're all set!
			if (PLUtil.isResourceStale(Resource.SCHOOLS)) {
				// Refreshes the local organization table so the query below can find the IDs
				// fetched next.
				Organization.fetchAllFromServer(db);
			}

			//Get list of organizations based on what type has been selected
			PreparedQuery<Organization> pq = null;
			// When the inbox is among the types, pq stays null and is passed on as it is, so no ID
			// filter is applied.
			if (!types.contains(SourceType.NOTIFICATIONS)) {   //Unfiltered get all if the inbox is included
				// The union of the organization IDs for every requested type; for example news
				// [1,2] and sports [2,3] give [1,2,2,3], and the IN query matches organization 2
				// once.
				List<Integer> orgIDs = Lists.newArrayList();
				
				if (types.contains(SourceType.NEWS)) {
					// Each type's organization list is cached in a setting and fetched again only
					// when its timestamp is stale. A failed fetch aborts the whole load rather
					// than showing a partial list.
					if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "news")) {
						JSONArray jOrgsWithSources = Api.OrganizationsWithNews();
						if (jOrgsWithSources == null) {
							return null;
						}
						else {
							List<Integer> orgs = Lists.newArrayList();
							for (int i = 0; i < jOrgsWithSources.length(); i++) {
								// optInt yields 0 for an entry that is not a number.
								orgs.add(jOrgsWithSources.optInt(i));
							}
							PLUtil.addSetting("orgsWithNews", orgs);
							PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "news");
						}
					}
					// Reads the cached list, whether it was stored just now or by an earlier load.
					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithNews"));
				}
				if (types.contains(SourceType.SPORTS)) {
					if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "sports")) {
						JSONArray jOrgsWithSources = Api.OrganizationsWithSports();
						if (jOrgsWithSources == null) {
							return null;
						}
						else {
							List<Integer> orgs = Lists.newArrayList();
							for (int i = 0; i < jOrgsWithSources.length(); i++) {
								orgs.add(jOrgsWithSources.optInt(i));
							}
							PLUtil.addSetting("orgsWithSports", orgs);
							PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "sports");
						}
					}
					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithSports"));
				}
				if (types.contains(SourceType.MEDIA)) {
					if (PLUtil.isResourceStale(Resource.COMMUNITY_MEDIA_ORGS)) {
						JSONObject jOrgsWithSources = Api.OrganizationsWithCommunityMediaSources();
						if (jOrgsWithSources == null) {
							return null;
						}
						else {
							// Unlike the other calls, the media response is an object whose
							// "organizationIDs" array holds the IDs.
							JSONArray jOrgs = jOrgsWithSources.optJSONArray("organizationIDs");
							List<Integer> orgs = Lists.newArrayList();
							for (int i = 0; i < jOrgs.length(); i++) {
								orgs.add(jOrgs.optInt(i));
							}
							PLUtil.addSetting("orgsWithMediaSources", orgs);
							PLUtil.setUpdatedTime(Resource.COMMUNITY_MEDIA_ORGS);
						}
					}
					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithMediaSources"));
				}
				if (types.contains(SourceType.CALENDARS) || types.contains(SourceType.CALENDARS_CAFETERIA)) {
					// When both calendar types are requested, only the default calendar list is
					// used. With only cafeteria menus, the timestamp and setting use the
					// "_CAFETERIA" suffix and the server is asked for "CAFETERIA", for example the
					// setting "orgsWithCalendars_CAFETERIA".
					boolean defaultCalendar = types.contains(SourceType.CALENDARS);
					if (PLUtil.isResourceStale(Resource.CALENDAR_ORGS, (defaultCalendar) ? null : "_CAFETERIA")) {
						JSONArray jOrgsWithSources = Api.OrganizationsWithCalendars((defaultCalendar) ? "DEFAULT" : "CAFETERIA");
						if (jOrgsWithSources == null) {
							return null;
						}
						else {
							List<Integer> orgs = Lists.newArrayList();
							for (int i = 0; i < jOrgsWithSources.length(); i++) {
								orgs.add(jOrgsWithSources.optInt(i));
							}
	
							PLUtil.addSetting("orgsWithCalendars" + ((defaultCalendar) ? "" : "_CAFETERIA"), orgs);
							PLUtil.setUpdatedTime(Resource.CALENDAR_ORGS, (defaultCalendar) ? null : "_CAFETERIA");
						}
					}
					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithCalendars" + ((defaultCalendar) ? "" : "_CAFETERIA")));
				}
				
				try {
					pq = db.getOrganizations().queryBuilder().where().in("_id", orgIDs).prepare();
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
					return null;
				}
			}
			
			List wrappedOrgs = Lists.newArrayList();
			// The sorted list mixes String rows, which become section headers, with organizations;
			// each organization is wrapped with both counts at -1 so they are computed when its
			// row is first drawn.
			List sortedOrgs = Organization.getSortedOrgList(pq);
			for (Object o : sortedOrgs) {
				if (o instanceof String) {
					wrappedOrgs.add(o);
				}
				else {
					OrganizationWithSources ows = new OrganizationWithSources();
					ows.organization = (Organization)o;
					wrappedOrgs.add(ows);
				}
			}

			return new SourceOrganizationAdapter(wrappedOrgs);
		}
		
		@Override
		protected void onPostExecute(SourceOrganizationAdapter adapter) {
			if (adapter == null) {
				setEmptyText("Unable to load organizations.\n\nPlease try again later.");
			}
			else {
				// Kept in a field because the source list and the back and menu handlers switch
				// back to this adapter.
				organizationAdapter = adapter;
				SourceSelection.this.setListAdapter(organizationAdapter);  
				showLoading(false);
			}
			
			// Cleared so onDestroy does not cancel a task that has already finished.
			backgroundTask = null;
		}
	}
	
	/**
	 * Builds the checkable source list for the one organization passed in; getView and the toggles
	 * read its checked state from updated.
	 */
	private class CreateSourceAdapter extends AsyncTask<Organization, Void, SourceListAdapter> {

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected SourceListAdapter doInBackground(Organization... params) {
			List<Object> rows = Lists.newArrayList();
			// The first row is the "All" string, which toggles every source row below it.
			rows.add(getString(R.string.All));
			
			// The inbox section has its header and one checkable row holding the organization
			// itself, whose ID is what gets followed.
			if (types.contains(SourceType.NOTIFICATIONS)) {
				rows.add(SourceType.NOTIFICATIONS);
				rows.add(params[0]);
			}
			
			try {
				// Each type adds its header only when the organization has at least one source of
				// that type, with the rows sorted by name.
				if (types.contains(SourceType.NEWS)) {
					List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true)
							.where().eq("organizationID", params[0].getId())
									.and().eq("mashID", Constants.MASH_ID_NEWS)
									.query();
					if (!feeds.isEmpty()) {
						rows.add(SourceType.NEWS);
						rows.addAll(feeds);
					}				
				}
				if (types.contains(SourceType.SPORTS)) {
					List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true)
							.where().eq("organizationID", params[0].getId())
									.and().eq("mashID", Constants.MASH_ID_SPORTS)
									.query();
					if (!feeds.isEmpty()) {
						rows.add(SourceType.SPORTS);
						rows.addAll(feeds);
					}				
				}
				if (types.contains(SourceType.MEDIA)) {
					QueryBuilder<MediaSource,Integer> queryBuilder = db.getMediaSources().queryBuilder().orderBy("name", true);
					Where<MediaSource,Integer> w = queryBuilder.where();
					w.eq("organizationID", params[0].getId());
					// For the stream, Facebook and Flickr media sources are left out; the count
					// queries use the same filter, so the "All" state and the selected counts
					// agree with the rows listed here.
					if (forStream) {
						w.and().notIn("type", "FACEBOOK", "FLICKR");
					}
					List<MediaSource> sources = db.getMediaSources().query(w.prepare());
					if (!sources.isEmpty()) {
						rows.add(SourceType.MEDIA);
						rows.addAll(sources);
					}				
				}
				if (types.contains(SourceType.CALENDARS)) {
					List<Cal> cals = db.getCalendars().queryBuilder().orderBy("name", true)
							.where().eq("organizationID", params[0].getId())
									.and().eq("type", "NATIVE")
									.and().eq("category", "DEFAULT")
									.query();
					if (!cals.isEmpty()) {
						rows.add(SourceType.CALENDARS);
						rows.addAll(cals);
					}
				}
				if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
					List<Cal> cals = db.getCalendars().queryBuilder().orderBy("name", true)
							.where().eq("organizationID", params[0].getId())
									.and().eq("type", "NATIVE")
									.and().eq("category", "CAFETERIA")
									.query();
					if (!cals.isEmpty()) {
						rows.add(SourceType.CALENDARS_CAFETERIA);
						rows.addAll(cals);
					}
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				return null;
			}
			
			PLUtil.analyticsSendView(getAnalyticsViewTitle(false));
			
			return new SourceListAdapter(rows);
		}
		
		@Override
		protected void onPostExecute(SourceListAdapter adapter) {
			// Multiple-choice mode lets the ListView keep one checked state per row; getView sets
			// each row's state from updated.
			showLoading(false);
			if (adapter != null) {
				SourceSelection.this.setListAdapter(adapter);
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
			else {
				PLUtil.getAlertDialogBuilder(SourceSelection.this)
				.setTitle(R.string.error)
				.setMessage("Unable to load sources for setup. Please try again later.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			}
			backgroundTask = null;
		}
	}

	/**
	 * Rows are SourceType headers, the "All" String, an Organization for the inbox, and Feed,
	 * MediaSource and Cal sources. The view type chosen for each row decides both how it is drawn
	 * and which selection set a tap changes.
	 */
	private class SourceListAdapter extends PLArrayAdapter implements AdapterView.OnItemClickListener {
		
		/**
		 * View type 0 is a section header; these values are the checkable row types.
		 */
		private static final int INBOX = 1;
		private static final int FEED = 2;
		private static final int CALENDAR = 3;
		private static final int CALENDAR_CAFETERIA = 4;
		private static final int MEDIA = 5;
		private static final int ALL = 6;
		
		@SuppressWarnings("unchecked")
		public SourceListAdapter(List rows) {
			super(rows, SourceType.class, PLFilter.PLFilterable.class);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int type = getItemViewType(position);

			//Only inflate views that aren't already inflated
			if (v == null) {
				// Calendar rows use a layout with no left padding and a color bar as their left
				// drawable; the bar is tinted per calendar when the row is bound.
				if (type == 0) {
					v = PLUtil.inflate(R.layout.simple_list_header, parent);
				}
				else if (type == CALENDAR || type == CALENDAR_CAFETERIA) {
					v = PLUtil.inflate(R.layout.simple_list_row_checkable_no_padding_left, parent);
					
					//Color bar on the left side of the calendar row
					Drawable d = getResources().getDrawable(R.drawable.calendar_color);
					// The bar is 10dp wide and one row tall; the bounds are needed because
					// setCompoundDrawables uses the drawable's own bounds.
					d.setBounds(0, 0, PLUtil.toDP(10), (int)getResources().getDimension(R.dimen.one_line_row_height));
					((CheckedTextView)v).setCompoundDrawables(d, null, null, null);
				}
				else {
					v = PLUtil.inflate(R.layout.simple_list_row_checkable, parent);
				}
			}
			
			Object item = getItem(position);

			switch (type) {
				case 0:
					String title = null;
					if (titleMap.get(getItem(position)) != null) {
						title = (String)titleMap.get(getItem(position));
					}
					else {
						title = getItem(position).toString();
					}
					((TextView)v).setText(title);
					break;
				case INBOX:
					Organization o = (Organization)item;
					((CheckedTextView)v).setText(getString(R.string.Receive_inbox_messages));
					getListView().setItemChecked(position, 
							updated.get(SourceType.NOTIFICATIONS).contains(o.getId()));
					break;
				case FEED:
					Feed f = (Feed)item;
					((CheckedTextView)v).setText(f.getName());
					Drawable d = null;
					// A feed type not listed here gets a null drawable, which also removes an icon
					// left over on a recycled row.
					if ("RSS".equals(f.getType())) {
						d = RSS_ICON;
					} 
					else if ("FACEBOOK".equals(f.getType())) {
						d = FACEBOOK_ICON;
					} 
					else if ("TWITTER".equals(f.getType())) {
						d = TWITTER_ICON;
					} 
					else if ("YOUTUBE".equals(f.getType())) {
						d = YOUTUBE_ICON;
					} 
					((CheckedTextView)v).setCompoundDrawables(d, null, null, null);
					getListView().setItemChecked(position,
							updated.get((f.getMashID() == Constants.MASH_ID_NEWS) ? SourceType.NEWS : SourceType.SPORTS).contains(f.getId()));
					break;
				case CALENDAR:
				case CALENDAR_CAFETERIA:
					Cal c = (Cal)item;
					((CheckedTextView)v).setText(c.getName());
					((CheckedTextView)v).getCompoundDrawables()[0].setColorFilter(c.getColor(), PorterDuff.Mode.MULTIPLY);
					getListView().setItemChecked(position, 
							updated.get((type == CALENDAR) ? SourceType.CALENDARS : SourceType.CALENDARS_CAFETERIA).contains(c.getId()));
					break;
				case MEDIA:
					MediaSource s = (MediaSource)item;
					((CheckedTextView)v).setText(s.getName());
					d = null;
					if ("INSTAGRAM".equals(s.getType())) {
						d = INSTAGRAM_ICON;
					} 
					else if ("FACEBOOK".equals(s.getType())) {
						d = FACEBOOK_ICON;
					} 
					else if ("FLICKR".equals(s.getType())) {
						d = FLICKR_ICON;
					}
					else if ("DROPBOX".equals(s.getType())) {
						d = DROPBOX_ICON;
					}
					((CheckedTextView)v).setCompoundDrawables(d, null, null, null);
					getListView().setItemChecked(position,
							updated.get(SourceType.MEDIA).contains(s.getId()));
					break;
				case ALL:
					((CheckedTextView)v).setText((String)item);
					// "All" is checked exactly when the counts match, for example 3 of 3 selected;
					// 2 of 3 leaves it unchecked.
					OrganizationWithSources ows = organizationAdapter.getCurrentlySelected();
					getListView().setItemChecked(position, ows.selectedCount == ows.availableCount);
					break;
			}
			return v;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			
			// Checks run in order: Organization is the inbox row, a Cal picks its type by category
			// ("DEFAULT" or anything else), a SourceType is a header (0) and a String is "All";
			// other rows are ignored for view recycling.
			return (item instanceof Organization) ? INBOX : (item instanceof Feed) ? FEED :
				   (item instanceof MediaSource) ? MEDIA :
				   (item instanceof Cal) ? ("DEFAULT".equals(((Cal)item).getCategory()) ? CALENDAR : CALENDAR_CAFETERIA) : 
				   (item instanceof SourceType) ? 0 : 
				   (item instanceof String) ? ALL : IGNORE_ITEM_VIEW_TYPE;
		}
		
		public SourceType getSourceType(int position) {
			Object item = getItem(position);
			
			// Returns null for header and "All" rows; only the non-"All" tap branch uses the
			// result.
			return (item instanceof Organization) ? SourceType.NOTIFICATIONS : 
					(item instanceof Feed) ? ((Feed)item).getMashID() == Constants.MASH_ID_SPORTS ? SourceType.SPORTS : SourceType.NEWS : 
					(item instanceof MediaSource) ? SourceType.MEDIA :
					(item instanceof Cal) ? ("DEFAULT".equals(((Cal)item).getCategory()) ? SourceType.CALENDARS : SourceType.CALENDARS_CAFETERIA) : null;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must exceed the largest view type value (6), because the ListView uses the view type
			// as an index into its recycled views.
			return 8;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int type = getItemViewType(position);
			SourceType sourceType = getSourceType(position);
			
			// In multiple-choice mode the ListView toggles the row before the click is delivered,
			// so this is the row's new state.
			boolean checked = getListView().isItemChecked(position);
			
			if (type == ALL) {
				PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle all " + (checked ? "on" : "off"));
				// Applies the new "All" state to every row; updateSource skips headers and the
				// "All" row because it finds no source type for them.
				for (Object o : base) {
					updateSource(getItemViewType(getPosition(o)), o, checked);
				}
			}
			else {
				PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle " + sourceType.toString() + " " + (checked ? "on" : "off"));
				updateSource(type, getItem(position), checked);
			}

			// Rebinds the rows so their checks and the "All" row follow the updated sets and
			// counts.
			notifyDataSetChanged();
		}		
		
		/**
		 * The ID and set are chosen from the row type. The count changes only when the set really
		 * changes, so turning on "All" with 2 of 3 already selected adds one ID and raises the
		 * count from 2 to 3, not to 5.
		 */
		private void updateSource(int type, Object o, boolean checked) {
			Integer id = null;
			SourceType sourceType = null;
			switch (type) {
				case INBOX:
					id = ((Organization)o).getId();
					sourceType = SourceType.NOTIFICATIONS;
					break;
				case FEED:
					Feed f = (Feed)o;
					id = f.getId();
					if (f.getMashID() == Constants.MASH_ID_NEWS) {
						sourceType = SourceType.NEWS;
					}
					else {
						sourceType = SourceType.SPORTS;
					}					
					break;
				case MEDIA:
					MediaSource s = (MediaSource)o;
					id = s.getId();
					sourceType = SourceType.MEDIA;
					break;
				case CALENDAR:
				case CALENDAR_CAFETERIA:
					Cal c = (Cal)o;
					id = c.getId();
					if (type == CALENDAR) {
						sourceType = SourceType.CALENDARS;
					}
					else {
						sourceType = SourceType.CALENDARS_CAFETERIA;
					}
					break;
			}
			
			if (sourceType != null) {
				if (checked) {
					if (!updated.get(sourceType).contains(id)) {
						updated.get(sourceType).add(id);
						organizationAdapter.getCurrentlySelected().selectedCount++;
					}
				}
				else {
					if (updated.get(sourceType).contains(id)) {
						updated.get(sourceType).remove(id);
						organizationAdapter.getCurrentlySelected().selectedCount--;
					}
				}
			}
			
		}

		/**
		 * Does the same updates as updateSource for inbox, feed and calendar rows; it has no case
		 * for media rows.
		 */
		private void updateSourceOld(int type, Object o, boolean checked) {		
			switch (type) {
				case INBOX:
					Organization organization = (Organization)o;
					Integer orgID = organization.getId();
					if (checked) {
						if (!updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
							updated.get(SourceType.NOTIFICATIONS).add(orgID);
							organizationAdapter.getCurrentlySelected().selectedCount++;
						}
					}
					else {
						if (updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
							updated.get(SourceType.NOTIFICATIONS).remove(orgID);
							organizationAdapter.getCurrentlySelected().selectedCount--;
						}
					}
					break;
				case FEED:
					Feed f = (Feed)o;
					Integer feedID = f.getId();
					if (f.getMashID() == Constants.MASH_ID_NEWS) {
						if (checked) {
							if (!updated.get(SourceType.NEWS).contains(feedID)) {
								updated.get(SourceType.NEWS).add(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount++;
							}
						}
						else {
							if (updated.get(SourceType.NEWS).contains(feedID)) {
								updated.get(SourceType.NEWS).remove(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount--;
							}
						}
					}
					else {
						if (checked) {
							if (!updated.get(SourceType.SPORTS).contains(feedID)) {
								updated.get(SourceType.SPORTS).add(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount++;
							}
						}
						else {
							if (updated.get(SourceType.SPORTS).contains(feedID)) {
								updated.get(SourceType.SPORTS).remove(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount--;
							}
						}
					}					
					break;
				case CALENDAR:
				case CALENDAR_CAFETERIA:
					Cal c = (Cal)o;
					Integer calID = c.getId();
					SourceType sourceType;
					if (type == CALENDAR) {
						sourceType = SourceType.CALENDARS;
					}
					else {
						sourceType = SourceType.CALENDARS_CAFETERIA;
					}
					if (checked) {
						if (!updated.get(sourceType).contains(calID)) {
							updated.get(sourceType).add(calID);
							organizationAdapter.getCurrentlySelected().selectedCount++;
						}
					}
					else {
						if (updated.get(sourceType).contains(calID)) {
							updated.get(sourceType).remove(calID);
							organizationAdapter.getCurrentlySelected().selectedCount--;
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Rows are String section headers and OrganizationWithSources entries; a tap on an
	 * organization opens its source list through CreateSourceAdapter.
	 */
	private class SourceOrganizationAdapter extends PLArrayAdapter<String, OrganizationWithSources> implements android.widget.AdapterView.OnItemClickListener {

		
		public SourceOrganizationAdapter(List rows) {
			super(rows, String.class, OrganizationWithSources.class);		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int type = getItemViewType(position);
			// Header rows are plain text views and get no holder; only organization rows store one
			// in their tag.
			ViewHolder.TwoLineRowWithImage holder = null;
			
			//If view hasn't been inflated, we need to inflate it
			if (v == null) {
				if (type == 0) {
					v = PLUtil.inflate(R.layout.simple_list_header, parent);
				}
				else {
					v = PLUtil.inflate(R.layout.two_line_image_row, parent);
					holder = new ViewHolder.TwoLineRowWithImage();
			
					holder.line1 = (TextView)v.findViewById(android.R.id.text1);
					holder.line2 = (TextView)v.findViewById(android.R.id.text2);
					holder.image = (ImageView)v.findViewById(R.id.image);
					
					v.setTag(holder);
				}
			}
			else {
				holder = (ViewHolder.TwoLineRowWithImage)v.getTag();			
			}
	
			if (type == 0) {
				((TextView)v).setText((String)getItem(position));
			}
			else {
				final OrganizationWithSources ows = (OrganizationWithSources)getItem(position);	
				
				holder.line1.setText(ows.organization.getName());
				
				// Counts are computed only once the organization's sources for the requested types
				// are fresh. Until then a single load is started, the row shows a loading text,
				// and the callback redraws the list so this branch runs again.
				if (ows.availableCount == -1) {
					boolean newsStale = PLUtil.isResourceStale(Resource.FEEDS, ows.organization.getId(), "news");
					boolean sportsStale = PLUtil.isResourceStale(Resource.FEEDS, ows.organization.getId(), "sports");
					boolean calendarsStale = PLUtil.isResourceStale(Resource.CALENDARS, ows.organization.getId(), "native");
					boolean mediaStale = PLUtil.isResourceStale(Resource.COMMUNITY_MEDIA_SOURCES, ows.organization.getId());
					
					// Default and cafeteria calendars both use the same "native" calendar
					// timestamp.
					if (
							(types.contains(SourceType.NEWS) && newsStale) || 
							(types.contains(SourceType.SPORTS) && sportsStale) || 
							(types.contains(SourceType.CALENDARS) && calendarsStale) || 
							(types.contains(SourceType.CALENDARS_CAFETERIA) && calendarsStale) || 
							(types.contains(SourceType.MEDIA) && mediaStale)
					) {
						if (!currentlyLoading.contains(ows.organization)) {
							currentlyLoading.add(ows.organization);
							PLUtil.loadOrgSources(ows.organization.getId(), types, new PLCallback<Void,Void>(){
								@Override
								public void onPostExecute(Void result) {
									// The callback removes the organization from the in-progress
									// set and redraws only when the adapter field has been set.
									if (organizationAdapter != null) {
										currentlyLoading.remove(ows.organization);
										organizationAdapter.notifyDataSetChanged();
									} 
								}
							});
						}					
						holder.line2.setText(R.string.loading);
					}
					else {
						if (ows.availableCount == -1) {   //Only query the db if we don't already have the numbers loaded
							try {
								ows.availableCount = getSourceCountForOrganization(ows.organization);
								ows.selectedCount = getSelectedSourceCountForOrganization(ows.organization);
							} catch (SQLException e) {
								PLLog.printStackTrace(e);
							}
						}
						holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
					}
				}
				else {
					// Once computed, availableCount is not queried again; selectedCount is kept
					// current by updateSource.
					holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
				}
				
				// A row shows the default image until its thumbnail is cached: a cached file is
				// decoded at row height, and otherwise a background download starts and redraws
				// the list when it succeeds.
				final String url = ows.organization.getThumbnail();
				if (PLUtil.validateString(url)) {
					File thumbnail = PLUtil.getCachedFile(url);
					if (thumbnail == null) {
						((ViewHolder.TwoLineRowWithImage)v.getTag()).image.setImageResource(R.drawable.organization_default);
					}
					else {
						if (thumbnail.exists()) {
							int imgSize = Constants.one_line_row_height;
							((ViewHolder.TwoLineRowWithImage)v.getTag()).image.setImageBitmap(PLUtil.decodeFile(thumbnail, imgSize, imgSize));
						}
						else {
							//Set default image in case ViewHolder is reused by ListView
							((ViewHolder.TwoLineRowWithImage)v.getTag()).image.setImageResource(R.drawable.organization_default);
				
							loadingImages.add(url);
							PLUtil.execute(new OrganizationImageLoader(url));
						}
					}
				} 
				else {
					((ViewHolder.TwoLineRowWithImage)v.getTag()).image.setImageResource(R.drawable.organization_default);
				}
			}
			
			return v;
		}


		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Stored before the task starts so the toggles and the "All" row update this
			// organization's counts.
			currentSelected = (OrganizationWithSources)getItem(position);
			backgroundTask = new CreateSourceAdapter().execute(((OrganizationWithSources)getItem(position)).organization);
		}

		
		/**
		 * Counts the rows a source list would show for this organization: the inbox adds one row,
		 * and each type adds its matching sources. For example, inbox plus 4 news and 2 sports
		 * feeds gives 7.
		 */
		private int getSourceCountForOrganization(Organization o) throws SQLException {
			Dao<Feed, Integer> feeds = db.getFeeds();

			int i = 0;
			
			if (types.contains(SourceType.NOTIFICATIONS)) {   //Inbox
				i++;
			}

			// One prepared feed count is reused for news and sports by changing this argument's
			// value before each countOf call.
			SelectArg mashID = new SelectArg();
			PreparedQuery<Feed> feedCount = feeds.queryBuilder().setCountOf(true)
			.where().eq("organizationID", o.getId())
					.and().eq("mashID", mashID)
					.prepare();

			if (types.contains(SourceType.NEWS)) {
				mashID.setValue(Constants.MASH_ID_NEWS);
				i += feeds.countOf(feedCount);
			}			
			if (types.contains(SourceType.SPORTS)) {
				mashID.setValue(Constants.MASH_ID_SPORTS);
				i += feeds.countOf(feedCount);
			}			
			if (types.contains(SourceType.CALENDARS)) {
				PreparedQuery<Cal> calendarCount = db.getCalendars().queryBuilder().setCountOf(true)
				.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "DEFAULT")
						.prepare();
				i += db.getCalendars().countOf(calendarCount);
			}			
			if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
				PreparedQuery<Cal> calendarCount = db.getCalendars().queryBuilder().setCountOf(true)
				.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "CAFETERIA")
						.prepare();
				i += db.getCalendars().countOf(calendarCount);
			}			
			if (types.contains(SourceType.MEDIA)) {
				Where<MediaSource,Integer> w = db.getMediaSources().queryBuilder().setCountOf(true).where()
						.eq("organizationID", o.getId());
				if (forStream) {
					w.and().notIn("type", "FACEBOOK", "FLICKR");
				}
				PreparedQuery<MediaSource> mediaSourcesCount = w.prepare();
				i += db.getMediaSources().countOf(mediaSourcesCount);
			}			

			return i;
		}
		
		/**
		 * Uses the same filters as the available count, plus an IN on the working selection; the
		 * inbox adds one only when this organization is followed.
		 */
		private int getSelectedSourceCountForOrganization(Organization o) throws SQLException {
			Dao<Feed, Integer> feeds = db.getFeeds();
			
			int i = 0;
			
			if (types.contains(SourceType.NOTIFICATIONS) && 
					updated.get(SourceType.NOTIFICATIONS).contains(o.getId())) {   //Inbox
				i++;
			}

			if (types.contains(SourceType.NEWS)) {
				PreparedQuery<Feed> feedCount = feeds.queryBuilder().setCountOf(true)
						.where().eq("organizationID", o.getId())
								.and().eq("mashID", Constants.MASH_ID_NEWS)
								.and().in("_id", updated.get(SourceType.NEWS))
								.prepare();
				i += feeds.countOf(feedCount);
			}			
			if (types.contains(SourceType.SPORTS)) {
				PreparedQuery<Feed> feedCount = feeds.queryBuilder().setCountOf(true)
						.where().eq("organizationID", o.getId())
								.and().eq("mashID", Constants.MASH_ID_SPORTS)
								.and().in("_id", updated.get(SourceType.SPORTS))
								.prepare();
				i += feeds.countOf(feedCount);
			}			
			if (types.contains(SourceType.CALENDARS)) {
				PreparedQuery<Cal> calendarCount = db.getCalendars().queryBuilder().setCountOf(true)
				.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "DEFAULT")
						.and().in("_id", updated.get(SourceType.CALENDARS))
						.prepare();
				i += db.getCalendars().countOf(calendarCount);
			}			
			if (types.contains(SourceType.CALENDARS_CAFETERIA)) {
				PreparedQuery<Cal> calendarCount = db.getCalendars().queryBuilder().setCountOf(true)
				.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "CAFETERIA")
						.and().in("_id", updated.get(SourceType.CALENDARS_CAFETERIA))
						.prepare();
				i += db.getCalendars().countOf(calendarCount);
			}			
			if (types.contains(SourceType.MEDIA)) {
				Where<MediaSource,Integer> w = db.getMediaSources().queryBuilder().setCountOf(true).where()
						.eq("organizationID", o.getId())
						.and().in("_id", updated.get(SourceType.MEDIA));
				if (forStream) {
					w.and().notIn("type", "FACEBOOK", "FLICKR");
				}
				PreparedQuery<MediaSource> mediaSourcesCount = w.prepare();
				i += db.getMediaSources().countOf(mediaSourcesCount);
			}			

			return i;
		}
		
		/**
		 * URLs whose thumbnails are being downloaded; each is removed when its download runs with
		 * the network on.
		 */
		private Set<String> loadingImages = Sets.newHashSet();
		/**
		 * The organization whose source list is open or was opened last; null until the first tap.
		 */
		private OrganizationWithSources currentSelected = null;
		
		public OrganizationWithSources getCurrentlySelected() {
			return currentSelected;
		}
		
		/**
		 * Downloads one organization thumbnail into the file cache and redraws the list so getView
		 * finds the file and decodes it.
		 */
		protected class OrganizationImageLoader implements Runnable {

			private String url;
			
			public OrganizationImageLoader(String url) {
				this.url = url;
			}

			@Override
			public void run() {
				if (PLUtil.isNetworkOn()) {
					File image = PLUtil.getCachedFile(url);

					if (!image.exists()) {
						try {
							File f = Api.getAndSaveStaticResource(url);
							// One retry is made when the first download returns no file.
							if (f == null) {
								f = Api.getAndSaveStaticResource(url);
							}
							if (f != null) {
								// notifyDataSetChanged must run on the UI thread, so the redraw is
								// posted there.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										notifyDataSetChanged();
									}
								});
							}
						} catch (OutOfMemoryError e) {}
					}
					// With the network off this is skipped and the URL stays in the set.
					loadingImages.remove(url);
				}
			}		
		}		
	}
}
