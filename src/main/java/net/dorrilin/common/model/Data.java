/*
 * Wraps the app's SQLite database through ORMLite: creates every table in baseTables when the file
 * is first made, hands out DAOs that are looked up once and cached, and offers static raw-SQL
 * helpers over the same file. Each raw helper either takes a Data the caller already holds or
 * borrows one from OpenHelperManager with getHelper and gives it back with releaseHelper.
 * beginTransaction and endTransaction work as a pair on the writable database. Also turns
 * organization info JSON into settings, and once per build copies old settings into new
 * preferences and deletes the database file.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helper is used both through OpenHelperManager's reference-counted instance and as a
 * parameter to the static helpers, so callers passing it in must keep it acquired for the call.
 */
public class Data extends OrmLiteSqliteOpenHelper {

    protected static final String DB_NAME = "database.db";
    /**
     * Raising this runs onUpgrade, which changes nothing, so existing tables keep their old
     * layout.
     */
    private static final int DB_VERSION = 2;

    /**
     * Each DAO stays null until its getter first runs, then is reused for the life of this helper.
     */
    private Dao<Account, Integer> accounts;
    private Dao<DirectoryAccount, Integer> directoryAccounts;
    private Dao<DeliveryAddress, Integer> deliveryAddresses;
    private Dao<Relationship, Integer> relationships;
    private Dao<Organization, Integer> organizations;
    private Dao<Feed, Integer> feeds;
    private Dao<Article, Integer> articles;
    private Dao<CalendarEvent, String> events;
    private Dao<Directory, Integer> directories;
    private Dao<DistrictResource, Integer> resources;
    private Dao<Cal, Integer> calendars;
    private Dao<Link, Integer> links;
    private Dao<ExternalApp, Integer> externalApps;
    private Dao<StreamItem, String> streamItems;
    private Dao<RecipientGroup, String> groups;
    private Dao<SentBatch, Integer> batches;
    private Dao<Message, Integer> messages;
    private Dao<MediaSource, Integer> mediaSources;

    /**
     * Drives both onCreate and clearDB. AlertTrigger and InboxMessage are created and cleared here
     * even though no DAO getter exists for them.
     */
    private List<Class> baseTables = new ArrayList<Class>(Arrays.asList(
            Account.class,
            DirectoryAccount.class,
            DeliveryAddress.class,
            Organization.class,
            Relationship.class,
            AlertTrigger.class,
            Article.class,
            CalendarEvent.class,
            Directory.class,
            DistrictResource.class,
            Feed.class,
            Cal.class,
            Link.class,
            InboxMessage.class,
            MediaSource.class,
            ExternalApp.class,
            StreamItem.class,
            RecipientGroup.class,
            SentBatch.class,
            Message.class
    ));

