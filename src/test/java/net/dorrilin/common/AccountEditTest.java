/*
 * Tests AccountEdit and AccountEditDeliveryAddress as a logged-in parent. A receiver registered
 * before each test records the changeKey of every BROADCAST_ACCOUNT_CHANGED broadcast, and tests
 * wait on those keys to know an edit finished: 1 after an address change, 2 after a new picture, 3
 * after a removed one. edit() opens the screen for an account and waits for its loaded view; the
 * dialog helpers find the ListView inside the latest dialog or press its positive button. Results
 * are checked on both sides: Api calls read the server, while Account and the screen's db read the
 * local copy.
 */
package net.dorrilin.common;

import static net.dorrilin.common.OrganizationInfoTest.click;
import static net.dorrilin.common.OrganizationInfoTest.dialog;
import static net.dorrilin.common.OrganizationInfoTest.intent;
import static net.dorrilin.common.OrganizationInfoTest.next;
import static net.dorrilin.common.OrganizationInfoTest.rows;
import static net.dorrilin.common.OrganizationInfoTest.tap;
import static net.dorrilin.common.OrganizationInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Account;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing an account: picture, contact addresses, password. */
public class AccountEditTest extends ServerTestCase {
	/**
	 * Keys in order of arrival; JUnit builds a new test instance per test, so each test starts
	 * with an empty list.
	 */
	private final List<Integer> changeKeys = new ArrayList<Integer>();

