/*
 * Lets the user find schools around a point, shown either as a list or as markers on a Google map,
 * with both views held in one ViewFlipper. The point comes from a one-shot location fix
 * (requestLocation, then onLocationChanged) or from geocoding a typed address (onQueryTextSubmit),
 * and both paths end in searchLocation, which starts an OrgSearchAsyncTask. That task asks Api for
 * the ids of schools containing the point and stores them in schoolsList. It then rebuilds the
 * adapter from a database query on those ids, and updateMap redraws the markers and moves the
 * camera. Which flipper child is shown depends on listSelected, on whether a search is running or
 * found nothing, and on Google Play Services status.
 */
package com.belririx.pt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.Constants;
import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the search view, the search menu item, the map's my-location button
 * and info windows, and the LocationManager; with no looper given, location updates arrive on the
 * main thread that registered them.
 */
public class SchoolFinder extends PLListActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnInfoWindowClickListener,
        LocationListener {

    /**
     * Positions of the flipper's children; every setDisplayedChild call relies on these matching
     * the child order in the school_finder layout.
     */
    public static final int LOADING_INDEX = 0;
    public static final int EMPTY_INDEX = 1;
    public static final int LIST_INDEX = 2;
    public static final int MAP_INDEX = 3;

    private OrganizationAdapterBase orgAdapter;
    private GoogleMap map;
    private List<Marker> markers;
    /**
     * Holds only school markers; geocoded-address markers are in markers but not here, so
     * info-window and click lookups on them miss.
     */
    private HashMap<Marker, Organization> orgMarkerMap;
    /**
     * Rebuilt by calculateBoundsForMarkers before each camera move; covers the searched point and
     * every current marker.
     */
    private LatLngBounds bounds;
    /**
     * Position of the login organization, or null; used only to rank geocoder results.
     */
    private LatLng loginOrgLoc;
    /**
     * Server ids from the last completed search; getFoundOrgsQuery filters the organizations table
     * by them.
     */
    private List<String> schoolsList;
    private Geocoder geocoder;
    /**
     * True while the list (or its empty child) is the chosen view and false for the map; it also
     * picks the toggle item's title.
     */
    private boolean listSelected;
    /**
     * True when a location fix should start a search; a typed search clears it, so onResume stops
     * requesting fixes.
     */
    private boolean usingCurrentLocation;
    /**
     * Point of the current search; set before the task starts, so it is non-null whenever
     * updateMap runs.
     */
    private LatLng searchedLocation;
    /**
     * The one running search task, or null once it has delivered its result.
     */
    private OrgSearchAsyncTask orgSearchTask;
    private ViewFlipper viewFlipper;
    private String searchQuery;
    private SupportMapFragment mapFragment;
    private int playServicesStatus;
    private PLSearchView searchView;
    private MenuItem toggleMapList;
    private MenuItem searchItem;
    /**
     * Holds at most the single best geocoder hit, drawn as a blue marker.
     */
    private List<Address> geocodeResults;
    private LocationManager locManager;
    /**
     * Cleared in onCreate when neither the network nor the GPS provider is enabled, which hides
     * both location buttons and the map's my-location layer.
     */
    private boolean locationEnabled = true;
    private String locationProvider = LocationManager.NETWORK_PROVIDER;
    private Toast noResultsToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_finder);

        // Starts in location mode so onResume asks for a fix at once; the map is the first choice
        // of view.
        usingCurrentLocation = true;
        listSelected = false;
        searchedLocation = null;
        bounds = null;
        searchQuery = null;
        // any non-success status, so the first real status is treated as a change
        playServicesStatus = 10;
        markers = new ArrayList<Marker>();
        geocoder = new Geocoder(this);
        orgMarkerMap = new HashMap<Marker, Organization>();
        geocodeResults = new ArrayList<Address>();
        schoolsList = new ArrayList<String>();

        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are returned, and network is preferred: with both enabled, the
        // network provider is used.
        List<String> providers = locManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            // no location providers available, disable location-related UI
            locationEnabled = false;
            usingCurrentLocation = false;
        }

        loginOrgLoc = null;
        // Expects a login org to always have a Location; its position feeds
        // LoginOrgDistanceComparator.
        Organization loginOrg = PLUtil.getLoginOrg();
        if (loginOrg != null) {
            Location orgLoc = loginOrg.getLocation();
            loginOrgLoc = new LatLng(orgLoc.getLatitude(), orgLoc.getLongitude());
        }

        // schoolsList is still empty here, so the adapter starts from a query on no ids.
        orgAdapter = new OrganizationAdapterBase(this, getFoundOrgsQuery());

        viewFlipper = (ViewFlipper)findViewById(R.id.map_list_container);

        TextView emptyTextView = (TextView)findViewById(android.R.id.empty);
        emptyTextView.setText(getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)));

        setSearchText(R.string.loading);

        setListAdapter(orgAdapter);
        // The loading child stays up until a search returns or setPlayServicesStatus switches
        // views.
        viewFlipper.setDisplayedChild(LOADING_INDEX);

        ListView schoolsListView = (ListView)findViewById(android.R.id.list);
        // The adapter itself handles row clicks.
        schoolsListView.setOnItemClickListener(orgAdapter);

        Button locationButton = (Button)findViewById(R.id.geolocate_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByMyLocation();
            }
        });
        if (!locationEnabled) {
            locationButton.setVisibility(View.GONE);
        }

        Button locationButtonEmpty = (Button)findViewById(R.id.geolocate_button_empty);
        locationButtonEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByMyLocation();
            }
        });
        if (!locationEnabled) {
            locationButtonEmpty.setVisibility(View.GONE);
        }

        // map stays null if Play Services are not ready; setPlayServicesStatus calls this again
        // when the status turns to success.
        initializeMap();
    }

    @Override
    protected void onResume() {
        // Rechecks Play Services on every resume, so a status that became SUCCESS while the screen
        // was away now turns the map on.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
        // Each resume in location mode requests a new fix, which shows the loading child and leads
        // to a fresh search.
        if (usingCurrentLocation && locationEnabled) {
            requestLocation();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The no-results toast is cancelled so it does not stay over the next screen.
        if (noResultsToast != null) {
            noResultsToast.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the listener in case no fix arrived after the last request; onLocationChanged
        // already removes it after a fix.
        if(locManager != null)
            locManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This view may be replaced in onMenuItemActionExpand by whatever action view the item
        // reports.
        searchView = new PLSearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        searchItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                .setOnActionExpandListener(this).setActionView(searchView);
        searchView.setQueryHint(getString(R.string.Enter_Address));
        searchItem.setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The title names the view the item switches to, so it reads "map" while the list is
        // shown.
        toggleMapList = menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, getString(listSelected ? R.string.map : R.string.list));
        toggleMapList.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Re-applies the stored status now that toggleMapList exists, so the toggle is hidden and
        // disabled without Play Services.
        setPlayServicesStatus(playServicesStatus);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.ab_switch) {
            listSelected = !listSelected;
            // Switching to the list with no ids picks the empty child; for example, after a search
            // that found nothing, toggling shows EMPTY_INDEX and toggling back shows the map.
            viewFlipper.setDisplayedChild(listSelected ? (schoolsList.isEmpty() ? EMPTY_INDEX : LIST_INDEX)
                    : MAP_INDEX);
            toggleMapList.setTitle(listSelected ? R.string.map : R.string.list);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchView = (PLSearchView)item.getActionView();
        searchView.onActionViewExpanded();
        // Refills the box with the last submitted query so it can be edited rather than retyped.
        if(searchQuery != null)
            searchView.setQuery(searchQuery, false);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A typed search leaves location mode, so later resumes keep this result instead of
        // requesting a fix.
        usingCurrentLocation = false;
        searchQuery = query;

        try {
            // Geocoding runs on the calling thread and asks for up to 10 candidates; a null or
            // empty list means no match.
            List<Address> results = geocoder.getFromLocationName(query, 10);
            geocodeResults.clear();
            if (results != null && results.size() > 0) {
                // results found - sort by distance from user's org, then take the closest one
                Collections.sort(results, new LoginOrgDistanceComparator());
                // With no login org every distance is 0, so the stable sort keeps the geocoder's
                // order and its first answer wins.
                Address first = results.get(0);
                geocodeResults.add(first);
                searchLocation(new LatLng(first.getLatitude(), first.getLongitude()));
            } else {
                // No results found, inform the user
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage("No locations found for search.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (Message)null);
                alertDialog.show();
            }

        } catch (IOException e) {
            // The exception is thrown before geocodeResults is cleared, so the previous address
            // marker and results stay as they were.
            e.printStackTrace();
            PLUtil.getAlertDialogBuilder(this)
                    .setMessage("Error retrieving search coordinates from Google. Rebooting your device may solve the issue.")
                    .setPositiveButton(R.string.ok, null).show();
        }

        // The search box is collapsed after a submit only in map mode; in list mode it stays
        // expanded with the query.
        if (!listSelected)
            searchItem.collapseActionView();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    private void searchLocation(LatLng location) {
        // Stored before the task starts so calculateBoundsForMarkers always has a point to
        // include.
        searchedLocation = location;
        // A cancelled AsyncTask does not run onPostExecute, so only the newest search updates
        // schoolsList and the views.
        if(orgSearchTask != null) {
            removeTask(orgSearchTask);
            orgSearchTask.cancel(true);
        }
        orgSearchTask = new OrgSearchAsyncTask();
        addTask(orgSearchTask);
        // The point is the task's single argument and is read back as locations[0].
        PLUtil.executeAsyncTask(orgSearchTask, searchedLocation);
    }

    private void setSearchText(int stringID) {
        TextView loadingTV = (TextView)findViewById(R.id.loadingText);
        loadingTV.setText(getString(stringID));
    }

    /**
     * Fills the map's standard info-window frame with one reused layout holding a school's image,
     * name and address line.
     */
    private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View infoView;
        private ImageView imageView;
        /**
         * The org whose window was last built; image callbacks compare against it so a late image
         * for another school does not replace this one.
         */
        private Organization currentOrg;

        CustomWindowAdapter() {
            infoView = getLayoutInflater().inflate(R.layout.custom_map_infoview, null);
            currentOrg = null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and lets getInfoContents supply only
            // the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View returnedInfoView = null;

            // Address markers are not in orgMarkerMap, so null is returned for them and the map
            // draws its default contents.
            if(orgMarkerMap.containsKey(marker)) {
                TextView popupTitle = (TextView)infoView.findViewById(R.id.popup_title);
                TextView popupSubtitle = (TextView)infoView.findViewById(R.id.popup_subtitle);
                imageView = (ImageView)infoView.findViewById(R.id.popup_image);

                Organization org = orgMarkerMap.get(marker);
                currentOrg = org;
                // Only a non-empty thumbnail starts a fetch; otherwise the default image is set at
                // once.
                String imgString = org.getThumbnail();
                if (imgString != null && imgString.length() != 0) {
                    org.fetchImage(true, new Organization.OrgImageLoadedCallback() {
                        // Each window build creates its own callback, so this flag tracks the
                        // fetch for that build alone.
                        private boolean fetching = false;

                        @SuppressWarnings("deprecation")
                        @Override
                        public void orgImageLoaded(Organization org, File image, boolean isThumbnail) {
                            PLLog.debug(SchoolFinder.this, ">>> Fetched image for org: " + org.getName());
                            // Check if the current org on the map is still the same as the callback source
                            if (org == currentOrg) {
                                PLLog.debug(SchoolFinder.this, ">>> Updating imageView: " + String.valueOf(imageView));
                                // The bitmap is decoded to a square whose side is one list-row
                                // height.
                                int imgSize = Constants.one_line_row_height;
                                Bitmap schoolImg = PLUtil.decodeFile(image, imgSize, imgSize);
                                imageView.setImageBitmap(schoolImg);
                                // Since the image is loaded dynamically, re-show the info window
                                // to force the map view to update after we replace the default image
                                if (fetching) {
                                    // Re-show only if fetchingOrgImage ran for this callback and
                                    // put the default image up first; keyForValue matches by
                                    // identity and returns null when the org no longer has a
                                    // marker, which then has no window to show.
                                    Marker orgMarker = keyForValue(orgMarkerMap, org);
                                    if (orgMarker != null) orgMarker.showInfoWindow();
                                }
                            }
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void fetchingOrgImage(Organization org, boolean isThumbnail) {
                            fetching = true;
                            PLLog.debug(SchoolFinder.this, ">>> Fetching image for org: " + org.getName() + " thumbnail: " + isThumbnail);
                            imageView.setImageDrawable(PLApplication.getContext().getResources()
                                    .getDrawable(R.drawable.organization_default));
                        }
                    });
                } else {
                    imageView.setImageDrawable(PLApplication.getContext().getResources()
                            .getDrawable(R.drawable.organization_default));
                }
                popupTitle.setText(marker.getTitle());
                popupSubtitle.setText(marker.getSnippet());

                returnedInfoView = infoView;
            }
            else {
                // Clearing currentOrg keeps any pending image callback from touching the shared
                // view.
                currentOrg = null;
            }
            return returnedInfoView;
        }
    }

    /**
     * Takes the search point and returns the server ids of schools containing it, making one
     * network call off the main thread and touching views only before and after it.
     */
    private class OrgSearchAsyncTask extends AsyncTask<LatLng, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            setSearchText(R.string.searching);
            viewFlipper.setDisplayedChild(LOADING_INDEX);
        }

        @Override
        protected List<String> doInBackground(LatLng... locations) {
            // A null response raises NullPointerException on the next call, which is caught below
            // and gives an empty list.
            JSONObject schoolsObj = Api.getSchoolsThatContainLocation(locations[0].latitude, locations[0].longitude);
            List<String> schools = new ArrayList<String>();
            try {
                // Expected shape:
                // {"organizations":{"k1":[{"id":"7"},{"id":"9"}],"k2":[{"id":"3"}]}} gives
                // ["7","9","3"], grouped by key in the order keys() returns them.
                JSONObject organizations = schoolsObj.getJSONObject("organizations");
                Iterator<String> keys = organizations.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    // An error inside one key's array keeps the ids already collected and moves on
                    // to the next key.
                    try {
                        JSONArray schoolLevel = organizations.getJSONArray(key);
                        for (int i = 0; i < schoolLevel.length(); i++) {
                            String id = schoolLevel.getJSONObject(i).getString("id");
                            schools.add(id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return schools;
        }

        @Override
        protected void onPostExecute(List<String> schools) {
            // Must come before setOrgsFromQuery, because getFoundOrgsQuery reads schoolsList to
            // build its id filter.
            schoolsList = schools;
            removeTask(orgSearchTask);
            orgSearchTask = null;

            // Set the list if there are results, otherwise display appropriate info
            if(schoolsList.isEmpty()) {
                // In list mode an empty result shows the empty child; in map mode the map stays
                // and a long toast appears, kept in noResultsToast so onStop can cancel it.
                if (listSelected) {
                    viewFlipper.setDisplayedChild(EMPTY_INDEX);
                } else {
                    viewFlipper.setDisplayedChild(MAP_INDEX);
                    noResultsToast = Toast.makeText(SchoolFinder.this,
                            getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)),
                            Toast.LENGTH_LONG);
                    noResultsToast.show();
                }
                // Emptying the adapter makes updateMap remove every school marker.
                orgAdapter.clear();
            }
            else {
                setOrgsFromQuery();
                viewFlipper.setDisplayedChild(listSelected ? LIST_INDEX : MAP_INDEX);
            }

            // Runs in both branches after the adapter is final, since updateMap builds markers
            // from its items.
            updateMap();
        }

    }

    /**
     * Rebuilds the adapter from the database rows whose ids are in schoolsList, in the order
     * getSortedOrgList returns.
     */
    private void setOrgsFromQuery() {
        // Sort orgs before loading
        List<?> orgs = Organization.getSortedOrgList(getFoundOrgsQuery());

        // Populate Adapter list from query
        orgAdapter.clear();
        for (Object item : orgs) {
            // Organizations are wrapped; any other item in the sorted list is added unchanged.
            if (Organization.class.isInstance(item)) {
                orgAdapter.add(new OrganizationAdapterBase.OrganizationWrapper((Organization)item, 4));
            } else {
                orgAdapter.add(item);
            }
        }

        orgAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an ORMLite query for organizations whose _id is in schoolsList; on SQLException it
     * logs the error and returns null.
     */
    private PreparedQuery<Organization> getFoundOrgsQuery() {
        PreparedQuery<Organization> query = null;
        try {
            query = db.getOrganizations().queryBuilder().where().in("_id", schoolsList).prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Does nothing without a map; otherwise it replaces all markers with one per school that has a
     * position and one per geocoded address, then moves the camera.
     */
    private void updateMap() {
        if (map != null) {
            // Clear previous markers
            for (Marker oldMarker : markers) {
                oldMarker.remove();
            }
            markers.clear();
            orgMarkerMap.clear();

            // Add school location markers
            List<OrganizationAdapterBase.OrganizationWrapper> orgs = orgAdapter.getAllItems();
            for (OrganizationAdapterBase.OrganizationWrapper orgWrapper : orgs) {
                Organization org = orgWrapper.getOrganization();
                Location loc = org.getLocation();
                // A school is skipped only when both coordinates are 0, so (0, 12.5) is drawn but
                // (0, 0) counts as no position.
                if (loc.getLatitude() != 0 || loc.getLongitude() != 0) {
                    LatLng gMapsLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());

                    int resID;
                    // The icon follows the exact type string: "HIGH" gets the high-school marker,
                    // while any other value, including "high", gets the red blank one.
                    String type = org.getType();
                    if (type.equals("ELEMENTARY")) {
                        resID = R.drawable.ic_locmark_elementary;
                    } else if (type.equals("MIDDLE")) {
                        resID = R.drawable.ic_locmark_middleschool;
                    } else if (type.equals("HIGH")) {
                        resID = R.drawable.ic_locmark_highschool;
                    } else {
                        resID = R.drawable.ic_locmark_blank_red;
                    }

                    Marker marker = map.addMarker(new MarkerOptions().icon(
                            BitmapDescriptorFactory.fromResource(resID)).title(org.getName())
                            .snippet(org.getAddressLine1()).position(gMapsLatLng));
                    markers.add(marker);
                    // School markers go in both collections so they can be removed later and
                    // mapped back to their org.
                    orgMarkerMap.put(marker, org);
                }
            }

            // Add geocode address markers
            for(Address address : geocodeResults){
                LatLng location = new LatLng(address.getLatitude(),address.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_blue))
                        .position(location)
                        .title(address.getAddressLine(0))
                        .snippet(address.getAddressLine(1)));
                markers.add(marker);
            }

            zoomMap();
        }
    }

    /**
     * Builds the smallest box around the searched point and all markers, schools and addresses
     * alike; a single point gives a box whose corners are both that point.
     */
    private void calculateBoundsForMarkers() {
        Marker marker;
        Iterator<Marker> markerIterator = markers.iterator();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // searchedLocation is set by searchLocation before any task runs, so it is non-null here.
        builder.include(searchedLocation);

        while (markerIterator.hasNext()) {
            marker = markerIterator.next();
            builder.include(marker.getPosition());
        }

        bounds = builder.build();
    }

    /**
     * Moves the camera in a 1.5-second animation.
     */
    private void zoomMap() {
        final int zoomDuration = 1500;
        final int mapPadding = 150;
        final int zoomLevel = 15;

        CameraUpdate cu;
        calculateBoundsForMarkers();
        // With no school markers the camera goes to the box's northeast corner at zoom 15, which
        // is the searched point itself when nothing else is in the box; with schools it fits the
        // whole box, keeping 150 px of padding.
        if (orgMarkerMap.isEmpty()) {
            cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, zoomLevel);
        } else {
            // This overload of newLatLngBounds takes explicit dimensions, so the map view's
            // measured size is passed.
            int mapWidth = mapFragment.getView().getMeasuredWidth();
            int mapHeight = mapFragment.getView().getMeasuredHeight();
            cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, mapPadding);
        }

        map.animateCamera(cu, zoomDuration, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }
            @Override
            public void onCancel() {
            }    
        });
    }

    /**
     * Returning true consumes the click, so the map does not move the camera itself; the search
     * that follows does the zoom.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        searchByMyLocation();
        return true;
    }

    //Starts search on the user's current location
    public void searchByMyLocation(){
        // Clears the address marker so the next redraw shows only the fix's results; the search
        // starts when the fix arrives in onLocationChanged.
        usingCurrentLocation = true;
        geocodeResults.clear();
        searchItem.collapseActionView();
        requestLocation();
    }

    // Loads the organization details [OrganizationInfo] page on a map label click
    @Override
    public void onInfoWindowClick(Marker marker) {
        if(orgMarkerMap.containsKey(marker)) {
            Organization org = orgMarkerMap.get(marker);
            Intent intent = new Intent(this, OrganizationInfo.class);
            // The Organization travels as an intent extra, so it must be Serializable or
            // Parcelable.
            intent.putExtra("org", org);
            startActivity(intent);
        }
    }

    private void initializeMap() {
        mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
        // getMap can return null; then no listeners are set, map stays null and updateMap does
        // nothing.
        map = mapFragment.getMap();

        if(map != null) {
            map.setOnInfoWindowClickListener(this);
            map.setInfoWindowAdapter(new CustomWindowAdapter());
            map.setOnMyLocationButtonClickListener(this);
            // The my-location layer follows locationEnabled, so it is off when onCreate found no
            // provider.
            map.setMyLocationEnabled(locationEnabled);
            map.getUiSettings().setRotateGesturesEnabled(false);
        }
    }

    /**
     * On a change to SUCCESS it builds the map and shows it in map mode; any failing status shows
     * the error dialog and forces list mode. For example, the initial 10 followed by SUCCESS from
     * onResume takes the first branch once, and later SUCCESS calls skip it.
     */
    private void setPlayServicesStatus(int status) {
        if (status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS) {
            // If Google Play Services just became available, initialize the map
            initializeMap();
            if (map != null) {
                listSelected = false;
                viewFlipper.setDisplayedChild(MAP_INDEX);
            }
        }
        playServicesStatus = status;

        // Runs on every call with a failing status, so the dialog appears on each resume and each
        // menu build until Play Services are available.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0).show();
            listSelected = true;
            viewFlipper.setDisplayedChild(LIST_INDEX);
        }
        if (toggleMapList != null) {
            // The toggle is hidden and disabled whenever there is no map to switch to.
            toggleMapList.setVisible(status == ConnectionResult.SUCCESS).setEnabled(status == ConnectionResult.SUCCESS);
        }
    }

    /**
     * A time and distance of zero ask for updates as often as the provider sends them;
     * onLocationChanged unregisters after the first, making this a one-shot fix.
     */
    private void requestLocation() {
        setSearchText(R.string.Getting_User_Location);
        viewFlipper.setDisplayedChild(LOADING_INDEX);
        PLLog.debug(this, "Requesting location updates via " + locationProvider);
        locManager.requestLocationUpdates(locationProvider, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        PLLog.debug(this, "Location Update Received");
        // remove location listener if still active
        locManager.removeUpdates(this);
        searchLocation(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Provider changes are ignored; locationProvider is chosen only once, in onCreate.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Orders addresses nearest first, measured from the login org's position.
     */
    private class LoginOrgDistanceComparator implements Comparator<Address> {
        @Override
        public int compare(Address lhs, Address rhs) {
            LatLng loc1 = new LatLng(lhs.getLatitude(), lhs.getLongitude());
            float distance1 = distanceBetween(loginOrgLoc, loc1);
            LatLng loc2 = new LatLng(rhs.getLatitude(), rhs.getLongitude());
            float distance2 = distanceBetween(loginOrgLoc, loc2);
            // Distances are compared directly rather than subtracted, and equal distances give 0,
            // so the sort keeps their order.
            return distance1 < distance2 ? -1 : (distance2 < distance1 ? 1 : 0);
        }
    }

    /**
     * Gives the straight-line distance in meters between two points using
     * Location.distanceBetween, or 0 when either point is null.
     */
    public static float distanceBetween(LatLng ll1, LatLng ll2) {
        float distance = 0;
        if (ll1 != null && ll2 != null) {
            float[] results = new float[1];
            Location.distanceBetween(ll1.latitude, ll1.longitude, ll2.latitude, ll2.longitude, results);
            distance = results[0];
        }
        return distance;
    }

    /**
     * Allows map of key-value pairs to be reversed; hope used sparingly
     * with small maps b/c it's O(n)
     */
    private static <K, V> K keyForValue(HashMap<K, V> map, V value) {
        Set<K> keys = map.keySet();
        for (K key : keys) {
            V mapValue = map.get(key);
            // Compares by identity, not equals, so only the same Organization instance matches; if
            // several keys match, the first in HashMap iteration order is returned.
            if (mapValue == value) {
                return key;
            }
        }
        return null;
    }
}