    public Data(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Each table is created on its own, and a failure is only logged, so the loop goes on and
        // the database opens without that table.
        for (Class table : baseTables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // no incremental upgrades
    }

    /**
     * Removes the whole file, so the next time a helper opens it SQLiteOpenHelper runs onCreate
     * again and rebuilds every base table empty.
     */
    public static void ClearDatabase() {
        PLApplication.getContext().deleteDatabase(DB_NAME);
    }

    /**
     * Deletes rows but keeps the schema; per-table errors are logged and the remaining tables are
     * still cleared.
     */
    public void clearDB() {
        for (Class table : baseTables) {
            try {
                TableUtils.clearTable(getConnectionSource(), table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Only these three tables are emptied; Organization, Directory, feed and the other content
     * tables keep their rows.
     */
    public void clearLoggedInTables() {
        Class[] loggedInTables = {Account.class, DeliveryAddress.class, Relationship.class};

        for (Class table : loggedInTables) {
            try {
                TableUtils.clearTable(getConnectionSource(), table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * No selection arguments are passed, so selectString must be complete SQL, and the caller owns
     * and must close the returned cursor.
     */
    public static Cursor selectFromDB(String selectString, Data db) {
        SQLiteDatabase database = db.getReadableDatabase();
        return database.rawQuery(selectString, null);
    }

    public static Cursor selectFromDB(String selectString) {
        Cursor cursor;

        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        cursor = selectFromDB(selectString, db);
        // Reads the rows into the cursor while the helper still holds the database open.
        cursor.getCount();

        // Drops this call's reference; when the count reaches zero OpenHelperManager closes the
        // helper, which is why the rows were loaded first.
        OpenHelperManager.releaseHelper();

        return cursor;
    }

    /**
     * With CONFLICT_REPLACE, a row clashing on a primary or unique key is deleted and the new
     * values inserted in its place.
     */
    public static void insertToDB(String table, ContentValues cv, Data db) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.insertWithOnConflict(table, "", cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void insertToDB(String table, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        insertToDB(table, cv, db);

        OpenHelperManager.releaseHelper();
    }

    /**
     * With CONFLICT_IGNORE, a clashing row is kept and the new one dropped; the -1 returned in
     * that case is discarded, so callers can't tell.
     */
    public static void insertToDBIgnore(String table, ContentValues cv, Data db) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void insertToDBIgnore(String table, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        insertToDBIgnore(table, cv, db);

        OpenHelperManager.releaseHelper();
    }

    /**
     * The where text is used as is with no bound arguments; CONFLICT_REPLACE removes other rows
     * the update would collide with on a unique key.
     */
    public static void updateInDB(String table, ContentValues cv, String where, Data db) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.updateWithOnConflict(table, cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateInDB(String table, ContentValues cv, String where) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        updateInDB(table, cv, where, db);

        OpenHelperManager.releaseHelper();
    }

    /**
     * There is no overload that acquires the helper itself, so the caller must hold one. A null
     * where deletes every row in the table.
     */
    public static void removeFromDB(String table, String where, Data db) {
        SQLiteDatabase database = db.getWritableDatabase();

        database.delete(table, where, null);
    }

    /**
     * Unlike selectFromDB this opens the writable database, and the caller must close the cursor.
     */
    public static Cursor rawQuery(String query, Data db) {
        SQLiteDatabase database = db.getWritableDatabase();

        return database.rawQuery(query, null);
    }

    /**
     * Android transactions belong to the calling thread, so endTransaction must run on the same
     * thread as this call.
     */
    public static void beginTransaction(Data db) {
        SQLiteDatabase database = db.getWritableDatabase();

        database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so every write made since
     * beginTransaction is committed.
     */
    public static void endTransaction(Data db) {
        SQLiteDatabase database = db.getWritableDatabase();

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Same pattern in each getter below: the first call asks ORMLite's getDao for the class, later
     * calls return the cached field.
     */
    public Dao<Account, Integer> getAccounts() throws SQLException {
        if (accounts == null) {
            accounts = getDao(Account.class);
        }
        return accounts;
    }

    public Dao<Directory, Integer> getDirectories() throws SQLException {
        if (directories == null) {
            directories = getDao(Directory.class);
        }
        return directories;
    }

    public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException {
        if (directoryAccounts == null) {
            directoryAccounts = getDao(DirectoryAccount.class);
        }
        return directoryAccounts;
    }

    public Dao<DeliveryAddress, Integer> getDeliveryAddresses() throws SQLException {
        if (deliveryAddresses == null) {
            deliveryAddresses = getDao(DeliveryAddress.class);
        }
        return deliveryAddresses;
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        if (relationships == null) {
            relationships = getDao(Relationship.class);
        }
        return relationships;
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        if (organizations == null) {
            organizations = getDao(Organization.class);
        }
        return organizations;
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        if (feeds == null) {
            feeds = getDao(Feed.class);
        }
        return feeds;
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        if (articles == null) {
            articles = getDao(Article.class);
        }
        return articles;
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        if (calendars == null) {
            calendars = getDao(Cal.class);
        }
        return calendars;
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        if (resources == null) {
            resources = getDao(DistrictResource.class);
        }
        return resources;
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        if (events == null) {
            events = getDao(CalendarEvent.class);
        }
        return events;
    }

    public Dao<ExternalApp, Integer> getExternalApps() throws SQLException {
        if (externalApps == null) {
            externalApps = getDao(ExternalApp.class);
        }
        return externalApps;
    }

    public Dao<Link, Integer> getLinks() throws SQLException {
        if (links == null) {
            links = getDao(Link.class);
        }
        return links;
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
        if (mediaSources == null) {
            mediaSources = getDao(MediaSource.class);
        }
        return mediaSources;
    }

    /**
     * Creates the table before fetching the DAO, so the DAO works on a file made without this
     * table, since onUpgrade adds nothing.
     */
    public Dao<SentBatch, Integer> getBatches() throws SQLException {
        if (batches == null) {
            TableUtils.createTableIfNotExists(getConnectionSource(), SentBatch.class);
            batches = getDao(SentBatch.class);
        }

        return batches;
    }

    /**
     * Same create-then-fetch order as getBatches, keyed by String.
     */
    public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException {
        if (groups == null) {
            TableUtils.createTableIfNotExists(getConnectionSource(), RecipientGroup.class);
            groups = getDao(RecipientGroup.class);
        }
        return groups;
    }

    /**
     * Same create-then-fetch order as getBatches.
     */
    public Dao<Message, Integer> getMessages() throws SQLException {
        if (messages == null) {
            TableUtils.createTableIfNotExists(getConnectionSource(), Message.class);
            messages = getDao(Message.class);
        }
        return messages;
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        if (streamItems == null) {
            streamItems = getDao(StreamItem.class);
        }

        return streamItems;
    }

    /**
     * A null jInfo writes nothing and leaves the SCHOOL_INFO update time alone.
     */
    public static void processOrgAnonInfo(JSONObject jInfo) {
        if (jInfo != null) {
            JSONArray thirdPartyLoginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
            // Both login flags are written only when the array is present; without it the earlier
            // facebookLogin and googleLogin values stay. For ["Google","Other"], facebookLogin
            // becomes false and googleLogin true, and matching is case-sensitive.
            if (thirdPartyLoginOptions != null) {
                boolean facebook = false;
                boolean google = false;

                for (int i = 0; i < thirdPartyLoginOptions.length(); i++) {
                    String option = thirdPartyLoginOptions.optString(i);

                    if ("Facebook".equals(option)) {
                        facebook = true;
                    } else if ("Google".equals(option)) {
                        google = true;
                    }
                }

                PLUtil.addSetting("facebookLogin", facebook);
                PLUtil.addSetting("googleLogin", google);
            }

            // org.json defaults apply for missing keys: optString gives "" and optBoolean gives
            // false, except viewStaffDirectory, which defaults to true.
            PLUtil.addSetting("loginHelpText", jInfo.optString("loginHelpText"));
            PLUtil.addSetting("loginEnabled", jInfo.optBoolean("communityAppLoginEnabled"));
            PLUtil.addSetting("communityAppRequireLogin", jInfo.optBoolean("communityAppRequireLogin"));
            PLUtil.addSetting("publicInfoEnabled", jInfo.optBoolean("communityAppPublicInfoEnabled"));
            PLUtil.addSetting("viewStaffDirectory", jInfo.optBoolean("viewStaffDirectory", true));
            PLUtil.addSetting("market", jInfo.optString("market"));

            // Both labels are written only when PLUtil.validateString accepts orgLabel;
            // orgLabelPlural is stored alongside even if it is missing.
            if (PLUtil.validateString(jInfo.optString("orgLabel"))) {
                PLUtil.addSetting("orgLabel", jInfo.optString("orgLabel"));
                PLUtil.addSetting("orgLabelPlural", jInfo.optString("orgLabelPlural"));
            }

            // The null fallback makes a missing orgName reach validateString as null rather than
            // "". A name equal to "ParentLink" is never stored.
            String orgName = jInfo.optString("orgName", null);
            if (PLUtil.validateString(orgName) && ! "ParentLink".equals(orgName)) {
                PLUtil.setOrgName(orgName);
            }

            // Stamped only after all settings above are written.
            PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
        }
    }

    /**
     * Runs once per build: copies the settings from the "app_settings"
     * preferences into "common" and deletes the database.
     */
    public static void resetDatabaseOnUpgrade() {
        // One flag per build number, e.g. build 57 checks and sets "build_57", so each new build
        // runs the migration once.
        String resetKey = "build_" + PLUtil.getBuildNumber();
        SharedPreferences databaseResetPref = PLApplication.getContext().getSharedPreferences("databaseReset", Context.MODE_PRIVATE);
        if (!databaseResetPref.getBoolean(resetKey, false)) {
            // The flag is committed before the copy and delete, so if either fails partway it is
            // not retried for this build.
            databaseResetPref.edit().putBoolean(resetKey, true).commit();

            SharedPreferences.Editor newSettings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit();
            SharedPreferences oldSettings = PLApplication.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);

            // Only boolean, float, int, long and String values are copied; string sets from getAll
            // are skipped. Keys already in "common" are overwritten, and "app_settings" itself is
            // left as it is.
            for (Map.Entry<String, ?> entry : oldSettings.getAll().entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean) {
                    newSettings.putBoolean(key, ((Boolean) v));
                } else if (v instanceof Float) {
                    newSettings.putFloat(key, ((Float) v));
                } else if (v instanceof Integer) {
                    newSettings.putInt(key, ((Integer) v));
                } else if (v instanceof Long) {
                    newSettings.putLong(key, ((Long) v));
                } else if (v instanceof String) {
                    newSettings.putString(key, ((String) v));
                }
            }

            // commit writes synchronously, so the copied settings are stored before the database
            // is deleted.
            newSettings.commit();

            ClearDatabase();
        }
    }
}
