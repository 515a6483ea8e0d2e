/*
 * Base screen for signing in: login(View) checks both fields, then LoginTask calls Api.UserGet off
 * the UI thread behind loadingDialog. The background step turns every outcome into one Object: a
 * JSONObject on success, a message String for bad credentials or an HTTP error, or null for
 * anything else. onPostExecute maps that to an error message, and a JSONObject first passes
 * through processSuccessfulLogin, which stores the session and broadcasts the login. Subclasses
 * must set usernameField and passwordField before login runs.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The login screen's base: signs in with username and password (the layout's button calls
 * login(View)) and keeps the session that the rest of the app reads.
 */
public class LoginBase extends PLActivity {
	public EditText usernameField;
	public EditText passwordField;
	/**
	 * When true, the change-district item is left out; it is read each time the menu is built.
	 */
	public boolean hideChangeDistrict;
	protected ProgressDialog loadingDialog;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.Logging_in), true);
		// The Up arrow shows unless the caller passed hideBack as true.
		getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("hideBack", false));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!hideChangeDistrict)
			menu.add(Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.Change_district);
		return true;
	}

	/** The district's name heads the screen. */
	public void setupHeaderText() {
		String orgName = PLUtil.getOrgName();
		if (PLUtil.validateString(orgName))
			setTitle(orgName);
	}

	public void showErrorDialog(String message) {
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();

		PLUtil.getAlertDialogBuilder(this)
		.setTitle(R.string.error)
		.setMessage(message)
		.setNeutralButton(android.R.string.ok, null)
		.show();
	}

	public void login(View v) {
		// The username is trimmed, but the password is kept exactly as typed, so spaces count in a
		// password.
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString();

		if (username.length() == 0 || password.length() == 0) {
			showErrorDialog(getString(R.string.Please_enter_username_and_password));
			return;
		}

		addTask(new LoginTask().execute(username, password));
	}

	/**
	 * Keeps the session of a signed-in user: auth token, account id, login id, permissions, role
	 * types and organizations. Returns an error message, or null when the user is signed in.
	 */
	protected String processSuccessfulLogin(JSONObject root) {
		// Both an account id and a permissions object must be present before anything is stored,
		// so a partial answer leaves the stored session untouched.
		if (root.optInt("accountID") == 0 || root.optJSONObject("permissions") == null)
			return getString(R.string.error_logging_in);

		if (root.has("token"))
			PLUtil.setAuthToken(root.optString("token"));
		if (root.has("loginID"))
			PLUtil.setLoginID(root.optString("loginID"));
		PLUtil.setMyAccountID(root.optInt("accountID"));
		PLUtil.addPermissionsFromJson(root);

		JSONArray roleTypes = root.optJSONArray("roleTypes");
		// Role types are stored as JSON text, and as an empty array when absent.
		PLUtil.addSetting("roleTypes", roleTypes == null ? "[]" : roleTypes.toString());

		List<Integer> myOrgs = new ArrayList<Integer>();
		JSONArray orgs = root.optJSONArray("organizationIDs");
		for (int i = 0; orgs != null && i < orgs.length(); i++)
			myOrgs.add(orgs.optInt(i));
		PLUtil.addSetting("my_orgs", myOrgs);

		PLUtil.sendBroadcast("BROADCAST_LOG_IN");
		return null;
	}

	private class LoginTask extends AsyncTask<String, Void, Object> {
		@Override protected void onPreExecute() {
			// With no cancel listener, cancelling the dialog only hides it while the login keeps
			// running.
			loadingDialog.setOnCancelListener(null);
			loadingDialog.show();
		}

		@Override protected Object doInBackground(String... params) {
			try {
				return Api.UserGet(params[0], params[1]);
			} catch (InvalidCredentialsException e) {
				return getString(R.string.invalid_login_info);
			} catch (HttpException e) {
				return getString(R.string.error_logging_in);
			} catch (Exception e) {
				PLLog.printStackTrace(e);
				return null;
			}
		}

		@Override protected void onPostExecute(Object result) {
			String error;
			if (result instanceof JSONObject)
				error = processSuccessfulLogin((JSONObject) result);
			else if (result instanceof String)
				error = (String) result;
			else
				error = getString(PLUtil.isNetworkOn() ? R.string.error_logging_in : R.string.network_required);

			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			if (error != null)
				showErrorDialog(error);
		}
	}
}
