/*
 * Lists businesses of one type from a JSON array cached in settings, with optional filtering by a
 * stored tag and live text search. onCreate reads the cached businesses and tags strings and
 * starts LoadBusinesses or LoadTags when either is missing or stale; each task stores the fetched
 * JSON and its update stamp, then reveals its menu item, and LoadBusinesses also rebuilds the
 * list. setBusinessListAdapter filters by the selected tag off the UI thread and swaps in a new
 * adapter. Typing a query swaps in a separate results adapter that SearchTask fills. Clearing the
 * query or collapsing the search view restores the business adapter. The businesses and tags
 * fields are written by background tasks and read by the UI, the filter and the search.
 */
package com.belririx.pt;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessList extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Loaded once when the class initializes, from the application context, and reused for every
     * row that has no cached image.
     */
    private static Drawable orgDefaultDrawable = PLApplication.getContext().getResources().getDrawable(R.drawable.organization_default);
    private ArrayAdapter businessListAdapter;
    private ArrayAdapter searchResultsAdapter;
    private AsyncTask searchTask;
    private PLSearchView searchView;
    private Timer searchTimer;
    private int businessTypeID;
    private String businesses;
    private String tags;
    private MenuItem searchMenuItem;
    private MenuItem categoriesMenuItem;
    private String originalTitle;
    private ProgressDialog progressDialog;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Places - " + originalTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before any tag suffix is added, so setTitleWithTag can rebuild "title - tag"
        // without stacking suffixes.
        originalTitle = (String) getTitle();
        setEmptyText(R.string.No_businesses);

        businessTypeID = getIntent().getIntExtra("businessTypeID", -1);

        final String overrideTag = getIntent().getStringExtra("overrideTag");
        // A non-empty overrideTag is written to the stored tag for this type, so it persists
        // beyond this screen.
        if (PLUtil.validateString(overrideTag)) {
            setSelectedTag(overrideTag);
        } else {
            setTitleWithTag();
        }


        // Businesses are cached per type; type 7 reads "businesses-7". The empty default counts as
        // missing.
        businesses = PLUtil.getSetting("businesses-" + businessTypeID, "");
        // A stale but present cache is not displayed here; the list appears only once
        // LoadBusinesses finishes.
        if (!PLUtil.validateString(businesses) || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID)) {
            addTask(new LoadBusinesses().execute());
        } else {
            setBusinessListAdapter();
        }

        tags = PLUtil.getSetting("businesses-tags-" + businessTypeID, "");
        // The staleness check passes the extra "tags" key, matching the setUpdatedTime call in
        // LoadTags so the two refer to the same stamp.
        if (!PLUtil.validateString(tags) || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags")) {
            addTask(new LoadTags().execute());
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        searchView = new PLSearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        searchMenuItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                .setOnActionExpandListener(this) // Show/hide the search bar
                .setActionView(searchView);

        searchMenuItem.setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both items start hidden when no data exists; the tasks' onPostExecute methods reveal
        // them later, guarding against a menu not yet created.
        if (!hasBusinesses()) {
            searchMenuItem.setVisible(false);
        }

        categoriesMenuItem = menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, getString(R.string.Categories));
        categoriesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (!hasTags()) {
            categoriesMenuItem.setVisible(false);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_switch) {
            showTagSelectionDialog();
        }

        // The categories item also falls through to the superclass after the dialog is shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Trimming makes a whitespace-only query count as empty.
        String query = newText.toString().trim();

        if (query.length() == 0) { // If the query is empty, swap back in the original business list adapter so we can show the complete list again
            showLoading(false);
            setListAdapter(businessListAdapter);
        } else { // If the query was not empty, it means that we have to execute a search against the list
            showLoading(true);

            if (searchTimer != null)
                searchTimer.cancel();

            // Cancelling keeps an earlier search from running onPostExecute, which would add its
            // rows to the new results adapter held in the shared field.
            if (searchTask != null)
                searchTask.cancel(true);

            setEmptyText(R.string.No_results);
            // Each keystroke gets a fresh empty adapter; SearchTask reads the query from
            // searchView itself rather than from newText.
            searchResultsAdapter = new BusinessListAdapter(new ArrayList<JSONObject>());
            setListAdapter(searchResultsAdapter);
            searchTask = new SearchTask().execute(0);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Collapsing restores the full tag-filtered list whatever query was typed.
        setListAdapter(businessListAdapter);
        return true;
    }

    /**
     * Entries are "All" followed by each tag's name, so which indexes labels directly. Choosing
     * "All" stores an empty tag, which getSelectedTag reads back as null, meaning no filter. The
     * list is rebuilt only when the choice differs: with "Food" selected, picking "Food" again
     * does nothing, while any pick from no filter rebuilds.
     */
    private void showTagSelectionDialog() {
        try {
            // If the tags string fails to parse, the error is logged and no dialog is shown.
            final JSONArray jsonArray = new JSONArray(tags);
            final List<String> labels = new ArrayList<String>();
            labels.add(getString(R.string.All));
            for (int i = 0; i < jsonArray.length(); i++) {
                labels.add(jsonArray.getJSONObject(i).getString("name"));
            }

            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Category).setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String oldTag = getSelectedTag();
                    final String newTag = labels.get(which);
                    if (oldTag == null || !oldTag.equals(newTag)) {
                        setSelectedTag(newTag);
                        setBusinessListAdapter();
                    }
                }
            }).show();
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Header rows are disabled by the adapter's isEnabled, so clicks reach here only for
        // business rows holding a JSONObject.
        final JSONObject jsonObject = (JSONObject) getListAdapter().getItem(position);
        final Organization org = new Organization(jsonObject);
        // The image URL is copied onto the Organization only when it is non-empty.
        if (PLUtil.validateString(jsonObject.optString("imageURL"))) {
            org.setImage(jsonObject.optString("imageURL"));
        }

        final Intent intent = new Intent(this, OrganizationInfo.class);
        intent.putExtra("isBusiness", true);
        intent.putExtra("org", org);
        intent.putExtra("title", getString(R.string.Business_Info));
        startActivity(intent);
    }

    /**
     * The tag is stored per type under "businessTag-<id>"; an empty or missing value becomes null,
     * which callers treat as "show everything".
     */
    private String getSelectedTag() {
        final String setting = PLUtil.getSetting("businessTag-" + businessTypeID, "");
        if (!PLUtil.validateString(setting)) {
            return null;
        }
        return setting;
    }

    /**
     * The "All" label is stored as an empty string, so it reads back as null.
     */
    private void setSelectedTag(String tag) {
        if (getString(R.string.All).equals(tag))
            tag = "";
        PLUtil.addSetting("businessTag-" + businessTypeID, tag);
        setTitleWithTag();
    }

    private void setTitleWithTag() {
        String tag = getSelectedTag();
        setTitle(tag == null ? originalTitle : (originalTitle + " - " + tag));
    }

    private boolean hasTags() {
        // "[]" is an empty JSON array and is treated like no data.
        return PLUtil.validateString(tags) && !"[]".equals(tags);
    }

    private boolean hasBusinesses() {
        return PLUtil.validateString(businesses) && !"[]".equals(businesses);
    }

    /**
     * Parsing and filtering run through PLUtil.execute, and only the adapter swap and loading
     * state go back to the UI thread.
     */
    private void setBusinessListAdapter() {
        showLoading(true);

        PLUtil.execute(new Runnable() {
            @Override
            public void run() {

                final List items = new ArrayList();
                try {
                    final JSONArray all = new JSONArray(businesses);
                    final String tagSelected = getSelectedTag();

                    for (int i = 0; i < all.length(); i++) {

                        final JSONObject jsonObject = all.getJSONObject(i);

                        // With a tag selected, a business is kept only if one of its tags equals
                        // it exactly, case included; the break adds each business at most once.
                        if (tagSelected != null) {
                            final JSONArray jsonTags = jsonObject.optJSONArray("tags");
                            if (jsonTags != null) {
                                for (int j = 0; j < jsonTags.length(); j++) {
                                    final String value = jsonTags.optString(j, "");
                                    if (value.equals(tagSelected)) {
                                        items.add(jsonObject);
                                        break;
                                    }
                                }
                            }
                        } else {
                            items.add(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        businessListAdapter = new BusinessListAdapter(items);
                        setListAdapter(businessListAdapter);
                        showLoading(false);
                    }
                });

            }
        });
    }


    /**
     * Invoked when a fetched static resource arrives; notifying the current adapter lets getView
     * find the now-cached image file.
     */
    @Override
    protected void getAndFetchStaticResourceComplete(File f, Object extra1, Object extra2) {
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Matches case-insensitively by substring, first on the name and then on the tags; the else
     * and break add each business at most once. A query "caf" matches a business named "Blue
     * Cafe".
     */
    private class SearchTask extends AsyncTask<Integer, Void, List> {

        @Override
        protected List doInBackground(Integer... params) {
            // items stays null only if the businesses string itself fails to parse, which
            // onPostExecute reports as an error; a later parse failure returns a partial list.
            List items = null;
            try {
                JSONArray all = new JSONArray(businesses);
                items = new ArrayList();
                // The query is read from the search view again at run time, after trimming and
                // lowercasing.
                String query = searchView.getQuery().toString().trim().toLowerCase();
                for (int i = 0; i < all.length(); i++) {
                    final JSONObject jsonObject = all.getJSONObject(i);
                    if (jsonObject.optString("name").toLowerCase().contains(query)) {
                        items.add(jsonObject);
                    } else {
                        JSONArray jsonTags = jsonObject.optJSONArray("tags");
                        if (jsonTags != null) {
                            for (int j = 0; j < jsonTags.length(); j++) {
                                final String value = jsonTags.optString(j, "");
                                if (value.toLowerCase().contains(query)) {
                                    items.add(jsonObject);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List rows) {
            if (rows == null) {
                showError(getString(R.string.unable_to_retrieve, "search results"));
            } else {
                searchResultsAdapter.addAll(rows);
                showLoading(false);
            }
        }
    }

    private class LoadTags extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // On a null response the cached tags string is kept and the update stamp is left
            // unchanged, so the next launch tries again.
            final JSONArray response = Api.BusinessesTagsGet(businessTypeID);
            if (response != null) {
                tags = response.toString();
                PLUtil.addSetting("businesses-tags-" + businessTypeID, tags);
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (PLUtil.validateString(tags) && categoriesMenuItem != null && hasTags()) {
                categoriesMenuItem.setVisible(true);
            }
        }
    }

    private class LoadBusinesses extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Only the response's "businesses" array is kept; if the fetch or parse fails, the
            // cached string remains and onPostExecute shows it, or an error when there is none.
            final JSONObject response = Api.BusinessesGet(businessTypeID);
            if (response != null) {
                try {
                    businesses = response.getJSONArray("businesses").toString();
                    PLUtil.addSetting("businesses-" + businessTypeID, businesses);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID);
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!PLUtil.validateString(businesses)) {
                showError(getString(R.string.unable_to_retrieve, "businesses"));
            } else {
                if (searchMenuItem != null && hasBusinesses()) {
                    searchMenuItem.setVisible(true);
                }
                setBusinessListAdapter();
            }
        }
    }

    /**
     * Renders two kinds of items: String entries as headers that cannot be clicked, and
     * JSONObjects as business rows. Two view types keep recycled views matched to their kind.
     */
    private class BusinessListAdapter extends ArrayAdapter {

        public int types = 2;
        public int HEADER = 0;
        public int BUSINESS_TYPE = 1;

        public BusinessListAdapter(List objects) {
            // The resource ID is -1 because getView inflates its own layouts.
            super(BusinessList.this, -1, objects);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            final int type = getItemViewType(pos);
            ViewHolder viewHolder;

            // Only business rows get a ViewHolder; header rows are bare TextViews and are cast
            // directly below.
            if (convertView == null) {

                if (type == HEADER) {
                    convertView = PLUtil.inflate(R.layout.simple_list_header_item, parent);
                } else {
                    convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
                    viewHolder = new ViewHolder();
                    viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                    convertView.setTag(viewHolder);
                }
            }

            if (type == HEADER) {
                TextView textView = (TextView) convertView;
                textView.setText((String)getItem(pos));
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                final JSONObject item = (JSONObject)getItem(pos);
                viewHolder.text1.setText(item.optString("name"));
                // The second line shows addressLine1 and is hidden when that is empty, so the row
                // shows only the name.
                final String description = item.optString("addressLine1");
                if (PLUtil.validateString(description)) {
                    viewHolder.text2.setVisibility(View.VISIBLE);
                    viewHolder.text2.setText(description);
                } else {
                    viewHolder.text2.setVisibility(View.GONE);
                }
                // A null file falls back to the default drawable; when the resource later arrives,
                // getAndFetchStaticResourceComplete refreshes the list and this row is redrawn
                // with the image.
                final File f = getAndFetchStaticResource(item.optString("imageURL"));
                if (f != null) {
                    viewHolder.imageView.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
                } else {
                    viewHolder.imageView.setImageDrawable(orgDefaultDrawable);
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is chosen by the item's runtime class, so any String becomes a header.
            return String.class.isInstance(getItem(position)) ? HEADER : BUSINESS_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return types;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != HEADER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        private class ViewHolder {
            TextView text1, text2;
            ImageView imageView;
            TextView detailText;
        }
    }
}
