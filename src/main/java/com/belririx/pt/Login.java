/*
 * Drives the login screen. The base class handles the username and password form, and optional
 * Google and Facebook sign-in sit beside it; all paths end in processSuccessfulLogin. For
 * Facebook, fb authorizes, its result returns through onActivityResult, and ThirdPartyLoginTask
 * then runs. For Google, GoogleAccountChooser comes first, then either an AccountManager token or
 * a GoogleLoginWebView auth code that GetAuthTokenTask exchanges for a token. ThirdPartyLoginTask
 * yields an error, one account or several for the chooser dialog; setAccountData stores the picked
 * account and GetUserData fetches the user to decide. The tasks share loadingDialog, each
 * installing its own cancel listener and clearing it when done.
 */
package com.belririx.pt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends net.dorrilin.common.LoginBase {

	/**
	 * Request codes routed by onActivityResult; they must differ so each result reaches its own
	 * branch.
	 */
	public static final int REQUEST_CODE_GOOGLE_WEBVIEW = 445;
	public static final int REQUEST_CODE_GOOGLE_NORMAL = 46645;
	public static final int REQUEST_CODE_FACEBOOK = 32665;
	
	/**
	 * Shown by showAccountSelectionDialog and dismissed in thirdPartyAccountSelected once a row is
	 * tapped.
	 */
	private AlertDialog accountChooserDialog;
	/**
	 * Created anew on each Facebook attempt; onActivityResult forwards the Facebook result to it
	 * and ThirdPartyLoginTask reads its token, so it must be set before either runs.
	 */
	private Facebook fb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		setupHeaderText();
		
		// A missing or empty setting leaves the help text hidden.
		String helpText = PLUtil.getSetting("loginHelpText", "");
		
		if (PLUtil.validateString(helpText)) {
			((TextView)findViewById(R.id.helpText)).setText(helpText);
			findViewById(R.id.helpText).setVisibility(View.VISIBLE);
		}
		
		usernameField = (EditText)findViewById(R.id.username);
		passwordField = (EditText)findViewById(R.id.password);

		String username = PLUtil.getLoginID();

		// Prefill test credentials on the test server
		if ("test-server.example".equalsIgnoreCase(PLUtil.getVirtualHost())) {
			usernameField.setText("TESTUSER1");
			passwordField.setText("PASSWORD_PLACEHOLDER");
		} else if (PLUtil.validateString(username)) {
			usernameField.setText(username);
		}
		
		boolean google = PLUtil.getSetting("googleLogin", false);
		boolean facebook = PLUtil.getSetting("facebookLogin", false);
		View all3rdParty = findViewById(R.id.third_party_options);
		
		// The container appears only when at least one provider is enabled, and each provider
		// button is shown separately.
		if (google || facebook) {
			all3rdParty.setVisibility(View.VISIBLE);
			
			if (google) {
				all3rdParty.findViewById(R.id.login_google).setVisibility(View.VISIBLE);
			}
			
			if (facebook) {
				all3rdParty.findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
			}
		}
		
		final Button loginButton = (Button)findViewById(R.id.loginButton);

		passwordField.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					loginButton.performClick();
				}

				// Returning false lets the default editor handling run as well, after Done has
				// already triggered the login button.
				return false;
			}
		});
		
		// The district can be changed only when neither public info nor branding is on;
		// onOptionsItemSelected applies the same test to the home button.
		hideChangeDistrict = PLUtil.isPublicInfoEnabled() || PLUtil.isBranded();

		findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(Login.this, CustomLink.class);
					
				// Built from the current virtual host, so each district opens its own reset page.
				String forgotPasswordUrl = "https://" + net.dorrilin.common.PLUtil.getVirtualHost() + "/html/ContentBase/Content/Home/Login/PasswordForgotten";
				i.putExtra("url", forgotPasswordUrl);
					
				startActivity(i);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The home button counts as changing district only when hideChangeDistrict is false;
		// deleting the host, org and tipline settings clears the saved district so it must be
		// picked again.
		if ((item.getItemId() == R.id.menu_change_district) || ((item.getItemId() == android.R.id.home) && !PLUtil.isPublicInfoEnabled() && !PLUtil.isBranded())) {
			net.dorrilin.common.PLUtil.deleteSetting("virtual_host");
			net.dorrilin.common.PLUtil.deleteSetting("org_name");
			net.dorrilin.common.PLUtil.deleteSetting("tipline_category");
			
			Intent i = new Intent(Login.this, ChooseDistrict.class);
			// CLEAR_TOP together with finish leaves no login screen for the old district on the
			// back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			Login.this.finish();
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns null on success or a message to show. Success needs canLoginToCommunityApp true and
	 * the base class accepting the data; otherwise roleTypes separates a role problem from bad
	 * credentials. For example, roleTypes ["STAFF","ADMIN"] gives no_access_admin, and a missing
	 * roleTypes gives invalid_login_info.
	 */
	@Override
	protected String processSuccessfulLogin(JSONObject root) {
		String error;
		
		if (root.optBoolean("canLoginToCommunityApp")) {
			error = super.processSuccessfulLogin(root);
			
			if (error != null) {
				return error;
			}
			
			// The inbox is marked as never updated, so the new user's inbox is loaded fresh.
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
			
			PLUtil.Load(new Runnable() {
				@Override
				public void run() {
					Api.GcmTokenRegister();
				}
			});
			
			// When opened from the home screen, finishing simply returns there; otherwise
			// HomeScreen is started with CLEAR_TOP.
			if (!getIntent().getBooleanExtra("fromHome", false)) {
				Intent i = new Intent(this, HomeScreen.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			
			finish();
			
			PLUtil.analyticsTrackEvent(this, "Log in");
		} else {
			JSONArray roleTypes = root.optJSONArray("roleTypes");
			
			if (roleTypes != null) {
				boolean userIsAdmin = false;
				
				// The whole array is scanned, and any ADMIN entry picks the admin message.
				for (int i = 0 ; i < roleTypes.length() ; i ++) {
					if ("ADMIN".equals(roleTypes.optString(i))) {
						userIsAdmin = true;
					}
				}
				
				if (userIsAdmin) {
					error = getString(R.string.no_access_admin);
				} else {
					error = getString(R.string.no_access);
				}
				
				PLUtil.analyticsTrackEvent(this, "Invalid role type");
			} else {
				error = getString(R.string.invalid_login_info);
				
				PLUtil.analyticsTrackEvent(this, "Invalid credentials");
			}
		}
		
		return error;
	}
	
	/**
	 * Exchanges the GoogleLoginWebView auth code for an access token off the main thread; a null
	 * response or one without access_token counts as a failure.
	 */
	private class GetAuthTokenTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String...authCodes) {
			JSONObject response = Api.GoogleTokenExchange(authCodes[0]);
			
			if ((response != null) && response.has("access_token")) {
				return response.optString("access_token");
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String accessToken) {
			if (accessToken != null) {
				PLUtil.analyticsTrackEvent("Login - Google", "Login success");
				new ThirdPartyLoginTask().execute("GOOGLE", accessToken);
			} else {
				PLUtil.analyticsTrackEvent("Login - Google", "Login fail");
				showErrorDialog(getString(R.string.error_logging_in));
			}
		}
	}
	
	/**
	 * Runs after setAccountData has stored a token and ID, then fetches the user and hands the
	 * result to processSuccessfulLogin.
	 */
	private class GetUserData extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling discards the token and ID, so no half-finished session is kept.
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);
					
					GetUserData.this.cancel(true);
					dialogInterface.dismiss();
				}
			});
			
			// The dialog may still be up from ThirdPartyLoginTask in the single-account path, so
			// it is shown only when needed.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			return Api.UserGet();
		}

		@Override
		protected void onPostExecute(JSONObject userData) {
			// The listener is removed so that a later cancel cannot clear the session of a login
			// that has finished.
			loadingDialog.setOnCancelListener(null);
			
			if (userData != null) {
				String error = processSuccessfulLogin(userData);
				// A user who may not use the app keeps no session.
				if (error != null) {
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);
					showErrorDialog(error);
				}
			} else {
				showErrorDialog(getString(R.string.loading_error));
			}
		}
	}
	
	/**
	 * Layout click handler; it asks for the email permission, and on completion
	 * ThirdPartyLoginTask reads the token from fb.
	 */
	public void facebookLogin(View v) {
		PLUtil.analyticsSendView("Login - Facebook");
		
		fb = new Facebook(PLApplication.getContext().getResources().getString(R.string.facebook_app_id));

		fb.authorize(this,
				new String[] { "email" },
				REQUEST_CODE_FACEBOOK, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				new ThirdPartyLoginTask().execute("FACEBOOK");
			}

			@Override
			public void onFacebookError(FacebookError e) {
				PLUtil.getAlertDialogBuilder(Login.this).setTitle(R.string.error).setMessage("Facebook is currently unavailable. Please choose another method or try again later.").setNeutralButton(android.R.string.ok, null).show();
			}

			@Override
			public void onError(DialogError e) {
				PLUtil.getAlertDialogBuilder(Login.this).setTitle(R.string.error).setMessage("Facebook is currently unavailable. Please choose another method or try again later.").setNeutralButton(android.R.string.ok, null).show();
			}

			@Override
			public void onCancel() {
				// A cancel is only logged; no dialog is shown.
				PLLog.error("FACEBOOK LOGIN CANCELLED!!!!");
			}
		});
	}
	
	/**
	 * The chooser result arrives in onActivityResult under REQUEST_CODE_GOOGLE_NORMAL.
	 */
	public void googleLogin(View v) {
		Intent i = new Intent(this, GoogleAccountChooser.class);
		startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
	}
	
	/**
	 * Sends a provider token to the server; params[0] is FACEBOOK or GOOGLE, and for GOOGLE
	 * params[1] holds the token.
	 */
	private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object> {
		
		/**
		 * Provider name for the chooser text; it is set in doInBackground and read in
		 * onPostExecute.
		 */
		String type;

		@Override
		protected void onPreExecute() {
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					ThirdPartyLoginTask.this.cancel(true);
					dialogInterface.dismiss();
				}
			});
			
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... params) {
			JSONObject response = null;

			if ("FACEBOOK".equals(params[0])) {
				String token = fb.getAccessToken();

				type = "Facebook";
				
				response = Api.FacebookLogin(token);
				// Facebook cookies are cleared once the token has been sent.
				Util.clearCookies(Login.this);
			} else if ("GOOGLE".equals(params[0])) {
				String token = params[1];
				
				type = "Google";

				response = Api.GoogleLogin(token);
			}
			
			Object result;
			
			// Possible results are a String error, one JSONObject when SUCCESS holds at most one
			// entry, or the whole array for several. For example, two accounts give the array and
			// the chooser dialog, while an empty SUCCESS gives null, which is shown as
			// loading_error.
			if (response == null) {
				result = getString(R.string.error_logging_in);
			} else if (response.has("ERROR")) {
				result = response.optString("ERROR");
			} else {
				JSONArray array = response.optJSONArray("SUCCESS");
				result = array;
				
				if (array.length() <= 1) {
					result = array.optJSONObject(0);
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			String errorMsg = null;
			
			loadingDialog.setOnCancelListener(null);
			
			if (result == null) {
				errorMsg = getString(R.string.loading_error);
			} else if (result instanceof String) {
				errorMsg = (String)result;
			} else if (result instanceof JSONObject) {
				setAccountData((JSONObject)result);
			} else if (result instanceof JSONArray) {
				JSONArray accounts = (JSONArray)result;
				
				showAccountSelectionDialog(accounts, type);
			}
			
			if (errorMsg != null) {
				showErrorDialog(errorMsg);
			}
		}
	}
	
	/**
	 * Layout click handler for a chooser row; the tapped view carries its account JSON as a tag,
	 * set in showAccountSelectionDialog.
	 */
	public void thirdPartyAccountSelected(View v) {
		if (accountChooserDialog != null) {
			accountChooserDialog.dismiss();
		}
		
		JSONObject account = (JSONObject)v.getTag();
		
		setAccountData(account);
	}
	
	/**
	 * Stores token and myID as the session, then GetUserData checks the user; if the user is
	 * rejected, both are cleared again.
	 */
	public void setAccountData(JSONObject account) {
		PLUtil.setAuthToken(account.optString("token"));
		PLUtil.setLoginID(account.optString("myID"));
		
		new GetUserData().execute();
	}
	
	/**
	 * Adds one row per non-null account, showing its name, its role and one line per org name, to
	 * the first child of the chooser layout.
	 */
	public void showAccountSelectionDialog(JSONArray accounts, String type) {
		PLUtil.analyticsSendView("Log in - Third Party - Choose Account");
		
		// The loading dialog from ThirdPartyLoginTask would otherwise stay up behind the chooser.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		ViewGroup accountSelectionView = (ViewGroup) PLUtil.inflate(R.layout.third_party_account_selection, null);
		((TextView) accountSelectionView.findViewById(R.id.third_party_note)).setText(getString(R.string.third_party_multiple_account_chooser_description, type));
		
		for(int i = 0 ; i < accounts.length() ; i ++) {
			JSONObject account = accounts.optJSONObject(i);
			
			if (account != null) {
				View v = PLUtil.inflate(this, R.layout.list_row_3rd_party_login, accountSelectionView);
				
				View container = v.findViewById(R.id.content);
				container.setTag(account);
				
				((TextView)container.findViewById(R.id.account_name)).setText(account.optString("name"));
				((TextView)container.findViewById(R.id.account_role)).setText(account.optString("roleType"));
				
				JSONArray orgs = account.optJSONArray("orgNames");
				
				for (int j=0; j < orgs.length(); j++) {
					TextView orgView = (TextView)PLUtil.inflate(R.layout.text_secondary, (ViewGroup)v);
					orgView.setText(orgs.optString(j));
					((ViewGroup)container).addView(orgView);
				}
				
				((ViewGroup)accountSelectionView.getChildAt(0)).addView(v);
			}
		}
		
		accountChooserDialog = PLUtil.getAlertDialogBuilder(this).setTitle(getString(R.string.choose_an_account)).setView(accountSelectionView).create();
		accountChooserDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_FACEBOOK:
			fb.authorizeCallback(requestCode, resultCode, data);
			
			break;
		
		case REQUEST_CODE_GOOGLE_WEBVIEW:
			// If the web view does not return OK, the user is sent back to the account chooser.
			if (resultCode == Activity.RESULT_OK) {
				new GetAuthTokenTask().execute(data.getStringExtra("auth_code"));
			} else {
				Intent i = new Intent(this, GoogleAccountChooser.class);
				startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
			}
			
			break;
			
		case REQUEST_CODE_GOOGLE_NORMAL:
			// Result code 1: no usable account was chosen
			if (resultCode == 1) {
				// Launch google login
				Intent i = new Intent(this, GoogleLoginWebView.class);
				i.putExtra("title", getString(R.string.login_with_google));
				startActivityForResult(i, REQUEST_CODE_GOOGLE_WEBVIEW);
			} else if (resultCode == Activity.RESULT_OK) {
				Account account = data.getParcelableExtra("account");
				// Invalidate the stored token so a fresh one is requested
				AccountManager.get(this).invalidateAuthToken("com.google", PLUtil.getSetting("google_token", ""));

				// With a null handler the callback runs on the main thread. AccountManager may
				// return an intent asking for user consent instead of a token; that intent is
				// started with request code 0 and so lands in the default branch.
				AccountManager.get(this).getAuthToken(account,
						"oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email",
						new Bundle(),
						this,
						new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> result) {
						// Any of these exceptions leaves extras null, which is reported as a
						// generic error.
						Bundle extras = null;

						try {
							extras = result.getResult();
						} catch (OperationCanceledException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (AuthenticatorException e) {
							e.printStackTrace();
						}

						if (extras == null) {
							showErrorDialog(getString(R.string.error));
						} else if (extras.containsKey("intent")) {
							startActivityForResult((Intent)extras.get("intent"), 0);
						} else if (extras.containsKey("authtoken")) {
							String token = extras.getString("authtoken");

							// The token is saved so the next attempt can invalidate it first.
							PLUtil.addSetting("google_token", token);

							new ThirdPartyLoginTask().execute("GOOGLE", token);
						} else {
							showErrorDialog(getString(R.string.error_logging_in));
						}
					}
				}, null);
			}

			break;

		// Other codes, including 0 from the consent intent, go to the base class.
		default:
			super.onActivityResult(requestCode, resultCode, data);

			break;
		}
	}
}
