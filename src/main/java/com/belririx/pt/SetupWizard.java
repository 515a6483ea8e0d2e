/*
 * Runs first-time setup as a three-page wizard (welcome, location pick, finish) shown in a
 * dialog-sized window. onCreate wires the shared header and button bar, decides whether the map
 * may be used, and creates the three page fragments, which SectionsPagerAdapter hands to the
 * pager. When the database holds no organizations, the pager and buttons stay hidden behind a
 * loading overlay until a LOAD_FINISHED broadcast names SCHOOLS. The static hasPlayServices and
 * mapEnabled flags are shared with the page fragments, and the Next and switch buttons hand their
 * work to the map/list fragment.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Data;

public class SetupWizard extends PLFragmentActivity implements View.OnClickListener
{
    public static final int WELCOME_FRAGMENT_PAGE_INDEX           = 0;
    public static final int MAP_LIST_FRAGMENT_PAGE_INDEX          = 1;
    public static final int FINISH_FRAGMENT_PAGE_INDEX            = 2;
    /**
     * Static so WelcomeFragment can read it; it is refreshed from the Play Services check on every
     * onResume of this activity.
     */
    public static boolean   hasPlayServices      		                = false;
    /**
     * Starts true; onCreate lowers it to false below API 11 or when no location provider is found,
     * and segueToMap, segueToList and WelcomeFragment read it to hide map controls.
     */
    public static boolean   mapEnabled                            = true;
    public static String    locationProvider                      = null;

    /* Map dialog is limited to fixed width/height
     * for large screen devices.
     * */
    private static final float  MAX_WIDTH                         = PLUtil.dipsToPixels(PLApplication.getContext(), 400);
    /**
     * Both caps are computed once, when the class loads, from the application context, so that
     * context must exist before SetupWizard is first used.
     */
    private static final float  MAX_HEIGHT                        = PLUtil.dipsToPixels(PLApplication.getContext(), 1200);

    private NonSwipeViewPager   viewPager;
    private TextView            vpi;
    private TextView            dialogTitle;
    private Button              nextButton;
    private Button              closeButton;
    private LinearLayout        buttonBar;
    private RelativeLayout      searchBar;
    private RelativeLayout      loadingView;
    private Button              mapListSwitch;
    private ImageButton         searchButton;
    private ImageView           abPrevious;

    /* Receivers */
    private BroadcastReceiver               onDataLoadedReceiver;

    /* Fragments */
    private WelcomeFragment                 welcomeFragment;
    private MapListFragment                 setupWizardMapListFragment;
    private FinishedFragment          finishedFragment;

    /* Google Play Services */
    private int   playServicesStatus;
    /**
     * Helper taken when the activity is constructed and paired with
     * OpenHelperManager.releaseHelper in onDestroy; every database call here goes through it.
     */
    private Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Placeholder only; onResume overwrites it with the real availability code.
        playServicesStatus = 10; //Invalid code
        // A null provider here later disables the map.
        locationProvider = PLUtil.getPreferredLocationProvider(this, null);
        PLLog.debug(this, "Using location provider " + locationProvider);

        setContentView(R.layout.setup_wizard_main);

        nextButton      = (Button) findViewById(R.id.next);
        closeButton     = (Button) findViewById(R.id.close);
        searchButton    = (ImageButton) findViewById(R.id.search_button);
        searchBar       = (RelativeLayout) findViewById(R.id.dialog_search_bar);
        mapListSwitch   = (Button) findViewById(R.id.map_list_switch);
        dialogTitle     = (TextView) findViewById(R.id.dialog_action_bar_title);
        vpi             = (TextView) findViewById(R.id.vpi);
        viewPager       = (NonSwipeViewPager) findViewById(R.id.pager);
        loadingView     = (RelativeLayout) findViewById(R.id.loading_overlay);
        buttonBar       = (LinearLayout) findViewById(R.id.button_bar);
        abPrevious      = (ImageView) findViewById(R.id.ab_previous);

        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        searchBar.setVisibility(View.GONE);
        dialogTitle.setText(getString(R.string.app_setup));
        // The page indicator text is set by hand on each page change (segueTo* methods), not
        // derived from the pager position.
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));
        mapListSwitch.setVisibility(View.GONE);

        /*
         * Disable map as needed
         * */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            mapEnabled = false;
            PLLog.debug(this, "Android version less than API 11. Disabling map.");
        }
        else if (locationProvider == null)
        {
            mapEnabled = false;
            PLLog.debug(this, "No location provider. Disabling map.");
        }

        // The adapter reads the fragment fields only when the pager asks for a page in getItem.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        this.welcomeFragment = new WelcomeFragment();
        this.setupWizardMapListFragment	= new MapListFragment();
        this.finishedFragment = new FinishedFragment();

        try
        {
            // An empty organization table means data is still being loaded, so the pager must wait
            // for the load broadcast.
            if (db.getOrganizations().countOf() == 0)
            {
                // Show a loader.
                // Wait till data load is complete to load the view pager
                this.loadingView.setVisibility(View.VISIBLE);
                this.viewPager.setVisibility(View.GONE);
                this.buttonBar.setVisibility(View.GONE);

                // The field is non-null only when the receiver was registered, which is what
                // onDestroy checks before unregistering.
                this.onDataLoadedReceiver = new LoadFinishedReceiver();
                PLUtil.registerReceiver(this.onDataLoadedReceiver, "LOAD_FINISHED");
            }
        }
        catch (SQLException sqle)
        {
            // On a query failure the loader is never shown and the pager stays visible.
            sqle.printStackTrace();
        }

        setupWindow();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
    }

    @Override
    protected void onDestroy()
    {
        if (this.onDataLoadedReceiver != null)
        {
            // Unregisters only the receiver this instance registered in onCreate.
            PLUtil.unregisterReceiver(this.onDataLoadedReceiver);
        }

        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from views with other ids fall through and do nothing.
        switch (v.getId())
        {
			case R.id.map_list_switch  :    onSwitchButtonClicked(v);
                                            break;

			case R.id.search_button    :    expandSearch();
                                            break;

			case R.id.close            :    exitSetupWizard(v);
			                                break;

            case R.id.next             :    nextButtonClicked(v);
                                            break;
        }
    }

    public void setDialogTitleVisibility(int visibility)
    {
        dialogTitle.setVisibility(visibility);
    }

    public void setPagerVisibility(int visibility)
    {
        vpi.setVisibility(visibility);
    }

    public Button getNextButton()
    {
        return nextButton;
    }

    public void setAbPreviousVisibility(int visibility)
    {
        abPrevious.setVisibility(visibility);
    }

    /**
     * Dims the background to 0.75, fits the window inside the screen minus padding, and caps it at
     * MAX_WIDTH by MAX_HEIGHT. Example, if one dip maps to one pixel on a 1280x800 screen: width
     * 1280-60=1220 is capped to 400, height 800-120=680 stays under 1200, giving a 400x680 window.
     */
    private void setupWindow()
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().setAttributes(params);

        //Size the window
        Display display = getWindowManager().getDefaultDisplay();
        float width;
        float height;

        //Screen size can be retrieved in a Point from API 13 on;
        //older versions use the deprecated getters
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);

            width = size.x;
            height = size.y;
        }
        else
        {
            width = display.getWidth();
            height = display.getHeight();
        }

        //Apply padding and cap at the max size
        width -= PLUtil.dipsToPixels(this, 60); // 30 dip padding on left and right
        height -= PLUtil.dipsToPixels(this, 120); // 60 dip padding on top and bottom

        // The (int) cast drops any fraction of the cap before it is stored back in the float.
        if (width > MAX_WIDTH) width = (int)MAX_WIDTH;
        if (height > MAX_HEIGHT) height = (int)MAX_HEIGHT;

        getWindow().setLayout((int)width, (int)height);

        //Need this for dialog to not close when any area is touched
        //This is only available from API 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Keeps the wizard open when the user taps outside the dialog window; below API 11
            // this call is skipped.
            this.setFinishOnTouchOutside(false);
        }
    }

    private void setPlayServicesStatus(int playServicesStatus)
    {
        this.playServicesStatus = playServicesStatus;
        // Only ConnectionResult.SUCCESS counts as available; any other code clears the shared
        // flag.
        hasPlayServices = (this.playServicesStatus == ConnectionResult.SUCCESS);
    }

    public void exitSetupWizard(View v)
    {
        finish();
    }

    public void onSwitchButtonClicked(View button)
    {
        // The title view is passed along so the fragment can retitle the dialog when it swaps map
        // and list.
        this.setupWizardMapListFragment.onSwitchButtonClicked(button, this.dialogTitle);
    }

    public int getCurrentPage()
    {
        return viewPager.getCurrentItem();
    }

    /**
     * Pager adapter for the three setup wizard pages, in sequence.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment item = null;

            // getCount is 3, so only positions 0 to 2 are requested; any other position would
            // yield null.
            switch (position)
            {
                case WELCOME_FRAGMENT_PAGE_INDEX            : item = welcomeFragment;
                                                              break;
                case MAP_LIST_FRAGMENT_PAGE_INDEX           : item = setupWizardMapListFragment;
                                                              break;
                case FINISH_FRAGMENT_PAGE_INDEX             : item = finishedFragment;
                                                              break;
            }

            return item;
        }

        @Override
        public int getCount()
        {
            return 3;
        }
    }

    /**
     * Welcome page; it looks up its find-by-location button and hides it on resume when Play
     * Services is missing or the map is disabled.
     */
    public static class WelcomeFragment extends Fragment
    {
        private Button  findByMapButton;

        public WelcomeFragment()
        {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.setup_wizard_welcome, container, false);

            if (rootView != null)
            {
                // Kept for onResume; stays null if inflation returned no view, and onResume checks
                // that.
                findByMapButton = (Button) rootView.findViewById(R.id.find_by_my_location);
            }

            return rootView;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            if (!hasPlayServices || !mapEnabled)
            {
                if (findByMapButton != null)
                {
                    findByMapButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class FinishedFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }
    }

    /**
     * Moves from the welcome page to the map/list page in map mode; the switch is shown only when
     * the map is enabled and is labelled "list" so it offers the other mode.
     */
    public void segueToMap(View v)
    {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        dialogTitle.setText(getString(R.string.Location));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
        mapListSwitch.setText(R.string.list);
        this.setupWizardMapListFragment.setListSelected(false);
    }

    public void segueToList(View v)
    {
        // Like segueToMap but opens list mode with search available; the map switch is touched
        // only when Play Services is present, otherwise it keeps its earlier visibility.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);

        if (hasPlayServices)
        {
            mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
            mapListSwitch.setText(R.string.map);
        }

        this.setupWizardMapListFragment.setListSelected(true);
    }

    public void segueToFinish(View v)
    {
        // Last page: Next is hidden and Close is relabelled Finish, so closing becomes the way to
        // leave.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));
        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);
    }

    public boolean getHasPlayServices()
    {
        return hasPlayServices;
    }

    public void nextButtonClicked(View v)
    {
    	//Currently for both the fragments, next button invokes items ready on the MapListFrag
    	this.setupWizardMapListFragment.onNextButtonClicked(v);

    	this.dialogTitle.setVisibility(View.VISIBLE);
        this.vpi.setVisibility(View.VISIBLE);
        this.searchButton.setVisibility(View.GONE);
        this.mapListSwitch.setVisibility(View.GONE);
        this.searchBar.setVisibility(View.GONE);
        this.abPrevious.setVisibility(View.GONE);

    }
    
    public void expandSearch()
    {
        this.setupWizardMapListFragment.expandSearch();
    }

    /**
     * Registered only while organization data is being loaded; it stays registered until
     * onDestroy.
     */
    private class LoadFinishedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            Resource resource = null;

            if (extras != null)
            {
                resource = (Resource) extras.get("key");
            }

            // Broadcasts without extras, or for any other resource, leave the loading overlay up.
            if (resource == Resource.SCHOOLS)
            {
                // If schools were fetched, load the view pager
                loadingView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                buttonBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
