package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test public void createsEveryTable() {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		Set<String> tables = new HashSet<String>();
		Cursor c = Data.selectFromDB("SELECT name FROM sqlite_master WHERE type = 'table'", db);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		OpenHelperManager.releaseHelper();

		for (String table : new String[] {"Account", "DirectoryAccount", "DeliveryAddress", "Organization",
				"Relationship", "AlertTrigger", "FeedEntry", "CalendarEvent", "Directory", "DistrictResource",
				"Feed", "Calendar", "CustomLink", "InboxMessage", "MediaSource", "ExternalApp", "StreamItem",
				"RecipientGroup", "SentBatch", "Message"})
			assertTrue(table, tables.contains(table));
	}

	@Test public void resetsOncePerBuild() throws Exception {
		Context context = PLApplication.getContext();
		Data db = OpenHelperManager.getHelper(context, Data.class);
		db.getOrganizations().createOrUpdate(new Organization(new org.json.JSONObject("{\"organizationID\":5,\"name\":\"Oak\"}")));
		OpenHelperManager.releaseHelper();
		context.getSharedPreferences("app_settings", 0).edit().putString("virtual_host", "old.example").commit();

		Data.resetDatabaseOnUpgrade();
		assertFalse(context.getDatabasePath("database.db").exists());
		assertEquals("old.example", PLUtil.getVirtualHost());

		db = OpenHelperManager.getHelper(context, Data.class);
		db.getOrganizations().createOrUpdate(new Organization(new org.json.JSONObject("{\"organizationID\":5,\"name\":\"Oak\"}")));
		OpenHelperManager.releaseHelper();
		Data.resetDatabaseOnUpgrade();
		assertTrue(context.getDatabasePath("database.db").exists());
	}
}
