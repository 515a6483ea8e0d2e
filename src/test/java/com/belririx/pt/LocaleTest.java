/*
 * Checks that a change of system locale wipes the data tied to the locale. The test creates the
 * database, a home_screen.json file and an update time for the home screen, and starts recording
 * PL_LOCALE_UPDATED broadcasts. It then sends ACTION_LOCALE_CHANGED and idles the main looper so
 * that the receivers run.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.dorrilin.common.AppTestCase;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Local data that follows the system locale and the app's build. */
public class LocaleTest extends AppTestCase {

	@Test public void aLocaleChangeWipesTheLocaleBoundData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Data.selectFromDB("SELECT _id FROM Organization").close();
		app.openFileOutput("home_screen.json", Context.MODE_PRIVATE).close();
		PLUtil.setUpdatedTime(Resource.HOME_SCREEN);
		List<String> updated = SettingsTest.broadcasts("PL_LOCALE_UPDATED");
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocaleUpdateService.class.getName(), started.getComponent().getClassName());
		// Robolectric records a started service without running it, so the service is built here
		// and its onHandleIntent is called directly; the looper is then idled again so its
		// broadcast is delivered.
		Robolectric.buildService(LocaleUpdateService.class, started).create().get().onHandleIntent(started);
		ShadowLooper.idleMainLooper();

		assertFalse(app.getDatabasePath("database.db").exists());
		assertFalse(app.getFileStreamPath("home_screen.json").exists());
		assertTrue(PLUtil.isResourceStale(Resource.HOME_SCREEN));
		assertEquals("[PL_LOCALE_UPDATED]", updated.toString());
	}
}
