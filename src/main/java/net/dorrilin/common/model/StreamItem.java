/*
 * Models one entry of an activity stream, persisted with ORMLite and built from a server "order"
 * object plus a "stream" object that holds the detail for each group and key. fromJson and
 * updateFromJson turn the order into group, key, time and a composite id, attach the detail JSON,
 * and resolve the owning organization through a static cache backed by the database. The static
 * delete helpers remove rows by composite id, group or detail text, borrowing a database helper
 * when no DAO is passed. CreateOrUpdateTask writes each item's related calendar, media source,
 * article or inbox message before the item itself, all inside one transaction, then prunes
 * statuses that were not in the batch.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.holoeverywhere.util.SparseArray;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are keyed by the composite "_id" string, and the same group and key pair may appear in only
 * one row.
 */
@DatabaseTable(tableName="StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {

    /**
     * Server group name such as "feedEntries" or "status"; getType maps it to a Type.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String group;

    /**
     * Key within the group: a numeric record id for most groups, but the status start time string
     * for org statuses.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String key;

    /**
     * Always built as group + " - " + key by setOrderDict, the same format itemIDsFromDatabaseIDs
     * produces for the delete helpers.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    /**
     * Sort time used by compareTo; parsed with the API date format.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
    private DateTime time;

    @DatabaseField(columnName = "private")
    private boolean isPrivate;  // Whether item is private

    // From detail string/json
    @DatabaseField(canBeNull = false, dataType = DataType.LONG_STRING, columnName = "detail")
    private String detailStr;

    // Convenience member that we don't save
    private JSONObject detail = null;
    /**
     * Cached order dictionary; null for rows loaded from the database until getOrderDict rebuilds
     * it.
     */
    private JSONObject order = null;
    /**
     * Cached result of getType; stays null when the group is not one of the known names.
     */
    private Type type = null;

    /**
     * Foreign key stored as organizationID and refreshed automatically when the item is loaded.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    /**
     * Taken from the detail's "calendarID" for calendar events; 0 when absent or for other types.
     */
    @DatabaseField
    private int calendarID;

    /**
     * Taken from the detail's "sourceID" for media entries; deleteMediaEntriesWithSources filters
     * on it.
     */
    @DatabaseField
    private int mediaSourceID;

    /**
     * Taken from the detail's "feedID" for feed entries.
     */
    @DatabaseField
    private int feedID;

    /**
     * These three are filled only by CreateOrUpdateTask and are not persisted with the row.
     */
    private Article feedEntry = null;
    private MediaSource mediaSource = null;
    private Cal calendar;

    /**
     * Process-wide caches keyed by numeric id and shared by every item and task; the organization
     * cache is filled by updateFromJson, the calendar cache by CreateOrUpdateTask.
     */
    private static SparseArray<Organization> cachedOrgs = new SparseArray<>();
    private static SparseArray<Cal> cachedCalendars = new SparseArray<>();
    private static SparseArray<MediaSource> cachedMediaSources = new SparseArray<>();


    /**
     * Each constant corresponds to one group name recognised in getType.
     */
    public static enum Type {
        ORG_STATUS,
        CALENDAR_EVENT,
        FEED_ENTRY,
        MEDIA_ENTRY,
        INBOX_MESSAGE,
        ACADEMIC_ALERT
    }

    /**
     * Number of declared types, six for the enum as written.
     */
    public static int numTypes() {
        return Type.values().length;
    }

    // Getters
    public String getId() {
        return id;
    }
    public DateTime getTime() {
        return time;
    }
    // Types
    public final Type getType() {
        // Computed once from group and cached; an unrecognised group yields null and is looked up
        // again on the next call.
        if (type == null) {
            if ("feedEntries".equals(group)) {
                type = Type.FEED_ENTRY;
            } else if ("media".equals(group)) {
                type = Type.MEDIA_ENTRY;
            } else if ("calendarEvents".equals(group)) {
                type = Type.CALENDAR_EVENT;
            } else if ("messages".equals(group)) {
                type = Type.INBOX_MESSAGE;
            } else if ("alerts".equals(group)) {
                type = Type.ACADEMIC_ALERT;
            } else if ("status".equals(group)) {
                type = Type.ORG_STATUS;
            }
        }
        return type;
    }
    public String getGroup() {
        return group;
    }
    public String getKey() {
        return key;
    }
    /**
     * Throws NumberFormatException for non-numeric keys, such as the time string used as the key
     * of an org status.
     */
    public Integer getKeyAsInteger() {
        return Integer.parseInt(key);
    }
    /**
     * Returns defaultValue instead of throwing; deleteMediaEntriesWithSources passes 0 so an
     * unparsable key becomes "media - 0".
     */
    public Integer getKeyAsInteger(Integer defaultValue) {
        try {
            return getKeyAsInteger();
        } catch (NumberFormatException e ){
            return defaultValue;
        }
    }
    /**
     * For items loaded from the database the order is rebuilt from group, key and time, so a
     * status comes back with its start time under "key".
     */
    public JSONObject getOrderDict() {
        if (order == null) {
            order = new JSONObject();
            try {
                order.put("group", group);
                order.put("key", key);
                order.put("time", time.toString(PLUtil.getApiDateFormat()));
            } catch (JSONException e) {
                e.printStackTrace();    // shouldn't happen
            }
        }
        return order;
    }
    /**
     * Sets group first because getType reads it to decide which fields carry the key and time.
     */
    public void setOrderDict(JSONObject order) {
        this.order = order;
        this.group = order.optString("group");
        // Org statuses have no key or time fields of their own, so the status start time serves as
        // both.
        if (getType() == Type.ORG_STATUS) {
            this.key = order.optString("statusStartTime");
            this.time = DateTime.parse(order.optString("statusStartTime"), PLUtil.getApiDateFormat());
        } else {
            this.key = order.optString("key");
            this.time = DateTime.parse(order.optString("time"), PLUtil.getApiDateFormat());
        }
        // Example: group "messages" with key "42" gives id "messages - 42".
        this.id = this.group + " - " + this.key;
    }
    /**
     * Parses detailStr on first access and keeps the result; on a parse error the error is printed
     * and null is returned.
     */
    public JSONObject getDetail() {
        if (detail == null) {
            try {
                detail = new JSONObject(detailStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detail;
    }
    /**
     * Keeps the object and its serialized text in step, so the text saved to the database matches
     * what getDetail returns.
     */
    public void setDetail(JSONObject detail) {
        this.detail = detail;
        if (detail == null) {
            this.detailStr = null;
        } else {
            this.detailStr = detail.toString();
        }
    }

    public Article getFeedEntry() {
        return feedEntry;
    }

    public int getMediaSourceID() {
        return mediaSourceID;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public Organization getOrganization() {
        return organization;
    }


    /**
     * Builds the item, including the organization lookup in updateFromJson, then saves it through
     * the given DAO.
     */
    public static StreamItem insertOrUpdate(JSONObject order, JSONObject stream, Dao<StreamItem, String> dao) {
        StreamItem item = StreamItem.fromJson(order, stream);
        item.insertOrUpdate(dao);
        return item;
    }

    /**
     * Empties only the organization cache used by updateFromJson.
     */
    public static void clearCache() {
        cachedOrgs.clear();
    }

    /**
     * createOrUpdate matches on the "_id" key, so saving an item with an existing composite id
     * replaces that row; SQL errors are printed and not rethrown.
     */
    public void insertOrUpdate(Dao<StreamItem, String> dao) {
        PLUtil.startTiming("insertOrUpdate");
        try {
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        PLUtil.stopTiming("insertOrUpdate");
    }

    // Deserialization from JSON
    public static StreamItem fromJson(JSONObject order, JSONObject stream) {
        StreamItem item = new StreamItem();
        updateFromJson(item, order, stream);
        return item;
    }

    /**
     * Returns stream[group][key], or null when the stream, the group or the key is missing.
     */
    public static JSONObject getDetailObject(String group, String key, JSONObject stream) {
        // A failed load saves its cached items with no stream, so they find no detail here.
        JSONObject groupObject = stream == null ? null : stream.optJSONObject(group);
        if (groupObject != null) {
            return groupObject.optJSONObject(key);
        } else {
            return null;
        }
    }

    /**
     * Fills an item from its order and the stream: identity and time first, then detail, then
     * privacy, type-specific ids and organization.
     */
    public static void updateFromJson(StreamItem item, JSONObject order, JSONObject stream) {

        PLUtil.startTiming("updateFromJson");
        // Must come first because getType and the detail lookup both depend on the group and key
        // it sets.
        item.setOrderDict(order);
        Type type = item.getType();

        // Set detail object.  If this is a status, the order itself is the detail
        if (type == Type.ORG_STATUS) {
            item.setDetail(order);
        } else {
            item.setDetail(getDetailObject(item.group, item.key, stream));
        }

        // Determine organization from detail (if we have a detail object of a known type)
        if (item.detail != null && type != null) {
            // Stays 0 when the detail lacks the org field, and 0 is then used as the cache and
            // lookup key like any other id.
            int orgID = 0;

            // isPrivate
            item.isPrivate = false;
            // Alerts are always private, messages are private unless their detail has an
            // "anonymous" entry, and the remaining types are public.
            switch (type) {
                case ORG_STATUS:
                    orgID = item.detail.optInt("orgID", 0);
                    break;
                case ACADEMIC_ALERT:
                    orgID = item.detail.optInt("organizationID", 0);
                    item.isPrivate = true;
                    break;
                case INBOX_MESSAGE:
                    orgID = item.detail.optInt("organizationID", 0);
                    item.isPrivate = !item.detail.has("anonymous");
                    break;
                case CALENDAR_EVENT:
                    item.calendarID = item.detail.optInt("calendarID", 0);
                    orgID = item.detail.optInt("organizationID", 0);
                    break;
                case MEDIA_ENTRY:
                    item.mediaSourceID = item.detail.optInt("sourceID", 0);
                    orgID = item.detail.optInt("organizationID", 0);
                    break;
                case FEED_ENTRY:
                    item.feedID = item.detail.optInt("feedID", 0);
                    orgID = item.detail.optInt("organizationID", 0);
                    break;
            }

            // A cache hit avoids opening the database helper for every item from the same
            // organization.
            Organization org = cachedOrgs.get(orgID);
            if (org != null) {
                item.organization = cachedOrgs.get(orgID);
            } else {
                PLUtil.startTiming("lookupOrganization");
                        try {
                            // Opens the shared helper only for this lookup; the finally block
                            // releases it whether or not the query succeeds.
                            item.organization = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getOrganizations().queryForId(orgID);
                            // queryForId() will return null if not found
                            if (item.organization == null) {
                                // A placeholder organization carrying only the id is cached too,
                                // so later items with the same unknown id skip the query.
                                item.organization = new Organization();
                                item.organization.setId(orgID);
                            }
                            cachedOrgs.put(orgID, item.organization);
                        } catch (SQLException e) {
                            PLLog.printStackTrace(e);
                        } finally {
                            OpenHelperManager.releaseHelper();
                        }
                PLUtil.stopTiming("lookupOrganization");

            }
        }
        PLUtil.stopTiming("updateFromJson");
    }

    @Override
    public int compareTo(StreamItem another) {

        boolean iAmStatus = getType() == Type.ORG_STATUS;
        boolean anotherIsStatus = another.getType() == Type.ORG_STATUS;

        // Org statuses sort before all other items; within each part, later times come first
        // because the time arguments are reversed. Example: a status from last week precedes a
        // message from today, and a message from today precedes one from yesterday.
        return ComparisonChain.start()
                .compareTrueFirst(iAmStatus, anotherIsStatus)
                .compare(another.time, time)
                .result();
    }

    /**
     * Converts numeric record ids into composite "_id" values. Example: [5, 12] with group
     * "messages" gives ["messages - 5", "messages - 12"]. A null list yields null, which
     * deleteItems treats as nothing to delete.
     */
    public static List<String> itemIDsFromDatabaseIDs(List<Integer> dbIDs, String group) {
        List<String> itemIDs = dbIDs == null ? null : new ArrayList<String>(dbIDs.size());
        if (dbIDs != null) {
            for (Integer id : dbIDs) {
                itemIDs.add(group + " - " + id);
            }
        }
        return itemIDs;
    }

    public static boolean deleteMessages(List<Integer> messageIDs, Dao<StreamItem, String> dao) {
        return StreamItem.deleteItems(itemIDsFromDatabaseIDs(messageIDs, "messages"), dao);
    }

    public static boolean deleteFeedEntries(List<Integer> feedEntryIDs, Dao<StreamItem, String> dao) {
        return StreamItem.deleteItems(itemIDsFromDatabaseIDs(feedEntryIDs, "feedEntries"), dao);
    }

    public static boolean deleteMediaEntries(List<Integer> mediaEntryIDs, Dao<StreamItem, String> dao) {
        return StreamItem.deleteItems(itemIDsFromDatabaseIDs(mediaEntryIDs, "media"), dao);
    }

    /**
     * Returns true without touching the database for a null or empty list; otherwise true once the
     * delete runs, even if it matches no rows, and false when no DAO can be obtained or the delete
     * throws.
     */
    public static boolean deleteItems(List<String> itemIDs, Dao<StreamItem, String> dao) {
        if (itemIDs == null || itemIDs.isEmpty()) {
            return true;
        }

        // Records whether this call acquired the helper, so only a helper it opened is released
        // here and a caller's DAO is left alone.
        boolean doRelease = false;

        if (dao == null) {
            Data localData = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
            try {
                dao = localData.getStreamItems();
            } catch (SQLException e) {
                e.printStackTrace();
                dao = null;
            }
            doRelease = true;
        }

        if (dao != null) {
            try {
                DeleteBuilder<StreamItem, String> deleteBuilder = dao.deleteBuilder();
                // Matches rows by composite id, so every id must use the group + " - " + key
                // format.
                deleteBuilder.where().in("_id", itemIDs);
                PreparedDelete<StreamItem> delete = deleteBuilder.prepare();
                PLLog.debug("[Query] " + delete.getStatement());
                int rowsDeleted = dao.delete(delete);
                PLLog.debug("[Query] Deleted " + rowsDeleted + " stream items");

                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (doRelease) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            if (doRelease) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Deletes media stream items whose source id is in mediaSourceIDs; returns false when no DAO
     * is available or the query fails.
     */
    public static boolean deleteMediaEntriesWithSources(List<Integer> mediaSourceIDs, Dao<StreamItem, String> dao) {

        boolean doRelease = false;

        if (dao == null) {
            Data localData = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
            try {
                dao = localData.getStreamItems();
            } catch (SQLException e) {
                PLLog.error("Error getting StreamItem dao", e);
                dao = null;
            }
            doRelease = true;
        }

        if (dao != null) {
            try {
                // Loads every media row and filters in memory, because the source id is compared
                // against the Java list rather than in SQL.
                List<StreamItem> allMediaEntries = dao.queryForEq("group", "media");
                List<Integer> keysToDelete = new ArrayList<>();
                for (StreamItem item : allMediaEntries) {
                    if (mediaSourceIDs.contains(item.mediaSourceID)) {
                        keysToDelete.add(item.getKeyAsInteger(0));
                    }
                }

                // Passes the non-null DAO so deleteItems does not open a second helper; when
                // nothing matches, the empty list makes it return true.
                return deleteItems(itemIDsFromDatabaseIDs(keysToDelete, "media"), dao);
            } catch (SQLException e) {
                PLLog.error("Error deleting stream media entries for sources: " + mediaSourceIDs, e);
            } finally {
                if (doRelease) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            if (doRelease) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Removes all StreamItems of a given alert type
     * @param alertType sqlReference for the alert type to delete
     * @return true if successful.  Does not have to delete any rows.
     */
    public static boolean deleteItemsForAlertType(String alertType, Dao<StreamItem, String> dao) {
        boolean doRelease = false;

        if (dao == null) {
            Data localData = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
            try {
                dao = localData.getStreamItems();
            } catch (SQLException e) {
                e.printStackTrace();
                dao = null;
            }
            doRelease = true;
        }

        if (dao != null) {
            try {
                DeleteBuilder<StreamItem, String> deleteBuilder = dao.deleteBuilder();
                // The LIKE test runs against the raw detail JSON text, so any alert whose
                // serialized detail contains alertType anywhere is deleted.
                deleteBuilder.where().eq("group", "alerts").and().like("detail", "%" + alertType + "%");
                PreparedDelete<StreamItem> delete = deleteBuilder.prepare();
                PLLog.debug("[Query] " + delete.getStatement());
                int rowsDeleted = dao.delete(delete);
                PLLog.debug("[Query] Deleted " + rowsDeleted + " rows");
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (doRelease) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            if (doRelease) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;

    }

    /**
     * Delete all org statuses that do NOT have the key (id) specified in the list
     */
    public static boolean deleteStatusesNotInList(List<String> validStatusIDs, Dao<StreamItem, String> dao) {
        boolean doRelease = false;

        if (dao == null) {
            Data localData = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
            try {
                dao = localData.getStreamItems();
            } catch (SQLException e) {
                e.printStackTrace();
                dao = null;
            }
            doRelease = true;
        }

        if (dao != null) {
            try {
                DeleteBuilder<StreamItem, String> deleteBuilder = dao.deleteBuilder();
                // Deletes rows in the "status" group whose "_id" is absent from validStatusIDs, so
                // the list must hold composite ids such as the ones getId returns.
                Where<StreamItem, String> where = deleteBuilder.where();
                where.eq("group", "status");
                where.and();
                where.notIn("_id", validStatusIDs);
                PreparedDelete<StreamItem> delete = deleteBuilder.prepare();
                PLLog.debug("[Query] " + delete.getStatement());
                int rowsDeleted = dao.delete(delete);
                PLLog.debug("[Query] Deleted " + rowsDeleted + " rows");
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (doRelease) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            if (doRelease) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;

    }

    /**
     * Utility for performing a CreateOrUpdate of a collection of stream items
     */
    public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {

        /**
         * Items to save; the no-argument constructor starts with an empty list and leaves stream
         * null, so related calendars and media sources cannot be found in it.
         */
        private Collection<StreamItem> items;
        private JSONObject stream;

        public CreateOrUpdateTask() {
            items = new ArrayList<>();
        }

        public CreateOrUpdateTask(Collection<StreamItem> items, JSONObject stream) {
            this.items = items;
            this.stream = stream;
        }

        @Override
        protected Void doInBackground(StreamItem... newItems) {
            if (newItems != null && newItems.length > 0) {
                items.addAll(Lists.newArrayList(newItems));
            }
            PLLog.debug("[StreamItem] CreateOrUpdateTask started for " + items.size() + " items");
            // Ids of every status in this batch; statuses not among them are deleted after the
            // loop.
            List<String> statusIDs = new ArrayList<>();
            Data localData = null;
            try {
                localData = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
                // Runs after the helper is acquired; the finally block ends the transaction only
                // when the helper was obtained.
                Data.beginTransaction(localData);
                for (StreamItem item : items) {



                    // Handle types with foreign objects to create/update
                    Cursor cursor;
                    ContentValues cv;
                    JSONObject detail = item.getDetail();
                    Type type = item.getType();
                    // Writes each type's related record before the item itself, so those records
                    // exist once the item is saved.
                    switch (type) {
                        case ORG_STATUS:
                            // Statuses need no related record; only their ids are collected for
                            // the later prune.
                            statusIDs.add(item.getId());
                            break;
                        case INBOX_MESSAGE:
                            cv = new ContentValues();
                            // Inserts the message only when no row has this key as its id, so
                            // existing messages keep their local read and deleted state.
                            cursor = Data.selectFromDB("SELECT * FROM InboxMessage WHERE _id = " + DatabaseUtils.sqlEscapeString(item.key), localData);
                            if (cursor.getCount() == 0) {
                                cv.clear();
                                cv.put("_id", detail.optInt("messageID"));
                                cv.put("sender", detail.optString("sender"));
                                cv.put("date", detail.optString("date"));
                                cv.put("subject", detail.optString("subject"));
                                if (detail.has("new")) {
                                    // The server's "new" flag is inverted: new 1 gives read 0, any
                                    // other value gives read 1, and a missing flag gives read 0.
                                    cv.put("read", detail.optInt("new", 0) == 1 ? 0 : 1);
                                } else {
                                    cv.put("read", 0);
                                }
                                cv.put("regarding", detail.optString("regarding"));
                                cv.put("anonymous", detail.has("anonymous") ? 1 : 0); // int 1 = true, 0 = false
                                cv.put("content", detail.optString("message"));
                                cv.put("plainText", detail.optString("plaintext"));
                                cv.put("audioLength", detail.optDouble("audioLength", 0.0));
                                cv.put("deleted", 0);
                                Data.insertToDBIgnore("InboxMessage", cv, localData);
                            }
                            cursor.close();
                            break;
                        case CALENDAR_EVENT:

                            PLUtil.startTiming("updateCalendarEvent");
                            int calendarID = detail.optInt("calendarID", 0);
                            // Calendars are cached across items and tasks by id; on a miss the
                            // calendar is read from the stream's "calendars" group and saved.
                            Cal cal = cachedCalendars.get(calendarID);
                            try {
                                // Look it up
                                if (cal == null) {
                                    JSONObject calendarObj = getDetailObject("calendars", String.valueOf(calendarID), stream);
                                    if (calendarObj != null) {
                                        cal = Cal.insertOrUpdate(calendarObj, localData.getCalendars());
                                        cachedCalendars.put(calendarID, cal);
                                    }
                                }
                                // Runs even when no calendar was found, in which case cal is null.
                                CalendarEvent.insertOrUpdate(detail, localData, cal);
                            } catch (SQLException e) {
                                PLLog.error("Error inserting/updating calendar or event - " + calendarID + ":" + item.key);
                                e.printStackTrace();
                            }
                            PLUtil.stopTiming("updateCalendarEvent");
                            item.calendar = cal;


                            break;
                        case MEDIA_ENTRY:

                            // Checks the cache, then the database, and only as a last resort
                            // builds the source from the stream's "mediaSources" group and saves
                            // it.
                            MediaSource mediaSource = cachedMediaSources.get(item.mediaSourceID);
                            if (mediaSource == null) {
                                try {
                                    mediaSource = localData.getMediaSources().queryForId(item.mediaSourceID);
                                    if (mediaSource == null) {
                                        JSONObject sourceObj = getDetailObject("mediaSources", String.valueOf(item.mediaSourceID), stream);
                                        mediaSource = MediaSource.fromJSON(sourceObj);
                                        localData.getMediaSources().createOrUpdate(mediaSource);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    mediaSource = null;
                                }
                            }
                            item.mediaSource = mediaSource;
                            break;

                        case FEED_ENTRY:
                            PLUtil.startTiming("updateFeedEntry");
                            try {
                                // The key of a feed entry is the article id; a non-numeric key
                                // throws NumberFormatException here.
                                item.feedEntry = localData.getArticles().queryForId(Integer.parseInt(item.key));
                                // A missing article is created from the detail; an existing one is
                                // updated in place so its row is kept.
                                if (item.feedEntry == null) {
                                    item.feedEntry = Article.fromJSON(detail);
                                    localData.getArticles().create(item.feedEntry);
                                } else {
                                    Article.updateFromJson(item.feedEntry, detail);
                                    localData.getArticles().update(item.feedEntry);
                                }
                            } catch (SQLException e) {
                                PLLog.error("Error inserting/updating feed entry " + detail.optInt("feedID", 0) + ":" + item.key);
                                e.printStackTrace();
                            }
                            PLUtil.stopTiming("updateFeedEntry");
                            break;
                    }


                    // Insert the stream item now that its foreign objects are in the DB
                    try {
                        // Saved after the related records above; a failure is logged and the loop
                        // moves on to the next item.
                        item.insertOrUpdate(localData.getStreamItems());
                    } catch (SQLException e) {
                        PLLog.error("Error inserting/updating stream item " + item.id);
                        e.printStackTrace();
                    }


                }

                // Once all StreamItems are inserted/updated in the DB, any org statuses that are not "valid"
                // are deleted.
                try {
                    // Runs after every item is saved, so statuses in this batch survive while all
                    // other status rows are removed; an empty batch passes an empty list.
                    StreamItem.deleteStatusesNotInList(statusIDs, localData.getStreamItems());
                } catch (SQLException e) {
                    PLLog.error("Error deleting old org statuses");
                    e.printStackTrace();
                }

            } finally {
                if (localData != null) {
                    Data.endTransaction(localData);
                }
                // Releases the helper taken at the start of doInBackground, whether or not the
                // work completed.
                OpenHelperManager.releaseHelper();
            }
            PLLog.debug("[StreamItem] CreateOrUpdateTask complete");
            return null;
        }
    }

}
