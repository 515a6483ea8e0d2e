/*
 * Calls Api methods directly and asserts on the returned JSON or values, logging in first where a
 * test needs it. After logIn, calls without credentials act as that parent, as the second UserGet
 * in the first test shows. anExpiredSessionLogsOut instead sets a refused token itself.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.PLApplication;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Both Api classes against the district's server stand-in. */
public class ApiTest extends ServerTestCase {

	@Test public void loginGivesAccountAndTokenOrThrows() throws Exception {
		JSONObject user = logIn("parent1", "parent-pass");
		assertEquals(101, user.getInt("accountID"));
		assertTrue(user.getBoolean("canLoginToCommunityApp"));
		assertEquals(101, Api.UserGet().getInt("accountID"));
		// With a wrong password the two-argument UserGet must throw InvalidCredentialsException
		// rather than return null.
		try {
			Api.UserGet("parent1", "wrong");
			fail("a wrong password is refused");
		} catch (InvalidCredentialsException expected) {
		}
	}

	@Test public void districtSearchByNameAndLocation() {
		JSONArray byName = Api.SearchForSchools("cedar");
		assertEquals("host01.staging.example", byName.optJSONObject(0).optString("virtualHost"));
		assertEquals(0, Api.SearchForSchools("no such place").length());
		// A vh: prefix returns that virtual host directly instead of matching district names.
		assertEquals("typed.example", Api.SearchForSchools("vh:typed.example").optJSONObject(0).optString("virtualHost"));

		Location near = new Location("network");
		// Coordinates near the district find it, while latitude 10 finds none.
		near.setLatitude(44.98);
		near.setLongitude(-93.26);
		assertEquals("Cedar Valley School District", Api.SearchForSchools(near).optJSONObject(0).optString("name"));
		near.setLatitude(10);
		assertEquals(0, Api.SearchForSchools(near).length());
	}

	@Test public void aDeletedMessageLeavesTheInbox() throws Exception {
		logIn("parent1", "parent-pass");
		// The follow setting is fixed before listing so that message 63 is in the inbox at the
		// start.
		PLUtil.addSetting("inbox_following", "1,2");
		assertTrue(ids(Api.InboxMessagesGet()).contains(63));
		Api.InboxMessageDelete(63);
		assertFalse(ids(Api.InboxMessagesGet()).contains(63));
	}

	@Test public void deletingAnAddressIsAnsweredNoContent() throws Exception {
		logIn("parent1", "parent-pass");
		// true means the delete was answered with no content, and the account afterwards lists two
		// delivery addresses.
		assertTrue(Api.accountDeliveryAddressDelete(101, 2));
		assertEquals(2, Api.AccountGet(101).getJSONArray("deliveryAddresses").length());
	}

	@Test public void anExpiredSessionLogsOut() {
		// A one-element array lets the anonymous receiver set the flag.
		final boolean[] loggedOut = {false};
		LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				loggedOut[0] = true;
			}
		}, new IntentFilter("BROADCAST_LOG_OUT"));

		// This test does not log in; the token is set directly to one the server refuses.
		PLUtil.setAuthToken("expired-token");
		// A refused session yields null rather than an exception, and a logout is broadcast
		// locally.
		assertEquals(null, Api.UserGet());
		// The broadcast is delivered through the main looper, so the looper must run before the
		// flag is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(loggedOut[0]);
	}

	private static java.util.List<Integer> ids(JSONArray messages) {
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (int i = 0; i < messages.length(); i++)
			ids.add(messages.optJSONObject(i).optInt("messageID"));
		return ids;
	}
}
