/*
 * Tests drive the directory screen, its recents screen and the organization chooser against the
 * test server. Each screen starts from a directoryInfo setting that maps a directory id to its
 * info. setUp loads organization info, optionally logs in, then stores directoryInfo, so it must
 * run before directory() opens a screen. A test may overwrite the setting after setUp to force a
 * shape. Results are read through the list's rows, the next started intent and the dialog's text.
 * Asynchronous loads are awaited with Screens.waitFor, which polls a condition.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.dorrilin.common.OrganizationInfoTest.dialog;
import static net.dorrilin.common.OrganizationInfoTest.rows;
import static net.dorrilin.common.OrganizationInfoTest.tap;
import static net.dorrilin.common.OrganizationInfoTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.OrganizationAccountInfo;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

/** The directory, its recents and the organization chooser. */
public class DirectoryTest extends ServerTestCase {

	/** The district as its chooser and the home screen store it, and the user's session. */
	private static void setUp(String login, String password) throws Exception {
		// The anonymous organization info is processed before any login, so the tests that pass a
		// null login still have organizations to list.
		Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
		// A null login skips logIn, so the recents and error tests run without a session.
		if (login != null)
			logIn(login, password);
		// The home screen info is fetched after logIn, so that request runs with whatever session
		// logIn set up.
		PLUtil.addSetting("directoryInfo", Api.HomeScreenInfoGet().optString("directoryInfo"));
	}

