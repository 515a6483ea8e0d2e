/*
 * Shows a single scrolling list of cards that mixes organization statuses, calendar events, news
 * and sports feed entries, media posts, inbox messages and academic alerts. LoadStreamTask builds
 * each load off the UI thread: it reads matching cached rows from the database and publishes them,
 * then fetches the server response, merges its status and order entries by item id into its own
 * StreamItemAdapter, and starts a background save. In onPostExecute, the adapter attached to the
 * list copies that merged adapter. Each StreamItem is wrapped by createViewItemForStreamItem in a
 * StreamListViewItem subclass, which supplies the layout, the view holder, the card text and the
 * click handling. Selection-change broadcasts only set a flag, and the stream reloads once on the
 * next resume.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.widget.ProgressBar;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The view corresponding to the user's stream.	 */
public class Stream extends PLActivity {

	/** Request code for the settings activity.	 */
	public static final int REQUEST_SETTINGS=1000;
	
	/** Request code for the inbox activity.	 */
	public static final int REQUEST_INBOX_MESSAGE=1001;
	
	/** Index for the main stream.	 */
	public static final int STREAM = 0;
	
	/** Index for the stream is loading.	 */
	public static final int LOADING = 1;
	
	/** The list view adapter for the stream.	 */
	private final StreamAdapter listAdapter = new StreamAdapter();
	
	/** The list view adapter for the stream.	 */
	private final StreamItemAdapter itemAdapter = new StreamItemAdapter();
    
    /** Task for loading the stream.	 */
    private LoadStreamTask loadStreamTask;
    
    /** The stream content.	 */
    private JSONObject stream;
    
    /** The ViewFlipper which oscillates between the list and the loading icon.	 */
	private ViewFlipper viewFlipper;
    
    /** The refresh menu item.	 */
    private MenuItem refresh;
    
    /** True if the loading icon is showing.	 */
    private boolean loading;
    
	/**
	 * Bitmaps of social post images, keyed by image URL. SocialPostBitmapLoader fills it on
	 * background threads, and onLowMemory empties it. Apart from its creation in onCreate, every
	 * access goes through the synchronized helpers below, so all of them lock on the activity.
	 */
	private Map<String, Bitmap> postImages;
	
	/**
	 * Set by selectionsChangedReceiver and consumed in onPostResume. However many broadcasts
	 * arrive while another screen is in front, they lead to just one reload when this screen
	 * resumes.
	 */
	private boolean needsRefresh = false;
	
	/**
	 * Timer names that doInBackground resets before each load and logs after a successful server
	 * fetch. The instance initializer on an anonymous ArrayList subclass fills the list once, when
	 * the class loads.
	 */
	private static List<String> timingNames = new ArrayList<String>() {{ 
		add("streamGet");	
		add("updateFeedEntry");
		add("updateCalendarEvent");
		add("lookupOrganization");
		add("updateFromJson");
		add("insertOrUpdate");
		add("insertInboxMessage");
		add("createViewItemForStreamItem");
		add("addItem");
	}};
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout has to be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.stream);	    
	    
	    // Created before the first load, because loaders started for social posts read and write
	    // it.
	    postImages = new HashMap<String, Bitmap>();
	    
	    ListView list = (ListView)findViewById(R.id.stream_list_view);
	    // The list shows itemAdapter. Both onProgressUpdate and onPostExecute push their items
	    // into that one instance.
	    list.setAdapter(itemAdapter);

	    // The first load's onPreExecute calls setLoading, which switches this flipper, so it must
	    // be looked up before loadStream runs.
	    viewFlipper = (ViewFlipper) findViewById(R.id.stream);
	    
	    // The refresh menu item does not exist yet, so its spinner is first shown when
	    // onCreateOptionsMenu calls updateRefreshMenuItem.
	    loadStream();
	    
		// Five broadcast actions all go to the same receiver, so a change to any source type marks
		// the stream for a reload.
		PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
		PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
		PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
		PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
		PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
		
    }
    
	/**
	 * Starts a fresh load and cancels one that is still running. A cancelled AsyncTask does not
	 * reach onPostExecute, so a superseded load cannot replace the list built by the newer one.
	 */
	private void loadStream() {

    	if (loadStreamTask != null && !loadStreamTask.isCancelled()){
    		loadStreamTask.cancel(true);
    	}
    	
	    loadStreamTask = new LoadStreamTask();
	    // Execution triggers onPreExecute, which shows the loading page before any background work
	    // starts.
	    PLUtil.executeAsyncTask(loadStreamTask);
	}
	
    /**
     * Keeps the loading flag, the flipper page and the refresh item in step. Index LOADING shows
     * the progress page and index STREAM shows the list.
     */
    private void setLoading(boolean isLoading) {
    	loading = isLoading;
    	if (loading) {
    		viewFlipper.setDisplayedChild(LOADING);
    	} else {
    		viewFlipper.setDisplayedChild(STREAM);
    	}
    	updateRefreshMenuItem();
    }
    
	/**
	 * Until the options menu is created, refresh is null and this does nothing.
	 * onCreateOptionsMenu calls it again so that a load already running shows its spinner.
	 */
	private void updateRefreshMenuItem () {
	    // update refresh menu item
	    if (refresh != null) {
	    	if (loading) {
			    // While loading, the abs_refresh layout replaces the icon. Clearing the action
			    // view brings the plain refresh icon back.
			    refresh.setActionView(R.layout.abs_refresh);
	    	} else {
			    refresh.setActionView(null);
	    	}
	    }
	}
	
	/**
	 * Does not reload at once. It marks the stream stale and clears its recorded update time, and
	 * onPostResume performs the reload.
	 */
	private BroadcastReceiver selectionsChangedReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.STREAM);
	    }
	};
	
	/**
	 * Builds the two action items. Settings carries a ready-made intent to SourceSelection listing
	 * the five source types and a title based on the organization label, which
	 * onOptionsItemSelected launches.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
	    Intent i = new Intent(this, SourceSelection.class);
	    
	    i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.SPORTS, SourceSelection.SourceType.CALENDARS, SourceSelection.SourceType.MEDIA, SourceSelection.SourceType.NOTIFICATIONS));
	    
	    i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
	    
	    // The item is kept in a field so that later loads can swap its action view.
	    refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
	    refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // refresh icon should always be visible
	    // Applies the current loading state, which the load started in onCreate may already have
	    // set.
	    updateRefreshMenuItem();
	    
	    menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings)
		    .setIcon(R.drawable.ic_menu_preferences)
		    .setIntent(i)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}
    
	/**
	 * Refresh restarts the load and cancels any load in progress. Settings launches the intent
	 * attached in onCreateOptionsMenu. Any other item goes to the superclass, and its result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.ab_refresh:
			loadStream();
		    break;

		case R.id.ab_settings:
			// The result is delivered to onActivityResult, which has an empty body, so a return
			// from settings refreshes the stream only through the selection broadcasts.
			startActivityForResult(item.getIntent(), REQUEST_SETTINGS);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;

	}
	
	@Override
	protected void onDestroy() {
    	// Cancels a running load so its onPostExecute does not update the views of a destroyed
    	// activity.
    	if (loadStreamTask != null) loadStreamTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Performs the reload requested by a broadcast once the activity is back in front. The flag is
	 * cleared first, so one resume triggers one load.
	 */
	@Override
	protected void onPostResume() {
		if (needsRefresh) {
			needsRefresh = false;
			loadStream();
		}
		super.onPostResume();
	}
	
	@Override
	public void onLowMemory() {
		// Drops the decoded bitmaps. Later binds decode them again from the cached image files.
		clearCachedPostImages();
		super.onLowMemory();
	}
	
	/**
	 * These three helpers are synchronized on the activity, because the UI thread and the image
	 * loader threads share postImages.
	 */
	private synchronized void clearCachedPostImages() {
		postImages.clear();
	}
	
	private synchronized Bitmap getCachedPostImage(String url) {
		return postImages.get(url);
	}
	
	private synchronized void setCachedPostImage(String url, Bitmap b) {
		postImages.put(url, b);
	}
	
	/**
	 * Maps a StreamItem's type to its view item class and returns null for any other type. It is
	 * called from doInBackground and, on the UI thread, from onProgressUpdate. The timer also
	 * covers the work done in the subclass constructors, such as the inbox message insert.
	 */
	private StreamListViewItem createViewItemForStreamItem(StreamItem item) {
		net.dorrilin.common.PLUtil.startTiming("createViewItemForStreamItem");
		JSONObject order = item.getOrderDict();
		JSONObject detail = item.getDetail();
		StreamListViewItem viewItem;
		switch (item.getType()) {
		case ORG_STATUS:
			// status items take the order dict as their detail
			viewItem = new StreamListViewOrgStatus(null, order, item);
			break;
		case CALENDAR_EVENT:
			viewItem = new StreamListViewCalendarEvent(order, detail, item);
			break;
		case FEED_ENTRY:
			viewItem = new StreamListViewFeedEntry(order, detail, item);
			break;
		case MEDIA_ENTRY:
			viewItem = new StreamListViewMediaEntry(order, detail, item);
			break;
		case INBOX_MESSAGE:
			viewItem = new StreamListViewInboxMessage(order, detail, item);
			break;
		case ACADEMIC_ALERT:
			viewItem = new StreamListViewAlert(order, detail, item);
			break;
		default:
			// doInBackground skips order entries whose type is null, but cached rows reach this
			// switch without that check.
			viewItem = null;
			break;
		}
		net.dorrilin.common.PLUtil.stopTiming("createViewItemForStreamItem");
		return viewItem;
	}
	
