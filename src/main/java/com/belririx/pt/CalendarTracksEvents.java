/*
 * Shows the events of one calendar track as a list grouped by day, and opens an event's detail
 * screen when a row is tapped. onCreate reads the track ID and starts LoadEvents. That task takes
 * the track's JSON from the API when the cached copy is stale, or from the stored setting
 * otherwise. It then upserts the referenced calendars and events into the database and builds the
 * adapter, which onPostExecute installs or replaces with an error message.
 */
package com.belririx.pt;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;

import org.holoeverywhere.widget.ListView;
import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLListActivity {

	/**
	 * Track whose events are loaded, and the key of the cached JSON setting; it is -1 when the
	 * launching intent has no "trackID" extra.
	 */
	private int trackID;
	
	protected String getAnalyticsViewTitle() {
		return "Tracks - Events";
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackID = getIntent().getIntExtra("trackID", -1);
		
		setEmptyText(getString(R.string.No_events));	
		
		// Loading runs off the UI thread, and the list shows nothing until onPostExecute installs
		// an adapter or an error.
		addTask(new LoadEvents().execute());
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, CalendarEventDetail.class);
		// Each list item is the ContentValues built for an event, so its "_id" column is passed on
		// as the event ID string.
		i.putExtra("eventID", ((ContentValues)l.getItemAtPosition(position)).getAsString("_id"));
		startActivity(i);
	}
	
	private class LoadEvents extends AsyncTask<Integer, List, Calendar.CompleteEventListAdapter> {
		
		@Override
		protected Calendar.CompleteEventListAdapter doInBackground(Integer... params) {
			
			Calendar.CompleteEventListAdapter adapter = null;
			
			JSONObject calendarEvents = null;
			
			// A fresh fetch is cached under "tracks_events_<trackID>" and stamped only when the
			// API returned data, so a failed fetch leaves the resource stale and the next load
			// tries the network again.
			if(PLUtil.isResourceStale(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID)) {
				calendarEvents = Api.CalendarTracksEventsGet(trackID);
				
				if(calendarEvents != null) {
					PLUtil.addSetting("tracks_events_" + trackID, calendarEvents.toString());
					PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
				}
			} else {
				try {
					// If the cached text does not parse, the error is logged and calendarEvents
					// stays null, which ends in the error message instead of a list.
					calendarEvents = new JSONObject(PLUtil.getSetting("tracks_events_" + trackID, ""));
				} catch(JSONException e) {
					PLLog.printStackTrace(e);
				}
			}
			
			if(calendarEvents != null) {
				JSONObject calendars = calendarEvents.optJSONObject("calendars");
				JSONArray eventsArray = calendarEvents.optJSONArray("calendarEvents");
				
				if(calendars != null && eventsArray != null) {
					// Make sure all referenced calendars exist
					
					Dao<Cal, Integer> calendarDB = null;
					try {
						calendarDB = db.getCalendars();
					} catch(SQLException e) {
						PLLog.printStackTrace(e);
					}
					
					// Remembers each calendar by ID for this load, so a calendar shared by many
					// events is upserted once; for example, five events of calendar "3" cause one
					// Cal.insertOrUpdate and four map hits.
					Map<String, Cal> calendarMap = new HashMap<String, Cal>();
					
					adapter = new Calendar.CompleteEventListAdapter(CalendarTracksEvents.this);
					// The TreeMap keeps day keys in ascending order, and the adapter holds this
					// same map, so the events filed below are what update() presents.
					TreeMap<DateMidnight, List<ContentValues>> eventMap = new TreeMap<DateMidnight, List<ContentValues>>();
					adapter.eventMap = eventMap;
					
					for(int i = 0; i < eventsArray.length(); i++) {
						JSONObject calendarEvent = eventsArray.optJSONObject(i);
						
						if(calendarEvent != null) {
							String calendarID = calendarEvent.optString("calendarID");
							
							Cal calendar = calendarMap.get(calendarID);
							
							if(calendar == null) {
								JSONObject calendarJSON = calendars.optJSONObject(calendarID);
								calendar = Cal.insertOrUpdate(calendarJSON, calendarDB);
								calendarMap.put(calendarID, calendar);
							}
							
							// The event row is stored linked to its calendar, and the returned
							// ContentValues is then filed under its day in eventMap.
							ContentValues cv = CalendarEvent.insertOrUpdate(calendarEvent, db, calendar);
							CalendarEvent.populateEventMapForContentValues(eventMap, cv);
						}
					}
					
					adapter.update();
				}
			}
			
			return adapter;
		}
		
		protected void onPostExecute(Calendar.CompleteEventListAdapter result) {
			// A null adapter means there was no usable JSON, or the "calendars" or
			// "calendarEvents" key was missing; showLoading(false) runs in both branches.
			if(result == null) {
				showError(getString(R.string.error_occurred));
			} else {
				setListAdapter(result);
			}
			
			showLoading(false);
		}
	}
}
