/*
 * Robolectric tests of the Login screen against the test server, one test for each way of signing
 * in. open selects a district host, processes that district's anonymous info and starts the screen
 * as the launcher does, and goesHomeAs then checks that the sign-in succeeded. Sign-ins that pass
 * through other screens are followed by hand: the next started intent is run with Screens.start
 * and its result is handed back to Login with receiveResult, as chooseGoogleAccount does for the
 * account chooser. The web sign-in uses the TitledWebView shadow so the test can set the page's
 * title.
 */
package com.belririx.pt;

import static net.dorrilin.common.BasesTest.click;
import static net.dorrilin.common.BasesTest.dialogShows;
import static net.dorrilin.common.BasesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.URL;
import java.util.Scanner;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

/** The login screen on the district's server stand-in. */
public class LoginTest extends ServerTestCase {

	/** The login screen as the launcher opens it, once the district's public info is read. */
	private static Login open(String host) throws Exception {
		// The host is set first so the anonymous info fetched belongs to that district; it is
		// processed before the screen starts because the help text, the sign-in buttons and
		// hideChangeDistrict follow from it.
		PLUtil.setVirtualHost(host);
		Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
		return Screens.start(new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("hideBack", true));
	}

	private static void goesHomeAs(Login login, int accountID) throws Exception {
		// Success means HomeScreen started with CLEAR_TOP, Login is finishing, and the account ID
		// is stored.
		Intent home = Screens.nextStarted();
		assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(login.isFinishing());
		assertEquals(accountID, PLUtil.getMyAccountID());
	}

