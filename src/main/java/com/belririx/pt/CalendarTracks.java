/*
 * Lists the calendar tracks stored as a JSON array in the calendarTracks setting, showing each
 * track's name and event count. Tapping a track opens CalendarTracksEvents with the track's name
 * as the title and its id. The rows are built once in onCreate. An empty or unparsable setting
 * throws JSONException, which is logged and leaves the list empty, so the no-tracks text is shown.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.ViewHolder;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarTracks extends PLListActivity {
    private JSONArray calendarTracks;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Tracks";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEmptyText(getString(R.string.No_calendar_tracks_found));

        List rows = new ArrayList();
        try {
            calendarTracks = new JSONArray(net.dorrilin.common.PLUtil.getSetting("calendarTracks", ""));
            for (int i = 0; i < calendarTracks.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and that null is
                // still added as a row.
                JSONObject jsonObject = calendarTracks.optJSONObject(i);
                rows.add(jsonObject);
            }
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
        }

        setListAdapter(new TracksListAdapter(rows));
        showLoading(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition reads from the list's adapter, whose items are the track JSON objects.
        JSONObject jsonObject = (JSONObject) l.getItemAtPosition(position);
        Intent intent = new Intent(this, CalendarTracksEvents.class);
        intent.putExtra("title", jsonObject.optString("name"));
        intent.putExtra("trackID", jsonObject.optInt("id"));
        startActivity(intent);
    }

    /**
     * Keeps a TwoLineRow holder as each view's tag, so recycled rows skip findViewById.
     */
    private class TracksListAdapter extends PLArrayAdapter {

        public TracksListAdapter(List rows) {
            super(rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder.TwoLineRow viewHolder = new ViewHolder.TwoLineRow();
                convertView = net.dorrilin.common.PLUtil.inflate(R.layout.two_line_detail_row, parent);
                viewHolder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(viewHolder);
            }

            final JSONObject jsonObject = (JSONObject) getItem(position);
            final ViewHolder.TwoLineRow viewHolder = (ViewHolder.TwoLineRow) convertView.getTag();

            viewHolder.line1.setText(jsonObject.optString("name"));
            // eventCount is read as text, so a missing count shows as " events" with nothing
            // before it.
            viewHolder.line2.setText(jsonObject.optString("eventCount") + " events");

            return convertView;
        }
    }
}
