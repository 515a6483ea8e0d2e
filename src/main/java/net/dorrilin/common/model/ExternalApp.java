/*
 * Resolves an app description to a stored row and launches it. lookupOrCreate parses the JSON
 * text, borrows the ORMLite helper, returns the stored row or creates one, and always releases the
 * helper. launch then chooses among the installed package, the url and the store page.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another app a button or row can open, persisted in the ExternalApp table and keyed by the
 * server's externalAppID. It is opened by its Android package when installed, otherwise url (a
 * store or web page) is viewed, or the store page of the package when there is no url.
 */
@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String androidPackage;

	@DatabaseField
	private String url;

	public ExternalApp() {
	}

	/**
	 * Parses the JSON text and returns the stored app with its externalAppID, storing the parsed
	 * one first when there is none.
	 */
	public static ExternalApp lookupOrCreate(String appJSON) throws JSONException, SQLException {
		// Parsing happens before the helper is taken, so a JSONException leaves nothing to
		// release.
		JSONObject jApp = new JSONObject(appJSON);
		try {
			Dao<ExternalApp, Integer> dao = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getExternalApps();
			ExternalApp app = dao.queryForId(jApp.optInt("externalAppID"));
			// A stored app is returned as stored; its name, package and url are not refreshed from
			// the new JSON.
			if (app == null) {
				app = new ExternalApp();
				app.id = jApp.optInt("externalAppID");
				app.name = jApp.optString("name");
				app.androidPackage = jApp.optString("androidPackage");
				app.url = jApp.optString("url");
				dao.create(app);
			}
			return app;
		} finally {
			// Each getHelper is paired with this release so the shared helper's use count stays
			// balanced, even when the query or create throws.
			OpenHelperManager.releaseHelper();
		}
	}

	public void launch(Context context) {
		Intent intent = null;
		if (PLUtil.validateString(androidPackage)) {
			// Returns null when the package is not installed or has no launcher activity, which
			// sends control to the url fallback.
			intent = context.getPackageManager().getLaunchIntentForPackage(androidPackage);
		}
		if (intent == null) {
			String target = PLUtil.validateString(url) ? url : "market://details?id=" + androidPackage;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		}
		context.startActivity(intent);
	}
}
