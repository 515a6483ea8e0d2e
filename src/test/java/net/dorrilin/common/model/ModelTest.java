/*
 * Round-trip tests of the model classes: each builds a model from server-shaped JSON, saves it
 * through the matching Dao of the Data helper and reads it back to check parsed fields, relations
 * and update rules. open and close take and release the shared helper around every test, so db is
 * valid only while a test runs and OpenHelperManager's count stays balanced.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import net.dorrilin.common.AppTestCase;
import net.dorrilin.common.PLApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server JSON parsed by each model, and the rows that come back through its Dao. */
public class ModelTest extends AppTestCase {
	private Data db;

	@Before public void open() {
		db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	}

	@After public void close() {
		OpenHelperManager.releaseHelper();
	}

	private static JSONObject json(String s) throws Exception {
		// Swaps single quotes for double so JSON can be written inside Java strings without
		// escapes, e.g. {'a':1} becomes {"a":1}; a value therefore cannot contain an apostrophe.
		return new JSONObject(s.replace('\'', '"'));
	}

	@Test public void organizationsParseAndSortByType() throws Exception {
		db.getOrganizations().createOrUpdate(new Organization(json("{'organizationID':2,'name':'Valley High','type':'HIGH',"
				+ "'addressLine1':'1 Main St','city':'Cedar','state':'CA','postCode':'90000','phoneNumber':'555-0100',"
				+ "'latitude':37.5,'longitude':-122.1,'statusName':'Closed','statusStartTime':'2026-12-16 07:00:00'}")));
		// The district is saved after the high school, so the order asserted below cannot come
		// from insertion order alone.
		db.getOrganizations().createOrUpdate(new Organization(json("{'organizationID':1,'name':'Cedar Valley SD','type':'DISTRICT'}")));

		Organization high = db.getOrganizations().queryForId(2);
		assertEquals("Valley High", high.getName());
		assertEquals("555-0100", high.getPhone());
		// Latitude is a double, so it is compared within 1e-9.
		assertEquals(37.5, high.getLocation().getLatitude(), 1e-9);
		assertTrue(high.getAddress(false).contains("1 Main St"));
		assertTrue(high.getFilterString().contains("Valley High"));

		// getSortedOrgList returns a mixed list with a String header before each type's
		// organizations: here [header, Cedar Valley SD, header, Valley High], the DISTRICT group
		// ahead of HIGH.
		List rows = Organization.getSortedOrgList(db.getOrganizations().queryBuilder().prepare());
		assertEquals(Lists.newArrayList("Cedar Valley SD", "Valley High"),
				Lists.newArrayList(((Organization) rows.get(1)).getName(), ((Organization) rows.get(3)).getName()));
		assertTrue("a header before each type", rows.get(0) instanceof String && rows.get(2) instanceof String);
	}

	@Test public void accountKeepsAddressesAndRelatives() throws Exception {
		// saveAccount stores the account together with its delivery addresses and relationships
		// from the nested arrays; both addresses are kept though they share order 1.
		Account.saveAccount(json("{'accountID':101,'name':'Pat Parent','canViewClasses':true,"
				+ "'cafeteriaInfo':[{'balance':'12.50','orgID':2}],"
				+ "'deliveryAddresses':[{'deliveryAddressID':1,'type':'PHONE','phoneNumber':'555-0101','order':1},"
				+ "{'deliveryAddressID':2,'type':'EMAIL','emailAddress':'pat@example.org','order':1}],"
				+ "'relationships':[{'type':'STUDENT','relativeAccountID':102,'relativeName':'Sam','viewable':true}]}"));
		Account account = db.getAccounts().queryForId(101);
		assertEquals("Pat Parent", account.getName());
		assertTrue(account.canViewClasses());
		assertEquals("12.50", account.getCafeteriaInfoList().get(0).get("balance"));
		assertEquals(2, account.getDeliveryAddresses().size());
		Relationship relative = account.getRelationships().iterator().next();
		assertEquals(102, relative.getRelativeAccountID());
		assertTrue(relative.isViewable());

		// Saving again with an empty deliveryAddresses array leaves no addresses, so a save
		// replaces the account's address rows rather than merging them.
		Account.saveAccount(json("{'accountID':101,'name':'Pat Parent','deliveryAddresses':[]}"));
		assertEquals("a new save replaces the addresses", 0, db.getAccounts().queryForId(101).getDeliveryAddresses().size());
	}

