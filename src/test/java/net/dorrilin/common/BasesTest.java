/*
 * Checks the launcher's routing, the district search and location paths, and the login error
 * messages against the shared settings in PLUtil. The view search here matches a TextView's whole
 * text exactly and skips views that are not visible. click taps the matched view itself, unlike
 * OrganizationInfoTest.click, which climbs to a clickable parent. dialogShows and tryLogin rely on
 * the latest dialog being dismissed before the next attempt, so each wait sees a new dialog.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belririx.pt.ChooseDistrict;
import com.belririx.pt.HomeScreen;
import com.belririx.pt.Login;
import com.belririx.pt.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the launcher, district chooser and login screen rest on (SplashScreenBase, ChooseDistrictBase, LoginBase). */
public class BasesTest extends ServerTestCase {

	/**
	 * A stored account ID sends the splash screen straight to HomeScreen and finishes it, even on
	 * a host whose setting forces login. isLoginForced is checked last to show that this host
	 * really does force login.
	 */
	@Test public void aSignedInUserGoesHomeEvenWhereLoginIsForced() throws Exception {
		PLUtil.setVirtualHost("host02.staging.example");
		PLUtil.setMyAccountID(101);
		SplashScreen splash = Screens.start(SplashScreen.class);
		assertEquals(HomeScreen.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertTrue(PLUtil.isLoginForced());
	}

	/**
	 * The query carries a "vh:" prefix and surrounding spaces. The chooser is expected to trim
	 * them and offer the host itself as the first result.
	 */
	@Test public void theVhEntryNamesTheDistrictsHost() throws Exception {
		PLUtil.deleteSetting("virtual_host");
		ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		((TextView) chooser.findViewById(R.id.district_query)).setText(" vh:host02.staging.example ");
		click(chooser.getWindow().getDecorView(), chooser.getString(R.string.search));
		final ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// The search finishes asynchronously, and the adapter is set only once results arrive.
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals("host02.staging.example", list.getAdapter().getItem(0));

		// Choosing the row stores the host and the district's name, then moves on to Login.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(Login.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertEquals("host02.staging.example", PLUtil.getVirtualHost());
		assertEquals("Birch Lake School District", PLUtil.getOrgName());
	}

	/**
	 * With both the GPS and network providers disabled, asking for nearby districts must end in
	 * the location-unavailable dialog rather than a search.
	 */
	@Test public void noLocationProviderIsSaid() throws Exception {
		LocationManager lm = (LocationManager) PLApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		final ChooseDistrict chooser = Screens.start(ChooseDistrict.class);
		click(chooser.getWindow().getDecorView(), chooser.getString(R.string.Near_my_location));
		Screens.waitFor(() -> dialogShows(chooser.getString(R.string.Location_unavailable)));
	}

	/**
	 * The cases run in order on one screen: an empty password, a wrong password, a host that
	 * answers but not as a district, and finally no network.
	 */
	@Test public void loginErrorsGetTheirMessages() throws Exception {
		Login login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("hideBack", true));
		tryLogin(login, "parent1", "", R.string.Please_enter_username_and_password);
		tryLogin(login, "parent1", "wrong", R.string.invalid_login_info);
		// A server that answers, but not as the district's (404)
		PLUtil.setVirtualHost("api.service.example");
		tryLogin(login, "parent1", "parent-pass", R.string.error_logging_in);
		// No server at all, and no network
		PLUtil.setVirtualHost("nowhere.example");
		// Every network the connectivity service reports is marked disconnected, so the login can
		// only fail with the network-required message.
		for (NetworkInfo network : ((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		tryLogin(login, "parent1", "parent-pass", R.string.network_required);
		// An ID of 0 means no account is stored, so none of the failed attempts signed anyone in.
		assertEquals(0, PLUtil.getMyAccountID());
	}

	private static void tryLogin(final Login login, String username, String password, final int message) throws Exception {
		login.usernameField.setText(username);
		login.passwordField.setText(password);
		login.findViewById(com.belririx.pt.R.id.loginButton).performClick();
		Screens.waitFor(() -> dialogShows(login.getString(message)));
		// The dialog is dismissed so that the next attempt's dialogShows cannot be satisfied by
		// this one.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** Whether the last dialog shows this text. */
	public static boolean dialogShows(String text) {
		// True only when the latest dialog exists, is still showing, and holds a visible TextView
		// whose whole text equals this one.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
	}

	/** Taps the shown view with this text. */
	public static void click(View root, String text) {
		// find returns null for a missing text, so a missing text ends here in a
		// NullPointerException rather than an assertion failure.
		find(root, text).performClick();
	}

	/**
	 * A depth-first search in child order. It returns the first visible TextView whose full text
	 * equals text, and skips the whole subtree under an invisible or gone view.
	 */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
