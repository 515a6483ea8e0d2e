/*
 * Shows the list of business types and lets the user open the business list for a type. If a
 * single type is configured, it forwards straight to that type's BusinessList instead. The types
 * come from the cached businessTypes setting, or from the server when that setting fails
 * validateString or is stale. An action bar search view swaps the list adapter for a search
 * results adapter. Each change to the text restarts a 500 ms timer, after which a SearchTask loads
 * page 0 of matching categories and businesses, and EndlessScrollListener requests later pages as
 * the user nears the end. Tapping a result opens a category's business list, or a business taken
 * from that type's cached business list and otherwise loaded from the server.
 */
package com.belririx.pt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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

/**
 * The search fields are shared by UI callbacks, the timer thread and the AsyncTasks.
 * searchResultsAdapter is replaced for every search, and SearchTask appends into whichever adapter
 * that field holds when its result arrives.
 */
public class BusinessTypes extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Computed once by PLUtil.toDP(5) when the class loads. It is used as the top and bottom
     * padding of search result rows.
     */
    private static int businessRowPadding = PLUtil.toDP(5);
    /**
     * Loaded once through the application context when the class is initialised. It is passed with
     * each business result's image to PLUtil.setTextViewProfileImage.
     */
    protected static Drawable orgDefaultDrawable = PLApplication.getContext().getResources().getDrawable(R.drawable.organization_default);

    /**
     * JSON text holding businessTypeDict and businessTypeOrder. It is read from the businessTypes
     * setting and replaced by LoadBusinessTypes on a background thread.
     */
    private String businessTypes;
    private ArrayAdapter businessTypesAdapter;
    private ArrayAdapter searchResultsAdapter;
    /**
     * Pending delayed search. It is cancelled and replaced on every query change and set to null
     * once its task has run.
     */
    private Timer searchTimer;
    /**
     * The SearchTask most recently started, either page 0 from the timer or a later page from the
     * scroll listener. It is cancelled on a new query and in onDestroy.
     */
    private AsyncTask searchTask;
    private PLSearchView searchView;
    /**
     * Created anew for each page-0 result, so its paging counters start over with every search.
     */
    private EndlessScrollListener endlessScrollListener;

    // for headers
    public int viewTypeCount = 3;
    /**
     * These values are used directly as adapter view types. They must stay within 0 to
     * viewTypeCount - 1.
     */
    public int HEADER = 0;
    public int BUSINESS_TYPE = 1;
    public int CATEGORY_TYPE = 2;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Places - Types";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // with a single configured business type, skip all this and go directly to business list
        int businessTypeID = PLUtil.getSetting("singleBusinessTypeID", 0);
        // A nonzero singleBusinessTypeID means only one type is configured. The activity forwards
        // to BusinessList with that ID and finishes, so Back does not return to it.
        if (businessTypeID != 0) {
            Intent i = new Intent(this, BusinessList.class);
            i.putExtra("businessTypeID", businessTypeID);
            i.putExtra("title", getTitle());
            startActivity(i);
            finish();

        } else {

            setEmptyText(R.string.No_businesses);
            businessTypes = PLUtil.getSetting("businessTypes", "");
            // The cached text is used only when it passes validateString and is not stale.
            // Otherwise LoadBusinessTypes fetches it and builds the adapter in onPostExecute.
            if (!PLUtil.validateString(businessTypes) ||
                    PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES)) {
                addTask(new LoadBusinessTypes().execute());
            } else {
                businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                setListAdapter(businessTypesAdapter);
                showLoading(false);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        searchView = new PLSearchView(getSupportActionBar().getThemedContext());

        // listen to changes
        searchView.setOnQueryTextListener(this);

        // add the view to the menu
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setOnActionExpandListener(this).setActionView(searchView)
                .setIcon(R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter in use tells what was tapped: search results hold JSONObjects, while the
        // type list holds maps from getBusinessTypes. Header strings are disabled rows and so are
        // not clicked.
        if (getListAdapter() == searchResultsAdapter) {

            JSONObject jsonObject = (JSONObject) getListAdapter().getItem(position);
            try {
                // getInt throws if businessTypeID or id is missing; the exception is logged and
                // the click does nothing.
                int businessTypeID = jsonObject.getInt("businessTypeID");
                int type = getListAdapter().getItemViewType(position);
                // Category rows open that type's business list, with the type name as the title
                // and the category name as overrideTag.
                if (type == CATEGORY_TYPE) {
                    Intent intent = new Intent(this, BusinessList.class);
                    intent.putExtra("businessTypeID", businessTypeID);
                    intent.putExtra("title", jsonObject.optString("businessTypeName"));
                    intent.putExtra("overrideTag", jsonObject.optString("name"));
                    startActivity(intent);
                } else {
                    // Business rows are looked up first in the businesses-<typeID> setting, by
                    // matching businessID to the row's id. For example, a row with id 42 and
                    // businessTypeID 7 scans businesses-7 for businessID 42. If several entries
                    // match, the last one wins.
                    String businesses = PLUtil.getSetting("businesses-" + businessTypeID, "");
                    JSONObject businessObj = null;
                    try {
                        JSONArray jsonArray = new JSONArray(businesses);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject business = jsonArray.getJSONObject(i);
                            if (business.getInt("businessID") == jsonObject.getInt("id")) {
                                businessObj = business;
                            }
                        }
                    } catch (JSONException e) {
                        // ignored - business stays null and is then fetched from the server
                    }

                    // A miss loads the business from the server. An empty or unparsable setting
                    // also counts as a miss.
                    if (businessObj != null) {
                        showBusiness(businessObj);
                    } else {
                        addTask(new LoadBusiness().execute(jsonObject.getInt("id")));
                    }
                }
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
            }
        } else {
            // Rows built by getBusinessTypes hold businessTypeID as an Integer and the type name
            // under key_title.
            Map m = (Map) getListAdapter().getItem(position);

            Intent intent = new Intent(this, BusinessList.class);
            intent.putExtra("businessTypeID", (Integer) m.get("businessTypeID"));
            intent.putExtra("title", (String) m.get("key_title"));
            startActivity(intent);
        }
    }

    /**
     * Used both for cached businesses and for those loaded by LoadBusiness. It opens
     * OrganizationInfo in business mode and sets the image only when imageURL passes
     * validateString.
     */
    private void showBusiness(JSONObject jsonObject) {
        Intent intent = new Intent(this, OrganizationInfo.class);
        intent.putExtra("isBusiness", true);
        Organization organization = new Organization(jsonObject);
        if (PLUtil.validateString(jsonObject.optString("imageURL"))) {
            organization.setImage(jsonObject.optString("imageURL"));
        }
        intent.putExtra("org", organization);
        intent.putExtra("title", getString(R.string.Business_Info));
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // handled in onQueryTextChange
        return true;
    }

    /**
     * Each change cancels the pending timer and the running search, then schedules a new search
     * 500 ms later. A search therefore runs only for text that stays unchanged for 500 ms.
     */
    @Override
    public boolean onQueryTextChange(final String constraint) {
        // delay search so only the last search goes through
        PLLog.error("onQueryTextChange: " + constraint);

        // what we're looking for
        final String searchTerm = constraint.trim();
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // A blank term, such as "  ", shows the business types again without searching.
        if (searchTerm.length() == 0) {
            showLoading(false);
            setListAdapter(businessTypesAdapter);
        } else {
            showLoading(true);

            searchTimer = new Timer();
            // This local copy lets the task stop its own timer even if searchTimer has since been
            // reassigned.
            final Timer timer = searchTimer;
            searchTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // This is the timer's only task, so its thread can end with it.
                    timer.cancel();
                    // TimerTask.run executes on the timer's own thread, while adapter and list
                    // changes must be made on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchTimer = null;
                            // A fresh empty adapter per search drops the rows of earlier terms;
                            // SearchTask appends into it.
                            searchResultsAdapter = new SearchResultsAdapter(new ArrayList());
                            setListAdapter(searchResultsAdapter);

                            // A one-character term such as "a" shows a hint and stops loading; two
                            // or more characters start page 0.
                            if (searchTerm.length() < 2) {
                                setEmptyText(R.string.Please_enter_at_least_2_characters);
                                showLoading(false);
                            } else {
                                setEmptyText(R.string.No_results);
                                // SearchTask reads the search view's current text itself,
                                // untrimmed, rather than searchTerm.
                                searchTask = new SearchTask().execute(0);
                            }
                        }
                    });
                }
            }, 500);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Restoring the type list also stops paging, because EndlessScrollListener requests pages only
     * while searchResultsAdapter is shown.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // A search still waiting for its timer is dropped with the field.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        // set back adapter for business types
        setListAdapter(businessTypesAdapter);
        return true;
    }

    /**
     * Builds one map per type in businessTypeOrder order, taking each title from businessTypeDict
     * keyed by the ID as a string. For example, order [3,1] with dict {"1":"Food","3":"Shops"}
     * gives Shops, then Food. On a JSON error the cached setting is cleared so the next load
     * fetches again. It returns null if the text does not parse, or the rows built before a later
     * error.
     */
    private List getBusinessTypes() {
        List list = null;
        try {
            JSONObject jsonObject = new JSONObject(businessTypes);
            list = new ArrayList<Map>();

            JSONObject types = jsonObject.getJSONObject("businessTypeDict");

            // use order to set order:
            JSONArray order = jsonObject.getJSONArray("businessTypeOrder");
            for (int i = 0; i < order.length(); i++) {
                int typeID = order.getInt(i);
                Map m = new HashMap();
                m.put("key_type", BUSINESS_TYPE);
                m.put("key_title", types.getString(typeID + ""));
                m.put("businessTypeID", typeID);
                list.add(m);
            }
        } catch (JSONException e) {
            PLUtil.addSetting("businessTypes", "");
            PLLog.printStackTrace(e);
        }
        return list;
    }

    /**
     * Shows each type as a single-line title. The -1 resource is unused because getView builds
     * every row itself.
     */
    private class BusinessTypeAdapter extends ArrayAdapter {

        public BusinessTypeAdapter(List rows) {
            super(BusinessTypes.this, -1, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            // The list reuses a recycled view only for the same view type, since getItemViewType
            // and getViewTypeCount keep separate pools.
            if (convertView == null) {
                if (type == HEADER) {
                    convertView = PLUtil.inflate(R.layout.simple_list_header_item, parent);
                } else if (type == BUSINESS_TYPE) {
                    convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
                }
            }

            /* Populate our layout. */
            if (type == HEADER) {
                ((TextView) convertView).setText((String) getItem(position));
            } else if (type == BUSINESS_TYPE) {
                Map m = (Map) getItem(position);
                ((TextView) convertView).setText((String) m.get("key_title"));
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // String items are headers; every other item, here the maps from getBusinessTypes, is
            // a type row.
            return String.class.isInstance(item) ? HEADER : BUSINESS_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // tell list it will be reusing views
            return viewTypeCount;
        }

        @Override
        public boolean isEnabled(int position) {
            // if header, disabled
            return getItemViewType(position) != HEADER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // headers are disabled
            return false;
        }
    }

    /**
     * Holds the rows SearchTask appends page by page: header strings, plus JSON objects whose
     * key_type field selects the row type.
     */
    private class SearchResultsAdapter extends ArrayAdapter {

        public SearchResultsAdapter(List rows) {
            super(BusinessTypes.this, -1, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            // Category and business rows share simple_list_row, but wrap their height and add
            // businessRowPadding to fit two-line text.
            if (convertView == null) {
                if (type == HEADER) {
                    convertView = PLUtil.inflate(R.layout.simple_list_header_item, parent);
                } else if (type == CATEGORY_TYPE) {
                    convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
                    convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    convertView.setPadding(convertView.getPaddingLeft(), businessRowPadding, convertView.getPaddingRight(), businessRowPadding);
                } else {
                    convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
                    convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    convertView.setPadding(convertView.getPaddingLeft(), businessRowPadding, convertView.getPaddingRight(), businessRowPadding);
                }
            }

            /* Populate our layout. */
            if (type == HEADER) {
                ((TextView) convertView).setText((String) getItem(position));
            } else if (type == CATEGORY_TYPE) {
                JSONObject jsonObject = (JSONObject) getItem(position);
                // name
                ((TextView) convertView).setText(PLUtil.apply2LineStyle(jsonObject.optString("name"), jsonObject.optString("businessTypeName")));
            } else {
                JSONObject jsonObject = (JSONObject) getItem(position);
                ((TextView) convertView).setText(PLUtil.apply2LineStyle(jsonObject.optString("name"), jsonObject.optString("businessTypeName") + "\n" + jsonObject.optString("addressLine1")));
                PLUtil.setTextViewProfileImage((TextView) convertView, getAndFetchStaticResource(jsonObject.optString("imageURL")), orgDefaultDrawable, Constants.one_line_row_height);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // optInt gives 0 for a JSON item without key_type, and 0 equals HEADER.
            return String.class.isInstance(item) ? HEADER : ((JSONObject) item).optInt("key_type");
        }

        @Override
        public int getViewTypeCount() {
            // tell list it will be reusing views
            return viewTypeCount;
        }

        @Override
        public boolean isEnabled(int position) {
            // if header, disabled
            return getItemViewType(position) != HEADER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // headers are disabled
            return false;
        }

        private class ViewHolder {

            TextView text1; //Title
            TextView text2; //Subtitle
            TextView detailText;
        }
    }

    /**
     * Fetches the types on a background thread and caches the text with its update time. If the
     * fetch fails, the field keeps its earlier value, so a stale but valid cache is still shown.
     * Only an empty one reports an error.
     */
    private class LoadBusinessTypes extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {

            JSONObject jsonObject = Api.BusinessTypesGet();

            if (jsonObject != null) {
                businessTypes = jsonObject.toString();
                PLUtil.addSetting("businessTypes", businessTypes);
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!PLUtil.validateString(businessTypes)) {
                showError(getString(R.string.unable_to_retrieve, "businesses"));
            } else {
                businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                setListAdapter(businessTypesAdapter);
                showLoading(false);
            }
        }
    }

    /**
     * Fetches one business by its ID with a progress dialog shown before the request and dismissed
     * after it. It then opens the business or shows an error.
     */
    private class LoadBusiness extends AsyncTask<Integer, Void, JSONObject> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = net.dorrilin.common.PLUtil.getProgressDialog(BusinessTypes.this, getString(R.string.loading), false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {

            return Api.BusinessGet(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            progressDialog.dismiss();
            if (jsonObject == null) {
                showError(getString(R.string.unable_to_retrieve, "business"));
            } else {
                showBusiness(jsonObject);
            }
        }
    }

    private class SearchTask extends AsyncTask<Integer, Void, List> {
        // The query is read here, on the UI thread that creates the task.
        private final String query = searchView.getQuery().toString();
        private int page;
        private boolean hasMoreMatches;

        /**
         * Params will be the page number
         *
         * @param params: page to load
         */
        @Override
        protected List doInBackground(Integer... params) {
            // Kept in a field so onPostExecute knows whether this is the first page.
            page = params[0];

            JSONObject jsonObject = Api.BusinessesSearch(query, page);
            if (jsonObject != null) {
                List list = new ArrayList();
                try {
                    JSONArray categories = jsonObject.getJSONArray("categories");
                    JSONArray businesses = jsonObject.getJSONArray("businesses");

                    // Section headers are added only on page 0. For example, page 1 with 3
                    // businesses appends just those 3 rows.
                    if (categories.length() != 0) {
                        if (page == 0) {
                            list.add(getString(R.string.Categories));
                        }
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject category = categories.getJSONObject(i);
                            // key_type is written into each object so SearchResultsAdapter can
                            // tell categories from businesses.
                            category.put("key_type", CATEGORY_TYPE);
                            list.add(category);
                        }
                    }

                    if (businesses.length() != 0) {
                        if (page == 0) {
                            list.add(getString(R.string.Businesses));
                        }
                        for (int i = 0; i < businesses.length(); i++) {
                            JSONObject business = businesses.getJSONObject(i);
                            business.put("key_type", BUSINESS_TYPE);
                            list.add(business);
                        }
                    }

                    // A missing hasMoreMatches reads as false, which stops further paging.
                    hasMoreMatches = jsonObject.optBoolean("hasMoreMatches");

                    return list;
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }
            // null tells onPostExecute that the request failed or the reply was unreadable.
            return null;
        }

        @Override
        protected void onPostExecute(List rows) {
            if (rows == null) {
                showError(getString(R.string.unable_to_retrieve, "search results"));
            } else {
                // The list view is only touched here, on the UI thread.
                if (page == 0) {
                    // The listener starts from the page-0 row count, headers included, so it can
                    // tell when the next page has grown the list.
                    endlessScrollListener = new EndlessScrollListener(rows.size());
                    getListView().setOnScrollListener(endlessScrollListener);
                }
                // Every page updates whether more remain, so paging stops after a reply reporting
                // false.
                endlessScrollListener.setHasMore(hasMoreMatches);
                searchResultsAdapter.addAll(rows);
                showLoading(false);
            }
        }
    }

    /**
     * Requests the next search page when the user scrolls within visibleThreshold rows of the end.
     * It allows no further request until the list has grown.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = false;
        private boolean hasMoreMatches = false; // because the server will tell us

        public EndlessScrollListener(int previousTotal) {
            this.previousTotal = previousTotal;
        }

        public void setHasMore(boolean hasMoreMatches) {
            this.hasMoreMatches = hasMoreMatches;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Paging runs only while search results are shown and the last reply reported more
            // matches.
            if (getListAdapter() == searchResultsAdapter && hasMoreMatches) {
                if (loading) {
                    // A pending request counts as done once the list holds more items than before.
                    // The new total becomes the baseline and currentPage advances.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // For example, with 30 items, 10 visible and the first at index 16: 30 - 10 = 20
                // is at most 16 + 5 = 21, so page currentPage + 1 is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    searchTask = new SearchTask().execute(currentPage + 1);
                    loading = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
