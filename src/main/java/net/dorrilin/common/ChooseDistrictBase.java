/*
 * Subclasses say whether login is needed and where to go next. Both search paths end in
 * SearchTask, whose answer fills the list and the districts field in the same order, so a tapped
 * position picks the matching district for ChooseTask. ChooseTask stores the virtual host and
 * organization name, then fetches and processes the anonymous organization info. Only after that
 * does it ask organizationRequiresLogin, open the chosen screen and finish this one.
 */
package net.dorrilin.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.dorrilin.common.model.Data;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The district search: by name (a "vh:<host>" query names a host directly) or near the user's
 * location. Choosing a district stores its virtual host, reads its public settings, and goes on
 * to login or to the home screen.
 */
public abstract class ChooseDistrictBase extends PLActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept in step with the adapter's names. It is cleared and refilled on every search, so list
	 * positions match its indexes.
	 */
	private List<JSONObject> districts = new ArrayList<JSONObject>();
	/**
	 * Held in a field so the location listener can remove itself.
	 */
	private LocationManager locationManager;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_district);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
		showLoading(false);
	}

	protected abstract Boolean organizationRequiresLogin();

	protected abstract void goToLogin();

	protected abstract void goToHomescreen();

	public void searchByName(View v) {
		String query = ((EditText) findViewById(R.id.district_query)).getText().toString().trim();
		// An empty or blank query starts no search.
		if (query.length() > 0)
			addTask(new SearchTask(query, null).execute());
	}

	public void searchNearMe(View v) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = PLUtil.getPreferredLocationProvider(this, locationManager);
		// With no usable provider the user is told at once, and no search runs.
		if (provider == null) {
			showError(getString(R.string.Location_unavailable));
			return;
		}

		Location location = locationManager.getLastKnownLocation(provider);
		// A last known fix is used straight away. Otherwise loading shows while the first new fix
		// is awaited.
		if (location != null) {
			addTask(new SearchTask(null, location).execute());
		} else {
			showLoading(true);
			// Zero minimum time and distance ask for a fix as soon as one is available. The
			// listener removes itself after the first fix, so only one search starts.
			locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
				@Override public void onLocationChanged(Location location) {
					locationManager.removeUpdates(this);
					addTask(new SearchTask(null, location).execute());
				}
				@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
				@Override public void onProviderEnabled(String provider) {}
				@Override public void onProviderDisabled(String provider) {}
			});
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		addTask(new ChooseTask().execute(districts.get(position)));
	}

	private class SearchTask extends AsyncTask<Void, Void, JSONArray> {
		private final String query;
		private final Location location;

		SearchTask(String query, Location location) {
			this.query = query;
			this.location = location;
		}

		@Override protected void onPreExecute() {
			showLoading(true);
		}

		@Override protected JSONArray doInBackground(Void... params) {
			// Exactly one of the two is set: a name search passes a query and a null location, and
			// a location search passes the reverse.
			return query != null ? Api.SearchForSchools(query) : Api.SearchForSchools(location);
		}

		@Override protected void onPostExecute(JSONArray result) {
			showLoading(false);
			if (result == null) {
				showError(getString(R.string.unable_to_retrieve, "districts"));
				return;
			}

			districts.clear();
			List<String> names = new ArrayList<String>();
			// Null entries are left out of both lists, which keeps them aligned.
			for (int i = 0; i < result.length(); i++) {
				JSONObject district = result.optJSONObject(i);
				if (district != null) {
					districts.add(district);
					names.add(district.optString("name"));
				}
			}
			((TextView) findViewById(android.R.id.empty)).setText(R.string.No_districts_found);
			ListView list = (ListView) findViewById(android.R.id.list);
			// The empty view, whose text is set just above, shows when a search finds no
			// districts.
			list.setEmptyView(findViewById(android.R.id.empty));
			list.setAdapter(new ArrayAdapter<String>(ChooseDistrictBase.this, android.R.layout.simple_list_item_1, names));
		}
	}

	private class ChooseTask extends AsyncTask<JSONObject, Void, Boolean> {
		@Override protected void onPreExecute() {
			showLoading(true);
		}

		@Override protected Boolean doInBackground(JSONObject... params) {
			// Order matters here. Host and name are stored first, then the anonymous info is
			// fetched and processed, and only then is organizationRequiresLogin asked, so it can
			// rely on that info.
			PLUtil.setVirtualHost(params[0].optString("virtualHost"));
			PLUtil.setOrgName(params[0].optString("name"));
			Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
			return organizationRequiresLogin();
		}

		@Override protected void onPostExecute(Boolean requiresLogin) {
			// The result is unboxed here, so organizationRequiresLogin must not return null.
			if (requiresLogin)
				goToLogin();
			else
				goToHomescreen();
			// The chooser always finishes after a choice, so Back does not return to the search.
			finish();
		}
	}
}
