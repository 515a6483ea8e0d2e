/*
 * Collects the app's static helpers around shared state that is built from the application context
 * when the class first loads: three private preference stores (general settings, per-resource
 * fetch times and loading flags), a cached thread pool, a local broadcast manager and a database
 * helper. getResourceInfo maps each Resource to its endpoint template, HTTP method, staleness
 * window and cache key. That key is joined with caller qualifiers to drive setUpdatedTime,
 * getUpdateTime, isResourceStale and the loadingStarted/loadingStopped flags, and loadingStopped
 * announces completion with a LOAD_FINISHED local broadcast. Bitmap helpers decode cached or
 * downloaded images with a reduced sample size, and loadBitmap merges concurrent requests for one
 * URL into a single background task. The remaining helpers wrap intents for phone, email, maps,
 * web, PDF and camera/gallery, plus keyboard control, analytics, time zones and named timers.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.acra.ACRA;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field, method and nested type here is static, so the class is only used through its name;
 * the static initializers require PLApplication.getContext() to return a usable context when the
 * class first loads.
 */
public abstract class PLUtil {
  /**
   * Bound to the application context, so views inflated through inflate(int, ViewGroup) take the
   * application's theme; inflate(Context, int, ViewGroup) uses the caller's context instead.
   */
  private static LayoutInflater pump = LayoutInflater
          .from(PLApplication.getContext());
  /**
   * Creates threads on demand and reuses idle ones, with no upper bound; execute, submit and
   * submitCallable all share this pool.
   */
  private static ExecutorService loader = Executors.newCachedThreadPool();

  /**
   * General key-value store behind every addSetting, getSetting, deleteSetting and checkForSetting
   * overload; clearSettings empties it.
   */
  private static SharedPreferences commonSettings = PLApplication.getContext().getSharedPreferences(
          "common", Context.MODE_PRIVATE);
  /**
   * Boolean flag per key, true between loadingStarted and loadingStopped; isLoading defaults to
   * false for unknown keys.
   */
  private static SharedPreferences loadingFlags = PLApplication.getContext().getSharedPreferences(
          "loadingFlags", Context.MODE_PRIVATE);
  /**
   * Millisecond timestamp of the last fetch, keyed by the resource key joined with qualifiers; a
   * missing key reads as 0, which getUpdateTime turns into null.
   */
  private static SharedPreferences updatedTimes = PLApplication.getContext().getSharedPreferences(
          "updatedTimes", Context.MODE_PRIVATE);

  /**
   * ORM helper obtained once for the class's lifetime; in this class only getLoginOrg queries it.
   */
  private static Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

  /**
   * In-process broadcasts only; receivers registered through registerReceiver hear sendBroadcast
   * and the LOAD_FINISHED intents.
   */
  private static LocalBroadcastManager lbm = LocalBroadcastManager
          .getInstance(PLApplication.getContext());

  /**
   * Skips nulls instead of printing them, so [1, null, 3] joins to "1,3"; used by join and the
   * Collection overload of addSetting.
   */
  private static Joiner commaJoin = Joiner.on(",").skipNulls();
  /**
   * Trims every piece and drops empty ones, so "1, 2,,3 " splits to ["1", "2", "3"] and "" splits
   * to an empty list.
   */
  private static Splitter commaSplit = Splitter.on(",").omitEmptyStrings().trimResults();

  /**
   * No zone is attached, so parsing and printing use the device's default time zone.
   */
  private static DateTimeFormatter apiDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  /**
   * Same pattern pinned to UTC; parseUTCDateStringAsLocalTime parses with it before moving the
   * fields into the organization's zone.
   */
  private static DateTimeFormatter apiDateFormatUtc = DateTimeFormat.forPattern(
          "yyyy-MM-dd HH:mm:ss")
          .withZoneUTC();

  /**
   * Cached typeface, null until the first successful load in getActionbarTitleFont.
   */
  private static Typeface HelviticaNeue;

  /**
   * Zero means the title view ID has not been resolved yet; getActionBarTitleID retries on every
   * call while it stays zero.
   */
  private static int actionBarTitleID = 0;

  /**
   * In-flight bitmap loads keyed by URL; an entry exists from loadBitmap until that task's
   * onPostExecute removes it.
   */
  private static Map<String, LoadBitmapTask> loadBitmapTasks = new HashMap<String, LoadBitmapTask>();

  /**
   * Parses decimal text; a non-numeric string throws NumberFormatException, which propagates from
   * getSetting(String).
   */
  public static Function<String, Integer> stringToInt = new Function<String, Integer>() {
    @Override
    public Integer apply(String s) {
      return Integer.parseInt(s);
    }
  };

  /**
   * Holds up to three entries per timer name: name_start and name_end in nanoseconds, and name
   * with the accumulated duration.
   */
  private static Map<String, Long> timings = new HashMap<String, Long>();

  /**
   * Typeface.createFromFile needs a real path, so the raw font resource is copied into the cache
   * directory once under its resource entry name and reused afterwards. On any failure the default
   * typeface is returned without caching it, so the next call tries again.
   */
  public static Typeface getActionbarTitleFont(Context context) {
    // Only the first successful call does file work; afterwards the static field is returned
    // directly.
    if (HelviticaNeue == null) {
      try {
        String filename = context.getResources().getResourceEntryName(
                R.raw.helvitica_neue_condensed_bold);
        File font = new File(context.getCacheDir(), filename);
        // An existing cached copy is trusted as-is and not rewritten.
        if (!font.exists()) {
          InputStream is = context.getResources().openRawResource(
                  R.raw.helvitica_neue_condensed_bold);
          byte[] bytes = new byte[is.available()];
          is.read(bytes);
          new FileOutputStream(font).write(bytes);
        }
        HelviticaNeue = Typeface.createFromFile(font);
      } catch (Exception e) {
        PLLog.error("Unable to load font from resource.");
        PLLog.printStackTrace(e);
        return Typeface.DEFAULT;
      }
    }
    return HelviticaNeue;
  }

  /**
   * Same as the Context overload, using the application context.
   */
  public static Typeface getActionbarTitleFont() {
    return getActionbarTitleFont(PLApplication.getContext());
  }

  /**
   * Sets the font and a 24sp size on the platform or compatibility action bar title; does nothing
   * when the title view can't be found in the activity.
   */
  public static void setupActionBarTitle(Activity activity) {
    TextView windowTitle = (TextView) activity.findViewById(getActionBarTitleID());
    if (windowTitle != null) {
      windowTitle.setTypeface(getActionbarTitleFont(activity));
      windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }
  }

