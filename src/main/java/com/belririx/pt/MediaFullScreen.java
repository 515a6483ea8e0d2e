/*
 * Shows one media image at a time from a JSON map of media entries, stepping through the list of
 * media IDs passed in the intent. onCreate reads the start index, the ID order and the media JSON,
 * then calls loadImageAtIndex. That method either shows a cached file at once or hands a LoadImage
 * job to PLUtil.Load. LoadImage fetches the file and posts the view update back to the UI thread.
 * index and imageLoadingSet are shared with that callback, so a late download never replaces the
 * image the user has moved on to, and a URL is not fetched twice at once.
 */
package com.belririx.pt;

import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLActivity;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFullScreen extends PLActivity {
  private JSONObject media;

  private ViewSwitcher viewSwitcher;
  private ImageView imageView;

  private int index;

  private int screenWidth, screenHeight;

  /**
   * Media IDs in display order, read as Strings by loadImageAtIndex; onCreate replaces this list
   * with the intent's "order" extra.
   */
  private List order = new ArrayList();

  /**
   * URLs whose download is in progress; the callback posted by LoadImage removes them, so a later
   * visit can try again.
   */
  private Set imageLoadingSet = new HashSet();

  @Override
  protected String getAnalyticsViewTitle() {
    return "Media - Detail";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_full_screen);

    viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
    imageView = (ImageView) findViewById(R.id.imageview);

    Display display = getWindowManager().getDefaultDisplay();
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    index = getIntent().getIntExtra("index", 0);
    order = (List)getIntent().getSerializableExtra("order");
    String mediaString = getIntent().getStringExtra("media");
    // Without the "media" extra nothing is parsed and no image is loaded; a parse failure is only
    // logged.
    if (mediaString != null) {
      try {
        media =  new JSONObject(mediaString);
        loadImageAtIndex(index);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // previous
    if (order.size() > 1) {
      menu.add(Menu.NONE, R.id.ab_previous, Menu.NONE, R.string.previous).
              setIcon(R.drawable.ic_menu_previous).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // next
      menu.add(Menu.NONE, R.id.ab_next, Menu.NONE, R.string.next).
              setIcon(R.drawable.ic_menu_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.ab_next:
        // Wraps to the start: with 5 items, index 4 gives (4 + 1) % 5 = 0.
        loadImageAtIndex((index + 1) % order.size());
        return true;
      case R.id.ab_previous:
        // Wraps to the end: with 5 items, index 0 goes to 5 - 1 = 4.
        loadImageAtIndex(index - 1 >= 0 ? index - 1 : order.size() - 1);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A cached file is shown at once on child 1. Otherwise child 0 is shown while the file
   * downloads. If the URL is already downloading, no second download starts.
   */
  private void loadImageAtIndex(int index) {
    // Stored before any download starts, so LoadImage's callback can compare it with the index it
    // was loading.
    this.index = index;
    // index is 0-based, so the title gets the 1-based position and the total count.
    this.setTitle(getString(R.string.current_of_count, index + 1, order.size()));
    String mediaID = (String) this.order.get(index);
    final String url = media.optJSONObject(mediaID).optString("url");
    File image = PLUtil.getCachedFile(url);
    if (image.exists()) {
      setImage(image);
      viewSwitcher.setDisplayedChild(1);
    } else {
      viewSwitcher.setDisplayedChild(0);

      if (!imageLoadingSet.contains(url)) {
        imageLoadingSet.add(url);

        // The index is passed in so the result can be dropped if the user has moved to another
        // item by the time it arrives.
        PLUtil.Load(new LoadImage(url, index));
      }
    }
  }

  private void setImage(File image) {
    try {
      // The file is decoded against the screen size taken in onCreate.
      imageView.setImageBitmap(PLUtil.decodeFile(image, screenWidth, screenHeight));
    } catch (OutOfMemoryError e) {
      Toast.makeText(this, "Memory error. Please try again.", Toast.LENGTH_SHORT).show();
    }
  }

  private class LoadImage implements Runnable {
    private String url = null;
    private int loadingIndex;

    public LoadImage(String url, int loadingIndex) {
      this.url = url;
      this.loadingIndex = loadingIndex;
    }

    @Override
    public void run() {
      // The fetch runs inside run(); all view changes below are posted to the UI thread.
      final File image = Api.getAndSaveStaticResource(url);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Applies the result only if the user is still on the item this job was started for.
          if (index == loadingIndex) {
            if (image != null) {
              setImage(image);
            }
            // Child 1 is shown even when the fetch returned null, so the loading view does not
            // stay up.
            viewSwitcher.setDisplayedChild(1);
          }
          // Runs whether or not the index still matched, so a later visit to this URL can start a
          // new download.
          imageLoadingSet.remove(url);
        }
      });
    }
  }
}
