/*
 * Shows the articles of one mash, a group of feeds chosen by ID, as a grid that loads more pages
 * as the user scrolls. onCreateView calls loadFeedIDs, which shows a message when no feeds are
 * selected, runs FetchArticleIDs when the stored ID list is stale and the network is on, and
 * otherwise calls loadFeedEntries. FetchArticleIDs stores the new ID list, deletes local articles
 * that dropped out of it, and then calls loadFeedEntries. loadFeedEntries reads that list and
 * starts FetchArticles, which downloads missing or outdated articles for one page and queries that
 * page from the database. The loading flag, articleIDs and articleAdapter are shared by these
 * tasks, the scroll listener and the image loader.
 */
package com.belririx.pt;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.util.SparseArray;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the scroll listener so that reaching the bottom of the grid starts the next page
 * load.
 */
public class MashFragment extends Fragment implements AbsListView.OnScrollListener {
	private String maxAge;
	private int mashID;
	private String mashName;
	private ViewSwitcher viewSwitcher;
	private GridView gridView;
	private ViewGroup bottomLoadingBar;
	private MenuItem refresh;
	private TextView messageText;
	/**
	 * Set by startLoading and cleared by stopLoading; onScroll will not start a page while it is
	 * true.
	 */
	private boolean loading = false;
	/**
	 * Cleared once a page comes back empty, which stops scroll paging for the rest of this
	 * fragment's life.
	 */
	private boolean keepLoading = true;

	private PLArrayAdapter articleAdapter;

	/**
	 * Taken when the fragment is constructed and given back by OpenHelperManager.releaseHelper in
	 * onDestroy, so each instance holds exactly one reference.
	 */
	private Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	private FetchArticles loadArticles;
	private FetchArticleIDs loadArticleIDs;

	// Image loading stuff
	private Set<String> imageLoadingSet = Sets.newConcurrentHashSet();
	/**
	 * Target width passed to PLUtil.decodeFile when a cached image is shown.
	 */
	private int itemWidth;
	@SuppressWarnings("unused")
	private int itemHeight;

	/**
	 * Full ordered ID list for the mash; FetchArticles takes pages from it by position, starting
	 * at the adapter's current count.
	 */
	private List<Integer> articleIDs = Lists.newArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a "mash" argument, a random ID from 1 to 3 is used.
		mashID = getArguments().getInt("mash", new Random().nextInt(3) + 1);
		// Used as the prefix of the "_selected" and "_entries" setting keys and as the resource
		// name for update times.
		mashName = PLUtil.MashName(mashID);

		Point size = PLUtil.getScreenSize();