  /**
   * Returns a fractional pixel count for the display density, e.g. 10 dips at density 2.0 gives
   * 20.0; toDP is the truncating integer counterpart.
   */
  public static float dipsToPixels(Context c, float dips) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, c.getResources()
            .getDisplayMetrics());
  }

  /**
   * Resolves the action bar title view ID by reflection: the compatibility library's ID below
   * Honeycomb, the platform's internal ID from Honeycomb on. Any lookup failure leaves the cached
   * value at 0.
   */
  public static int getActionBarTitleID() {
    if (actionBarTitleID == 0) {
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          actionBarTitleID = Class.forName("com.actionbarsherlock.R$id").getField("abs__action_bar_title")
                  .getInt(null);
        } else {
          actionBarTitleID = Class.forName("com.android.internal.R$id").getField("action_bar_title")
                  .getInt(null);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return actionBarTitleID;
  }

  /**
   * True when at least one network reports connected or connecting; the loop keeps scanning after
   * a match, so the result is the OR over all networks.
   */
  public static boolean isNetworkOn() {
    ConnectivityManager cm = (ConnectivityManager) PLApplication.getContext()
            .getSystemService(
                    Context.CONNECTIVITY_SERVICE);
    boolean good2go = false;
    for (NetworkInfo ni : cm.getAllNetworkInfo()) {
      if (ni.isConnectedOrConnecting())
        good2go = true;
    }
    return good2go;
  }

  /**
   * Probes the API host by opening and closing a connection to the base request URL. When no
   * usable virtual host is stored, the given url is stored just long enough for
   * Api.buildRequestURL to build the address and is then deleted. Any exception during the probe
   * yields false.
   */
  public static Boolean isHostReachable(String url) {
    Boolean reachable;
    boolean vhReset = false;
    try {
      if (!validateString(PLUtil.getVirtualHost())) {
        vhReset = true;
        PLUtil.setVirtualHost(url);
      }
      // Built while the temporary virtual host is still stored, so the URL carries it even though
      // the setting is removed on the next lines.
      URL host = Api.buildRequestURL("", null, true);
      if (vhReset) {
        deleteSetting("virtual_host");
      }
      HttpURLConnection connection = (HttpURLConnection) host.openConnection();
      connection.connect();
      connection.disconnect();
      reachable = true;
    } catch (Exception e) {
      PLLog.printStackTrace(e);
      reachable = false;
    }
    return reachable;
  }

  /**
   * Shows or hides the keyboard at once for the view; does nothing when the view has no context or
   * the input method service is unavailable.
   */
  public static void setSoftKeyboardVisible(View v, boolean visible) {
    Context c = v.getContext();
    if (c != null) {
      InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        if (visible) {
          imm.showSoftInput(v, 0);
        } else {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
  }

  /**
   * Shows the keyboard when the view has focus and hides it otherwise. Below Ice Cream Sandwich
   * the focused case toggles the keyboard state instead of forcing it visible.
   */
  public static void toggleSoftKeyboard(final View v) {
    if (v.hasFocus()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        ((InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
      } else {
        // Posting runs the request after pending work on the view's message queue, once the view
        // can receive input.
        v.post(new Runnable() {
          @Override
          public void run() {
            InputMethodManager keyboard = (InputMethodManager) v
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(v, 0);
          }
        });
      }
    } else {
      // Hides via the view's window token on the next pass of its message queue.
      v.post(new Runnable() {
        @Override
        public void run() {
          InputMethodManager keyboard = (InputMethodManager) v
                  .getContext().getSystemService(
                          Context.INPUT_METHOD_SERVICE);
          keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      });
    }
  }

  /**
   * Returns the package versionCode, or -1 when the package lookup fails.
   */
  public static int getBuildNumber(Context c) {
    int build = -1;
    try {
      build = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return build;
  }

  /**
   * Returns the package versionName, or "" when the package lookup fails.
   */
  public static String getVersionName(Context c) {
    String version = "";
    try {
      version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Splits the input on the separator (a regular expression) and returns the last part.
   *
   * @param input     the String to get a substring from, may be null
   * @param separator the separator pattern to split on
   * @return the last part after splitting, or the empty string if the input is null
   */
  public static String substringAfterLast(String input, String separator) {
    // A null input short-circuits before split, which would otherwise throw.
    if (input == null) {
      return "";
    }
    // String.split drops trailing empty parts, so "a/b/" split on "/" yields "b"; when every part
    // is empty, as for "/" split on "/", the list is empty and get(-1) throws.
    List<String> parts = Lists.newArrayList(input.split(separator));
    return parts.get(parts.size() - 1);
  }

  /**
   * Joins an iterable of items.
   *
   * @param items items to join (null entries are ignored).
   * @return comma-separated string list
   */
  public static String join(Iterable items) {
    return commaJoin.join(items);
  }

  /**
   * Parses a comma-separated line into trimmed, non-empty strings; see commaSplit for an example.
   */
  public static List<String> split(String line) {
    return Lists.newArrayList(commaSplit.split(line));
  }

  /**
   * Checks a string to determine if it is valid for use.
   *
   * @param s String to validate
   * @return True if string is valid, False if not
   */
  public static boolean validateString(String s) {
    // Treats null, "" and the literal texts "None" and "null" as invalid; whitespace is not
    // trimmed, so " " counts as valid.
    return !("".equals(s) || null == s || "None".equals(s) || "null".equals(s));
  }

  /**
   * @return The virtual host.
   */
  public static String getVirtualHost() {
    // Branded builds always use the resource string; other builds use the stored "virtual_host"
    // setting, which is null when absent.
    return isBranded() ? PLApplication.getContext().getString(R.string.virtual_host) : PLUtil
            .getSetting(
                    "virtual_host", (String) null);
  }

  /**
   * -1 when no login organization has been stored.
   */
  public static Integer getLoginOrgID() {
    return getSetting("login_organization", -1);
  }

  /**
   * Looks the stored login organization ID up in the database; returns null when the lookup throws
   * SQLException.
   */
  public static Organization getLoginOrg() {
    Organization organization = null;
    try {
      organization = db.getOrganizations().queryForId(PLUtil.getLoginOrgID());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return organization;
  }

  /**
   * Both the is_mcs resource flag and the admin-app flag must be true.
   */
  public static boolean isAdminMcs() {
    return PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs) && isAdminApp();
  }

  /**
   * Compares against getMarket, which defaults to "K12", so an unset market counts as K12.
   */
  public static boolean isK12Market() {
    return "K12".equals(getMarket());
  }

  public static boolean isAdminApp() {
    return PLApplication.getContext().getResources().getBoolean(R.bool.is_admin);
  }

  public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
    return new AlertDialog.Builder(context);
  }

  /**
   * Empties all three preference stores synchronously, removing settings, fetch times and loading
   * flags together.
   */
  public static void clearSettings() {
    commonSettings.edit().clear().commit();
    updatedTimes.edit().clear().commit();
    loadingFlags.edit().clear().commit();

  }


  /**
   * The first switch sets, for the given resource, its URL template, HTTP method and staleness
   * window, and puts its cache key in o; positional placeholders such as %1$s are filled in by
   * callers. The second switch replaces o with the requested setting, except that LAST_FETCHED_KEY
   * keeps the key. Resources whose case sets no key return null for LAST_FETCHED_KEY, and several
   * share a key (for example LINKS and LINKS_ORGS), so their fetch times and loading flags
   * coincide unless qualifiers differ.
   */
  public static Object getResourceInfo(Resource resource, ResourceSetting setting) {
    Object o = null;
    String resourceUrl = null;
    // Defaults for every case that doesn't override them: GET, a 60-minute staleness window and a
    // 200 success code.
    HttpMethod httpMethod = HttpMethod.GET;
    Integer staleMinutes = 60;
    Integer successCode = 200;

    switch (resource) {
      case ACCOUNTS:
        resourceUrl = "/accounts";
        o = "accounts";
        break;
      case ACCOUNTS_SEARCH:
        resourceUrl = "/accounts/search";
        o = "accounts_search";
        break;
      case ACCOUNT:
        resourceUrl = "/accounts/%1$s";
        o = "account";
        break;
      case ACCOUNT_ASSIGNMENTS:
        resourceUrl = "/accounts/%1$s/assignments";
        o = "account_assignments";
        break;
      case ACCOUNT_ATTENDANCE:
        resourceUrl = "/accounts/%1$s/attendance";
        o = "account_attendance";
        break;
      case ACCOUNT_CLASS:
        resourceUrl = "/accounts/%1$s/classes/%2$s";
        o = "account_class";
        break;
      case ACCOUNT_CLASSES:
        resourceUrl = "/accounts/%1$s/classes";
        o = "account_classes";
        break;
      case ACCOUNT_DELIVERY_ADDRESS_CREATE:
        resourceUrl = "/accounts/%1$S/deliveryAddresses/";
        httpMethod = HttpMethod.POST;
        break;
      case ACCOUNT_DELIVERY_ADDRESS_DELETE:
        resourceUrl = "/accounts/%1$S/deliveryAddresses/%2$s";
        httpMethod = HttpMethod.DELETE;
        break;
      case ACCOUNT_DELIVERY_ADDRESS_UPDATE:
        resourceUrl = "/accounts/%1$S/deliveryAddresses/%2$s";
        httpMethod = HttpMethod.PUT;
        break;
      case ACCOUNT_LIBRARY:
        resourceUrl = "/accounts/%1$s/library";
        o = "library";
        break;
      case ACCOUNT_PROFILE_PICTURE_DELETE:
        resourceUrl = "/accounts/%1$s/profilePicture";
        httpMethod = HttpMethod.DELETE;
        break;
      case ACCOUNT_PROFILE_PICTURE_UPDATE:
        resourceUrl = "/accounts/%1$s/profilePicture";
        httpMethod = HttpMethod.PUT;
        break;
      case ACCOUNT_UPDATE:
        resourceUrl = "/accounts/%1$s";
        o = "account";
        httpMethod = HttpMethod.PUT;
        break;
      case ALERT_TRIGGERS:
        resourceUrl = "/alerts/triggers";
        o = "alert_triggers";
        // Alert triggers go stale after 5 minutes, so isResourceStale allows a refetch after 300
        // seconds.
        staleMinutes = 5;
        break;
      case ALERT_TRIGGERS_DELETE:
        resourceUrl = "/alerts/triggers";
        httpMethod = HttpMethod.DELETE;
        o = "alert_triggers_delete";
        break;
      case ALERT_TRIGGERS_PUT:
        resourceUrl = "/alerts/triggers";
        httpMethod = HttpMethod.PUT;
        o = "alert_triggers_put";
        break;
      case ALERT_MARK_READ:
        resourceUrl = "/alerts/%1$s";
        httpMethod = HttpMethod.PUT;
        break;
      case ALERTS:
        resourceUrl = "/alerts";
        o = "alerts";
        break;
      // Same endpoint as ALERTS but a separate key, so the counts keep their own fetch time and
      // loading flag.
      case ALERTS_COUNT:
        resourceUrl = "/alerts";
        o = "alerts_count";
        break;
      case ALERTS_DELETE:
        resourceUrl = "/alerts";
        httpMethod = HttpMethod.DELETE;
        o = "alerts_delete";
        break;
      case ALERTS_MARK_READ:
        resourceUrl = "/alerts";
        httpMethod = HttpMethod.PUT;
        o = "alerts_mark_read";
        break;
      case BATCHES_GET:
        resourceUrl = "/batches";
        o = "batches_get";
        break;
      case BATCHES_DEFAULT_OPTIONS:
        resourceUrl = "/batches/defaultOptions";
        o = "batches_default";
        break;
      case BATCH_CREATE:
        resourceUrl = "/batches";
        httpMethod = HttpMethod.POST;
        o = "batches_create";
        break;
      case BATCH_INFO:
        resourceUrl = "/batches/%1$s";
        o = "batch_info";
        break;
      case BATCH_PROGRESS:
        resourceUrl = "/batches/%1$s/progress";
        o = "batch_progress";
        break;
      case BATCH_SAMPLE:
        resourceUrl = "/batches/%1$s/sample";
        o = "batch_sample";
        break;
      case BATCH_SAMLE_AUDIO:
        resourceUrl = "/batches/%1$s/sampleAudio";
        o = "batch_sample_audio";
        break;
      case BATCH_UPDATE:
        resourceUrl = "/batches/%1$s";
        httpMethod = HttpMethod.PUT;
        break;
      case BUSINESS:
        resourceUrl = "/business/%1$s";
        o = "business";
        break;
      case BUSINESSES:
        resourceUrl = "/business";
        o = "businesses";
        break;
      case BUSINESSES_SEARCH:
        resourceUrl = "/business/search";
        o = "business_search";
        break;
      case BUSINESSES_TAGS:
        resourceUrl = "/business/tag";
        o = "business_tags";
        break;
      case BUSINESSES_TYPES:
        resourceUrl = "/business/type";
        o = "business";
        break;
      case CALENDARS:
        resourceUrl = "/calendars";
        o = "calendars";
        // The staleness window comes from an integer resource, so it can vary per build.
        staleMinutes = PLApplication.getContext().getResources().getInteger(
                R.integer.calendar_refresh_frequency_minutes);
        break;
      case CALENDARS_VALIDITY:
        resourceUrl = "/calendars/validity";
        o = "calendars_validity";
        break;
      case CALENDAR_EVENTS:
        resourceUrl = "/calendars/events";
        o = "calendars_events";
        staleMinutes = PLApplication.getContext().getResources().getInteger(
                R.integer.calendar_refresh_frequency_minutes);
        break;
      case CALENDAR_ORGS:
        resourceUrl = "/calendars/organizationIDs";
        o = "calendar_organization";
        break;
      case CALENDAR_TRACKS_EVENTS:
        resourceUrl = "/calendars/tracks/%1$s/events";
        o = "calendar_tracks_events";
        break;
      case COMMUNITY_MEDIA:
        resourceUrl = "/community/media";
        o = "community_media";
        break;
      case COMMUNITY_MEDIA_ORGS:
        resourceUrl = "/community/media/sources/organizationIDs";
        o = "community_media_orgs";
        break;
      case COMMUNITY_MEDIA_SOURCES:
        resourceUrl = "/community/media/sources";
        o = "community_media_sources";
        break;
      case DEPRECATED:
        resourceUrl = "/apiDeprecated";
        o = "deprecated";
        // 1440 minutes is one day between checks.
        staleMinutes = 1440;
        break;
      case DEVICE_TOKEN_POST:
        resourceUrl = "/deviceToken";
        httpMethod = HttpMethod.POST;
        o = "device_token_add";
        break;
      case DEVICE_TOKEN_DELETE:
        resourceUrl = "/deviceToken";
        httpMethod = HttpMethod.DELETE;
        o = "device_token_remove";
        break;
      case DEVICE_TOKEN_PUT:
        resourceUrl = "/deviceToken";
        httpMethod = HttpMethod.PUT;
        o = "device_token_update";
        break;
      case DIRECTORY:
        resourceUrl = "/directories/%1$s";
        o = "directory";
        break;
      case FEEDS:
        resourceUrl = "/feeds";
        o = "feeds";
        break;
      case FEEDS_ORGS:
        resourceUrl = "/feeds/organizationIDs";
        o = "feed_organizations";
        break;
      case FEEDS_VALIDITY:
        resourceUrl = "/feeds/validity";
        o = "feeds_validity";
        break;
      case FEED_ENTRIES:
        resourceUrl = "/feeds/entries";
        o = "feed_entries";
        break;
      case FEED_ENTRY_IDS:
        resourceUrl = "/feeds/entries/ids";
        o = "feed_entry_ids";
        break;
      case HOME_SCREEN:
        resourceUrl = "/community/app/home";
        o = "home_screen";
        break;
      case INBOX:
        resourceUrl = "/inbox";
        o = "inbox";
        break;
      case INBOX_MESSAGE:
        resourceUrl = "/inbox/%1$s";
        o = "inbox_message";
        break;
      case INBOX_MESSAGE_AUDIO:
        resourceUrl = "/inbox/%1$s/audio";
        o = "inbox_message_audio";
        break;
      case INBOX_MESSAGE_DELETE:
        resourceUrl = "/inbox/%1$s";
        o = "inbox_message_delete";
        httpMethod = HttpMethod.DELETE;
        break;
      case INBOX_MESSAGE_MARK_READ:
        resourceUrl = "/inbox/%1$s/markAsRead";
        o = "inbox_message_mark_read";
        httpMethod = HttpMethod.PUT;
        break;
      case LINKS:
        resourceUrl = "/customLinks";
        o = "links";
        break;
      case LINKS_ORGS:
        resourceUrl = "/customLinks/organizationIDs";
        o = "links";
        break;
      case LINKS_VALIDITY:
        resourceUrl = "/customLinks/validity";
        o = "links_validity";
        break;
      case LOGIN:
        resourceUrl = "/user";
        o = "login";
        break;
      case LOGIN_FACEBOOK:
        resourceUrl = "/facebookAuthentication";
        httpMethod = HttpMethod.POST;
        o = "login_facebook";
        break;
      case LOGIN_GOOGLE:
        resourceUrl = "/googleAuthentication";
        httpMethod = HttpMethod.POST;
        o = "login_google";
        break;
      case MESSAGES:
        resourceUrl = "/messages";
        o = "messages";
        break;
      case MESSAGE_NEW:
        resourceUrl = "/messages";
        httpMethod = HttpMethod.POST;
        o = "message";
        break;
      case MESSAGE_UPDATE:
        resourceUrl = "/messages/%1$s";
        httpMethod = HttpMethod.PUT;
        o = "message";
        break;
      case MESSAGE_DELETE:
        resourceUrl = "/messages/%1$s";
        httpMethod = HttpMethod.DELETE;
        o = "message";
        break;
      case MESSAGE_INFO:
        resourceUrl = "/messages/%1$s";
        o = "message";
        break;
      case MESSAGE_AUDIO:
        resourceUrl = "/messages/%1$s/audio";
        o = "message";
        break;
      case MESSAGE_LOCALIZED_CONTENT:
        resourceUrl = "/messages/%1$s/%2$s/content";
        o = "message";
        break;
      case ORG_MAP_SEARCH:
        resourceUrl = "/organizations/search/map";
        break;
      case ORG_STATUS_UPDATE:
        resourceUrl = "/organizations/statuses";
        httpMethod = HttpMethod.PUT;
        break;
      case RECIPIENTS:
        resourceUrl = "/recipients";
        o = "recipients";
        break;
      case RECIPIENTS_COUNT:
        resourceUrl = "/recipients/count";
        httpMethod = HttpMethod.POST;
        o = "recipients-count";
        break;
      case SCHOOLS:
        resourceUrl = "/organizations";
        o = "schools";
        // Organizations stay fresh for one day (1440 minutes).
        staleMinutes = 1440;
        break;
      case SCHOOL_INFO:
        resourceUrl = "/organizations/info";
        o = "school_info";
        break;
      case SCHOOL_SEARCH:
        resourceUrl = "/schools";
        o = "school_search";
        break;
      case STREAM:
        resourceUrl = "/community/stream";
        o = "stream";
        httpMethod = HttpMethod.POST;
        // Only five minutes before the stream counts as stale, and it is fetched with POST.
        staleMinutes = 5;
        break;
      case SUPER_BIO:
        resourceUrl = "/accounts/superintendent/bio";
        o = "super_bio";
        break;
      case SUBMIT_TIP:
        resourceUrl = "/tipline/entries";
        httpMethod = HttpMethod.POST;
        o = "submit_tip";
        break;
      case SURVEYS:
        resourceUrl = "/surveys";
        o = "surveys";
        break;
      case SURVEY_INFO:
        resourceUrl = "/surveys/%1$s";
        o = "surveys";
        break;
      case SURVEY_SUBMIT:
        resourceUrl = "/surveys";
        httpMethod = HttpMethod.POST;
        // An empty key, unlike the resources that leave o null, still takes part in key joining,
        // so the composed key starts with "" followed by the "-" separator when qualifiers are
        // given.
        o = "";
        break;
      case TEST_CALL:
        resourceUrl = "/testCall";
        httpMethod = HttpMethod.POST;
        o = "test_call";
        break;
      case TEST_CALL_PHONE:
        resourceUrl = "/testCall/phoneNumber";
        httpMethod = HttpMethod.POST;
        o = "test_call";
        break;
      case TEST_CALL_INFO:
        resourceUrl = "/testCall/%1$s";
        o = "test_call";
        break;
      case TEST_CALL_CANCEL:
        resourceUrl = "/testCall/%1$s";
        httpMethod = HttpMethod.DELETE;
        o = "test_call";
        break;
      case TOP_STORIES:
        resourceUrl = "/community/app/topStories";
        o = "top_stories";
        break;
      case TRANSLATION_LANGUAGES:
        resourceUrl = "/translation/languages";
        o = "translation_languages";
        // 2880 minutes keeps translation languages fresh for two days.
        staleMinutes = 2880;
        break;
      case USER_INFO:
        resourceUrl = "/user";
        o = "user";
        break;
      case USER_LOGOUT:
        resourceUrl = "/user/logout";
        httpMethod = HttpMethod.DELETE;
        o = "user";
        break;
    }
    // LAST_FETCHED_KEY deliberately leaves o unchanged so the key from the first switch is
    // returned.
    switch (setting) {
      case RESOURCE_URL:
        o = resourceUrl;
        break;
      case HTTP_METHOD:
        o = httpMethod;
        break;
      case STALE_MINUTES:
        o = staleMinutes;
        break;
      case SUCCESS_CODE:
        o = successCode;
        break;
      case LAST_FETCHED_KEY:
        break;
    }
    return o;
  }

  /**
   * Stored in the general settings under "auth_token".
   */
  public static void setAuthToken(String authToken) {
    addSetting("auth_token", authToken);
  }

  /**
   * Returns a fixed default string when no token has been stored.
   */
  public static String getAuthToken() {
    return getSetting("auth_token", "YOUR_DEFAULT_AUTH_TOKEN");
  }

  /**
   * Fire-and-forget on the shared pool; exceptions thrown by r are not reported back.
   */
  public static void execute(Runnable r) {
    loader.execute(r);
  }

  /**
   * Runs the callable on the shared pool; the Future yields its result or its exception.
   */
  public static Future submitCallable(Callable r) {
    return loader.submit(r);
  }

  /**
   * Runs on the shared pool; the Future's get returns null on success and rethrows a failure
   * wrapped in ExecutionException.
   */
  public static Future submit(Runnable r) {
    return loader.submit(r);
  }

  /**
   * attachToRoot is false, so parent only supplies layout parameters and the caller must add the
   * returned view itself.
   */
  public static View inflate(int resID, ViewGroup parent) {
    return pump.inflate(resID, parent, false);
  }

  public static View inflate(Context c, int resID, ViewGroup parent) {
    return LayoutInflater.from(c).inflate(resID, parent, false);
  }

  private static void setupPreferences() {

  }

  /**
   * Each addSetting overload commits synchronously, so the value is on disk before the method
   * returns.
   */
  public static void addSetting(String key, String value) {
    commonSettings.edit().putString(key, value).commit();
  }

  public static void addSetting(String key, Boolean value) {
    commonSettings.edit().putBoolean(key, value).commit();
  }

  public static void addSetting(String key, Integer value) {
    commonSettings.edit().putInt(key, value).commit();
  }

  public static void addSetting(String key, Float value) {
    commonSettings.edit().putFloat(key, value).commit();
  }

  public static void addSetting(String key, Long value) {
    commonSettings.edit().putLong(key, value).commit();
  }

  /**
   * Stored as a comma-joined string, e.g. [3, 5] becomes "3,5"; read back with getSetting(String),
   * which parses each part as an int.
   */
  public static void addSetting(String key, Collection<Integer> value) {
    commonSettings.edit().putString(key, join(value)).commit();
  }

  /**
   * Stored as epoch milliseconds; getSetting(String, DateTime) treats 0 as unset.
   */
  public static void addSetting(String key, DateTime value) {
    commonSettings.edit().putLong(key, value.getMillis()).commit();
  }

  /**
   * Key is the resource key joined with the qualifiers by "-", skipping nulls; ALERTS with
   * qualifiers 12 and "x" becomes "alerts-12-x". The explicit null second argument is dropped by
   * skipNulls. The current time in milliseconds is stored under that key.
   */
  public static void setUpdatedTime(Resource r, Object... qualifiers) {
    String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
    key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
    updatedTimes.edit().putLong(key, DateTime.now().getMillis()).commit();
  }

  /**
   * Reads the millis stored under the same composed key as setUpdatedTime; 0, meaning never
   * stored, is returned as null.
   */
  public static DateTime getUpdateTime(Resource r, Object... qualifiers) {
    String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
    key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
    Long millis = updatedTimes.getLong(key, 0);
    return millis == 0 ? null : new DateTime(millis);
  }

  /**
   * Removes the single timestamp for that resource and qualifier combination, so the next
   * isResourceStale check reports it stale.
   */
  public static void clearUpdatedTime(Resource r, Object... qualifiers) {
    String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
    key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
    updatedTimes.edit().remove(key).commit();
  }

  public static void clearUpdatedTimes() {
    updatedTimes.edit().clear().commit();
  }

  /**
   * Resolves the stored fetch time for the composed key, then applies the staleness rule below.
   */
  public static boolean isResourceStale(Resource r, Object... qualifiers) {
    return isResourceStale(r, getUpdateTime(r, qualifiers));
  }

  /**
   * The threshold is in seconds: the "overriddenStaleThreshold" setting (default 1) when present,
   * otherwise the resource's minutes times 60. For example, a 5-minute resource fetched at
   * 10:00:00 becomes stale after 10:05:00. A null update time is always stale.
   */
  public static boolean isResourceStale(Resource r, DateTime updatedDateTime) {
    Integer threshold = checkForSetting("overriddenStaleThreshold") ?
            getSetting("overriddenStaleThreshold", 1) :
            ((Integer) getResourceInfo(r, ResourceSetting.STALE_MINUTES)) * 60;
    return updatedDateTime == null || updatedDateTime.plusSeconds(threshold).isBeforeNow();
  }

  public static String getSetting(String key, String defaultValue) {
    return commonSettings.getString(key, defaultValue);
  }

  public static Boolean getSetting(String key, Boolean defaultValue) {
    return commonSettings.getBoolean(key, defaultValue);
  }

  public static Integer getSetting(String key, Integer defaultValue) {
    return commonSettings.getInt(key, defaultValue);
  }

  public static Float getSetting(String key, Float defaultValue) {
    return commonSettings.getFloat(key, defaultValue);
  }

  public static Long getSetting(String key, Long defaultValue) {
    return commonSettings.getLong(key, defaultValue);
  }

  /**
   * Retrieve a datetime setting
   *
   * @param key         key to fetch
   * @param defaultTime default date if none is set
   * @return set datetime, or defaultTime if none is set (null is valid)
   */
  public static DateTime getSetting(String key, DateTime defaultTime) {
    // Zero doubles as the "unset" marker, so a stored epoch of exactly 0 also returns defaultTime.
    Long millis = commonSettings.getLong(key, 0L);
    return millis == 0 ? defaultTime : new DateTime(millis);
  }

  /**
   * Reads a comma-separated integer list, e.g. "4, 9,,2" gives [4, 9, 2] and an unset key gives an
   * empty list. Lists.transform is lazy, so parsing happens while the outer copy is made, and any
   * non-numeric part throws NumberFormatException.
   */
  public static List<Integer> getSetting(String key) {
    String value = PLUtil.getSetting(key, "");
    return Lists.newArrayList(Lists.transform(Lists.newArrayList(split(value)), stringToInt));
  }

  public static void deleteSetting(String key) {
    commonSettings.edit().remove(key).commit();
  }

  /**
   * Removes the key named by the enum constant, e.g. "ALERTS", not the lower-case cache key from
   * getResourceInfo.
   */
  public static void deleteSetting(Resource res) {
    commonSettings.edit().remove(res.toString()).commit();
  }

  public static Boolean checkForSetting(String key) {
    return commonSettings.contains(key);
  }

  /**
   * Keeps only elements that are instances of klass and silently drops the rest; with
   * Integer.class, [1, "a", 2] gives [1, 2] when the parser produced Integers.
   */
  public static <T> List<T> JSONArrayToList(JSONArray array,
                                            Class<T> klass) throws JSONException {
    List<T> ret = new ArrayList<T>();
    for (int i = 0; i < array.length(); i++) {
      Object o = array.get(i);
      if (klass.isInstance(o)) {
        ret.add((T) o);
      }
    }
    return ret;
  }

  public static void setOrgName(String orgName) {
    addSetting("org_name", orgName);
  }

  /**
   * Also tags crash reports with "vh" and pushes the new host into analytics, which reads it back
   * through getVirtualHost.
   */
  public static void setVirtualHost(String virtualHost) {
    ACRA.getErrorReporter().putCustomData("vh", virtualHost);
    addSetting("virtual_host", virtualHost);
    analyticsSetVirtualHost();
  }

  /**
   * Branded builds use the resource name; otherwise the stored "org_name", or "" when unset.
   */
  public static String getOrgName() {
    return isBranded() ? PLApplication.getContext().getString(R.string.organization_name) : PLUtil
            .getSetting(
                    "org_name", "");
  }


  public static void setMyAccountID(int accountID) {
    addSetting("my_account_id", accountID);
  }


  /**
   * 0 means no account; isLoggedIn relies on that.
   */
  public static int getMyAccountID() {
    return getSetting("my_account_id", 0);
  }

  public static Boolean isLoggedIn() {
    return getMyAccountID() != 0;
  }


  /**
   * Copies each key of the "permissions" object into the general settings as a boolean, with
   * non-boolean values stored as false, then marks "permissions_added". The object must contain a
   * "permissions" object, since optJSONObject returns null otherwise and keys() is then called on
   * null.
   */
  public static void addPermissionsFromJson(JSONObject object) {
    JSONObject permissions = object.optJSONObject("permissions");
    Iterator<String> iter = permissions.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      addSetting(key, permissions.optBoolean(key));
    }
    addSetting("permissions_added", true);
  }


  /**
   * Alters the visibility of the keyboard for the given view.
   *
   * @param v View to display the keyboard for.
   */
  public static void updateKeyboardVisibility(final View v) {
    // The input method manager is fetched once and captured by the posted runnables.
    final InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);

    if (v.hasFocus()) {
      // Below Ice Cream Sandwich the focused case toggles the keyboard state rather than forcing
      // it shown.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        manager.toggleSoftInput(0, 0);
      } else {
        v.post(new Runnable() {
          @Override
          public void run() {
            manager.showSoftInput(v, 0);
          }
        });
      }
    } else {
      v.post(new Runnable() {
        @Override
        public void run() {
          manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      });
    }
  }


  /**
   * Release builds report the numeric version code; any other distribution target reports "branch
   * - commit" from string resources.
   */
  public static String getBuildString() {
    int buildNum = PLUtil.getBuildNumber();
    Resources resources = PLApplication.getContext().getResources();
    String distTarget = resources.getString(R.string.distribution_target);
    String buildString;
    if ("release".equals(distTarget)) {
      buildString = String.valueOf(buildNum);
    } else {
      String branchName = resources.getString(R.string.git_branch);
      String commit = resources.getString(R.string.git_commit);
      buildString =  branchName + " - " + commit;
    }
    return buildString;
  }

  /**
   * Same lookup as getBuildNumber(Context) using the application context; -1 when the package
   * can't be found.
   */
  public static int getBuildNumber() {
    Context c = PLApplication.getContext();
    int build = -1;
    try {
      build = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return build;
  }

  /**
   * Same as getVersionName(Context) with the application context; "" when the lookup fails.
   */
  public static String getVersionName() {
    Context c = PLApplication.getContext();
    String version = "";
    try {
      version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Returns the size of the current screen.
   *
   * @return screen dimensions
   */
  public static Point getScreenSize() {
    WindowManager windowManager = (WindowManager) PLApplication.getContext().getSystemService(
            Context.WINDOW_SERVICE);

    Point p = new Point();
    if (windowManager != null) {
      Display display = windowManager.getDefaultDisplay();
      // Display.getSize exists from Honeycomb MR2; older platforms use the width/height getters
      // instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        display.getSize(p);
      } else {
        p.set(display.getWidth(), display.getHeight());
      }
    }
    // Stays (0, 0) when no window manager is available.
    return p;
  }

  public static Boolean isBranded() {
    return PLApplication.getContext().getResources().getBoolean(R.bool.is_branded);
  }

  /**
   * True when the build resource forces login or the stored "communityAppRequireLogin" setting is
   * true; a missing resource yields false.
   */
  public static Boolean isLoginForced() {
    Boolean loginForced;
    try {
      loginForced = PLApplication.getContext().getResources().getBoolean(R.bool.force_login)
              || getSetting("communityAppRequireLogin", false);
    } catch (Resources.NotFoundException e) {
      loginForced = false;
    }
    return loginForced;
  }

  public static void setLoginID(String loginID) {
    addSetting("loginID", loginID);
  }

  public static String getLoginID() {
    return PLUtil.getSetting("loginID", "");
  }

  public static DateTimeFormatter getApiDateFormatUtc() {
    return apiDateFormatUtc;
  }

  /**
   * Get default date format for apis.
   *
   * @return api date format
   */
  public static DateTimeFormatter getApiDateFormat() {
    return apiDateFormat;
  }

  /**
   * Clears session and persistent web cookies, then deletes every entry in the active cache
   * directory except "lib". CookieSyncManager is created first because older platforms require it
   * before CookieManager is used.
   */
  public static void clearCache() {
    CookieSyncManager.createInstance(PLApplication.getContext());
    CookieManager.getInstance().removeSessionCookie();
    CookieManager.getInstance().removeAllCookie();
    File cache = PLUtil.getCache();
    if (cache.exists()) {
      String[] children = cache.list();
      for (String s : children) {
        if (!s.equals("lib")) {
          File f = new File(cache, s);
          deleteDirectory(f);
        }
      }
    }
  }

  /**
   * Deletes depth-first and stops at the first child that can't be deleted, returning false and
   * leaving the rest in place; files are deleted directly.
   */
  private static boolean deleteDirectory(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDirectory(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }

    return dir.delete();
  }

  /**
   * Verifies that the device and manifest support push registration, then registers; devices that
   * don't support it throw UnsupportedOperationException, which is swallowed.
   */
  public static void registerGCM() {
    try {
      GCMRegistrar.checkDevice(PLApplication.getContext());
      GCMRegistrar.checkManifest(PLApplication.getContext());
      GCMRegistrar.register(PLApplication.getContext(), "YOUR_GCM_SENDER_ID");
    } catch (UnsupportedOperationException e) {
      // Gracefully catch unsupporting devices
    }
  }

  /**
   * Multiplies by display density and truncates, so 3 at density 1.5 gives 4 (4.5 cut down);
   * dipsToPixels keeps the fraction.
   */
  public static int toDP(int value) {
    return (int) (value * PLApplication.getContext().getResources().getDisplayMetrics().density);
  }

  public static void loadingStarted(String key) {
    loadingFlags.edit().putBoolean(key, true).commit();
  }

  /**
   * Composes its key like setUpdatedTime, so a resource's loading flag and fetch time share one
   * key string.
   */
  public static void loadingStarted(Resource key, Object... qualifiers) {
    String keyString = Joiner.on("-").skipNulls()
            .join((String) getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
    loadingFlags.edit().putBoolean(keyString, true).commit();
  }

  /**
   * Clears the flag before broadcasting, so receivers of LOAD_FINISHED that call isLoading see
   * false.
   */
  public static void loadingStopped(String key) {
    loadingFlags.edit().putBoolean(key, false).commit();
    Intent i = new Intent("LOAD_FINISHED");
    i.putExtra("key", key);
    PLUtil.sendBroadcast(i);
  }

  /**
   * Unlike the String overload, the "key" extra is the Resource constant itself, not the composed
   * key string, so receivers must compare against the enum.
   */
  public static void loadingStopped(Resource key, Object... qualifiers) {
    String keyString = Joiner.on("-").skipNulls()
            .join((String) getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
    loadingFlags.edit().putBoolean(keyString, false).commit();
    Intent i = new Intent("LOAD_FINISHED");
    i.putExtra("key", key);
    i.putExtra("qualifiers", qualifiers.toString());
    PLUtil.sendBroadcast(i);
  }

  public static boolean isLoading(String key) {
    return loadingFlags.getBoolean(key, false);
  }

  /**
   * Reads the flag under the same composed key that loadingStarted and loadingStopped write.
   */
  public static boolean isLoading(Resource key, Object... qualifiers) {
    String keyString = Joiner.on("-").skipNulls()
            .join((String) getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
    return loadingFlags.getBoolean(keyString, false);
  }

  public static void sendBroadcast(String action) {
    lbm.sendBroadcast(new Intent(action));
  }

  public static void sendBroadcast(Intent i) {
    lbm.sendBroadcast(i);
  }

  /**
   * Registers for a single action on the local broadcast manager; pair with unregisterReceiver to
   * stop delivery.
   */
  public static <T extends BroadcastReceiver> void registerReceiver(T receiver, String action) {
    lbm.registerReceiver(receiver, new IntentFilter(action));
  }

  public static <T extends BroadcastReceiver> void unregisterReceiver(T receiver) {
    lbm.unregisterReceiver(receiver);
  }

  /**
   * Get the preferred cache location.
   *
   * @return External cache directory if external storage is mounted, internal otherwise
   */
  public static File getCache() {
    // External cache when storage is mounted, else internal, so the directory can change between
    // calls when storage is mounted or removed.
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ? PLApplication.getContext()
            .getExternalCacheDir() : PLApplication.getContext().getCacheDir();
  }

  /**
   * @param url URL to check for (as String)
   * @return Returns file instance equivalent to URL in cache dir.
   */
  public static File getCachedFile(String url) {
    return getCachedFile(url, true);
  }

  /**
   * With encode true the file name is the MD5 hex of the URL, giving a flat 32-character name
   * inside the cache directory; with encode false the string is used as a relative path.
   */
  public static File getCachedFile(String url, boolean encode) {
    return new File(getCache(), encode ? getEncodedUrl(url) : url);
  }

  /**
   * Reads only the image bounds, then closes the stream, so callers need a fresh stream for the
   * actual decode. A size of -1 means the screen width. The sample size is 2 raised to the rounded
   * log2 of the larger side divided by size: for a 4000-pixel side and size 1024, log2(3.9) ≈ 1.97
   * rounds to 2, giving 4.
   */
  public static int getBitmapOptionsSampleSizeForStream(InputStream stream, int size) {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(stream, null, options);

    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Raw height and width of image
    int height = options.outHeight;
    int width = options.outWidth;
    int inSampleSize = 1;

    if (size == -1) {
      size = PLUtil.getScreenSize().x;
    }

    // Images already within size on both sides decode at full resolution with sample size 1.
    if (height > size || width > size) {
      // Power of two that brings the larger side close to the requested size
      inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(
              (double) size / (double) Math.max(height, width))
              / Math.log(0.5d)));
    }
    return inSampleSize;
  }

  /**
   * Decodes at the given sample size and closes the stream; returns null when the data can't be
   * decoded.
   */
  public static Bitmap getBitmapForStream(InputStream stream, int scale) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = scale;
    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Needs two independent streams over the same image, because the bounds pass consumes and closes
   * the first. Returns null when boundsStream is null or decoding runs out of memory.
   */
  public static Bitmap decodeStream(InputStream boundsStream, InputStream bitmapStream, int size) {
    Bitmap bitmap = null;
    if (boundsStream != null) {
      try {
        int scale = PLUtil.getBitmapOptionsSampleSizeForStream(boundsStream, size);
        bitmap = PLUtil.getBitmapForStream(bitmapStream, scale);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      }
    }
    return bitmap;
  }

  /**
   * -1 as targetWidth means the screen size for both targets. The sample size is the smaller
   * integer ratio of photo to target: a 3264x2448 photo for 1080x1920 gives min(3, 1) = 1. A ratio
   * of 0, for a photo smaller than the target, is treated as 1 by the decoder. Targets must be
   * non-zero, since only OutOfMemoryError is caught and a zero divisor throws.
   */
  public static Bitmap decodeFile(File f, int targetWidth, int targetHeight) {
    Bitmap bitmap = null;
    try {
      if (targetWidth == -1) {
        Point size = getScreenSize();
        targetWidth = size.x;
        targetHeight = size.y;
      }

      // Get the dimensions of the bitmap
      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      bmOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(f.getPath(), bmOptions);
      int photoW = bmOptions.outWidth;
      int photoH = bmOptions.outHeight;

      // Determine how much to scale down the image
      int scaleFactor = Math.min(photoW / targetWidth, photoH
              / targetHeight);

      // Decode the image file into a Bitmap sized to fill the view
      bmOptions.inJustDecodeBounds = false;
      bmOptions.inSampleSize = scaleFactor;
      // Marks the decoded pixels as purgeable with shareable input, options honored only by older
      // platforms.
      bmOptions.inInputShareable = true;
      bmOptions.inPurgeable = true;

      bitmap = BitmapFactory.decodeFile(f.getPath(),
              bmOptions);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Uses size as both target width and height; -1 means the screen size.
   */
  public static Bitmap decodeFile(File f, int size) {
    return decodeFile(f, size, size);
  }

  /**
   * @param f File to get bitmap for.
   * @return Bitmap of file f.
   */
  public static Bitmap decodeFile(File f) {
    return decodeFile(f, -1);
  }

  /**
   * @param imageView Image view to have its resources released (set null).
   */
  public static void clearImageView(ImageView imageView) {
    // Detaching the callback stops the old drawable from holding a reference back to the view
    // before both drawables are cleared.
    Drawable d = imageView.getDrawable();
    if (d != null) {
      d.setCallback(null);
    }
    imageView.setImageDrawable(null);
    imageView.setBackgroundDrawable(null);
  }

  /**
   * Merges concurrent requests for the same URL: the first call starts a task and later calls
   * before it finishes only queue their callback on it. Every queued callback gets the same
   * bitmap, or null. loadBitmap and onPostExecute both use the task map, and onPostExecute runs on
   * the main thread.
   */
  public static void loadBitmap(String url, int width, int height, BitmapLoadedCallback callback) {
    LoadBitmapTask task = loadBitmapTasks.get(url);
    if (task == null) {
      task = new LoadBitmapTask(url, width, height, callback);
      loadBitmapTasks.put(url, task);
      PLUtil.executeAsyncTask(task);
    } else {
      task.addCallback(callback);
    }
  }

  /**
   * Concatenates lines with no separators, so "a\nb" reads as "ab". A missing file returns "", and
   * a file that exists but can't be opened returns null.
   */
  public static String getStringFromFile(File file) {
    String contents = null;
    if (file.exists()) {
      Scanner scanner;
      try {
        scanner = new Scanner(file);
        contents = "";
      } catch (FileNotFoundException e) {
        return contents;
      }
      while (scanner.hasNextLine()) {
        contents = contents + scanner.nextLine();
      }
      scanner.close();
    } else {
      contents = "";
    }
    return contents;
  }

  /**
   * Receives the URL and the decoded bitmap, which is null when neither the cache nor the download
   * produced a decodable file.
   */
  public abstract static class BitmapLoadedCallback {
    public abstract void bitmapLoaded(String url, Bitmap bitmap);
  }

  private static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Concurrent queue because callbacks are added from the calling thread while the task is in
     * flight and drained in onPostExecute.
     */
    private Queue<BitmapLoadedCallback> callbacks;
    private String url;
    private int width;
    private int height;

    public LoadBitmapTask(String url, int width, int height, BitmapLoadedCallback callback) {
      this.url = url;
      this.callbacks = new ConcurrentLinkedQueue<BitmapLoadedCallback>();
      // A null callback is skipped here, while addCallback passes straight to the queue, which
      // throws NullPointerException on null.
      if (callback != null) {
        this.callbacks.offer(callback);
      }
      this.width = width;
      this.height = height;
    }

    public void addCallback(BitmapLoadedCallback callback) {
      this.callbacks.add(callback);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      // Checks the cache file named by the URL's MD5 first and only downloads through
      // Api.getAndSaveStaticResource when it is missing.
      File file = getCachedFile(url);
      Bitmap bitmap = null;
      if (file != null && file.exists()) {
        bitmap = decodeFile(file, width, height);
      } else {
        file = Api.getAndSaveStaticResource(url);
        if (file != null && file.exists()) {
          bitmap = decodeFile(file, width, height);
        }
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // Removed before callbacks run, so a loadBitmap call made from inside a callback starts a
      // fresh task instead of joining this finished one.
      loadBitmapTasks.remove(url);
      for (BitmapLoadedCallback callback = callbacks.poll(); callback != null; callback = callbacks
              .poll()) {
        callback.bitmapLoaded(url, bitmap);
      }
    }
  }

  /**
   * Get an encoded URL
   *
   * @param url URL to encode
   * @return MD5 encoded URL suitable to be just a filename without directory traversal (against
   * paths in pathname).
   */
  public static final String getEncodedUrl(String url) {
    return PLUtil.md5(url);
  }

  /**
   * Hashes the string's bytes in the platform default charset and prints each digest byte as two
   * lower-case hex digits, giving 32 characters; returns "" if MD5 is unavailable.
   */
  public static final String md5(final String s) {
    final String MD5 = "MD5";
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest
              .getInstance(MD5);
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String, two digits per byte
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Masking with 0xFF turns the signed byte into 0-255, and the loop pads values below 16,
        // e.g. 0x0A to "0a".
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  public static void Log(String log) {
  }

  /**
   * Gives subclasses and same-package code direct access to the fetch-time preferences.
   */
  protected static SharedPreferences getUpdatedTimes() {
    return updatedTimes;
  }

  /**
   * Sets a size-by-size left compound drawable on the text view. The default image is used only
   * when f is null or missing; a file that fails to decode still yields a BitmapDrawable around a
   * null bitmap. defaultImage must be non-null whenever the file is absent.
   */
  public static void setTextViewProfileImage(TextView textView, File f,
                                             Drawable defaultImage, int size) {
    // Set profile image
    Drawable d = null;
    if (f != null && f.exists()) {
      Resources res = PLApplication.getContext().getResources();
      d = new BitmapDrawable(res, decodeFile(f, size));
    }
    if (d == null) {
      d = defaultImage;
    }
    // setCompoundDrawables uses the drawable's bounds as they stand, so the bounds must be set
    // first.
    d.setBounds(0, 0, size, size);
    textView.setCompoundDrawables(d, null, null, null);
  }

  /**
   * Sizes the image to the one_line_row_height dimension, converted to pixels.
   */
  public static void setTextViewProfileImage(TextView textView, File f,
                                             Drawable defaultImage) {
    int size = (int) PLApplication.getContext().getResources().getDimension(
            R.dimen.one_line_row_height);
    setTextViewProfileImage(textView, f, defaultImage, size);
  }

  /**
   * Reads values with getInt; an element that can't be read as an int stops the loop, keeping the
   * values before it. A null array returns an empty list.
   */
  public static List<Integer> integerListFromJSONArray(JSONArray arr) {
    List<Integer> ret = new ArrayList<Integer>();
    if (arr != null) {
      try {
        for (int i = 0; i < arr.length(); i++) {
          ret.add(arr.getInt(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Title-cases only the first character of each space-separated part and leaves the rest as is;
   * repeated spaces survive because empty parts are kept, so "new  york" becomes "New  York".
   */
  public static String capitalize(String s) {
    List<String> buffer = Lists.newArrayList();
    for (String part : s.split(" ")) {
      char[] chars = part.toCharArray();
      if (chars.length > 0) {
        chars[0] = Character.toTitleCase(chars[0]);
      }
      buffer.add(new String(chars));
    }
    return TextUtils.join(" ", buffer);
  }

  /**
   * Keeps a most-recent-first list of at most five IDs under key: with stored "4,2,9" and id 2 the
   * result is "2,4,9"; a sixth distinct ID pushes out the oldest.
   */
  public static void updateRecent(String key, int id) {
    LinkedList<Integer> recent = Lists.newLinkedList(PLUtil.getSetting(key));
    if (recent.contains(id)) {
      // The Integer cast selects remove(Object); a plain int would remove by index instead.
      recent.remove((Integer) id);
    }
    recent.addFirst(id);
    while (recent.size() > 5) {
      recent.removeLast();
    }
    PLUtil.addSetting(key, recent);
  }

  /**
   * Black first line and the setting_value colour for the second, at 18 and 14 dip.
   */
  public static CharSequence apply2LineStyle(String line1, String line2) {
    return apply2LineStyle(line1, line2, Color.BLACK, PLApplication.getContext().getResources()
            .getColor(R.color.setting_value));
  }

  public static CharSequence apply2LineStyle(String line1, String line2, int line1Color,
                                             int line2Color) {
    return apply2LineStyle(line1, line2, line1Color, line2Color, 18, 14);
  }

  /**
   * Sizes are in dip because AbsoluteSizeSpan is created with dip set to true. The second line is
   * appended after a newline only when validateString accepts it, so null, "", "None" and "null"
   * give a single line.
   */
  public static CharSequence apply2LineStyle(String line1, String line2, int line1Color,
                                             int line2Color, int line1Size, int line2Size) {
    SpannableString string1 = new SpannableString(line1);
    CharSequence sequence = string1;
    string1.setSpan(new AbsoluteSizeSpan(line1Size, true), 0, string1.length(), 0);
    string1.setSpan(new ForegroundColorSpan(line1Color), 0, string1.length(), 0);
    if (validateString(line2)) {
      SpannableString subText = new SpannableString(line2);
      subText.setSpan(new AbsoluteSizeSpan(line2Size, true), 0, subText.length(), 0);
      subText.setSpan(new ForegroundColorSpan(line2Color), 0, subText.length(), 0);
      sequence = TextUtils.concat(sequence, "\n", subText);
    }
    return sequence;
  }

  /**
   * On devices with telephony the number is cleaned and dialled, or called directly in the admin
   * app via ACTION_CALL. Other devices view a URI made from SKYPE_PREFIX and the raw number. If no
   * activity handles the intent, the same action is retried with a plain "tel:" URI of the raw
   * number, and a second failure propagates.
   */
  public static void callPhone(String number, Context context) {
    boolean isDevicePhone = PLApplication.getContext().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    Intent i = new Intent(Intent.ACTION_VIEW);
    if (isDevicePhone) {
      i = new Intent(isAdminApp() ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
      // Parentheses, spaces and dashes are removed and x/X become ';', so "(555) 123-4567 x12"
      // becomes "5551234567;12"; URL encoding then turns ';' into "%3B".
      String s = number.replace("x", ";").replace("X", ";").replace("(", "")
              .replace(")", "").replace(" ", "").replace("-", "");
      try {
        String n = URLEncoder.encode(s, "UTF-8");
        PLLog.error("number: " + n);
        i.setData(Uri.parse("tel:" + n));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else {
      i.setData(Uri.parse(SKYPE_PREFIX + number));
    }
    try {
      context.startActivity(i);
    } catch (ActivityNotFoundException e) {
      i.setData(Uri.parse("tel:" + number));
      context.startActivity(i);
    }
  }

  /**
   * Tries SENDTO, SEND, SEND_MULTIPLE and VIEW in that order on one mailto intent and stops at the
   * first action some activity accepts; a toast reports failure only when every action is
   * rejected.
   */
  public static void sendEmail(String email, Context context) {
    List<String> actions = Lists.newArrayList(Intent.ACTION_SENDTO, Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_VIEW);

    final Intent i = new Intent("", Uri.parse("mailto:" + email));
    boolean activityLaunched = false;
    for (String action : actions) {
      try {
        i.setAction(action);
        context.startActivity(i);
        activityLaunched = true;
        break;
      } catch (ActivityNotFoundException e) {
        // Maybe user doesn't have this app
      }
      Log.e(context.getPackageName(), "Unable to handle <" + action + ">. Trying next action...");
    }
    if (!activityLaunched) {
      Toast.makeText(context, "Email has not been setup on this device.",
              Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens a geo URI query for the address; when no app handles it, the same intent is retried with
   * a web maps query URL, and a second failure propagates.
   */
  public static void viewAddress(String address, String name, Context context) {
    String addressUri = String.format("geo:0,0?q=%1$s", address);
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(addressUri));
    try {
      context.startActivity(i);
    } catch (ActivityNotFoundException e) {
      i.setData(Uri.parse(String.format("http://maps.google.com/maps?q=%1$s", address)));
      context.startActivity(i);
    }
  }

  public static void visitWebsite(String url, Context context) {
    if (validateString(url)) {
      String s = url;
      if (!s.startsWith("http")) {
        s = "http://" + url;
      }
      final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
      try {
        context.startActivity(i);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(context, "Feature unavailable.", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Opens the file with any image viewer; a missing file does nothing and launch failures are
   * logged only.
   */
  public static void viewImage(Context context, File image) {
    if (image != null && image.exists()) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(Uri.fromFile(image), "image/*");
      try {
        context.startActivity(i);
      } catch (Exception e) {
        PLLog.printStackTrace(e);
      }
    }
  }

  public static void openPDF(Context context, File pdf) {
    openPDF(context, pdf, null, null);
  }

  /**
   * Asks the package manager whether any activity accepts the PDF type first. If none does, or
   * launching fails, and backupUrl is given, the URL opens in the in-app CustomLink activity with
   * the title. A missing file or null package manager does nothing.
   */
  public static void openPDF(Context context, File pdf, String title, String backupUrl) {
    if (pdf != null && pdf.exists()) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setType("application/pdf");
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        boolean openInGoogleDocs = false;
        if (activities.size() > 0) {
          try {
            intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
            context.startActivity(intent);
          } catch (Exception e) {
            PLLog.printStackTrace(e);
            openInGoogleDocs = true;
          }
        } else {
          openInGoogleDocs = true;
        }
        if (backupUrl != null && openInGoogleDocs) {
          // Load the backup URL in a web view
          Intent i = new Intent(context, CustomLink.class);
          i.putExtra("url", backupUrl);
          i.putExtra("title", title);
          context.startActivity(i);
        }
      }
    }
  }

  /**
   * Indeterminate spinner using the compatibility library's medium progress drawable; touching
   * outside never dismisses it, and back dismisses only when cancellable is true.
   */
  public static ProgressDialog getProgressDialog(Context context, String message,
                                                 boolean cancellable) {

    ProgressDialog loadingDialog = new ProgressDialog(context);
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.setCancelable(cancellable);
    loadingDialog.setIndeterminate(true);
    loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(
            R.drawable.abs__progress_medium_holo));
    loadingDialog.setMessage(message);
    return loadingDialog;
  }

  /**
   * True when the device has a rear or a front camera.
   */
  public static boolean isCameraAvailable(Context context) {
    PackageManager packageManager = context.getPackageManager();
    return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
  }

  /**
   * Looks only at enabled providers and prefers network over GPS; returns null when neither is
   * enabled. A null lm is replaced by the system service from context.
   */
  public static String getPreferredLocationProvider(Context context, LocationManager lm) {
    if (lm == null) {
      lm = (LocationManager) context
              .getSystemService(Context.LOCATION_SERVICE);
    }
    List<String> providers = lm.getProviders(true);
    if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
      return LocationManager.NETWORK_PROVIDER;
    } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
      return LocationManager.GPS_PROVIDER;
    } else {
      return null;
    }
  }

  public static boolean isLocationEnabled(Context context, LocationManager lm) {
    return getPreferredLocationProvider(context, lm) != null;
  }

  /**
   * True when at least one activity resolves the bare action as a default-category intent.
   */
  public static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * Each constant needs a case in getResourceInfo; a constant without one gets a null URL, a null
   * key and the default method, staleness and success code.
   */
  public enum Resource {
    ACCOUNTS,
    ACCOUNTS_SEARCH,
    ACCOUNT,
    ACCOUNT_ASSIGNMENTS,
    ACCOUNT_ATTENDANCE,
    ACCOUNT_CLASS,
    ACCOUNT_CLASSES,
    ACCOUNT_DELIVERY_ADDRESS_CREATE,
    ACCOUNT_DELIVERY_ADDRESS_DELETE,
    ACCOUNT_DELIVERY_ADDRESS_UPDATE,
    ACCOUNT_LIBRARY,
    ACCOUNT_PROFILE_PICTURE_DELETE,
    ACCOUNT_PROFILE_PICTURE_UPDATE,
    ACCOUNT_UPDATE,
    ALERT_TRIGGERS,
    ALERT_TRIGGERS_DELETE,
    ALERT_TRIGGERS_PUT,
    ALERT_MARK_READ,
    ALERTS,
    ALERTS_COUNT,
    ALERTS_DELETE,
    ALERTS_MARK_READ,
    BATCHES_GET,
    BATCHES_DEFAULT_OPTIONS,
    BATCH_CREATE,
    BATCH_INFO,
    BATCH_PROGRESS,
    BATCH_SAMPLE,
    BATCH_SAMLE_AUDIO,
    BATCH_UPDATE,
    BUSINESS,
    BUSINESSES,
    BUSINESSES_SEARCH,
    BUSINESSES_TAGS,
    BUSINESSES_TYPES,
    CALENDARS,
    CALENDARS_VALIDITY,
    CALENDAR_EVENTS,
    CALENDAR_ORGS,
    CALENDAR_TRACKS_EVENTS,
    COMMUNITY_MEDIA,
    COMMUNITY_MEDIA_ORGS,
    COMMUNITY_MEDIA_SOURCES,
    DEPRECATED,
    DEVICE_TOKEN_POST,
    DEVICE_TOKEN_DELETE,
    DEVICE_TOKEN_PUT,
    DIRECTORY,
    FEEDS,
    FEEDS_ORGS,
    FEEDS_VALIDITY,
    FEED_ENTRIES,
    FEED_ENTRY_IDS,
    HOME_SCREEN,
    INBOX,
    INBOX_MESSAGE,
    INBOX_MESSAGE_AUDIO,
    INBOX_MESSAGE_DELETE,
    INBOX_MESSAGE_MARK_READ,
    LINKS,
    LINKS_ORGS,
    LINKS_VALIDITY,
    LOGIN,
    LOGIN_FACEBOOK,
    LOGIN_GOOGLE,
    MESSAGES,
    MESSAGE_NEW,
    MESSAGE_UPDATE,
    MESSAGE_DELETE,
    MESSAGE_INFO,
    MESSAGE_AUDIO,
    MESSAGE_LOCALIZED_CONTENT,
    ORG_MAP_SEARCH,
    ORG_STATUS_UPDATE,
    RECIPIENTS,
    RECIPIENTS_COUNT,
    SCHOOLS,
    SCHOOL_INFO,
    SCHOOL_SEARCH,
    STREAM,
    SUPER_BIO,
    SUBMIT_TIP,
    SURVEYS,
    SURVEY_INFO,
    SURVEY_SUBMIT,
    TEST_CALL,
    TEST_CALL_PHONE,
    TEST_CALL_INFO,
    TEST_CALL_CANCEL,
    TOP_STORIES,
    TRANSLATION_LANGUAGES,
    USER_INFO,
    USER_LOGOUT
  }

  /**
   * Selects which value getResourceInfo returns for a resource.
   */
  public enum ResourceSetting {
    LAST_FETCHED_KEY,
    STALE_MINUTES,
    RESOURCE_URL,
    HTTP_METHOD,
    SUCCESS_CODE
  }

  public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE;

    /**
     * Returns the verb text, which matches the constant's name for each of the four methods.
     */
    @Override
    public String toString() {
      String s = null;
      switch (this) {
        case GET:
          s = "GET";
          break;
        case POST:
          s = "POST";
          break;
        case DELETE:
          s = "DELETE";
          break;
        case PUT:
          s = "PUT";
          break;
      }
      return s;
    }
  }

  /**
   * Stored in the general settings, so clearSettings turns developer mode off.
   */
  public static boolean isDeveloperMode() {
    return getSetting("developer_mode", false);
  }

  public static void setDeveloperMode(boolean enabled) {
    addSetting("developer_mode", enabled);
  }

  /**
   * Copies in 1 KB chunks until read reports end of stream; returns true on success and false
   * after any IOException.
   */
  public static boolean copyFile(File fileIn, File fileOut) {
    try {
      InputStream in = new FileInputStream(fileIn);
      OutputStream out = new FileOutputStream(fileOut);
      byte[] buf = new byte[1024];
      int len;
      while (0 < (len = in.read(buf))) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      return true;
    } catch (IOException e) {
      PLLog.printStackTrace(e);
    }
    return false;
  }

  /**
   * URI prefix that callPhone puts before the unmodified number on devices without telephony.
   */
  private static final String SKYPE_PREFIX = "skype:+1 ";

  /**
   * Builds one explicit capture intent per installed camera app, each told to write to the cache
   * file for imagePath, and offers them beside a gallery picker in a single chooser. The result
   * arrives in onActivityResult with requestCode; pass the same imagePath to
   * getUriFromAddImageIntent.
   */
  public static void openAddImageIntent(Activity activity, String imagePath, int requestCode) {
    List<Intent> cameraIntents = new ArrayList<Intent>();
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    List<ResolveInfo> listCam = activity.getPackageManager().queryIntentActivities(captureIntent,
            0);
    for (ResolveInfo res : listCam) {
      String packageName = res.activityInfo.packageName;
      Intent intent = new Intent(captureIntent);
      // Targeting each camera activity explicitly lets the chooser list it as a separate entry
      // that keeps the EXTRA_OUTPUT destination.
      intent.setComponent(new ComponentName(res.activityInfo.packageName,
              res.activityInfo.name));
      intent.setPackage(packageName);
      intent.putExtra(MediaStore.EXTRA_OUTPUT,
              Uri.fromFile(PLUtil.getCachedFile(imagePath)));
      cameraIntents.add(intent);
    }

    Intent galleryIntent = new Intent();
    galleryIntent.setType("image/*");
    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

    Intent chooserIntent = Intent
            .createChooser(galleryIntent, "Add image from...");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
            .toArray(new Parcelable[]{}));

    activity.startActivityForResult(chooserIntent, requestCode);
  }

  /**
   * Returns the cached camera output file for a camera result (or missing data),
   * otherwise the URI of the picked image.
   */
  public static Uri getUriFromAddImageIntent(Intent data, String imagePath) {
    // A camera app that honoured EXTRA_OUTPUT may return no data at all, so a null intent is also
    // treated as a camera result.
    final boolean isCamera = (data == null) || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());

    return isCamera ? Uri.fromFile(PLUtil.getCachedFile(imagePath))
            : (data == null ? null : data.getData());
  }

  /**
   * Decodes the picked image at 1024, then 768, 512 and 256 px, moving to the next size when a
   * size can't be decoded or runs out of memory. The first size that fits is rotated upright and
   * written as PNG to the cache file for savePath. Returns null if the image cannot be decoded or
   * every size runs out of memory. An IOException while opening the streams ends all attempts and
   * returns null.
   */
  public static File getFileFromAddImageIntent(final Context context, Uri imageUri, String savePath) {
    File image = null;
    try {
      // Try progressively smaller sizes until the bitmap fits in memory.
      for (int i : new int []{1024, 768, 512, 256}) {
        try {
          // Two streams are opened because decodeStream reads the bounds from the first and closes
          // it before decoding the second.
          Bitmap bmp = PLUtil.decodeStream(context.getContentResolver().openInputStream(imageUri),
                  context.getContentResolver().openInputStream(imageUri),
                  i);

          // decodeStream gives null when it runs out of memory too, so the next size is tried.
          if (bmp == null) {
            continue;
          }

          // Rotate the bitmap to match the image's stored orientation.
          bmp = PLUtil.rotateBitmap(context, bmp, imageUri);

          File tmp = PLUtil.getCachedFile(savePath);
          // PNG is lossless, so the quality argument 0 has no effect on the output.
          bmp.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(tmp));
          image = tmp;
          break;
        } catch (OutOfMemoryError e) {
          // Fall through to the next smaller size.
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Reads the image rotation in degrees, from the media store if it knows the URI,
   * otherwise from the EXIF data of the file.
   */
  public static int getImageRotation(final Context context, final Uri imageUri) {
    int rotation = 0;

    Cursor cursor = null;

    try {
      cursor = context.getContentResolver().query(
              imageUri,
              new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
              null,
              null,
              null);
    } catch (IllegalArgumentException e) {
      // Do nothing here.
    }

    // When the media store answers, only a single-row result is read; any other row count keeps
    // rotation 0 without consulting EXIF.
    if (cursor != null) {
      // Only trust the cursor if it holds exactly one entry for this URI.
      if (cursor.getCount() == 1) {
        cursor.moveToFirst();
        rotation = cursor.getInt(0);
      }
    } else {
      // A null cursor means the URI isn't a media store item, so the path is read as a file and
      // its EXIF orientation mapped to degrees; orientations other than the three rotations,
      // including mirrored ones, give 0.
      try {
        int orientation = new ExifInterface(imageUri.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180;
            break;

          case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270;
            break;

          case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return rotation;
  }

  /**
   * Rotates the bitmap to compensate for the stored orientation of the image.
   */
  public static Bitmap rotateBitmap(final Context context, final Bitmap bmp, final Uri imageUri) {
    try {
      int rotation = getImageRotation(context, imageUri);

      if (rotation != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    return bmp;
  }

  /**
   * A stored "orgLabel" or "orgLabelPlural" wins; otherwise the K12 market gets "School(s)" and
   * every other market "Organization(s)".
   */
  public static String getOrgLabel(boolean plural) {
    if (plural) {
      return PLUtil.getSetting("orgLabelPlural", isK12Market() ? "Schools" : "Organizations");
    } else {
      return PLUtil.getSetting("orgLabel", isK12Market() ? "School" : "Organization");
    }
  }

  public static String getMarket() {
    return PLUtil.getSetting("market", "K12");
  }

  /**
   * Checks the comma-separated "my_orgs" setting; always false when no account is logged in.
   */
  public static boolean isMyOrg(int orgID) {
    if (PLUtil.isLoggedIn()) {
      HashSet<Integer> myOrgIDs = Sets.newHashSet(PLUtil.getSetting("my_orgs"));
      return myOrgIDs.contains(orgID);
    } else {
      return false;
    }
  }

  /**
   * True for the stored login organization or any organization in "my_orgs".
   */
  public static boolean newFeedShouldBeSelected(int orgID) {
    return PLUtil.getSetting("login_organization", 0) == orgID || PLUtil.isMyOrg(orgID);
  }

  /**
   * Adds the calendar's ID to the comma-separated selection stored under a key suffixed per
   * calendar type, leaving an already selected ID in place.
   */
  public static void selectCalendar(Cal cal) {
    List<String> selectedCalendars = Lists.newArrayList(split(PLUtil.getSetting("calendars_selected_native" + cal.getSettingSuffix(), "")));
    String id = String.valueOf(cal.getId());
    if (!selectedCalendars.contains(id)) {
      selectedCalendars.add(id);
    }
    PLUtil.addSetting("calendars_selected_native" + cal.getSettingSuffix(), join(selectedCalendars));
  }

  /**
   * Sets the screen name only for this app-view hit and clears it afterwards, so later hits from
   * the shared tracker don't carry it. Invalid titles send nothing.
   */
  public static void analyticsSendView(String viewTitle) {
    if (PLUtil.validateString(viewTitle)) {
      Tracker tracker = EasyTracker.getInstance(PLApplication.getContext());
      tracker.set("&cd", viewTitle);
      tracker.send(MapBuilder.createAppView().build());
      tracker.set("&cd", null);
    }
  }

    public static void analyticsTrackEvent(PLActivity activity, String action) {
        analyticsTrackEvent(activity, action, "");
    }

    /**
     * The activity's analytics view title becomes the event category, with value 1.
     */
    public static void analyticsTrackEvent(PLActivity activity, String action, String label) {
        analyticsTrackEvent(activity.getAnalyticsViewTitle(), action, label, 1);
    }

    public static void analyticsTrackEvent(String category, String action) {
        analyticsTrackEvent(category, action, "", 1);
    }

  /**
   * Sends one event hit through the shared tracker; label may be empty.
   */
  public static void analyticsTrackEvent(String category, String action, String label, long value) {
    Tracker tracker = EasyTracker.getInstance(PLApplication.getContext());
    tracker.send(MapBuilder.createEvent(category,  // Event category (required)
            action,  // Event action (required)
            label,  // Event label
            value)   // Event value
            .build());
  }

  /**
   * Sends a timing hit; the interval is in milliseconds, unlike the nanosecond values kept by
   * startTiming and stopTiming.
   */
  public static void analyticsSendTiming(String category, long intervalInMilliseconds, String name, String label) {
    Tracker tracker = EasyTracker.getInstance(PLApplication.getContext());
    tracker.send(MapBuilder.createTiming(category,     // Timing category (required)
            intervalInMilliseconds,  // Timing interval in milliseconds (required)
            name,  // Timing name
            label)   // Timing label
            .build());
  }

  /**
   * Sets custom dimension 1 and the app ID field to the virtual host on the shared tracker, so
   * every later hit carries it; nothing is set when the host is invalid.
   */
  public static void analyticsSetVirtualHost() {
    if (PLUtil.validateString(PLUtil.getVirtualHost())) {
      Tracker tracker = EasyTracker.getInstance(PLApplication.getContext());
      tracker.set(Fields.customDimension(1), PLUtil.getVirtualHost());
      tracker.set("&aid", PLUtil.getVirtualHost());
    }
  }

    /**
     * Parses a JSON array into its raw element objects; unparsable text, including "", gives an
     * empty list.
     */
    public static List getListFromJsonArrayString(String jsonArrayStr) {
        List list = new ArrayList();
        try {
            JSONArray a = new JSONArray(jsonArrayStr);
            for (int i = 0; i < a.length(); i++) {
                list.add(a.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the "roleTypes" setting as a JSON array of strings; unset or invalid data gives false.
     */
    public static boolean userIsParentOrStudent() {
        List roleTypes = getListFromJsonArrayString(getSetting("roleTypes",""));
        return roleTypes.contains("PARENT") || roleTypes.contains("STUDENT");
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own
     * padding, so the four padding values are saved and restored around it.
     */
    public static void setBackgroundResource(View v, int resource) {
        int pL = v.getPaddingLeft();
        int pT = v.getPaddingTop();
        int pR = v.getPaddingRight();
        int pB = v.getPaddingBottom();
        v.setBackgroundResource(resource);
        v.setPadding(pL, pT, pR, pB);
    }

  /**
   * Maps the market setting to a brand drawable; unknown markets get the same drawable as K12.
   */
  public static int getBrandstamp() {
    String market = PLUtil.getMarket();
    return "K12".equals(market) ? R.drawable.brandstamp_parentlink :
            "BELRIRIX".equals(market) ? R.drawable.brandstamp_belririx :
                    "ASSOCIATION".equals(market) ? R.drawable.brandstamp_memberspark :
                            "GOVERNMENT".equals(market) ? R.drawable.brandstamp_cloudspeaker : R.drawable.brandstamp_parentlink;
  }

  /**
   * Animates the map camera so that all given markers are visible.
   *
   * @param supportMapFragment fragment holding the map
   * @param markers            markers to fit
   */
  public static void zoomMapToFitMarkers(final SupportMapFragment supportMapFragment, final List markers) {
    // A null fragment or an empty or null marker list leaves the camera untouched.
    if (supportMapFragment == null || markers == null || markers.isEmpty()) {
      return;
    }

    final int zoomDuration = 1500; // ms
    final int mapPadding = 150; // pixels
    final int zoomLevel = 15;
    final LatLngBounds bounds = calculateBoundsForMarkers(markers);
    CameraUpdate cu;
    // With one marker the bounds collapse to its position, so northeast is that point and the
    // camera centres on it at zoom 15.
    if (markers.size() <= 1) {
      cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, zoomLevel);
    } else {
      // Passing the view's measured size lets newLatLngBounds fit the markers with 150 px padding
      // on each edge.
      int width = supportMapFragment.getView().getMeasuredWidth();
      int height = supportMapFragment.getView().getMeasuredHeight();
      cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, mapPadding);
    }

    supportMapFragment.getMap().animateCamera(cu, zoomDuration, null);
  }

  /**
   * Every element must be a Marker; the cast fails otherwise. The bounds builder throws
   * IllegalStateException on an empty list, which zoomMapToFitMarkers rules out first.
   */
  public static LatLngBounds calculateBoundsForMarkers(List markers) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    Iterator markerIterator = markers.iterator();
    while (markerIterator.hasNext()) {
      Marker marker = (Marker) markerIterator.next();
      builder.include(marker.getPosition());
    }
    return builder.build();
  }

  /**
   * <br>, <br/> and <br /> become newlines, &nbsp; becomes a space, and every other tag is
   * removed. The result is trimmed, so "<p>Hi<br/>there&nbsp;</p>" gives "Hi\nthere". Other
   * entities are left as they are.
   */
  public static String stripHTMLFromString(String s) {
    // Each tag is removed non-greedily, so only the text between one '<' and the next '>' goes.
    return s.replaceAll("<br ?/?>", "\n").replace("&nbsp;", " ").replaceAll("<.*?>", "").trim();
  }

  /**
   * Iterates over a list to determine if it's all of a specific class.
   * <p/>
   * The number of checked items can be limited to the first one, or none at all. An example
   * usage could be:
   * <p/>
   * List<String> data = PLUtil.typeSafeCast(list, String.class, PLUtil.TypeCheck.FIRST);
   * <p/>
   * This will cause this method to throw a class cast exception if the first item in the list is
   * of the wrong type.
   * <p/>
   * Use {@link PLUtil.TypeCheck#ALL} with caution against large datasets.
   *
   * @param list  list to cast against the class
   * @param klass class to perform the cast against
   * @param check type of cast mode to perform
   * @param <T>   {@link Class} to convert list into
   * @return same <code>list</code> parameter
   */
  public static <T> List<T> typeSafeCast(List list, Class<T> klass, TypeCheck check) {
    if (klass == null) {
      throw new IllegalArgumentException("non-null class parameter required");
    }
    // Nothing is checked for NONE or an empty list; the list is returned unchanged either way.
    if (check != TypeCheck.NONE && list != null && list.size() > 0) {
      for (Object item : list) {

        // Null items pass the check; with FIRST the loop stops after the first item even when that
        // item is null, so [null, 5] passes as a String list.
        if (item != null && !klass.isAssignableFrom(item.getClass())) {
          throw new ClassCastException("List contained a(n) " + item.getClass().getCanonicalName()
                  + ", which is not a(n) " + klass.getCanonicalName());
        }

        if (check == TypeCheck.FIRST) {
          break;
        }
      }
    }
    return (List<T>) list;
  }

  /**
   * Uses the stored "timezone" ID, defaulting to the device's zone; an unknown ID throws
   * IllegalArgumentException from DateTimeZone.forID.
   */
  public static DateTimeZone getLoginOrgTimezone() {
    String tz = PLUtil.getSetting("timezone", TimeZone.getDefault().getID());
    return DateTimeZone.forID(tz);
  }

  /**
   * Parses a date string in the API's UTC format and returns a DateTime with the same
   * date and time fields in the login organization's timezone.
   *
   * @param utcDateString The UTC date string in PLUtil.getApiDateFormatUtc()
   * @return A DateTime in the login organization's timezone with the fields of utcDateString.
   */
  public static DateTime parseUTCDateStringAsLocalTime(String utcDateString) {
    DateTime utcDateTime = DateTime.parse(utcDateString, PLUtil.getApiDateFormatUtc());
    // Copies the fields rather than converting the instant, so 08:30:00 UTC becomes 08:30:00 in
    // the organization's zone; a local time that doesn't exist there, inside a daylight-saving
    // gap, throws.
    DateTime localDateTime = new DateTime(utcDateTime.getYear(), utcDateTime.getMonthOfYear(), utcDateTime.getDayOfMonth(), utcDateTime.getHourOfDay(), utcDateTime.getMinuteOfHour(), utcDateTime.getSecondOfMinute(), utcDateTime.getMillisOfSecond(), PLUtil.getLoginOrgTimezone());
    return localDateTime;
  }

  /**
   * Executes the task on the thread pool executor where available, otherwise with execute.
   *
   * @param task        Task to execute
   * @param taskParams  Task parameters, may be null/empty.
   * @param <Params>
   * @param <Progress>
   * @param <Result>
   */
  public static <Params, Progress, Result>
  void executeAsyncTask(AsyncTask<Params, Progress, Result> task, Params... taskParams) {
    // From Honeycomb, plain execute runs tasks one at a time, so the thread pool executor is
    // chosen to let tasks such as bitmap loads run in parallel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
    } else {
      task.execute(taskParams);
    }
  }

  /**
   * Records the start in nanoseconds; calling it again before stopTiming overwrites the earlier
   * start.
   */
  public static void startTiming(String name) {
    long startTime = System.nanoTime();
    timings.put(name + "_start", startTime);
  }

  /**
   * Adds the new interval to any earlier total for the same name.
   */
  public static void stopTiming(String name) {
    stopTiming(name, true);
  }

  /**
   * Requires an earlier startTiming for the same name, because the start value is unboxed. With
   * addToPrevious a run of 2 ms after an earlier 3 ms leaves 5 ms stored, in nanoseconds;
   * otherwise the total is replaced.
   */
  public static void stopTiming(String name, boolean addToPrevious) {
    long endTime = System.nanoTime();
    timings.put(name + "_end", endTime);
    long duration = endTime - timings.get(name + "_start");
    if (addToPrevious && timings.containsKey(name)) {
      duration += timings.get(name);
    }
    timings.put(name, duration);
  }

  /**
   * Removes the total together with the start and end marks, so the next stopTiming needs a new
   * startTiming.
   */
  public static void clearTiming(String name) {
    timings.remove(name);
    timings.remove(name + "_start");
    timings.remove(name + "_end");
  }

  /**
   * Accumulated nanoseconds for the name, or 0 when none is recorded.
   */
  public static long getTiming(String name) {
    return timings.containsKey(name) ? timings.get(name) : 0;
  }

  public enum TypeCheck {
    /**
     * Doesn't type check.
     */
    NONE,


    /**
     * Only checks the first item.
     */
    FIRST,

    /**
     * Checks each object in the list. May take a while with large collections.
     */
    ALL

  }
}
