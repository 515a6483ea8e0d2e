/*
 * Lists a library account. The balance and the site come from the intent, and the checked-out
 * books come from Api.accountLibrary in a background task started in onCreate. When the task ends,
 * the rows are built as CharSequences in a fixed order. Only the site row, whose index is kept in
 * siteRow, is enabled and reacts to taps. A null result shows an error instead of the list.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.ExternalApp;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library account of "accountID" at "orgID": its "balance", a row opening the library's "app"
 * or "url" when one was passed, then the books checked out with their due dates (or a row saying
 * there are none).
 */
public class Library extends PLListActivity {
    private int accountID;
    private int orgID;
    private String url;
    private String app;
    private String balance;
    /** Position of the row that opens the library's app or site, -1 without one. */
    private int siteRow = -1;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Library";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extras are missing, accountID defaults to -1 and orgID to 0, and both go
        // straight to the API call.
        accountID = getIntent().getIntExtra("accountID", -1);
        orgID = getIntent().getIntExtra("orgID", 0);
        url = getIntent().getStringExtra("url");
        app = getIntent().getStringExtra("app");
        balance = getIntent().getStringExtra("balance");
        setTitle(R.string.Library);

        showLoading(true);
        addTask(new LoadBooks().execute());
    }

    /**
     * As on the account screen, an app wins over the url.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Balance, book and empty-list rows do nothing; only the site row acts.
        if (position != siteRow)
            return;

        if (app != null) {
            try {
                ExternalApp.lookupOrCreate(app).launch(this);
            } catch (JSONException ex) {
                PLLog.printStackTrace(ex);
            } catch (SQLException ex) {
                PLLog.printStackTrace(ex);
            }
        } else {
            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setData(Uri.parse(url));
            startActivity(browser);
        }
    }

    private class LoadBooks extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return Api.accountLibrary(accountID, orgID);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showLoading(false);
            if (result == null) {
                showError(getString(R.string.unable_to_retrieve, "library information"));
                return;
            }

            List<CharSequence> rows = new ArrayList<CharSequence>();
            if (PLUtil.validateString(balance))
                rows.add(PLUtil.apply2LineStyle(getString(R.string.Balance), "$" + balance));
            // An app alone is enough for the site row, while a url must also pass validateString.
            if (app != null || PLUtil.validateString(url)) {
                // siteRow is the number of rows added before it: 1 when a balance row precedes it,
                // otherwise 0.
                siteRow = rows.size();
                rows.add(getString(R.string.Library_website));
            }

            JSONArray books = result.optJSONArray("books");
            for (int i = 0; books != null && i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                // Each due date is parsed with the API's UTC formatter and shown as a short month
                // name, the day and the year.
                String dueDate = DateTime.parse(book.optString("dueDate"), PLUtil.getApiDateFormatUtc())
                        .toString(DateTimeFormat.forPattern("MMM d, yyyy"));
                rows.add(PLUtil.apply2LineStyle(book.optString("title"), getString(R.string.Due_placeholder, dueDate)));
            }
            // A missing books array and an empty one both end with the single No_books row.
            if (books == null || books.length() == 0)
                rows.add(getString(R.string.No_books));

            // Every row except siteRow is inert; with no site row, siteRow stays -1 and no row can
            // be tapped.
            setListAdapter(new ArrayAdapter<CharSequence>(Library.this, R.layout.simple_list_row_wrap_content, rows) {
                @Override
                public boolean isEnabled(int position) {
                    return position == siteRow;
                }
            });
        }
    }
}
