/*
 * Lists the staff of one organization as rows with thumbnails. onCreate starts LoadAccounts
 * directly when no role group is given; otherwise loadDirectory runs first, and directoryLoaded
 * starts LoadAccounts with that group's role ids. LoadAccounts calls the matching Api.AccountsGet,
 * copies the JSON array into a list and sorts it before handing it to AccountRowAdapter.
 * Thumbnails are fetched per row as the list draws, and each finished fetch redraws the whole list
 * so the newly cached image is picked up.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.model.Directory;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The staff of one organization of a directory ("orgID", "directoryID", "title"), sorted by their
 * sort name. With "roleGroupIndex" only the role group at that index of the directory's role groups
 * for the organization is listed. A tap opens the person's card and records them as recently
 * viewed staff.
 */
public class OrganizationAccountList extends PLListActivity {
    private int orgID;
    private int directoryID;
    private int roleGroupIndex;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Staff List";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orgID = getIntent().getIntExtra("orgID", 0);
        directoryID = getIntent().getIntExtra("directoryID", 0);
        // -1 when no role group was chosen: every staff member of the organization is listed.
        roleGroupIndex = getIntent().getIntExtra("roleGroupIndex", -1);

        setEmptyText(R.string.No_results);
        showLoading(true);

        // A role group's role ids are in the directory, so it is loaded first.
        if (roleGroupIndex < 0) {
            // The cast makes the varargs call an array holding one null, so roleIDs[0] is null in
            // the task; a bare null would pass a null array instead.
            addTask(new LoadAccounts().execute((String) null));
        } else {
            loadDirectory(directoryID);
        }
    }

    @Override
    protected void directoryLoaded(Directory directory) {
        // roleGroupIndex picks from this organization's role groups, and that group's roleIDs
        // value goes to the API as one string, empty when absent.
        String roleIDs = directory.getRoleGroups(orgID).get(roleGroupIndex).optString("roleIDs");
        addTask(new LoadAccounts().execute(roleIDs));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped item is the account's JSONObject itself, so its fields feed the card's extras
        // directly.
        JSONObject account = (JSONObject) l.getItemAtPosition(position);
        int accountID = account.optInt("accountID");

        Intent intent = new Intent(this, OrganizationAccountInfo.class);
        intent.putExtra("id", accountID);
        intent.putExtra("name", account.optString("name"));
        intent.putExtra("accountTitle", account.optString("title"));
        intent.putExtra("orgName", account.optString("orgName"));
        startActivity(intent);

        // The recent list is keyed by account id and is updated after the card has been started.
        PLUtil.updateRecent("directory_recent_staff", accountID);
    }

    /**
     * A thumbnail arrived: the rows are drawn again and now find it in the cache.
     */
    @Override
    protected void getAndFetchStaticResourceComplete(File file, Object id, Object extra) {
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * The roleIDs parameter is null for the whole organization. A null result means the call
     * failed.
     */
    private class LoadAccounts extends AsyncTask<String, Void, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(String... roleIDs) {
            // Whichever overload runs, a null array means failure and yields null, which
            // onPostExecute shows as an error; an empty array yields an empty list, which shows
            // the empty text.
            JSONArray jAccounts = roleIDs[0] == null ? Api.AccountsGet(orgID) : Api.AccountsGet(orgID, roleIDs[0]);
            if (jAccounts == null)
                return null;

            List<JSONObject> accounts = new ArrayList<JSONObject>();
            for (int i = 0; i < jAccounts.length(); i++) {
                accounts.add(jAccounts.optJSONObject(i));
            }
            Collections.sort(accounts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    // Case is ignored, so aaron, Baker and carter sort in that order, and a
                    // missing sortName compares as empty and sorts first.
                    return lhs.optString("sortName").compareToIgnoreCase(rhs.optString("sortName"));
                }
            });
            return accounts;
        }

        @Override
        protected void onPostExecute(List<JSONObject> accounts) {
            showLoading(false);
            if (accounts == null) {
                showError(getString(R.string.unable_to_retrieve, "staff information"));
            } else {
                setListAdapter(new AccountRowAdapter(accounts));
            }
        }
    }

    /**
     * Name and title beside the thumbnail; a thumbnail not yet cached is fetched, keyed by the
     * account id.
     */
    private class AccountRowAdapter extends ArrayAdapter<JSONObject> {
        AccountRowAdapter(List<JSONObject> accounts) {
            super(OrganizationAccountList.this, 0, accounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its layout, and only its text and image are reset below.
            if (convertView == null)
                convertView = PLUtil.inflate(OrganizationAccountList.this, R.layout.two_line_image_row, parent);

            JSONObject account = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(account.optString("name"));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(account.optString("title"));

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            // A null file means the thumbnail is not cached yet, so the default picture shows
            // until the completion callback redraws the list.
            File thumbnail = getAndFetchStaticResource(account.optString("thumbnail"), account.optInt("accountID"));
            if (thumbnail != null) {
                // The bitmap is decoded to the one-line row height from Constants.
                image.setImageBitmap(PLUtil.decodeFile(thumbnail, Constants.one_line_row_height));
            } else {
                image.setImageResource(R.drawable.account_default);
            }
            return convertView;
        }
    }
}
