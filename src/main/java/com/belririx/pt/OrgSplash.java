/*
 * Shows a full-screen splash with the launch image and the logged-in organization's address, phone
 * and website, each of which can be tapped. onCreate sets the background and starts
 * LoadOrgContactInfoTask. That task reads contact fields from the local Organization table and
 * asks the organizations API when the table yields no address line, phone or URL. It writes the
 * address and maps query into fields of the activity, then onPostExecute shows only the views
 * whose values are valid. viewAddress, callPhone and viewUrl read those same fields, and onDestroy
 * cancels the task.
 */
package com.belririx.pt;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrgSplash extends PLFragmentActivity {
	
	@Override
	protected String getAnalyticsViewTitle() { 
		return "Organization Splash";
	}
	
	private LoadOrgContactInfoTask loadOrgContactInfoTask;
	
	/**
	 * These fields are filled in by the background task; address is built by appending, so it has
	 * to start as an empty string rather than null.
	 */
	private String orgName = "";
	
	private String address = "";
	private String mapsLocation = null;
	private String phone = null;
	private String url = null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		setContentView(R.layout.org_splash);
        
		Bitmap bmp = PLUtil.decodeStream(
        		getResources().openRawResource(R.drawable.launch),
        		getResources().openRawResource(R.drawable.launch),
        		getWindowManager().getDefaultDisplay().getHeight());
		
		findViewById(R.id.container).setBackgroundDrawable(new BitmapDrawable(bmp));
		
		// Populate the address and phone views
		loadOrgContactInfoTask = new LoadOrgContactInfoTask();
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool is asked for explicitly there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadOrgContactInfoTask.execute();
		} else {
			loadOrgContactInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
    protected void onDestroy() {
    	if(loadOrgContactInfoTask != null) {
    		// A cancelled AsyncTask skips onPostExecute, so the views of a destroyed activity are
    		// not touched.
    		loadOrgContactInfoTask.cancel(true);
    	}
    	        
        super.onDestroy();
    }
	
	private class LoadOrgContactInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			String addressLine1 = null;
			String addressLine2 = null;
			String city = null;
			String state = null;
			String postCode = null;
			
			// First, try to get contact info from db
			int id = PLUtil.getLoginOrgID();
			// -1 means no logged-in organization, so the table lookup is skipped and the API
			// fallback below decides.
			if(id != -1) { // Check for valid, nonempty orgID
        		// Read the Organization table
        		Cursor c = Data.selectFromDB("SELECT addressLine1, addressLine2, city, state, zip, phone, url, name"
        				+ " FROM Organization WHERE _id = " + id, db);
    			if(c.moveToFirst()) {
    				addressLine1 = c.getString(0);
    				addressLine2 = c.getString(1);
    				city = c.getString(2);
    				state = c.getString(3);
    				postCode = c.getString(4);
    				phone = c.getString(5);
    				url = c.getString(6);
    				orgName = c.getString(7);
    			}
    			c.close();
            }
			
			// If no contact info in db, try to get from api
			if(addressLine1 == null && phone == null && url == null) {
	            JSONArray json = Api.OrganizationsGet(true);
	            // Only the first organization in the response is used; an empty array leaves every
	            // field as it was.
	            JSONObject o = json.optJSONObject(0);
	            if (o != null) {
	            	addressLine1 = o.optString("addressLine1");
	    			addressLine2 = o.optString("addressLine2");
	    			city = o.optString("city");
	    			state = o.optString("state");
	    			postCode = o.optString("postCode");
	    			phone = o.optString("phoneNumber");
	    			url = o.optString("url");
	    			orgName = o.optString("name");
	            }
			}
			
			// Fill in address string
			if(PLUtil.validateString(addressLine1)) {
				address += addressLine1 + "\n";
				if(PLUtil.validateString(addressLine2)) {
					address += addressLine2 + "\n";
				}
			}
			if(PLUtil.validateString(city)) {
				address += city + ", " + state + "  " + postCode;
			}
			
			if(PLUtil.validateString(address)) {
				// The organization name goes in parentheses after the address, so the maps query
				// reads like "...IL  62701 (Name)".
				mapsLocation = address + " (" + orgName + ")";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread after doInBackground; each detail view stays hidden unless its
			// value is valid.
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			if(PLUtil.validateString(address)) {
				TextView addr = (TextView)findViewById(R.id.address);
				addr.setText(address);
				addr.setVisibility(View.VISIBLE);
			}
			if(PLUtil.validateString(phone)) {
				TextView ph = (TextView)findViewById(R.id.phone);
				ph.setText(phone);
				ph.setVisibility(View.VISIBLE);
			}
			if(PLUtil.validateString(url)) {
				TextView urlView = (TextView)findViewById(R.id.url);
				urlView.setText(url);
				urlView.setVisibility(View.VISIBLE);
			}
		}
    }
	
	public void viewAddress(View v) {
		// Maps <3
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + this.mapsLocation));  
		startActivity(intent);
	}
	
	public void callPhone(View v) {
		try {
			// ACTION_VIEW with a tel: URI opens the dialer rather than placing the call, and a
			// device with no handler only logs the exception.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("tel:" + this.phone));  
			startActivity(intent);
		} catch(android.content.ActivityNotFoundException ex){
			// No app found to make calls
			ex.printStackTrace();
		}
	}
	
	public void viewUrl(View v) {
		PLUtil.visitWebsite(this.url, this);
	}
	
	public void dismissSplash(View v) {
		finish();
	}
}
