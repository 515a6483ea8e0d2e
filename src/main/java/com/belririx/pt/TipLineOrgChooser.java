/*
 * Shows a searchable list of organizations and returns the user's pick to the calling activity.
 * The result starts as cancelled; tapping a row replaces it with RESULT_OK plus an intent carrying
 * the Organization and its id, then finishes. The organizationsLoaded override installs the list
 * adapter and hides the loading indicator. The search action view filters that adapter as the text
 * changes and resets it when collapsed.
 */
package com.belririx.pt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.widget.ListView;

//lets the user pick an organization from a searchable list
public class TipLineOrgChooser extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * Null until organizationsLoaded runs; the search callbacks check for null, so typing before
     * the list loads does nothing.
     */
    private PLArrayAdapter organizations;

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(PLUtil.getOrgLabel(false));
        // Leaving without a choice reports cancellation.
        setResult(RESULT_CANCELED);

        showLoading(true);

        loadOrganizations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Built on the action bar's themed context so the search field is styled to match the bar.
        final PLSearchView searchView = new PLSearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                .setActionView(searchView)
                .setOnActionExpandListener(this)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_search:
                getSupportActionBar().setIcon(R.drawable.plmark);
                // Puts focus in the search field so the user can type at once.
                item.getActionView().requestFocus();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent();
        // The cast relies on every list row being an Organization.
        Organization org = (Organization) l.getItemAtPosition(position);
        i.putExtra("org", org);
        i.putExtra("orgID", org.getId());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cause a filter
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filter the organizations
        if (organizations != null) organizations.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Clear list as search ends
        if (organizations != null) organizations.reset();

        // Dismiss the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search view's window token to close the keyboard it opened.
        imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the item expand.
        return true;
    }

    @Override
    protected void organizationsLoaded(List organizationsList) {
        // The adapter is also stored in the field so the search callbacks can filter it.
        setListAdapter(organizations = new OrganizationAdapterBase(this, (PreparedQuery) null));
        showLoading(false);
    }
}