/**
 * The list view adapter for the Item listed in the main stream.
 *
 */
private class StreamAdapter extends BaseAdapter {
		
	/**
	 * Kept sorted by StreamListViewItem.compareTo after every insert: statuses first, then newest
	 * by time.
	 */
	private List<StreamListViewItem> items = new ArrayList<StreamListViewItem>();
	
	public synchronized void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * contains uses StreamListViewItem.equals, so an item with the same type, group and key, or a
	 * status with the same title and subtitle, is ignored. Each insert re-sorts the whole list.
	 * Passing false for notify lets a caller add a batch and notify once.
	 */
	public synchronized void addItem (StreamListViewItem item, boolean notify) {
		if (!items.contains(item)) {
			items.add(item);
			Collections.sort(items);

			if (notify) notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public int getViewTypeCount()
	{
		return StreamListViewItem.NUM_TYPES;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id comes from the item's hashCode, which is built from its order or detail JSON
		// text.
		return getItem(position).hashCode();
	}

	@Override
	public int getItemViewType(int position)
	{
		// getType returns one of the constants 0 to 5, which stays below NUM_TYPES (6), as the
		// adapter contract requires.
		return ((StreamListViewItem) getItem(position)).getType();
	} 

	/**
	 * A recycled view keeps the holder stored in its tag. The list hands back only views of the
	 * same view type, and each type has one layout, so the cast matches.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		StreamListViewItem item = (StreamListViewItem) getItem(position);
		StreamItemViewHolder holder;

		if (convertView == null) {
			convertView = getLayoutInflater().inflate(item.getLayout());
			holder = item.createViewHolder(convertView);
		} else {
			holder = (StreamItemViewHolder) convertView.getTag();
		}

		holder.item = item;
		holder.cardTitle.setText(item.getCardTitle());
		holder.cardSubtitle.setText(item.getCardSubtitle());
		holder.cardTypeImageView.setImageResource(item.getCardTypeImage());

		item.setView(convertView);
		
		item.loadCardImage(holder.cardImage);
					
		return convertView;
	}

}

/**
 * Holds the shown items under their StreamItem id. keys gives the display order, itemMap holds the
 * database items, and viewItemMap holds their view items. Every key in keys has an entry in both
 * maps, and removeStatusesNotInList removes from all three together.
 */
private class StreamItemAdapter extends BaseAdapter {

	private List<String> keys;
	private ConcurrentHashMap<String, StreamItem> itemMap;
	private Map<String, StreamListViewItem> viewItemMap;
	
	/**
	 * Joins the order's group and key with " - ". For example, group "news" and key "42" give
	 * "news - 42", and an order with neither field gives " - ".
	 */
	private String keyFromOrder(JSONObject order) {
		return order.optString("group", "") + " - " + order.optString("key", "");
	}
	
	public StreamItemAdapter () {
		// This writes the activity's stream field, so creating any adapter, including the one each
		// load creates, resets it to null.
		stream = null;
		
		keys = new ArrayList<String>();
		itemMap = new ConcurrentHashMap<String, StreamItem>();
		viewItemMap = new HashMap<String, StreamListViewItem>();
	}
	
	/** Takes copies of what another adapter holds, on the UI thread, and tells the list. */
	public synchronized void setItems(StreamItemAdapter loaded) {
		// These are shallow copies: the lists and maps are new, but the StreamItem and view item
		// objects are shared with the source adapter.
		keys = new ArrayList<String>(loaded.keys);
		itemMap = new ConcurrentHashMap<String, StreamItem>(loaded.itemMap);
		viewItemMap = new HashMap<String, StreamListViewItem>(loaded.viewItemMap);
		notifyDataSetChanged();
	}
	
	/**
	 * This does not notify the list. onProgressUpdate notifies after it has refilled the adapter.
	 */
	public synchronized void clear() {
		keys.clear();
		itemMap.clear();
		viewItemMap.clear();
		stream = null;
	}
	
	/**
	 * Removes status items whose ids are not in the given list and keeps items of every other
	 * type. Removing through the iterator keeps keys in sync during the loop. For example, keys
	 * s1, s2 and f1 with the list [s1] leave s1 and f1.
	 */
	public synchronized void removeStatusesNotInList(List<String> list) {
		Iterator<String> i = keys.iterator();
		String key;
		while (i.hasNext()) {
			key = i.next();
			StreamItem item = itemMap.get(key);
			if (item.getType() == StreamItem.Type.ORG_STATUS && !list.contains(key)) {
				itemMap.remove(key);
				viewItemMap.remove(key);
				i.remove();
			}
		}
	}
	
	/**
	 * Stores the item under its id, so a second item with the same id replaces the first in both
	 * maps. The maps are filled before sorting because orderComparator looks each key up in
	 * itemMap. A replaced id keeps its position, because sorting happens only when a new key is
	 * added.
	 */
	public synchronized void addItem (JSONObject order, StreamItem item, StreamListViewItem viewItem) {
		String key = item.getId();
	
		itemMap.put(key, item);
		viewItemMap.put(key, viewItem);
		if (!keys.contains(key)) {
			keys.add(key);
			Collections.sort(keys, orderComparator);
		}
	}

	@Override
	public int getCount() {
		return keys.size();
	}
	
	@Override
	public int getViewTypeCount() {
		// One view type per StreamItem.Type constant, and getItemViewType returns the type's
		// ordinal, which is always below this count.
		return StreamItem.Type.values().length;
	}

	@Override
	public Object getItem(int position) {
		return viewItemMap.get(keys.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Based on the id string, so an item keeps the same id across reloads that return it
		// again.
		return keys.get(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		StreamItem item = itemMap.get(keys.get(position));
		return item.getType().ordinal();
	}

	/**
	 * Binds the view as StreamAdapter does, and also records the database item on the holder.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String key = keys.get(position);
		StreamItem dbItem = itemMap.get(key);
		StreamListViewItem item = viewItemMap.get(key);
		StreamItemViewHolder holder;

		if (convertView == null) {
			convertView = getLayoutInflater().inflate(item.getLayout());
			holder = item.createViewHolder(convertView);
		} else {
			holder = (StreamItemViewHolder) convertView.getTag();
		}

		holder.item = item;
		holder.dbItem = dbItem;
		holder.cardTitle.setText(item.getCardTitle());
		holder.cardSubtitle.setText(item.getCardSubtitle());
		holder.cardTypeImageView.setImageResource(item.getCardTypeImage());

		item.setView(convertView);
		
		item.loadCardImage(holder.cardImage);
					
		return convertView;
	}

	/**
	 * Orders keys by the natural order of their StreamItems. Both keys must already be in itemMap
	 * when the sort runs.
	 */
	private Comparator<String> orderComparator = new Comparator<String> () {
		@Override
		public int compare(String lhs, String rhs) {
			StreamItem l = itemMap.get(lhs);
			StreamItem r = itemMap.get(rhs);
			return l.compareTo(r);
		}
	};
}
	
    /**
     * Class to load streamed items in an asynchronous thread.
     *
     */
    private class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, JSONObject>  {

    	/** Filled off the UI thread; the list's adapter takes its items in onPostExecute. */
    	private StreamItemAdapter loaded;

    	@Override
    	protected void onPreExecute () {
    		// Runs when the task is executed, on the thread that executes it, so the loading page
    		// shows before the background work starts.
    		setLoading(true);
    	}
    	
    	/**
    	 * Reads from the database the rows the user currently follows. If the query throws, the
    	 * list comes back empty, because the rows are added only after the query succeeds.
    	 */
    	private List<StreamItem> getCachedItems() {
    		List<StreamItem> cachedItems = new ArrayList<StreamItem>();
    		
    		// assemble list of feed IDs
    		List<Integer> fidList = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
    		// Selected feed IDs of both kinds (news and sports) go into one list, since a single
    		// feedID filter covers them all.
    		fidList.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
    		
    		// assemble list of calendar IDs
    		List<Integer> cidList = PLUtil.getSelectedCalendarIDs(false);
    	    
    		// assemble list of media source IDs
    		List<Integer> mediaSourceIDList = PLUtil.getSelectedMediaSources();
    		
    		// assemble list of organizations for which we get inbox messages
    		List<Integer> inboxOrgIDList = PLUtil.getInboxOrganizationIDs();
  
    		// The login state becomes a raw SQL condition that is always true ("1 = 1") or always
    		// false ("1 = 2"). When logged out, the private message and alert branches can never
    		// match.
    		boolean loggedIn = PLUtil.isLoggedIn();
    		
    		String loggedInClause = loggedIn ? "1 = 1" : "1 = 2";
    		
    		try
    		{
    			Dao<StreamItem, String> streamItems = db.getStreamItems();
    			
    			QueryBuilder<StreamItem, String> query = streamItems.queryBuilder();

    			// A row matches if any branch holds: a selected feed, calendar or media source; a
    			// public message from an organization that has inbox messages; a private message
    			// or an alert when logged in; or any status row.
    			Where<StreamItem, String> where = query.where();
    			
    			where.or(
    				where.in("feedID", fidList),
    				where.in("calendarID", cidList),
    				where.in("mediaSourceID", mediaSourceIDList),
    				where.and(
    					where.eq("group", "messages"),
    					where.eq("private", false),
    					where.in("organizationID", inboxOrgIDList)
    				),
    				where.and(
    					where.raw(loggedInClause),
    					where.eq("private", true),
    					where.eq("group", "messages")
    				),
    				where.and(
    					where.raw(loggedInClause),
    					where.eq("group", "alerts")
					),
			    	where.eq("group", "status")
				);
    			
    			PreparedQuery<StreamItem> preparedQuery = query.prepare();
    			// Logs the SQL of the prepared query for debugging.
    			PLLog.debug("Cached Stream Items Query: " + preparedQuery.getStatement());
    			
    			cachedItems.addAll(streamItems.query(preparedQuery));

    		}
    		catch (SQLException e)
    		{
    			e.printStackTrace();
    		}
    		
    		return cachedItems;
    	}
    	
    	@Override
    	protected void onProgressUpdate(List<StreamItem>... values) {
    		// Runs on the UI thread. The list shows the cached rows, with view items built here,
    		// until the load's own adapter replaces them. The flipper switches to the list as soon
    		// as any cached item exists, while the loading flag and refresh spinner stay on until
    		// onPostExecute.
    		List<StreamItem> cachedItems = values[0];
    		
    		// An empty cache changes nothing: the list keeps its old rows and the loading page
    		// stays until onPostExecute.
    		if (cachedItems != null && cachedItems.size() > 0) {
	    		
	    		// These view items are built on the UI thread and are separate from the ones held
	    		// by the task's own adapter.
	    		itemAdapter.clear();
	    		for (StreamItem item : cachedItems) {
	    			StreamListViewItem viewItem = createViewItemForStreamItem(item);
	    			itemAdapter.addItem(item.getOrderDict(), item, viewItem);
	    		}
	    		
	    		// addItem does not notify, so the list is told once after the whole batch.
	    		itemAdapter.notifyDataSetChanged();

	    		viewFlipper.setDisplayedChild(STREAM);
    		}
    	}
    	
    	/**
    	* Get the stream data from the API in an asynchronous thread.
    	*/
    	protected JSONObject doInBackground(Void... params) {
    		
    		// Runs off the UI thread. Each load resets the static item cache and the timings, starts
    		// its own adapter, shows the database copy first, then merges in the server response.
    		StreamItem.clearCache();
    		
    		// Resets every named timer, so the durations logged at the end cover only this load.
    		for (String timing : timingNames) {
    			net.dorrilin.common.PLUtil.clearTiming(timing);
    		}
    		
    		// The cached rows and the server rows meet in this empty adapter. A server item with the
    		// same id as a cached one replaces it instead of adding a duplicate.
    		loaded = new StreamItemAdapter();
    		
    		// Load cache
    		List<StreamItem> cachedItems = getCachedItems();
    		for (StreamItem item : cachedItems) {
    			// The cached rows also go into loaded, so if the server fetch fails, onPostExecute
    			// still shows them.
    			loaded.addItem(item.getOrderDict(), item, createViewItemForStreamItem(item));
    		}
    		// Hands the same list to onProgressUpdate on the UI thread.
    		publishProgress(cachedItems);
    		
    		// Load the stream from the server
    		net.dorrilin.common.PLUtil.startTiming("streamGet");
    		JSONObject jsonStream = Api.StreamGet(null);
    		net.dorrilin.common.PLUtil.stopTiming("streamGet");
    		
    		// After a failed fetch, no update time is recorded, nothing is saved, and loaded keeps
    		// only the cached rows. The method then returns null.
    		if (jsonStream == null) {
    			// We were not able to refresh the stream.
    		} else {
 
    			// Mark the time we got the stream
    			PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.STREAM);
    			
    			// Replaces the stream that the adapter constructor cleared when loaded was
    			// created.
    			stream = jsonStream;
    			
    			try {
    				List<String> streamStatusIDs = new ArrayList<String>();
    				
        			// Add all status items
	    			JSONArray streamStatus = jsonStream.getJSONArray("status");
	    			// Each status entry is processed before the order entries and replaces a
	    			// cached status that has the same id.
	    			for (int i = 0; i < streamStatus.length(); ++i) {
	    				JSONObject jsonItem = streamStatus.getJSONObject(i);
	    				
	    				// Tags the entry with the group "status", the same value the cached-rows
	    				// query selects on, before it becomes an item.
	    				jsonItem.put("group", "status");
	    				
	    				StreamItem item = StreamItem.fromJson(jsonItem, jsonStream);
	    				StreamListViewItem viewItem = createViewItemForStreamItem(item);
	    				
	    				net.dorrilin.common.PLUtil.startTiming("addItem");
	    				loaded.addItem(jsonItem, item, viewItem);
	    				net.dorrilin.common.PLUtil.stopTiming("addItem");
	    				
	    				// Collects the ids the server still reports. Cached statuses missing from
	    				// this list are then dropped from loaded: cached s1 and s2, with the
	    				// server sending s1, leave only s1.
	    				streamStatusIDs.add(item.getId());
	    			}
	    			
	    			// Clear out unused status
	    			loaded.removeStatusesNotInList(streamStatusIDs);
	    			
	    			// Loop through entries in order
	    			JSONArray streamArr = jsonStream.getJSONArray("order");
	    			// Entries are added in the order the server lists them, but loaded re-sorts
	    			// its keys by StreamItem order on each new id.
	    			for (int i = 0; i < streamArr.length(); ++i) {
	    				JSONObject jsonItem = streamArr.getJSONObject(i);
	    				
	    				StreamItem item = StreamItem.fromJson(jsonItem, jsonStream);
	    				// An entry of a group this version does not know is not shown.
	    				if (item.getType() == null)
	    					continue;
	    				StreamListViewItem viewItem = createViewItemForStreamItem(item);
	    				
	    				net.dorrilin.common.PLUtil.startTiming("addItem");
	    				// A server entry whose id matches a cached row replaces it instead of
	    				// adding a second card.
	    				loaded.addItem(jsonItem, item, viewItem);
	    				net.dorrilin.common.PLUtil.stopTiming("addItem");
	    			}

    			} catch (JSONException e) {
    				// A missing status or order array ends the merge early. Entries added so far
    				// stay, and the save below still runs, because it comes after this catch.
    				e.printStackTrace();
    			}    			
    			
	    		// Passes the values view of loaded's item map, which holds the cached and the
	    		// server items together, along with the raw response, to a separate background
	    		// task.
	    		StreamItem.CreateOrUpdateTask createTask = new StreamItem.CreateOrUpdateTask(loaded.itemMap.values(), jsonStream);
	    		net.dorrilin.common.PLUtil.executeAsyncTask(createTask);
    			
				for (String timing : timingNames) {
					// Each timer's total for this load is logged under its name.
					PLLog.debug(">> " + timing + " duration: " + net.dorrilin.common.PLUtil.getTiming(timing));
				}
    		}

    		return jsonStream;

    	}
    
		/**
		 * Stream data has loaded so hide the loading screen and update the stream
		 * adapter with the items we have found.
		 */
		protected void onPostExecute(JSONObject jsonData) {
			// Clears the reference, so onDestroy and the next loadStream do not cancel a task that
			// has already finished.
			loadStreamTask = null;

			// Items were added to this load's own adapter off the UI thread; the list takes them
			// only here.
			itemAdapter.setItems(loaded);
			
			// Shows the list page and stops the refresh spinner, even if no items were found.
			setLoading(false);
		}
    	
    }

	/**
	 * Loads a social post's image for a view holder in three steps: first the in-memory bitmap,
	 * then the cached file, and only then a download. The image file is recorded on the item so a
	 * click can open it full size.
	 */
	private class SocialPostBitmapLoader extends AsyncTask<StreamSocialPostViewHolder, Void, Bitmap> {

		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * writes visible on the UI thread.
		 */
		StreamSocialPostViewHolder viewHolder = null;
		StreamListViewItem originalItem = null;
		
		@Override
		protected Bitmap doInBackground(StreamSocialPostViewHolder... params) {

			Bitmap bitmap = null;

			// set these class-wide so we can later ensure we are dealing with the same view item
			viewHolder = params[0];
			if (viewHolder != null) {
				// The item is captured now, so onPostExecute can detect that the recycled holder
				// has since been bound to another item.
				originalItem = viewHolder.item;
				
				String imageUrl = null;
				Integer providedWidth = null;
				Integer providedHeight = null;
				// Only social post items carry an image URL. For any other item imageUrl stays
				// null, and the result is a null bitmap.
				if (StreamListViewSocialPost.class.isInstance(viewHolder.item)) {
					StreamListViewSocialPost item = (StreamListViewSocialPost) (viewHolder.item);
					if (item != null) {
						imageUrl = item.getImageUrl();
						providedWidth = item.getProvidedImageWidth();
						providedHeight = item.getProvidedImageHeight();
					}
				}

				if (imageUrl != null) {
					bitmap = getCachedPostImage(imageUrl);
					if (bitmap == null) {
						// The file cache is checked before any network call. The download runs
						// only when no cached file exists.
						File image = net.dorrilin.common.PLUtil.getCachedFile(imageUrl);
						if (!image.exists()) {
							image = Api.getAndSaveStaticResource(imageUrl);
						}
						// Checked again because the download may not have produced the file. In
						// that case nothing is cached, and a null bitmap is shown.
						if (image.exists()) {
							originalItem.setMainImage(image);
							// Decoded using the width and height the post reports.
							bitmap = PLUtil.decodeFile(image, providedWidth, providedHeight);
							// Cached under the URL, so binding the same post again skips both the
							// download and the decode.
							setCachedPostImage(imageUrl, bitmap);
						}
					} else {
						// In memory already: the file it came from is kept on the item too.
						originalItem.setMainImage(net.dorrilin.common.PLUtil.getCachedFile(imageUrl));
					}
				}
			} else {
				originalItem = null;
			}
			return bitmap;
		}
		
        @Override  
        protected void onPostExecute(Bitmap result) {  
            // Identity comparison: if the holder was rebound while this ran (for example, post A's
            // load finishes after the view has scrolled to post B), the bitmap is dropped and B's
            // own loader fills the image.
            super.onPostExecute(result);  
            
            // as long as we are still dealing with the original item
            if (viewHolder != null && 
            		originalItem != null && 
            		viewHolder.item == originalItem) {
            	// Hides the spinner that setView showed and reveals the image.
            	viewHolder.imageLoading.setVisibility(View.INVISIBLE);
                viewHolder.postImage.setVisibility(View.VISIBLE);
                viewHolder.postImage.setImageBitmap(result);
            }
        }  
		
	}

    /**
     * View item for the stream.
     *
     */
	private abstract class StreamListViewItem implements Comparable<StreamListViewItem>, View.OnClickListener {

		/**
		 * Each subclass returns one of these codes from getType. They are the adapter view types,
		 * and ORG_STATUS also drives equals and compareTo. NUM_TYPES counts them (0 to 5).
		 */
		public static final int NUM_TYPES = 6;
		public static final int ORG_STATUS = 0;
		public static final int CALENDAR_EVENT = 1;
		public static final int FEED_ENTRY = 2;
		public static final int MEDIA_ENTRY = 3;
		public static final int INBOX_MESSAGE = 4;
		public static final int ACADEMIC_ALERT = 5;

		public abstract int getType();
		public abstract int getLayout();

		/**
		 * Filled lazily by some subclass getters. Null means not computed yet, so a getter that
		 * stores null after a parse failure tries again on the next call. The feed entry subtitle
		 * stores "" instead and does not retry.
		 */
		protected String cachedCardTitle;
		protected String cachedCardSubtitle;
		protected String cachedCardImageUrl;
		protected int cachedCardTypeImage;

		public abstract String getCardTitle();

		public abstract String getCardSubtitle();

		public abstract String getCardImageUrl();

		/**
		 * Used by loadCardImage when the card image URL is null or empty.
		 */
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		public int getCardTypeImage() {
			return R.drawable.ic_parentlink_small;
		}
		
		/**
		 * Null for status items, whose detail holds the order dict instead.
		 */
		protected JSONObject order; // Order dict
		protected JSONObject detail; // Detail JSON
		protected StreamItem item;

		protected StreamListViewItem(JSONObject order, JSONObject detail, StreamItem item) {
			this.order = order;
			this.detail = detail;
			this.item = item;
		}
		
		/**
		 * createViewHolder instantiates this class by reflection, which needs an accessible
		 * no-argument constructor, so the holder classes are static nested classes.
		 */
		public abstract Class<? extends StreamItemViewHolder> getViewHolderClass();
		
		/**
		 * Fills the fields every card layout shares and stores the holder as the view's tag, where
		 * getView and every setView read it back. Subclasses call this first and then fill their
		 * own fields. If instantiation fails, it returns null and no tag is set.
		 */
		public StreamItemViewHolder createViewHolder (View convertView) {
			StreamItemViewHolder viewHolder = null;
			try {
				viewHolder = getViewHolderClass().newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			if (viewHolder != null) {
				viewHolder.cardHeader = convertView.findViewById(R.id.card_header);
				viewHolder.cardImage = (ImageView) convertView.findViewById(R.id.card_image);
				viewHolder.cardTypeImageView = (ImageView) convertView.findViewById(R.id.card_type_image);
				viewHolder.cardSubtitle = (TextView) convertView.findViewById(R.id.card_subtitle);
				viewHolder.cardTitle = (TextView) convertView.findViewById(R.id.card_title);
				convertView.setTag(viewHolder);
			}			
			return viewHolder;
		}

		/**
		 * image is set by the bitmap loader on a background thread through the synchronized
		 * setter, and is read when the main image is clicked. imageWidth and imageHeight are set
		 * by subclass constructors and by the social post setView.
		 */
		protected File image;
		protected Integer imageWidth;
		protected Integer imageHeight;
		public synchronized void setMainImage(File file) {
			image = file;
		}
		
		protected ImageButton toolbarActionButton; 
		/**
		 * Makes this item the button's listener. onClick tells the button apart by comparing
		 * against this field.
		 */
		public void setToolbarActionButton (ImageButton button) {
			this.toolbarActionButton = button;
			this.toolbarActionButton.setOnClickListener(this);
		}
		
		protected Intent shareIntent;
		/**
		 * shareIntent must be built by the subclass before this runs. The system chooser lets the
		 * user pick the target app.
		 */
		protected void startShareIntent() {
			startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
		}
		
		/**
		 * Views that route clicks to this item's onClick. Clearing empties the list but does not
		 * remove listeners already set on those views.
		 */
		protected List<View> clickableViews;
		protected View view;
		protected ImageView mainImageView;
		public void setView(View convertView) {
			setView(convertView, null);
		}
		
		/**
		 * Called on every bind, because the list recycles views between items. The previous set of
		 * clickable views is forgotten, and the main image, when one is given, starts sending its
		 * clicks here.
		 */
		public void setView(View convertView, ImageView mainImage) {

			this.view = convertView;
			clearClickableViews();
			
			this.mainImageView = mainImage;
			if (this.mainImageView != null) {
				this.mainImageView.setOnClickListener(this);
			}
		}
		
		protected void addClickableView(View v) {
			if (clickableViews == null) { 
				clickableViews = new ArrayList<View>();
			}
			clickableViews.add(v);
			v.setOnClickListener(this);
		}
		
		protected void clearClickableViews() {
			if (clickableViews != null) {
				clickableViews.clear();
			}
		}

		/**
		 * First cancels any pending request for this recycled ImageView, so an older item's image
		 * cannot land in it. An empty or null URL loads the default drawable; otherwise the image
		 * is resized to a square card_image_height on each side and shown without a fade.
		 */
		public void loadCardImage(ImageView imageView) {
			String url = getCardImageUrl();
			Picasso.with(Stream.this).cancelRequest(imageView);
			if (url == null || url.length() == 0) {
				Picasso.with(Stream.this).load(getCardImageDefault()).into(imageView);
			} else {
				Picasso.with(Stream.this).load(url)
										 .resize(Constants.card_image_height, Constants.card_image_height)
										 .noFade()
										 .into(imageView);
			}
		}
		
		/**
		 * Statuses are compared by type, title and subtitle, and never touch order, which is null
		 * for them. Every other item matches on type plus the order's group and key. A status
		 * against any other type is unequal because the types differ. A missing group or key makes
		 * equals return false.
		 */
		@Override public boolean equals(Object o) {
			boolean equal = false;
			
			if (StreamListViewItem.class.isInstance(o)) {
				StreamListViewItem other = (StreamListViewItem) o;
				
				try {
					if (getType() == ORG_STATUS || other.getType() == ORG_STATUS) {
						equal = (
							getType() == other.getType() &&
							ComparisonChain.start()
								.compare(getCardTitle(), other.getCardTitle())
								.compare(getCardSubtitle(), other.getCardSubtitle())
								.result() == 0
						);
					} else {
						equal = (
								ComparisonChain.start()
								.compare(getType(), other.getType())
								.compare(order.getString("group"), other.order.getString("group"))
								.compare(order.getString("key"), other.order.getString("key"))
								.result() == 0
						);
					}
				} catch (JSONException exception) {
					
				}
			}
			
			return equal;
		}
		
		/**
		 * Uses the order text, or the detail text when there is no order, and falls back to the
		 * identity hash when both are null.
		 */
		@Override public int hashCode() {
			int hash = super.hashCode();
			
			if (order != null) {
				hash = order.toString().hashCode();
			} else if (detail != null) {
				hash = detail.toString().hashCode();
			}
			
			return hash;
		}

		@Override
		public int compareTo(StreamListViewItem another) {
			if (getType() == ORG_STATUS && another.getType() == ORG_STATUS) {
				return getCardTitle().compareTo(another.getCardTitle());
			} else if (getType() == ORG_STATUS) {
				return -1;// status always goes first
			} else if (another.getType() == ORG_STATUS) {
				return 1;
			} else {
				int compare = 0;
				
				// All other items sort based on time, newest first
				try {
					compare = Ordering.natural().reverse().compare(order.getString("time"), another.order.getString("time"));
				} catch (JSONException e) {
				}
				
				return compare;
			}
		}
	}

	/**
	 * Fields shared by every card layout. item and dbItem link a recycled view to what it
	 * currently shows, which the bitmap loader checks before drawing. upcoming is filled only by
	 * the calendar holder.
	 */
	abstract static class StreamItemViewHolder {
		View cardHeader;
		ImageView cardImage;
		ImageView cardTypeImageView;
		TextView cardSubtitle;
		TextView cardTitle;
		TextView upcoming;
		StreamListViewItem item;
		StreamItem dbItem;
	}

	static class StreamOrgStatusViewHolder extends StreamItemViewHolder {
		TextView statusName;
		TextView statusDescription;
		View statusColor;
		TextView seeMore;
	}
	
	private class StreamListViewOrgStatus extends StreamListViewItem {
		/**
		 * True when the status detail has an organizations entry. A click then opens the directory
		 * list instead of a single organization.
		 */
		private boolean isMultipleOrgs;
		
		public StreamListViewOrgStatus(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
			
			// see if we are dealing with multiple or one org for org list or org detail click
			isMultipleOrgs = item.getDetail().has("organizations");
		}

		@Override
		public Class<? extends StreamItemViewHolder> getViewHolderClass() {
			return StreamOrgStatusViewHolder.class;
		}

		@Override
		public StreamItemViewHolder createViewHolder (View convertView) {
			// super instantiates the class returned by getViewHolderClass, so the cast always
			// matches.
			StreamOrgStatusViewHolder viewHolder = (StreamOrgStatusViewHolder) super.createViewHolder(convertView);
			viewHolder.statusName = (TextView) convertView.findViewById(R.id.stream_org_status_name);
			viewHolder.statusDescription = (TextView) convertView.findViewById(R.id.stream_org_status_description);
			viewHolder.statusColor = convertView.findViewById(R.id.stream_org_status_color);
			viewHolder.seeMore = (TextView) convertView.findViewById(R.id.stream_org_status_more);
			return viewHolder;
		}
		
		@Override
		public int getType() {
			return ORG_STATUS;
		}

		@Override
		public int getLayout() {
			return R.layout.stream_org_status;
		}

		@Override
		public String getCardTitle() {
			// optString gives "" when orgName is missing, so the title is never null.
			return item.getDetail().optString("orgName");
		}

		/**
		 * The start time is parsed in the API's UTC format and shown as month, day, year and a
		 * 12-hour time with AM/PM. A parse failure leaves the cache null, so the next call tries
		 * again.
		 */
		@Override
		public String getCardSubtitle() {
			if (cachedCardSubtitle == null) {
				try {
					DateTime time = DateTime.parse(item.getDetail().getString("statusStartTime"), PLUtil.getApiDateFormatUtc());
					cachedCardSubtitle = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
				} catch (JSONException e) {
					e.printStackTrace();
					cachedCardSubtitle = null;
				}
			}
			return cachedCardSubtitle;
		}

		@Override
		public String getCardImageUrl() {
			return item.getDetail().optString("orgPicThumbnailUrl");
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		@Override
		public int getCardTypeImage() {
			return R.drawable.ic_parentlink_small;
		}

		/**
		 * Sets the status name and description, colors the bar from the status name, and picks the
		 * see-more text for one organization or a list. The whole card is then made clickable.
		 */
		@Override
		public void setView(View convertView) {
			super.setView(convertView);

			StreamOrgStatusViewHolder viewHolder = (StreamOrgStatusViewHolder) convertView.getTag();

			String statusName = item.getDetail().optString("statusName", "");
			viewHolder.statusName.setText(statusName);
			viewHolder.statusDescription.setText(item.getDetail().optString("statusDescription", ""));
			viewHolder.statusColor.setBackgroundColor(Organization.colorForStatus(statusName));
			String seeMoreText = isMultipleOrgs ? 
					getString(R.string.Click_to_see_org_list, PLUtil.getOrgLabel(true).toLowerCase()) : 
					getString(R.string.Click_to_see_org, PLUtil.getOrgLabel(false).toLowerCase());
			viewHolder.seeMore.setText(seeMoreText);

			addClickableView(convertView);
		}

		/**
		 * Here detail is the order dict (see createViewItemForStreamItem). A missing directoryID
		 * gives 0, which opens the directory with 0, or adds no directory extra in the
		 * single-organization case.
		 */
		@Override
		public void onClick(View v) {
			int directoryID = detail.optInt("directoryID", 0);
			if (isMultipleOrgs) {
				Intent i = new Intent(Stream.this, Directory.class);
				i.putExtra("extraID", directoryID);
				startActivity(i);
			} else {
				try
				{
					// The organization is looked up by orgID, or 0 when that is missing. If the
					// query throws, no screen opens.
					Organization org = db.getOrganizations().queryForId(detail.optInt("orgID", 0));
					Intent i = new Intent(Stream.this, OrganizationInfo.class);
					i.putExtra("org", org);
					if (directoryID != 0) {
						i.putExtra("directoryID", directoryID);
					}
					startActivity(i);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	static class StreamCalendarEventViewHolder extends StreamItemViewHolder {
		TextView name;
		TextView largeDate;
		TextView dateField;
		TextView date;
		TextView timeField;
		TextView time;
		TextView locationField;
		TextView location;
		TextView detailsField;
		TextView details;
		RelativeLayout detailView;
	}

	private class StreamListViewCalendarEvent extends StreamListViewItem {
		public StreamListViewCalendarEvent(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
		}

		@Override
		public Class<? extends StreamItemViewHolder> getViewHolderClass() {
			return StreamCalendarEventViewHolder.class;
		}

		/**
		 * Also fills the upcoming label that StreamItemViewHolder declares.
		 */
		@Override
		public StreamItemViewHolder createViewHolder (View convertView) {
			StreamCalendarEventViewHolder viewHolder = (StreamCalendarEventViewHolder) super.createViewHolder(convertView);
			viewHolder.name = (TextView) convertView.findViewById(R.id.stream_calendar_event_name);
			viewHolder.largeDate = (TextView) convertView.findViewById(R.id.stream_calendar_large_date);
			viewHolder.dateField = (TextView) convertView.findViewById(R.id.stream_calendar_date_field);
			viewHolder.date = (TextView) convertView.findViewById(R.id.stream_calendar_date);
			viewHolder.timeField = (TextView) convertView.findViewById(R.id.stream_calendar_time_field);
			viewHolder.time = (TextView) convertView.findViewById(R.id.stream_calendar_time);
			viewHolder.locationField = (TextView) convertView.findViewById(R.id.stream_calendar_location_field);
			viewHolder.location = (TextView) convertView.findViewById(R.id.stream_calendar_location);
			viewHolder.detailsField = (TextView) convertView.findViewById(R.id.stream_calendar_details_field);
			viewHolder.details = (TextView) convertView.findViewById(R.id.stream_calendar_details);
			viewHolder.detailView = (RelativeLayout) convertView.findViewById(R.id.stream_calendar_detail_view);
			viewHolder.upcoming = (TextView) convertView.findViewById(R.id.card_header_upcoming_label);
			return viewHolder;
		}
		
		@Override
		public int getType() {
			return CALENDAR_EVENT;
		}

		@Override
		public int getLayout() {
			return R.layout.stream_calendar_event;
		}

		/**
		 * The title and subtitle fall back to "" when the detail lacks orgName or calendarName.
		 */
		@Override
		public String getCardTitle() {
			return item.getDetail().optString("orgName", "");
		}

		@Override
		public String getCardSubtitle() {
			return item.getDetail().optString("calendarName", "");
		}

		@Override
		public String getCardImageUrl() {
			return item.getDetail().optString("orgThumbnailUrl");
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		@Override
		public int getCardTypeImage() {
			return R.drawable.ic_calendar_small;
		}

		/**
		 * getString and getBoolean throw when any of the summary, location, description, start,
		 * end or allDay fields is missing. The rest of the block is then skipped, and only the
		 * header set in getView stays current.
		 */
		@Override
		public void setView(View convertView) {
			super.setView(convertView);
			
			StreamCalendarEventViewHolder viewHolder = (StreamCalendarEventViewHolder) convertView.getTag();

			try {
				String eventName = detail.getString("summary");
				String eventLocation = detail.getString("location");
				String eventDetails = detail.getString("description");
				DateTime start = DateTime.parse(detail.getString("startDateTime"), net.dorrilin.common.PLUtil.getApiDateFormatUtc());
				DateTime end = DateTime.parse(detail.getString("endDateTime"), net.dorrilin.common.PLUtil.getApiDateFormatUtc());
				boolean allDay = detail.getBoolean("allDay");
				
				if (allDay) {
					// Moves an all-day event's end back one minute, so an end at 00:00 of the
					// following day becomes 23:59 of the event's last day before it is formatted.
					end = end.minusMinutes(1);
				}
				
				String datestr = CalendarEvent.getStreamDateString(Stream.this, start, end, allDay);
				String timestr = CalendarEvent.getStreamTimeString(Stream.this, start, end, allDay);
				
				viewHolder.name.setText(eventName);
				// The large number is the start's day of month.
				viewHolder.largeDate.setText(String.valueOf(start.getDayOfMonth()));
				updateField(viewHolder.dateField, viewHolder.date, datestr);
				updateField(viewHolder.timeField, viewHolder.time, timestr);
				updateField(viewHolder.locationField, viewHolder.location, eventLocation);
				updateField(viewHolder.detailsField, viewHolder.details, eventDetails);
				
				// The upcoming label shows only when the start, read as local time, is later than
				// now.
				if (PLUtil.parseUTCDateStringAsLocalTime(detail.getString("startDateTime")).isAfterNow()) {
					viewHolder.upcoming.setVisibility(View.VISIBLE);
				} else {
					viewHolder.upcoming.setVisibility(View.GONE);
				}

				// make the detail area and the card header clickable
				addClickableView(viewHolder.detailView);
				addClickableView(viewHolder.cardHeader);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Hides both the label and the value when the text is empty. If either view is missing
		 * from the layout, nothing changes.
		 */
		private void updateField(TextView label, TextView value, String text) {
			if (label != null && value != null) {
				if (text.length() == 0) {
					label.setVisibility(View.GONE);
					value.setVisibility(View.GONE);
				} else {
					value.setVisibility(View.VISIBLE);
					label.setVisibility(View.VISIBLE);
					value.setText(text);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// A missing eventInstanceID is passed as an empty string.
			String eventID = detail.optString("eventInstanceID", "");
			Intent i = new Intent(Stream.this, CalendarEventDetail.class);
			i.putExtra("eventID", eventID);
			startActivity(i);
		}
	}

	static class StreamSocialPostViewHolder extends StreamItemViewHolder {
		ImageView postImage;
		ProgressBar imageLoading;
		TextView postBody;
		TextView postTitle;
		ImageButton shareButton;
	}

	/**
	 * Shared by feed entries and media posts. Subclasses supply the text, the image URL and the
	 * reported image size, and this class lays out the post and starts the image loader.
	 */
	private abstract class StreamListViewSocialPost extends StreamListViewItem {

		protected StreamListViewSocialPost(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
		}

		@Override
		public Class<? extends StreamItemViewHolder> getViewHolderClass() {
			return StreamSocialPostViewHolder.class;
		}

		@Override
		public StreamItemViewHolder createViewHolder (View convertView) {
			StreamSocialPostViewHolder viewHolder = (StreamSocialPostViewHolder) super.createViewHolder(convertView);
			viewHolder.postImage = (ImageView) convertView.findViewById(R.id.stream_post_image);
			viewHolder.postBody = (TextView) convertView.findViewById(R.id.stream_post_text);
			viewHolder.postTitle = (TextView) convertView.findViewById(R.id.stream_post_title);
			viewHolder.shareButton = (ImageButton) convertView.findViewById(R.id.social_share_button);
			viewHolder.imageLoading = (ProgressBar) convertView.findViewById(R.id.stream_post_loading);
			return viewHolder;
		}

		@Override
		public int getLayout() {
			return R.layout.stream_social_post;
		}

		protected abstract String getPostBody();
		protected abstract String getPostTitle();
		protected abstract String getImageUrl();
		protected abstract Integer getProvidedImageWidth();
		protected abstract Integer getProvidedImageHeight();
		
		public void setView(View convertView) {
			// The holder is read before super.setView, so the post image can be registered as the
			// main image for clicks.
			StreamSocialPostViewHolder viewHolder = (StreamSocialPostViewHolder) convertView.getTag();
			
			super.setView(convertView, viewHolder.postImage);
			
			String postTitle = getPostTitle();
			String postText = getPostBody();

			// The title is dropped when the body already begins with it, ignoring case. For
			// example, the title "Game day" with the body "Game day: kickoff…" shows only the
			// body. An empty title stays empty.
			if (postText.toLowerCase().startsWith(postTitle.toLowerCase())) {
				postTitle = "";
			}

			if (postTitle.length() == 0) {
				viewHolder.postTitle.setVisibility(View.GONE);
			} else {
				viewHolder.postTitle.setVisibility(View.VISIBLE);
				viewHolder.postTitle.setText(postTitle);
			}

			if (postText.length() == 0) {
				viewHolder.postBody.setVisibility(View.GONE);
			} else {
				viewHolder.postBody.setVisibility(View.VISIBLE);
				// The body shows at most 12 lines and ends with an ellipsis when cut.
				viewHolder.postBody.setMaxLines(12);
				viewHolder.postBody.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.postBody.setText(postText);
			}
			
			String imageUrl = getImageUrl();
			// An empty URL hides the image area completely.
			if (imageUrl.length() > 0) {
				viewHolder.postImage.setVisibility(View.VISIBLE);

				// set desired width based on view dimensions
				Integer desiredWidth = viewHolder.postImage.getWidth();
				// Before layout the view's width is 0, so 640 is used as the target width.
				if (desiredWidth == 0) {
					desiredWidth = 640;
				}
				// set desired height based on provided height / width ratio
				Integer providedWidth = getProvidedImageWidth();
				Integer providedHeight = getProvidedImageHeight();
				// Only a wider image is scaled down. For a target of 640, a 1280×960 image gives
				// ratio 0.5 and a height of ceil(480) = 480, while a 320×240 image gives ratio 2
				// and keeps its own size. The providers return 1 for a missing size, so the
				// division never uses 0.
				float ratio = (float) desiredWidth / providedWidth;
				if (ratio < 1) {
					imageHeight = (int) Math.ceil(providedHeight * ratio);
					imageWidth = desiredWidth;
				} else {
					imageHeight = providedHeight;
					imageWidth = providedWidth;
				}
				
				ViewGroup.LayoutParams params = viewHolder.postImage.getLayoutParams();
				if (params != null) {
					params.width = desiredWidth;
					// The view's width is set to the target width in both cases, and its height to
					// the computed height.
					params.height = imageHeight;
					viewHolder.postImage.setLayoutParams(params);
				}
				
				// set imageloading, invisible image
				viewHolder.postImage.setVisibility(View.INVISIBLE);
				viewHolder.imageLoading.setVisibility(View.VISIBLE);
				
				// A loader starts on every bind that has an image. The memory cache keeps repeated
				// binds of the same post from decoding again.
				net.dorrilin.common.PLUtil.executeAsyncTask(new SocialPostBitmapLoader(), viewHolder);
			} else {
				viewHolder.postImage.setVisibility(View.GONE);
			}
		}
	}

	static class StreamInboxMessageViewHolder extends StreamItemViewHolder {
		TextView messageSubject;
		TextView messageSender;
		TextView messageBody;
		View audioRow;
	}
	
	private class StreamListViewInboxMessage extends StreamListViewItem {
		
		public StreamListViewInboxMessage(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
			
			net.dorrilin.common.PLUtil.startTiming("insertInboxMessage");
			// Passes the message detail and an empty ContentValues to
			// CommunityDataUtil.insertInboxMessage. This runs each time such an item is built: for
			// cached and server items in doInBackground, and again on the UI thread in
			// onProgressUpdate.
			CommunityDataUtil.insertInboxMessage(detail, new ContentValues());
			net.dorrilin.common.PLUtil.stopTiming("insertInboxMessage");
		}

		@Override
		public Class<? extends StreamItemViewHolder> getViewHolderClass() {
			return StreamInboxMessageViewHolder.class;
		}

		@Override
		public StreamItemViewHolder createViewHolder (View convertView) {
			StreamInboxMessageViewHolder viewHolder = (StreamInboxMessageViewHolder) super.createViewHolder(convertView);
			viewHolder.messageSubject = (TextView) convertView.findViewById(R.id.stream_message_subject);
			viewHolder.messageSender = (TextView) convertView.findViewById(R.id.stream_message_sender);
			viewHolder.messageBody = (TextView) convertView.findViewById(R.id.stream_message_body);
			viewHolder.audioRow = convertView.findViewById(R.id.stream_message_audio_row);
			return viewHolder;
		}
		
		@Override
		public int getType() {
			return INBOX_MESSAGE;
		}

		@Override
		public int getLayout() {
			return R.layout.stream_message;
		}

		@Override
		public String getCardTitle() {
			return item.getDetail().optString("organizationName");
		}

		/**
		 * Not cached. It returns null when the date is missing.
		 */
		@Override
		public String getCardSubtitle() {
			String subtitle = null;
			try {
				DateTime time = DateTime.parse(detail.getString("date"), PLUtil.getApiDateFormatUtc());
				subtitle = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
			} catch (JSONException e) {
			}
			return subtitle;
		}

		@Override
		public String getCardImageUrl() {
			return item.getDetail().optString("orgThumbnailUrl");
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		@Override
		public int getCardTypeImage() {
			return R.drawable.ic_parentlink_small;
		}

		@Override
		public void setView(View convertView) {
			super.setView(convertView);
			
			StreamInboxMessageViewHolder viewHolder = (StreamInboxMessageViewHolder) convertView.getTag();

			String messageSubject = item.getDetail().optString("subject");
			String messageSender = item.getDetail().optString("sender");
			// The raw body is used first, and the plaintext body when raw is empty or missing.
			String messageBody = item.getDetail().optString("raw");
			
			if (messageBody.length() == 0) {
				messageBody = item.getDetail().optString("plaintext");
			}

			viewHolder.messageSubject.setText(messageSubject);
			viewHolder.messageSender.setText(messageSender);
			viewHolder.messageBody.setText(messageBody);

			addClickableView(viewHolder.messageBody);
			addClickableView(viewHolder.cardHeader);

			// see if there's a voice message attachment
			boolean hasAudio = (item.getDetail().has("audioLength") && item.getDetail().optDouble("audioLength", 0) > 0);

			// Get the audio row
			View audioRow = viewHolder.audioRow;

			// The voice row shows only when audioLength is present and greater than 0. A missing
			// value counts as 0.
			if (hasAudio) {
				audioRow.setVisibility(View.VISIBLE);
			} else {
				audioRow.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(Stream.this, MessageViewPager.class);
			i.putExtra("id", item.getDetail().optInt("messageID", 0));
			// REQUEST_INBOX_MESSAGE is passed as the request code, and onActivityResult ignores
			// the result. A missing messageID opens with id 0.
			startActivityForResult(i, REQUEST_INBOX_MESSAGE);
		}
	}

	private class StreamListViewMediaEntry extends StreamListViewSocialPost {
		
		public StreamListViewMediaEntry(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
			try {
				// If either width or height is missing, both fall back to 0.
				imageWidth = detail.getInt("width");
				imageHeight = detail.getInt("height");
			} catch (JSONException e) {
				imageWidth = 0;
				imageHeight = 0;
			}
			
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this photo");
	        // The share text is the post's link, fixed when the item is built.
	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, detail.optString("link"));
		}

		@Override
		public int getType() {
			return MEDIA_ENTRY;
		}

		@Override
		public String getCardTitle() {
			return item.getDetail().optString("orgName", "");
		}

		@Override
		public String getCardSubtitle() {
			if (cachedCardSubtitle == null) {
				DateTime time;
				try {
					time = DateTime.parse(detail.getString("created"), PLUtil.getApiDateFormatUtc());
					cachedCardSubtitle = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
				} catch (JSONException e) {
					e.printStackTrace();
					cachedCardSubtitle = null;
				}
			}
			return cachedCardSubtitle;
		}

		@Override
		public String getCardImageUrl() {
			return item.getDetail().optString("orgThumbnailUrl");
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		@Override
		public int getCardTypeImage() {
			// optString returns "" rather than null for a missing key, so
			// Feed.getTypeImageResource is called even then.
			String type = item.getDetail().optString("sourceType");
			return type != null ? Feed.getTypeImageResource(type) : R.drawable.ic_parentlink_small;
		}

		@Override
		protected String getPostBody() {
			return detail.optString("description", "");
		}

		@Override
		protected String getPostTitle() {
			return detail.optString("title", "");
		}

		@Override
		protected String getImageUrl() {
			// Prefers url over url_small. With neither present the result is "", and setView hides
			// the image.
			String imageUrl = "";
			if (detail.has("url")) {
				imageUrl = detail.optString("url", "");
			} else if (detail.has("url_small")) {
				imageUrl = detail.optString("url_small", "");
			}
			return imageUrl;
		}
		
		@Override
		protected Integer getProvidedImageHeight() {
			// A default of 1 keeps setView's ratio from dividing by 0.
			return detail.optInt("height", 1);
		}
		
		@Override
		protected Integer getProvidedImageWidth() {
			return detail.optInt("width", 1);
		}

		@Override
		public void setView(View convertView) {
			super.setView(convertView);
			
			StreamSocialPostViewHolder viewHolder = (StreamSocialPostViewHolder) convertView.getTag();
			setToolbarActionButton(viewHolder.shareButton);
		}

		/**
		 * The share button opens the chooser. The image opens the file the bitmap loader recorded
		 * in image; no other view of this card is registered for clicks here.
		 */
		@Override
		public void onClick(View v) {
			if (v == toolbarActionButton) {
				startShareIntent();
			} else if (v == mainImageView) {
				PLUtil.viewImage(Stream.this, image);
			}
		}
	}

	private class StreamListViewFeedEntry extends StreamListViewSocialPost {

		public StreamListViewFeedEntry(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);

			// If either imgWidth or imgHeight is missing, both fall back to 0.
			try {
				imageWidth = detail.getInt("imgWidth");
				imageHeight = detail.getInt("imgHeight");
			} catch (JSONException e) {
				imageWidth = 0;
				imageHeight = 0;
			}
			
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article");
		}
		
		@Override
		public int getType() {
			return FEED_ENTRY;
		}

		@Override
		public String getCardTitle() {
			return item.getDetail().optString("orgName", "");
		}

		@Override
		public String getCardSubtitle() {
			// Unlike the other cards, a failed parse stores "", so the parse is not tried again
			// for this item.
			if (cachedCardSubtitle == null) {
				try {
					DateTime time = DateTime.parse(detail.getString("dateTime"), PLUtil.getApiDateFormatUtc());
					cachedCardSubtitle = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
				} catch (JSONException e) {
					e.printStackTrace();
					cachedCardSubtitle = "";
				}
			}
			return cachedCardSubtitle;
		}

		@Override
		public String getCardImageUrl() {
			return item.getDetail().optString("orgThumbnailUrl");
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.organization_default;
		}

		@Override
		public int getCardTypeImage() {
			String type = item.getDetail().optString("feedType");
			return type != null ? Feed.getTypeImageResource(type) : R.drawable.ic_parentlink_small;
		}

		@Override
		protected String getPostBody() {
			// The summary is shown with its HTML markup removed.
			return PLUtil.stripHTMLFromString(detail.optString("summary", ""));
		}

		@Override
		protected String getPostTitle() {
			return detail.optString("title", "");
		}

		@Override
		protected String getImageUrl() {
			String url = "";
			if (detail.has("imgUrl")) {
				url = detail.optString("imgUrl", "");
			}
			return url;
		}
		
		@Override
		protected Integer getProvidedImageHeight() {
			return detail.optInt("imgHeight", 1);
		}
		
		@Override
		protected Integer getProvidedImageWidth() {
			return detail.optInt("imgWidth", 1);
		}

		/**
		 * The header, body and title open the article, and the share button shares it.
		 */
		@Override
		public void setView(View convertView) {
			super.setView(convertView);
			StreamSocialPostViewHolder viewHolder = (StreamSocialPostViewHolder) convertView.getTag();
			
			// make the card header, body and title open the article
			addClickableView(viewHolder.cardHeader);
			addClickableView(viewHolder.postBody);
			addClickableView(viewHolder.postTitle);
			
			setToolbarActionButton(viewHolder.shareButton);
		}

		@Override
		protected void startShareIntent() {
			// The share text is built at share time from the item's article, as its title, a
			// newline and its share link. With no article the chooser opens without text.
			Article entry = item.getFeedEntry();
			if (entry != null) {
				String shareText = entry.getTitle() + "\n" + entry.getShareLink();
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			}
			super.startShareIntent();
		}

		@Override
		public void onClick(View v) {
			if (v == mainImageView) {
				PLUtil.viewImage(Stream.this, image);
				// start image viewer activity on stored image
			} else if (v == toolbarActionButton) {
				startShareIntent();
			} else {
				// if item clicked, show the pager
				int mashID = detail.optInt("mashID", Constants.MASH_ID_NEWS);
				int entryID = detail.optInt("feedEntryID", -1);
				ArrayList<Integer> topStories = new ArrayList<Integer>();
				topStories.add(entryID);
				
				Intent i = new Intent(Stream.this, ArticleViewPager.class);
				i.putExtra("mashID", mashID);
				i.putExtra("entryID", entryID);
				i.putIntegerArrayListExtra("topStories", topStories);
				startActivity(i);
			}
		}

	}
	
	static class StreamAlertViewHolder extends StreamItemViewHolder {
		TextView alertTitle;
		TextView alertSubtitle;
		TextView alertBody;
	}

	private class StreamListViewAlert extends StreamListViewItem {

		public StreamListViewAlert(JSONObject order, JSONObject detail, StreamItem item) {
			super(order, detail, item);
		}

		@Override
		public Class<? extends StreamItemViewHolder> getViewHolderClass() {
			return StreamAlertViewHolder.class;
		}

		@Override
		public StreamItemViewHolder createViewHolder (View convertView) {
			StreamAlertViewHolder viewHolder = (StreamAlertViewHolder) super.createViewHolder(convertView);
			viewHolder.alertTitle = (TextView) convertView.findViewById(R.id.stream_alert_title);
			viewHolder.alertSubtitle = (TextView) convertView.findViewById(R.id.stream_alert_subtitle);
			viewHolder.alertBody = (TextView) convertView.findViewById(R.id.stream_alert_body);
			return viewHolder;
		}
		
		@Override
		public int getType() {
			return ACADEMIC_ALERT;
		}

		@Override
		public int getLayout() {
			return R.layout.stream_academic_alert;
		}

		@Override
		public String getCardTitle() {
			// The student name is cached once found. When it is missing the cache stays null, and
			// later calls try again.
			if (cachedCardTitle == null) {
				try {
					cachedCardTitle = detail.getString("studentName");
				} catch (JSONException e) {
					e.printStackTrace();
					cachedCardTitle = null;
				}
			}
			return cachedCardTitle;
		}

		@Override
		public String getCardSubtitle() {
			if (cachedCardSubtitle == null) {
				try {
					DateTime time = DateTime.parse(detail.getString("creationDateTime"), PLUtil.getApiDateFormatUtc());
					cachedCardSubtitle = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
				} catch (JSONException e) {
					e.printStackTrace();
					cachedCardSubtitle = null;
				}
			}
			return cachedCardSubtitle;
		}

		@Override
		public String getCardImageUrl() {
			// A missing student picture gives null, so loadCardImage shows the default account
			// drawable.
			String url = null;
			try {
				url = detail.getString("studentPicUrlThumb");
			} catch (JSONException e) {
			}
			return url;
		}

		@Override
		public int getCardImageDefault() {
			return R.drawable.account_default;
		}

		@Override
		public int getCardTypeImage() {
			return R.drawable.ic_parentlink_small;
		}

		/**
		 * The alert type is lowercased first, so "MissingAssignment" matches "missingassignment".
		 * The five known types map to their titles, and anything else gets the generic alert
		 * title.
		 */
		private String prettyNameForAlertType(String alertType) {
			String prettyText = alertType.toLowerCase();
			if (prettyText.equals("missingassignment")) {
				prettyText = getString(R.string.alert_title_missing_assignment);
			} else if (prettyText.equals("lowassignmentscore")) {
				prettyText = getString(R.string.alert_title_low_score);
			} else if (prettyText.equals("classgradeupdate")) {
				prettyText = getString(R.string.alert_title_class_grade_update);
			} else if (prettyText.equals("classgradedropped")) {
				prettyText = getString(R.string.alert_title_class_grade_drop);
			} else if (prettyText.equals("assignmentupdate")) {
				prettyText = getString(R.string.alert_title_assignment_update);
			} else {
				prettyText = getString(R.string.alert);
			}
			return prettyText;
		}

		/**
		 * Picks a message template by the lowercased alert type and fills it from the detail. The
		 * missing-assignment text reformats dueDate to month, day and year. The grade update and
		 * grade drop texts use only gradeDisplay, and unknown types get the generic alert text.
		 */
		public String getAlertText() {
			String text;
			String alertType = detail.optString("alertType", "");
			String description = detail.optString("description", "");
			String dueDate = detail.optString("dueDate", "");
			String grade = detail.optString("gradeDisplay", "");
			String score = detail.optString("score", "");
			
			alertType = alertType.toLowerCase();
			if (alertType.equals("missingassignment")) {
				DateTime time = DateTime.parse(dueDate, PLUtil.getApiDateFormatUtc());
				dueDate = time.toString(DateTimeFormat.forPattern("MMM d, yyyy"));
				text = getString(R.string.stream_alert_text_missing_assignment, description, dueDate);
			} else if (alertType.equals("lowassignmentscore")) {
				text = getString(R.string.stream_alert_text_low_assignment_score, description, score);
			} else if (alertType.equals("classgradeupdate")) {
				text = getString(R.string.stream_alert_text_class_grade_update, grade);
			} else if (alertType.equals("classgradedropped")) {
				text = getString(R.string.stream_alert_text_class_grade_drop, grade);
			} else if (alertType.equals("assignmentupdate")) {
				text = getString(R.string.stream_alert_text_assignment_update, description, score);
			} else {
				text = getString(R.string.alert);
			}
			return text;
		}

		@Override
		public void setView(View convertView) {
			super.setView(convertView);
			StreamAlertViewHolder viewHolder = (StreamAlertViewHolder) convertView.getTag();
			
			String title = prettyNameForAlertType(detail.optString("alertType", ""));
			viewHolder.alertTitle.setText(title);
			
			// The subtitle is the course name, or empty when missing.
			String subtitle = detail.optString("courseName", "");
			viewHolder.alertSubtitle.setText(subtitle);
			
			String text = getAlertText();
			viewHolder.alertBody.setText(text);
			
			// The whole card is clickable.
			addClickableView(convertView);
		}

		@Override
		public void onClick(View v) {
			// Assignment alerts open the assignment screen with the full detail JSON. All other
			// alerts open the class screen with the detail, fromAlert = true and the student's
			// account id (0 when missing).
			boolean isAssignment = detail.optBoolean("isAssignment", false);
			Intent i = new Intent(Stream.this, isAssignment ? AccountAssignment.class : AccountClass.class);
			
			if (isAssignment) {
				i.putExtra("assignment", detail.toString());
			} else {
				i.putExtra("class", detail.toString());
				i.putExtra("fromAlert", true);
				i.putExtra("accountID", detail.optInt("studentAccountID", 0));
			}
			
			startActivity(i);
		}
	}
}
