/*
 * Hosts the news mash in a root layout built in code. It adds a Settings item that opens
 * SourceSelection limited to news sources. A broadcast receiver only sets needsRefresh when news
 * changes; onPostResume later reloads the fragment's feed IDs once. Menu creation and item clicks
 * go to the fragment first, and the activity handles only what the fragment leaves.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.EnumSet;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.LinearLayout;

public class NewsMash extends PLFragmentActivity {

  /**
   * Request code passed with the settings launch.
   */
  private final int SETTINGS = 123;

  /**
   * Set by newsChangedReceiver and cleared in onPostResume when the reload runs.
   */
  private boolean needsRefresh = false;

  private MashFragment fragment;


  @Override
  protected String getAnalyticsViewTitle() {
    return "";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout root = new LinearLayout(this);
    // The id lets the fragment transaction below place the fragment into this root.
    root.setId(R.id.root);
    root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

    setContentView(root);

    Bundle args = new Bundle();
    args.putInt("mash", Constants.MASH_ID_NEWS);
    fragment = new MashFragment();
    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();

    // Registered for the whole activity lifetime; onDestroy unregisters it.
    PLUtil.registerReceiver(newsChangedReceiver,"BROADCAST_NEWS_CHANGED");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    action_menu = menu;
    // Lets the fragment add its own items before Settings is added.
    fragment.onCreateOptionsMenu(menu, null);

    Intent i = new Intent(this, SourceSelection.class);
    i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS));
    // The setup title is formatted with the activity's current title.
    i.putExtra("title",getString(R.string.Setup_placeholder,getTitle()));

    menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).
            setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    return true;
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (needsRefresh) {
      // Cleared before reloading, so several broadcasts while away cause a single reload.
      needsRefresh = false;
      fragment.loadFeedIDs();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    // Only items the fragment does not claim fall through to this switch.
    if (!fragment.onOptionsItemSelected(item)) {
      switch (item.getItemId()) {
        case R.id.ab_settings:
          // Launches the intent attached to the item in onCreateOptionsMenu.
          startActivityForResult(item.getIntent(), SETTINGS);
          break;
        default:
          result = super.onOptionsItemSelected(item);
          break;
      }
    }
    return result;
  }

  @Override
  protected void onDestroy() {
    PLUtil.unregisterReceiver(newsChangedReceiver);
    super.onDestroy();
  }

  /**
   * Only flags the change; the reload waits for onPostResume.
   */
  private BroadcastReceiver newsChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      needsRefresh = true;
    }
  };
}
