/*
 * Lists alerts of one type, taken from the launching intent, and opens a detail screen for a
 * tapped alert. At startup the type picks the title, and a background task fetches the alerts,
 * keeps the entries filed under that type and builds the adapter. Back on the UI thread the task
 * shows the list and then marks the type as read. The adapter picks a one, two or three line row
 * layout from whether the alert is about the user's own account and whether it is an assignment.
 * Cafeteria balance alerts take their own paths for layout, detail text and taps.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLListActivity {
	private AlertListAdapter mAlertListAdapter;
	private LoadAlertsTask mLoadAlertsTask;
	private MenuItem mSearchMenuItem;
	/**
	 * Read from the alertType extra. It chooses the title, the request, the JSON array read from
	 * the response and the type marked read; it stays null when the extra is missing.
	 */
	private String mAlertType;
	private ViewSwitcher mViewSwitcher;
	/**
	 * True only for CafeteriaBalance. It changes the row layout, the detail text and what a tap
	 * opens.
	 */
	private boolean isCafeteriaBalance;
	/**
	 * Set by the background task from the first alertDetail entry. It stays null when that entry
	 * or key is missing, and taps then go to the account screen.
	 */
	private String cafeteriaLink;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be found before initialize(), because the task's onPreExecute uses the switcher as
        // soon as it is started.
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        initialize();
    }
    
    @Override
    protected String getAnalyticsViewTitle() {
    	// An unknown type leaves the name empty, giving just "Alert List - ".
    	String alertTypeName = "";
    	if("ClassGradeUpdate".equals(mAlertType))
    		alertTypeName = "Class grade update";
    	else if("AssignmentUpdate".equals(mAlertType))
    		alertTypeName = "Assignment update";
    	else if("MissingAssignment".equals(mAlertType))
    		alertTypeName = "Missing assignment";
    	else if("LowAssignmentScore".equals(mAlertType))
    		alertTypeName = "Low score";
    	else if("ClassGradeDropped".equals(mAlertType))
    		alertTypeName = "Class grade drop";
    	else if("CafeteriaBalance".equals(mAlertType))
    		alertTypeName = "Cafeteria balance";
        return "Alert List - "+alertTypeName;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cancelling keeps onPostExecute from running, so a finished load does not set an adapter
    	// on a destroyed activity.
    	if(mLoadAlertsTask != null)
    		mLoadAlertsTask.cancel(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	default:
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Items are the JSONObjects the task collected from the response.
    	JSONObject alert = (JSONObject) l.getItemAtPosition(position);
    	if(isCafeteriaBalance){
    		if(PLUtil.validateString(cafeteriaLink)){
        		PLUtil.visitWebsite(cafeteriaLink, this);
    		}
    		else {
    			Intent intent = new Intent(this, AccountInfo.class);
    			// optInt gives 0 when studentAccountID is absent, so the screen then receives
    			// account id 0.
    			intent.putExtra("accountID", Integer.valueOf(alert.optInt("studentAccountID")));
    			startActivity(intent);
    		}
    	} else {
    		// Alerts without an isAssignment flag count as class alerts.
    		if(alert.optBoolean("isAssignment", false)){
    			Intent intent = new Intent(this, AccountAssignment.class);
    			intent.putExtra("assignment", alert.toString());
    			startActivity(intent);
    		} else {
    			Intent intent = new Intent(this, AccountClass.class);
    			intent.putExtra("accountID", Integer.valueOf(alert.optInt("studentAccountID")));
    			intent.putExtra("class", alert.toString());
    			intent.putExtra("fromAlert", true);
    			startActivity(intent);
    		}
    	}
    }

    private void initialize(){
    	mAlertType = getIntent().getStringExtra("alertType");
    	// Without a type nothing is loaded and the title stays unset.
    	if(mAlertType == null)
    		return;
    	
    	isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);
    	
    	String title = "";
    	if("ClassGradeUpdate".equals(mAlertType))
    		title = getString(R.string.alert_description_class_grade_update);
    	else if("AssignmentUpdate".equals(mAlertType))
    		title = getString(R.string.alert_description_assignment_update);
    	else if("MissingAssignment".equals(mAlertType))
    		title = getString(R.string.alert_description_missing_assignment);
    	else if("LowAssignmentScore".equals(mAlertType))
    		title = getString(R.string.alert_description_low_score);
    	else if("ClassGradeDropped".equals(mAlertType))
    		title = getString(R.string.alert_description_class_grade_drop);
    	else if("CafeteriaBalance".equals(mAlertType))
    		title = getString(R.string.alert_description_cafeteria_balance);
    	
    	this.setTitle(title);
    	
    	mLoadAlertsTask = new LoadAlertsTask();
    	// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is named
    	// so that this load does not wait behind other tasks.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        	mLoadAlertsTask.execute();
    	else
    		mLoadAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	private class LoadAlertsTask extends AsyncTask<Void, Void, List<Object>>{

		protected void onPreExecute(){
			mViewSwitcher.setDisplayedChild(Constants.LIST_LOADING);
		}
		@Override
		protected List<Object> doInBackground(Void... params) {
			ArrayList<Object> alertList = new ArrayList<Object>();
	    	// A null response skips parsing and leaves an empty list, which still becomes an
	    	// adapter below.
	    	JSONObject alertsJSON = Api.AlertsGet(mAlertType);

	    	if(alertsJSON != null){	
	    		try {
	    			// The alerts object holds one array per type, so MissingAssignment reads
	    			// alerts.MissingAssignment.
	    			JSONArray alerts = alertsJSON.getJSONObject("alerts").getJSONArray(mAlertType);
					for (int x = 0; x < alerts.length(); x++) {
						alertList.add(alerts.getJSONObject(x));
					}
					
					// If alertDetail is missing, the exception comes after the loop, so the alerts
					// already added are kept and only cafeteriaLink stays unset.
					JSONObject details = alertsJSON.getJSONArray("alertDetail").getJSONObject(0);
					cafeteriaLink = details.optString("cafeteriaLink", null);

				} catch (JSONException e) {
					e.printStackTrace();
				} 
	    	}
			// The adapter is built here and passed to onPostExecute through the field, not through
			// the returned value.
			mAlertListAdapter = new AlertListAdapter(alertList);
			return null;
		}

		protected void onPostExecute(List<Object> result){
			setListAdapter(mAlertListAdapter);
			mViewSwitcher.setDisplayedChild(Constants.LIST_CONTENT);
			if(mSearchMenuItem != null)
				mSearchMenuItem.setVisible(true);
			PLUtil.Load(new Runnable(){
				public void run(){
					// Alerts are marked read only after the list is on screen.
					Api.AlertsMarkAsRead(mAlertType);
				}
			});
		}
	}
	
	class AlertListAdapter extends ArrayAdapter<Object> {
		ArrayList<Object> rows = new ArrayList<Object>();
		
		private class ViewHolder {
			TextView courseName;
			TextView assignmentName;
			TextView studentName;
			TextView detail;
			boolean isMe;
			boolean isAssignment;
		}
		
		public AlertListAdapter(List<Object> alerts) {
			// No layout resource is given because getView inflates its own rows.
			super(AlertList.this, -1, alerts);
			rows.addAll(alerts);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			int layoutID =  R.layout.list_row_one_detail;
			JSONObject alert = (JSONObject) getItem(position);
			ViewHolder holder;

			// An alert without studentAccountID compares as 0 against the user's id.
			boolean isMe = PLUtil.getMyAccountID() == alert.optInt("studentAccountID");
			boolean isAssignment = alert.optBoolean("isAssignment", false);
			
			View rowView = convertView;
	    	// The layout is chosen only when inflating, also when a reused row was made for another
	    	// kind. Cafeteria and own class rows use one text line, own assignments two, and others'
	    	// assignments three, with the student name last.
	    	if(rowView == null || ((ViewHolder) rowView.getTag()).isMe != isMe || ((ViewHolder) rowView.getTag()).isAssignment != isAssignment){
	    		if(!isCafeteriaBalance) {
	    			if(isMe) {
	    				if(isAssignment)
	    					layoutID = R.layout.list_row_two_detail;
	    			} else {
	    				layoutID = isAssignment ? R.layout.list_row_three_detail : R.layout.list_row_two_detail;
	    			}
	    		}
	    		
	    		// A reused row is kept only when its holder's two flags match this alert, so the
	    		// fields found below always fit the layout they came from.
	    		rowView = PLUtil.inflate(layoutID, parent);
	    		holder = new ViewHolder();
	    		holder.courseName = (TextView) rowView.findViewById(R.id.first_text);
	    		if(isAssignment)
    				holder.assignmentName = (TextView) rowView.findViewById(R.id.second_text);
	    		if(!isMe)
	    			holder.studentName = (TextView) rowView.findViewById(isCafeteriaBalance ? R.id.first_text : isAssignment ? R.id.third_text : R.id.second_text);
	    		holder.detail = (TextView) rowView.findViewById(R.id.detail_text);
	    		holder.isMe = isMe;
	    		holder.isAssignment = isAssignment;
	    		rowView.setTag(holder);
	    	}

	    	holder = (ViewHolder) rowView.getTag();
	    	if(holder.studentName != null)
	    		holder.studentName.setText(alert.optString("studentName"));
	    	
	    	if(!isCafeteriaBalance){
	    		holder.courseName.setText(alert.optString("courseName"));
	    		// Only assignment rows have this field. The description is shown, falling back to
	    		// the alert's type when it is empty.
	    		if(holder.assignmentName != null){
		    		if(PLUtil.validateString(alert.optString("description")))
		    			holder.assignmentName.setText(alert.optString("description"));
		    		else
		    			holder.assignmentName.setText(alert.optString("type"));
	    		}
	    	}
	    	
	    	String detail;
	    	// A cafeteria balance of "12.50" shows as "$12.50". Assignments show the score, or the
	    	// grade when there is no score, and classes show gradeDisplay.
	    	if(isCafeteriaBalance)
	    		detail = "$"+alert.optString("balance");
	    	else if(isAssignment){
	    		if(PLUtil.validateString(alert.optString("score")))
	    			detail = alert.optString("score");
	    		else
	    			detail = alert.optString("grade");
	    			
	    	}
	    	else 
	    		detail = alert.optString("gradeDisplay");
	    	
	    	// The detail view is hidden rather than left blank when no value is usable.
	    	if(PLUtil.validateString(detail)) {
	    		holder.detail.setVisibility(View.VISIBLE);
	    		holder.detail.setText(detail);
	    	} else {
	    		holder.detail.setVisibility(View.GONE);
	    	}

	    	return rowView;
	    }
	}

}
