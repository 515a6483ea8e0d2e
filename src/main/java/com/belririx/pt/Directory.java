/*
 * Shows one directory's organizations as a grouped list and searches them, or forwards straight to
 * the only organization when the stored directory info says there is just one. Loading runs
 * through inherited callbacks: onCreate calls loadDirectory, directoryLoaded stores the directory
 * and calls loadOrganizations, and organizationsLoaded builds the rows and the main adapter.
 * Typing in the action-bar search view is debounced by a 500 ms Timer, after which SearchTask
 * filters the loaded orgs by name and may query directory accounts; SearchResultsAdapter displays
 * the results. Clearing the query or collapsing the search view puts the saved orgs adapter back.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Directory extends PLListActivity implements
    SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

  /**
   * Returned by getViewTypeCount, so every view type id below must stay in the range 0 to 4 that
   * Android requires.
   */
  private final int TYPES = 5;
  private final int
      HEADER = 0,
      ORG = 1,
      ACCOUNT = 2,
      LOADING = 3,
      NO_RESULTS = 4;
  /**
   * Pending debounce timer; each keystroke and each collapse cancels it, and it is set to null
   * once it fires.
   */
  protected Timer searchTimer;
  protected String emptyText;
  protected PLSearchView searchView;
  private int directoryID;
  /**
   * Flattened orgs in row order, filled by organizationsLoaded and read on a background thread by
   * SearchTask; null until organizationsLoaded runs.
   */
  private List<Organization> orgs;
  private ArrayAdapter searchResultsAdapter;
  private net.dorrilin.common.model.Directory directory;
  /**
   * Kept so an empty query or a collapsed search view can restore the full list without rebuilding
   * it.
   */
  private ArrayAdapter orgsAdapter;
  /**
   * Current search, cancelled by the next keystroke and cleared in onPostExecute.
   */
  private AsyncTask searchTask;

  @Override
  protected String getAnalyticsViewTitle() {
    return "Directory";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing extra yields 0, which is only logged, so the screen stays empty.
    directoryID = getIntent().getIntExtra("extraID", 0);
    if (directoryID == 0) {
      PLLog.error("directory id can not be 0");
    } else {
      try {
        // Check if that directory only shows a single org, in which
        // case we just open it here.
        JSONObject info = new JSONObject(PLUtil.getSetting("directoryInfo", ""));
        // If the setting holds no entry for this id, getJSONObject throws and the catch below only
        // logs it, so nothing is loaded.
        JSONObject directoryInfo = info.getJSONObject(String.valueOf(directoryID));
        // An absent flag counts as multiple orgs, which gives the normal list.
        if (!directoryInfo.optBoolean("hasMultipleOrgs", true)) {
          Intent i;

          // A type of "ORG" opens the organization info screen; any other type opens that org's
          // account list.
          if ("ORG".equals(directoryInfo.getString("type"))) {
            i = new Intent(this, OrganizationInfo.class);
            i.putExtra("orgID",
                directoryInfo.getInt("orgID"));
            i.putExtra("title", getTitle());
            i.putExtra("directoryID", directoryID);
            startActivity(i);
          } else {
            i = new Intent(this, OrganizationAccountList.class);
            i.putExtra("orgID",
                directoryInfo.getInt("orgID"));
            i.putExtra("directoryID", directoryID);
            i.putExtra("title", getTitle());
            startActivity(i);
          }
          // Finishing means Back from the forwarded screen skips this empty activity.
          finish();
        } else {
          // The loading state stays on until organizationsLoaded turns it off.
          showLoading(true);
          loadDirectory(directoryID);
        }
      } catch (JSONException e) {
        PLLog.printStackTrace(e);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    searchView = new PLSearchView(getSupportActionBar().getThemedContext());
    searchView.setOnQueryTextListener(this);
    menu
        .add(0, R.id.menu_search, 0, R.string.search)
        .setOnActionExpandListener(this)
        .setActionView(searchView)
        .setIcon(R.drawable.ic_menu_search)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
            MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    return true;
  }

  // PLListActivity callback
  @Override
  protected void directoryLoaded(net.dorrilin.common.model.Directory dir) {
    directory = dir;
    loadOrganizations();
  }

  @Override
  protected void organizationsLoaded(List orgList) {
    // Builds one mixed row list: String group headers, Organization rows and status rows. Because
    // later inserts go to index 0, the final order is the status rows, then the "My" header with
    // own orgs, then each group header followed by its orgs.
    orgs = new ArrayList<Organization>();
    List rows = new ArrayList();
    // Groups list org ids, so loaded orgs are indexed by id; ids with no loaded org are skipped.
    HashMap<Integer, Organization> orgMap = new HashMap<Integer, Organization>();
    Iterator orgIterator = orgList.iterator();
    while (orgIterator.hasNext()) {
      Organization org = (Organization) orgIterator.next();
      orgMap.put(org.getId(), org);
    }
    // foundOrgIDsSet makes an own org that appears in several groups show once; orgs that are not
    // your own are added again for each group they appear in.
    HashSet<Integer> myOrgIDsSet = Sets.newHashSet(PLUtil.getSetting("my_orgs"));
    HashSet<Integer> foundOrgIDsSet = new HashSet<Integer>();
    List myOrgs = new ArrayList();
    JSONArray orgGroups = directory.getOrgGroups();
    // Stays true only while every status name matches the first one seen, whose description and
    // start time are kept for the combined row.
    boolean statusIsCommon = true;
    String commonStatus = null,
        commonStatusDescription = null,
        commonStatusStartTime = null;
    List orgsWithStatus = new ArrayList();
    // Counts every matched id, duplicates included, so it compares fairly with orgsWithStatus,
    // which also gains one entry per matched id.
    int totalOrgCount = 0;
    try {
      for (int i = 0; i < orgGroups.length(); i++) {
        List orgGroupOrgs = new ArrayList();
        JSONObject orgGroup = orgGroups.getJSONObject(i);
        JSONArray orgIDsArray = orgGroup.optJSONArray("organizationIDs");
        for (int j = 0; j < orgIDsArray.length(); j++) {
          int orgID = orgIDsArray.getInt(j);
          Organization organization = orgMap.get(orgID);
          if (organization != null) {
            totalOrgCount++;
            // If this is my org, add it to the top of the list. If we have
            // duplicates, only add it once.
            if (myOrgIDsSet.contains(orgID)) {
              if (!foundOrgIDsSet.contains(orgID)) {
                myOrgs.add(organization);
                foundOrgIDsSet.add(orgID);
                orgs.add(organization);
              }
            } else {
              orgGroupOrgs.add(organization);
              orgs.add(organization);
            }
            if (PLUtil.validateString(organization.getStatusName())) {
              if (commonStatus == null) {
                commonStatus = organization.getStatusName();
                commonStatusDescription = organization.getStatusDescription();
                commonStatusStartTime = organization.getStatusStartTime();
              }
              // Runs for the first org too, comparing it with itself, so the first status never
              // clears the flag.
              if (!commonStatus.equals(organization.getStatusName())) {
                statusIsCommon = false;
              }
              orgsWithStatus.add(organization);
            }
          }
        }

        // Skip the org group header if there are no orgs to display
        if (!orgGroupOrgs.isEmpty()) {
          rows.add(orgGroup.getString("name"));
          rows.addAll(orgGroupOrgs);
        }
      }

      // Add the org group header for my orgs
      if (!myOrgs.isEmpty()) {
        // The orgs go in first and the header then takes index 0 ahead of them.
        rows.addAll(0, myOrgs);
        rows.add(0, getString(R.string.My_placeholder, PLUtil.getOrgLabel(true)));
      }


      // Add the status rows. If every org shares a common status, only show
      // one row for all of them.
      if (!orgsWithStatus.isEmpty()) {
        // Example: four matched orgs all named "Closed" give one combined row; if one of them has
        // no status, 3 < 4 and each of the three gets its own wrapper row.
        if (orgsWithStatus.size() >= totalOrgCount && statusIsCommon) {
          rows
              .add(0, new OrganizationAdapterBase.AllStatusRow(
                  commonStatus, commonStatusDescription, commonStatusStartTime));
        } else {
          List rowsWithStatus = new ArrayList();
          for (Object orgWithStatus : orgsWithStatus) {
            Organization o = (Organization) orgWithStatus;
            rowsWithStatus.add(new OrganizationAdapterBase.OrganizationWrapper(
                o,
                3));
          }
          // Prepended after the "My" section was added, so status rows sit above it.
          rows.addAll(0, rowsWithStatus);
        }
      }

    } catch (JSONException e) {
      PLLog.printStackTrace(e);
    }

    // Also reached after a JSONException, in which case the rows built up to that point are shown.
    showLoading(false);
    orgsAdapter = new OrganizationAdapterBase(this, rows);
    setListAdapter(orgsAdapter);
  }

  @Override
  protected void onListItemClick(ListView listView, View v, int position, long id) {
    // The type comes from whichever adapter is showing and is compared with this class's
    // constants; status wrappers are detected by class instead.
    int type = getListAdapter().getItemViewType(position);
    final boolean isOrgStatusRow = OrganizationAdapterBase.OrganizationWrapper.class
        .isInstance(listView.getItemAtPosition(position));

    if (type == ORG || isOrgStatusRow) {
      final Organization organization;
      if (isOrgStatusRow) {
        organization = ((OrganizationAdapterBase.OrganizationWrapper) listView
            .getItemAtPosition(position)).getOrganization();
      } else {
        organization = (Organization) listView.getItemAtPosition(position);
      }
      // Records the id in the recent-orgs setting that DirectoryRecents reads.
      PLUtil.updateRecent("directory_recent_orgs", organization.getId());

      if (directory.isOrgDirectory()) {
        Intent intent = new Intent(this, OrganizationInfo.class);
        intent.putExtra("org", organization);
        intent.putExtra("directoryID", directoryID);
        startActivity(intent);
      } else {
        Intent intent = new Intent(this, OrganizationAccountList.class);
        intent.putExtra("orgID", organization.getId());
        intent.putExtra("directoryID", directoryID);
        intent.putExtra("title", organization.getName());
        startActivity(intent);
      }
    } else if (type == ACCOUNT) {
      // Only search results hold account rows, as the JSONObject entries from SearchTask.
      JSONObject account = (JSONObject) listView.getItemAtPosition(position);
      Intent i = new Intent(this, AccountInfo.class);
      i.putExtra("accountID", account.optInt("accountID"));
      i.putExtra("inDirectory", true);
      startActivity(i);
    }
  }



  @Override
  public boolean onQueryTextSubmit(String query) {
    // Submitting does nothing extra, since the search already runs on text changes.
    return true;
  }

  @Override
  public boolean onQueryTextChange(final String searchTerm) {
    PLLog.error("onQueryTextChange: " + searchTerm);
    // Cancelling the pending timer and the running task on every change means only text left
    // unchanged for 500 ms is searched.
    if (searchTimer != null) {
      searchTimer.cancel();
    }
    if (searchTask != null) {
      searchTask.cancel(true);
    }
    final String trimmedSearchTerm = searchTerm.trim();
    // A blank or whitespace-only query restores the full org list at once.
    if (trimmedSearchTerm.length() == 0) {
      showLoading(false);
      setListAdapter(orgsAdapter);
    } else {
      showLoading(true);

      searchTimer = new Timer();
      // A local copy lets the task cancel its own Timer even if searchTimer has already been
      // replaced.
      final Timer timer = searchTimer;
      searchTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // This is the timer's only task, so its thread can end with it.
          timer.cancel();
          // The timer fires on its own thread, so the adapter and view changes are posted to the
          // UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              searchTimer = null;
              searchResultsAdapter = new Directory.SearchResultsAdapter(
                  new ArrayList());
              setListAdapter(searchResultsAdapter);
              // Example: "a" shows the two-character hint after the delay, while "ab" starts a
              // SearchTask.
              if (trimmedSearchTerm.length() < 2) {
                setEmptyText(R.string.Please_enter_at_least_2_characters);
                showLoading(false);
              } else {
                setEmptyText(R.string.No_results);
                // SearchTask reads the query from searchView and trims it too.
                searchTask = new SearchTask().execute();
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

  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    // A search still waiting for its timer is dropped with the field.
    if (searchTimer != null) {
      searchTimer.cancel();
    }
    // The running searchTask is not cancelled here; its results would replace this adapter when
    // they arrive.
    setListAdapter(orgsAdapter);
    return true;
  }

  @Override
  protected void getAndFetchStaticResourceComplete(File f, Object id,
                                                   Object extra) {
    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
  }

  private class SearchTask
      extends AsyncTask<Integer, List, List> {

    @Override
    protected List doInBackground(Integer... params) {
      List rows = new ArrayList();
      // Read on the background thread; lower-casing both sides makes the name match a
      // case-insensitive substring test.
      String constraint = searchView.getQuery().toString().trim().toLowerCase();

      for (Organization org : orgs) {
        if (org.getName().toLowerCase().contains(constraint)) {
          rows.add(org);
        }
      }

      Boolean viewStaffDirectory =
          PLUtil.getSetting("viewStaffDirectory", false);

      // Account search runs only when the viewStaffDirectory setting is on; otherwise only org
      // name matches are returned.
      if (viewStaffDirectory) {
        JSONArray jsonResults =
            net.dorrilin.common.Api.DirectorySearchAccounts(constraint, directoryID);
        if (jsonResults != null) {
          for (int i = 0; i < jsonResults.length(); i++) {
            JSONObject result = jsonResults.optJSONObject(i);
            if (result != null) {
              String roleName = result.optString("roleName");
              // This marker entry becomes a plain String row, which the adapter shows as a
              // non-clickable header.
              if ("hasMoreMatches".equals(roleName)) {
                rows.add(getString(R.string.more_matches));
              } else {
                // The role name becomes a header row, and the role's accounts follow it as
                // JSONObject rows.
                rows.add(roleName);
                JSONArray accounts = result.optJSONArray("accounts");
                if (accounts != null) {
                  for (int j = 0; j < accounts.length(); j++) {
                    rows.add(accounts.optJSONObject(j));
                  }
                }
              }
            }
          }
        }

        // Shows the full list before the task ends; onPostExecute then shows the same list again
        // and clears searchTask.
        publishProgress(rows);
      }

      return rows;
    }

    @Override
    protected void onProgressUpdate(List... values) {
      showLoading(false);
      searchResultsAdapter = new Directory.SearchResultsAdapter(values[0]);
      setListAdapter(searchResultsAdapter);
    }

    @Override
    protected void onPostExecute(List rows) {
      searchTask = null;
      showLoading(false);
      searchResultsAdapter = new Directory.SearchResultsAdapter(rows);
      setListAdapter(searchResultsAdapter);
    }
  }

  private class SearchResultsAdapter
      extends ArrayAdapter {

    public SearchResultsAdapter(List rows) {
      // No layout id is needed because getView inflates every row itself.
      super(Directory.this, -1, rows);
    }

    @Override
    public int getItemViewType(int position) {
      // Strings are headers, Organizations are org rows, and anything else, in practice the JSON
      // accounts, is an account row.
      return String.class.isInstance(getItem(position)) ? HEADER :
          Organization.class.isInstance(getItem(position)) ? ORG : ACCOUNT;
    }

    @Override
    public int getViewTypeCount() {
      return TYPES;
    }

    @Override
    public boolean isEnabled(int position) {
      // Header rows cannot be clicked, so onListItemClick never receives them.
      return this.getItemViewType(position) != HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);

      // With five view types, Android recycles a view only into a row of the same type, so the
      // casts below match what was inflated.
      if (convertView == null) {
        if (type == HEADER) {
          convertView = PLUtil.inflate(R.layout.simple_list_header_item, parent);
        } else if (type == ORG) {
          convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
        } else if (type == ACCOUNT) {
          convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
          ViewHolder.TwoLineRowWithImage holder =
              new ViewHolder.TwoLineRowWithImage();
          holder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
          holder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
          holder.image = (ImageView) convertView.findViewById(R.id.image);
          convertView.setTag(holder);
        }
      }

      if (type == HEADER) {
        ((TextView) convertView).setText((String) getItem(position));
      } else if (type == ORG) {
        Organization organization = (Organization) getItem(position);
        ((TextView) convertView).setText(organization.getName());
      } else if (type == ACCOUNT) {
        JSONObject account = (JSONObject) getItem(position);
        ViewHolder.TwoLineRowWithImage holder =
            (ViewHolder.TwoLineRowWithImage) convertView.getTag();

        holder.line1.setText(account.optString("sortName"));

        String secondLine;
        // Example: title "Teacher" and org "North" give "Teacher (North)"; with no valid title
        // only the org name is shown.
        if (PLUtil.validateString(account.optString("title"))) {
          secondLine = account.optString("title") + " (" + account
              .optString("orgName") + ")";
        } else {
          secondLine = account.optString("orgName");
        }
        if (secondLine.length() > 0) {
          holder.line2.setVisibility(View.VISIBLE);
          holder.line2.setText(secondLine);
        } else {
          holder.line2.setVisibility(View.GONE);
        }

        String path = account.optString("thumbnail");
        // A null result falls back to the default picture; getAndFetchStaticResourceComplete later
        // refreshes the list.
        File f = getAndFetchStaticResource(path);
        if (f != null) {
          holder.image.setImageBitmap(PLUtil.decodeFile(
              f, net.dorrilin.common.Constants.one_line_row_height,
              net.dorrilin.common.Constants.one_line_row_height));
        } else {
          holder.image.setImageResource(R.drawable.account_default);
        }
      }

      return convertView;
    }
  }

}
