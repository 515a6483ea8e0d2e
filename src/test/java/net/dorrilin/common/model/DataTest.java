/*
 * Tests of the Data database helper: opening it creates every model's table, and
 * resetDatabaseOnUpgrade deletes the database file and carries the old preferences over on only
 * its first call per build.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.dorrilin.common.AppTestCase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.junit.Test;

public class DataTest extends AppTestCase {

	@Test public void createsEveryTable() {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists the tables actually present in the open database.
		Cursor c = Data.selectFromDB("SELECT name FROM sqlite_master WHERE type = 'table'", db);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		// Releases the helper taken at the start, keeping OpenHelperManager's use count balanced.
		OpenHelperManager.releaseHelper();

		for (String table : new String[] {"Account", "DirectoryAccount", "DeliveryAddress", "Organization",
				"Relationship", "AlertTrigger", "FeedEntry", "CalendarEvent", "Directory", "DistrictResource",
				"Feed", "Calendar", "CustomLink", "InboxMessage", "MediaSource", "ExternalApp", "StreamItem",
				"RecipientGroup", "SentBatch", "Message"})
			assertTrue(table, tables.contains(table));
	}

	@Test public void resetsOncePerBuild() throws Exception {
		Context context = PLApplication.getContext();
		File file = context.getDatabasePath("database.db");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The old host is written to the app_settings preferences file; after the reset
		// getVirtualHost must return it.
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("virtual_host", "old.example").commit();

		Data.resetDatabaseOnUpgrade();
		assertFalse(file.exists());
		assertEquals("old settings are copied", "old.example", PLUtil.getVirtualHost());

		// The recreated file survives the second call, showing that the first call recorded this
		// build as already reset.
		file.createNewFile();
		Data.resetDatabaseOnUpgrade();
		assertTrue("only once per build", file.exists());
	}
}
