/*
 * Shows an account's name, profile picture and delivery addresses, and lets the user edit them.
 * Password and address editing are hidden unless the account is the user's own and the matching
 * setting is on. Picture changes start from a chooser dialog. A camera or gallery result goes
 * through onActivityResult into FetchAndSaveImage, and removal runs RemoveImageTask; deleting an
 * address runs DeleteDeliveryAddressTask. Each task updates the local database and broadcasts
 * "BROADCAST_ACCOUNT_CHANGED" with a changeKey of 1 for an address deleted, 2 for a picture set or
 * 3 for a picture removed. The receiver is registered in onCreate, and onDestroy unregisters it
 * and cancels pending tasks.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.collect.Lists;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.DeliveryAddress;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

public class AccountEdit extends PLAccountActivity {

	//region Constants


	private static final int CHOOSE_PIC_REQUEST_CODE = 13;
	/**
	 * Both codes are matched in onActivityResult; the camera code makes it read the cached picture
	 * file instead of the returned intent data, so the two values must stay distinct.
	 */
	private static final int TAKE_PIC_REQUEST_CODE = 14;

	//endregion

	//region Members


	// Phone numbers for the school(s)
	private final List<String> schoolNumbers = new ArrayList<String>();
	// Labels for the school numbers for the call chooser dialog
	private final List<String> callLabels = new ArrayList<String>();

	// Async tasks
	private AsyncTask deleteDeliveryAddressTask;
	/**
	 * Shared by FetchAndSaveImage and RemoveImageTask, so only the most recently started picture
	 * task is held and cancelled in onDestroy.
	 */
	private AsyncTask processImageTask;

	// Organizations of the account
	private List<Map<String, String>> orgList;

	// The profile picture
	private String profilePicUrl;

	// The broadcast receiver
	private BroadcastReceiver accountChangedReceiver;

	//endregion

	//region Constructor


	public AccountEdit() {
		// Built in the constructor so the same instance exists for registration in onCreate and
		// unregistration in onDestroy.
		accountChangedReceiver = new PLAccountActivity.AccountChangedReceiver();
	}

	//endregion

	//region Overrides

	@Override
	protected String getAnalyticsViewTitle() {
		return "Edit Account Info";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);

		PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop the async tasks
		if (deleteDeliveryAddressTask != null) deleteDeliveryAddressTask.cancel(true);
		// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
		// task does not touch dialogs or views after the activity is gone.
		if (processImageTask != null) processImageTask.cancel(true);

		PLUtil.unregisterReceiver(accountChangedReceiver);
	}

	@Override
	protected void accountLoaded() {
		// Create the profile picture url for saving the image
		profilePicUrl = "profilePic-" + accountID + ".jpg";

		orgList = account.getOrganizations();

		// Cleared before refilling so a repeated load does not duplicate entries. Both lists are
		// added to in the same branch, so they stay index-aligned and the call dialog can map a
		// clicked label index straight to its number.
		schoolNumbers.clear();
		callLabels.clear();
		for (Map<String, String> orgDict : orgList) {
			// Organizations without a valid phone number add neither a label nor a number.
			if (PLUtil.validateString(orgDict.get("phoneNumber"))) {
				schoolNumbers.add(orgDict.get("phoneNumber"));
				callLabels.add(String.format(getString(R.string.Call_placeholder), orgDict.get("name")));
			}
		}

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(account.getName());

		// If we have the profile pic already, set it
		File profileImg = getAndFetchStaticResource(account.getProfilePicUrl());
		// When no local file is returned yet, the picture is applied from
		// getAndFetchStaticResourceComplete instead.
		if (profileImg != null) {
			setProfilePicture(profileImg);
		}

		// If we aren't allowed to change passwords
		if (!isMyAccount || !PLUtil.getSetting("editMyPassword", false)) {
			// The setting defaults to false, so password controls show only for the user's own
			// account when editMyPassword is explicitly enabled.
			findViewById(R.id.changePassword).setVisibility(View.GONE);
			findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
		}


		// Add edit group
		if (isMyAccount && PLUtil.getSetting("addEditRemoveMyAddresses", false)) {
			// Get all of the delivery addresses
			List<DeliveryAddress> phone = Lists.newArrayList();
			List<DeliveryAddress> email = Lists.newArrayList();
			List<DeliveryAddress> physical = Lists.newArrayList();

			// Addresses of any type other than these three are not shown.
			for (DeliveryAddress deliveryAddress : account.getDeliveryAddresses()) {
				if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE) {
					phone.add(deliveryAddress);
				} else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL) {
					email.add(deliveryAddress);
				} else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
					physical.add(deliveryAddress);
				}
			}

			// Sorts ascending by getOrder; for example, orders 3, 1, 2 display as 1, 2, 3. Using
			// compareTo rather than subtraction cannot overflow.
			Comparator<DeliveryAddress> sortByOrder = new Comparator<DeliveryAddress>() {
				@Override
				public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
					return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
				}
			};
			Collections.sort(phone, sortByOrder);
			Collections.sort(email, sortByOrder);
			Collections.sort(physical, sortByOrder);

			addAddressesToView(phone, R.id.phones, R.id.phoneHeader, DeliveryAddress.Type.PHONE);
			addAddressesToView(email, R.id.emails, R.id.emailHeader, DeliveryAddress.Type.EMAIL);
			addAddressesToView(physical, R.id.addresses, R.id.addressHeader, DeliveryAddress.Type.ADDRESS);
		} else {
			// The whole address section is hidden when the account is not the user's own or
			// address editing is turned off.
			findViewById(R.id.editAddressContent).setVisibility(View.GONE);
		}

		// The content child is shown only after every view above has been filled in.
		viewSwitcher.setDisplayedChild(1);
	}

	private void addAddressesToView(List<DeliveryAddress> addresses, int groupResID, int headerResID, final DeliveryAddress.Type deliveryAddressType) {
		if (addresses.isEmpty() && !PLUtil.getSetting("addEditRemoveMyAddresses", false)) {
			findViewById(headerResID).setVisibility(View.GONE);
		} else {
			final LinearLayout container = (LinearLayout) findViewById(groupResID);
			// Existing children are removed so a reload rebuilds the group instead of appending to
			// it.
			container.removeAllViews();

			// A divider is inflated after each row but added only before the next one, so n rows
			// get n-1 dividers between them; three rows give row, divider, row, divider, row.
			View separator = null;

			for (final DeliveryAddress deliveryAddress : addresses) {
				// Add a divider if we have more than one item
				if (separator != null) container.addView(separator);

				final View row = PLUtil.inflate(R.layout.simple_list_row_with_delete_button, container);
				// The view id is the address id, and the tag holds the DeliveryAddress object
				// itself.
				row.setId(deliveryAddress.getId());

				TextView address = (TextView) row.findViewById(R.id.row_text);
				row.setTag(deliveryAddress);


				// Physical addresses show the full address and other types show the value. Only
				// phones get a second line, their location.
				String line1, line2 = null;
				if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS)
					line1 = deliveryAddress.getFullAddress();
				else
					line1 = deliveryAddress.getValue();

				if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE)
					line2 = deliveryAddress.getLocation();

				// Entries that cannot be removed are drawn in gray.
				if (deliveryAddress.isRemoveAllowed())
					address.setText(PLUtil.apply2LineStyle(line1, line2));
				else
					address.setText(PLUtil.apply2LineStyle(line1, line2, Color.GRAY, Color.GRAY));

				// A removable entry opens the edit screen for its id. Otherwise the user is told
				// the school must update it, and if any school numbers exist they are offered as a
				// call list whose clicked index selects the number.
				address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If editing is allowed of this address
						if (deliveryAddress.isRemoveAllowed()) {
							// Get the delivery address activity
							Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
							// Add the selected address ID
							intent.putExtra("deliveryAddressID", deliveryAddress.getId());
							// Start the activity
							startActivity(intent);
						} else if (schoolNumbers.size() == 0) {
							PLUtil.getAlertDialogBuilder(AccountEdit.this)
									.setMessage(getString(R.string.Item_must_be_updated_by_school))
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							// Ask if they would like to call
							PLUtil.getAlertDialogBuilder(AccountEdit.this)
									.setTitle(R.string.Item_must_be_updated_by_school)
									.setNegativeButton(android.R.string.cancel, null)
									.setItems(callLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int item) {
											// Call this number
											PLUtil.callPhone(schoolNumbers.get(item), AccountEdit.this);
										}
									})
									.show();
						}
					}
				});

				if (deliveryAddress.isRemoveAllowed()) {
					// The first display line is captured as the title of the delete confirmation
					// dialog.
					final String title = line1;

					row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Show confirmation
							PLUtil.getAlertDialogBuilder(AccountEdit.this)
									.setTitle(title)
									.setMessage(getString(R.string.This_will_be_permanently_deleted))
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The task receives the container and row so that
											// after a successful delete it can remove the row and
											// its divider.
											deleteDeliveryAddressTask = new DeleteDeliveryAddressTask(deliveryAddress, container, row).execute(deliveryAddress.getId());
										}
									})
									.setNegativeButton(android.R.string.no, null)
									.show();
						}
					});
				} else {
					// No delete button for entries the school controls.
					row.findViewById(R.id.delete).setVisibility(View.GONE);
				}

				container.addView(row);
				// Create the divider
				separator = PLUtil.inflate(R.layout.list_divider_manual, container);
			}

			// With editing enabled, a divider separates any existing rows from an Add row. The Add
			// row passes the address type to the edit screen as its index from
			// DeliveryAddress.Type.indexOf.
			if (PLUtil.getSetting("addEditRemoveMyAddresses", false)) {
				if (!addresses.isEmpty()) {
					// Add a divider
					container.addView(PLUtil.inflate(R.layout.list_divider_manual, container));
				}

				// Create the add button
				TextView addButton = (TextView) PLUtil.inflate(R.layout.simple_list_row, container);
				addButton.setText(getString(R.string.Add_placeholder, deliveryAddressType.toString(false)));
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
						intent.putExtra("addressType", DeliveryAddress.Type.indexOf(deliveryAddressType));
						startActivity(intent);
					}
				});
				container.addView(addButton);
			}
		}
	}

	/**
	 * Once the static resource has been fetched, we set the profile picture
	 *
	 * @param file The image file
	 */
	@Override
	protected void getAndFetchStaticResourceComplete(File file, Object id, Object extra) {
		setProfilePicture(file);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check to make sure that the intent wasn't cancelled
		if (resultCode != Activity.RESULT_CANCELED) {
			Uri selectedImageUri;

			// Check the request code
			switch (requestCode) {
				// Select from gallery
				// Camera
				case CHOOSE_PIC_REQUEST_CODE:
				// Both results take the same path. The gallery URI comes from the result intent,
				// while the camera has already written to the cached file named by profilePicUrl,
				// which editProfilePicture set through EXTRA_OUTPUT.
				case TAKE_PIC_REQUEST_CODE:
					if (requestCode == CHOOSE_PIC_REQUEST_CODE)
						// Select picture from gallery
						selectedImageUri = data.getData();
					else
						// Take photo from camera
						selectedImageUri = Uri.fromFile(PLUtil.getCachedFile(profilePicUrl));

					// Process image
					processImageTask = new FetchAndSaveImage().execute(selectedImageUri);
					break;
				default:
					break;
			}
		}
	}

	//endregion

	//region Methods - Public


	public void editProfilePicture(View v) {
		// Options are built on the fly. Take photo appears only if a camera and a capture handler
		// exist, the gallery option is always present, and Remove photo appears only when the
		// account has a valid picture URL.
		final Intent galleryIntent = new Intent();

		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Build the list of options
		final List<String> options = new ArrayList<String>();

		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to the same cached file that onActivityResult reads for
		// TAKE_PIC_REQUEST_CODE.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PLUtil.getCachedFile(profilePicUrl)));

		if (PLUtil.isCameraAvailable(this) && PLUtil.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			options.add(getString(R.string.Take_photo));
		}

		options.add(getString(R.string.Select_photo_from_gallery));

		if (PLUtil.validateString(account.getProfilePicUrl())) {
			options.add(getString(R.string.Remove_photo));
		}

		// The title differs depending on whether the picture is saved to the server or only
		// locally.
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(account.canEditProfilePicture() ? getString(R.string.Edit_profile_picture) : getString(R.string.Edit_profile_picture_local))
				.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If they chose take photo
						if (options.get(which).equals(getString(R.string.Take_photo))) {
							// Start the camera intent
							startActivityForResult(cameraIntent, TAKE_PIC_REQUEST_CODE);
						} else if (options.get(which).equals(getString(R.string.Select_photo_from_gallery))) {
							startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), CHOOSE_PIC_REQUEST_CODE);
						} else {
							// The only remaining option is Remove photo.
							processImageTask = new RemoveImageTask().execute();
						}
					}
				})
				.show();
	}

	/**
	 * Pops up the change password dialog
	 *
	 * @param v The password button
	 */
	public void changePassword(View v) {
		// Show the change password dialog
		ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
		passwordDialog.show(this);
	}

	//endregion

	//region Async Tasks

	/**
	 * Saves the image and alters data
	 */
	private class FetchAndSaveImage extends AsyncTask<Uri, Void, File> {
		/**
		 * The progress dialog is created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dlg;

		@Override
		protected void onPreExecute() {
			dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Saving_in_progress), false);
			dlg.show();
		}

		@Override
		protected File doInBackground(Uri... uris) {
			// Process and save the image locally
			File image = PLUtil.getFileFromAddImageIntent(AccountEdit.this, uris[0], profilePicUrl);

			// Just in case we somehow got here without an image
			if (image != null && image.exists()) {
				// Server-editable accounts upload the image. A null response returns null, which
				// shows the error dialog. When the response carries profilePicURL, the account
				// takes that URL and the file is copied to the cache under that name; if the copy
				// fails, the original file is kept. Other accounts keep the picture locally under
				// profilePicUrl.
				if (account.canEditProfilePicture()) {
					JSONObject result = Api.accountProfilePictureUpdate(accountID, image);
					if (result == null) return null;

					// If we have the return url, we saved it to server
					if (result.has("profilePicURL")) {
						account.setProfilePicUrl(result.optString("profilePicURL"));
						account.setProfilePictureLocallySaved(false);

						File tmpFile = PLUtil.getCachedFile(result.optString("profilePicURL"));
						if (PLUtil.copyFile(image, tmpFile))
							image = tmpFile;
					}
				} else {
					account.setProfilePictureLocallySaved(true);
					account.setProfilePicUrl(profilePicUrl);
				}

				// A database failure is only logged, and the image is still returned and shown.
				try {
					db.getAccounts().update(account);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}

			return image;
		}

		@Override
		protected void onPostExecute(File image) {
			dlg.dismiss();

			// Success is judged only by the file existing. The broadcast carries changeKey 2 and
			// the file itself under "img".
			if (image != null && image.exists()) {
				setProfilePicture(image);

				// Let listeners know that the profile picture has changed
				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 2);
				intent.putExtra("accountID", accountID);
				intent.putExtra("img", image);
				PLUtil.sendBroadcast(intent);
			} else {
				PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}

	/**
	 * Deletes a delivery address from the server and updates the account information
	 */
	private class DeleteDeliveryAddressTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog progressDialog;

		private DeliveryAddress deliveryAddress;
		private LinearLayout container;
		private View row;

		public DeleteDeliveryAddressTask(DeliveryAddress deliveryAddress, LinearLayout container, View row) {
			this.deliveryAddress = deliveryAddress;
			this.container = container;
			this.row = row;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... deliveryAddressIDs) {
			// Only the first id passed to execute is deleted.
			return Api.accountDeliveryAddressDelete(accountID, deliveryAddressIDs[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();

			if (success) {
				try {
					// A local database failure is only logged; the broadcast and the removal of
					// the row still happen.
					db.getDeliveryAddresses().delete(deliveryAddress);
					account.getDeliveryAddresses().refreshCollection();
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}

				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 1);
				intent.putExtra("accountID", accountID);
				PLUtil.sendBroadcast(intent);

				// Remove the view
				int index = container.indexOfChild(row);
				container.removeViewAt(index);

				// Also remove the divider, if possible
				if (index != 0) index--;
				if (index < container.getChildCount() && container.getChildAt(index).getId() == R.id.divider)
					container.removeViewAt(index);
			} else {
				PLUtil.getAlertDialogBuilder(AccountEdit.this)
						.setMessage("An error occurred deleting your contact information. Please try again.")
						.show();
			}
		}
	}

	/**
	 * Clears the profile picture, on the server when the account allows it. A failed server delete
	 * returns false and leaves the account unchanged; otherwise the URL becomes empty and the
	 * account is saved, with database errors only logged.
	 */
	private class RemoveImageTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dlg;

		@Override
		protected void onPreExecute() {
			dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
			dlg.show();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Remove the image
			if (account.canEditProfilePicture()) {
				// Try to delete from server
				if (!Api.accountProfilePictureDelete(accountID))
					return false;
			} else {
				account.setProfilePictureLocallySaved(true);
			}
			account.setProfilePicUrl("");

			try {
				db.getAccounts().update(account);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dlg.dismiss();

			// A null file makes setProfilePicture show the default picture, and changeKey 3
			// reports the removal.
			if (success) {
				// Set the default picture
				setProfilePicture(null);

				// Broadcast the change of image
				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 3);
				intent.putExtra("accountID", accountID);
				PLUtil.sendBroadcast(intent);
			} else {
				PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}

	//endregion
}
