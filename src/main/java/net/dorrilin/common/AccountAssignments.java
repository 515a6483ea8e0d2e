/*
 * Lists one account's upcoming or missing assignments. onCreate reads the account id and the two
 * flags from the intent, shows the loading state, and starts LoadAssignments through addTask. The
 * task fetches in the background and, on the UI thread, wraps the returned array in an adapter
 * that draws each item with the static assignmentRow. A tap sends the tapped item's JSON text to
 * AccountAssignment.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An account's upcoming ("upcoming") or missing ("missing") assignments, as the server lists them
 * for "accountID". A tap opens the assignment.
 */
public class AccountAssignments extends PLListActivity {
    private int accountID;
    private boolean upcoming;
    private boolean missing;

    @Override
    protected String getAnalyticsViewTitle() {
        // When both flags are set, missing decides the title.
        return missing ? "Missing Assignments" : "Upcoming Assignments";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when the extra is absent.
        accountID = getIntent().getIntExtra("accountID", -1);
        upcoming = getIntent().getBooleanExtra("upcoming", false);
        missing = getIntent().getBooleanExtra("missing", false);
        setTitle(missing ? R.string.missing_assignments : R.string.upcoming_assignments);
        setEmptyText(R.string.No_assignments);

        showLoading(true);
        addTask(new LoadAssignments().execute());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, AccountAssignment.class);
        // The item is a JSONObject, so toString yields JSON text that AccountAssignment parses
        // back.
        intent.putExtra("assignment", l.getItemAtPosition(position).toString());
        startActivity(intent);
    }

    /**
     * The name, the class and due date under it, and the grade (or score, or "Missing") beside it.
     */
    static View assignmentRow(Context context, JSONObject assignment, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = PLUtil.inflate(context, R.layout.list_row_two_detail, parent);

        // Every assignment needs a dueDate in the API's UTC format, since it is parsed
        // unconditionally here.
        String dueDate = DateTime.parse(assignment.optString("dueDate"), PLUtil.getApiDateFormatUtc())
                .toString(DateTimeFormat.forPattern("MMM d, yyyy"));
        String detail = context.getString(R.string.Due_placeholder, dueDate);
        if (PLUtil.validateString(assignment.optString("courseName")))
            detail = assignment.optString("courseName") + ", " + detail;

        // score is used only when gradeDisplay is absent. "Missing" appears only when both give
        // nothing valid and the missing flag is true.
        String grade = assignment.optString("gradeDisplay", assignment.optString("score"));
        if (!PLUtil.validateString(grade) && assignment.optBoolean("missing"))
            grade = context.getString(R.string.Missing);

        ((TextView) convertView.findViewById(R.id.first_text)).setText(assignment.optString("name"));
        ((TextView) convertView.findViewById(R.id.second_text)).setText(detail);
        ((TextView) convertView.findViewById(R.id.detail_text)).setText(grade);
        return convertView;
    }

    private class LoadAssignments extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the UI thread; the flags read in onCreate choose which list the server
            // returns.
            return Api.accountAssignments(accountID, upcoming, missing, 0, 0);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showLoading(false);
            // A null result means the request failed; an error is shown instead of a list.
            if (result == null) {
                showError(getString(R.string.unable_to_retrieve, "assignments"));
                return;
            }

            List<JSONObject> assignments = new ArrayList<JSONObject>();
            JSONArray jAssignments = result.optJSONArray("assignments");
            // A missing array leaves an empty adapter, so the No_assignments empty text applies.
            for (int i = 0; jAssignments != null && i < jAssignments.length(); i++) {
                assignments.add(jAssignments.optJSONObject(i));
            }
            // Layout resource 0 is never inflated, because getView is overridden to build rows
            // with assignmentRow.
            setListAdapter(new ArrayAdapter<JSONObject>(AccountAssignments.this, 0, assignments) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return assignmentRow(AccountAssignments.this, getItem(position), convertView, parent);
                }
            });
        }
    }
}
