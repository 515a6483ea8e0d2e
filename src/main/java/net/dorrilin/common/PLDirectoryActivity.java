package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

public abstract class PLDirectoryActivity extends PLActivity {
	protected Directory directory;

	protected int                directoryID;
	protected int                orgID;
	protected Organization       org;

	private AsyncTask            loadDirectoryTask;
	Dao<Directory,Integer>       directoriesDao;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init custom ORM DAOs
		try {
			// A missing extra gives 0, which means "none" for both ids.
			directoryID     = getIntent().getIntExtra("directoryID", 0);
			orgID           = getIntent().getIntExtra("orgID", 0);
			directoriesDao  = db.getDirectories();
		} catch (SQLException e) {PLLog.printStackTrace(e);}
	}

	@Override protected void onDestroy() {
		// This is cancelled before super.onDestroy releases the helper. cancel(false) means
		// onPostExecute will not run afterwards.
		if (loadDirectoryTask != null)
			loadDirectoryTask.cancel(false/*mayInterruptIfRunning*/);
		super.onDestroy();
	}

	/**
	 * With orgID 0, this goes straight to the directory. Otherwise the org is read from the
	 * database. If it is not there, loadOrganizations runs, and organizationsLoaded continues to
	 * loadDirectory.
	 */
	protected void setup() {
		super.onStart();
		showLoading(true);

		// if an organization is specified, set up the org first
		if (orgID == 0) 
			// with no organization ID, go straight on to the directory
      organizationsLoaded(null); // We're supposed to receive the organizations list, but we don't use it.
		else {
			if (org == null)
				initOrg(true/*load it if we need it*/);
			if (org != null)
				loadDirectory();
		}
	}

	private void initOrg(boolean loadIfNeeded) { 
		try {
			org = db.getOrganizations().queryForId(orgID);
      if (loadIfNeeded && org == null)
        loadOrganizations();
		} catch (SQLException e) {PLLog.printStackTrace(e);}
  }

	@Override protected void organizationsLoaded(List orgs) {
    // false prevents a second fetch when the org is still missing. The directory loads even if org
    // stays null.
    initOrg(false/*don't load*/);
		loadDirectory();
	}

	private void loadDirectory() {
		// directoryID==0 => no directory to load
		if (directoryID == 0)
			directoryLoaded();
		else {
			// If the cached directory is available and not stale, load it
			if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
				try {
					directory = directoriesDao.queryForId(directoryID);
				} catch (SQLException e) {PLLog.printStackTrace(e);}
			}

			// directory not in database. Fetch from server
			if (directory == null)
				loadDirectoryTask = new LoadDirectory().execute();
			else
				directoryLoaded();
		}
	}

	protected void directoryLoaded() { }

	private class LoadDirectory extends AsyncTask<Integer, Void, Void> {
		@Override protected Void doInBackground(Integer... params) {
			// execute() passes no arguments, so the directoryID field is used instead of params.
			JSONObject jDirectory = Api.DirectoryGet(directoryID);
			if (jDirectory != null) {
				// This field is written on the background thread and read in onPostExecute.
				directory = Directory.fromJSON(jDirectory);
				try {
					directoriesDao.createOrUpdate(directory);
					// directory has new last-updated time
					PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
				} catch (SQLException e) {PLLog.printStackTrace(e);} // ignore - will simply attempt to refetch
			}

			return null;
		}

		@Override protected void onPostExecute(Void v) {
			// Cleared so onDestroy does not cancel a finished task.
			loadDirectoryTask = null;

			if (directory == null)
				showError(getString(R.string.unable_to_retrieve, "directory information"));
			else 
				directoryLoaded();
		}
	}

}
