/*
 * Works out the class and term to load from the "class" extra, whose key names depend on the
 * fromAlert flag. LoadClass then fetches the class with its assignments. The three id fields are
 * set in onCreate and read by the background task, so they must be ready before it starts. The
 * answer's class object becomes row 0, drawn here and not clickable, and each assignment follows
 * it. Assignment rows reuse AccountAssignments.assignmentRow and open AccountAssignment when
 * tapped.
 */
package net.dorrilin.common;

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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class of "accountID", passed as JSON text in "class": a row of the class list (id, name,
 * termID) or, with "fromAlert", an academic alert (classID, courseName, termID). The first row is
 * the class (teacher and grade), then its assignments; a tap on one opens it.
 */
public class AccountClass extends PLListActivity {
    private int accountID;
    private int classID;
    private int termID;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Class";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountID = getIntent().getIntExtra("accountID", -1);
        // Parsed back from the text that AccountClasses puts in the extra with toString().
        JSONObject jClass = Api.makeJsonObject(getIntent().getStringExtra("class"));
        boolean fromAlert = getIntent().getBooleanExtra("fromAlert", false);
        // An alert names the class "classID", while a class-list row names it "id". optInt gives 0
        // when the key is absent.
        classID = jClass.optInt(fromAlert ? "classID" : "id");
        termID = jClass.optInt("termID");
        // This first title comes from the data passed in. It is replaced by the server's class
        // name once loading ends.
        setTitle(jClass.optString(fromAlert ? "courseName" : "name"));

        showLoading(true);
        addTask(new LoadClass().execute());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the class row, not an assignment, so tapping it opens nothing.
        if (position > 0) {
            Intent intent = new Intent(this, AccountAssignment.class);
            // The assignment is handed over as its JSON text.
            intent.putExtra("assignment", l.getItemAtPosition(position).toString());
            startActivity(intent);
        }
    }

    private class LoadClass extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return Api.accountClass(accountID, classID, termID);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showLoading(false);
            if (result == null) {
                showError(getString(R.string.unable_to_retrieve, "class information"));
                return;
            }

            // Declared final so that getView can read it when drawing row 0.
            final JSONObject jClass = result.optJSONObject("class");
            setTitle(jClass.optString("name"));
            List<JSONObject> rows = new ArrayList<JSONObject>();
            // The class is always row 0, so the list has at least one row and each assignment
            // moves down by one. For example, the assignment at array index 2 becomes row 3.
            rows.add(jClass);
            JSONArray jAssignments = result.optJSONArray("assignments");
            for (int i = 0; jAssignments != null && i < jAssignments.length(); i++) {
                rows.add(jAssignments.optJSONObject(i));
            }

            setListAdapter(new ArrayAdapter<JSONObject>(AccountClass.this, 0, rows) {
                @Override
                public boolean isEnabled(int position) {
                    // Matches onListItemClick: only assignment rows can be tapped.
                    return position > 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Assignment rows get the same view that the assignments list builds.
                    if (position > 0)
                        return AccountAssignments.assignmentRow(AccountClass.this, getItem(position), convertView, parent);

                    // With no view to recycle, the two-detail layout is inflated. Otherwise the
                    // given view is refilled with the teacher label, the teacher's name and the
                    // grade text.
                    if (convertView == null)
                        convertView = PLUtil.inflate(AccountClass.this, R.layout.list_row_two_detail, parent);
                    ((TextView) convertView.findViewById(R.id.first_text)).setText(getString(R.string.Teacher));
                    ((TextView) convertView.findViewById(R.id.second_text)).setText(jClass.optString("teacher"));
                    ((TextView) convertView.findViewById(R.id.detail_text)).setText(jClass.optString("gradeDisplay"));
                    return convertView;
                }
            });
        }
    }
}
