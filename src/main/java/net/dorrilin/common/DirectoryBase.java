/*
 * Abstract list screen that searches directory categories, keeping one PLArrayAdapter per category
 * label and showing the one chosen in the category spinner, or the first map key when there is no
 * spinner. Typing is debounced by a 500 ms Timer; when it fires, any running load is cancelled by
 * broadcast, loading is shown, and every adapter is filtered, with only the displayed one calling
 * back onFilterComplete to hide loading. organizationsLoaded builds the organization adapter,
 * placing status rows on top. The spinner comes from the layout or, on large screens with several
 * categories, is created in the action bar, and setCategoryAdapter must rerun whenever the adapter
 * map changes.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filter;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public abstract class DirectoryBase extends PLListActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener, IcsAdapterView.OnItemSelectedListener, Filter.FilterListener {

    /**
     * Empty view whose text explains why no rows are shown.
     */
    protected TextView empty;
    protected IcsSpinner searchCategory;

    public static enum Type {
        ORGANIZATIONS,
        STAFF,
        PARENTS,
        STUDENTS
    }

    /**
     * Keyed by category label; HashMap order is not fixed, so setCategoryAdapter sorts the keys
     * before showing them.
     */
    protected Map<String, PLArrayAdapter> adapters = Maps.newHashMap();
    protected Toast toast;
    /**
     * Categories passed by the "searchCategories" extra, defaulting to ORGANIZATIONS and STAFF;
     * only the size is read here, to decide whether a spinner is worth showing.
     */
    protected EnumSet categories;
    /**
     * Pending debounce timer, replaced on each keystroke and set to null when it fires.
     */
    protected Timer fastTypingTimer;
    protected PLSearchView searchView;
    /**
     * Spinner position saved by updateListAdapter and restored in onResume.
     */
    protected Integer currentCategory;
    protected String emptyText;

    protected final String defaultEmptyMessage = "At least 2 characters needed for search.";

    @Override
    public void onCreate(final Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.directory);

        empty = (TextView)findViewById(android.R.id.empty);
        empty.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // May be null when the layout has no spinner; later code null-checks it.
        searchCategory = (IcsSpinner)findViewById(R.id.search_category);

        if (searchCategory != null) {
            searchCategory.setOnItemSelectedListener(this);
        }

        categories = (EnumSet)getIntent().getSerializableExtra("searchCategories");
        if (categories == null) {
            categories = EnumSet.of(Type.ORGANIZATIONS, Type.STAFF);
        }

        showLoading(false);
        setEmptyText(defaultEmptyMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        searchView = new PLSearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        MenuItem search = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setActionView(searchView)
                .setOnActionExpandListener(this);
        // On large and xlarge screens with more than one category, a new spinner is inflated into
        // the action bar and replaces searchCategory, and search stays expanded. On other sizes
        // the layout spinner is hidden for one or zero categories and search collapses to an icon.
        int size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (categories.size() > 1) {
                IcsSpinner spinner = (IcsSpinner)PLUtil.inflate(getSupportActionBar().getThemedContext(),
                        R.layout.category_search_view, null);
                searchCategory = spinner;
                spinner.setOnItemSelectedListener(this);
                setCategoryAdapter();
                menu.add(Menu.NONE, R.id.category, Menu.NONE, "").setActionView(this.searchCategory).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            search.expandActionView();
        } else {
            if (categories.size() <= 1) {
                this.searchCategory.setVisibility(View.GONE);
            }
            search.setIcon(R.drawable.ic_menu_search).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (searchCategory != null) {
            // Rebuilds the spinner entries from the current adapter keys on every start.
            setCategoryAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (currentCategory != null && searchCategory != null) {
            // Restores the saved position without firing a selection animation before the list is
            // rebound.
            searchCategory.setSelection(currentCategory, false);
        }

        updateListAdapter();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        ((AdapterView.OnItemClickListener)this.getListAdapter()).onItemClick(l, v, position, id);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        return true;
    }

    /**
     * Matches any character that is neither a word character nor whitespace, so "o'neil" is
     * rejected while digits and underscores pass.
     */
    private static final Pattern regEx = Pattern.compile("[^\\w\\s]");

    @Override
    public boolean onQueryTextChange(final String s) {
        final String searchTerm = s.trim();

        if (regEx.matcher(searchTerm).find()) {
            Toast.makeText(this, "Please use only letters when searching.", Toast.LENGTH_SHORT).show();
            return true;
        }

        // The message is chosen now but shown only when the debounced search runs.
        if (searchTerm.length() < 2) {
            emptyText = "At least 2 characters per word needed for search.";
        } else {
            emptyText = "No results found";
        }

        // Cancelling the previous timer means a burst of keystrokes within 500 ms runs a single
        // search for the final text; typing "smith" quickly filters once, not five times.
        if (fastTypingTimer != null) {
            fastTypingTimer.cancel();
        }

        fastTypingTimer = new Timer();
        fastTypingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread; clearing the field marks that no search is
                        // pending.
                        fastTypingTimer = null;

                        LocalBroadcastManager.getInstance(DirectoryBase.this)
                                .sendBroadcast(new Intent("PL_CANCEL_LOADING"));
                        showLoading(true);

                        Adapter a = getListAdapter();
                        for (Map.Entry<String, PLArrayAdapter> entry : adapters.entrySet()) {
                            if (entry.getValue() != null) {
                                PLFilter filter = entry.getValue().getFilter();

                                if (entry.getValue() instanceof AccountAdapterBase &&
                                        searchTerm.equalsIgnoreCase(filter.getCurrentConstraint())) {
                                    // Account adapters already filtered with this term are not filtered again.
                                    showLoading(false);
                                } else if (a.equals(entry.getValue())) {
                                    // Only the displayed adapter passes this activity as listener,
                                    // so its completion hides loading; the other adapters filter
                                    // without a callback.
                                    filter.filter(searchTerm, DirectoryBase.this);
                                } else {
                                    filter.filter(searchTerm);
                                }
                            }
                        }
                        empty.setText(emptyText);
                    }
                });
            }
        }, 500L);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Collapsing search resets every adapter, restores the default empty message and hides the
        // keyboard from the search view.
        for (PLArrayAdapter a : adapters.values()) {
            a.reset();
        }

        setEmptyText(defaultEmptyMessage);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    @Override
    protected void organizationsLoaded(final List orgs) {
        showLoading(false);

        boolean same = true;
        String currStatusName = null, currStatusDesc = null, currStatusStartTime = null;
        List<Organization> commonStatus = new ArrayList<Organization>();

        List<OrganizationAdapterBase.OrganizationRow> rows = Organization.getSortedOrgList(null);

        for (Organization org : (List<Organization>) orgs) {
            if (PLUtil.validateString(org.getStatusName())) {
                if (currStatusName == null) {
                    currStatusName = org.getStatusName();
                    currStatusDesc = org.getStatusDescription();
                    currStatusStartTime = org.getStatusStartTime();
                }

                if (!currStatusName.equals(org.getStatusName())) {
                    same = false;
                }

                commonStatus.add(org);
            }
        }

        if (!commonStatus.isEmpty()) {
            if (commonStatus.size() >= orgs.size() && same) {
                // Handle the case when all organizations share this status already
                rows.add(0, new OrganizationAdapterBase.AllStatusRow(currStatusName, currStatusDesc, currStatusStartTime));
            } else {
                // Handle the case with a partial status
                List<OrganizationAdapterBase.OrganizationRow> statusRows = new ArrayList<OrganizationAdapterBase.OrganizationRow>();
                for (Organization org : commonStatus) {
                    statusRows.add(new OrganizationAdapterBase.OrganizationWrapper(org, 3));
                }
                rows.addAll(0, statusRows);
            }
        }
        // Stored under the organization label, so a reload replaces the previous organization
        // adapter.
        adapters.put(PLUtil.getOrgLabel(true), new OrganizationAdapterBase(this, rows));

        if (searchCategory != null) {
            setCategoryAdapter();
            searchCategory.setVisibility(View.VISIBLE);
        }

        updateListAdapter();
    }

    /**
     * Does nothing until some adapter exists. The key comes from the spinner or, without one, from
     * the first map key. The list adapter is swapped only when it differs, and a selected key with
     * no adapter throws. Loading stays visible while organizations load or while a shown account
     * adapter is still filtering.
     */
    protected void updateListAdapter() {
        String key;
        PLArrayAdapter adapter;

        if (adapters.keySet().size() == 0) {
            return;
        } else if (searchCategory == null) {
            key = Lists.newArrayList(adapters.keySet()).get(0);
            currentCategory = 0;
        } else {
            key = (String)searchCategory.getSelectedItem();
            currentCategory = searchCategory.getSelectedItemPosition();
        }

        adapter = adapters.get(key);
        if (getListAdapter() == null || !getListAdapter().equals(adapter)) {
            if (adapter == null) {
                throw new IllegalStateException("Directory's adapter cannot be null.");
            }
            setListAdapter(adapter);
        }

        if (!loadingOrgs && (!(getListAdapter() instanceof AccountAdapterBase) ||
                (!((AccountAdapterBase)getListAdapter()).isCurrentlyFiltering()))) {
            showLoading(false);
        } else {
            showLoading(true);
        }
    }

    @Override
    public void onItemSelected(final IcsAdapterView<?> listView, final View row, final int position, final long id) {
        // Rebinds the list to the chosen category before styling the selected row.
        updateListAdapter();

        if (row != null) {
            // Color the spinner text based on screen size
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                ((TextView)row).setTextColor(Color.BLACK);
            } else {
                ((TextView)row).setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onNothingSelected(final IcsAdapterView<?> adapterView) {
    }

    @Override
    public void onFilterComplete(final int count) {
        // Called only by the displayed adapter's filter, as set in onQueryTextChange.
        showLoading(false);
    }

    /**
     * Orders labels by their position in the fixed list of organization label, "Staff", "Parents",
     * "Students"; a label missing from that list gets index -1 and sorts first. Keys {Students,
     * Staff, organization label} show as organization label, Staff, Students. The spinner shows
     * only with more than one category.
     */
    protected void setCategoryAdapter() {
        final List categories = Lists.newArrayList(adapters.keySet());

        Collections.sort(categories, new Comparator() {
            List order = Lists.newArrayList(new String[] {PLUtil.getOrgLabel(true), "Staff", "Parents", "Students"});

            @Override
            public int compare(final Object o1, final Object o2) {
                return ((Integer)order.indexOf(o1)).compareTo(order.indexOf(o2));
            }
        });

        searchCategory.setAdapter(new ArrayAdapter(this, R.layout.simple_list_row, categories));

        searchCategory.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
    }
}
