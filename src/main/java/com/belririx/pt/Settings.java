/*
 * Android settings screen that shows or hides rows based on login, branding, developer mode,
 * public-info and the "fromInbox" extra. It starts two AsyncTasks from onCreate. FetchLanguages
 * fills the languages list from a cached file or the API, and FetchAlertTriggers fills
 * alertTriggers, keyed by alertType, from a saved setting or the API. The toggle and threshold
 * handlers edit those same JSONObjects in place and pass one to UpdateTrigger, which saves the
 * whole map back to the "alertTriggers" setting and hands that trigger to Api.AlertTriggersPut.
 * Picking a different translation language clears the database, the home screen file and stored
 * update times, broadcasts "PL_LOCALE_CHANGE" and closes the screen.
 */
package com.belririx.pt;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.Checkable;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method taking a View is a row handler: it reads or edits alertTriggers, changes a
 * saved setting, or starts another activity or chooser.
 */
public class Settings extends PLActivity implements IcsAdapterView.OnItemSelectedListener {

	@Override
	protected String getAnalyticsViewTitle() {
		return "Settings";
	}

	/**
	 * The package name is read when the class initializes, so PLApplication's context must already
	 * exist by then. rateThisApp tries this market: link first.
	 */
	private static final String MARKET_LINK = "market://details?id="+PLApplication.getContext().getPackageName();

	/**
	 * Web link used by rateThisApp when no app handles the market: link, and as the text shared by
	 * shareThisApp.
	 */
	private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id="+PLApplication.getContext().getPackageName();

	private TextView languageNameTextView;

	/**
	 * One map per language with "id" and "name" strings, in API order; changeLanguage maps dialog
	 * item n to index n-1 because item 0 is the default entry.
	 */
	private List<Map> languages;

	private BroadcastReceiver receiver;

	/**
	 * Stays null when the query returns no cursor; otherwise it holds the joined summaries and
	 * notes, possibly empty.
	 */
	private String notes;

	/**
	 * The values are the same objects shown by displayAlertSettings, changed by toggleAlertUpdate
	 * and the threshold dialogs, and serialized by UpdateTrigger. If two triggers share an
	 * alertType, the later one wins.
	 */
	private Map<String, JSONObject> alertTriggers = Maps.newHashMap();

	private IcsSpinner spinner;

	/**
	 * Task handle kept so onDestroy can cancel it.
	 */
	private AsyncTask fetchTriggers;

	private AsyncTask fetchLanguages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		languages = Lists.newArrayList();

		languageNameTextView = (TextView) findViewById(R.id.languageName);

		// The receiver instance is kept in a field so onDestroy unregisters the same object.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new LocaleUpdated(),	new IntentFilter("PL_LOCALE_UPDATED"));

		((TextView)findViewById(R.id.version)).setText(getString(R.string.version, PLUtil.getVersionName(), PLUtil.getBuildString()));

		if (!PLUtil.isLoggedIn()) {
			findViewById(R.id.logout).setVisibility(View.GONE);
		}

		if (PLUtil.isBranded()) {
			findViewById(R.id.change_district).setVisibility(View.GONE);
		}

		if (PLUtil.isDeveloperMode()) {
			findViewById(R.id.setup_wizard).setVisibility(View.VISIBLE);
		}

