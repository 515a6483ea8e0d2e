/*
 * Reads the account id from the launching intent, then fetches attendance off the main thread
 * through LoadAttendance and, when it returns, fills a read-only list with one three-text row per
 * record. The accountID field is shared with the task, so onCreate must set it before the task
 * starts. Loading shows until the answer arrives. A null answer becomes an error message instead
 * of a list.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The attendance records of "accountID": the day and class of each, with its status beside it.
 */
public class AccountAttendance extends PLListActivity {
    /**
     * Taken from the "accountID" extra. It is -1 when the extra is absent, and that value is sent
     * to the server as it is.
     */
    private int accountID;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Attendance";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountID = getIntent().getIntExtra("accountID", -1);
        setTitle(R.string.attendance);
        setEmptyText(R.string.No_attendance);

        // The spinner is cleared in onPostExecute, whatever the answer.
        showLoading(true);
        addTask(new LoadAttendance().execute());
    }

    private class LoadAttendance extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // 0 for both class and term: every record of the account.
            return Api.accountAttendance(accountID, 0, 0);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showLoading(false);
            if (result == null) {
                showError(getString(R.string.unable_to_retrieve, "attendance"));
                return;
            }

            List<JSONObject> records = new ArrayList<JSONObject>();
            JSONArray jRecords = result.optJSONArray("attendance");
            // A missing "attendance" array stops the loop at once and leaves an empty list, so the
            // empty text set in onCreate shows instead of an error.
            for (int i = 0; jRecords != null && i < jRecords.length(); i++) {
                records.add(jRecords.optJSONObject(i));
            }
            // Resource id 0 is given because getView below inflates its own layout and never uses
            // the adapter's.
            setListAdapter(new ArrayAdapter<JSONObject>(AccountAttendance.this, 0, records) {
                @Override
                public boolean isEnabled(int position) {
                    // Rows are for display only, so none can be tapped or selected.
                    return false;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused as it is. All three of its text views are
                    // overwritten below, so no old text stays.
                    if (convertView == null)
                        convertView = PLUtil.inflate(AccountAttendance.this, R.layout.list_row_two_detail, parent);
                    JSONObject record = getItem(position);
                    // The date string is parsed with the API's UTC format and rewritten with the
                    // full weekday name, the full month name, the day of month without padding and
                    // a four-digit year.
                    String date = DateTime.parse(record.optString("date"), PLUtil.getApiDateFormatUtc())
                            .toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"));
                    ((TextView) convertView.findViewById(R.id.first_text)).setText(date);
                    ((TextView) convertView.findViewById(R.id.second_text)).setText(record.optString("courseName"));
                    ((TextView) convertView.findViewById(R.id.detail_text)).setText(record.optString("status"));
                    return convertView;
                }
            });
        }
    }
}
