package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.Activity;
import org.json.JSONObject;

public class PLActivity extends Activity implements DownloadUrlAsyncTaskListener {
	protected Menu                   action_menu;
	/**
	 * Holds "url---id" keys for static resources being fetched, so the same pair is not submitted
	 * twice.
	 */
	protected Set                    loadingSet     = new HashSet();
	protected boolean                loadingOrgs    = false;
	/**
	 * Each activity takes a reference to the shared ORMLite helper here; onDestroy gives it back
	 * with releaseHelper, so the two must stay paired.
	 */
	protected Data                   db             = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	protected Map<String, DownloadUrlAsyncTask> downloadTaskMap = new HashMap<String, DownloadUrlAsyncTask>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleFromIntent();

		// Show the Up button in the action bar.
		try {
			// This throws when the activity has no action bar; the activity then goes on without
			// an Up button.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e) {
			PLLog.error("getSupportActionBar() returned null for activity "+getLocalClassName());
		}
	}

	// Override this to specify a dynamic view title (which may be more sensible in some cases)
	protected String getAnalyticsViewTitle() {
		return getTitle().toString();
	}

	@Override protected void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		PLUtil.analyticsSendView(getAnalyticsViewTitle());
	}

	@Override protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private List<AsyncTask>    asyncTasks;

	@Override protected void onDestroy() {
		super.onDestroy();

		// Cancel any background tasks
		if (asyncTasks != null) {
			// With cancel(false), a running doInBackground finishes, but AsyncTask calls
			// onCancelled instead of onPostExecute, so no callback reaches this activity.
			for (AsyncTask task : asyncTasks) 
				if (null != task)
					task.cancel(false/*mayInterruptIfRunning*/);
		}

		Iterator<Map.Entry<String, DownloadUrlAsyncTask>> iter = downloadTaskMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DownloadUrlAsyncTask> entry = iter.next();
			// Downloads are interrupted. Entries are removed through the iterator; removing
			// through the map inside this loop would throw ConcurrentModificationException.
			entry.getValue().cancel(true/*mayInterruptIfRunning*/);
			iter.remove();
		}
		
		OpenHelperManager.releaseHelper();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;

		PLUtil.setupActionBarTitle(this);
		
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; treat it like Back.
			onBackPressed();
			break;

		default:
			// Returning false lets other handlers process the item.
			result = false;
		}

		return result;
	}

	/** Handle back button */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ------------------------------------------------------------
	// Background task management
	// ------------------------------------------------------------

	/** Add an AsyncTask to those being tracked for cleanup. */
	protected void addTask(AsyncTask task) {
		if (task != null) {
			// The list is created on first use, and null tasks are ignored.
			if (asyncTasks == null)
				asyncTasks = new ArrayList<AsyncTask>();
			asyncTasks.add(task);
		}
	}

	protected void removeTask(AsyncTask task) {
		if (asyncTasks != null)
			asyncTasks.remove(task);
	}

	// ------------------------------------------------------------
	// UI assistance
	// ------------------------------------------------------------

	public void setTitleFromIntent() {
		if (getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
	}

	public void setLogo(int resID) {
		getSupportActionBar().setLogo(resID);
	}

	/** Show either the main content or the progress indicator */
	public void showLoading(boolean loading) {
		// findViewById returns null when the layout has no R.id.switcher. Child 0 is the progress
		// view and child 1 is the content.
		try { 
			((ViewSwitcher)(findViewById(R.id.switcher))).setDisplayedChild(loading ? 0 : 1);
		} catch (NullPointerException e) { }
	}

	// TODO: display retry button?
	protected void showError(String message) {
		// When offline, the given message is replaced by the network_required text.
		if (PLUtil.isNetworkOn())
			PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage(message)
			.setNeutralButton(android.R.string.ok, null)
			.show();
		else
			PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage(getString(R.string.network_required))
			.setNeutralButton(android.R.string.ok, null)
			.show();
	}

	// ------------------------------------------------------------
	// Async loading of static resource - ongoing
	// ------------------------------------------------------------    

	protected File getAndFetchStaticResource(String url, Object id, Object extra) {
		// An invalid url returns null and never reaches the completion callback.
		if (PLUtil.validateString(url)) {
			File file = PLUtil.getCachedFile(url);

			// already cached - return it directly
			if (file != null && file.exists())
				return file;

			// Is this resource already being fetched in a background thread?
			String key = url+"---"+id;

			if (!loadingSet.contains(key)) {
				// Add to set of active (url, id) pairs to avoid duplicating work.
				// These are removed in the callback (getAndFetchStaticResourceComplete())
				loadingSet.add(key);
				PLUtil.submitCallable(new FetchStaticResourceCallable(url, id, extra));
			}
		}

		// not cached yet; the file is delivered via getAndFetchStaticResourceComplete()
		return null;
	}

	protected File getAndFetchStaticResource(String url, Object id) {
		return getAndFetchStaticResource(url, id, null);
	}

	protected File getAndFetchStaticResource(String url) {
		return getAndFetchStaticResource(url, null, null);
	}

	protected void getAndFetchStaticResourceComplete(File file, Object id, Object extra) {}

	protected class FetchStaticResourceCallable implements Callable<File> {
		private final static int MAX_RETRIES = 2;
		private String url;
		private Object extraID;
		private Object extra;

		public FetchStaticResourceCallable(String u, Object id, Object ex) {
			url = u;
			extraID = id;
			extra = ex;
		}

		public File call() {
			// Retry the download; an OutOfMemoryError counts as a failed attempt.
			File file = PLUtil.getCachedFile(url);
			// The cache is checked again because it may have been filled after the caller's check.
			if (file == null || !file.exists()) {
				// MAX_RETRIES is the total number of attempts: 2 means one try plus one retry.
				for (int numTry=0; numTry < MAX_RETRIES; numTry++) {
					try {
						file = Api.getAndSaveStaticResource(url);
						if (file != null)
							break;
					} catch (OutOfMemoryError e) {
						// ignore;
					}
				}
			}

			// Call callback on the UI thread.
			final File finalFile = file; // must be final for the inner class
			runOnUiThread(new Runnable() {
				public void run() {
					// The callback and the removal from loadingSet happen only when a file exists.
					// After a failed fetch the key stays in loadingSet, so the same url and id are
					// not submitted again while this activity lives.
					if (finalFile != null && finalFile.exists()) {
						getAndFetchStaticResourceComplete(finalFile, extraID, extra);	
						loadingSet.remove(url+"---"+extraID);
					}
				}
			});

			return file;
		}
	}

	// ------------------------------------------------------------
	// Async loading of organizations & directories
	// ------------------------------------------------------------

	protected void loadOrganizations() {
		loadingOrgs = true;
		// The task is tracked so onDestroy cancels it.
		addTask(new LoadOrganizations().execute());
	}
	
	/** Notification when organizations have been loaded */
	protected void organizationsLoaded(List orgs) {}

	protected class LoadOrganizations extends AsyncTask<Void, Void, List> {
		@Override protected List doInBackground(Void... params) {
			List orgs = null;
			try {
				orgs = db.getOrganizations().queryForAll();
			} catch (SQLException e) {PLLog.printStackTrace(e);} // ignore

			// if school list is out-of-date, or if it failed to load/didn't exist in the cache,
			// load a fresh list from the server. 
			if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || (orgs == null || orgs.isEmpty()))
				orgs = Organization.fetchAllFromServer(db);

			return orgs;
		}

		@Override protected void onPostExecute(List orgs) {
			// The flag is cleared before the callback, so the callback may start another load.
			loadingOrgs = false;
			organizationsLoaded(orgs);
		}
	}

	protected void loadDirectory(int directoryID) {
		// If the cached directory is available and not stale, load it
		Directory directory = null;
		// A stale directory skips the database read and is always fetched again.
		if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
			try {
				directory = db.getDirectories().queryForId(directoryID);
			} catch (SQLException e) {PLLog.printStackTrace(e);} // ignore
		}

		// directory not in database. Fetch from server
		if (directory == null) {
			addTask(new LoadDirectory().execute(directoryID));
		} else {
			directoryLoaded(directory);
		}
	}

	protected void directoryLoaded(Directory directory) { }

	// Load directory asynchronously
	private class LoadDirectory extends AsyncTask<Integer, Void, Directory> {
		@Override protected Directory doInBackground(Integer... params) {
			Directory directory = null;
			JSONObject jDirectory = Api.DirectoryGet(params[0]);
			if (jDirectory != null) {
				directory = Directory.fromJSON(jDirectory);
				try {
					Dao<Directory,Integer> directoriesDao  = db.getDirectories();
					// If saving fails, the fetched directory is still delivered but not cached or
					// marked as updated.
					directoriesDao.createOrUpdate(directory);
					// directory has new last-updated time
					PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, params[0]);
				} catch (SQLException e) {PLLog.printStackTrace(e);} // ignore - will simply attempt to refetch
			}

			return directory;
		}

		@Override protected void onPostExecute(Directory directory) {
			if (directory == null)
				showError(getString(R.string.unable_to_retrieve, "directory information"));
			else 
				directoryLoaded(directory);
		}
	}

	// ------------------------------------------------------------
	// DownloadUrlAsyncTask interface
	// ------------------------------------------------------------

	// default: cancellable and started immediately
	public void downloadUrl(String url, boolean showDialog) {
		downloadUrl(url, showDialog, true/*cancellable*/, true/*startNow*/);
	}

	public DownloadUrlAsyncTask downloadUrl(String url, boolean showDialog, boolean cancellable, boolean startNow) {
		DownloadUrlAsyncTask task;

		// Downloads are deduplicated by url. An existing task is returned unchanged, and its
		// showDialog, cancellable and start state are kept. With startNow false, the caller must
		// execute the returned task.
		if (downloadTaskMap.containsKey(url))
			task = downloadTaskMap.get(url);
		else {
			task = new DownloadUrlAsyncTask(url, this, this, showDialog, cancellable);
			downloadTaskMap.put(url, task);
			if (startNow)
				task.execute();
		}

		return task;
	}

	@Override
	public void onDownloadUrlComplete(String url, boolean success) {
		// Dropping the entry lets a later downloadUrl for this url create a new task.
		downloadTaskMap.remove(url);
	}

	@Override
	public void onDownloadUrlCancelled(String url) {
		downloadTaskMap.remove(url);
	}

	@Override
	public void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes) {
		// ignore progress; sub-classes can override
	}
}
