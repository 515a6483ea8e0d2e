package net.dorrilin.common;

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
}
