/*
 * Shows a combined list of alert categories and inbox messages, lets the user open, mark read and
 * bulk-delete them, and keeps the list in step with the server. LoadInboxTask calls getInboxRows
 * off the UI thread. That method may fetch alert counts, calls updateInbox to sync the
 * InboxMessage table, and builds one flat list of ContentValues rows tagged by key_type;
 * onPostExecute wraps the list in InboxArrayAdapter. While binding message rows, the adapter
 * submits GetMessage jobs that fill in missing bodies in both the row and the database. The
 * editing flag and the toBeDeleted set are shared by the menu handler, the click handler and the
 * adapter.
 */
package com.belririx.pt;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends PLListActivity {
    /**
     * Row kinds stored under key_type in every row; getItemViewType returns them directly, so each
     * must stay between 0 and TYPE_COUNT minus 1 for view recycling to work.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_ALERT = 2;
    private static final int TYPE_MESSAGE = 3;
    private static final int TYPE_COUNT = 4; // The number of different types we have
    /**
     * Request codes for the alert list and the message pager; onActivityResult handles both the
     * same way.
     */
    private static final int REQUEST_ALERT_DETAIL = 11;
    private static final int REQUEST_INBOX_DETAIL = 10;
    private InboxArrayAdapter mInboxAdapter;
    private LoadInboxTask mLoadInboxTask;
    /**
     * Same list object the adapter wraps, so onListItemClick can index it by list position.
     */
    private List<ContentValues> mRows; // Items we will load into the ArrayAdapter
    private MenuItem mRefreshMenuItem;
    private MenuItem mEditMenuItem;
    private ViewSwitcher mViewSwitcher;
    /**
     * Runs GetMessage jobs, up to five body downloads at a time.
     */
    private ExecutorService mMessageLoader = Executors.newFixedThreadPool(5);
    /**
     * When true, alert and message rows show checkboxes and clicks toggle selection instead of
     * opening details.
     */
    private boolean editing = false;
    /**
     * Rows ticked for deletion in edit mode; emptied by cancelEditing.
     */
    private Set<ContentValues> toBeDeleted = new HashSet<ContentValues>();
    /**
     * Message ids whose body download has already been submitted, so rebinding a row does not
     * queue the same fetch again.
     */
    private Set<Integer> mInboxLoadingSet = new HashSet<Integer>();
    private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    /**
     * Static, so it tracks whether any Inbox instance is between onResume and onPause.
     */
    static boolean isOnScreen = false; //true when inbox is on the foreground

    @Override
    protected String getAnalyticsViewTitle() {
        return "Notifications";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getListView().setDrawSelectorOnTop(true);
        setEmptyText(getString(R.string.no_messages));

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

        // The first load starts right away; the switcher keeps its other child on screen until
        // onPostExecute shows the list.
        mLoadInboxTask = new LoadInboxTask();
        mLoadInboxTask.execute();

        // Any component can trigger a full reload by sending this local broadcast; the
        // connectivity receiver only toggles menu items.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadInboxBroadcastReceiver, new IntentFilter("BROADCAST_INBOX_CHANGED"));
        registerReceiver(connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Opening the inbox dismisses every notification this app has posted.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll(); // clear the notifications
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling a load still in progress means AsyncTask skips onPostExecute, so it does not
        // touch a destroyed activity.
        if (mLoadInboxTask != null) {
            mLoadInboxTask.cancel(true);
        }

        // Both receivers were registered in onCreate and must be unregistered here so they are not
        // leaked.
        LocalBroadcastManager.getInstance(this).unregisterReceiver((reloadInboxBroadcastReceiver));
        unregisterReceiver(connectionUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        // Edit and refresh need the server, so they are only created when the network is up;
        // ConnectionUpdateReceiver later shows or hides them as connectivity changes.
        if (PLUtil.isNetworkOn()) {
            mEditMenuItem = menu.add(Menu.NONE, R.id.ab_edit, Menu.NONE, R.string.Edit).setIcon(R.drawable.ic_menu_edit);
            mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Hide the edit item until there are rows to edit
            mEditMenuItem.setVisible(mInboxAdapter != null && mInboxAdapter.getCount() != 0);
        }

        // Picks the settings screen: alert settings for users allowed to configure alerts,
        // otherwise the source picker when public info is on; with neither, no settings item is
        // added.
        Intent i = null;
        if (PLUtil.isLoggedIn() && PLUtil.getSetting("can_configure_alerts", false)) {
            // If the user is logged on and has access to their notification settings, show them
            i = new Intent(this, Settings.class);
            i.putExtra("fromInbox", true);
        } else if (PLUtil.isPublicInfoEnabled()) {
            // Otherwise, show them the source selection screen if we are set to show public info
            i = new Intent(this, SourceSelection.class);
            i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS));
        }

        if (i != null) {
            i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
            menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The edit item is a toggle. The first press enters edit mode and switches to a delete
        // icon. The second press asks to confirm deleting the ticked rows, or just leaves edit
        // mode when nothing is ticked.
        switch (item.getItemId()) {
            case R.id.ab_edit:
                if (editing) {
                    if (toBeDeleted.size() > 0) {
                        PLUtil.getAlertDialogBuilder(this).setTitle(R.string.are_you_sure)
                                .setMessage(toBeDeleted.size() == 1 ?
                                        R.string.delete_notification_confirmation_message : R.string.delete_notifications_confirmation_message)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Message ids are gathered so the local rows can be
                                        // flagged deleted in one update after the loop.
                                        HashSet<Integer> idsToDelete = new HashSet<Integer>();
                                        for (final ContentValues contentValues : toBeDeleted) {
                                            final String alertType = contentValues.getAsString("alertType");
                                            // A row with alertType is an alert category; deleting
                                            // it removes the type on the server and its stream
                                            // items in the background.
                                            if (alertType != null) {
                                                PLUtil.Load(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PLUtil.analyticsTrackEvent(Inbox.this, "Delete alert type", alertType);
                                                        Api.AlertTypeDelete(alertType);
                                                        StreamItem.deleteItemsForAlertType(alertType, null);
                                                    }
                                                });
                                            } else {
                                                final Integer messageID = contentValues.getAsInteger("_id");
                                                if (messageID != null) {
                                                    idsToDelete.add(messageID);
                                                    Integer anonymous = contentValues.getAsInteger("anonymous");
                                                    // Only messages with anonymous equal to 0 are
                                                    // deleted on the server; anonymous ones, and rows
                                                    // lacking that column, are only hidden locally.
                                                    if (anonymous != null && anonymous == 0) {
                                                        PLUtil.Load(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                PLUtil.analyticsTrackEvent(Inbox.this, "Delete message");
                                                                Api.InboxMessageDelete(messageID);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            // Every selected row leaves the adapter at once,
                                            // whatever the background calls later do.
                                            mInboxAdapter.remove(contentValues);
                                        }
                                        // Setting deleted to 1 keeps these rows out of
                                        // getInboxQuery, which selects only deleted = 0.
                                        if (idsToDelete.size() != 0) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("deleted", 1);
                                            Data.updateInDB("InboxMessage", cv, "_id IN (" + PLUtil.join(idsToDelete) + ")", db);
                                        }
                                        // Clears the selection and restores the edit icon once the
                                        // dialog is answered.
                                        cancelEditing();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelEditing();
                            }
                        }).create().show();
                    } else {
                        cancelEditing();
                    }
                } else {
                    // Entering edit mode; the redraw makes getView show a checkbox on every alert
                    // and message row.
                    item.setIcon(R.drawable.ic_menu_delete);
                    editing = true;
                    mInboxAdapter.notifyDataSetChanged();
                }
                return true;
            case R.id.ab_refresh:
                reloadInbox();
                return true;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the two detail screens are handled, and only when they return data.
        if ((requestCode == REQUEST_INBOX_DETAIL || requestCode == REQUEST_ALERT_DETAIL) && data != null) {
            if (mInboxAdapter == null) {
                // The inbox has not been loaded yet
                reloadInbox();
            } else {
                // The detail screens report positions counted among inbox messages only, and the
                // offset converts them to adapter positions. For example, with an Alerts header,
                // two alerts and an Inbox header, messages start at 4, so read index 2 maps to
                // adapter row 6.
                int offset = getInboxOffset();
                //mark all messages that were viewed as read
                List<Integer> readIndices = PLUtil.typeSafeCast((List) data.getSerializableExtra("readIndices"), Integer.class, net.dorrilin.common.PLUtil.TypeCheck.ALL);
                if (readIndices != null) {
                    for (Integer index : readIndices) {
                        // Marks the row object itself, so the adapter draws it in the read style
                        // without reloading from the database.
                        ContentValues cv = mInboxAdapter.getItem(index + offset);
                        cv.put("read", 1);
                    }
                    mInboxAdapter.notifyDataSetChanged();
                }
                //delete any message that was deleted in the messageview
                int deletedRow = data.getIntExtra("deletedIndex", -1);
                // -1 is the default when the screen reported no deletion.
                if (deletedRow != -1) {
                    mInboxAdapter.remove(mInboxAdapter.getItem(deletedRow + offset));
                    mInboxAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header and empty rows are disabled by the adapter, so clicks arrive only for alert and
        // message rows, both of which carry a Tag.
        ContentValues cv = mRows.get(position);
        if (!editing) {
            if (cv.getAsString("alertType") != null) {
                Intent i = new Intent(this, AlertList.class);
                i.putExtra("alertType", cv.getAsString("alertType"));
                startActivityForResult(i, REQUEST_ALERT_DETAIL);
                // Resets the badge locally so the row shows no unread count the next time it is
                // drawn.
                cv.put("unviewedCount", 0);
            } else {
                Intent i = new Intent(this, MessageViewPager.class);
                i.putExtra("id", cv.getAsInteger("_id"));
                startActivityForResult(i, REQUEST_INBOX_DETAIL);
            }
        } else {
            // In edit mode a click toggles the row's checkbox and its membership in toBeDeleted
            // together; getView later redraws the checkbox from the set.
            Tag t = (Tag) v.getTag();
            if (t.selected.isChecked()) {
                t.selected.setChecked(false);
                toBeDeleted.remove(cv);
            } else {
                t.selected.setChecked(true);
                toBeDeleted.add(cv);
            }
        }
    }

    public void cancelEditing() {
        // Does nothing when not editing, so either dialog button can call it.
        if (editing) {
            toBeDeleted.clear();
            mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
            editing = false;
            mInboxAdapter.notifyDataSetChanged();
        }
    }

    public void reloadInbox() {
        // A reload requested while one is still running is ignored rather than queued.
        if (mLoadInboxTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            // An AsyncTask instance runs only once, so each reload creates a new task.
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        }
    }

    /**
     * Builds the SQL for visible messages, newest first. A logged-out user sees only anonymous
     * messages: SELECT * FROM InboxMessage WHERE deleted = 0 AND anonymous = 1 ORDER BY date DESC.
     */
    public static String getInboxQuery() {
        String query = "SELECT * FROM InboxMessage WHERE deleted = 0";
        if (!PLUtil.isLoggedIn()) {
            query += " AND anonymous = 1";
        }
        query += " ORDER BY date DESC";
        return query;
    }

    /**
     * View holder cached on each recycled row: subject, regarding, preview and date are filled for
     * message rows, alertType and detail for alert rows, and selected for both.
     */
    private class Tag {
        TextView subject;
        TextView regarding;
        TextView preview;
        TextView date;
        CheckBox selected;
        TextView detail;
        TextView alertType;
    }

    /**
     * Builds the rows on a background thread and swaps in a new adapter on the UI thread.
     */
    private class LoadInboxTask extends AsyncTask<Void, Void, List<ContentValues>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ContentValues> doInBackground(Void... ignored) {
            return getInboxRows();
        }

        @Override
        protected void onPostExecute(List<ContentValues> rows) {
            mRows = rows;
            // A new adapter is made on every load, replacing any previous adapter and its rows.
            mInboxAdapter = new InboxArrayAdapter(mRows);
            setListAdapter(mInboxAdapter);
            mViewSwitcher.setDisplayedChild(Constants.LIST_CONTENT);
            if (mRefreshMenuItem != null) mRefreshMenuItem.setActionView(null);
            if (mEditMenuItem != null) {
                // rows.size counts headers and notice rows as well as messages.
                mEditMenuItem.setVisible(rows.size() != 0);
            }
        }
    }

    /**
     * Runs off the UI thread and may make network calls. Rows come in this order: an optional
     * Alerts header with alert rows or a notice, an Inbox header when alerts were shown, a notice
     * if the message sync failed, then the stored messages. Without alert access both headers are
     * left out, so a failed sync gives the failure notice followed directly by the messages.
     */
    public List<ContentValues> getInboxRows() {
        List<ContentValues> items = new ArrayList<ContentValues>();
        if (PLUtil.isLoggedIn() && PLUtil.getSetting("can_configure_alerts", false)) {
            // Show Alerts above the inbox if the logged in user has access to alerts
            ContentValues cv;
            cv = new ContentValues();
            cv.put("key_type", TYPE_HEADER);
            cv.put("key_title", getString(R.string.alerts));
            items.add(cv);
            // Alert rows are only fetched when the count resource is stale; otherwise only the
            // header is present, and the check below adds the no-alerts row.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
                try {
                    JSONObject o = Api.AlertsCountGet();
                    if (o != null) {
                        JSONArray alerts = o.getJSONArray("alertDetail");
                        for (int i = 0; i < alerts.length(); ++i) {
                            JSONObject alert = alerts.getJSONObject(i);
                            cv = new ContentValues();
                            cv.put("key_type", TYPE_ALERT);
                            cv.put("alertType", alert.getString("alertType"));
                            cv.put("description", alert.getString("description"));
                            cv.put("unviewedCount", alert.getString("unviewedCount"));
                            items.add(cv);
                        }
                    } else {
                        // Reuses the catch below, so a missing response and bad JSON both produce
                        // the same notice row.
                        throw new JSONException("Alerts JSONArray was null.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cv = new ContentValues();
                    cv.put("key_type", TYPE_EMPTY);
                    cv.put("key_title", getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.academic_alerts)));
                    items.add(cv);
                }
            }
            // A size of 1 means only the Alerts header was added: either no fetch happened or the
            // server listed no alerts. A failed fetch has already added its notice, which makes
            // the size 2.
            if (items.size() == 1) {
                cv = new ContentValues();
                cv.put("key_type", TYPE_EMPTY);
                cv.put("key_title", getString(R.string.no_alerts));
                items.add(cv);
            }
        }

        // The sync runs before the query so the cursor includes any new server messages.
        boolean updated = updateInbox();
        Cursor c = Data.selectFromDB(getInboxQuery(), db);

        // The Inbox header is only needed to separate messages from alerts, so it appears only
        // when an Alerts section was built.
        if (items.size() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("key_type", TYPE_HEADER);
            cv.put("key_title", getString(R.string.inbox));
            items.add(cv);

            if (c.getCount() == 0) {
                cv = new ContentValues();
                cv.put("key_type", TYPE_EMPTY);
                cv.put("key_title", getString(R.string.no_messages));
                items.add(cv);
            }
        }

        // The failure notice goes above the stored messages, which are still listed.
        if (!updated) {
            ContentValues cv = new ContentValues();
            cv.put("key_type", TYPE_EMPTY);
            cv.put("key_title", getString(R.string.unable_to_retrieve, getString(R.string.new_messages)));
            items.add(cv);

        }

        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            // Each message row keeps every InboxMessage column, such as _id, subject, read and
            // plainText, plus its key_type.
            cv.put("key_type", TYPE_MESSAGE);
            items.add(cv);
        }
        c.close();

        return items;
    }

    /**
     * Returns false only when a stale inbox could not be fetched; when the inbox is not stale it
     * makes no call and returns true. Inside one transaction the local table is made to mirror the
     * server's list.
     */
    public boolean updateInbox() {
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
            JSONArray messages = Api.InboxMessagesGet();
            if (messages == null) {
                return false;
            }
            ContentValues cv = new ContentValues();

            Data.beginTransaction(db);
            try {
                // The server ids gathered here decide which local rows are removed because the
                // server no longer lists them.
                ArrayList<Integer> messagesFromServer = Lists.newArrayList();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject msg = messages.optJSONObject(i);
                    if (msg != null) {
                        // optInt gives 0 for a message without messageID.
                        messagesFromServer.add(msg.optInt("messageID"));
                        CommunityDataUtil.insertInboxMessage(msg, cv);
                    }
                }
                //messages not returned by the server are removed from the database
                Data.removeFromDB("InboxMessage", String.format("_id NOT IN (%1$s)", PLUtil.join(Lists.<Integer>newArrayList(messagesFromServer))), db);
            } finally {
                Data.endTransaction(db);
            }
            // The update time is recorded only after a successful fetch, so a request that
            // returned null leaves the resource stale.
            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
        }
        return true;
    }

    /**
     * Returns the adapter position of the first row that has a subject, which only message rows
     * carry; with no messages it returns 0.
     */
    public int getInboxOffset() {
        // We need to know where the start of the inbox messages are, so we can translate from the global index (that includes all the alerts)
        // to an inbox only index.
        for (int i = 0; i < mInboxAdapter.getCount(); i++) {
            Object item = mInboxAdapter.getItem(i);
            if (item instanceof ContentValues) {
                ContentValues cv = (ContentValues) item;
                if (cv.getAsString("subject") != null) {
                    return i; //this index is where messages start
                }
            }
        }
        return 0;
    }

    /**
     * Maps the flat row list to four row layouts chosen by key_type; the rows are the same
     * ContentValues objects held in mRows and toBeDeleted.
     */
    private class InboxArrayAdapter extends ArrayAdapter<ContentValues> {
        public InboxArrayAdapter(List<ContentValues> rows) {
            super(Inbox.this, -1, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentValues item = getItem(position);
            int rowType = getItemViewType(position);

            // Views are inflated only when none can be reused; Android recycles by view type, so a
            // recycled view already has the layout and Tag for this row kind.
            if (convertView == null) {
                switch (rowType) {
                    case TYPE_HEADER:
                        convertView = PLUtil.GetPump().inflate(R.layout.simple_list_header, parent, false);
                        break;
                    case TYPE_ALERT:
                        convertView = PLUtil.GetPump().inflate(R.layout.list_row_alert, parent, false);
                        if (null != convertView) {
                            Tag tag = new Tag();
                            tag.alertType = (TextView) convertView.findViewById(R.id.alert_type);
                            tag.detail = (TextView) convertView.findViewById(R.id.alert_new_count);
                            tag.selected = (CheckBox) convertView.findViewById(R.id.msg_selected);
                            convertView.setTag(tag);
                        }
                        break;
                    case TYPE_MESSAGE:
                        convertView = PLUtil.GetPump().inflate(R.layout.list_row_inbox, parent, false);
                        if (null != convertView) {
                            Tag tag = new Tag();
                            tag.subject = (TextView) convertView.findViewById(R.id.msg_subject);
                            tag.regarding = (TextView) convertView.findViewById(R.id.msg_regarding);
                            tag.preview = (TextView) convertView.findViewById(R.id.msg_preview);
                            tag.date = (TextView) convertView.findViewById(R.id.msg_date);
                            tag.selected = (CheckBox) convertView.findViewById(R.id.msg_selected);
                            convertView.setTag(tag);
                        }
                        break;
                    case TYPE_EMPTY:
                        convertView = PLUtil.GetPump().inflate(R.layout.simple_list_row, parent, false);
                        break;
                }
            }
            // Returns null when inflation produced nothing or the row is missing.
            if (null == convertView || null == item) {
                return null;
            }

            switch (rowType) {
                case TYPE_HEADER:
                case TYPE_EMPTY:
                    // Header and empty layouts are used as a bare TextView.
                    TextView tv = (TextView) convertView;
                    tv.setText(item.getAsString("key_title"));
                    break;
                case TYPE_ALERT: {
                    Tag tag = (Tag) convertView.getTag();
                    tag.alertType.setText(item.getAsString("description"));
                    Integer unviewedCount = item.getAsInteger("unviewedCount");
                    // A zero or missing unviewedCount leaves the badge blank, so a count only
                    // shows when there is something new.
                    if (unviewedCount == null || unviewedCount == 0) {
                        tag.detail.setText("");
                    } else {
                        tag.detail.setText(item.getAsString("unviewedCount"));
                    }

                    // Checkbox state is rebuilt from toBeDeleted on every bind, because a recycled
                    // view may still carry another row's state.
                    if (editing) {
                        tag.selected.setChecked(toBeDeleted.contains(item));
                        tag.selected.setVisibility(View.VISIBLE);
                    } else {
                        tag.selected.setVisibility(View.GONE);
                        tag.selected.setChecked(false);
                    }
                    break;
                }
                case TYPE_MESSAGE: {
                    // Load the message body in the background if it is missing
                    if (!PLUtil.validateString(item.getAsString("plainText")) &&
                        !mInboxLoadingSet.contains(item.getAsInteger("_id"))) {
                        // Adding the id before submitting keeps later binds of this row from
                        // queuing a second GetMessage.
                        mInboxLoadingSet.add(item.getAsInteger("_id"));
                        mMessageLoader.submit(new GetMessage(item));
                    }

                    Tag tag = (Tag) convertView.getTag();
                    tag.subject.setText(item.getAsString("subject"));
                    // Handle the display of "regarding ABC"
                    if (PLUtil.validateString(item.getAsString("regarding"))) {
                        tag.regarding.setText(item.getAsString("regarding"));
                        tag.regarding.setVisibility(View.VISIBLE);
                    } else {
                        tag.regarding.setVisibility(View.GONE);
                    }
                    tag.preview.setText(item.getAsString("plainText"));
                    // The date column is in the API format and is shown as month and day, for
                    // example Mar 4.
                    DateTime sent = DateTime.parse(item.getAsString("date"), PLUtil.getApiDateFormat());  //Parse the date
                    tag.date.setText(sent.toString("MMM d"));
                    Integer read = item.getAsInteger("read");
                    // Read rows get normal text on the read colour; unread rows, or rows with no
                    // read value, get a bold subject and the default row background.
                    if (read != null && read == 1) {
                        tag.subject.setTypeface(null, Typeface.NORMAL);
                        convertView.setBackgroundColor(Inbox.this.getResources().getColor(R.color.InboxReadRowColor));
                    } else {
                        tag.subject.setTypeface(null, Typeface.BOLD);
                        convertView.setBackgroundResource(R.drawable.list_row_background);
                    }

                    if (editing) {
                        tag.selected.setChecked(toBeDeleted.contains(item));
                        tag.selected.setVisibility(View.VISIBLE);
                    } else {
                        tag.selected.setVisibility(View.GONE);
                        tag.selected.setChecked(false);
                    }
                    break;
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            // Every row must carry key_type; a missing one fails at once instead of picking the
            // wrong layout.
            Integer key = getItem(i).getAsInteger("key_type");
            if (key == null) {
                throw new NullPointerException("Item key was null");
            }
            return key;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false; // Header and empty rows are disabled
        }

        @Override
        public boolean isEnabled(int i) {
            int type = getItemViewType(i);
            return type != TYPE_HEADER &&
                    type != TYPE_EMPTY; // Don't allow the headers and the empty text to be clickable
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of TYPE_ constants used as view types.
            return TYPE_COUNT;
        }
    }

    /**
     * Fetches one message's body, writes it to both the shared row and the database, then redraws
     * the list.
     */
    private class GetMessage implements Runnable {
        private ContentValues mCV;

        public GetMessage(ContentValues cv) {
            mCV = cv;
        }

        @Override
        public void run() {
            Integer messageID = mCV.getAsInteger("_id");
            // A row without _id is requested as id 0.
            JSONObject msg = Api.InboxMessageGet(messageID != null ? messageID : 0);
            if (msg != null) {
                // cv holds only the changed columns for the database update, while mCV is the
                // adapter's row and gets the same values so the preview appears without a reload.
                ContentValues cv = new ContentValues();
                mCV.put("content", msg.optString("message"));
                cv.put("content", msg.optString("message"));
                mCV.put("plainText", msg.optString("plaintext"));
                cv.put("plainText", msg.optString("plaintext"));
                // audioLength defaults to 0 when the server omits it.
                mCV.put("audioLength", msg.optDouble("audioLength", 0));
                cv.put("audioLength", msg.optDouble("audioLength", 0));
                Data.updateInDB("InboxMessage", cv, "_id=" + mCV.getAsInteger("_id"), db);
                // The adapter change must be announced on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInboxAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Reloads when the local BROADCAST_INBOX_CHANGED broadcast registered in onCreate arrives.
     */
    private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadInbox();
        }
    }

    /**
     * Shows edit and refresh only while a network is available; items that were never created are
     * skipped.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean networkOn = PLUtil.isNetworkOn();

            if (mEditMenuItem != null) {
                mEditMenuItem.setVisible(networkOn);
            }
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setVisible(networkOn);
            }
        }
    }
}
