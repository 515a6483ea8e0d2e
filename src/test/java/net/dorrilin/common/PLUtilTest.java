/*
 * Tests of PLUtil's settings store, per-resource staleness tracking, session state and checked
 * list casts, each driving PLUtil's static calls and asserting on what comes back. All tests share
 * PLUtil's static state, so each relies on starting with no session, no settings it did not add
 * and no recorded fetch times.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;

public class PLUtilTest extends AppTestCase {

	@Test public void settingsKeepTheirTypes() {
		// A list setting comes back equal to what was stored, and the typed getSetting form
		// returns the boolean itself rather than the default.
		PLUtil.addSetting("inbox_following", Arrays.asList(3, 1, 2));
		PLUtil.addSetting("viewMessages", true);
		assertEquals(Arrays.asList(3, 1, 2), PLUtil.getSetting("inbox_following"));
		assertTrue(PLUtil.getSetting("viewMessages", false));
		PLUtil.deleteSetting("viewMessages");
		assertFalse(PLUtil.checkForSetting("viewMessages"));
	}

	@Test public void staleness() {
		// A resource and qualifier with no recorded update time counts as stale.
		assertTrue("never fetched", PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 7));
		PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, 7);
		assertFalse(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 7));
		// Recording a time for qualifier 7 leaves qualifier 8 stale, so each qualifier keeps its
		// own time.
		assertTrue("qualifiers make their own key", PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 8));

		int minutes = (Integer) PLUtil.getResourceInfo(PLUtil.Resource.DIRECTORY, PLUtil.ResourceSetting.STALE_MINUTES);
		// The two checks sit one minute inside and one minute past the STALE_MINUTES threshold, so
		// the cut-off must lie between them.
		assertFalse(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, DateTime.now().minusMinutes(minutes - 1)));
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, DateTime.now().minusMinutes(minutes + 1)));

		PLUtil.addSetting("overriddenStaleThreshold", 30);
		// With the override at 30, an update 31 seconds old is already stale, so the override is
		// read as seconds.
		assertTrue("override counts seconds", PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, DateTime.now().minusSeconds(31)));

		PLUtil.clearUpdatedTime(PLUtil.Resource.DIRECTORY, 7);
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 7));
	}

	@Test public void loginStateFollowsTheSession() throws Exception {
		assertFalse(PLUtil.isLoggedIn());
		assertEquals("YOUR_DEFAULT_AUTH_TOKEN", PLUtil.getAuthToken());
		PLUtil.setMyAccountID(101);
		PLUtil.addPermissionsFromJson(new org.json.JSONObject("{\"permissions\":{\"viewMessages\":true}}"));
		assertTrue(PLUtil.isLoggedIn());
		assertTrue(PLUtil.getSetting("viewMessages", false));
	}

	@Test public void aListCastTakesSubtypesOfTheClassOnly() {
		assertEquals(Arrays.asList(1, 2), PLUtil.typeSafeCast(Arrays.asList(1, 2), Number.class, PLUtil.TypeCheck.ALL));
		try {
			PLUtil.typeSafeCast(Arrays.asList(1, "2"), Number.class, PLUtil.TypeCheck.ALL);
			fail();
		} catch (ClassCastException expected) {
		}
	}
}
