/*
 * Implements a setup-wizard page where the user picks schools from one of three places: a full
 * alphabetical list, a list filtered by search, or a map of the nearest schools of each level. A
 * ViewFlipper switches between loading, empty, search-results, map and list children, and their
 * indices are read from the layout when the view is created. When Play Services are present, the
 * first location fix builds the nearby list and its markers, then zooms the camera once layout has
 * finished. Checking a row starts a source load for that school, tracked in loadingTasks. Next
 * shows a saving screen and, once every load has finished, collects source IDs per source type and
 * hands them to a select task whose callback moves the wizard to its finish step.
 */
package com.belririx.pt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

/**
 * Serves as its own location, click, editor-action, text-change and global-layout listener, so
 * every registration in this class passes this.
 */
public class MapListFragment extends Fragment implements LocationListener,
                                                         View.OnClickListener,
                                                         TextView.OnEditorActionListener,
                                                         TextWatcher,
                                                         ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Per-level cap used by setOrgsFromQueryByLocation, so the nearby list holds at most 6
     * schools: 2 elementary, 2 middle and 2 high. Schools of any other type are never added there.
     */
    private static final int NUM_CLOSEST_SCHOOLS = 2;
    
    /**
     * Builds a new list and leaves the input untouched. An organization is kept only if it has a
     * location, a latitude within [-90, 90] and a longitude within [-180, 180], and it is not
     * exactly (0, 0). For example, (0, 0) is dropped while (0, 10) and (45, 0) are kept.
     */
    public static List<Organization> checkForValidCoords(List<Organization> originalList)
    {
        List<Organization> organizations = new ArrayList<Organization>();
        
        for(Organization org : originalList)
        {
            if(org.getLocation() != null)
            {
                double latitude = org.getLocation().getLatitude();
                double longitude = org.getLocation().getLongitude();
                
                if(latitude  >= -90 && latitude  <= 90 &&
                   longitude >= -180 && longitude <= 180 &&
                   !(latitude == 0 && longitude == 0))
                    organizations.add(org);
            }
        }
        
        return organizations;
    }
    
    /**
     * Returns the great-circle distance in meters from Location.distanceBetween, or 0 when either
     * point is null. With a null current location every school therefore measures 0, and a
     * distance sort leaves their order unchanged.
     */
    public static float distanceBetween(LatLng locOne, LatLng locTwo)
    {
        float results = 0;
        
        if(locOne != null && locTwo != null)
        {
            // Location.distanceBetween writes the distance into index 0 and writes bearings only
            // when the array is longer, so one slot is enough.
            float[] distance = new float[1];
            Location.distanceBetween(locOne.latitude, locOne.longitude,
                    locTwo.latitude, locTwo.longitude, distance);
            results = distance[0];
        }
        
        return results;
    }
    
    /**
     * Set by a cast in onCreate, so the host activity must be a SetupWizard or onCreate throws.
     */
    private SetupWizard activity;
    
    private SupportMapFragment mapFragment;
    
    /**
     * At most one pending debounce timer and one search task exist at a time, because
     * onQueryTextChange cancels both before scheduling again.
     */
    private Timer searchTimer;
    private SearchTask searchTask;
    /**
     * Kept only so onDestroy can cancel a save that is still running.
     */
    private PLUtil.SelectOrgsSourcesTask selectTask;
    
    private TextView emptyText;
    private ViewFlipper viewFlipper;
    private LinearLayout logoButton;
    private EditText searchEditText;
    private TextView loadingTextView;
    private ImageButton searchButton;
    private RelativeLayout searchBar;
    private ImageButton clearSearchButton;
    
    /**
     * Null until the first fix reaches onLocationChanged. The distance comparator and the zoom
     * both read it.
     */
    private LatLng currentLocation;
    /**
     * Every organization except the login organization, loaded once in onCreate. It is null if the
     * database query threw.
     */
    private List<Organization> allOrgs;
    /**
     * Markers added by populateMarkers. calculateBoundsForMarkers reads this list to fit the
     * camera.
     */
    private List<Marker> markers;
    /**
     * The single selection shared by all three adapters. getView checks rows against it, so a
     * school checked in search results also shows as checked in the full and nearby lists.
     */
    private List<Organization> checkedOrgs;
    
    /**
     * Flipper child positions filled by setViewFlipperIndexes from the inflated layout, not
     * constants.
     */
    private int emptyIndex;
    private int loadingIndex;
    private int searchResultsIndex;
    private int mapIndex;
    private int listIndex;
    /**
     * Intrinsic size of the high-school marker icon, used as an estimate for every marker in
     * performActualMapZoom. Both stay 0 if the map or the drawable is unavailable.
     */
    private int markerWidth;
    private int markerHeight;
    /**
     * Becomes true in SetMapToDisplay after the first zoom. Until then, choosing the map side
     * shows the loading child instead.
     */
    private boolean isLoaded;
    private boolean listSelected;
    /**
     * True only after the first global layout since the last onResume. zoomMap does nothing while
     * it is false.
     */
    private boolean layoutComplete;
    
    private String locationProvider;
    
    private ListView mapListView;
    private Button mapListSwitch;
    
    private LocationManager locationManager;
    private boolean hasGooglePlayServices;
    
    private SchoolBaseAdapter listSchoolAdapter;
    private SchoolBaseAdapter mapSchoolAdapter;
    private SchoolBaseAdapter searchedSchoolAdapter;
    
    private GoogleMap map;
    private View rootView;
    
    /**
     * Once set, the last finishing source load starts the save itself, and SetMapToDisplay no
     * longer replaces the saving screen with the map.
     */
    private boolean isNextButtonClicked;

    private Data db;
    /**
     * Pending source loads keyed by organization ID. Each entry is removed by its own completion
     * callback, and onNextButtonClicked reads an empty array as "all loads finished".
     */
    private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks;
    
    /**
     * Acquires the ORMLite helper. onDestroy balances this with OpenHelperManager.releaseHelper,
     * which decrements the shared usage count.
     */
    public MapListFragment() 
    {
        db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        listSelected = false;
        layoutComplete = false;
        isLoaded = false;
        hasGooglePlayServices = false;
        isNextButtonClicked = false;
    }
    
    /**
     * Loads allOrgs synchronously and chooses the location provider here. Location requests
     * themselves start in initializeMap and are repeated in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (SetupWizard)getActivity();
        
        allOrgs = getAllOrgs();
        markers = new ArrayList<Marker>();
        checkedOrgs = new ArrayList<Organization>();
        loadingTasks = new SparseArray<PLUtil.LoadOrgSourcesAsyncTask>();
        
        isLoaded = false;
        isNextButtonClicked = false;
        hasGooglePlayServices = activity.getHasPlayServices();
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        locationProvider = PLUtil.getPreferredLocationProvider(activity, locationManager);
        setHasOptionsMenu(true);
    }
    
    /**
     * The map switch, search button, search bar and logo are looked up in the activity's layout,
     * not this fragment's, so the activity's views must already exist. Each adapter wraps its own
     * ListView so it can set check marks. With Play Services the page opens on the loading child
     * until a location fix zooms the map; without them it opens straight on the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.setup_wizard_map, container, false);
        
        if(rootView == null)
            return null;
        
        ListView listView = (ListView)rootView.findViewById(R.id.setup_list);
        ListView searchListView = (ListView)rootView.findViewById(R.id.results_list);
        mapListView = (ListView)rootView.findViewById(R.id.closest_schools_list);
        mapListSwitch = (Button)activity.findViewById(R.id.map_list_switch);
        searchButton = (ImageButton)activity.findViewById(R.id.search_button);
        searchBar = (RelativeLayout)activity.findViewById(R.id.dialog_search_bar);
        searchEditText = (EditText)searchBar.findViewById(R.id.pl__searchbar_textview);
        clearSearchButton = (ImageButton)searchBar.findViewById(R.id.pl__searchbar_clear_btn);
        logoButton = (LinearLayout)activity.findViewById(R.id.dialog_logo_button);
        viewFlipper = (ViewFlipper)rootView.findViewById(R.id.setup_map_list_flipper);
        emptyText = (TextView)rootView.findViewById(android.R.id.empty);
        listSchoolAdapter = new SchoolBaseAdapter(listView);
        searchedSchoolAdapter = new SchoolBaseAdapter(searchListView);
        mapSchoolAdapter = new SchoolBaseAdapter(mapListView);
        
        // Multiple-choice mode lets each list hold several checked rows; the real selection lives
        // in checkedOrgs.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        searchListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mapListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        
        listView.setAdapter(listSchoolAdapter);
        searchListView.setAdapter(searchedSchoolAdapter);
        mapListView.setAdapter(mapSchoolAdapter);
        listView.setOnItemClickListener(listSchoolAdapter);
        searchListView.setOnItemClickListener(searchedSchoolAdapter);
        mapListView.setOnItemClickListener(mapSchoolAdapter);

        // Only the full list is filled now. The nearby adapter is filled on the first location
        // fix, and the search adapter by each SearchTask.
        listSchoolAdapter.setOrgsFromQuery();
        
        clearSearchButton.setOnClickListener(this);
        logoButton.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        
        // Must follow the viewFlipper lookup and precede every setDisplayedChild call below,
        // because those calls use the indices it fills.
        setViewFlipperIndexes();
        
        if(hasGooglePlayServices)
        {
            initializeMap();
            listSelected = false;
            
            setLoadingText(R.string.Getting_User_Location);
            viewFlipper.setDisplayedChild(loadingIndex);
        }
        else
        {
            listSelected = true;
            viewFlipper.setDisplayedChild(listIndex);
        }
        
        return rootView;
    }
    
    /**
     * The logo collapses the search only while the search field is visible; other clicks are
     * ignored.
     */
    @Override
    public void onClick(View v)
    {
        if(v == clearSearchButton)
            searchEditText.setText("");
        else if(v == logoButton && searchEditText.getVisibility() == View.VISIBLE)
            collapseSearch();
    }

    /**
     * indexOfChild returns -1 for a view that is not a direct child of the flipper, so each of
     * these ids must sit directly under it in the layout.
     */
    private void setViewFlipperIndexes()
    {
        RelativeLayout loadingView = (RelativeLayout)rootView.findViewById(R.id.loading_overlay);
        RelativeLayout emptyView = (RelativeLayout)rootView.findViewById(R.id.view_flipper_empty);
        RelativeLayout searchResultsView = (RelativeLayout)rootView.findViewById(R.id.view_flipper_search_results);
        LinearLayout mapView = (LinearLayout)rootView.findViewById(R.id.school_finder_map);
        RelativeLayout listView = (RelativeLayout)rootView.findViewById(R.id.view_flipper_list);
        
        loadingIndex = viewFlipper.indexOfChild(loadingView);
        emptyIndex = viewFlipper.indexOfChild(emptyView);
        searchResultsIndex = viewFlipper.indexOfChild(searchResultsView);
        mapIndex = viewFlipper.indexOfChild(mapView);
        listIndex = viewFlipper.indexOfChild(listView);
    }
    
    /**
     * Shows either the search bar or the normal header controls (title, pager, search button and
     * map switch). The previous button appears together with the search bar. Deactivating clears
     * the text, and through the TextWatcher that runs onQueryTextChange with an empty string,
     * which returns the flipper to the list. The map switch stays hidden whenever
     * SetupWizard.mapEnabled is false.
     */
    private void setSearchBarActive(boolean active)
    {
    	if(active) {
            searchEditText.requestFocus();
        } else {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
        
        net.dorrilin.common.PLUtil.setSoftKeyboardVisible(searchEditText, active);
        
        int searchBarVisibility = (active ? View.VISIBLE : View.GONE);
        int oppositeOfSearchBar = (active ? View.GONE : View.VISIBLE);
        mapListSwitch.setVisibility(SetupWizard.mapEnabled ? oppositeOfSearchBar : View.GONE);
        searchButton.setVisibility(oppositeOfSearchBar);
        activity.setDialogTitleVisibility(oppositeOfSearchBar);
        activity.setPagerVisibility(oppositeOfSearchBar);
        activity.setAbPreviousVisibility(searchBarVisibility);
        searchBar.setVisibility(searchBarVisibility);
    }
    
    public void expandSearch()
    {
        setSearchBarActive(true);
    }
    
    public void collapseSearch()
    {
        setSearchBarActive(false);
    }
    
    /**
     * Flips between the list and the map side. The button label names the side not shown, so it
     * reads "map" while the list is selected. The map side shows the loading child until isLoaded
     * is set. Only the list side shows the search button; switching to the map hides both the
     * search bar and the search button.
     */
    public void onSwitchButtonClicked(View button, View title)
    {
        listSelected = !listSelected;
        
        int mapOrLoadingIndex = (isLoaded ? mapIndex : loadingIndex);
        viewFlipper.setDisplayedChild(listSelected ? listIndex : mapOrLoadingIndex);
        
        Button switchButton = (Button)button;
        TextView dialogTitle = (TextView)title;
        
        switchButton.setText(listSelected ? R.string.map : R.string.list);
        
        if(listSelected)
        {
            dialogTitle.setText(getString(R.string.Select));
            searchButton.setVisibility(View.VISIBLE);
            listSchoolAdapter.notifyDataSetChanged();
        }
        else
        {
            dialogTitle.setText(getString(R.string.Location));
            searchBar.setVisibility(View.GONE);
            searchButton.setVisibility(View.INVISIBLE);
            mapSchoolAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Hiding search results always returns to the list child, since search is only reachable from
     * the list side.
     */
    private void setSearchResultsVisible(boolean visible)
    {
        if(visible)
        {
            viewFlipper.setDisplayedChild(searchResultsIndex);
            searchedSchoolAdapter.notifyDataSetChanged();
        }
        else
        {
            viewFlipper.setDisplayedChild(listIndex);
            listSchoolAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Trims the text and cancels any pending timer or running task, so only the latest input is
     * searched. Empty input goes back to the list at once. Otherwise the "searching" screen
     * appears immediately, and 500 ms later on the UI thread the length is checked. For example,
     * "a" shows the 2-character prompt, while "ab" starts a SearchTask. The task itself matches
     * against the field's current untrimmed text.
     */
    public boolean onQueryTextChange(String constraint)
    {
        final String searchTerm = constraint.trim();
        
        if(searchTimer != null)
            searchTimer.cancel();
        
        if(searchTask != null)
            searchTask.cancel(true);
        
        if(searchTerm.length() == 0)
        {
            setSearchResultsVisible(false);
        }
        else
        {
            setLoadingText(R.string.searching);
            viewFlipper.setDisplayedChild(loadingIndex);
            
            // Debounce: search only after the input has been idle for a moment
            searchTimer = new Timer();
            // TimerTask runs on the Timer's own thread, so the view work is posted back to the UI
            // thread.
            searchTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Cleared so the next keystroke has no finished timer to cancel.
                            searchTimer = null;
                            
                            if(searchTerm.length() < 2)
                            {
                                emptyText.setText(R.string.Please_enter_at_least_2_characters);
                                viewFlipper.setDisplayedChild(emptyIndex);
                            }
                            else
                            {
                                searchTask = (SearchTask)new SearchTask().execute();
                            }
                        }
                    });
                }
            }, 500);
        }
        
        return true;
    }
    
    /**
     * Looks up the map fragment in the activity's fragment manager by getMapID. If the fragment or
     * its map is missing, map stays null: no location request is made, and the map side keeps
     * showing the loading child. Otherwise it turns off the built-in controls and gestures, starts
     * location updates, and records the marker icon size.
     */
    private void initializeMap()
    {
        int mapID = getMapID();
        
        mapFragment = ((SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(mapID));
        if(mapFragment != null)
            map = mapFragment.getMap();
        
        if(map != null)
        {
            map.setMyLocationEnabled(true);
            
            UiSettings settings = map.getUiSettings();
            settings.setMyLocationButtonEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            
            if(locationProvider != null)
            {
                PLLog.debug(activity, "Getting user location via " + locationProvider);
                // A minimum time and distance of 0 deliver updates as fast as the provider
                // produces them. onLocationChanged removes updates after the first fix, so only
                // one fix is used.
                locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
            }
            
            Drawable markerDrawable = getResources().getDrawable(R.drawable.ic_locmark_highschool);
            if(markerDrawable != null)
            {
                markerWidth = markerDrawable.getIntrinsicWidth();
                markerHeight = markerDrawable.getIntrinsicHeight();
            }
        }
    }
    
    /**
     * Looks up the loading label on first use and caches it. Callers include the location wait,
     * searching and saving screens.
     */
    private void setLoadingText(int resID)
    {
        if(loadingTextView == null)
            loadingTextView = (TextView)rootView.findViewById(R.id.loadingText);
        
        loadingTextView.setText(resID);
    }

    /**
     * Stops location updates while paused; onResume requests them again. onDestroy removes updates
     * whether or not Play Services are present.
     */
    @Override
    public void onPause() 
    {
        if(hasGooglePlayServices && locationManager != null) 
            locationManager.removeUpdates(this);
        
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        // Reset so a zoom after resuming waits for a fresh layout pass, measured by the listener
        // registered next.
        layoutComplete = false;
        addMapLayoutListener();
        
        // The first request is made in initializeMap; this requests again what onPause removed,
        // whether or not the first fix has come.
        if(map != null && hasGooglePlayServices && locationManager != null && locationProvider != null)
        {
            PLLog.debug(activity, "Getting user location via " + locationProvider);
            locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
        }
        
        super.onResume();
    }
    
    /**
     * Cancels whichever search and save tasks are still running, each pending source load, and the
     * location listener, then releases the database helper taken in the constructor.
     */
    @Override
    public void onDestroy() 
    {
        if(searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
            searchTask.cancel(true);
        if(selectTask != null && selectTask.getStatus() != AsyncTask.Status.FINISHED)
            selectTask.cancel(true);
        
        if(locationManager != null)
            locationManager.removeUpdates(this);
        
        // SparseArray.valueAt walks entries by storage index, so every pending load is cancelled
        // regardless of its organization ID.
        for(int i = 0; i < loadingTasks.size(); i++)
        {
            PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.valueAt(i);
            task.cancel(true);
        }
        
        OpenHelperManager.releaseHelper();
        
        super.onDestroy();
    }
    
    /**
     * Runs a case-insensitive substring match on names by lowercasing both the field text and each
     * name, scanning all of allOrgs.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<Organization>>
    {
        @Override
        protected List<Organization> doInBackground(Void... voids)
        {
            ArrayList<Organization> rows = new ArrayList<Organization>();
            Editable text = searchEditText.getText();
            
            if(text != null)
            {
                String constraint = text.toString().toLowerCase();
                
                for(Organization org : allOrgs)
                {
                    if(org.getName().toLowerCase().contains(constraint))
                        rows.add(org);
                }
            }
            
            return rows;
        }
        
        @Override
        protected void onPostExecute(List<Organization> list)
        {
            // Cleared so a later onQueryTextChange does not cancel a task that has already
            // finished.
            searchTask = null;
            
            // No matches shows the no-results empty child. Otherwise the search adapter's contents
            // are replaced, sorted, and made visible.
            if(list.size() == 0)
            {
                emptyText.setText(R.string.no_results);
                viewFlipper.setDisplayedChild(emptyIndex);
            }
            else
            {
                searchedSchoolAdapter.clear();
                searchedSchoolAdapter.addAll(list);
                searchedSchoolAdapter.sortSchoolsAlphabetically();
                setSearchResultsVisible(true);
            }
        }
    }

    /**
     * Consumes every editor action, so the keyboard's action key triggers nothing further;
     * searching is driven only by text changes.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        return true;
    }
    
    /**
     * Every edit to the search field goes through onQueryTextChange, including the clear done by
     * collapseSearch.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
        onQueryTextChange(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Takes a single fix: updates are removed first, then the nearby list is built.
     * populateMarkers reads the adapter's contents, so the adapter must be filled before the
     * markers are placed and the camera zoomed.
     */
    @Override
    public void onLocationChanged(Location location) 
    {
        PLLog.debug(activity, "Got user location");
        
        locationManager.removeUpdates(this);
        
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude()); 
        mapSchoolAdapter.setOrgsFromQueryByLocation();
        
        populateMarkers();
        
        zoomMap(currentLocation);
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }
    
    /**
     * Package-private id of the map fragment, used by initializeMap for its lookup.
     */
    int getMapID()
    {
        return R.id.setup_map;
    }

    /**
     * Same flipper and refresh logic as onSwitchButtonClicked, but the caller sets the state
     * directly and the button and title are left unchanged.
     */
    public void setListSelected(boolean isListSelected)
    {
        this.listSelected = isListSelected;
        
        int mapOrLoadingIndex = (isLoaded ? mapIndex : loadingIndex);
        viewFlipper.setDisplayedChild(listSelected ? listIndex : mapOrLoadingIndex);
        if(listSelected)
        {
            listSchoolAdapter.notifyDataSetChanged();
        }
        else
        {
            mapSchoolAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds one marker per school in the nearby adapter, titled with its name and with its first
     * address line as snippet. The icon follows the school type, and any other type gets the blank
     * red icon. Needs map to be non-null.
     */
    private void populateMarkers()
    {
        markers.clear();
        
        for(Organization org : mapSchoolAdapter.getSchools())
        {
            int resID;
            String type = org.getType();

            if(type.equals("ELEMENTARY"))
                resID = R.drawable.ic_locmark_elementary;
            else if(type.equals("MIDDLE"))
                resID = R.drawable.ic_locmark_middleschool;
            else if(type.equals("HIGH"))
                resID = R.drawable.ic_locmark_highschool;
            else
                resID = R.drawable.ic_locmark_blank_red;
            
            // Schools in the nearby adapter come from checkForValidCoords, so each has a location;
            // this check covers any other contents.
            if(org.getLocation() != null)
            {
                Location loc = org.getLocation();
                LatLng schoolLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                
                MarkerOptions opts = new MarkerOptions()
                                                       .icon(BitmapDescriptorFactory.fromResource(resID))
                                                       .title(org.getName())
                                                       .snippet(org.getAddressLine1())
                                                       .position(schoolLatLng);

                Marker marker = map.addMarker(opts);
                markers.add(marker);
            }
        }
    }
    
    /**
     * Builds the smallest box holding the user's position and every marker. With no markers, both
     * corners equal the user's position, which is why performActualMapZoom can zoom to
     * bounds.northeast in that case.
     */
    private LatLngBounds calculateBoundsForMarkers(LatLng currentLocation)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Iterator<Marker> markerIterator = markers.iterator();
        
        builder.include(currentLocation);
        
        while(markerIterator.hasNext())
        {
            Marker marker = markerIterator.next();
            builder.include(marker.getPosition());
        }
        
        return builder.build();
    }
    
    // Approximate meters per degree of longitude at the given latitude
    private double metersPerDegreeAtDegreesLatitude(double latitude)
    {
        // The constant is the length of one degree at the equator, and the cosine shrinks it
        // toward the poles. For example, latitude 60 gives about 55660 m.
        return 111319.9*Math.cos(Math.toRadians(latitude));
    }
    
    /**
     * Converts each meter padding to degrees using the per-degree factor at that corner's
     * latitude; the same factor serves both the latitude and the longitude amounts. For example,
     * 600 m at latitude 0 becomes about 0.0054 degrees, and the box grows by that much on the
     * matching side.
     */
    private LatLngBounds addPaddingToBounds(LatLngBounds original, double northMeters, double eastMeters, double southMeters, double westMeters)
    {
        double northeastMPD = metersPerDegreeAtDegreesLatitude(original.northeast.latitude);
        double southwestMPD = metersPerDegreeAtDegreesLatitude(original.southwest.latitude);
        
        double northPadding = northMeters / northeastMPD;
        double eastPadding = eastMeters / northeastMPD;
        double southPadding = southMeters / southwestMPD;
        double westPadding = westMeters / southwestMPD;
        
        LatLng northeast = new LatLng(original.northeast.latitude + northPadding, original.northeast.longitude + eastPadding);
        LatLng southwest = new LatLng(original.southwest.latitude - southPadding, original.southwest.longitude - westPadding);
        
        return new LatLngBounds(southwest, northeast);
    }
    
    /**
     * Reads the map view's measured size, so it must run after layout, which is what zoomMap's
     * layoutComplete check enforces. With no markers it zooms to level 15 on the user. Otherwise
     * it pads the bounds and animates to them over 1500 ms with zero edge padding, because the
     * margin is already in the bounds.
     */
    private void performActualMapZoom(LatLng currentLocation)
    {
        int mapWidth = mapFragment.getView().getMeasuredWidth();
        int mapHeight = mapFragment.getView().getMeasuredHeight();

        LatLngBounds bounds = calculateBoundsForMarkers(currentLocation);
        CameraUpdate cu;
        
        if(markers.isEmpty())
        {
            cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15);
        }
        else
        {
            // If the map has not been measured, mapWidth or mapHeight is 0 and the float division
            // yields infinity, which then counts as a large ratio.
            float widthRatio = (float)markerWidth/(float)mapWidth;
            float heightRatio = (float)markerHeight/(float)mapHeight;
            
            PLLog.debug("Width: " + widthRatio + "; Height: " + heightRatio);
            
            // Larger markers relative to the map need more padding to stay fully visible
            float north = heightRatio > 0.06f ? 1000.0f : 600.0f;
            float south = heightRatio > 0.06f ? 100.0f : 100.0f;
            float east = widthRatio > 0.06f ? 400.0f : 300.0f;
            float west = widthRatio > 0.06f ? 400.0f : 300.0f;
            
            bounds = addPaddingToBounds(bounds, north, east, south, west);
            cu  = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 0);
        }
        
        map.animateCamera(cu, 1500, null);
        SetMapToDisplay();
    }
    
    /**
     * Registered on the nearby list's observer. onGlobalLayout unregisters it, so only the first
     * layout after each resume counts.
     */
    private void addMapLayoutListener()
    {
        ViewTreeObserver observer = mapListView.getViewTreeObserver();
        
        if(observer != null)
            observer.addOnGlobalLayoutListener(this);
    }
    
    private void removeMapLayoutListener()
    {
        ViewTreeObserver observer = mapListView.getViewTreeObserver();
        if(observer != null)
        {
            // removeOnGlobalLayoutListener exists from API 16; earlier releases have only the
            // older name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                observer.removeOnGlobalLayoutListener(this);
            else
                observer.removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Marks the view tree as laid out and detaches, so later layouts do not trigger this again.
     */
    @Override
    public void onGlobalLayout()
    {
        layoutComplete = true;
        removeMapLayoutListener();
    }
    
    /**
     * Posts the zoom to the list view's message queue so it runs after the current UI work. If
     * layout has not completed when it runs, this fix neither zooms nor calls SetMapToDisplay, so
     * isLoaded stays false.
     */
    private void zoomMap(final LatLng currentLocation)
    {
        mapListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(layoutComplete)
                    performActualMapZoom(currentLocation);
            }
        });
    }
    
    /**
     * Marks the map ready. It swaps the flipper to the map only when the wizard is on this page,
     * the loading child is showing, and Next has not been pressed; in every other case the map
     * appears later through the switch or setListSelected.
     */
    private void SetMapToDisplay()
    {
        isLoaded = true;
        
        if(activity.getCurrentPage() == SetupWizard.MAP_LIST_FRAGMENT_PAGE_INDEX &&
           viewFlipper.getDisplayedChild() == loadingIndex &&
           !isNextButtonClicked) 
            viewFlipper.setDisplayedChild(mapIndex);
    }

    /**
     * collapseSearch clears the search text, which sends the flipper back to the list, so the
     * saving screen must be set after it or it would be replaced. The button is disabled against
     * repeat presses. If loads are still pending, the callback of the last one to finish starts
     * the save instead.
     */
    public void onNextButtonClicked(View v)
    {
        collapseSearch();
        
        setLoadingText(R.string.saving_settings);
        viewFlipper.setDisplayedChild(loadingIndex);
        
        v.setEnabled(false);
        isNextButtonClicked = true;
        
        if(loadingTasks.size() == 0) 
            runSelectOrgsSourcesTask();
    }
    
    /**
     * Queries the table for the given source type, limited to the given organization IDs. Feeds
     * are split by mash ID, calendars need the NATIVE type plus a category, and media sources take
     * every row. Any other type returns null. If the query throws, the set returned holds only
     * what was collected before the error.
     */
    private Set<Integer> sourceIDsForOrganizationsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type)
    {
        Set<Integer> sourceIDs = new HashSet<Integer>();
        
        try
        {
            List<? extends BasicInfo> results;
            
            switch(type)
            {
            case NEWS:
                results = db.getFeeds().query(db.getFeeds().queryBuilder().where().in("organizationID", orgIDs).and().eq("mashID", Constants.MASH_ID_NEWS).prepare());
                break;
            case SPORTS:
                results = db.getFeeds().query(db.getFeeds().queryBuilder().where().in("organizationID", orgIDs).and().eq("mashID", Constants.MASH_ID_SPORTS).prepare());
                break;
            case CALENDARS:
                results = db.getCalendars().query(db.getCalendars().queryBuilder().where().in("organizationID", orgIDs).and().eq("type", "NATIVE").and().eq("category", "DEFAULT").prepare());
                break;
            case CALENDARS_CAFETERIA:
                results = db.getCalendars().query(db.getCalendars().queryBuilder().where().in("organizationID", orgIDs).and().eq("type", "NATIVE").and().eq("category", "CAFETERIA").prepare());
                break;
            case MEDIA:
                results = db.getMediaSources().query(db.getMediaSources().queryBuilder().where().in("organizationID", orgIDs).prepare());
                break;
            default:
                return null;
            }
            
            for(BasicInfo result : results)
                sourceIDs.add(result.getId());
            
        } catch(SQLException e) { e.printStackTrace(); }
        
        return sourceIDs;
    }
    
    /**
     * For each source type, starts from the IDs already stored in that type's setting and adds
     * those found for the checked schools. The notifications type adds the organization IDs
     * themselves. The sets drop duplicates: for example, a stored {5} plus feeds {5, 9} for a
     * checked school gives a list of 5 and 9 in set order. The task's callback then moves the
     * wizard to its finish step.
     */
    public void runSelectOrgsSourcesTask()
    {
        Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap = new HashMap<SourceSelection.SourceType, List<Integer>>();
        
        Set<Integer> orgIDs = Sets.newHashSet();
        for(Organization checkedOrg : checkedOrgs)
            orgIDs.add(checkedOrg.getId());
        
        for(SourceSelection.SourceType type : SourceSelection.SourceType.values()) 
        {
            Set<Integer> sourceIDs = Sets.newHashSet(PLUtil.getSetting(type.getSelectedSettingName()));
            
            if(type != SourceSelection.SourceType.NOTIFICATIONS) 
            {
                Set<Integer> orgSourceIDs = sourceIDsForOrganizationsSourceType(orgIDs, type);
                sourceIDs.addAll(orgSourceIDs);
            } 
            else
            {
                sourceIDs.addAll(orgIDs);
            }
            
            sourceTypeListMap.put(type, Lists.newArrayList(sourceIDs));
        }

        PLCallback<Void, Void> followComplete = new PLCallback<Void, Void>()
        {
            @Override
            public void onPostExecute(Void result)
            {
                activity.segueToFinish(null);
            }
        };
        
        selectTask = new PLUtil.SelectOrgsSourcesTask(sourceTypeListMap, followComplete);
        selectTask.execute();        
    }
    
    /**
     * Loads every organization except the login organization, or returns null if the query throws.
     */
    private List<Organization> getAllOrgs()
    {
        List<Organization> list;

        try
        {
            Integer loginOrgID = net.dorrilin.common.PLUtil.getLoginOrgID();
            list = db.getOrganizations().queryBuilder().where().ne("_id", loginOrgID).query();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            list = null;
        }
        
        return list;
    }
    
    /**
     * Greys the text as well as disabling the button, because the enabled state alone does not
     * change its color here.
     */
    public void disableNextButton(Button button)
    {
        button.setEnabled(false);
        button.setTextColor(PLApplication.getContext().getResources().getColor(R.color.pl_light_gray));
    }
    
    public void enableNextButton(Button button)
    {
        button.setEnabled(true);
        button.setTextColor(getResources().getColor(R.color.Black));
    }

    /**
     * One instance backs each of the three lists and also handles that list's row clicks. schools
     * is the adapter's own list, and getSchools returns it directly. types holds every source type
     * and is passed to each source load.
     */
    public class SchoolBaseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private List<Organization> schools;
        private EnumSet<SourceSelection.SourceType> types;
        private ListView listView;
        
        public SchoolBaseAdapter(ListView view)
        {
            schools = new ArrayList<Organization>();
            types = EnumSet.allOf(SourceSelection.SourceType.class);
            listView = view;
        }
        
        public void add(Organization org)
        {
            schools.add(org);
        }
        
        public void addAll(Collection<Organization> orgs)
        {
            schools.addAll(orgs);
        }
        
        public void clear()
        {
            schools.clear();
        }
        
        public List<Organization> getSchools()
        {
            return schools;
        }
        
        @Override
        public int getCount()
        {
            return schools.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return super.getItemViewType(position);
        }

        /**
         * Reuses recycled rows and re-applies the check mark from checkedOrgs on every bind, so a
         * selection survives filtering and switching between lists. contains relies on
         * Organization.equals.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            final Organization school = schools.get(position);
            String title = school.getName();

            if(convertView == null)
            {
                convertView = activity.getLayoutInflater().inflate(
                                  R.layout.simple_list_row_checkable, viewGroup, false);
            }
            
            CheckedTextView orgTextView = (CheckedTextView)convertView;
            if(orgTextView != null)
            {
                orgTextView.setText(title);
            }
            listView.setItemChecked(position, checkedOrgs.contains(school));
            return convertView;
        }
        
        /**
         * From Honeycomb on, the list toggles the check mark before this runs; on older releases
         * it is toggled here. The resulting check state decides the action. Checking starts a
         * source load and adds the school, and the first school added enables Next. Unchecking
         * removes the school, and removing the last one disables Next.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            Organization org = (Organization)adapterView.getItemAtPosition(position);
            CheckedTextView txtView = (CheckedTextView)view;
            
            if(org != null)
            {
                // Older platforms don't toggle the checked state automatically
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    CheckedTextView textView = (CheckedTextView)view;
                    boolean check = !textView.isChecked();
                    textView.setChecked(check);
                    
                    PLLog.debug(">> Org " + textView.getText() + " checked: " + (check ? "Yes" : "No"));
                }
                
                boolean addOrg = txtView.isChecked();
                PLLog.debug(">> Org " + org.getName() + " added: " + (addOrg ? "Yes" : "No"));
                
                Button nextButton = activity.getNextButton();
                if(addOrg)
                {
                    final Integer orgID = org.getId();
                    
                    // The callback removes its own entry. If Next was already pressed and this was
                    // the last pending load, it starts the save; this is the second path to
                    // runSelectOrgsSourcesTask besides onNextButtonClicked.
                    loadingTasks.put(orgID, PLUtil.loadOrgSources(orgID, types, new PLCallback<Void, Void>()
                    {
                        @Override
                        public void onPostExecute(Void result)
                        {
                            loadingTasks.remove(orgID);
                            
                            if(loadingTasks.size() == 0 && isNextButtonClicked)
                                runSelectOrgsSourcesTask();
                        }
                    }));
                    
                    checkedOrgs.add(org);
                    // A size of exactly 1 marks the step from no selection to one, so Next is
                    // enabled only once per such step.
                    if(checkedOrgs.size() == 1)
                        enableNextButton(nextButton);
                }
                else
                {
                    checkedOrgs.remove(org);
                    if(checkedOrgs.isEmpty())
                        disableNextButton(nextButton);
                }

                notifyDataSetChanged();
            }
        }

        @Override
        public Object getItem(int position)
        {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row position doubles as the id, so ids are not stable across refills.
            return position;
        }
        
        /**
         * Fills the full list from allOrgs and sorts it by name before refreshing.
         */
        private void setOrgsFromQuery()
        {
            clear();
            addAll(allOrgs);
            sortSchoolsAlphabetically();

            notifyDataSetChanged();
        }
        
        /**
         * Keeps schools with valid coordinates, orders them by distance from currentLocation, and
         * takes the nearest two of each level, then re-sorts by name for display. For example,
         * sorted E1, H1, E2, E3, M1, H2, M2 keeps E1, H1, E2, M1, H2 and M2; E3 is skipped because
         * elementary is already full, and the loop breaks at the next school.
         */
        private void setOrgsFromQueryByLocation()
        {
            List<Organization> orgs = MapListFragment.checkForValidCoords(allOrgs);
            Collections.sort(orgs, new LoginOrgDistanceComparator());
            clear();
            
            int numElemAdded = 0;
            int numMiddleAdded = 0;
            int numHighAdded = 0;
            
            // Keep the closest few schools of each level
            for(Organization org : orgs)
            {
                // Stops scanning once all three levels are full. If any level has fewer than two
                // schools, the whole list is scanned.
                if(numElemAdded >= NUM_CLOSEST_SCHOOLS && numMiddleAdded >= NUM_CLOSEST_SCHOOLS
                    && numHighAdded >= NUM_CLOSEST_SCHOOLS)
                {
                    break;
                }
                
                String schoolType = org.getType();
                if(schoolType.equals("ELEMENTARY"))
                {
                    if(numElemAdded < NUM_CLOSEST_SCHOOLS)
                    {
                        add(org);
                        ++numElemAdded;
                    }
                }
                else if(schoolType.equals("MIDDLE"))
                {
                    if(numMiddleAdded < NUM_CLOSEST_SCHOOLS)
                    {
                        add(org);
                        ++numMiddleAdded;
                    }
                }
                else if(schoolType.equals("HIGH"))
                {
                    if(numHighAdded < NUM_CLOSEST_SCHOOLS)
                    {
                        add(org);
                        ++numHighAdded;
                    }
                }
            }
            
            sortSchoolsAlphabetically();
            
            notifyDataSetChanged();
        }
        
        /**
         * Compares names ignoring case. It does not refresh the view, so each caller notifies
         * afterwards, SearchTask doing so through setSearchResultsVisible.
         */
        public void sortSchoolsAlphabetically()
        {
            Collections.sort(schools, new Comparator<Organization>()
            {
                @Override
                public int compare(Organization lhs, Organization rhs)
                {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }
        
        /**
         * Orders schools by distance from currentLocation, nearest first, and returns 0 on ties.
         * It reads each school's location directly, so it is only given lists already filtered by
         * checkForValidCoords.
         */
        private class LoginOrgDistanceComparator implements Comparator<Organization>
        {
            @Override
            public int compare(Organization lhs, Organization rhs)
            {
                LatLng loc1 = new LatLng(lhs.getLocation().getLatitude(), lhs.getLocation().getLongitude());
                float distance1 = distanceBetween(currentLocation, loc1);
                
                LatLng loc2 = new LatLng(rhs.getLocation().getLatitude(), rhs.getLocation().getLongitude());
                float distance2 = distanceBetween(currentLocation, loc2);
                
                if(distance1 < distance2) 
                    return -1;
                else if(distance2 < distance1)
                    return 1;
                else
                    return 0;
            }
        }
    }
}
