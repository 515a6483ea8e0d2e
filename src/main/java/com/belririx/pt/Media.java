/*
 * Shows community media from the selected sources, either as a list of full-width entries or as a
 * grid of square thumbnails, with both adapters reading the same order list and media JSON object.
 * onCreate restores the saved view mode and starts LoadMedia for page 0. Each adapter asks for the
 * next page when it renders its last position, and LoadMedia hands the grown data back in
 * onPostExecute. Image files come from getAndFetchStaticResource, and
 * getAndFetchStaticResourceComplete compares each view's MediaViewHolder mediaID so that a
 * recycled row is not given another item's picture. A media-changed broadcast resets paging and
 * reloads at once while the activity is visible, or on the next resume otherwise.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.widget.SquareImageView;

import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media extends PLActivity {
	
	private ListViewAdapter listViewAdapter;
	private GridViewAdapter gridViewAdapter;
	/**
	 * finishedLoading and loadingMore gate the adapters' calls to loadNextPage.
	 * selectedItemFromGrid records that the list was opened from a thumbnail, so back returns to
	 * the grid. needsRefresh holds a reload asked for while the activity was stopped.
	 */
	private boolean isGridView, finishedLoading, loadingMore, visible, selectedItemFromGrid, needsRefresh=false;
	private TextView emptyView;
	/**
	 * currentPage is the page index sent with each load; it is reset to 0 by the media-changed
	 * broadcast. The sizes are set once in onCreate from the display width and PLUtil.toDP.
	 */
	private int currentPage, gridItemSize, orgImageWidth, maxMediaImageWidth, maxMediaImageHeight;
	private String maxAge;
	private LinearLayout loadingMoreView;
	private RelativeLayout imageLayout;
	/**
	 * Maps each media ID to its JSON item. order holds the IDs in display order, and both adapters
	 * take the ID at a position from order, then look it up here.
	 */
	private JSONObject media;
	private List order = new ArrayList();
	private ListView listView;
	private GridView gridView;
	private ViewSwitcher viewSwitcher;
	/**
	 * Non-null while a load is running; loadMedia uses it to skip or cancel, and onPostExecute
	 * sets it back to null.
	 */
	private AsyncTask loadMediaTask;
	/**
	 * Number of items asked for per page; when rendering reaches the last of them, the next page
	 * is requested.
	 */
	private int limit = 50;
    	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Media";
	}
	
	/** Called when the activity is first created. */
  	@Override
	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
        		        
        setContentView(R.layout.media);
                		        		
		isGridView = PLUtil.getSetting("media_grid_view", false);
		currentPage = 0;
		
		// For example, if PLUtil.toDP(40) gives 120 on a 1080-pixel-wide display, the width is 960
		// and the height is (int)(960 * 1.333333333), which is 1279.
		maxMediaImageWidth = getWindowManager().getDefaultDisplay().getWidth() - PLUtil.toDP(40);
		maxMediaImageHeight = (int) (maxMediaImageWidth * 1.333333333d);
		orgImageWidth = PLUtil.toDP(65);

  		listView = (ListView) findViewById(R.id.list);
        listViewAdapter = new ListViewAdapter(Media.this);
        listView.setAdapter(listViewAdapter);
		
		gridItemSize = PLUtil.toDP(115);
		imageLayout = (RelativeLayout) findViewById(R.id.image_layout);
		emptyView = (TextView) findViewById(android.R.id.empty);
  		loadingMoreView = (LinearLayout) findViewById(R.id.loading_more);
  		gridView = (GridView) findViewById(R.id.grid);
  		// A tapped thumbnail opens the list at the same position, because both views index the
  		// same order list. The flag set here lets back return to the grid.
  		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  		    @Override
  		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  		    		PLUtil.analyticsTrackEvent(Media.this, "Click grid view thumbnail");
  		    		isGridView = false;
  		    		selectedItemFromGrid = true;
  		    		updateView();
  					listView.setSelection(position);
  		    }
  		});
        gridViewAdapter = new GridViewAdapter(Media.this);
        gridView.setAdapter(gridViewAdapter);
        
        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        
        // With no sources selected, no load starts and only the prompt is shown.
        if (PLUtil.getSetting("media_sources_selected").isEmpty()) {
        		showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
        }
        else {
        		loadMedia(false);
        }
           
        updateView();
        
        // Unregistered in onDestroy, so the receiver lives as long as the activity.
        PLUtil.registerReceiver(mediaChangedReceiver, "BROADCAST_MEDIA_CHANGED");
    }
  	
  	/**
  	 * When a load is already running, a false argument leaves it to finish, and a true one cancels
  	 * it and starts a new one for currentPage. A cancelled AsyncTask skips onPostExecute, so its
  	 * results are never installed.
  	 */
  	private void loadMedia(boolean cancelIfRunning) {
  		if (loadMediaTask != null) {
  			if (cancelIfRunning) {
  				loadMediaTask.cancel(true);
  			}
  			else {
  				return;
  			}
  		}
  		showLoading(true);
		loadMediaTask = new LoadMedia().execute(currentPage);
  	}
  	
  	@Override
  	protected void onPostResume() {
  		super.onPostResume();
  		visible = true;
  		// Applies a refresh that was deferred while stopped: it scrolls to the top, then replaces
  		// any running load with a page-0 load, since the receiver already reset currentPage.
  		if (needsRefresh) {
  			listView.smoothScrollToPosition(0);
  			needsRefresh = false;
  			loadMedia(true);
  		}
  	}
  	
  	@Override
  	public void onBackPressed() {
  		// Back first undoes a grid-to-list jump; only a second back leaves the activity.
  		if (selectedItemFromGrid) {
  			selectedItemFromGrid = false;
  			isGridView = true;
  			updateView();
  		}
  		else {
  			super.onBackPressed();
  		}
  	}

  	@Override
  	protected void onStop() {
  		super.onStop();
  		visible = false;
  	}
  	
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		super.onCreateOptionsMenu(menu);
  		
      	MenuItem mi = menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, "Switch");
      	mi.setIcon(R.drawable.ic_menu_agenda);
      	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      	// The settings item carries an intent to SourceSelection limited to the MEDIA source type,
      	// and its selection is passed to the superclass.
      	Intent settingsIntent = new Intent(this, SourceSelection.class);
      	settingsIntent.putExtra("types", EnumSet.of(SourceSelection.SourceType.MEDIA));
      	settingsIntent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
		mi = menu.add(Menu.NONE,R.id.ab_settings,Menu.NONE, R.string.Settings);
		mi.setIcon(R.drawable.ic_menu_preferences);
		mi.setIntent(settingsIntent);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);  
		
		return true;
  	}
  	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
	    switch (item.getItemId()) {	 
	    case R.id.ab_settings:
    		PLUtil.analyticsTrackEvent(this, "Load settings");
    		handled = super.onOptionsItemSelected(item);
    		break;
	    case R.id.ab_switch:
    		PLUtil.analyticsTrackEvent(this, "Toggle view");
    		// The new mode is saved, so onCreate restores it next time. The first visible position
    		// is copied across so the other view opens at the same item.
    		isGridView = !isGridView;
    		PLUtil.addSetting("media_grid_view", isGridView);
    		if (isGridView) {
        		selectedItemFromGrid = false;
    			gridView.setSelection(listView.getFirstVisiblePosition());
    		}
    		else {
        		listView.setSelection(gridView.getFirstVisiblePosition());
    		}
    		updateView();
    		handled = true;
    		break;
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    	break;
	    }
	    return handled;
	}
  	
  	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onPostExecute from touching views after the activity is destroyed.
		if (loadMediaTask != null) loadMediaTask.cancel(true);
    	PLUtil.unregisterReceiver(mediaChangedReceiver);
	}
    
    private class LoadMedia extends AsyncTask<Integer, Void, Boolean>{
    	/**
    	 * The items shown when the load starts, which this load replaces or extends; onPostExecute
    	 * hands them to the adapters on the UI thread, and a cancelled load never does.
    	 */
    	private List order = new ArrayList(Media.this.order);
    	/**
    	 * Starts from the activity's current object. Page 0 replaces it, and later pages copy it
    	 * before adding.
    	 */
    	private JSONObject media = Media.this.media;
    	
		@Override
	    protected Boolean doInBackground(Integer... params) {
			
			int page = params[0];
			
			List<Integer> sourceIDs = PLUtil.getSetting("media_sources_selected");
			PLLog.debug("Loading media for sources " + sourceIDs.toString());
			// An empty selection counts as success with empty data, so onPostExecute shows the
			// no-sources prompt rather than an error.
			if (sourceIDs.isEmpty()) {
				order = new ArrayList();
				media = new JSONObject();
				maxAge = "year";
				return true;
			}
			
	    	// A null result or a result without an "order" array falls through to false, which
	    	// onPostExecute reports as unable to retrieve.
	    	JSONObject result = Api.CommunityMediaGet(page, sourceIDs, limit);
	    	
	    	if (result != null) {
	    		try {
	    			JSONArray jOrder = result.optJSONArray("order");
	    			if (jOrder != null) {	    			
	    				// Page 0 starts fresh. Later pages build a new JSONObject holding only the
	    				// keys already in order, so the object the adapters are reading is not
	    				// changed from this thread.
	    				if (page == 0) {
	    					order = new ArrayList();
	    					media = new JSONObject();
	    				}
	    				else {
	    					media = new JSONObject(media, (String[]) order.toArray(new String[order.size()]));
	    				}
	    				
	    				JSONObject pageMedia = result.optJSONObject("media");
						for (int i=0; i < jOrder.length(); i++) {
			    			String mediaID = jOrder.optString(i);
							order.add(mediaID);
			    			// If the media object lacks one of the listed IDs, getJSONObject
			    			// throws, and the whole page is reported as a failure.
			    			media.put(mediaID, pageMedia.getJSONObject(mediaID));
						}
			    		maxAge = result.optString("maxAge");
			    		// A missing hasMoreMatches reads as false, so paging stops.
			    		if (result.optBoolean("hasMoreMatches")) {
			    			finishedLoading = false;
			    		}
			    		else {
			    			finishedLoading = true;
			    		}
			    		// Clearing loadingMore lets the next render of the last position request
			    		// the following page.
			    		loadingMore = false;
			    		return true;
	    			}
	    		} 
	    		catch (JSONException e) {
	    			PLLog.printStackTrace(e);
	    		}
	    	}
			return false;
		}
		
	  	@Override
		protected void onPostExecute(Boolean result) {
			// The task's lists replace the activity's only on success, so a failed load keeps
			// showing what was already loaded.
			if (result) {
				Media.this.order = order;
				Media.this.media = media;
			}
			// The checks run in order: failure first, then sources deselected during the load,
			// then an empty result, and only otherwise are the adapters refreshed.
			if (result == false) {
				showMessage(getString(R.string.unable_to_retrieve, "media"));
			}
			else if (PLUtil.getSetting("media_sources_selected").isEmpty()){
        			showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
        		}
        	else if (order.size() == 0) {
				showMessage(getString(R.string.no_articles_from_selected_sources, maxAge));
			}
			else {
		    	listViewAdapter.notifyDataSetChanged();
		    	gridViewAdapter.notifyDataSetChanged();
				emptyView.setVisibility(View.GONE);
				imageLayout.setVisibility(View.VISIBLE);
				loadingMoreView.setVisibility(View.GONE);
				showLoading(false);
	    	}
	  		// Cleared on every outcome, so a later loadMedia(false) is not blocked by a finished
	  		// task.
	  		loadMediaTask = null;
	    }
    }
	
	private void showMessage(String message) {
		imageLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(message);
		showLoading(false);
	}
    
	private void updateView() {
		if (isGridView) {
    			gridView.setVisibility(View.VISIBLE);
    			listView.setVisibility(View.GONE);
		}
		else {
    			gridView.setVisibility(View.GONE);
    			listView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This does not check loadMediaTask. Both callers guard it with loadingMore and
	 * finishedLoading instead.
	 */
	private void loadNextPage() {
		currentPage++;
	    loadMediaTask = new LoadMedia().execute(currentPage);
	    // Set at once, so redrawing the last row while this page loads does not start a second
	    // request.
	    loadingMore = true;
	    loadingMoreView.setVisibility(View.VISIBLE);
	}
	
	public class ListViewAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
		
		public ListViewAdapter(Context c) {
		}
		
		public int getCount() {
			return order.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Rows are not clickable as a whole. The share icon and the media image carry their own
		 * listeners.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Sends the item's "link" as plain text through a chooser.
		 */
		public void shareMedia(String mediaID) {
			JSONObject item = media.optJSONObject(mediaID);

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this photo");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.optString("link"));

			startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final String mediaID = (String) order.get(position);
			JSONObject jMedia = media.optJSONObject(mediaID);
			
			// The last row triggers the next page. With 50 items loaded, rendering position 49
			// loads page currentPage + 1.
			if (!loadingMore && !finishedLoading && position + 1 == getCount()) {
				loadNextPage();
			}
			
			ViewHolder holder;
			// Views are inflated and the share listener attached only once per row. The listener
			// reads the holder's mediaID at click time, so a recycled row shares the item it
			// currently shows.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.media_entry);
				holder = new ViewHolder();
				holder.isGrid = false;
				holder.orgName = (TextView)convertView.findViewById(R.id.organization_name);
				holder.date = (TextView)convertView.findViewById(R.id.date);
				holder.groupName = (TextView)convertView.findViewById(R.id.group_name);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.orgImage = (ImageView) convertView.findViewById(R.id.organization_image);
				holder.sourceImage = (ImageView) convertView.findViewById(R.id.source_image);
				holder.shareImage = (ImageView) convertView.findViewById(R.id.share_image);
				holder.mediaImage = (ImageView) convertView.findViewById(R.id.media_image);
				holder.mediaImagePlaceholder = convertView.findViewById(R.id.media_image_placeholder);
				final ViewHolder finalHolder = holder; // needed for the onClickListener
				holder.shareImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PLLog.debug("Sharing image mediaID: " + finalHolder.mediaID);
						shareMedia(finalHolder.mediaID);
					}
			    });
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Set before any image work, because setMediaImage and the download callback compare
			// against this ID to drop stale results.
			holder.mediaID = mediaID;			
			holder.orgName.setText(jMedia.optString("orgName"));
			holder.date.setText(jMedia.optString("created"));
			if (PLUtil.validateString(jMedia.optString("groupName"))) {
				holder.groupName.setText(jMedia.optString("groupName"));
				holder.groupName.setVisibility(View.VISIBLE);
			}
			else {
				holder.groupName.setVisibility(View.GONE);				
			}
			if (PLUtil.validateString(jMedia.optString("combinedDescription"))) {
				holder.description.setText(jMedia.optString("combinedDescription"));
				holder.description.setVisibility(View.VISIBLE);
			}
			else {
				holder.description.setVisibility(View.GONE);				
			}
			
			// Cleared first so a recycled row does not keep its previous logo. If decoding runs
			// out of memory, the logo stays blank.
			holder.orgImage.setImageBitmap(null);
			if (PLUtil.validateString(jMedia.optString("orgThumbnail"))) {
				File orgImage = getAndFetchStaticResource(jMedia.optString("orgThumbnail"));
				if (orgImage != null) {
					try {
						holder.orgImage.setImageBitmap(PLUtil.decodeFile(orgImage, orgImageWidth));
					} catch (OutOfMemoryError e) { }
				}
			}
			
			String sourceType = jMedia.optString("sourceType");
			int resource = Feed.getTypeImageResource(sourceType);
			holder.sourceImage.setVisibility(View.VISIBLE);
			holder.sourceImage.setImageResource(resource);

			// The media ID and the row view are passed along so the completion callback can find
			// this row's holder and check it still shows the same item.
			File mediaImage = getAndFetchStaticResource(jMedia.optString("url"), mediaID, convertView);
			
			setMediaImage(holder.mediaImage, holder.mediaImagePlaceholder, mediaImage, jMedia.optInt("width"), jMedia.optInt("height"), mediaID, holder);
			
			return convertView;
		}
		
		public class ViewHolder extends MediaViewHolder{
			TextView orgName;
			TextView date;
			TextView groupName;
			TextView description;
			ImageView orgImage;
			ImageView sourceImage;
			ImageView shareImage;
			ImageView mediaImage;
			View mediaImagePlaceholder;
		}

		/**
		 * Clears the row's images when it is recycled; views without a holder are skipped.
		 */
		@Override
		public void onMovedToScrapHeap(View view) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder != null) {
				PLUtil.clearImageView(viewHolder.mediaImage);
				PLUtil.clearImageView(viewHolder.shareImage);
				PLUtil.clearImageView(viewHolder.orgImage);
				PLUtil.clearImageView(viewHolder.sourceImage);
			}
		}
	}
	
	public class GridViewAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
		private Context mContext;

		public GridViewAdapter(Context c) {
			mContext = c;
		}
		
		public int getCount() {
			return order.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The grid uses the same paging rule as the list, so whichever view is on screen
			// drives loading.
			if (!loadingMore && !finishedLoading && position + 1 == getCount()) {
				loadNextPage();
			}
			
			String mediaID = (String) order.get(position);
			JSONObject jMedia = media.optJSONObject(mediaID);
				
			SquareImageView imageView;
			MediaViewHolder holder;
			if (convertView == null) {
				// The grid cell is the SquareImageView itself, holding its MediaViewHolder in its
				// tag. isGrid tells the completion callback which branch to take.
				imageView = (SquareImageView) getLayoutInflater().inflate(R.layout.media_image_thumbnail);
		 		imageView.setUseWidth(true);
		 		imageView.setBackgroundColor(getResources().getColor(R.color.Black));
		 		holder = new MediaViewHolder();
		 		holder.isGrid = true;
				imageView.setTag(holder);
			}
			else {
				imageView = (SquareImageView) convertView;
				holder = (MediaViewHolder)imageView.getTag();
			}
			
			holder.mediaID = mediaID;
			
			// Uses "url_small" when present and falls back to "url" when that key is missing.
			String imageURL = jMedia.optString("url_small", jMedia.optString("url"));							// try to get the thumbnail, if we have it, use that
	        File mediaImage = getAndFetchStaticResource(imageURL, mediaID, imageView);

			setGridViewImage(imageView, mediaImage);
	        
	        return imageView;
		}

		@Override
		public void onMovedToScrapHeap(View view) {
			if (view != null) {
				SquareImageView imageView = (SquareImageView) view;
				PLUtil.clearImageView(imageView);
			}
		}
	}
	
	@Override
	protected void getAndFetchStaticResourceComplete(File staticFile, Object tag, Object view) {
		if (tag == null) {
			gridViewAdapter.notifyDataSetChanged();
			listViewAdapter.notifyDataSetChanged();
		}
		else {
			String mediaID = (String) tag;
			View mediaImageView = (View) view;
			MediaViewHolder viewHolder = (MediaViewHolder) mediaImageView.getTag();
			// Grid cells are checked here. List rows rely on the same ID check inside
			// setMediaImage.
			if (viewHolder.isGrid) {
				if (mediaID.equals(viewHolder.mediaID)) {
					setGridViewImage((ImageView) mediaImageView, staticFile);
		        } 
			}
			else {
				// The media object may have been replaced by a new page since the download began,
				// but copies keep earlier IDs, so the lookup still finds the item.
				JSONObject jMedia = media.optJSONObject(mediaID);
				setMediaImage(((ListViewAdapter.ViewHolder)viewHolder).mediaImage, ((ListViewAdapter.ViewHolder)viewHolder).mediaImagePlaceholder, staticFile, jMedia.optInt("width"), jMedia.optInt("height"), mediaID, viewHolder);
			}
		}
	}
	
	private void setGridViewImage(ImageView imageView, File staticFile) {
		// A null file clears the cell. If decoding runs out of memory, the cell keeps whatever it
		// showed.
		if (staticFile != null) {
      		try {
          	imageView.setImageBitmap(PLUtil.decodeFile(staticFile, gridItemSize));
      		} catch (OutOfMemoryError e) { }
        }
        else {
        	imageView.setImageBitmap(null);
        }
	}
	
	
	private class MediaViewHolder {
		String mediaID;
		boolean isGrid;
	}
	
	/**
	 * Fits the image into the maximum box and keeps its aspect ratio. With a 960 by 1279 box:
	 * 1600x1200 gives 960x720; 1000x1500 gives 852x1279; 1000x1000 first gets 1279 wide, is
	 * clamped, and gives 960x960. A zero dimension uses the whole box.
	 */
	private Size getTargetMediaSize(int width, int height) {
		int targetWidth, targetHeight;
		if (width == 0 || height == 0) {
			targetWidth = maxMediaImageWidth;
			targetHeight = maxMediaImageHeight;
		}
		else {
			// Equal sides fall to the portrait branch, which is why it needs the width clamp
			// below.
			if (width > height) { // landscape
				targetWidth = maxMediaImageWidth;
				float ratio = (float) targetWidth / width;
				targetHeight = (int) (height * ratio);
			}
			else { // portrait
				targetHeight = maxMediaImageHeight;
				float ratio = (float) targetHeight / height;
				targetWidth = (int) (width * ratio);
				if (targetWidth > maxMediaImageWidth) {
					targetWidth = maxMediaImageWidth;
					ratio = (float) targetWidth / width;
					targetHeight = (int) (height * ratio);		
				}
			}
		}
		return new Size(targetWidth, targetHeight); 
	}
	
	private class Size {
		public Size(int width, int height) {
	    	this.width = width;
	    	this.height = height;
	    }
		public int width, height;
	}
	
	/**
	 * Shows a placeholder sized to the final image, then decodes the file and swaps it in. Nothing
	 * is done if the holder already shows another item.
	 */
	private void setMediaImage(final ImageView mediaImageView, final View mediaImagePlaceholder, final File mediaImage, int width, int height, final String mediaID, final MediaViewHolder viewHolder) {
		if (mediaID.equals(viewHolder.mediaID)) {
			final Size size = getTargetMediaSize(width, height);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.width, size.height);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			
			// Resets the recycled row, including its click listener, so tapping the placeholder
			// cannot open the previous item's image.
			mediaImageView.setImageBitmap(null);
			mediaImageView.setVisibility(View.GONE);
			mediaImagePlaceholder.setLayoutParams(params);
			mediaImagePlaceholder.setVisibility(View.VISIBLE);
			mediaImageView.setOnClickListener(null);
			if (mediaImage != null) {
				// The decode runs inside PLUtil.execute, and the result is posted back with
				// runOnUiThread, because views may only be changed on the UI thread.
				PLUtil.execute(new Runnable() {
					@Override
					public void run() {
						// retry at smaller scales when decoding runs out of memory
						double[] trial = {1.0, 0.5, 0.25};
						// For a 960x720 target, the tries are 960x720, 480x360 and 240x180. If all
						// three run out of memory, nothing is posted and the placeholder stays.
						for (double p : trial) {
							try {
								final Bitmap mediaImageBitmap = PLUtil.decodeFile(mediaImage, (int) (size.width * p), (int) (size.height * p));
								Media.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The row may show another item by the time the decode ends.
										if (mediaID.equals(viewHolder.mediaID)) {
											mediaImageView.setLayoutParams(params);
											mediaImageView.setImageBitmap(mediaImageBitmap);
											mediaImagePlaceholder.setVisibility(View.GONE);
											mediaImageView.setVisibility(View.VISIBLE);
											mediaImageView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													PLUtil.viewImage(Media.this, mediaImage);
												}
											});
										}
									}
								});
								// Stops after the first decode that succeeds, so only one bitmap
								// is posted.
								break;
							} catch (OutOfMemoryError e) {
							}
						}
					}
				});			
			}
		}
	}
	
	/**
	 * Registered in onCreate. Reloads at once only while the activity is between onPostResume and
	 * onStop; otherwise it sets needsRefresh for onPostResume.
	 */
	private BroadcastReceiver mediaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {   	
        		// Reset even when the reload is deferred, so the later reload also starts from the
        		// first page.
        		currentPage = 0;
        		if (visible) {
					loadMedia(true);
				}
				else {
					needsRefresh = true;
				}
        }
    };
}
