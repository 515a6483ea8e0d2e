/*
 * Base class for tests against DistrictServer: the server starts once per test class, its data is
 * reset before each test and the app's virtual host is set to its district. logIn signs in through
 * Api and stores token, account ID, permissions and the user's organization IDs in PLUtil.
 */
package net.dorrilin.common;

import com.belririx.pt.Api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.DistrictServer;

/** A test on the district's server stand-in, started from its seed data, with its district chosen. */
public abstract class ServerTestCase extends AppTestCase {

	@BeforeClass public static void startServer() throws Exception {
		DistrictServer.start();
	}

	@Before public void chooseDistrict() throws Exception {
		DistrictServer.reset();
		PLUtil.setVirtualHost("host01.staging.example");
	}

	/** Signs in, keeping the session as LoginBase does: token, account, permissions, the user's organizations. */
	public static JSONObject logIn(String login, String password) throws Exception {
		JSONObject user = Api.UserGet(login, password);
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
		PLUtil.addPermissionsFromJson(user);
		List<Integer> orgs = new ArrayList<Integer>();
		JSONArray ids = user.getJSONArray("organizationIDs");
		// The JSONArray is copied into a List of Integer so the my_orgs setting holds plain
		// integers.
		for (int i = 0; i < ids.length(); i++)
			orgs.add(ids.getInt(i));
		PLUtil.addSetting("my_orgs", orgs);
		return user;
	}
}