		// Half the screen width, since the grid is laid out two items across; for example, 1080
		// pixels gives 540 before PLUtil.toDP.
		itemWidth = PLUtil.toDP(size.x / 2);
		itemHeight = (int) (itemWidth * 0.75);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
		if (viewSwitcher != null) {
			// loadFeedIDs and loadFeedEntries later switch between child 0, which holds the
			// message text, and child 1, which holds the grid.
			viewSwitcher.setDisplayedChild(0);
			bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.mash_loading);
			bottomLoadingBar.setVisibility(View.VISIBLE);
			gridView = (GridView) viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemClickListener(new OnArticleSelectedListener());
			gridView.setOnScrollListener(this);
			messageText = (TextView) viewSwitcher.findViewById(android.R.id.text1);
			// Called only after every view above is found, because loadFeedIDs and the tasks it
			// starts write to them.
			loadFeedIDs();
		}

		return viewSwitcher;
	}

	@Override
	public void onStart() {
		super.onStart();
		String title = "";
		// An ID that matches none of the three cases sends an empty view title.
		switch (mashID) {
		case Constants.MASH_ID_NEWS:
			title = "Mash - News";
			break;
		case Constants.MASH_ID_SPORTS:
			title = "Mash - Sports";
			break;
		case Constants.MASH_ID_SUPER:
			title = "Mash - Superintendent";
			break;
		}

		PLUtil.analyticsSendView(title);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		// The item is added when the "refresh" argument is missing or true; otherwise a host can
		// pass one in through setRefreshMenuItem.
		if (this.getArguments().getBoolean("refresh", true)) {
			refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateRefreshMenuItem();
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.ab_refresh:
			// Both update times are cleared before loadFeedIDs so that its staleness check, and
			// the first-page check in FetchArticles, can treat the data as out of date.
			PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);
			PLUtil.clearUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
			loadFeedIDs();
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void onDestroy() {
		// Both tasks are cancelled with interruption before the helper is released, because both
		// read and write through db.
		if (loadArticleIDs != null) {
			loadArticleIDs.cancel(true);
		}

		if (loadArticles != null) {
			loadArticles.cancel(true);
		}

		OpenHelperManager.releaseHelper();
		try {
			super.onDestroy();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * A page loads when the last visible row is the last row, no load is running, paging has not
	 * ended, and fewer articles are shown than there are IDs. For example, with 20 items, 6
	 * visible and the first at 14, 14 + 6 = 20 starts a load.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount != 0 && totalItemCount >= visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount && !loading && keepLoading
				&& (articleAdapter == null || articleAdapter.getCount() < articleIDs.size())) {
			if (loadArticles != null) {
				loadArticles.cancel(true);
			}
			loadArticles = new FetchArticles();
			PLUtil.executeAsyncTask(loadArticles);
		}
	}

	private class OnArticleSelectedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), ArticleViewPager.class);
			// The id comes from MashAdapter.getItemId, so it is the article's database ID.
			intent.putExtra("entryID", (int) id);
			intent.putExtra("mashID", mashID);
			intent.putExtra("title", getActivity().getTitle());
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Cancels both tasks first, so that a task started earlier cannot add stale rows after the
	 * list is reset.
	 */
	public void loadFeedIDs() {
		if (viewSwitcher != null) {
			if (loadArticles != null) {
				loadArticles.cancel(true);
			}

			if (loadArticleIDs != null) {
				loadArticleIDs.cancel(true);
			}

			Set<Integer> selectedFeeds = Sets.newHashSet(PLUtil.getSetting(mashName + "_selected"));
			if (selectedFeeds.isEmpty()) {
				viewSwitcher.setDisplayedChild(0);
				if (mashID == Constants.MASH_ID_SUPER) {
					messageText.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				} else
					messageText.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));

			} else if (PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {
				// Dropping the adapter makes the next FetchArticles start again at position 0 and
				// build a new adapter.
				if (articleAdapter != null) {
					gridView.setAdapter(null);
					gridView.postInvalidate();
					articleAdapter = null;
				}
				viewSwitcher.setDisplayedChild(1);
				loadArticleIDs = new FetchArticleIDs();
				PLUtil.executeAsyncTask(loadArticleIDs);
			} else {
				loadFeedEntries();
			}
		}
	}

	/**
	 * View holder stored as the row's tag, so recycled rows skip findViewById.
	 */
	private class Tag {
		TextView title;
		TextView age;
		View ageGradient;
		Integer feedEntryID;
		ViewSwitcher switcher;
		ImageView image;
		ImageView type;
	}

	private class MashAdapter extends PLArrayAdapter {
		public MashAdapter(List<Article> items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fills a row in one of three ways: with a cached image decoded at itemWidth, with a
			// loading state while ImageLoader downloads the image, or with a bundled image chosen
			// by feed type.
			Tag t;
			if (convertView == null) {
				convertView = PLUtil.inflate(R.layout.mash_entry, parent);
				t = new Tag();
				t.switcher = (ViewSwitcher) convertView.findViewById(R.id.me_switcher);
				t.image = (ImageView) convertView.findViewById(R.id.background);
				t.type = (ImageView) convertView.findViewById(R.id.me_type);
				t.title = (TextView) convertView.findViewById(R.id.me_title);
				t.age = (TextView) convertView.findViewById(R.id.me_age);
				t.ageGradient = convertView.findViewById(R.id.age_gradient);
				convertView.setTag(t);
			} else {
				t = (Tag) convertView.getTag();
			}

			Article article = (Article) getItem(position);
			t.title.setText(article.getTitle().replaceAll("\n", " "));
			boolean hasImage = PLUtil.validateString(article.getImageURL());
			boolean hasThumbnail = PLUtil.validateString(article.getThumbnailURL());

			String age;
			// Any exception here, such as a missing feed or organization, drops the organization
			// prefix and shows the age alone.
			try {
				age = article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(article.getPosted());
			} catch (Exception e) {
				age = PLUtil.calculateAge(article.getPosted());
			}
			t.age.setText(age);

			// Defaults to RSS when the article has no feed, so those rows still get an RSS icon
			// and default image.
			String type = "RSS";
			try {
				type = article.getFeed().getType();
			} catch (NullPointerException e) {
				PLLog.error("FeedEntry has no feed. feedEntryID: " + article.getId() + ". feedentry: " + article);
			}

			// Prefers the thumbnail; ImageLoader picks the same URL, so entries in imageLoadingSet
			// match here.
			String url = null;
			if (hasThumbnail) {
				url = article.getThumbnailURL();
			} else {
				url = article.getImageURL();
			}

			File cachedImage = null;
			// hasImage checks only the full image URL, so an article that has only a thumbnail
			// goes to the default-image branch.
			if (hasImage) {
				t.type.setVisibility(View.VISIBLE);
				int typeIconID = 0;
				if ("RSS".equals(type)) {
					typeIconID = R.drawable.ic_rss_small;
				} else if ("YOUTUBE".equals(type)) {
					typeIconID = R.drawable.ic_youtube_small;
				} else if ("TWITTER".equals(type)) {
					typeIconID = R.drawable.ic_twitter_small;
				} else if ("FACEBOOK".equals(type)) {
					typeIconID = R.drawable.ic_facebook_small;
				}

				if (typeIconID != 0) {
					t.type.setImageResource(typeIconID);
				} else {
					t.type.setVisibility(View.INVISIBLE);
				}

				cachedImage = PLUtil.getCachedFile(url);
			} else {
				t.age.setBackgroundColor(0);
				t.type.setVisibility(View.GONE);
			}

			t.ageGradient.setVisibility(View.VISIBLE);

			// Image already in the local cache
			if (cachedImage != null && cachedImage.exists()) {
				t.switcher.setVisibility(View.VISIBLE);
				try {
					t.image.setImageBitmap(PLUtil.decodeFile(cachedImage, itemWidth));
				} catch (OutOfMemoryError e) {
					PLLog.error(getActivity(), "Out of memory error decoding cached image.", e);
				}
				t.switcher.setDisplayedChild(1);
				// Has network and an image
			} else if (hasImage && PLUtil.isNetworkOn()) {
				t.switcher.setDisplayedChild(0);
				// The set stops a second download of the same URL while rows are redrawn during a
				// load.
				if (!imageLoadingSet.contains(url)) {
					imageLoadingSet.add(url);
					PLUtil.Load(new ImageLoader(article));
				}
				// Either does not have network, or there is no image presented in the data
				// Therefore use "default images" from resources depending on source
			} else {
				// A type matching none of these leaves the resource ID at 0.
				int id = 0;
				if ("RSS".equals(type)) {
					id = R.drawable.mash_rss;
				} else if ("FACEBOOK".equals(type)) {
					id = R.drawable.mash_facebook;
				} else if ("TWITTER".equals(type)) {
					id = R.drawable.mash_twitter;
				} else if ("YOUTUBE".equals(type)) {
					id = R.drawable.mash_youtube;
				}
				t.image.setImageResource(id);
				t.switcher.setDisplayedChild(1);
				t.ageGradient.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Returns the article ID rather than the position; the click listener passes it on as
			// "entryID".
			Article article = (Article) getItem(position);
			return article.getId();
		}
	}

	private class ImageLoader implements Runnable {
		private Article article;

		public ImageLoader(Article article) {
			this.article = article;
		}

		@Override
		public void run() {
			String url = null;
			if (PLUtil.validateString(article.getThumbnailURL())) {
				url = article.getThumbnailURL();
			} else {
				url = article.getImageURL();
			}

			File imageFile = Api.getAndSaveStaticResource(url);
			if (imageFile != null) {
				// Only a successful download frees the URL, so a failed URL stays in the set and
				// is not queued again.
				imageLoadingSet.remove(url);
			} else {
				try {
					article.setImageURL(null);
					article.setThumbnailURL(null);
					db.getArticles().update(article);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}

			// getActivity is null once the fragment is detached, and then no refresh is posted.
			Activity act = (Activity) getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter is dropped while the list is being refreshed
						if (articleAdapter != null) {
							articleAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces articleIDs with the stored list. With no IDs it shows a message that depends on the
	 * network and the mash; otherwise it starts a fresh FetchArticles.
	 */
	public void loadFeedEntries() {
		articleIDs = PLUtil.getSetting(mashName + "_entries");
		if (articleIDs.isEmpty()) {
			stopLoading();
			viewSwitcher.setDisplayedChild(0);
			if (PLUtil.isNetworkOn()) {
				if (mashID == Constants.MASH_ID_SUPER) {
					messageText.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				} else
					messageText.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
			} else
				messageText.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
		} else {
			viewSwitcher.setDisplayedChild(1);
			if (loadArticles != null) {
				loadArticles.cancel(true);
			}
			loadArticles = new FetchArticles();
			PLUtil.executeAsyncTask(loadArticles);
		}
	}

	/**
	 * onPostExecute always calls loadFeedEntries, so a failed or empty response still shows
	 * whatever ID list was stored before.
	 */
	private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			startLoading();
		}

		/** Fetches the current entry IDs of this mash and deletes the entries no longer listed. */
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject response = Api.FeedEntryIDsGet(mashID);
			// A null response stores nothing and leaves the update time alone, so the list stays
			// stale for the next loadFeedIDs.
			if (response != null) {
				JSONArray jaEntries = response.optJSONArray("feedEntryIDs");
				maxAge = response.optString("maxAge");
				List<Integer> newArticlesIDs = Lists.newArrayList();
				if (jaEntries != null) {
					for (int i = 0; i < jaEntries.length(); i++) {
						// optInt returns 0 for an element that is not a number.
						newArticlesIDs.add(jaEntries.optInt(i));
					}

					PLUtil.addSetting(mashName + "_entries", newArticlesIDs);
					PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);

					// Builds the delete statement for logging only; the raw query below performs the delete
					try {
						DeleteBuilder<Article, Integer> entryDeleteBuilder = db.getArticles().deleteBuilder();
						QueryBuilder<Article, Integer> entryQueryBuilder = db.getArticles().queryBuilder().selectColumns("_id");
						QueryBuilder<Feed, Integer> feedQueryBuilder = db.getFeeds().queryBuilder();

						Where<Article, Integer> entryWhere = entryQueryBuilder.where();
						Where<Feed, Integer> feedWhere = feedQueryBuilder.where();

						feedWhere.eq("mashID", mashID);
						entryWhere.notIn("_id", newArticlesIDs);

						entryQueryBuilder.join(feedQueryBuilder);

						entryDeleteBuilder.where().in("_id", entryQueryBuilder);

						PreparedDelete<Article> preparedDelete = entryDeleteBuilder.prepare();
						PLLog.debug(getActivity(), preparedDelete.getStatement());
					} catch (SQLException e) {
						PLLog.error(getActivity(), "SQLException deleting old articles", e);
					}

					// Removes stored entries that belong to feeds of this mash and are absent from
					// the new ID list. The statement runs only once its cursor is read.
					final String query = String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))",
							mashID, PLUtil.join(newArticlesIDs));

					// The cursor from rawQuery is moved only so that the DELETE runs.
					Data.rawQuery(query, db).moveToFirst();
				}

				// Compares the new list with the one loaded earlier into articleIDs, and announces
				// a change only for the news mash when both lists are non-empty.
				if (mashID == Constants.MASH_ID_NEWS && newArticlesIDs.size() != 0 && articleIDs.size() != 0 && !newArticlesIDs.equals(articleIDs)) {
					Intent intent = new Intent("BROADCAST_NEWS_CHANGED");
					PLUtil.sendBroadcast(intent);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadFeedEntries();
		}
	}

	private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {
		@Override
		protected void onPreExecute() {
			startLoading();
		}

		@Override
		protected List<Article> doInBackground(Void... params) {
			// Clips the page to the IDs that remain; for example, with 45 IDs and 40 already
			// shown, pageSize becomes 5 and the page is subList(40, 45).
			int pageSize = 20;
			// Continue after the articles already in the adapter
			int start = ((articleAdapter == null) ? 0 : articleAdapter.getCount());
			if (start + pageSize > articleIDs.size())
				pageSize = articleIDs.size() - start;

			// Only the first page can trigger a full refresh, which asks for every ID in the list
			// instead of one page.
			boolean allStale = (start == 0 && PLUtil.isResourceStale(Resource.FEED_ENTRIES, "refreshExisting"));

			List<Integer> ids = Lists.newArrayList((allStale) ? articleIDs : articleIDs.subList(start, start + pageSize));

			try {
				final List<Integer> entries = ids;
				final Dao<Article, Integer> dao = db.getArticles();
				final Map<String, String> query = Maps.newHashMap();

				SparseArray<Article> dbEntryMap;
				try {
					List<Article> dbEntries = dao.queryBuilder().where().in("_id", entries).query();
					dbEntryMap = new SparseArray<Article>(dbEntries.size());
					for (Article dbEntry : dbEntries) {
						dbEntryMap.put(dbEntry.getId(), dbEntry);
					}
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
					return null;
				}

				// Stored articles are requested with their modified date only during a full
				// refresh. Articles missing locally are requested with "0", but only within the
				// first pageSize positions; when not refreshing, entries is the page itself, so
				// every position qualifies.
				for (int i = 0; i < entries.size(); i++) {
					Integer feID = entries.get(i);
					Article dbEntry = dbEntryMap.get(feID);
					String modified = dbEntry == null ? "0" : dbEntry.getModified().toString(PLUtil.getApiDateFormat());
					if ((dbEntry != null && allStale) || (dbEntry == null && i < pageSize)) {
						query.put(String.valueOf(feID), modified);
					}
				}

				if (!query.isEmpty()) {
					final JSONArray entry_list = Api.FeedEntriesGet(query);

					if (entry_list != null && entry_list.length() != 0) {
						dao.callBatchTasks(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// Stops storing entries as soon as the task is cancelled; entries
								// already written in the batch are kept.
								for (int i = 0; i < entry_list.length() && !isCancelled(); i++) {
									JSONObject feJson = entry_list.optJSONObject(i);
									Article entry = Article.fromJSON(feJson);
									dao.createOrUpdate(entry);
								}
								return null;
							}
						});
					}
				}

				// The update time is set only after the batch, so a failure earlier leaves the
				// full refresh due again.
				if (allStale) {
					PLUtil.setUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
				}

				// Returns only the current page, sorted newest first within that page; IDs that
				// are still missing locally are left out.
				return dao.queryBuilder().orderBy("postedDate", false).where().in("_id", articleIDs.subList(start, start + pageSize))
						.query();
			} catch (SQLException ex) {
				PLLog.printStackTrace(ex);
			} catch (Exception ex) {
				PLLog.printStackTrace(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			// A null result, from any caught exception, only hides the loading state and keeps the
			// current rows.
			stopLoading();
			if (result != null) {
				if (articleAdapter == null) {
					articleAdapter = new MashAdapter(result);
					gridView.setAdapter(articleAdapter);
				} else {
					articleAdapter.addAll(result);
					articleAdapter.notifyDataSetChanged();
				}

				// An empty page ends paging through keepLoading.
				if (result.size() == 0) {
					keepLoading = false;
				}
			}
		}
	}

	/**
	 * Lets a host supply the refresh item when onCreateOptionsMenu does not add one.
	 */
	public void setRefreshMenuItem(MenuItem refresh) {
		this.refresh = refresh;
		updateRefreshMenuItem();
	}

	private void startLoading() {
		// The guard stops a second task that starts while a load is running from redoing the UI
		// changes; stopLoading clears the state whatever it was.
		if (!loading) {
			loading = true;
			bottomLoadingBar.setVisibility(View.VISIBLE);
			updateRefreshMenuItem();
		}
	}

	private void stopLoading() {
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	private void updateRefreshMenuItem() {
		if (refresh != null) {
			// Shows the spinner layout in place of the refresh icon while loading.
			if (loading) {
				refresh.setActionView(R.layout.abs_refresh);
			} else {
				refresh.setActionView(null);
			}
		}
	}
}
