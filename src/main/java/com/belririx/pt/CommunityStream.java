package com.belririx.pt;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.widget.ProgressBar;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PLActivity supplies the db field used for the organization and stream-item DAOs and the
 * downloadUrl call used for attachments; onDownloadUrlComplete below overrides its completion hook
 * and passes through to the superclass after handling the file.
 */
public class CommunityStream extends PLActivity {
    /**
     * Holds two children, loadingView and streamView; setLoading picks which one is shown by
     * looking up that child's index.
     */
    private ViewFlipper viewFlipper;
    private RelativeLayout loadingView;
    private RelativeLayout streamView;
    private StreamAdapter streamAdapter;
    private LoadStreamTask loadStreamTask;
    /**
     * Null until onCreateOptionsMenu runs, which can be after loadStream has already started, so
     * updateRefreshMenuItem checks for null and onCreateOptionsMenu calls it once the item exists.
     */
    private MenuItem refresh;
    /**
     * Most recently started background save of the loaded items; a newer save or onDestroy cancels
     * it while it is in the RUNNING state.
     */
    private StreamItem.CreateOrUpdateTask saveStreamTask;
    /**
     * Mirrors the last setLoading call so the refresh item can show the right state when the menu
     * is built after loading began.
     */
    private boolean loading = false;
    /**
     * Set by the broadcast receiver and consumed in onPostResume, so several change broadcasts
     * that arrive before the next resume lead to a single reload.
     */
    private boolean needsRefresh = false;
    private BroadcastReceiver selectionsChangedReceiver;
    /**
     * Bitmaps keyed by image URL, shared by thumbnails and post images across all rows. A
     * ConcurrentHashMap rejects null keys and values, which is why setCachedBitmap checks both
     * before storing.
     */
    private Map<String, Bitmap> cachedBitmaps;
    /**
     * Id string of the inbox message last opened from the stream, kept until onActivityResult
     * learns whether that message was deleted.
     */
    private String currentMessage = null;
    /**
     * Together with downloadContentType, records what the last attachment tap asked for, so
     * onDownloadUrlComplete knows how to open the downloaded file. Only one pair is held, so a
     * later tap replaces the values of an earlier one.
     */
    private boolean downloadingPDF = false;
    private String downloadContentType = null;
    /**
     * Request code for MessageViewPager, matched in onActivityResult before the deleted message is
     * taken out of the list.
     */
    public static final int REQUEST_INBOX_MESSAGE = 1001;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream);

        viewFlipper = (ViewFlipper)findViewById(R.id.stream);
        ListView listView = (ListView)findViewById(R.id.stream_list_view);
        loadingView = (RelativeLayout)findViewById(R.id.loading_overlay);
        streamView = (RelativeLayout)findViewById(R.id.stream_layout);
        streamAdapter = new StreamAdapter();
        // Created per activity instance, so cached bitmaps do not outlive the activity.
        cachedBitmaps = new ConcurrentHashMap<String, Bitmap>();

        // Any selection change marks the stream stale and clears its recorded update time; the
        // reload itself is left to onPostResume rather than started from the receiver.
        selectionsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRefresh = true;
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.STREAM);
            }
        };

        // One receiver covers all five change broadcasts, so onDestroy needs a single unregister
        // call.
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");

        // The adapter is attached before the first load so that the notifyDataSetChanged in
        // setStreamItems reaches this list.
        listView.setAdapter(streamAdapter);
        loadStream();
    }

    @Override
    protected void onPostResume() {
        // Clearing the flag before reloading means a broadcast arriving during this reload marks
        // the stream stale again for the following resume.
        if (needsRefresh) {
            needsRefresh = false;
            loadStream();
        }
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a load or
        // save that ends after destruction does not touch the views; only tasks in the RUNNING
        // state are cancelled here.
        if(loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        if(saveStreamTask != null && saveStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            saveStreamTask.cancel(true);
        }
        // Unregisters the receiver that onCreate registered for five broadcasts.
        PLUtil.unregisterReceiver(selectionsChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Dropping the cache costs only refetching: a row whose bitmap is missing asks
        // PLUtil.loadBitmap for it again the next time it is bound.
        clearCachedBitmaps();
        super.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The settings item carries this SourceSelection intent, limited to five source types and
        // flagged forStream, so onOptionsItemSelected only has to start item.getIntent().
        Intent i = new Intent(this, SourceSelection.class);
        i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.SPORTS, SourceSelection.SourceType.CALENDARS, SourceSelection.SourceType.MEDIA, SourceSelection.SourceType.NOTIFICATIONS));
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
        i.putExtra("forStream", true);

        // Kept in a field so updateRefreshMenuItem can swap its action view between the spinner
        // layout and the plain icon.
        this.refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // onCreate starts loading before the menu exists, so the current loading state is applied
        // here once the item has been created.
        updateRefreshMenuItem();
        menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both local items report the selection as handled; any other id is left to the
        // superclass.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                loadStream();
                break;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                break;
            default:
                retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The message screen reports a deletion through deletedIndex: any value other than -1
        // counts, and the index itself is not used. The row removed is the one named by
        // currentMessage, and removeItems also deletes it from storage. A null data intent leaves
        // the stream unchanged.
        if(requestCode == REQUEST_INBOX_MESSAGE && data != null) {
            int deletedIndex = data.getIntExtra("deletedIndex", -1);
            if(deletedIndex != -1) {
                if(currentMessage != null) {
                    streamAdapter.removeItems(currentMessage);
                    currentMessage = null;
                }
            }
        }
    }

    /**
     * An AsyncTask instance can run only once, so each load creates a new task. A task still
     * running is cancelled first, so that its onPostExecute does not overwrite the newer result.
     */
    private void loadStream() {
        if(loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        loadStreamTask = new LoadStreamTask(this);
        PLUtil.executeAsyncTask(loadStreamTask);
    }

    /**
     * While loading, the refresh item shows the abs_refresh layout in place of its icon; setting
     * the action view to null restores the icon.
     */
    private void updateRefreshMenuItem() {
        if(refresh != null) {
            if(loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * Called from LoadStreamTask on the UI thread, with true in onPreExecute and false in
     * onPostExecute after the items are set; the flipper shows the loading overlay or the stream
     * list to match.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if(loading) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
        } else {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
        }
        updateRefreshMenuItem();
    }

    /**
     * The adapter keeps the given list itself, not a copy, and the same list goes to the save task
     * with the raw stream response, which is null when the API call returned nothing. A save still
     * running from an earlier load is cancelled first.
     */
    private void setStreamItems(List<StreamItem> items, JSONObject stream) {
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        if(saveStreamTask != null && saveStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            saveStreamTask.cancel(true);
        }
        saveStreamTask = new StreamItem.CreateOrUpdateTask(items, stream);
        net.dorrilin.common.PLUtil.executeAsyncTask(saveStreamTask);
    }

    private void clearCachedBitmaps() {
        cachedBitmaps.clear();
    }

    private Bitmap getCachedBitmap(String imageUrl) {
        return cachedBitmaps.get(imageUrl);
    }

    /**
     * Null URLs or bitmaps are ignored, so a load that delivers no bitmap leaves no entry and the
     * next bind tries again.
     */
    private void setCachedBitmap(String imageUrl, Bitmap bitmap) {
        if(imageUrl != null && bitmap != null) {
            cachedBitmaps.put(imageUrl, bitmap);
        }
    }

    /**
     * On success the file is taken from PLUtil's cache for the URL. A PDF tap goes to openPDF;
     * anything else is offered to a viewer for the stored content type, and when no activity
     * handles that type a dialog offers to open the remote URL instead. On failure neither field
     * is reset here; the next attachment tap sets them again.
     */
    @Override
    public void onDownloadUrlComplete(final String url, boolean success) {
        if(success) {
            File file = PLUtil.getCachedFile(url);
            if (downloadingPDF) {
                downloadingPDF = false;
                PLUtil.openPDF(this, file, getString(R.string.PDF_Document), url);
            } else {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(file), downloadContentType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");
                    PLUtil.getAlertDialogBuilder(this)
                            .setTitle(R.string.Could_not_open_file)
                            .setMessage(R.string.error_could_not_open_click_ok_to_download)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Intent.setData clears the type that setDataAndType put on
                                    // the intent, so the retry is resolved from the remote URL
                                    // alone.
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                }
                            })
                            .show();
                }
                // Reset after the attempt, whether the viewer started or the dialog was shown.
                downloadContentType = null;
            }
        }
        super.onDownloadUrlComplete(url, success);
    }

    /**
     * Binds the loaded items to rows and is also the single OnClickListener for every view listed
     * in a holder's clickableViews, since fillViewHolder registers it on each of them.
     */
    private class StreamAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Replaced as a whole by setItems and shortened in place by removeItems; each change is
         * followed by notifyDataSetChanged, from setStreamItems or from removeItems itself.
         */
        private List<StreamItem> items = new ArrayList<StreamItem>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stays null if inflation yields no view, in which case the row is returned without
            // being bound.
            StreamViewHolder viewHolder = null;
            StreamItem item = items.get(position);

            // Because getItemViewType returns the type's ordinal, ListView hands back a recycled
            // row only for a position of the same type, so a reused holder already has the fields
            // that type needs; a new row gets a holder filled once by fillViewHolder.
            if(convertView == null) {
                int layoutID = getItemViewLayout(item.getType());
                convertView = getLayoutInflater().inflate(layoutID, parent, false);
                if(convertView != null) {
                    viewHolder = new StreamViewHolder();
                    fillViewHolder(item.getType(), viewHolder, convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (StreamViewHolder)convertView.getTag();
            }

            if(convertView != null && viewHolder != null) {
                // The item is set before updateView, which reads it back through the view's tag,
                // and the async image callbacks compare against it to detect that the row was
                // reused.
                viewHolder.item = item;
                try {
                    updateView(convertView);
                } catch(NullPointerException e) {
                    PLLog.error(CommunityStream.this, "NullPointerException updating view for stream item " + item.getId(), e);
                    try {
                        PLLog.debug(CommunityStream.this, item.getDetail().toString(3));
                    } catch (JSONException ex) {
                        PLLog.error(CommunityStream.this, "Error parsing detail json", ex);
                    }
                    throw e;
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are strings, so the row id is their hashCode.
            return items.get(position).getId().hashCode();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every ordinal that getItemViewType can return; ListView expects view
            // types in the range from 0 to this count minus one.
            return StreamItem.numTypes();
        }

        @Override
        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            return item.getType().ordinal();
        }

        /**
         * Each clickable view's tag is its row view, and the row's tag is the holder, both set in
         * fillViewHolder, so the holder is reached in two steps. The action button, the image or
         * play overlay and the audio row have their own handlers; any other clickable view, such
         * as a message body or a card header, opens the item's detail screen.
         */
        @Override
        public void onClick(View v) {
            View listItemView = (View)v.getTag();
            if(listItemView != null) {
                StreamViewHolder viewHolder = (StreamViewHolder) listItemView.getTag();
                if(viewHolder != null) {
                    if(v == viewHolder.actionButton) {
                        actionButtonClicked(viewHolder);
                    } else if(v == viewHolder.imageView || v == viewHolder.playVideoImage) {
                        imageClicked(viewHolder);
                    } else if(v == viewHolder.audioRow) {
                        playAudio(viewHolder);
                    } else {
                        openItemDetail(viewHolder);
                    }
                }
            }
        }

        /**
         * Varargs form used by onActivityResult to remove a single id.
         */
        public void removeItems(String... ids) {
            removeItems(Lists.newArrayList(ids));
        }

        /**
         * Removes at most one item per requested id and stops scanning once every id has been
         * found. For ids [a] and items [a, b, a], the first a is removed, toRemove becomes empty
         * and the loop ends, so the second a stays. The removed ids, possibly none, are then
         * deleted from storage through StreamItem.deleteItems.
         */
        public void removeItems(List<String> ids) {
            // Copied so that crossing off found ids does not change the caller's list.
            List<String> toRemove = new ArrayList<String>(ids);
            List<String> removed = new ArrayList<String>();
            for (Iterator<StreamItem> it = items.iterator(); it.hasNext() && toRemove.size() > 0;) {
                StreamItem item = it.next();
                String itemID = item.getId();
                if(toRemove.contains(itemID)) {
                    removed.add(itemID);
                    toRemove.remove(itemID);
                    it.remove();
                }
            }

            StreamItem.deleteItems(removed, null);
            notifyDataSetChanged();
        }

        /**
         * Plays the recording attached to an inbox message, found by the messageID in its detail,
         * with 0 when the key is missing; the completion callback ignores the result.
         */
        private void playAudio(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            Integer messageID = item.getDetail().optInt("messageID", 0);
            PLUtil.downloadAndPlayAudio(CommunityStream.this, messageID, new PLCallback<Boolean, Void>() {
                @Override
                public void onPostExecute(Boolean result) {
                }
            });
        }

        /**
         * Feed and media entries open a share chooser, academic alerts start an email to the
         * teacher, calendar events offer to add the event to the device calendar, and other types
         * only log.
         */
        private void actionButtonClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();

            switch(type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
                    // Feed entries share the Article's title and share link, and get no text when
                    // getFeedEntry returns null; media entries share the detail's link, which is
                    // empty when the key is missing.
                    if(type == StreamItem.Type.FEED_ENTRY) {
                        Article entry = item.getFeedEntry();
                        if(entry != null) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, entry.getTitle() + "\n" + entry.getShareLink());
                        }
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, detail.optString("link"));
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    break;
                case ACADEMIC_ALERT:
                    String teacherEmail = detail.optString("teacherContactEmail");
                    // With an empty address no email is started, and the tap has no visible
                    // effect.
                    if(teacherEmail != null && teacherEmail.length() > 0) {
                        PLUtil.sendEmail(teacherEmail, CommunityStream.this);
                    }
                    break;
                case CALENDAR_EVENT:
                    // The event is rebuilt from the same detail JSON that the card displays.
                    CalendarEvent event = new CalendarEvent(detail);
                    Intent addIntent = event.getAddToDeviceIntent();
                    startActivity(Intent.createChooser(addIntent, getString(R.string.Add_to_device_calendar)));
                    break;
                default:
                    PLLog.debug(CommunityStream.this, ">> Action button for " + type + " not implemented.");
                    break;
            }
        }

        /**
         * Opens the full screen for the item's type. Types without a case here, such as
         * MEDIA_ENTRY, do nothing when a title or body is tapped.
         */
        private void openItemDetail(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();

            switch(type) {
                case FEED_ENTRY:
                    // mashID defaults to the news mash and entryID to -1 when absent. The pager
                    // receives a one-entry topStories list, so only this entry is paged.
                    int mashID = detail.optInt("mashID", Constants.MASH_ID_NEWS);
                    int entryID = detail.optInt("feedEntryID", -1);
                    ArrayList<Integer> entries = new ArrayList<Integer>();
                    entries.add(entryID);
                    Intent i = new Intent(CommunityStream.this, ArticleViewPager.class);
                    i.putExtra("mashID", mashID);
                    i.putExtra("entryID", entryID);
                    i.putIntegerArrayListExtra("topStories", entries);
                    startActivity(i);
                    break;
                case ACADEMIC_ALERT:
                    // isAssignment picks between the assignment screen and the class screen. Both
                    // receive the detail JSON as a string, and the class screen also gets
                    // fromAlert and the student account id, which is 0 when absent.
                    boolean isAssignment = detail.optBoolean("isAssignment", false);
                    i = new Intent(CommunityStream.this, isAssignment ? AccountAssignment.class : AccountClass.class);
                    if(isAssignment) {
                        i.putExtra("assignment", detail.toString());
                    } else {
                        i.putExtra("class", detail.toString());
                        i.putExtra("fromAlert", true);
                        i.putExtra("accountID", detail.optInt("studentAccountID", 0));
                    }
                    startActivity(i);
                    break;
                case CALENDAR_EVENT:
                    // An empty string is passed when the detail has no eventInstanceID.
                    String eventID = detail.optString("eventInstanceID", "");
                    i = new Intent(CommunityStream.this, CalendarEventDetail.class);
                    i.putExtra("eventID", eventID);
                    startActivity(i);
                    break;
                case INBOX_MESSAGE:
                    // Stored in the form "messages - <messageID>", for example "messages - 42";
                    // onActivityResult removes a row only if its item id equals this string
                    // exactly.
                    int messageID = detail.optInt("messageID", 0);
                    currentMessage = "messages - " + messageID;
                    i = new Intent(CommunityStream.this, MessageViewPager.class);
                    i.putExtra("id", messageID);
                    startActivityForResult(i, REQUEST_INBOX_MESSAGE);
                    break;
                case ORG_STATUS:
                    // A status with an organizations key covers several organizations and opens
                    // the directory. Otherwise the single organization is looked up by orgID, and
                    // directoryID is passed on only when it is non-zero. A database error is
                    // printed and nothing is opened.
                    int directoryID = detail.optInt("directoryID", 0);
                    if(detail.has("organizations")) {
                        i = new Intent(CommunityStream.this, Directory.class);
                        i.putExtra("extraID", directoryID);
                        startActivity(i);
                    } else {
                        try {
                            int orgID = detail.optInt("orgID", 0);
                            Organization organization = CommunityStream.this.db.getOrganizations().queryForId(orgID);
                            i = new Intent(CommunityStream.this, OrganizationInfo.class);
                            i.putExtra("org", organization);
                            if(directoryID != 0) {
                                i.putExtra("directoryID", directoryID);
                            }
                            startActivity(i);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        /**
         * Feed entries whose feedType is YOUTUBE open the video by its eID; other feed entries and
         * media entries open their image, with media entries preferring url over url_small.
         */
        private void imageClicked(StreamViewHolder viewHolder) {
            String imageUrl = null;
            String videoUrl = null;
            StreamItem item = viewHolder.item;
            JSONObject detail = item.getDetail();

            switch(item.getType()) {
                case FEED_ENTRY:
                    if("YOUTUBE".equals(detail.optString("feedType", ""))) {
                        // An empty eID still gives a non-empty URI, so a video entry always takes
                        // the video branch below.
                        videoUrl = "vnd.youtube:" + detail.optString("eID", "");
                    } else {
                        if(detail.has("imgUrl")) {
                            imageUrl = detail.optString("imgUrl", "");
                        }
                    }
                    break;
                case MEDIA_ENTRY:
                    if(detail.has("url")) {
                        imageUrl = detail.optString("url", "");
                    } else if(detail.has("url_small")) {
                        imageUrl = detail.optString("url_small", "");
                    }
                    break;
                default:
                    PLLog.debug(CommunityStream.this, ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
                    break;
            }

            if(videoUrl != null && videoUrl.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(videoUrl));
                try {
                    // With no app registered for the vnd.youtube scheme, the same intent is
                    // retried with the public watch page for the eID.
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                    startActivity(i);
                }
            } else if (imageUrl != null && imageUrl.length() > 0) {
                // The image is opened from the local cached file for its URL.
                File image = net.dorrilin.common.PLUtil.getCachedFile(imageUrl);
                PLUtil.viewImage(CommunityStream.this, image);
            }
        }

        /**
         * Keeps the caller's list itself; setStreamItems calls notifyDataSetChanged right after.
         */
        private void setItems(List<StreamItem> items) {
            this.items = items;
        }

        /**
         * Feed and media entries share the social post layout but stay separate view types, so a
         * feed row, whose holder also has playVideoImage, is not recycled for a media entry.
         * Unknown types return -1.
         */
        public int getItemViewLayout(StreamItem.Type type) {
            switch(type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    return R.layout.stream_social_post;
                case ACADEMIC_ALERT:
                    return R.layout.stream_academic_alert;
                case CALENDAR_EVENT:
                    return R.layout.stream_calendar_event;
                case INBOX_MESSAGE:
                    return R.layout.stream_message;
                case ORG_STATUS:
                    return R.layout.stream_org_status;
                default:
                    return -1;
            }
        }

        /**
         * Compared case-insensitively, so MissingAssignment and missingassignment give the same
         * title, and an unknown type falls back to the generic alert string. The argument must not
         * be null, which holds for its caller because optString is given a default.
         */
        private String prettyNameForAlertType(String alertType) {
            alertType = alertType.toLowerCase();
            if(alertType.equals("missingassignment")) {
                return getString(R.string.alert_title_missing_assignment);
            } else if(alertType.equals("lowassignmentscore")) {
                return getString(R.string.alert_title_low_score);
            } else if(alertType.equals("classgradeupdate")) {
                return getString(R.string.alert_title_class_grade_update);
            } else if(alertType.equals("classgradedropped")) {
                return getString(R.string.alert_title_class_grade_drop);
            } else if(alertType.equals("assignmentupdate")) {
                return getString(R.string.alert_title_assignment_update);
            } else {
                return getString(R.string.alert);
            }
        }

        /**
         * Builds the body sentence for an academic alert from detail fields that are each "" when
         * absent. Only the missing-assignment case parses a date: dueDate is read in the API's UTC
         * format and rewritten as abbreviated month, day and four-digit year before being
         * inserted.
         */
        public String getAlertText(JSONObject detail) {
            String alertType = detail.optString("alertType", "").toLowerCase();
            String description = detail.optString("description", "");
            String dueDate = detail.optString("dueDate", "");
            String gradeDisplay = detail.optString("gradeDisplay", "");
            String score = detail.optString("score", "");
            String alertText;

            if(alertType.equals("missingassignment")) {
                DateTime dt = DateTime.parse(dueDate, PLUtil.getApiDateFormatUtc());
                dueDate = dt.toString(DateTimeFormat.forPattern("MMM d, yyyy"));
                alertText = getString(R.string.stream_alert_text_missing_assignment, description, dueDate);
            } else if(alertType.equals("lowassignmentscore")) {
                alertText = getString(R.string.stream_alert_text_low_assignment_score, description, score);
            } else if(alertType.equals("classgradeupdate")) {
                alertText = getString(R.string.stream_alert_text_class_grade_update, gradeDisplay);
            } else if(alertType.equals("classgradedropped")) {
                alertText = getString(R.string.stream_alert_text_class_grade_drop, gradeDisplay);
            } else if(alertType.equals("assignmentupdate")) {
                alertText = getString(R.string.stream_alert_text_assignment_update, description, score);
            } else {
                alertText = getString(R.string.alert);
            }

            return alertText;
        }

        /**
         * Binds one row: the header title and thumbnail, the source icon and the subtitle, then
         * the body fields for the item's type. Each type's case reads the holder fields that
         * fillViewHolder set for that type.
         */
        private void updateView(View view) {
            StreamViewHolder viewHolder = (StreamViewHolder)view.getTag();
            StreamItem item = viewHolder.item;
            // Captured so the async bitmap callback can tell whether the row still shows this item
            // when the bitmap arrives.
            final StreamItem originalItem = item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            Organization organization = item.getOrganization();

            // Thumbnails are requested square, with card_image_height on both sides.
            int thumbWidth = Constants.card_image_height;
            int thumbHeight = Constants.card_image_height;
            int defaultThumbnail = -1;
            String thumbnailUrl = null;
            if(organization == null) {
                viewHolder.cardTitleTextView.setText("");
            } else {
                viewHolder.cardTitleTextView.setText(organization.getName());
            }

            // Academic alerts show the student's picture with the account placeholder. Other types
            // show the organization's thumbnail with the organization placeholder, which is also
            // used when the URL is missing or empty.
            if(type == StreamItem.Type.ACADEMIC_ALERT) {
                thumbnailUrl = detail.optString("studentPicUrlThumb", "");
                defaultThumbnail = R.drawable.account_default;
            } else {
                if (organization != null) {
                    thumbnailUrl = organization.getThumbnail();
                }
                defaultThumbnail = R.drawable.organization_default;
            }
            if(thumbnailUrl != null && thumbnailUrl.length() > 0) {
                Bitmap image = getCachedBitmap(thumbnailUrl);
                if(image != null) {
                    viewHolder.thumbnailImageView.setImageBitmap(image);
                } else {
                    // The bitmap is cached even if the row was reused for another item meanwhile,
                    // but it is shown only when the holder still points at the original item.
                    PLUtil.loadBitmap(thumbnailUrl, thumbWidth, thumbHeight, new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                        @Override
                        public void bitmapLoaded(String url, Bitmap bitmap) {
                            setCachedBitmap(url, bitmap);
                            if(viewHolder.item == originalItem) {
                                viewHolder.thumbnailImageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            } else {
                viewHolder.thumbnailImageView.setImageResource(defaultThumbnail);
            }

            // The small source icon comes from feedType for feed entries and from sourceType for
            // media entries, through Feed.getTypeImageResource; empty values and all other types
            // get the default small icon.
            switch (type) {
                case FEED_ENTRY:
                    String feedType = item.getDetail().optString("feedType");
                    if (feedType != null && feedType.length() > 0) {
                        viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                    } else {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    }
                    break;
                case MEDIA_ENTRY:
                    String sourceType = item.getDetail().optString("sourceType");
                    if (sourceType != null && sourceType.length() > 0) {
                        viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(sourceType));
                    } else {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    }
                    break;
                default:
                    viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    break;
            }

            // Calendar events show their calendar name in the subtitle; every other type shows its
            // time as abbreviated month, day and year followed by a 12-hour time with AM or PM.
            switch (type) {
                case CALENDAR_EVENT:
                    viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                    break;
                default:
                    DateTime time = item.getTime();
                    String timeString = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
                    viewHolder.cardSubtitleTextView.setText(timeString);
                    break;
            }

            switch(type) {
                case FEED_ENTRY:
                    // The body is plaintext when that key exists, otherwise summary, with HTML
                    // stripped. The title is dropped when the body already starts with it,
                    // ignoring case: the title "Game tonight" with the body "Game tonight at the
                    // stadium" shows only the body.
                    String titleText = detail.optString("title", "");
                    String bodyText;
                    if(detail.has("plaintext")) {
                        bodyText = detail.optString("plaintext", "");
                    } else {
                        bodyText = detail.optString("summary");
                    }
                    bodyText = PLUtil.stripHTMLFromString(bodyText);
                    if(bodyText.toLowerCase().startsWith(titleText.toLowerCase())) {
                        titleText = "";
                    }
                    String imageUrl = detail.optString("imgUrl", "");

                    viewHolder.titleTextView.setText(titleText);
                    viewHolder.titleTextView.setVisibility(titleText.length() > 0 ? View.VISIBLE : View.GONE);
                    viewHolder.bodyTextView.setText(bodyText);
                    viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                    boolean hasVideo = "YOUTUBE".equals(detail.optString("feedType", ""));
                    viewHolder.playVideoImage.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

                    if(imageUrl.length() > 0) {
                        // Missing image sizes default to 1; a width of 1 gives loadImage a ratio
                        // above 1, so no scaling is applied and the given height is used as is.
                        loadImage(imageUrl, viewHolder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                    } else {
                        viewHolder.imageView.setVisibility(View.GONE);
                    }
                    break;
                case MEDIA_ENTRY:
                    // Media entries have no title. Their body is combinedDescription without HTML,
                    // and their image is url, falling back to url_small when url is empty.
                    bodyText = PLUtil.stripHTMLFromString(detail.optString("combinedDescription", ""));
                    imageUrl = detail.optString("url", "");
                    if(imageUrl.length() == 0) {
                        imageUrl = detail.optString("url_small", "");
                    }

                    viewHolder.titleTextView.setVisibility(View.GONE);
                    viewHolder.bodyTextView.setText(bodyText);
                    viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                    if(imageUrl.length() > 0) {
                        loadImage(imageUrl, viewHolder, detail.optInt("height", 1), detail.optInt("width", 1));
                    } else {
                        viewHolder.imageView.setVisibility(View.GONE);
                    }

                    // Looks up the share button again by the same id that fillViewHolder already
                    // stored.
                    viewHolder.actionButton = (ImageButton)view.findViewById(R.id.social_share_button);
                    break;
                case ACADEMIC_ALERT:
                    viewHolder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                    viewHolder.subtitleTextView.setText(detail.optString("courseName", ""));
                    viewHolder.bodyTextView.setText(getAlertText(detail));
                    break;
                // The start is parsed as local time, while the end is parsed with the API's UTC
                // format. For all-day events one minute is taken off the end before the date and
                // time strings are built, which moves an end at exactly midnight back into the
                // previous day.
                case CALENDAR_EVENT:
                    boolean allDay = detail.optBoolean("allDay", false);
                    String startDateTime = detail.optString("startDateTime");
                    String endDateTime = detail.optString("endDateTime");
                    DateTime eventStart = PLUtil.parseUTCDateStringAsLocalTime(startDateTime);
                    DateTime eventEnd = DateTime.parse(endDateTime, net.dorrilin.common.PLUtil.getApiDateFormatUtc());
                    if (allDay) {
                        eventEnd = eventEnd.minusMinutes(1);
                    }

                    String eventDate = CalendarEvent.getStreamDateString(CommunityStream.this, eventStart, eventEnd, allDay);
                    String eventTime = CalendarEvent.getStreamTimeString(CommunityStream.this, eventStart, eventEnd, allDay);

                    // The upcoming label shows only for events that start after now, and the large
                    // date is the start's day of the month, for example 7.
                    int upcomingVisibility = eventStart.isAfterNow() ? View.VISIBLE : View.GONE;

                    viewHolder.titleTextView.setText(detail.optString("summary", ""));
                    viewHolder.subtitleTextView.setText(String.valueOf(eventStart.getDayOfMonth()));
                    viewHolder.upcomingTextView.setVisibility(upcomingVisibility);

                    updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, eventDate);
                    updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, eventTime);
                    updateField(viewHolder.locationLabelTextView, viewHolder.locationTextView, detail.optString("location", ""));
                    updateField(viewHolder.detailsLabelTextView, viewHolder.detailsTextView, detail.optString("description", ""));

                    viewHolder.actionButton = (ImageButton)view.findViewById(R.id.stream_calendar_add_button);
                    break;
                case INBOX_MESSAGE:
                    viewHolder.titleTextView.setText(detail.optString("subject", ""));
                    String sender = detail.optString("sender", "");
                    viewHolder.subtitleTextView.setText(sender);
                    viewHolder.subtitleTextView.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);

                    // The body prefers raw and falls back to plaintext when raw is empty.
                    bodyText = detail.optString("raw", "");
                    if(bodyText.length() == 0) {
                        bodyText = detail.optString("plaintext", "");
                    }
                    viewHolder.bodyTextView.setText(bodyText);

                    // A message has audio only when audioLength is present and positive. The label
                    // prints minutes and zero-padded seconds: audioLength 125.7 is cast to 125
                    // before dividing, which gives 2 and 05, so "(2:05)" follows the audio string.
                    boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0) > 0;
                    viewHolder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
                    if(hasAudio) {
                        double audioLength = detail.optDouble("audioLength", 0);
                        String audioLabelString = String.format("%1$s (%2$s:%3$02d)",
                                getString(R.string.audio),
                                (int) audioLength / 60,
                                (int) audioLength % 60);
                        viewHolder.audioLabel.setText(audioLabelString);
                        viewHolder.audioLabel.setVisibility(View.VISIBLE);
                    }

                    // The attachments list is sized to fit all its rows: with 3 attachments its
                    // height is three one_line_row_height plus one card_internal_padding. A
                    // message flagged hasAttachment without an attachments array gets the padding
                    // alone.
                    boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                    viewHolder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                    if(hasAttachments) {
                        viewHolder.attachmentsAdapter.setItem(item);
                        JSONArray attachments = detail.optJSONArray("attachments");
                        int numAttachments = (attachments == null ? 0 : attachments.length());
                        ViewGroup.LayoutParams params = viewHolder.attachmentsListView.getLayoutParams();
                        if (params != null) {
                            params.height = (int)(numAttachments * PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height) + PLApplication.getContext().getResources().getDimension(R.dimen.card_internal_padding));
                            viewHolder.attachmentsListView.setLayoutParams(params);
                        }
                    }
                    break;
                // A status with an organizations key covers several organizations. Its see-more
                // text then uses the plural organization label in lower case, matching
                // openItemDetail, which opens the directory for it. The colour bar is chosen from
                // the status name.
                case ORG_STATUS:
                    String statusName = detail.optString("statusName", "");
                    boolean multiple = detail.has("organizations");
                    int seeMoreRes = multiple ? R.string.Click_to_see_org_list : R.string.Click_to_see_org;
                    viewHolder.titleTextView.setText(statusName);
                    viewHolder.bodyTextView.setText(detail.optString("statusDescription", ""));
                    viewHolder.statusColorView.setBackgroundColor(Organization.colorForStatus(statusName));
                    viewHolder.seeMoreTextView.setText(getString(seeMoreRes, PLUtil.getOrgLabel(multiple).toLowerCase()));
                    break;
            }
        }

        /**
         * Sets the image view to the current view width and scales the requested height down in
         * proportion when the image is wider than that, never up. With the view not yet measured,
         * 640 is used: a 1280-wide, 720-high image gives a ratio of 0.5 and a request of 640 by
         * 360, while a 400 by 300 image keeps its size for the request, though the view's width is
         * still set to 640.
         */
        private void loadImage(final String url, final StreamViewHolder viewHolder, Integer height, Integer width) {
            viewHolder.imageView.setVisibility(View.VISIBLE);

            Integer newHeight = height;
            Integer newWidth = width;
            Integer screenWidth = viewHolder.imageView.getWidth();
            if(screenWidth == 0) {
                screenWidth = 640;      // Reasonable default in case the view width hasn't been calculated yet.
            }
            float ratio = (float)screenWidth / width;
            if(ratio < 1) {
                newWidth = screenWidth;
                newHeight = (int)Math.ceil(height * ratio);
            }

            ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
            if (params != null) {
                params.width = screenWidth;
                params.height = newHeight;
                viewHolder.imageView.setLayoutParams(params);
            }

            // A cached bitmap is shown at once. Otherwise the image is hidden behind the progress
            // bar until loadBitmap delivers, and the result is shown only if the holder still
            // points at the same item.
            final StreamItem originalItem = viewHolder.item;
            Bitmap image = getCachedBitmap(url);
            if(image != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.imageView.setImageBitmap(image);
            } else {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                PLUtil.loadBitmap(url, newWidth, newHeight, new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        setCachedBitmap(url, bitmap);
                        if(viewHolder.item == originalItem) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        /**
         * Hides the label and the value together when the text is empty, and does nothing when
         * either view is null, as it is in holders filled for types other than calendar events.
         */
        private void updateField(TextView label, TextView field, String text) {
            if (label == null || field == null) {
                return;
            }
            if (text.length() == 0) {
                label.setVisibility(View.GONE);
                field.setVisibility(View.GONE);
            } else {
                field.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                field.setText(text);
            }
        }

        /**
         * Runs once per inflated row. Views common to every card are found first, then the type's
         * own views. Afterwards every view in clickableViews gets the row view as its tag and the
         * adapter as its click listener, which onClick relies on to reach the holder.
         */
        private void fillViewHolder(StreamItem.Type type, StreamViewHolder viewHolder, View view) {
            viewHolder.cardHeader = view.findViewById(R.id.card_header);
            viewHolder.thumbnailImageView = (ImageView)view.findViewById(R.id.card_image);
            viewHolder.sourceImageView = (ImageView)view.findViewById(R.id.card_type_image);
            viewHolder.cardTitleTextView = (TextView)view.findViewById(R.id.card_title);
            viewHolder.cardSubtitleTextView = (TextView)view.findViewById(R.id.card_subtitle);

            switch(type) {
                // FEED_ENTRY has no break and falls through, so a feed row gets the play overlay
                // plus every field the media case sets.
                case FEED_ENTRY:
                    viewHolder.playVideoImage = (ImageView)view.findViewById(R.id.stream_play_video);
                case MEDIA_ENTRY:
                    viewHolder.titleTextView = (TextView)view.findViewById(R.id.stream_post_title);
                    viewHolder.bodyTextView = (TextView)view.findViewById(R.id.stream_post_text);
                    viewHolder.imageView = (ImageView)view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton)view.findViewById(R.id.social_share_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case ACADEMIC_ALERT:
                    viewHolder.titleTextView = (TextView)view.findViewById(R.id.stream_alert_title);
                    viewHolder.subtitleTextView = (TextView)view.findViewById(R.id.stream_alert_subtitle);
                    viewHolder.bodyTextView = (TextView)view.findViewById(R.id.stream_alert_body);
                    viewHolder.actionButton = (ImageButton)view.findViewById(R.id.stream_alert_action_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case CALENDAR_EVENT:
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    viewHolder.titleTextView = (TextView)view.findViewById(R.id.stream_calendar_event_name);
                    viewHolder.subtitleTextView = (TextView)view.findViewById(R.id.stream_calendar_large_date);
                    viewHolder.actionButton = (ImageButton)view.findViewById(R.id.stream_calendar_add_button);
                    viewHolder.dateLabelTextView = (TextView)view.findViewById(R.id.stream_calendar_date_field);
                    viewHolder.dateTextView = (TextView)view.findViewById(R.id.stream_calendar_date);
                    viewHolder.timeLabelTextView = (TextView)view.findViewById(R.id.stream_calendar_time_field);
                    viewHolder.timeTextView = (TextView)view.findViewById(R.id.stream_calendar_time);
                    viewHolder.locationLabelTextView = (TextView)view.findViewById(R.id.stream_calendar_location_field);
                    viewHolder.locationTextView = (TextView)view.findViewById(R.id.stream_calendar_location);
                    viewHolder.detailsLabelTextView = (TextView)view.findViewById(R.id.stream_calendar_details_field);
                    viewHolder.detailsTextView = (TextView)view.findViewById(R.id.stream_calendar_details);
                    viewHolder.upcomingTextView= (TextView)view.findViewById(R.id.card_header_upcoming_label);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    break;
                case INBOX_MESSAGE:
                    viewHolder.titleTextView = (TextView)view.findViewById(R.id.stream_message_subject);
                    viewHolder.subtitleTextView = (TextView)view.findViewById(R.id.stream_message_sender);
                    viewHolder.bodyTextView = (TextView)view.findViewById(R.id.stream_message_body);
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    viewHolder.audioLabel = (TextView)view.findViewById(R.id.message_audio_label);
                    viewHolder.attachmentsListView = (ListView)view.findViewById(R.id.stream_message_attachments);
                    // Each message row gets its own attachments adapter, which is also the list's
                    // item click listener; updateView hands it the row's item on every bind.
                    viewHolder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    viewHolder.attachmentsListView.setAdapter(viewHolder.attachmentsAdapter);
                    viewHolder.attachmentsListView.setOnItemClickListener(viewHolder.attachmentsAdapter);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.audioRow);
                    break;
                case ORG_STATUS:
                    viewHolder.titleTextView = (TextView)view.findViewById(R.id.stream_org_status_name);
                    viewHolder.bodyTextView = (TextView)view.findViewById(R.id.stream_org_status_description);
                    viewHolder.statusColorView = view.findViewById(R.id.stream_org_status_color);
                    viewHolder.seeMoreTextView = (TextView)view.findViewById(R.id.stream_org_status_more);
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView);
                    break;
            }

            // The card header opens the detail screen for every type except media entries, whose
            // header is not made clickable.
            if (type != StreamItem.Type.MEDIA_ENTRY) {
                viewHolder.clickableViews.add(viewHolder.cardHeader);
            }
            if(viewHolder.actionButton != null) {
                viewHolder.clickableViews.add(viewHolder.actionButton);
            }
            if(viewHolder.imageView != null) {
                viewHolder.clickableViews.add(viewHolder.imageView);
            }
            if (viewHolder.playVideoImage != null) {
                viewHolder.clickableViews.add(viewHolder.playVideoImage);
            }

            for(View clickableView : viewHolder.clickableViews) {
                clickableView.setTag(view);
                clickableView.setOnClickListener(this);
            }
        }
    }

    /**
     * Static class with an explicit reference to the activity, whose db and methods it uses.
     * doInBackground merges cached and server items, and onPreExecute and onPostExecute drive the
     * activity's loading state on the UI thread.
     */
    private static class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {
        private CommunityStream context;
        /**
         * Raw server response, written in doInBackground and read in onPostExecute, which
         * AsyncTask guarantees can see fields set in the background. It stays null when the
         * request returns nothing.
         */
        private JSONObject stream;

        public LoadStreamTask(CommunityStream context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            context.setLoading(true);
        }

        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            // Timers are reset so that the durations logged at the end cover this load only.
            net.dorrilin.common.PLUtil.clearTiming("stream");
            net.dorrilin.common.PLUtil.clearTiming("cache");
            net.dorrilin.common.PLUtil.clearTiming("cachedMessages");

            // Items by id, used to keep a cached item out of the list when the server already
            // returned an item with the same id.
            Map<String, StreamItem> itemMap = new HashMap<String, StreamItem>();
            List<StreamItem> items = new ArrayList<StreamItem>();
            // Ids of the statuses in this response; cached statuses not among them are deleted
            // from storage.
            List<String> validStatusIDs = new ArrayList<String>();
            List<Integer> invalidMessageIDs = new ArrayList<Integer>();
            List<Integer> ignoredMediaSourceIDs = new ArrayList<Integer>();

            net.dorrilin.common.PLUtil.startTiming("cache");
            // Cached items that match the current selections, used both to tell the server what is
            // already stored and to fill in whatever the response leaves out.
            List<StreamItem> cache = getCachedItems();
            net.dorrilin.common.PLUtil.stopTiming("cache");
            if(cache.size() > 0) {
                publishProgress(cache);
            }

            net.dorrilin.common.Api.Parameters parameters = new net.dorrilin.common.Api.Parameters();
            // Groups the cached keys by item group for the request, for example
            // {"messages":[12,15],"status":["x"]}. A key for which getKeyAsInteger gives a
            // non-zero number is sent as that number; when it gives 0, the key string is sent
            // instead.
            JSONObject cachedItems = new JSONObject();
            try {
                for (StreamItem item : cache) {
                    String group = item.getGroup();
                    if(!cachedItems.has(group)) {
                        cachedItems.putOpt(group, new JSONArray());
                    }
                    JSONArray keys = cachedItems.optJSONArray(group);
                    Integer intKey = item.getKeyAsInteger(0);
                    if(intKey == 0) {
                        keys.put(item.getKey());
                    } else {
                        keys.put(intKey);
                    }
                }
                parameters.add("cachedItems", cachedItems.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the request goes out without cachedItems.
                PLLog.error(context, "Error creating cached items json object", e);
            }

            net.dorrilin.common.PLUtil.startTiming("stream");
            // When the response is null, none of the server-side filtering or deletion below runs,
            // and the list is built from the cache alone, minus cached statuses.
            stream = Api.StreamGet(parameters);
            net.dorrilin.common.PLUtil.stopTiming("stream");
            if(stream != null) {
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.STREAM);

                // Replaced here by the server's list and then extended with messages deleted
                // locally, so both kinds are filtered from the list and deleted from storage.
                invalidMessageIDs = net.dorrilin.common.PLUtil.integerListFromJSONArray(stream.optJSONArray("invalidMessageIDs"));
                List<Integer> invalidFeedEntryIDs = net.dorrilin.common.PLUtil.integerListFromJSONArray(stream.optJSONArray("invalidFeedEntryIDs"));
                // Maps keys to arrays of media source ids; the keys themselves are not used, and
                // all ids are gathered into one list.
                JSONObject ignoredMediaFeedsObj = stream.optJSONObject("ignoredMediaFeeds");
                if(ignoredMediaFeedsObj != null) {
                    Iterator<String> it = ignoredMediaFeedsObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONArray ids = ignoredMediaFeedsObj.optJSONArray(key);
                        if(ids != null) {
                            for (int i = 0; i < ids.length(); i++) {
                                ignoredMediaSourceIDs.add(ids.optInt(i));
                            }
                        }
                    }
                }

                // Locally deleted inbox messages count as invalid too; the cursor is closed once
                // it has been read.
                Cursor c = Data.selectFromDB("SELECT _id FROM InboxMessage WHERE deleted = 1", context.db);
                while(c.moveToNext()) {
                    invalidMessageIDs.add(c.getInt(0));
                }
                c.close();

                // Each status is tagged with group status before parsing and added with no
                // invalid-id check, unless tagging throws, in which case it is skipped.
                JSONArray statusArr = stream.optJSONArray("status");
                if(statusArr != null) {
                    for(int i = 0; i < statusArr.length(); i++) {
                        JSONObject orderDict = statusArr.optJSONObject(i);
                        try {
                            orderDict.put("group", "status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        StreamItem item = StreamItem.fromJson(orderDict, stream);
                        items.add(item);
                        itemMap.put(item.getId(), item);
                        validStatusIDs.add(item.getId());
                    }
                }

                // Null entries in the order array are skipped; the rest are parsed and then
                // filtered by type and invalid ids.
                JSONArray orderArr = stream.optJSONArray("order");
                if(orderArr != null) {
                    for(int i = 0; i < orderArr.length(); i++) {
                        JSONObject orderDict = orderArr.optJSONObject(i);
                        if(orderDict != null) {
                            StreamItem item = StreamItem.fromJson(orderDict, stream);
                            StreamItem.Type type = item.getType();
                            // An order entry is kept unless its group is unknown, or it is an inbox
                            // message whose key is in invalidMessageIDs, or a feed entry whose key
                            // is in invalidFeedEntryIDs.
                            if(type != null && (type != StreamItem.Type.INBOX_MESSAGE || !invalidMessageIDs.contains(item.getKeyAsInteger(0))) && (type != StreamItem.Type.FEED_ENTRY || !invalidFeedEntryIDs.contains(item.getKeyAsInteger(0)))) {
                                items.add(item);
                                itemMap.put(item.getId(), item);
                            }
                        }
                    }
                }

                // The DAO stays null if it cannot be fetched, and is passed to the delete helpers
                // either way.
                Dao<StreamItem, String> dao = null;
                try {
                    dao = context.db.getStreamItems();
                } catch (SQLException e) {
                    PLLog.error(context, "Error getting StreamItem dao", e);
                }
                // Removes from storage the statuses missing from the response, the invalid
                // messages and feed entries, and media entries from ignored sources.
                StreamItem.deleteStatusesNotInList(validStatusIDs, dao);
                StreamItem.deleteMessages(invalidMessageIDs, dao);
                StreamItem.deleteFeedEntries(invalidFeedEntryIDs, dao);
                StreamItem.deleteMediaEntriesWithSources(ignoredMediaSourceIDs, dao);
            }

            // Cached items are merged after the server's items. Statuses are never taken from the
            // cache, and ids the server already returned are skipped, as are invalid messages and
            // media entries from ignored sources. A cached message whose key 7 is in
            // invalidMessageIDs is left out of the list.
            for (StreamItem item : cache) {
                if(item.getType() != StreamItem.Type.ORG_STATUS
                        && !itemMap.containsKey(item.getId())
                        && !(item.getType() == StreamItem.Type.INBOX_MESSAGE && invalidMessageIDs.contains(item.getKeyAsInteger(0)))
                        && !(item.getType() == StreamItem.Type.MEDIA_ENTRY && ignoredMediaSourceIDs.contains(item.getMediaSourceID()))) {
                    items.add(item);
                    itemMap.put(item.getId(), item);
                }
            }

            // The final order is StreamItem's natural ordering, applied to server and cached items
            // together.
            Collections.sort(items);
            PLLog.debug(context, "stream duration: " + net.dorrilin.common.PLUtil.getTiming("stream"));
            PLLog.debug(context, "cache duration: " + net.dorrilin.common.PLUtil.getTiming("cache"));
            return items;
       }

        /**
         * Runs on the UI thread and is skipped for a cancelled task, so a superseded load leaves
         * the list and the loading state alone.
         */
        @Override
        protected void onPostExecute(List<StreamItem> items) {
            context.setStreamItems(items, stream);
            context.setLoading(false);
        }

        private List<StreamItem> getCachedMessages() {
            List<StreamItem> messages = new ArrayList<StreamItem>();

            try {
                messages.addAll(context.db.getStreamItems().queryForEq("group", "messages"));
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            return messages;
        }

        /**
         * Loads the cached items that match what the user follows: selected feeds, calendars and
         * media sources, public messages from inbox organizations, private messages and alerts
         * only when logged in, and every cached status.
         */
        private List<StreamItem> getCachedItems() {
            List<StreamItem> cache = new ArrayList<StreamItem>();

            // Feed ids of the news, sports and superintendent mashes are merged into one list for
            // the feedID clause.
            List<Integer> feedIDs = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SUPER));

            List<Integer> calendarIDs = PLUtil.getSelectedCalendarIDs(false);
            List<Integer> mediaSourceIDs = PLUtil.getSelectedMediaSources();
            List<Integer> inboxOrgIDs = PLUtil.getInboxOrganizationIDs();

            boolean includePrivate = PLUtil.isLoggedIn();
            // A raw clause that is always true or always false switches the private branches on or
            // off inside the single query.
            String trueIfPrivate = includePrivate ? "1 = 1": "1 = 2";

            try {
                Dao<StreamItem, String> dao = context.db.getStreamItems();
                QueryBuilder<StreamItem, String> queryBuilder = dao.queryBuilder();
                Where<StreamItem, String> w = queryBuilder.where();
                w.or(
                    w.in("feedID", feedIDs),
                    w.in("calendarID", calendarIDs),
                    w.in("mediaSourceID", mediaSourceIDs),
                    w.and(
                        w.eq("group", "messages"),
                        w.eq("private", false),
                        w.in("organizationID", inboxOrgIDs)
                    ),
                    w.and(
                        w.raw(trueIfPrivate),
                        w.eq("private", true),
                        w.eq("group", "messages")
                    ),
                    w.and(
                        w.raw(trueIfPrivate),
                        w.eq("group", "alerts")
                    ),
                    w.eq("group", "status")
                );
                PreparedQuery<StreamItem> query = queryBuilder.prepare();
                PLLog.debug(context, "Cached Stream Items Query: " + query.getStatement());
                cache.addAll(dao.query(query));
            } catch(SQLException ex) {
                ex.printStackTrace();
            }

            return cache;
        }
    }

    /**
     * One per inflated row. Fields stay null when the row's layout type does not have that view;
     * item changes on every bind and is what the async image callbacks compare against.
     */
    private static class StreamViewHolder {
        public View cardHeader;
        public View detailView;
        public ImageView thumbnailImageView;
        public ImageView sourceImageView;
        public TextView cardTitleTextView;
        public TextView cardSubtitleTextView;
        public TextView upcomingTextView;
        public TextView titleTextView;
        public TextView bodyTextView;
        public TextView subtitleTextView;
        public StreamItem item;
        /**
         * Views whose taps go to the adapter's onClick, filled in fillViewHolder.
         */
        public List<View> clickableViews;
        public ImageView imageView;
        public ImageView playVideoImage;
        public ProgressBar progressBar;
        /**
         * Set in fillViewHolder and looked up again in updateView for media and calendar rows.
         */
        public ImageButton actionButton;
        public ListView attachmentsListView;
        public MessageAttachmentsListAdapter attachmentsAdapter;
        public View audioRow;
        public TextView audioLabel;
        public TextView dateTextView;
        public TextView dateLabelTextView;
        public TextView timeTextView;
        public TextView timeLabelTextView;
        public TextView locationTextView;
        public TextView locationLabelTextView;
        public TextView detailsTextView;
        public TextView detailsLabelTextView;
        public View statusColorView;
        public TextView seeMoreTextView;

        public StreamViewHolder() {
            clickableViews = new ArrayList<View>();
        }
    }

    /**
     * Lists the attachments of one inbox message inside its row and starts a download when one is
     * tapped; setItem rebinds it to the row's current message.
     */
    private class MessageAttachmentsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private JSONArray attachments;
        private StreamItem item;

        /**
         * attachments is null when the detail has none, which getCount treats as zero rows.
         */
        public void setItem(StreamItem item) {
            this.item = item;
            this.attachments = this.item.getDetail().optJSONArray("attachments");
            notifyDataSetChanged();
        }

        /**
         * Classifies by contentType: a value starting with image is IMAGE, exactly application/pdf
         * is PDF, and anything else or a missing attachment is OTHER, so image/png gives IMAGE and
         * application/zip gives OTHER.
         */
        public AttachmentType getAttachmentType(int position) {
            AttachmentType type;
            JSONObject attachment = (JSONObject) getItem(position);
            if (attachment != null) {
                String contentType = attachment.optString("contentType", "");
                if (contentType.startsWith("image")) {
                    type = AttachmentType.IMAGE;
                } else if (contentType.equals("application/pdf")) {
                    type = AttachmentType.PDF;
                } else {
                    type = AttachmentType.OTHER;
                }
            } else {
                type = AttachmentType.OTHER;
            }
            return type;
        }

        @Override
        public int getCount() {
            return attachments == null ? 0 : attachments.length();
        }

        @Override
        public long getItemId(int position) {
            // The attachment's id field, 0 when absent.
            return ((JSONObject)getItem(position)).optLong("id");
        }

        @Override
        public Object getItem(int position) {
            return attachments.optJSONObject(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Fills a two-line row with a type label, a human-readable file size from Formatter and an
         * icon; image attachments load a square thumbnail one row height on each side.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttachmentViewHolder viewHolder = null;
            JSONObject attachment = (JSONObject)getItem(position);

            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.two_line_image_row, parent, false);
                if(convertView != null) {
                    viewHolder = new AttachmentViewHolder();
                    viewHolder.image = (ImageView)convertView.findViewById(R.id.image);
                    viewHolder.mainLabel = (TextView)convertView.findViewById(android.R.id.text1);
                    viewHolder.secondaryLabel = (TextView)convertView.findViewById(android.R.id.text2);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (AttachmentViewHolder)convertView.getTag();
            }

            if(viewHolder != null) {
                viewHolder.secondaryLabel.setText(Formatter.formatFileSize(CommunityStream.this, attachment.optLong("size", 0)));
                final AttachmentViewHolder holder = viewHolder;
                String url = attachment.optString("url", "");
                String contentType = attachment.optString("contentType", "");
                AttachmentType type = getAttachmentType(position);
                switch(type) {
                    case IMAGE:
                        viewHolder.mainLabel.setText(getString(R.string.Image));
                        // Cleared first so a reused row does not keep the previous attachment's
                        // image while the new one loads.
                        viewHolder.image.setImageBitmap(null);
                        int imgSize = (int)PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);
                        PLUtil.loadBitmap(url, imgSize, imgSize, new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                            @Override
                            public void bitmapLoaded(String url, Bitmap bitmap) {
                                holder.image.setImageBitmap(bitmap);
                            }
                        });
                        break;
                    case PDF:
                        viewHolder.mainLabel.setText(getString(R.string.PDF_Document));
                        viewHolder.image.setImageResource(R.drawable.ic_pdf);
                        break;
                    default:
                        viewHolder.mainLabel.setText(getString(R.string.Attachment));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_attachment_light);
                        break;
                }
            }

            return convertView;
        }

        /**
         * Records how the file should be opened before starting the download;
         * onDownloadUrlComplete reads downloadingPDF and downloadContentType when the file
         * arrives.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject attachment = (JSONObject)getItem(position);
            String url = attachment.optString("url", "");
            String contentType = attachment.optString("contentType", "");
            AttachmentType type = getAttachmentType(position);
            switch(type) {
                case PDF:
                    downloadingPDF = true;
                    downloadUrl(url, true);
                    break;
                default:
                    downloadingPDF = false;
                    downloadContentType = contentType;
                    downloadUrl(url, true);
                    break;
            }
        }
    }

    /**
     * Views of one attachment row, stored as that row's tag.
     */
    private static class AttachmentViewHolder {
        public ImageView image;
        public TextView mainLabel;
        public TextView secondaryLabel;
    }

    private enum AttachmentType {
        PDF,
        IMAGE,
        ZIP,
        OFFICE,
        OTHER
    }
}
