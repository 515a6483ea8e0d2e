/*
 * Loads the account's classes through LoadClasses and lists each one. Tapping a row starts
 * AccountClass with the same account id and that row's JSON as text. accountID is read in onCreate
 * before the task starts and is used for both the request and the tap. A null answer shows an
 * error, and an answer with no "classes" array shows the empty text.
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
 * The classes of "accountID": name, teacher and grade. A tap opens the class.
 */
public class AccountClasses extends PLListActivity {
    /**
     * From the "accountID" extra, or -1 when absent. It is passed on to AccountClass unchanged.
     */
    private int accountID;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Classes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountID = getIntent().getIntExtra("accountID", -1);
        setTitle(R.string.classes);
        setEmptyText(R.string.No_classes);

        showLoading(true);
        addTask(new LoadClasses().execute());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, AccountClass.class);
        intent.putExtra("accountID", accountID);
        // The row's JSONObject is sent in text form. Since no fromAlert flag is set, AccountClass
        // parses it and reads "id", "name" and "termID".
        intent.putExtra("class", l.getItemAtPosition(position).toString());
        startActivity(intent);
    }

    private class LoadClasses extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return Api.accountClasses(accountID);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showLoading(false);
            if (result == null) {
                showError(getString(R.string.unable_to_retrieve, "classes"));
                return;
            }

            List<JSONObject> classes = new ArrayList<JSONObject>();
            JSONArray jClasses = result.optJSONArray("classes");
            // Stops at once when the array is missing, which leaves an empty list.
            for (int i = 0; jClasses != null && i < jClasses.length(); i++) {
                classes.add(jClasses.optJSONObject(i));
            }
            // Resource 0 goes unused because getView inflates list_row_two_detail itself.
            // isEnabled is not overridden, so every row can be tapped.
            setListAdapter(new ArrayAdapter<JSONObject>(AccountClasses.this, 0, classes) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = PLUtil.inflate(AccountClasses.this, R.layout.list_row_two_detail, parent);
                    JSONObject jClass = getItem(position);
                    ((TextView) convertView.findViewById(R.id.first_text)).setText(jClass.optString("name"));
                    ((TextView) convertView.findViewById(R.id.second_text)).setText(jClass.optString("teacher"));
                    ((TextView) convertView.findViewById(R.id.detail_text)).setText(jClass.optString("gradeDisplay"));
                    return convertView;
                }
            });
        }
    }
}
