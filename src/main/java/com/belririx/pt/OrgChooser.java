/*
 * Lets the user pick one organization from a searchable list and returns it to the calling
 * activity. onCreate sets the title and a cancelled result, shows the loading state and starts
 * loadOrganizations. The organizationsLoaded override then builds the adapter, hides the loading
 * state and, when the FILTER_ORGS_BY_SETTING extra names a setting, limits the list to the IDs
 * stored there. Text typed in the action bar search view filters that adapter and collapsing the
 * view resets it. Tapping a row returns the organization as RESULT_OK and finishes.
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

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.widget.ListView;

public class OrgChooser extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
	
	/**
	 * Intent extra key whose value names a setting that holds a list of organization IDs; without
	 * this extra the list is not filtered.
	 */
	public static final String FILTER_ORGS_BY_SETTING = "orgIdFilterSetting";
	
	private PLArrayAdapter<String, Organization> organizations;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// A "title" extra supplied by the caller wins; otherwise the generic organization label is
		// used.
		String title = getIntent().getStringExtra("title");
		if(title == null) {
			setTitle(PLUtil.getOrgLabel(false));
		} else {
			setTitle(title);
		}
		
		// Set before anything else, so that leaving without tapping a row reports cancellation to
		// the caller.
		setResult(RESULT_CANCELED);
		
        showLoading(true);
		
		loadOrganizations();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// Search field
		PLSearchView searchField = new PLSearchView(getSupportActionBar().getThemedContext());
		searchField.setOnQueryTextListener(this);
		// SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the search view expand and collapse, and those
		// changes go to onMenuItemActionExpand and onMenuItemActionCollapse on this activity.
		menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
			.setActionView(searchField)
			.setOnActionExpandListener(this)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        case R.id.menu_search:

        	getSupportActionBar().setIcon(R.drawable.plmark);
        	
        	// Put focus on search field element
        	item.getActionView().requestFocus();
        	return true;
        	
        default:
        	return super.onOptionsItemSelected(item);
        }
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Intent result = new Intent();
    	// The row item is the Organization itself; it is sent whole under "org" and its ID
    	// separately under "orgID".
    	Organization org = (Organization) l.getItemAtPosition(position);
    	result.putExtra("org", org);
    	result.putExtra("orgID", org.getId());
    	setResult(RESULT_OK, result);
    	finish();
    }
    
    public boolean onQueryTextSubmit(String query) {
    	// Submitting applies the same filter as typing, so pressing search adds no separate step.
    	return onQueryTextChange(query);
    }
        
    public boolean onQueryTextChange(String newText) {
    	
        // organizationsLoaded creates the adapter. Until then there is nothing to filter.
        if (organizations != null) organizations.getFilter().filter(newText);
        
    	return true;
    }

	// Allow the action bar search field to expand
	public boolean onMenuItemActionExpand(MenuItem item) {
		
		return true;
	}

	// When search field is closed, restore list to normal
	public boolean onMenuItemActionCollapse(MenuItem item) {
		
		// Restore list
		if (organizations != null) organizations.reset();
		
		// Hide the soft keyboard, if its open
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the search view, which holds the keyboard focus while
		// expanded.
		imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
				
		// Close the action bar search field
		return true;
	}
	
	@Override
	protected void organizationsLoaded(List organizationsList) {
		
		// p stays null when the filter extra is absent or building the query throws, and it is
		// passed to the adapter either way.
		PreparedQuery<Organization> p = null;
		
		String filterSetting = getIntent().getStringExtra(FILTER_ORGS_BY_SETTING);
    	if(filterSetting != null) {
	    	List<Integer> org_ids = PLUtil.getSetting(filterSetting);
	    	try {
				// Keeps only rows whose _id appears in the ID list read from the setting.
				p = db.getOrganizations().queryBuilder().where().in("_id", org_ids).prepare();
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				p = null;
			}
    	}
        organizations = new OrganizationAdapterBase(this, p);
        setListAdapter(organizations);
        
        showLoading(false);
	}
}
