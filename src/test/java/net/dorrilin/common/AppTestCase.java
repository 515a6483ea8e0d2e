/*
 * Writes new values straight into private static fields by reflection, so each field name here
 * must match its class's own. A renamed field makes getDeclaredField throw NoSuchFieldException
 * before every test.
 */
package net.dorrilin.common;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

import net.dorrilin.common.model.Data;

import org.holoeverywhere.LayoutInflater;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives each test a new Application, while static fields live on: the database
 * helper, the broadcast manager and PLUtil's preferences would stay bound to the first test's
 * app. Before each test they are bound to this test's app, as in a freshly started process; after
 * it, the screens it opened close.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * OpenHelperManager's helper and count, and LocalBroadcastManager's instance, are cleared
	 * before getHelper and getInstance run below. Done the other way round, those calls would hand
	 * back the objects bound to an earlier test's application.
	 */
	@Before public void bindStaticsToThisApp() throws Exception {
		// One context is read here and used for every binding, so all of the statics point at the
		// same application.
		Context context = PLApplication.getContext();
		set(OpenHelperManager.class, "helper", null);
		set(OpenHelperManager.class, "instanceCount", 0);
		set(LocalBroadcastManager.class, "mInstance", null);
		set(PLUtil.class, "pump", LayoutInflater.from(context));
		set(PLUtil.class, "commonSettings", context.getSharedPreferences("common", Context.MODE_PRIVATE));
		set(PLUtil.class, "loadingFlags", context.getSharedPreferences("loadingFlags", Context.MODE_PRIVATE));
		set(PLUtil.class, "updatedTimes", context.getSharedPreferences("updatedTimes", Context.MODE_PRIVATE));
		set(PLUtil.class, "db", OpenHelperManager.getHelper(context, Data.class));
		set(PLUtil.class, "lbm", LocalBroadcastManager.getInstance(context));
		set(com.belririx.pt.PLUtil.class, "db", OpenHelperManager.getHelper(context, Data.class));
		set(com.belririx.pt.PLUtil.class, "Pump", null);
		set(com.belririx.pt.PLUtil.class, "Settings", null);
	}

	/** The test's screens close, as they do when the process ends. */
	@After public void closeScreens() {
		// Screens.closeAll runs even when the test fails, so no screen or its receivers carry over
		// into the next test.
		Screens.closeAll();
	}

	/**
	 * The null target works only for static fields. setAccessible lets the call write private
	 * fields.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