	/** The home screen's DIRECTORY button. */
	private static Directory directory(int id) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Directory.class);
		// extraID selects the entry of the directoryInfo setting with this key; the first test
		// keys its setting by 1 to match directory(1).
		return Screens.start(i.putExtra("title", "Directory").putExtra("extraID", id));
	}

	private static void waitForRows(final PLListActivity a, final String row) throws Exception {
		// Rows are compared as whole strings, so a header such as SCHOOLS must match its full
		// text.
		Screens.waitFor(() -> rows(a).contains(row));
	}

	@Test public void aOneOrganizationDirectoryGoesStraightToIt() throws Exception {
		// With hasMultipleOrgs false and type ORG the list is skipped. The screen starts
		// OrganizationInfo with orgID 2 from the setting and directoryID 1 from the extra, then
		// finishes itself.
		PLUtil.addSetting("directoryInfo", "{\"1\":{\"hasMultipleOrgs\":false,\"type\":\"ORG\",\"orgID\":2}}");
		Activity d = directory(1);
		Intent next = Screens.nextStarted();
		assertEquals(OrganizationInfo.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("orgID", 0));
		assertEquals(1, next.getIntExtra("directoryID", 0));
		assertTrue(d.isFinishing());

		// The same single organization with type STAFF opens OrganizationAccountList instead,
		// still passing orgID 3 from the setting.
		PLUtil.addSetting("directoryInfo", "{\"1\":{\"hasMultipleOrgs\":false,\"type\":\"STAFF\",\"orgID\":3}}");
		directory(1);
		next = Screens.nextStarted();
		assertEquals(OrganizationAccountList.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("orgID", 0));
	}

	@Test public void organizationsAreGroupedMineFirstUnderTheirStatus() throws Exception {
		// For this parent the district sits inside MY SCHOOLS with the high school, and the other
		// schools follow under SCHOOLS; the first row pairs an organization with its status text.
		setUp("parent1", "parent-pass");
		Directory d = directory(1);
		waitForRows(d, "SCHOOLS");
		assertEquals("[Cedar Valley High School|Late Start, MY SCHOOLS, Cedar Valley School District, Cedar Valley High School, "
				+ "SCHOOLS, Ridgeview Middle School, Maple Elementary School]", rows(d).toString());

		// After setUp for a student, the district moves out of MY SCHOOLS into its own DISTRICT
		// section, so the grouping depends on the logged-in user's organizations.
		setUp("student1", "student-pass");
		d = directory(1);
		waitForRows(d, "SCHOOLS");
		assertEquals("[Cedar Valley High School|Late Start, MY SCHOOLS, Cedar Valley High School, DISTRICT, Cedar Valley School District, "
				+ "SCHOOLS, Ridgeview Middle School, Maple Elementary School]", rows(d).toString());

		tap(d, "Cedar Valley School District");
		Intent next = Screens.nextStarted();
		assertEquals(OrganizationInfo.class.getName(), next.getComponent().getClassName());
		// The tapped organization travels as a serializable Organization extra, not an id, and
		// directoryID carries the directory the tap came from.
		assertEquals(1, ((Organization) next.getSerializableExtra("org")).getId().intValue());
		assertEquals(1, next.getIntExtra("directoryID", 0));
	}

	@Test public void searchFindsOrganizationsHereAndStaffOnTheServer() throws Exception {
		setUp("staff1", "staff-pass");
		final Directory d = directory(1);
		waitForRows(d, "SCHOOLS");

		// A one-letter query lists nothing, and the empty view asks for at least 2 characters; the
		// row count is checked only after that text appears.
		d.searchView.setQuery("r", false);
		Screens.waitFor(() -> ((TextView) d.findViewById(android.R.id.empty)).getText().toString().startsWith("Please enter at least 2"));
		assertEquals(0, rows(d).size());

		// Without the district's leave, only organizations are found
		PLUtil.addSetting("viewStaffDirectory", false);
		// With viewStaffDirectory false, a two-letter query gives only the two organizations whose
		// names match, with no staff header.
		d.searchView.setQuery("ce", false);
		Screens.waitFor(() -> rows(d).toString().equals("[Cedar Valley School District, Cedar Valley High School]"));

		PLUtil.addSetting("viewStaffDirectory", true);
		// With the setting true, the query also brings back staff, under a Teachers header, each
		// row showing name, title and school.
		d.searchView.setQuery("lee", false);
		Screens.waitFor(() -> rows(d).toString().equals("[Teachers, Lee, Morgan|Science Teacher (Cedar Valley High School)]"));
		tap(d, "Lee, Morgan|Science Teacher (Cedar Valley High School)");
		Intent next = Screens.nextStarted();
		assertEquals(AccountInfo.class.getName(), next.getComponent().getClassName());
		// Tapping a staff row opens AccountInfo with accountID 103 and inDirectory set to true.
		assertEquals(103, next.getIntExtra("accountID", 0));
		assertTrue(next.getBooleanExtra("inDirectory", false));
	}

	@Test public void aDirectoryThatCannotLoadSaysSo() throws Exception {
		setUp(null, null);
		// Directory 9 has hasMultipleOrgs true, so the screen asks for a list, and this test
		// expects that request to fail.
		PLUtil.addSetting("directoryInfo", "{\"9\":{\"hasMultipleOrgs\":true}}");
		directory(9);
		// The failure arrives after the screen starts, so the wait runs until some dialog text
		// exists before the text is compared.
		Screens.waitFor(() -> dialog().length() > 0);
		assertEquals("Error|Unable to retrieve directory information.|OK", dialog());
	}

	@Test public void recentOrganizationsAndStaff() throws Exception {
		setUp(null, null);
		// The recents screen is given stored organizations first; with nothing recent it shows the
		// empty text and no rows.
		Data db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Data.class);
		Organization.fetchAllFromServer(db); // as the directory stores them
		DirectoryRecents r = Screens.start(DirectoryRecents.class);
		assertEquals("No recent activity.", text(r.findViewById(android.R.id.empty)));
		assertEquals(0, rows(r).size());

		Directory d = directory(1);
		waitForRows(d, "SCHOOLS");
		// Both taps in the directory are recorded as recent; the recents list later shows the
		// later tap first.
		tap(d, "Cedar Valley School District");
		tap(d, "Ridgeview Middle School");
		// A staff recent holds only an id, so a DirectoryAccount with the same id 103 is stored
		// for the recents row to show its name, title and school.
		PLUtil.updateRecent("directory_recent_staff", 103);
		db.getDirectoryAccounts().create(new DirectoryAccount(103, "Morgan", "Lee", "Science Teacher", "Cedar Valley High School", null));
		r = Screens.start(DirectoryRecents.class);
		// Schools and Staff headers each group their recents, and the newest organization comes
		// first.
		assertEquals("[Schools, Ridgeview Middle School, Cedar Valley School District, Staff, Lee, Morgan|Science Teacher (Cedar Valley High School)]",
				rows(r).toString());
		tap(r, "Ridgeview Middle School");
		// A recent organization opens with the Organization itself as its extra, here id 3.
		assertEquals(3, ((Organization) Screens.nextStarted().getSerializableExtra("org")).getId().intValue());
		tap(r, "Lee, Morgan|Science Teacher (Cedar Valley High School)");
		Intent next = Screens.nextStarted();
		// A recent staff member opens OrganizationAccountInfo rather than AccountInfo, with the id
		// under id and the name as first name then last name.
		assertEquals(OrganizationAccountInfo.class.getName(), next.getComponent().getClassName());
		assertEquals(103, next.getIntExtra("id", 0));
		assertEquals("Morgan Lee", next.getStringExtra("name"));
	}

	@Test public void theOrgChooserReturnsThePickedOrganization() throws Exception {
		setUp("parent1", "parent-pass");
		// With FILTER_ORGS_BY_SETTING set to my_orgs, only this parent's two organizations are
		// listed, each under a type header.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrgChooser.class).putExtra(OrgChooser.FILTER_ORGS_BY_SETTING, "my_orgs");
		final OrgChooser c = Screens.start(i);
		Screens.waitFor(() -> c.getListAdapter() != null);
		assertEquals("[DISTRICT, Cedar Valley School District, HIGH SCHOOLS, Cedar Valley High School]", rows(c).toString());
		// onQueryTextChange filters the loaded list by name and keeps the header of each group
		// that still has a row.
		c.onQueryTextChange("high");
		Screens.waitFor(() -> rows(c).toString().equals("[HIGH SCHOOLS, Cedar Valley High School]"));
		tap(c, "Cedar Valley High School");
		// Picking finishes the chooser with RESULT_OK and the chosen organization's id in orgID.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(2, shadowOf(c).getResultIntent().getIntExtra("orgID", 0));

		// Searching, then closing the search, before the organizations are read.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		// Because the executor does nothing, the chooser's background load never runs, so the
		// query and the search collapse act on a screen with no list; both must return true
		// without throwing.
		OrgChooser early = Screens.start(OrgChooser.class);
		assertTrue(early.onQueryTextChange("high") && early.onMenuItemActionCollapse(BusinessesTest.item(early, R.id.menu_search)));
		// Restoring the default executor lets the next chooser load again.
		ShadowPausedAsyncTask.overrideExecutor(null);

		// Without the filter every organization is listed, and a chooser left without a pick
		// reports RESULT_CANCELED.
		final OrgChooser all = Screens.start(OrgChooser.class);
		Screens.waitFor(() -> all.getListAdapter() != null);
		assertTrue(rows(all).contains("Maple Elementary School"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(all).getResultCode());
	}
}
