/*
 * Collects a tip from the user and posts it to a server as a multipart form: a text, a category, a
 * receiving organization, an optional photo and location, and either anonymity or the sender's
 * name, phone and email. onCreate restores the last draft and choices from stored settings and
 * wires the click handlers, and onDestroy writes them back, so an unsent draft survives leaving
 * the screen. Location comes from LocationManager callbacks, raced against a 10-second timeout
 * task. A picked photo is copied into one cached file by one background task and shown as a
 * thumbnail by another. SubmitTipListener validates the form and only then starts SendTip, whose
 * reply either shows a receipt and closes the screen or shows a failure message.
 */
package com.belririx.pt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Organization;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class TipLine extends PLFragmentActivity implements LocationListener {

	/**
	 * Request codes given to startActivityForResult and openAddImageIntent and matched in
	 * onActivityResult; the two picture codes share one branch there.
	 */
	private static final int CHOOSE_ORG_REQUEST_CODE = 12;
	private static final int CHOOSE_PIC_REQUEST_CODE = 13;
	private static final int TAKE_PIC_REQUEST_CODE = 14;

	/**
	 * Status values returned by FetchAndSaveImage; its onPostExecute picks the generic error
	 * message for ERROR and the not-an-image message for any other non-SUCCESS value.
	 */
	private static int NOT_IMAGE = 1, ERROR = 2, SUCCESS = 3;

	/**
	 * Name of the single cached photo file; the image intent, the fetch, the thumbnail, the viewer
	 * and the upload all use this name, so they all act on the same file.
	 */
	private String imagePath;
	
	private List<String> mCategories = new ArrayList<String>();
	private String mSelectedCategory;
	private Organization selectedOrganization;
	
	private Location mLocation;
	private ViewHolder mViewHolder = new ViewHolder();
	/**
	 * True while location is wanted and being requested; the location row's click handler flips
	 * it, and the timeout task resets it to false.
	 */
	private boolean mUseLocation = false;
	private boolean mAnonymous = true;
	/**
	 * Whether a photo is attached. It is saved as tipline_has_image, so the thumbnail is restored
	 * when the screen reopens, and SendTip reads it to decide whether to upload.
	 */
	private boolean hasImage = false;
	private SetSnapshotImageView mSetSnapshotImageViewTask;
	/**
	 * Pending 10-second timeout, kept so that a new search, a location fix or onDestroy can cancel
	 * it.
	 */
	private ScheduledFuture mLocationSearchScheduledFuture;
	
	/**
	 * Set only by the contact-field watchers, so onDestroy saves name, phone and email only after
	 * the user has edited one of them.
	 */
	private boolean contactInfoChanged = false;
	
	/**
	 * When set, the anonymous option is hidden and mAnonymous is forced to false, which makes a
	 * name and a phone or email required.
	 */
	private boolean forceIdentity = false;
	
	/**
	 * A single task instance, reused for every location search.
	 */
	private LocationTimeoutTask mTimeoutTask = new LocationTimeoutTask();
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Tip Line";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tipline);
		
		imagePath = "tipline_photo.jpg";

		// The categories come from a comma-separated setting. Splitting an empty string gives one
		// empty entry, so the list is never empty and get(0) always has an element.
		mCategories.addAll(Arrays.asList(PLUtil.getSetting("tip_categories", "").split(",")));
		// Restores the last chosen category. A stored value that is no longer offered (e.g.
		// "Theft" after the list became "Drugs,Other") falls back to the first entry.
		mSelectedCategory = PLUtil.getSetting("tipline_category", mCategories.get(0));
		if (!mCategories.contains(mSelectedCategory)) mSelectedCategory = mCategories.get(0);
		// Prefers the organization last chosen here, then the login organization, then -1. If the
		// lookup fails, selectedOrganization stays null, which shows "No organization selected"
		// and blocks submission.
		int selectedOrgId = PLUtil.getSetting("tipline_organization", PLUtil.getSetting("login_organization", -1));
		try {
			selectedOrganization = db.getOrganizations().queryForId(selectedOrgId);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			selectedOrganization = null;
		}
		
		mViewHolder.tip_snapshot = (ImageView) findViewById(R.id.tip_snapshot);
		mViewHolder.category = (TextView) findViewById(R.id.category);
		mViewHolder.tip_category = (LinearLayout) findViewById(R.id.tip_category);
		mViewHolder.organization = (TextView) findViewById(R.id.organization);
		mViewHolder.tip_target_organization = (LinearLayout) findViewById(R.id.tip_target_organization);
		mViewHolder.tip_anonymous = (CheckedTextView) findViewById(R.id.tip_anonymous);
		mViewHolder.tip_location = (CheckedTextView) findViewById(R.id.tip_location);
		mViewHolder.tip_location_searching = (LinearLayout) findViewById(R.id.tip_location_searching);
		mViewHolder.tip_map = (LinearLayout) findViewById(R.id.tip_map);
		mViewHolder.tip_submit = (Button) findViewById(R.id.tip_submit);
		mViewHolder.tip_tipper = (LinearLayout) findViewById(R.id.tip_tipper);
		mViewHolder.tip_text = (EditText) findViewById(R.id.tip_text);
		mViewHolder.name = (EditText) findViewById(R.id.name);
		mViewHolder.phone = (EditText) findViewById(R.id.phone);
		mViewHolder.email = (EditText) findViewById(R.id.email);

		// Shown on every open unless turned off; an empty alert-text setting falls back to the
		// built-in emergency string.
		if (PLUtil.getSetting("tipLineShow911Alert", true)) {
			String msg = PLUtil.getSetting("tipLineAlertText", "");
			AlertDialog.Builder alertDialogBuilder = PLUtil.getAlertDialogBuilder(this);
			alertDialogBuilder.setMessage((msg.length() == 0) ? getString(R.string.tipline_dial_911_if_emergency) : msg)
				.setNeutralButton(R.string.ok, null)
				.show();
		}
		
		mViewHolder.tip_text.setHint(PLUtil.getSetting("tipLinePlaceholder", ""));
				
		// With one category or none there is nothing to choose, so the row and its divider are
		// hidden, and getCategory returns the single entry.
		if (mCategories.size() <= 1) {
			mViewHolder.tip_category.setVisibility(View.GONE);
			findViewById(R.id.tip_category_divider).setVisibility(View.GONE);
		} else {
			mViewHolder.category.setText(mSelectedCategory);
			mViewHolder.tip_category.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PLUtil.getAlertDialogBuilder(TipLine.this)
			        .setTitle(getString(R.string.category))
			        .setItems(mCategories.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The dialog's item index lines up with mCategories, because the
							// dialog was built from that list's array. The choice is saved at
							// once.
							mSelectedCategory = mCategories.get(item);
							mViewHolder.category.setText(mSelectedCategory);
							PLUtil.addSetting("tipline_category", mSelectedCategory);
						}
			        }).setNegativeButton(getString(R.string.cancel), null)
			        .create()
			        .show();
				}
			});
		}
		
		if (!PLUtil.getSetting("tipLineShowOrgSelection", true)) {
			findViewById(R.id.tip_target_organization).setVisibility(View.GONE);
			findViewById(R.id.tip_target_organization_divider).setVisibility(View.GONE);
		} else ((TextView)findViewById(R.id.choose_org_label)).setText(PLUtil.getOrgLabel(false));
		
		forceIdentity = PLUtil.getSetting("tipLineForceIdentity", false);
		
		if (forceIdentity) {
			// Hide the "Send as Annonymous" checkboxes
			mViewHolder.tip_anonymous.setVisibility(View.GONE);
			findViewById(R.id.tip_anonymous_separator).setVisibility(View.GONE);

			// Shift the row titles to the right
			for (int id: new int[] {R.id.name_label, R.id.phone_label, R.id.email_label}) {
				TextView v = (TextView) findViewById(id);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.setMargins((int) getResources().getDimension(R.dimen.row_padding), 0, 0, 0);
				v.setLayoutParams(mlp);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		}
		
		if (selectedOrganization == null) mViewHolder.organization.setText("No organization selected");
		else mViewHolder.organization.setText(selectedOrganization.getName());
		// Opens the organization chooser; the picked organization returns through onActivityResult
		// under CHOOSE_ORG_REQUEST_CODE.
		mViewHolder.tip_target_organization.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TipLine.this, TipLineOrgChooser.class);
				i.putExtra("logo", R.drawable.ic_tipline);
				startActivityForResult(i, CHOOSE_ORG_REQUEST_CODE);
			}
		});

		mViewHolder.tip_anonymous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mAnonymous = !mAnonymous;
				setAnonymousUI();
			}
		});

		mViewHolder.tip_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// Turning location on registers with every enabled provider, with a minimum time
				// and distance of 0, so the first fix from any provider reaches onLocationChanged.
				if (!mUseLocation) {
				
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					for (String s: lm.getProviders(true)) {
						lm.requestLocationUpdates(s, 0, 0, TipLine.this);
					}
					
					((CheckedTextView) view).setChecked(true);
					mViewHolder.tip_location_searching.setVisibility(View.VISIBLE);
					
					// Cancels any earlier timeout so that two searches never race to reset the UI.
					if (mLocationSearchScheduledFuture != null) mLocationSearchScheduledFuture.cancel(true);
					// Each search gets its own one-thread scheduler. After shutdown, the
					// already-scheduled timeout still runs after 10 seconds unless it is
					// cancelled.
					ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
					mLocationSearchScheduledFuture = scheduler.schedule(mTimeoutTask, 10, TimeUnit.SECONDS);
					scheduler.shutdown();   // its thread ends when the timeout comes due, cancelled or not
				} else {
					((CheckedTextView) view).setChecked(false);
					mViewHolder.tip_location_searching.setVisibility(View.GONE);
					mViewHolder.tip_map.setVisibility(View.GONE);
					
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.removeUpdates(TipLine.this);
				}
				
				// The flip happens after the branch, so the branch above tests the state from
				// before the click.
				mUseLocation = !mUseLocation;
			}
		});

		mViewHolder.tip_map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The joined coordinates fill %1$s twice; e.g. 40.1 and -75.2 give
					// "geo:40.1,-75.2?q=40.1,-75.2&z=2". If no app handles geo URIs, startActivity
					// throws and the catch opens the web map URL.
					String uri = String.format("geo:%1$s?q=%1$s&z=2", mLocation.getLatitude() + "," + mLocation.getLongitude());
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(String.format(
									"http://maps.google.com/maps?q=%1$s,%2$s",
									mLocation.getLatitude(),
									mLocation.getLongitude()))));
				}
			}
		});
		
		mViewHolder.tip_submit.setOnClickListener(new SubmitTipListener());
		mViewHolder.tip_category.requestFocus();
		

		mViewHolder.tip_snapshot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				// Item 0 opens the cached file in an image viewer; item 1 detaches the photo.
				String[] items = new String[] {
						getString(R.string.View_Photo),
						getString(R.string.Remove_photo)
				};

				PLUtil.getAlertDialogBuilder(TipLine.this)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) { // View Photo
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(PLUtil.getCachedFile(imagePath)), "image/*");
							startActivity(i);
						} else { // Remove Photo
							// Removal only clears the flag and hides the thumbnail. The cached
							// file stays on disk, but SendTip skips it because hasImage is false.
							hasImage = false;
							view.setVisibility(View.GONE);
						}
					}
				}).show();
			}
		});
		
		// Contact values stored from an earlier visit win; only the null ones are filled from the
		// logged-in account below.
		String defaultName = PLUtil.getSetting("tipline_name", (String) null);
		String defaultPhone = PLUtil.getSetting("tipline_phone", (String) null);
		String defaultEmail = PLUtil.getSetting("tipline_email", (String) null);
		
		if (PLUtil.isLoggedIn()) {
			int myID = PLUtil.getMyAccountID();
			try {
				if (defaultName == null) {
					Account me = db.getAccounts().queryForId(PLUtil.getMyAccountID());
					if (me != null) defaultName = me.getName();
				}
				
				Dao<DeliveryAddress, Integer> deliveryAddresses = db.getDeliveryAddresses();
				if (defaultPhone == null) {
					// Takes the first enabled phone entry of the user's delivery addresses; the
					// email query below works the same way for the email type.
					DeliveryAddress phone = deliveryAddresses.queryForFirst(deliveryAddresses.queryBuilder().where().
							 eq("accountID", myID).and().
							 eq("enabled", true).and().
							 eq("type", DeliveryAddress.Type.PHONE).
							 prepare());
					if (phone != null) defaultPhone = phone.getValue();
				}
				
				if (defaultEmail == null) {
					DeliveryAddress email = deliveryAddresses.queryForFirst(deliveryAddresses.queryBuilder().where().
							 eq("accountID", myID).and().
							 eq("enabled", true).and().
							 eq("type", DeliveryAddress.Type.EMAIL).
							 prepare());
					if (email != null) defaultEmail = email.getValue();
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
		
		String lastTip = PLUtil.getSetting("tipline_tip", "");
		
		// Prefilled before the watchers are added, so filling the fields does not set
		// contactInfoChanged.
		mViewHolder.name.setText(defaultName);
		mViewHolder.phone.setText(defaultPhone);
		mViewHolder.email.setText(defaultEmail);
		mViewHolder.tip_text.setText(lastTip);
		mViewHolder.name.addTextChangedListener(new EditTextTextWatcher());
		mViewHolder.phone.addTextChangedListener(new EditTextTextWatcher());
		mViewHolder.email.addTextChangedListener(new EditTextTextWatcher());
		// Stores the inverse of the saved choice and then simulates a click, so the handler's
		// toggle lands on the saved value. E.g. saved true gives false here, and the click then
		// registers for updates and sets it true.
		mUseLocation = !PLUtil.getSetting("tipline_location", false);
		mViewHolder.tip_location.performClick();
		// A forced identity overrides everything. Otherwise the user's last choice is used, then
		// the site default, then anonymous.
		mAnonymous = forceIdentity ? false : PLUtil.getSetting("tipline_anonymous", PLUtil.getSetting("tipLineDefaultAnonymous", true));
		setAnonymousUI();
		hasImage = PLUtil.getSetting("tipline_has_image", false);
		if (hasImage) {
			mSetSnapshotImageViewTask = new SetSnapshotImageView();
			mSetSnapshotImageViewTask.execute();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Shows a camera icon when a camera is available and a gallery icon otherwise. Either way,
		// the action runs openAddImageIntent.
		menu.add(Menu.NONE, R.id.ab_camera, Menu.NONE, "Add image")
		    .setIcon(PLUtil.isCameraAvailable(this) ? R.drawable.ic_menu_camera : R.drawable.ic_menu_gallery)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.ab_camera:
				// The picked or taken image comes back through onActivityResult under
				// TAKE_PIC_REQUEST_CODE.
				PLUtil.openAddImageIntent(this, imagePath, TAKE_PIC_REQUEST_CODE);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Hide the keyboard.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard tied to the tip text's window before the screen leaves the
		// foreground.
		imm.hideSoftInputFromWindow(mViewHolder.tip_text.getApplicationWindowToken(), 0);	
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a thumbnail decode that may still be running while the activity is being torn
		// down.
		if (mSetSnapshotImageViewTask != null) mSetSnapshotImageViewTask.cancel(true);
		
		// Saves the draft, including the anonymity, location and photo choices, for onCreate to
		// restore next time.
		PLUtil.addSetting("tipline_anonymous", mAnonymous);
		PLUtil.addSetting("tipline_location", mUseLocation);
		PLUtil.addSetting("tipline_tip", mViewHolder.tip_text.getText().toString());
		PLUtil.addSetting("tipline_has_image", hasImage);
		
		String name = mViewHolder.name.getText().toString();
		// getPhone and getEmail return null for invalid input, so invalid values are never stored.
		// An emptied field returns "" and replaces the stored value.
		String phone = getPhone();
		String email = getEmail();
		
		if (contactInfoChanged) {
			if (name != null) PLUtil.addSetting("tipline_name", name);
			if (phone != null) PLUtil.addSetting("tipline_phone", phone);
			if (email != null) PLUtil.addSetting("tipline_email", email);
		}
		
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Stops location updates and any pending timeout, so no callback reaches this activity
		// after destruction.
		lm.removeUpdates(this);
		
		if (mLocationSearchScheduledFuture != null) mLocationSearchScheduledFuture.cancel(true);
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and choosers return without RESULT_OK and are ignored.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case TAKE_PIC_REQUEST_CODE:
			case CHOOSE_PIC_REQUEST_CODE:
				// Resolves the result into a URI and copies the image into the cached file off the
				// UI thread; the running task is passed to addTask.
				addTask(new FetchAndSaveImage().execute(PLUtil.getUriFromAddImageIntent(data, imagePath)));
				break;
			case CHOOSE_ORG_REQUEST_CODE:
				// The chooser returns the organization as a serializable extra. It is saved so the
				// next visit preselects it.
				Organization org = (Organization) data.getSerializableExtra("org");
				if (org != null) {
					selectedOrganization = org; 
					mViewHolder.organization.setText(selectedOrganization.getName());
					PLUtil.addSetting("tipline_organization", selectedOrganization.getId());
				}
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		// The listener stays registered after the first fix, so later fixes keep replacing
		// mLocation until updates are removed.
		mLocation = location;
		
		mViewHolder.tip_location_searching.setVisibility(View.GONE);
		mViewHolder.tip_map.setVisibility(View.VISIBLE);
		
		// A fix arrived, so the timeout must not fire and undo the location choice.
		mLocationSearchScheduledFuture.cancel(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	/**
	 * Runs on the scheduler's thread, not the UI thread, so its UI reset is posted with
	 * runOnUiThread. It leaves the same state as switching location off by hand.
	 */
	class LocationTimeoutTask extends TimerTask {
		@Override
		public void run() {
			TipLine.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(TipLine.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
					mViewHolder.tip_location.setChecked(false);
					mViewHolder.tip_location_searching.setVisibility(View.GONE);
					mViewHolder.tip_map.setVisibility(View.GONE);
					mUseLocation = false;
					
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.removeUpdates(TipLine.this);
				}
			});			
		}
    }

	/**
	 * A visible sender section and an unchecked box follow from a non-anonymous tip; anonymity
	 * hides the section.
	 */
	private void setAnonymousUI() {
		if (!mAnonymous) {
			mViewHolder.tip_tipper.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.tip_tipper.setVisibility(View.GONE);
		}
		mViewHolder.tip_anonymous.setChecked(mAnonymous);		
	}
	
	private String getEmail() {
		String email = mViewHolder.email.getText().toString();
		if (!"".equals(email) && !email.matches(".+?@.+?\\..{2,4}")) email = null;
		return email;
	}

	private String getPhone() {
		// Keeps only digits and drops one leading 1, then accepts an empty result or a length
		// listed in valid_phone_lengths (default "10"). E.g. "+1 (555) 123-4567" becomes
		// "5551234567", length 10, which is kept; "555-1234" has length 7 and returns null by
		// default.
		String phone = mViewHolder.phone.getText().toString().replaceAll("[^0-9]", "");
		if (phone.startsWith("1")) phone = phone.substring(1);
		List<String> phoneLengths = Lists.newArrayList(PLUtil.split(PLUtil.getSetting("valid_phone_lengths", "10")));
		if (!phoneLengths.contains(String.valueOf(phone.length())) && !"".equals(phone)) phone = null;
		return phone;
	}
	
	private String getCategory() {
		// With one category the row is hidden, so the list's single entry is used; otherwise the
		// text in the category row is used.
		if (mCategories.size() <= 1) return mCategories.get(0);
		else return (String) mViewHolder.category.getText();
	}

	/**
	 * Without a fix, "Unknown" is sent instead of a number; getLongitude does the same.
	 */
	private String getLatitude() {
		return mLocation != null ? String.valueOf(mLocation.getLatitude()) : "Unknown";
	}

	private String getLongitude() {
		return mLocation != null ? String.valueOf(mLocation.getLongitude()) : "Unknown";
	}

	/**
	 * Holds the views looked up once in onCreate, so handlers and tasks can reach them without
	 * searching again.
	 */
	class ViewHolder {
		protected ImageView  tip_snapshot;
		protected TextView   category;
		protected LinearLayout tip_category;
		protected TextView	organization;
		protected LinearLayout tip_target_organization;
		protected CheckedTextView tip_anonymous;
		protected CheckedTextView tip_location;
		protected LinearLayout tip_location_searching;
		protected LinearLayout tip_map;
		protected Button	 tip_submit;
		protected LinearLayout tip_tipper;
		protected EditText   tip_text;
		protected EditText name;
		protected EditText phone;
		protected EditText email;
	}

	/**
	 * Copies the chosen image into the cached file behind a progress dialog. On success it marks
	 * the photo attached and starts a fresh thumbnail decode; otherwise it shows an error.
	 */
	class FetchAndSaveImage extends AsyncTask<Uri, Void, Integer> {

		private ProgressDialog dlg;

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog that the user can cancel.
			dlg = ProgressDialog.show(TipLine.this, "", getString(R.string.loading), true, true);
			dlg.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
		}

		@Override
		protected Integer doInBackground(Uri... params) {
			
			File f = PLUtil.getFileFromAddImageIntent(TipLine.this, params[0], imagePath);
			// Success means only that the cached file exists after the copy.
			return (f != null && f.exists()) ? SUCCESS : ERROR;
		}

		@Override
		protected void onPostExecute(Integer status) {
			
			dlg.dismiss();
			
			if (status == SUCCESS) {
				hasImage = true;
				// Cancels the previous decode so an older image cannot overwrite the new
				// thumbnail.
				if (mSetSnapshotImageViewTask != null) mSetSnapshotImageViewTask.cancel(true);
				mSetSnapshotImageViewTask = new SetSnapshotImageView();
				mSetSnapshotImageViewTask.execute();
			} else {
				PLUtil.getAlertDialogBuilder(TipLine.this)
					.setMessage(status == ERROR ? R.string.error_occurred : R.string.error_not_an_image)
					.setPositiveButton(R.string.ok, null)
					.show();
			}
		}
	}

	/**
	 * Decodes the cached photo off the UI thread, scaled to the thumbnail's width, then shows it.
	 */
	class SetSnapshotImageView extends AsyncTask<Void, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(Void... none) {
			Bitmap bitmap = null;
			try {
				// The width is 0 if the view has not been laid out yet, and then 150 is used as
				// the target size.
				int dimen = mViewHolder.tip_snapshot.getWidth();
				File cachedFile = PLUtil.getCachedFile(imagePath);
				if (dimen == 0) dimen = 150;
				bitmap =  PLUtil.decodeFile(cachedFile, dimen);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mViewHolder.tip_snapshot.setImageBitmap(bitmap);
			mViewHolder.tip_snapshot.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any edit to name, phone or email sets contactInfoChanged, which lets onDestroy save those
	 * fields.
	 */
	class EditTextTextWatcher implements TextWatcher {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			contactInfoChanged = true;
		}

		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	class SubmitTipListener implements View.OnClickListener {
		public void onClick(View view) {
			// Errors are collected so that every problem appears together in one dialog.
			List<String> errors = new ArrayList<String>();

			if ("".equals(mViewHolder.tip_text.getText().toString())) errors.add(getString(R.string.please_provide_description));
			if (selectedOrganization == null) errors.add(getString(R.string.Please_choose_an_organization));
			
			if (!mAnonymous) {
				String phone = getPhone();
				String email = getEmail();

				// Null means invalid. An empty field passes here and is caught only by the
				// phone-or-email check below when identity is forced.
				if (phone	== null) errors.add(getString(R.string.Please_provide_a_valid_phone_number));
				if (email	== null) errors.add(getString(R.string.Please_provide_a_valid_email_address));
				if (forceIdentity && mViewHolder.name.getText().length() == 0) errors.add(getString(R.string.Please_provide_name));
				// With identity forced, at least one contact channel is required. When identity is
				// not forced, sending both empty is accepted.
				if (forceIdentity && phone != null && phone.length() == 0 && email != null && email.length() == 0) errors.add(getString(R.string.Please_provide_either_phone_or_email));
		    }

			if (errors.size() != 0) {
				PLUtil.getAlertDialogBuilder(TipLine.this).setMessage(TextUtils.join("\n", errors))
				.setPositiveButton(R.string.ok, null)
				.show().setCanceledOnTouchOutside(false);
			} else {
				new SendTip().execute();
			}
		}
	}

	/**
	 * Builds the multipart form from the current field values, posts it, and turns the JSON reply
	 * into a receipt or a failure dialog.
	 */
	class SendTip extends AsyncTask<Void, Void, JSONObject> {

		private ProgressDialog dlg;
		
		@Override
		protected void onPreExecute() {
			dlg = ProgressDialog.show(TipLine.this, "", "Submitting...", true);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			JSONObject response = null;
			// Without a network the response stays null, which onPostExecute reports as a server
			// failure.
			if (PLUtil.isNetworkOn()) {
				// Strict multipart mode with a fixed boundary, and UTF-8 for the text parts.
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, "---------------------------14737809831466499882746641449", Charsets.UTF_8);
				
				try {

					entity.addPart("text", new StringBody(mViewHolder.tip_text.getText().toString()));
					entity.addPart("category", new StringBody(getCategory()));
					entity.addPart("organizationID", new StringBody(String.valueOf(selectedOrganization.getId())));
					// Anonymity is sent as 1 or 0, and contact fields are added only when it is 0.
					entity.addPart("anonymous", new StringBody(String.valueOf(mAnonymous ? 1 : 0)));
					
					if (!mAnonymous) {
						entity.addPart("name", new StringBody(mViewHolder.name.getText().toString()));
						// Phone and email are read again here; validation has already passed, so
						// each one is a normalized value or "".
						entity.addPart("phoneNumber", new StringBody(getPhone()));
						entity.addPart("emailAddress", new StringBody(getEmail()));
					}
					
					if (mUseLocation) {
						entity.addPart("latitude", new StringBody(getLatitude()));
						entity.addPart("longitude", new StringBody(getLongitude()));
						// Coordinates have been captured, so further updates are stopped.
						LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						lm.removeUpdates(TipLine.this);
					}
					
					if (hasImage) {
						// Tries decode sizes from 1024 down to 256 and stops at the first one that
						// encodes. An OutOfMemoryError moves on to the next smaller size, and if
						// all four fail, no photo part is sent.
						for (int size: new int[] { 1024, 768, 512, 256 }) {
							try {
								Bitmap bmp = PLUtil.decodeFile(PLUtil.getCachedFile(imagePath), size);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
								byte[] image =  bos.toByteArray();
								if (image != null) entity.addPart("photo", new ByteArrayBody(image, "photo"));
								break;
							} catch (OutOfMemoryError e) {
								// Try the next smaller image size.
								continue;
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					// On an encoding failure the request is still sent, with only the parts added
					// before the error.
					e.printStackTrace();
				}
				
				PLUtil.analyticsTrackEvent(TipLine.this, "Send tip");
				
				// A null response from the API is treated like having no network.
				response = Api.tipSubmit(entity);
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(JSONObject response) {
			dlg.dismiss();
			// Failure means no response, or a response without a receiptMessage string.
			boolean fail = response == null;
			if (response != null) {
				 try {
					String receiptMessage = response.getString("receiptMessage");
					AlertDialog alert = PLUtil.getAlertDialogBuilder(TipLine.this)
						.setMessage(receiptMessage)
						.setTitle(getString(R.string.success))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The text and photo flag are cleared before finish, so onDestroy
								// saves an empty draft with no attached photo.
								mViewHolder.tip_text.setText("");
								hasImage = false;
								finish();
							}
						}).setCancelable(false).show();
					// The user must press OK, because that button clears the draft and closes the
					// screen.
					alert.setCanceledOnTouchOutside(false);
				} catch (JSONException e) {
					fail = true;
					e.printStackTrace();
				}
			}
			
			if (fail) {
				AlertDialog alert = PLUtil.getAlertDialogBuilder(TipLine.this).setMessage(R.string.tip_server_fail)
				.setPositiveButton(getString(R.string.ok), null).show();
				alert.setCanceledOnTouchOutside(false);
			}
		}
	}
	
}
