/*
 * Hosts a swipeable pager with up to two pages: an updates fragment and a bio web view, each
 * present only when its setting is on. onCreate builds the fragments, or picks up the ones the
 * pager restored, and starts LoadBio to fetch the bio HTML in the background. On failure the error
 * dialog shows at once or waits until the user reaches the bio page. isMash and isBio hold the
 * position mapping used by the adapter and the page listener: updates sits at 0 when present, and
 * bio follows it or takes 0 alone. The options menu is handed to the updates fragment, and menu
 * group 0 is hidden while the bio page is showing.
 */
package com.belririx.pt;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PLPagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.WebViewFragment;

import org.holoeverywhere.app.AlertDialog;

public class SuperCorner extends PLFragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private MashFragment updatesMashFragment = null;
    private WebViewFragment bioFragment = null;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private LoadBio mLoadBioTask;
    /**
     * Set once by a failed fetch and never cleared, so the dialog reappears on every later visit
     * to the bio page.
     */
    private boolean errorLoadingBio = false;
    private boolean hasBio = false;
    private boolean hasUpdates = false;
    /**
     * Built at the end of onCreate; LoadBio and onPageSelected both show it.
     */
    private AlertDialog bioLoadingError;

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pager);

        // Both settings default to false; with neither set, getCount is 0 and the pager has no
        // pages.
        hasUpdates = PLUtil.getSetting("super_updates", false);
        hasBio = PLUtil.getSetting("super_bio", false);

        //kick off updates fragment
        if (hasUpdates) {
            //tell the fragment to show superintendent updates
            Bundle args = new Bundle();
            args.putInt("mash", Constants.MASH_ID_SUPER);

            //show the updates fragment, or the one the pager restored after a turn
            updatesMashFragment = (MashFragment) restoredPage(0);
            if (updatesMashFragment == null) updatesMashFragment = (MashFragment) MashFragment.instantiate(this, MashFragment.class.getName(), args);
        }

        //kick off bio fragment
        if (hasBio) {
            //tell the fragment to show as mobile
            Bundle args = new Bundle();
            args.putBoolean("showAsMobile", true);

            //the bio fragment that will hold our HTML
            bioFragment = (WebViewFragment) restoredPage(hasUpdates ? 1 : 0);
            if (bioFragment == null) bioFragment = (WebViewFragment) WebViewFragment.instantiate(this, WebViewFragment.class.getName(), args);

            //load the bio
            mLoadBioTask = new LoadBio();
            // onPostExecute is delivered on the main thread, which is busy in onCreate, so
            // bioLoadingError below always exists before the result arrives.
            PLUtil.executeAsyncTask(mLoadBioTask);
        }

        //adapter that will manage the fragments on the pager
        SuperCornerPagerAdapter adapter = new SuperCornerPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        PLPagerTabStrip titleStrip = (PLPagerTabStrip) findViewById(R.id.tabs);
        titleStrip.setTabIndicatorColorResource(R.color.holo_blue_light);
        pager.setCurrentItem(0);

        bioLoadingError = PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.unable_to_retrieve, "superintendent bio"))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing the error falls back to the updates page if there is one;
                        // otherwise bio was the only page, so the activity closes.
                        if (hasUpdates) {
                            pager.setCurrentItem(0);
                        } else {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // Back or an outside touch gets the same fallback as the OK button.
                        if (hasUpdates) {
                            pager.setCurrentItem(0);
                        } else {
                            finish();
                        }
                    }
                })
                .create();
    }

    /**
     * After a turn the fragment manager restores the pager's pages under FragmentPagerAdapter's
     * tags, and the adapter shows those without asking getItem. Null when nothing was restored.
     */
    private Fragment restoredPage(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    protected void onDestroy() {
        if (mLoadBioTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the dialog is never shown over a
            // destroyed activity.
            mLoadBioTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so onPageSelected can toggle group 0 as the user swipes.
        action_menu = menu;
        // Let the updates fragment add its items to this menu
        if (updatesMashFragment != null) {
            updatesMashFragment.onCreateOptionsMenu(menu, null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The updates fragment gets first chance at the item; only when it is absent or declines
        // does the base class handle it.
        return (updatesMashFragment != null && updatesMashFragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    class LoadBio extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; a null result is treated as a failed load.
            return Api.SuperBioGet();
        }

        @Override
        protected void onPostExecute(String html) {


            // Success hands the HTML to the bio fragment; a null body or missing fragment counts
            // as an error.
            if (html != null && bioFragment != null) {
                bioFragment.loadData(html);
            } else {
                errorLoadingBio = true;
                //show the error if we don't have the mash fragment or we're on the bio page
                if (updatesMashFragment == null || pager.getCurrentItem() == 1) {
                    bioLoadingError.show();
                }
            }
        }
    }

    private class SuperCornerPagerAdapter extends FragmentPagerAdapter {

        public SuperCornerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the fragments built in onCreate rather than creating new ones; a position
            // matching neither page yields null, though getCount keeps positions inside the
            // enabled pages.
            Fragment frag = null;
            if (isMash(position)) {
                frag = updatesMashFragment;
            } else if (isBio(position)) {
                frag = bioFragment;
            }
            return frag;
        }

        @Override
        public int getCount() {
            // One page per enabled setting, giving 0 to 2.
            int total = 0;
            if (hasBio) {
                //bio fragment
                total++;
            }
            if (hasUpdates) {
                //mash fragment
                total++;
            }
            return total;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title follows the fragment's type, not the position, so the bio page gets the
            // bio title whether it sits at 0 or 1.
            return (MashFragment.class.isInstance(getItem(position)) ? getString(R.string.updates) : getString(R.string.bio));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        if (isBio(position)) {
            if (action_menu != null) {
                // Group 0 of the menu is hidden while the bio page is showing and restored on the
                // updates page.
                action_menu.setGroupVisible(0, false);
            }


            // Covers a failure that arrived while the user was on the updates page.
            if (errorLoadingBio) {
                //show that there was an error
                bioLoadingError.show();
            }
            PLUtil.analyticsSendView("Superintendent Bio");

        } else if (isMash(position)) {
            if (action_menu != null) {
                action_menu.setGroupVisible(0, true);
            }
            PLUtil.analyticsSendView("Mash - Super");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    /**
     * @param position
     * @return true if this fragment is for the updates mash
     */
    private boolean isMash(int position) {
        // True only for position 0, and only when updates is enabled.
        return position == 0 && hasUpdates;
    }

    /**
     * @param position
     * @return true if this fragment is for the bio
     */
    private boolean isBio(int position) {
        // Example: updates off and bio on gives a count of 1, and position 0 maps to bio; with
        // both on, bio is position 1.
        return (position == 1 || (position == 0 && !hasUpdates));
    }
}
