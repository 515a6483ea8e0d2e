/*
 * Shows a calendar as a web page inside a WebViewFragment, or a menu when a category is given. The
 * page address is the url of the Calendar row whose ID is stored as the selected one for the
 * category. Choosing another entry in WebViewSelector returns the new ID as the result code, which
 * reloads the page and stores the choice. After each load a CheckIfPdfAsyncTask is started, and
 * onPrepareOptionsMenu adds or removes the "open in" item according to the fragment's isPdf flag.
 * Every settings key ends with the category, so each category keeps its own choice.
 */
package com.belririx.pt;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import net.dorrilin.common.CheckIfPdfAsyncTask;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.FrameLayout;

public class CalendarWeb extends PLFragmentActivity {
	
	/**
	 * Empty means the calendar screen; any other value selects the menu wording, the analytics
	 * name and the category's settings keys.
	 */
	private String mCategory = "";
	private String mTitle = "";
	private String mUrl = "";

	private WebViewFragment mWebViewFragment;
	
    /**
     * Held so that onDestroy can cancel it; each new selection replaces the reference with a new
     * task.
     */
    private AsyncTask mCheckIfPdfTask;
	
	protected String getAnalyticsViewTitle() {
		return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCategory = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString("calendarCategory") : "";
		mTitle = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";

		// This only warns; the screen is still built and the page load still goes ahead.
		if (!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
					.setMessage(R.string.network_required)
					.setNeutralButton(R.string.ok, null).show();
		}

		int currentCalendarID = PLUtil.getSetting(
				"calendars_web_selected" + mCategory, -1);
		
		if (currentCalendarID != -1) {
			// With no stored selection (-1), the address keeps its initial value and is passed to
			// the fragment as is.
			mUrl = getUrl(currentCalendarID);
		}
        
        Bundle args = new Bundle();
        
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);
        mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
        
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);
        
        // The fragment is added to a FrameLayout created in code and given R.id.root, so the
        // transaction has a container to attach to.
        getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
        
        mCheckIfPdfTask = new CheckIfPdfAsyncTask(mUrl, mWebViewFragment, this, false).execute();
	}

	@Override
	protected void onDestroy() {
		if(mCheckIfPdfTask != null) {
			mCheckIfPdfTask.cancel(true);
		}
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		action_menu = menu;
		
		// The fragment's own items come first, followed by the change and switch items when their
		// settings are true.
		mWebViewFragment.onCreateOptionsMenu(menu, null);
		
		if(PLUtil.getSetting("web_calendars_multiple" + mCategory, false)) {
			menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.change).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		if(PLUtil.getSetting("native_calendars" + mCategory, false)) {
			menu.add(Menu.NONE, R.id.ab_switch_calendars, Menu.NONE, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}		   

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mWebViewFragment.isPdf()) {
			if (menu.findItem(R.id.open_in) == null) {
				menu.add(Menu.NONE, R.id.open_in, Menu.NONE, R.string.open_in).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			menu.removeItem(R.id.open_in);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the fragment handles are consumed before the activity's own cases are checked.
		if (mWebViewFragment.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.ab_settings: {
			Intent i = new Intent(this, WebViewSelector.class);
			i.putExtra("type", Constants.CALENDAR_WEB);
			i.putExtra("category", mCategory);
			i.putExtra("title",
					getString("".equals(mCategory) ? R.string.Choose_Calendar : R.string.Choose_Menu));
			startActivityForResult(i, 0);
			return true;
		}
		case R.id.ab_switch_calendars: {
			// Records the integrated view as this category's default, then replaces this screen
			// with Calendar, carrying the same category and title.
			PLUtil.addSetting("calendar_defaultview_native" + mCategory, true);
			
	        Intent i = new Intent(this, Calendar.class);
	        i.putExtra("calendarCategory", mCategory);
	        i.putExtra("title", mTitle);
	        
	        startActivity(i);
	        finish();
	        return true;
		}
		case R.id.open_in: {
			try {
				// Opens the cached copy of the current address in an external PDF viewer; any
				// exception along the way is only logged.
				File file = PLUtil.getCachedFile(mUrl);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(i);
			} catch (Exception e) {
				PLLog.printStackTrace(e);
			}
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// WebViewSelector's result code carries the chosen calendar ID; any code other than
		// RESULT_CANCELED loads that calendar, records it as recent and as selected, and starts a
		// new PDF check.
		if (resultCode != RESULT_CANCELED) {
			mUrl = getUrl(resultCode);

			mWebViewFragment.loadWebsite(mUrl);

			PLUtil.updateRecent("WEB_recent" + mCategory, resultCode);
			PLUtil.addSetting("calendars_web_selected" + mCategory,
					resultCode);
			
	        mCheckIfPdfTask = new CheckIfPdfAsyncTask(mUrl, mWebViewFragment, this, false).execute();
		}
	}

	public void onBackPressed() {
		// Back first navigates inside the fragment; the activity closes only when the fragment
		// reports that it did not handle the press.
		if (!mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	private String getUrl(int calendarID) {
		String url = "";

        // Reads the url column of the Calendar row with this ID; a null cursor or no matching row
        // leaves the result at its initial value.
        Cursor c = Data.selectFromDB("SELECT url FROM Calendar WHERE _id = " + calendarID, db);
        if (c != null && c.moveToFirst()) {
        	url = c.getString(0);
        }

		return url;
	}
}