	@Test public void sourcesParseAndRoundTrip() throws Exception {
		// The organization is saved first so the feed's organizationID 3 resolves to it when read
		// back, giving the name Middle.
		Organization org = new Organization(json("{'organizationID':3,'name':'Middle'}"));
		db.getOrganizations().createOrUpdate(org);

		db.getFeeds().createOrUpdate(Feed.fromJSON(json("{'feedID':11,'name':'News','type':'RSS','mashID':1,'organizationID':3}")));
		Feed feed = db.getFeeds().queryForId(11);
		assertEquals(1, feed.getMashID());
		assertEquals("Middle", feed.getOrganization().getName());

		// Cal.insertOrUpdate takes the JSON and the Dao and writes the row itself; the second call
		// with the same calendarID updates the name and keeps the colour given on first insert.
		Cal cal = Cal.insertOrUpdate(json("{'calendarID':21,'name':'Events','type':'NATIVE','category':'DEFAULT','organizationID':3}"), db.getCalendars());
		int color = cal.getColor();
		Cal.insertOrUpdate(json("{'calendarID':21,'name':'All events','type':'NATIVE','category':'DEFAULT','organizationID':3}"), db.getCalendars());
		Cal stored = db.getCalendars().queryForId(21);
		assertEquals("All events", stored.getName());
		assertEquals("an update keeps the colour", color, stored.getColor());

		// MediaSource.fromJSON takes the Organization object along with the JSON.
		db.getMediaSources().createOrUpdate(MediaSource.fromJSON(json("{'sourceID':31,'name':'Photos','type':'FLICKR','organizationID':3}"), org));
		assertEquals("FLICKR", db.getMediaSources().queryForId(31).getType());

		// Links carry their organization under orgID rather than organizationID.
		db.getLinks().createOrUpdate(new Link(json("{'customLinkID':41,'name':'Scores','orgID':3,'url':'http://x/s','type':'SPORTSCORE'}")));
		assertEquals("Scores", db.getLinks().queryForId(41).getName());

		// A district resource is keyed by customLinkID, the same key a Link uses, and takes its
		// organization as an argument.
		db.getResources().createOrUpdate(DistrictResource.fromJSON(json("{'customLinkID':51,'name':'Handbook','url':'/static/docs/handbook.pdf','icon':'PDF'}"), org));
		assertEquals("Handbook", db.getResources().queryForId(51).getName());

		// orgGroups lists organization IDs, the organizations object is keyed by the ID as a
		// string ('3'), and roleIDs is a string; getRoleGroups takes the int ID and returns the
		// groups as JSON objects.
		Directory directory = Directory.fromJSON(json("{'directoryID':7,'type':'ORG','orgGroups':[{'name':'Schools','organizationIDs':[3]}],"
				+ "'organizations':{'3':{'roleGroups':[{'name':'Teachers','roleIDs':'3'}],'vips':[]}}}"));
		db.getDirectories().createOrUpdate(directory);
		Directory back = db.getDirectories().queryForId(7);
		assertEquals("Teachers", back.getRoleGroups(3).get(0).optString("name"));
	}

	@Test public void aStreamEntryOfAnUnknownGroupHasNoType() throws Exception {
		// fromJson takes the entry plus a lookup object keyed by group and then key; the polls
		// group is not one it knows, so the item gets no type.
		StreamItem poll = StreamItem.fromJson(json("{'group':'polls','key':'5','time':'2026-12-16 07:00:00'}"), json("{'polls':{'5':{'organizationID':2}}}"));
		assertNull(poll.getType());
	}
}
