/*
 * Checks GCM registration and push handling without a real device connection. push() hands an
 * intent to GCMBroadcastReceiver, which starts a service. runStartedService() then builds
 * GCMIntentService and calls its protected onHandleIntent by reflection, so the work finishes on
 * the test thread. Results are read from the posted notifications, where opens() lists the screens
 * a notification would launch. They are also read from DistrictServer's static district object,
 * whose private fields standin() reads by reflection.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.DistrictServer;

/** Pushes through the GCM stand-in, and the device token on the server stand-in. */
public class PushTest extends ServerTestCase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the service the app last started, as the system would: GCMIntentService handling its intent. */
	static void runStartedService() throws Exception {
		// The next service the app started; GCMRegister and the receiver in push() each leave one.
		Intent intent = shadowOf(app()).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		// onHandleIntent is declared protected on GCMBaseIntentService, so it is looked up there
		// and made accessible before being invoked with the same intent.
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** A push from GCM, handed to the stand-in's GCMBroadcastReceiver. */
	private static void push(String... extras) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as name, value pairs, so the count must be even.
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		new GCMBroadcastReceiver().onReceive(app(), push);
		runStartedService();
	}

	/** State the server stand-in keeps: its field of this name. */
	@SuppressWarnings("unchecked")
	private static <T> T standin(String name) throws Exception {
		// The static field district holds the server's state; the requested field is then read
		// from that object's own class and cast unchecked to what the caller expects.
		Field field = DistrictServer.class.getDeclaredField("district");
		field.setAccessible(true);
		Object district = field.get(null);
		field = district.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(district);
	}

	/** The device tokens the server stand-in holds, with the account each belongs to. */
	static Map<String, Long> devices() throws Exception {
		return standin("devices");
	}

	/** The organizations whose notifications the server sends to this device. */
	static Set<Long> subscriptions() throws Exception {
		// Keyed by this device's registration id; null when the server holds nothing for it.
		return PushTest.<Map<String, Set<Long>>>standin("subscriptions").get(GCMRegistrar.getRegistrationId(app()));
	}

	/** The screens the notification with this id opens: its parent stack, then its target. */
	private static String opens(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		List<String> screens = new ArrayList<String>();
		// A missing notification gives "[]". Otherwise the intents saved in its PendingIntent, the
		// back stack and then the target, are each rendered by HomeScreenTest.opens.
		for (Intent i : n == null ? new Intent[0] : shadowOf(n.contentIntent).getSavedIntents())
			screens.add(HomeScreenTest.opens(i));
		return screens.toString();
	}

	@Test public void registrationAndReRegistration() throws Exception {
		PLUtil.GCMRegister();
		runStartedService();
		// Registering before login stores the token under account 0.
		String token = GCMRegistrar.getRegistrationId(app());
		assertEquals(Long.valueOf(0), devices().get(token));

		// A push for another account is dropped, and the token registered again for this user.
		logIn("parent1", "parent-pass");
		// The push names account 102 while the logged-in user's token ends up under 101, so
		// notification 100 is not posted and the token is registered again for this user.
		push("alertType", "NewMessage", "messageID", "63", "accountID", "102", "alertBody", "New message");
		assertEquals("[]", opens(100));
		assertEquals(Long.valueOf(101), devices().get(token));
	}

	@Test public void aNewMessageOrAnAlertOpensAboveTheInbox() throws Exception {
		logIn("parent1", "parent-pass");
		// Notification 100 opens HomeScreen, Inbox and then message 63. The push also stores that
		// message locally.
		push("alertType", "NewMessage", "messageID", "63", "accountID", "101", "alertBody", "New message");
		assertEquals("[HomeScreen {}, Inbox {}, MessageViewPager {fromNotification=true, id=63}]", opens(100));
		assertEquals(1, Data.selectFromDB("SELECT _id FROM InboxMessage WHERE _id = 63").getCount());

		push("alertType", "MissingAssignment", "accountID", "101", "alertBody", "Missing work");
		// An alert push uses notification id 302 and opens AlertList for its type above the inbox.
		assertEquals("[HomeScreen {}, Inbox {}, AlertList {alertType=MissingAssignment, fromNotification=true}]", opens(302));
	}

	@Test public void loggedOutAPushTypeTurnedOffInSettingsPostsNothing() throws Exception {
		// Nobody is logged in and both alert types are off, so neither notification 100 nor 200 is
		// posted. Message 61 is still stored.
		PLUtil.addSetting("newMessageAlert", false);
		PLUtil.addSetting("orgStatusChangeAlert", false);
		push("alertType", "NewMessage", "messageID", "61", "alertBody", "Snow day");
		push("alertType", "OrgStatusChange", "orgID", "2", "alertBody", "Late start");
		assertEquals("[][]", opens(100) + opens(200));
		assertEquals(1, Data.selectFromDB("SELECT _id FROM InboxMessage WHERE _id = 61").getCount());
	}

	@Test public void aStatusChangeOpensTheOrganizationOrItsDirectory() throws Exception {
		// orgID opens OrganizationInfo and loads all four organizations. A later push with
		// directoryID opens Directory under the same id 200.
		push("alertType", "OrgStatusChange", "orgID", "2", "alertBody", "Late start");
		assertEquals("[HomeScreen {}, OrganizationInfo {fromNotification=true, orgID=2}]", opens(200));
		assertEquals(4, Data.selectFromDB("SELECT _id FROM Organization").getCount());
		push("alertType", "OrgStatusChange", "directoryID", "1", "alertBody", "Late start");
		assertEquals("[HomeScreen {}, Directory {extraID=1, fromNotification=true}]", opens(200));
	}
}