	@Before public void listen() {
		PLUtil.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// A broadcast without a changeKey is recorded as 0.
				changeKeys.add(intent.getIntExtra("changeKey", 0));
			}
		}, "BROADCAST_ACCOUNT_CHANGED");
	}

	/** As AccountInfo's edit item opens it. */
	private static ActivityController<AccountEdit> edit(int id) throws Exception {
		final ActivityController<AccountEdit> c = Robolectric.buildActivity(AccountEdit.class, intent(AccountEdit.class).putExtra("accountID", id)).setup();
		// The screen counts as loaded once its view switcher shows child 1.
		Screens.waitFor(() -> c.get().viewSwitcher.getDisplayedChild() == 1);
		return c;
	}

	/** The items of the latest dialog's list. */
	private static List<String> items() {
		return rows(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	private static void choose(String item) {
		tap(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), item);
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		// Depth-first: returns the first ListView found, searching the matching child twice, once
		// to test and once to return.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (listIn(((ViewGroup) v).getChildAt(i)) != null)
				return listIn(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private static void press(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static byte[] picture() throws Exception {
		// The path is relative to the working directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/server/static/images/person.png"));
	}

	@Test public void aParentUploadsAChildsPictureFromTheGalleryThenRemovesIt() throws Exception {
		logIn("parent1", "parent-pass");
		// Account 102 is one the parent may edit but does not own, as the password test shows.
		final AccountEdit e = edit(102).get();
		e.findViewById(R.id.profileImage).performClick();
		assertEquals("Edit profile picture", dialog());
		assertEquals("[Select photo from gallery, Remove photo]", items().toString());
		choose("Select photo from gallery");
		Intent chooser = Screens.nextStarted();
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		final byte[] png = picture();
		// The content resolver serves the PNG for the picked Uri, as a gallery's provider would.
		shadowOf(e.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		Screens.waitFor(() -> changeKeys.contains(2));
		String url = Api.AccountGet(102).getString("profilePicUrl");
		// The server stores the upload under a name beginning profile-102-.
		assertTrue(url.startsWith("/static/uploads/profile-102-"));
		assertEquals(url, Account.getAccountIfRefreshNotNeeded(102).getProfilePicUrl());

		e.findViewById(R.id.profileImage).performClick();
		choose("Remove photo");
		Screens.waitFor(() -> changeKeys.contains(3));
		// Removing empties the picture URL on the server and in the local account alike.
		assertEquals("", Api.AccountGet(102).getString("profilePicUrl"));
		assertEquals("", Account.getAccountIfRefreshNotNeeded(102).getProfilePicUrl());
	}

	/** Reading the picked image runs out of memory at 1024 px: a smaller size is taken. */
	@Test public void aPictureTooLargeForMemoryIsTakenSmaller() throws Exception {
		logIn("parent1", "parent-pass");
		final AccountEdit e = edit(102).get();
		e.findViewById(R.id.profileImage).performClick();
		choose("Select photo from gallery");
		Intent chooser = Screens.nextStarted();
		Uri picked = Uri.parse("content://media/external/images/media/8");
		final byte[] png = picture();
		final int[] opened = {0};
		// Opens 1 and 2 return a stream whose first read throws OutOfMemoryError; open 3 returns
		// the PNG, so success needs the screen to retry at least twice.
		shadowOf(e.getContentResolver()).registerInputStreamSupplier(picked, () -> ++opened[0] > 2 ? new ByteArrayInputStream(png) : new java.io.InputStream() {
			@Override public int read() {
				throw new OutOfMemoryError();
			}
		});
		shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// Also waiting for an error dialog ends the wait early if all retries fail, so the next
		// assertion reports that.
		Screens.waitFor(() -> changeKeys.contains(2) || dialog().contains("An error occurred"));
		assertTrue(changeKeys.contains(2));
	}

	@Test public void aPictureFromTheCameraStaysOnTheDeviceWhenTheServerHoldsNone() throws Exception {
		logIn("parent1", "parent-pass");
		AccountEdit e = edit(101).get();
		e.findViewById(R.id.profileImage).performClick();
		// Account 101 holds no picture on the server, so the dialog title marks the picture as
		// kept on this device only.
		assertEquals("Edit profile picture (on this device only)", dialog());
		// The camera writes to the file named in the screen's intent, then returns (TAKE_PIC_REQUEST_CODE). That intent
		// can't be sent on this Android, whose media store (absent here) takes in a file Uri first.
		FileOutputStream out = new FileOutputStream(PLUtil.getCachedFile("profilePic-101.jpg"));
		out.write(picture());
		out.close();
		// Request code 14 with no data is what the screen gets when the camera returns, having
		// already written the file above.
		e.onActivityResult(14, Activity.RESULT_OK, null);
		Screens.waitFor(() -> changeKeys.contains(2));
		Account stored = Account.getAccountIfRefreshNotNeeded(101);
		assertTrue(stored.isProfilePictureLocallySaved());
		assertEquals("profilePic-101.jpg", stored.getProfilePicUrl());
		// The server still has its own picture URL; nothing was uploaded.
		assertEquals("/static/images/person.png", Api.AccountGet(101).getString("profilePicUrl"));
	}

	@Test public void addingAndEditingAddressesWithTheirChecks() throws Exception {
		logIn("parent1", "parent-pass");
		ActivityController<AccountEdit> c = edit(101);
		click(c.get(), "Add Phone Number");
		Intent add = Screens.nextStarted();
		// Type 0 is a phone number; the later screens use 1 for email and 2 for a postal address.
		assertEquals(0, add.getIntExtra("addressType", -1));
		final AccountEditDeliveryAddress phone = Screens.start(add);
		fill(phone, R.id.addressValue, "555-0199");
		phone.findViewById(R.id.addressSave).performClick();
		// The expected text holds the message and its OK button separated by "|".
		assertEquals("Please provide a valid phone number.|OK", dialog());
		// A leading 1 with spaces, parentheses and a dash is accepted and stored as the ten digits
		// 5550109999.
		fill(phone, R.id.addressValue, "1 (555) 010-9999");
		fill(phone, R.id.addressLocation, "Work");
		phone.findViewById(R.id.addressSave).performClick();
		Screens.waitFor(() -> phone.isFinishing());
		// The first broadcast of this test is key 1, for the address change.
		assertEquals(1, (int) changeKeys.get(0));

		// Back on the edit screen, the new number is there
		c.pause().stop().restart().resume();
		assertTrue(Screens.texts(c.get()).contains("5550109999\nWork"));
		assertTrue(Api.AccountGet(101).toString().contains("\"phoneNumber\":\"5550109999\""));

		click(c.get(), "5550123456");
		Intent change = Screens.nextStarted();
		// The existing number has delivery address ID 1.
		assertEquals(1, change.getIntExtra("deliveryAddressID", 0));
		final AccountEditDeliveryAddress edit = Screens.start(change);
		assertEquals("5550123456", text(edit.findViewById(R.id.addressValue)));
		fill(edit, R.id.addressValue, "5550111111");
		edit.findViewById(R.id.addressSave).performClick();
		Screens.waitFor(() -> edit.isFinishing());
		// The change is stored locally under the same ID in the screen's database.
		assertEquals("5550111111", edit.db.getDeliveryAddresses().queryForId(1).getValue());

		AccountEditDeliveryAddress email = Screens.start(intent(AccountEditDeliveryAddress.class).putExtra("accountID", 101).putExtra("addressType", 1));
		fill(email, R.id.addressValue, "pat@mail");
		email.findViewById(R.id.addressSave).performClick();
		assertEquals("Please provide a valid email address.|OK", dialog());

		AccountEditDeliveryAddress postal = Screens.start(intent(AccountEditDeliveryAddress.class).putExtra("accountID", 101).putExtra("addressType", 2));
		fill(postal, R.id.addressValue, "9 Elm Street");
		fill(postal, R.id.addressState, "MN");
		fill(postal, R.id.addressPostal, "55401");
		postal.findViewById(R.id.addressSave).performClick();
		// The value, state and postal code without a city still fail the check.
		assertEquals("Please provide a street address, city, state and postal code.|OK", dialog());
		// The screen stays open after a failed check so the user can correct it.
		assertFalse(postal.isFinishing());
	}

	private static void fill(Activity a, int field, String text) {
		fill(a.getWindow().getDecorView(), field, text);
	}

	private static void fill(View v, int field, String text) {
		((EditText) v.findViewById(field)).setText(text);
	}

	@Test public void deletingAnAddressOrCallingTheSchool() throws Exception {
		logIn("parent1", "parent-pass");
		final AccountEdit e = edit(101).get();
		// Each address row's view id is its delivery address ID; row 3 is the address that
		// contains Birch.
		final View address = e.findViewById(3);
		address.findViewById(R.id.delete).performClick();
		assertTrue(dialog().contains("This will be permanently deleted."));
		press(ShadowDialog.getLatestDialog());
		// The row leaves its parent only once the server deleted the address.
		Screens.waitFor(() -> address.getParent() == null);
		assertFalse(Api.AccountGet(101).toString().contains("Birch"));
		assertNull(e.db.getDeliveryAddresses().queryForId(3));
		assertEquals(1, (int) changeKeys.get(0));

		// The server no longer has the number: the deletion fails
		Api.accountDeliveryAddressDelete(101, 1);
		e.findViewById(1).findViewById(R.id.delete).performClick();
		press(ShadowDialog.getLatestDialog());
		Screens.waitFor(() -> dialog().startsWith("An error occurred deleting"));
		// After a failed delete the row stays on the screen.
		assertTrue(e.findViewById(1) != null);

		// The email is the school's to change
		click(e, "pat.parker@mail.org");
		assertEquals("This item must be updated by the school.|Cancel", dialog());
		// The dialog offers calls to the district and to the school.
		assertEquals("[Call Cedar Valley School District, Call Cedar Valley High School]", items().toString());
		choose("Call Cedar Valley High School");
		// The dial intent ends with the chosen school's number.
		assertTrue(next().endsWith("5550100200"));
	}

	@Test public void changingThePassword() throws Exception {
		logIn("parent1", "parent-pass");
		AccountEdit relative = edit(102).get();
		// On account 102, password change and address editing are hidden.
		assertEquals(View.GONE, relative.findViewById(R.id.changePassword).getVisibility());
		assertEquals(View.GONE, relative.findViewById(R.id.editAddressContent).getVisibility());

		AccountEdit e = edit(101).get();
		e.findViewById(R.id.changePassword).performClick();
		Screens.waitFor(() -> dialog().startsWith("Change password"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Please fill in all fields.", passwords(d, "parent-pass", "new-pass", ""));
		assertEquals("The new passwords do not match.", passwords(d, "parent-pass", "new-pass", "new-pas"));
		assertEquals("Your password could not be changed. Check your current password and try again.", passwords(d, "wrong", "new-pass", "new-pass"));
		// An empty result means the dialog closed, which only success does.
		assertEquals("", passwords(d, "parent-pass", "new-pass", "new-pass"));
		assertEquals("Your password has been changed.", text(ShadowToast.getLatestToast().getView()));
		assertEquals(101, Api.UserGet("parent1", "new-pass").getInt("accountID"));
	}

	/** Fills the password dialog and presses OK; the error it then shows, or "" once it closed. */
	private static String passwords(final Dialog d, String current, String password, String again) throws Exception {
		fill(d.getWindow().getDecorView(), R.id.currentPassword, current);
		fill(d.getWindow().getDecorView(), R.id.newPassword, password);
		fill(d.getWindow().getDecorView(), R.id.confirmPassword, again);
		final View error = d.findViewById(R.id.passwordError);
		// Hiding the error first lets the wait tell a new error from the one an earlier try left
		// showing.
		error.setVisibility(View.GONE);
		press(d);
		// Either outcome ends the wait: the dialog closed on success, or the error became visible.
		Screens.waitFor(() -> !d.isShowing() || error.getVisibility() == View.VISIBLE);
		return d.isShowing() ? text(error) : "";
	}
}
