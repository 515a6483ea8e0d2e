/*
 * Shows inbox messages one per page from a database cursor, opening at the row whose _id matches
 * the intent's "id" extra. Previous and next menu items move the pager and wrap around at both
 * ends. Selecting an unread page marks it read in the database, and through the API for messages
 * that are not anonymous, and records its position in the result intent. Delete, after a
 * confirmation dialog, flags the row as deleted, puts its position in the result and finishes.
 * Each page is a MessageFragment built from a copy of one cursor row; if the body text is missing,
 * the fragment first fetches the full message.
 */
package com.belririx.pt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.model.Data;
import net.dorrilin.widget.PLViewPager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class MessageViewPager extends PLFragmentActivity
    implements ViewPager.OnPageChangeListener  {

  private PLViewPager mPager;

  /**
   * Shared by the adapter, the menu handlers and the page callbacks; it is closed in onDestroy.
   */
  private Cursor messageCursor;

  /**
   * Pager positions marked read during this visit; the list is put into resultIntent as
   * "readIndices".
   */
  private ArrayList readRowIndices = new ArrayList();

  /**
   * Reused for each read update and cleared before it is filled.
   */
  private ContentValues mContentValues = new ContentValues();

  /**
   * Set as the activity result in populateCursor; "deletedIndex" is added on delete.
   */
  private Intent resultIntent = new Intent();

  @Override
  protected String getAnalyticsViewTitle() {
    return "Notifications - Message Detail";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.article_pager);

    mPager = (PLViewPager) findViewById(R.id.article_pager);
    mPager.setAdapter(new MessagePagerAdapter());
    mPager.setPagingEnabled(false);

    mPager.setOnPageChangeListener(this);

    populateCursor();
  }

  private void populateCursor() {
    messageCursor = Data.selectFromDB(Inbox.getInboxQuery(), db);

    // Stays 0 when no row matches the requested id, so the first message is shown.
    int index = 0;
    if (messageCursor.moveToFirst()) {
      // find row
      ContentValues cv = new ContentValues();
      // Linear scan of the rows; a missing "id" extra is compared as 0.
      for (; !messageCursor.isAfterLast(); messageCursor.moveToNext()) {
        DatabaseUtils.cursorRowToContentValues(messageCursor, cv);
        if (cv.getAsInteger("_id") == getIntent().getIntExtra("id", 0)) {
          index = messageCursor.getPosition();
          break;
        }
      }

      mPager.setCurrentItem(index);
      // Called directly so the first page gets its title and read marking; a page that is already
      // current, such as position 0, does not trigger the page-change callback.
      onPageSelected(mPager.getCurrentItem());

      // The result is set only when the cursor has at least one row.
      resultIntent.putExtra("readIndices", readRowIndices);
      setResult(Activity.RESULT_OK, resultIntent);
    }


    // The adapter takes its count from the cursor, which was still null when the adapter was set
    // in onCreate.
    mPager.getAdapter().notifyDataSetChanged();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (messageCursor != null)
      messageCursor.close();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    action_menu = menu;

    menu.add(Menu.NONE, R.id.ab_trash, Menu.NONE, R.string.delete).setIcon(R.drawable.ic_menu_delete).
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // Previous and next are added only when there is more than one message.
    if (messageCursor.getCount() > 1) {
      // previous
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
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.ab_next:
        // Wraps forward: with 4 messages, page 3 goes to (3 + 1) % 4 = 0.
        mPager.setCurrentItem((mPager.getCurrentItem() + 1) % messageCursor.getCount());
        break;
      case R.id.ab_previous:
        // Wraps back: with 4 messages, page 0 goes to 4 - 1 = 3.
        mPager.setCurrentItem(mPager.getCurrentItem() - 1 >= 0 ?
            mPager.getCurrentItem() - 1 : messageCursor.getCount() - 1);
        break;
      case R.id.ab_trash:
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.delete_notification_confirmation_message)
            .setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    // Read when the user confirms, so it is the page shown at that moment.
                    int index = mPager.getCurrentItem();

                    ContentValues cv = new ContentValues();
                    cv.put("deleted", 1);
                    final ContentValues curCV = getContentValuesAtPosition(index);
                    // The row is not removed; it is flagged deleted = 1, matched by its single
                    // _id.
                    Data.updateInDB("InboxMessage",cv,"_id IN ("+curCV.getAsInteger("_id")+")", db);

                    // status should already have been changed so just call api
                    if (curCV.getAsInteger("anonymous") == 0) {
                      PLUtil.Load(new Runnable() {
                        @Override
                        public void run() {
                          Api.InboxMessageDelete(curCV.getAsInteger("_id"));
                        }
                      });
                    }

                    // The caller learns which position was deleted; the activity then finishes
                    // without reloading the cursor.
                    resultIntent.putExtra("deletedIndex",index);
                    finish();
                  }
                })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // position is 0-based, so the title shows position + 1 and the message count.
    this.setTitle(getString(R.string.current_of_count, position + 1, messageCursor.getCount()));

    final ContentValues curCV = getContentValuesAtPosition(position);

    // Only rows whose cursor copy still says unread are updated and recorded.
    if (curCV.getAsInteger("read") == 0) {
      readRowIndices.add(position);
      mContentValues.clear();
      mContentValues.put("read",1);
      Data.updateInDB("InboxMessage",mContentValues,"_id = "+curCV.getAsInteger("_id"), db);

      if (curCV.getAsInteger("anonymous") == 0) {
        PLUtil.Load(new Runnable() {
          @Override
          public void run() {
            Api.InboxMessageMarkAsRead(curCV.getAsInteger("_id"));
          }
        });
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * Moves the shared cursor, so callers must not rely on its position afterwards; the returned
   * copy does not change when the cursor moves.
   */
  private ContentValues getContentValuesAtPosition(int position) {
    messageCursor.moveToPosition(position);
    ContentValues curCV = new ContentValues();
    DatabaseUtils.cursorRowToContentValues(messageCursor, curCV);
    return curCV;
  }

  /**
   * Creates a fragment for a position on demand from that row's values; the count is 0 until the
   * cursor exists.
   */
  private class MessagePagerAdapter extends FragmentStatePagerAdapter {
    public MessagePagerAdapter() {
      super(getSupportFragmentManager());
    }

    @Override
    public Fragment getItem(int position)
    {
      return MessageFragment.newInstance(getContentValuesAtPosition(position));
    }

    @Override
    public int getCount()
    {
      return (messageCursor == null) ? 0 : messageCursor.getCount() ;
    }
  }

  public static class MessageFragment extends org.holoeverywhere.app.Fragment {
    private ContentValues contentValues;

    private View messageView;

    private boolean isAudioPlaying = false;
    private boolean isAudioSeekBarTracking = false;
    private MediaPlayer mPlayer;
    private Dialog audioDialog;

    /**
     * Kept so onDetach can cancel a detail fetch that is still running.
     */
    private LoadDetailTask loadDetailTask;

    static MessageFragment newInstance(ContentValues c)
    {
      MessageFragment f = new MessageFragment();

      Bundle args = new Bundle();
      // The row is stored in the arguments, so onCreate can read it back if the fragment is
      // recreated.
      args.putParcelable("contentValues", c);
      f.setArguments(args);

      return f;
    }

    /**
     * Set when the audio row is clicked and cleared by its callback; onPause and onDestroy stop it
     * if it is still set.
     */
    private PLUtil.DownloadAndPlayAudioTask mDownloadAndPlayAudioTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      if (getArguments() != null)
        contentValues = getArguments().getParcelable("contentValues");
    }

    @Override
    public void onPause() {
      super.onPause();
      if (mDownloadAndPlayAudioTask != null) {
        mDownloadAndPlayAudioTask.cancel(true);
        mDownloadAndPlayAudioTask.kill();
      }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if (mDownloadAndPlayAudioTask != null) {
        mDownloadAndPlayAudioTask.cancel(true);
        mDownloadAndPlayAudioTask.kill();
      }
    }

    @Override
    public View onCreateView(LayoutInflater pump, ViewGroup container, Bundle savedInstanceState) {
      messageView = pump.inflate(R.layout.message_display,
          container, false);


      ((WebView)messageView.findViewById(R.id.browser)).getSettings().
          setBuiltInZoomControls(true);
      ((WebView)messageView.findViewById(R.id.browser)).getSettings().
          setPluginState(WebSettings.PluginState.ON);

      // An empty or invalid plainText means the full body has not been fetched; the loading child
      // is shown until LoadDetailTask finishes.
      if (!PLUtil.validateString(contentValues.getAsString("plainText"))) {
        //loading view
        ((ViewSwitcher)messageView.findViewById(R.id.switcher)).setDisplayedChild(0);

        loadDetailTask = new LoadDetailTask();
        // From Honeycomb on, execute() runs tasks one after another, so the thread-pool executor
        // is used to let this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          loadDetailTask.execute();
        } else {
          loadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      } else {
        loadMessage();
      }

      return messageView;
    }

    @Override
    public void onDetach() {
      if (loadDetailTask != null) {
        // After cancel, AsyncTask skips onPostExecute, so loadMessage and the error branch never
        // run on a detached fragment.
        loadDetailTask.cancel(false);
      }
      super.onDetach();
    }

    public void loadMessage() {
      ((TextView) messageView.findViewById(R.id.message_subject)).
          setText(contentValues.getAsString("subject"));
      // Parsed with the API date format and shown as, for example, month, day, year, 12-hour time
      // and zone.
      DateTime sent = DateTime.parse(contentValues.getAsString("date"), PLUtil.getApiDateFormat());
      ((TextView) messageView.findViewById(R.id.message_date)).
          setText(sent.toString("MMM dd, yyyy - hh:mm a z"));
      ((TextView) messageView.findViewById(R.id.message_sender)).
          setText(contentValues.getAsString("sender"));

      final String regarding = contentValues.getAsString("regarding");
      final float audioLength = contentValues.getAsFloat("audioLength");

      if (PLUtil.validateString(regarding)) {
        ((TextView) messageView.findViewById(R.id.message_regarding)).
            setText(regarding);
      } else {
        messageView.findViewById(R.id.message_regarding_row).setVisibility(View.GONE);
        messageView.findViewById(R.id.message_regarding_row_divider).setVisibility(View.GONE);
      }

      // A zero length hides the audio row and its divider; LoadDetailTask stores 0 when the API
      // gives no length.
      if (audioLength == 0) {
        messageView.findViewById(R.id.message_audio_row).setVisibility(View.GONE);
        messageView.findViewById(R.id.message_audio_row_divider).setVisibility(View.GONE);
      } else {
        ((TextView) messageView.findViewById(R.id.message_audio_label)).
            setText(String.format("%1$s (%2$s:%3$02d)", getString(R.string.audio),
                (int)audioLength / 60, (int)audioLength  % 60));
        messageView.findViewById(R.id.message_audio_row).
            setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Stored so pausing or destroying the fragment can stop playback; the callback
                // clears it when the task ends.
                mDownloadAndPlayAudioTask =  PLUtil.downloadAndPlayAudio(getActivity(), contentValues.getAsInteger("_id"),
                    new PLCallback<Boolean, Void>() {
                      @Override
                      public void onPostExecute(Boolean result) {
                        mDownloadAndPlayAudioTask = null;
                      }
                    });
              }
            });
      }

      String html = contentValues.getAsString("content");

      WebView webView = (WebView) messageView.findViewById(R.id.browser);
      webView.setFocusableInTouchMode(false);
      webView.setFocusable(false);
      // The stored content is rendered as HTML with no base URL.
      webView.loadDataWithBaseURL(null, html , "text/html", "utf8", null);

      ((ViewSwitcher)messageView.findViewById(R.id.switcher)).setDisplayedChild(1);
    }

    /**
     * Fetches the full message, then writes the content, plain text and audio length both into the
     * fragment's values for display and into the database row.
     */
    private class LoadDetailTask extends AsyncTask<Void,Void,Boolean> {
      @Override
      protected Boolean doInBackground(Void... voids) {
        JSONObject msg = Api.InboxMessageGet(contentValues.getAsInteger("_id"));
        // A null response makes onPostExecute show the activity's error view.
        if (msg == null) return false;

        ContentValues cv = new ContentValues();
        contentValues.put("content", msg.optString("message"));
        cv.put("content", msg.optString("message"));

        contentValues.put("plainText", msg.optString("plaintext"));
        cv.put("plainText", msg.optString("plaintext"));

        contentValues.put("audioLength", msg.optDouble("audioLength", 0));
        cv.put("audioLength",msg.optDouble("audioLength", 0));

        Data.updateInDB("InboxMessage", cv, "_id=" + contentValues.getAsInteger("_id"));

        return true;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (success) {
          loadMessage();
        } else {
          // The error views are looked up in the activity, not in this fragment's view.
          getActivity().findViewById(R.id.error).setVisibility(View.VISIBLE);
          ((TextView)getActivity().findViewById(R.id.error_message)).
              setText(getString(R.string.error_loading_message));
        }
      }

    }

    ; //end AsyncTask


  }
}