	@Test public void logInWithUsernameAndPassword() throws Exception {
		Login login = open("host01.staging.example");
		login.usernameField.setText("parent1");
		login.passwordField.setText("parent-pass");
		login.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);   // the keyboard's Done
		goesHomeAs(login, 101);
		assertTrue(PLUtil.getSetting("viewMyAccount", false));
		// The next login screen offers the same login ID
		assertEquals("parent1", open("host01.staging.example").usernameField.getText().toString());
	}

	@Test public void accountsWithoutAppAccessGetTheirMessage() throws Exception {
		final Login login = open("host01.staging.example");
		login.usernameField.setText("admin1");
		login.passwordField.setText("admin-pass");
		// An account with no access to the app gets the no_access_admin dialog and no session.
		login.findViewById(R.id.loginButton).performClick();
		Screens.waitFor(() -> dialogShows(login.getString(R.string.no_access_admin)));
		assertFalse(PLUtil.isLoggedIn());

		// The same account through Facebook: its session is dropped.
		click(login.getWindow().getDecorView(), login.getString(R.string.login_with_facebook));
		Screens.waitFor(() -> dialogShows("Alex Kim"));
		((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alex Kim").getParent()).performClick();
		Screens.waitFor(() -> dialogShows(login.getString(R.string.no_access_admin)));
		// Both the token and the login ID are removed, not only the logged-in state.
		assertFalse(PLUtil.checkForSetting("auth_token") || PLUtil.checkForSetting("loginID"));

		// processSuccessfulLogin returns the message to show: a STAFF and PARENT role list gives
		// no_access, and an answer with no roles gives invalid_login_info.
		assertEquals(login.getString(R.string.no_access), login.processSuccessfulLogin(new JSONObject("{\"roleTypes\":[\"STAFF\",\"PARENT\"]}")));
		assertEquals(login.getString(R.string.invalid_login_info), login.processSuccessfulLogin(new JSONObject("{}")));
		assertFalse(PLUtil.isLoggedIn());
	}

	@Test public void helpTextAndOnlyTheEnabledButtonsShow() throws Exception {
		Login login = open("host01.staging.example");
		assertTrue(Screens.texts(login).containsAll(java.util.Arrays.asList("Use the login ID and password from your school's welcome letter.",
				login.getString(R.string.login_with_google), login.getString(R.string.login_with_facebook))));
		assertTrue(login.hideChangeDistrict);

		// The second district has no help text and no Facebook button, and it allows changing the
		// district.
		login = open("host02.staging.example");
		assertEquals(View.GONE, login.findViewById(R.id.helpText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_google).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_facebook).getVisibility());
		assertFalse(login.hideChangeDistrict);
	}

	@Test public void facebookWithSeveralLinkedAccountsLetsTheUserChoose() throws Exception {
		Login login = open("host01.staging.example");
		click(login.getWindow().getDecorView(), login.getString(R.string.login_with_facebook));
		Screens.waitFor(() -> dialogShows("Morgan Lee"));
		// Both linked accounts are listed; choosing the staff account logs in as account 103.
		assertTrue(dialogShows("Pat Parker"));
		((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Morgan Lee").getParent()).performClick();
		goesHomeAs(login, 103);
		assertEquals("staff1", PLUtil.getLoginID());
	}

	@Test public void googleAccountOnTheDevice() throws Exception {
		Account pat = deviceAccount("pat.parker@gmail.example", "GOOGLE_STANDIN_TOKEN");
		Login login = open("host01.staging.example");
		click(login.getWindow().getDecorView(), login.getString(R.string.login_with_google));
		// Row 0 of the chooser is the device account, and its Account object comes back in the
		// result's account extra.
		GoogleAccountChooser chooser = chooseGoogleAccount(login, 0);
		assertTrue(Screens.texts(chooser).containsAll(java.util.Arrays.asList(pat.name, login.getString(R.string.other))));
		assertEquals(pat, shadowOf(chooser).getResultIntent().getParcelableExtra("account"));
		goesHomeAs(login, 101);
	}

	@Test public void aSignInTheServerRefusesShowsItsError() throws Exception {
		// The server refuses this token, so an error dialog shows and no session is kept.
		deviceAccount("someone@gmail.example", "revoked-token");
		final Login login = open("host01.staging.example");
		click(login.getWindow().getDecorView(), login.getString(R.string.login_with_google));
		chooseGoogleAccount(login, 0);
		Screens.waitFor(() -> dialogShows("The google sign-in could not be verified."));
		assertFalse(PLUtil.isLoggedIn());
	}

	private static Account deviceAccount(String name, String token) {
		// Adds an account of type com.google with no password and caches the token for the profile
		// and email scope, so a token request for that scope finds it on the device.
		AccountManager accounts = AccountManager.get(PLApplication.getContext());
		Account account = new Account(name, "com.google");
		accounts.addAccountExplicitly(account, null, null);
		accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", token);
		return account;
	}

	/**
	 * TitledWebView makes WebView.getTitle return the static title that the test sets.
	 */
	@Test @Config(shadows = TitledWebView.class) public void googleWebSignIn() throws Exception {
		Login login = open("host02.staging.example");
		click(login.getWindow().getDecorView(), login.getString(R.string.login_with_google));
		chooseGoogleAccount(login, 0);   // "Other account", the only row on this device
		// Leaving the sign-in page brings the account chooser back
		shadowOf(login).receiveResult(Screens.nextStarted(), Activity.RESULT_CANCELED, null);
		chooseGoogleAccount(login, 0);

		// After the second choice, the next started intent is the sign-in page itself.
		Intent request = Screens.nextStarted();
		GoogleLoginWebView page = Screens.start(request);
		assertEquals(login.getString(R.string.login_with_google), page.getTitle());
		WebView browser = first(page.getWindow().getDecorView(), WebView.class);
		assertTrue(browser.getSettings().getJavaScriptEnabled());

		// The browser gets the sign-in page; its title carries the code. Leaving the app and coming back keeps the page.
		String url = shadowOf(browser).getLastLoadedUrl();
		browser.loadUrl(url + "#consent");
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(page);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(page);
		// Pausing and resuming loaded nothing new, so the page stays where it was.
		assertEquals(url + "#consent", shadowOf(browser).getLastLoadedUrl());
		WebViewClient client = shadowOf(browser).getWebViewClient();
		client.onPageStarted(browser, url, null);
		assertNotNull(first(page.getWindow().getDecorView(), ProgressBar.class));   // the refresh item spins
		// Reads the whole page, because the \A delimiter makes next() return the stream as one
		// token; the (?s) pattern keeps only the title, or the whole page if it has none.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		TitledWebView.title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		client.onPageFinished(browser, url);
		// Once the page finishes with that title, the progress bar is gone and the page closes
		// with a result that Login turns into a session.
		assertNull(first(page.getWindow().getDecorView(), ProgressBar.class));
		assertTrue(page.isFinishing());
		shadowOf(login).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		goesHomeAs(login, 101);
	}

	@Test public void changeDistrict() throws Exception {
		Login login = open("host02.staging.example");
		Screens.select(login, R.id.menu_change_district);
		Intent chooser = Screens.nextStarted();
		assertEquals(ChooseDistrict.class.getName(), chooser.getComponent().getClassName());
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(login.isFinishing());
		// The stored district host is cleared, so the setting reads back as the null default.
		assertNull(PLUtil.getSetting("virtual_host", (String) null));

		// Up does the same where the district's info is not public
		login = open("host02.staging.example");
		Screens.select(login, android.R.id.home);
		assertEquals(ChooseDistrict.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}

	/** Follows the tap on a Google button: the account chooser, the row tapped, its result handed back. */
	private static GoogleAccountChooser chooseGoogleAccount(Login login, int row) throws Exception {
		// Uses the intent Login started as the request so the result handed back matches it; the
		// row's position also serves as its id.
		Intent request = Screens.nextStarted();
		GoogleAccountChooser chooser = Screens.start(request);
		ListView list = chooser.getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		assertTrue(chooser.isFinishing());
		shadowOf(login).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return chooser;
	}

	/** The first shown view of the type. */
	private static <T extends View> T first(View v, Class<T> type) {
		// A hidden view hides its whole subtree, so null means no view of that type is on screen,
		// which the ProgressBar checks rely on.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A web view whose title is that of the page it shows, as a browser's is. */
	@Implements(WebView.class)
	public static class TitledWebView extends ShadowWebView {
		/**
		 * Static, so it is shared by every shadowed WebView and keeps its value after the test
		 * that set it.
		 */
		static String title;

		@Implementation protected String getTitle() {
			return title;
		}
	}
}