		if (!PLUtil.isPublicInfoEnabled()) {
			findViewById(R.id.follow_schools).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.follow_schools)).setText(getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
		}

		// Only events with non-empty notes are returned. Two rows ("Trip", "Bring lunch") and
		// ("Exam", "Study") build "Trip\n\nBring lunch\n\n----\n\nExam\n\nStudy", since sep is
		// empty before the first row.
		Cursor c = Data.selectFromDB("SELECT summary, notes FROM CalendarEvent WHERE LENGTH(notes) > 0");
		if (c != null) {
			notes = "";
			String sep = "";
			while (c.moveToNext()) {
				notes += sep + c.getString(0) + "\n\n" + c.getString(1);
				sep = "\n\n----\n\n";
			}
			c.close();
		}
		// The notes row stays visible only when PLUtil.validateString accepts the gathered text.
		if (!PLUtil.validateString(notes)) {
			findViewById(R.id.notes).setVisibility(View.GONE);
		}

        // Hide most of the settings page components when from Inbox page
        if(getIntent().hasExtra("fromInbox"))
        {
            // Runs after the earlier visibility checks, so for the inbox entry point these rows
            // are hidden whatever login, branding or notes state made visible above.
            findViewById(R.id.logout).setVisibility(View.GONE);
            findViewById(R.id.change_district).setVisibility(View.GONE);
            findViewById(R.id.languageTranslationHeader).setVisibility(View.GONE);
            findViewById(R.id.languageTranslation).setVisibility(View.GONE);
            findViewById(R.id.miscHeader).setVisibility(View.GONE);
            findViewById(R.id.rateApp).setVisibility(View.GONE);
            findViewById(R.id.shareApp).setVisibility(View.GONE);
            findViewById(R.id.notes).setVisibility(View.GONE);
            findViewById(R.id.version).setVisibility(View.GONE);
        }

        // Offline, the dialog cannot be dismissed by an outside touch, and dismissing it finishes
        // the activity. The fetch tasks below still start.
        if (!PLUtil.isNetworkOn()) {
			Dialog dlg = PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.settings_not_available_without_internet))
					.setNeutralButton(R.string.ok, null)
					.show();
			// Called on the Dialog returned by show().
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Settings.this.finish();
				}
			});
		}

		// Shows the saved language name at once; FetchLanguages may replace it with "loading" and
		// then restore it in onPostExecute.
		setLanguageName();

		fetchTriggers = new FetchAlertTriggers().execute();

		fetchLanguages = new FetchLanguages().execute();

    }

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
		// onPostExecute, so no views are touched after destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (fetchTriggers != null) {
			fetchTriggers.cancel(false);
		}
		if (fetchLanguages != null) {
			fetchLanguages.cancel(false);
		}
		super.onDestroy();
	}

	private class LocaleUpdated extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reads the cached language list and refreshes it from the API when the cache is missing,
	 * unparseable or stale. A null API result returns false before languages is rebuilt, so the
	 * list keeps its earlier contents.
	 */
	private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			File languageFile = PLUtil.getCachedFile("translationLanguages");
			JSONArray jLanguages = null;
			// A parse failure is swallowed and leaves jLanguages null, which forces the API fetch
			// below.
			try {
				jLanguages = new JSONArray(PLUtil.getStringFromFile(languageFile));
			} catch (JSONException e) {
			}
			if (jLanguages ==  null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES)) {
				// Triggers onProgressUpdate on the UI thread so the label reads "loading" during
				// the network call.
				publishProgress();
				jLanguages = Api.TranslationLanguages();
				if (jLanguages == null) {
					return false;
				} else {
					try {
						// The cache file is written before the updated time is set; an IOException
						// is only logged, and the fetched list is still used below.
						new FileOutputStream(languageFile).write(jLanguages.toString().getBytes());
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (jLanguages != null) {
				// A fresh list replaces the field rather than adding to it, so repeated runs do
				// not duplicate entries.
				languages = Lists.newArrayList();
				for (int i = 0; i < jLanguages.length(); i++) {
					JSONObject jLanguage = jLanguages.optJSONObject(i);
					Map language = Maps.newHashMap();
					language.put("id", jLanguage.optString("id"));
					language.put("name", jLanguage.optString("name"));
					languages.add(language);
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// changeLanguage compares the label with this string to decide whether an empty list
			// means "still loading" or "failed".
			languageNameTextView.setText(R.string.loading);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on both success and failure and puts the saved language name back on the label.
			setLanguageName();
		}
	}

	/**
	 * Loads alert triggers from the API when the resource is stale. Otherwise it uses the JSON
	 * saved in "alertTriggers" and falls back to the API when that setting yields no array.
	 */
	private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			JSONArray triggers;
			if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)) {
				triggers = Api.AlertTriggersGet();
			} else {
				JSONArray jTriggers = Api.makeJsonArray(PLUtil.getSetting("alertTriggers", (String)null));
				if (jTriggers != null) {
					triggers = jTriggers;
				} else {
					triggers = Api.AlertTriggersGet();
				}
			}
			if (triggers == null) {
				return false;
			} else {
				// The array is saved and its updated time is reset even when it was just read from
				// the setting, so a cached copy restarts its freshness period.
				PLUtil.addSetting("alertTriggers", triggers.toString());
				PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
				for (int i = 0; i < triggers.length(); i++) {
					JSONObject t = triggers.optJSONObject(i);
					// Keys come from each trigger's "alertType"; displayAlertSettings and the
					// toggle handlers look triggers up by these names.
					alertTriggers.put(t.optString("alertType"), t);
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The loading row is hidden on both outcomes; only failure shows the error row.
			findViewById(R.id.alert_loading).setVisibility(View.GONE);
			if (success) {
				displayAlertSettings();
			} else {
				findViewById(R.id.alert_error).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * For each of seven known alert types, shows its row only if the trigger exists and checks it
	 * from the trigger's "mobile" flag. When logged out, NewMessage and OrgStatusChange first copy
	 * the locally stored flag into the trigger. lastRow records the last shown row among those
	 * that assign it, and its background resource is cleared at the end.
	 */
	public void displayAlertSettings() {

		JSONObject trigger;
		CheckedTextView ctv;

		CheckedTextView lastRow = null;
		trigger  = alertTriggers.get("NewMessage");
		ctv = (CheckedTextView) findViewById(R.id.new_message);
		if (trigger != null) {
			if (!PLUtil.isLoggedIn()) {
				try {
					trigger.put("mobile", PLUtil.isNewMessageAlertOn());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ctv.setChecked(trigger.optBoolean("mobile"));
			ctv.setVisibility(View.VISIBLE);
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("MissingAssignment");
		ctv = (CheckedTextView) findViewById(R.id.missing_assignment);
		if (trigger != null) {
			ctv.setVisibility(View.VISIBLE);
			ctv.setChecked(trigger.optBoolean("mobile"));
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("ClassGradeDropped");
		ctv = (CheckedTextView) findViewById(R.id.class_grade_drop);
		if (trigger != null) {
			boolean checked = trigger.optBoolean("mobile");
			ctv.setChecked(checked);
			ctv.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.threshold_cgd_value)).setText(trigger.optString("threshold"));
			if (checked) {
				// The threshold row is visible only while the alert is on; toggleAlertUpdate keeps
				// this in step through its enabledView argument.
				findViewById(R.id.threshold_cgd).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.threshold_cgd).setVisibility(View.GONE);
			}
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("LowAssignmentScore");
		ctv = (CheckedTextView) findViewById(R.id.low_score);
		if (trigger != null) {
			boolean checked = trigger.optBoolean("mobile");
			ctv.setChecked(checked);
			ctv.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.threshold_ls_value)).setText(trigger.optString("threshold") + "%");
			if (checked) {
				findViewById(R.id.threshold_ls).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.threshold_ls).setVisibility(View.GONE);
			}
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("ClassGradeUpdate");
		ctv = (CheckedTextView) findViewById(R.id.class_grade_update);
		if (trigger != null) {
			ctv.setChecked(trigger.optBoolean("mobile"));
			ctv.setVisibility(View.VISIBLE);
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("AssignmentUpdate");
		ctv = (CheckedTextView) findViewById(R.id.assignment_update);
		if (trigger != null) {
			ctv.setChecked(trigger.optBoolean("mobile"));
			ctv.setVisibility(View.VISIBLE);
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("OrgStatusChange");
		ctv = (CheckedTextView) findViewById(R.id.org_status_change);
		if (trigger != null) {
			if (!PLUtil.isLoggedIn()) {
				try {
					trigger.put("mobile", PLUtil.isOrgStatusChangeAlertOn());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ctv.setChecked(trigger.optBoolean("mobile"));
			ctv.setVisibility(View.VISIBLE);
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		trigger  = alertTriggers.get("CafeteriaBalance");
		ctv = (CheckedTextView) findViewById(R.id.cafeteria_balance);
		if (trigger != null) {
			boolean checked = trigger.optBoolean("mobile");
			ctv.setChecked(checked);
			ctv.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.threshold_cb_value)).setText("$" + trigger.optString("threshold"));
			if (checked) {
				findViewById(R.id.threshold_cb).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.threshold_cb).setVisibility(View.GONE);
			}
			lastRow = ctv;
		} else {
			ctv.setVisibility(View.GONE);
		}

		if (lastRow != null) {
			// A resource id of 0 removes the row's background.
			lastRow.setBackgroundResource(0);
		}
	}

	public void followSchools(View v) {
		Intent i = new Intent(this, SourceSelection.class);
		if(getIntent().hasExtra("fromInbox"))
		{
			// From the inbox, only the NOTIFICATIONS source type is offered; otherwise every
			// SourceType is offered.
			i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS));
		}
		else
		{
			i.putExtra("types", EnumSet.allOf(SourceSelection.SourceType.class));
		}

		i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
		startActivity(i);
	}

	public void startSetupWizard(View v) {
		Intent intent = new Intent(this, SetupWizard.class);
		startActivity(intent);
	}

	public void logout(View v) {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.Are_you_sure_you_want_to_log_out)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						PLUtil.analyticsTrackEvent(Settings.this, "Log out");
				    	// No state is changed here; the broadcast carries the logout, and then the
				    	// screen closes.
				    	PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
				    	Settings.this.finish();
				    }
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	public void changeDistrict(View v) {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.Are_you_sure_you_want_change_districts)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						PLUtil.analyticsTrackEvent(Settings.this, "Change district");
				    	PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
				    	Settings.this.finish();
				    }
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	public void sendNotes(View v) {
		PLUtil.analyticsTrackEvent(this, "Share notes");
	    Intent i = new Intent(Intent.ACTION_SEND);
	    i.setType("text/plain");
	    // Share intent carrying the notes text built in onCreate.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    i.putExtra(Intent.EXTRA_TEXT, notes);
	    startActivity(Intent.createChooser(i, getString(R.string.Send_using)));
	}

	public void setLanguageName() {
		// An empty saved name falls back to the localized "Default" label.
		String languageName = PLUtil.getSetting("selectedLanguageName", "");
		if (languageName.length() == 0) {
			languageName = getString(R.string.Default);
		}
		languageNameTextView.setText(languageName);
	}

	public void changeLanguage(View v) {
		// With an empty list, the error dialog appears only when the label does not read
		// "loading", so a tap during the fetch does nothing.
		if (languages.size() == 0) {
			if (!((TextView)findViewById(R.id.languageName)).getText().equals(getString(R.string.loading))) {
				PLUtil.getAlertDialogBuilder(this)
						.setMessage(R.string.error_occurred)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		} else {
			final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;
			List<String> languageNames = Lists.newArrayList();
			// Item 0 names the device language in itself, for example "Default - English".
			languageNames.add(getString(R.string.Default) + " - " + curLocale.getDisplayLanguage(curLocale));
			for (Map m: languages) {
				languageNames.add((String)m.get("name"));
			}
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(getString(R.string.Select_language))
					.setItems(languageNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	// With no saved choice, the old id is the device language. Choosing
					    	// Default then compares "en" with "en" and nothing further happens.
					    	String oldLanguageID = PLUtil.getSetting("selectedLanguageID", "");
					    	if (oldLanguageID.length() == 0) {
					    		oldLanguageID = curLocale.getLanguage();
					    	}
					    	String newLanguageID;
					    	if (item == 0) {
					    		newLanguageID = curLocale.getLanguage();
					    		// Choosing Default removes both saved keys rather than storing the
					    		// device language.
					    		PLUtil.deleteSetting("selectedLanguageID");
					    		PLUtil.deleteSetting("selectedLanguageName");
					    	} else {
					    		Map selectedLanguage = languages.get(item - 1);
					    		newLanguageID = (String)selectedLanguage.get("id");
					    		PLUtil.addSetting("selectedLanguageID", newLanguageID);
					    		PLUtil.addSetting("selectedLanguageName", (String)selectedLanguage.get("name"));
					    	}
					    	// Only an actual change clears the database, home_screen.json and
					    	// stored update times, so content is fetched again for the new
					    	// language. The locale broadcast is sent before the screen finishes.
					    	if (!oldLanguageID.equals(newLanguageID)) {
								setLanguageName();
								PLUtil.analyticsTrackEvent(Settings.this, "Auto translate", languageNameTextView.getText().toString());
					    		db.clearDB();
					    		PLApplication.getContext().deleteFile("home_screen.json");
					    		PLUtil.clearUpdatedTimes();
					    		PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
					    		Settings.this.finish();
					    	}
					    }})
					.setNegativeButton(getString(R.string.cancel), null)
					.create()
					.show();
		}
	}

	public void rateThisApp(View v) {
		PLUtil.analyticsTrackEvent(this, "Rate this app");
		try {
			// ActivityNotFoundException means no app handles market: links, so the web URL is
			// opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK)));
		}
	}

	public void shareThisApp(View v) {
		PLUtil.analyticsTrackEvent(this, "Share this app");
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Check_out_app, getString(R.string.app_name)));
		i.putExtra(Intent.EXTRA_TEXT, PLAY_STORE_LINK);
		startActivity(Intent.createChooser(i, getString(R.string.Share_using)));
	}

	public void toggleNewMessage(View v) {
		// Besides updating the trigger, the new state is stored under "newMessageAlert".
		PLUtil.addSetting("newMessageAlert", toggleAlertUpdate(v, "NewMessage", 0));
	}

	public void toggleOrgStatus(View v) {
		// Besides updating the trigger, the new state is stored under "orgStatusChangeAlert".
		PLUtil.addSetting("orgStatusChangeAlert", toggleAlertUpdate(v, "OrgStatusChange", 0));
	}

	public void toggleMissingAssignment(View v) {
		toggleAlertUpdate(v, "MissingAssignment", 0);
	}

	public void toggleClassGradeDrop(View v) {
		toggleAlertUpdate(v, "ClassGradeDropped", R.id.threshold_cgd);
	}

	public void setClassGradeDropThreshold(View v) {
		final JSONObject trigger = alertTriggers.get("ClassGradeDropped");
		// The chosen letter is stored as is in the trigger's "threshold".
		final String[] thresholds = new String[]{"A", "A-", "B+", "B", "B-", "C+", "C", "C-", "D+", "D", "D-"};
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.threshold_grade)
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(thresholds, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	try {
				    		// Edits the shared trigger object in alertTriggers, so UpdateTrigger
				    		// saves the new threshold with the whole map.
				    		trigger.put("threshold", thresholds[item]);
				    		((TextView)findViewById(R.id.threshold_cgd_value)).setText(thresholds[item]);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	}
				        PLUtil.execute(new UpdateTrigger(trigger));
				    }
				})
				.show();
	}

	public void toggleLowScore(View v) {
		toggleAlertUpdate(v, "LowAssignmentScore", R.id.threshold_ls);
	}

	public void setLowScoreThreshold(View v) {
		final JSONObject trigger = alertTriggers.get("LowAssignmentScore");
		final List<String> thresholds = Lists.newArrayList();
		int start = 100;
		// Builds 51 entries from "100%" (i = 0) down to "50%" (i = 50).
		for (int i = 0; i < 51; i++) {
			thresholds.add((start - i) + "%");
		}
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.threshold_score)
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(thresholds.toArray(new String[0]), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	String threshold = thresholds.get(item);
				    	try {
				    		// "%" is stripped before storing, so "70%" is saved as "70".
				    		trigger.put("threshold", threshold.replace("%", ""));
				    		((TextView)findViewById(R.id.threshold_ls_value)).setText(threshold);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	}
				        PLUtil.execute(new UpdateTrigger(trigger));
				    }
				})
				.show();
	}

	public void toggleClassGradeUpdate(View v) {
		toggleAlertUpdate(v, "ClassGradeUpdate", 0);
	}

	public void toggleAssignmentUpdate(View v) {
		toggleAlertUpdate(v, "AssignmentUpdate", 0);
	}

	public void toggleCafeteriaBalance(View v) {
		toggleAlertUpdate(v, "CafeteriaBalance", R.id.threshold_cb);
	}

	public void setCafeteriaBalanceThreshold(View v) {
		final JSONObject trigger = alertTriggers.get("CafeteriaBalance");
		// The "$" is stripped before storing, so "$5" is saved as "5".
		final String[] thresholds = new String[]{"$0", "$1", "$2", "$5", "$10", "$20"};
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.Balance_drops_below)
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(thresholds, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	try {
				    		trigger.put("threshold", thresholds[item].replace("$", ""));
				    		((TextView)findViewById(R.id.threshold_cb_value)).setText(thresholds[item]);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	}
				        PLUtil.execute(new UpdateTrigger(trigger));
				    }
				})
				.show();
	}

	/**
	 * Flips the checkable row, then derives the new state from the trigger's current "mobile" flag
	 * rather than from the view. The two stay matched because displayAlertSettings set them equal.
	 * Returns the new state so callers can store it locally. An enabledView of 0 means the alert
	 * has no threshold row.
	 */
	public boolean toggleAlertUpdate(View v, String triggerName, int enabledView) {
		((Checkable)v).toggle();
		boolean enabled;
		JSONObject trigger = alertTriggers.get(triggerName);
		enabled = !trigger.optBoolean("mobile");
		try {
			trigger.put("mobile", enabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (enabledView != 0) {
			findViewById(enabledView).setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		// Passes the whole edited trigger; UpdateTrigger reads its flag and threshold when it
		// runs.
		PLUtil.execute(new UpdateTrigger(trigger));
		return enabled;
	}

	/**
	 * Saves all triggers as one JSON array in the "alertTriggers" setting, the format
	 * FetchAlertTriggers reads back, logs an analytics event and calls Api.AlertTriggersPut for
	 * this one trigger. The saved array follows HashMap order, not API order.
	 */
	private class UpdateTrigger implements Runnable {
		JSONObject trigger;

		public UpdateTrigger(JSONObject trigger) {
			this.trigger = trigger;
		}

		@Override
		public void run() {
			PLUtil.addSetting("alertTriggers", new JSONArray(alertTriggers.values()).toString());
			PLUtil.analyticsTrackEvent("Alert Settings - " + trigger.optString("shortDescription"),
					"Toggle alert " + (trigger.optBoolean("mobile") ? "on" : "off"));
			// The threshold is passed only when the trigger has that key, so alerts without one
			// send null.
			Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), trigger.has("threshold") ? trigger.optString("threshold") : null);
		}
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}

	/**
	 * Never reset except on the fifth tap, so taps spread over any amount of time add up within
	 * one screen instance.
	 */
	private int versionTappedCount = 0;

	// Five taps on the version open a hidden developer menu
	public void versionTapped(View v) {
		versionTappedCount++;
		if (versionTappedCount == 5) {
			versionTappedCount = 0;
			String developerModeItem = PLUtil.isDeveloperMode() ? "Disable developer mode" : "Enable developer mode";
			new AlertDialog.Builder(this)
					.setTitle("Misc")
					.setNegativeButton(android.R.string.cancel, null)
					.setItems(new String[]{"Change cache time", developerModeItem}, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
							alert.setTitle("Enter cache time in seconds");
							// Shows the stored override in seconds, or "Default" when none is
							// saved.
							alert.setMessage("Current: " + (PLUtil.checkForSetting("overriddenStaleThreshold") ? PLUtil.getSetting("overriddenStaleThreshold", -1) : "Default"));

							final EditText input = new EditText(Settings.this);
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
							alert.setView(input);

							alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = input.getText().toString();
									// Empty input deletes the override rather than storing a
									// number; the keyboard is limited to digits.
									if (PLUtil.validateString(value)) {
										PLUtil.addSetting("overriddenStaleThreshold", Integer.parseInt(value));
									} else {
										PLUtil.deleteSetting("overriddenStaleThreshold");
									}
								}
							});

							alert.setNegativeButton(android.R.string.cancel, null);

							alert.setNeutralButton("Default", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									PLUtil.deleteSetting("overriddenStaleThreshold");
								}
							});

							alert.show();
						} else if (item == 1) {
							// The setup_wizard row's visibility is set only in onCreate, so the
							// change shows the next time this screen opens.
							PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
				    	}
				    }
				})
				.show();
		}
	}

}
