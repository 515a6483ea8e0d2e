/*
 * Adds app-specific helpers to the shared utility class: background tasks that copy an
 * organization's feeds, media sources and calendars from the API into the local ORMLite database,
 * a task that saves the user's source selections to settings and broadcasts the change, and a task
 * that downloads an inbox audio message and plays it in a dialog with a live seek bar. The sync
 * and selection tasks share the static db helper and the inherited updated-time records. A sync
 * block runs only when its resource is stale, and a selection change clears the matching time so
 * the next load fetches again. Static, lazily filled caches hold fonts, the settings store and the
 * layout inflater, and a cached thread pool runs ad-hoc loads. The remaining methods read
 * selection and alert settings, format relative ages and map mash ids to the names used as
 * time-record keys.
 */
package com.belririx.pt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.belririx.pt.SourceSelection.SourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unqualified calls such as getSetting, isResourceStale, setUpdatedTime and sendBroadcast are not
 * defined here, so they resolve through the superclass chain.
 */
public class PLUtil extends net.dorrilin.common.PLUtil {
    /**
     * Fetches the given organization's source lists from the API and mirrors them into the
     * database, with one block per requested SourceType. Each block runs only when its resource is
     * stale. The callback fires on the UI thread once all blocks finish, or after the organization
     * lookup fails.
     */
    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {
        private PLCallback<Void, Void> callback;
        private Integer orgID;
        private EnumSet<SourceType> types;

        public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.callback = callback;
            this.types = types;
        }

        /**
         * Deletes this organization's rows whose ids are not in sourceIDsToKeep, and the arguments
         * choose the table. A non-null mashID selects feeds filtered to that mash; otherwise
         * calendars selects calendars filtered to type NATIVE; otherwise media sources for the
         * whole organization are used. SQL errors are printed and swallowed.
         */
        private void deleteSources(Organization organization, List sourceIDsToKeep, Integer mashID, boolean calendars) {
            try {
                Dao sources;
                if (mashID != null) {
                    sources = db.getFeeds();
                } else if (calendars) {
                    sources = db.getCalendars();
                } else {
                    sources = db.getMediaSources();
                }

                Where w = sources.deleteBuilder().where().eq("organizationID", organization.getId());

                if (mashID != null) {
                    w = w.and().eq("mashID", mashID);
                } else if (calendars) {
                    w = w.and().eq("type", "NATIVE");
                }

                // An empty keep-list skips the notIn clause, so every matching row for the
                // organization is deleted. Worked: keep [4, 7] with a mash id gives organizationID
                // = org AND mashID = m AND _id NOT IN (4, 7).
                if (!sourceIDsToKeep.isEmpty()) w = w.and().notIn("_id", sourceIDsToKeep);
                sources.delete((PreparedDelete) w.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        protected Void doInBackground(Void... params) {
            try {
                // Blocks run in the order news, sports, media, calendars. A SQLException on one
                // row is caught inside its loop, but one from this organization lookup ends the
                // whole task.
                Organization org = db.getOrganizations().queryForId(orgID);
                // One keep-list is reused by every block, and each later block clears it before
                // filling it.
                List<Integer> sourceIDsToKeep = new ArrayList<>();

                // News
                if (types.contains(SourceType.NEWS) && isResourceStale(Resource.FEEDS, orgID, MashName(Constants.MASH_ID_NEWS))) {
                    // Set when any row fails to save. It blocks both the timestamp update and the
                    // prune, so a partial download neither marks the data fresh nor deletes rows
                    // that failed to refresh.
                    boolean problems = false;
                    JSONArray jFeeds = Api.FeedsNewsGet(org);
                    // A null response leaves the timestamp untouched, so the resource stays stale
                    // and is fetched again on the next load.
                    if (jFeeds != null) {
                        for (int i = 0; i < jFeeds.length(); i++) {
                            Feed f = Feed.fromJSON(jFeeds.optJSONObject(i), org);
                            // Entries that Feed.fromJSON turns into null are skipped. Because they
                            // never reach the keep-list, a stored row with the same id is removed
                            // by the prune.
                            if (f != null) {
                                try {
                                    db.getFeeds().createOrUpdate(f);
                                    sourceIDsToKeep.add(f.getId());
                                } catch (SQLException e) {
                                    PLLog.printStackTrace(e);
                                    problems = true;
                                }
                            }
                        }

                        // The timestamp is written before pruning, and deleteSources swallows its
                        // own errors, so the block ends up marked fresh either way.
                        if (!problems) {
                            setUpdatedTime(Resource.FEEDS, orgID, MashName(Constants.MASH_ID_NEWS));
                            deleteSources(org, sourceIDsToKeep, Constants.MASH_ID_NEWS, false);
                        }
                    }
                }

                // Sports
                if (types.contains(SourceType.SPORTS) && isResourceStale(Resource.FEEDS, orgID, MashName(Constants.MASH_ID_SPORTS))) {
                    boolean problems = false;
                    sourceIDsToKeep.clear();
                    JSONArray jFeeds = Api.FeedsSportsGet(org);

                    if (jFeeds != null) {
                        for (int i = 0; i < jFeeds.length(); i++) {
                            Feed f = Feed.fromJSON(jFeeds.optJSONObject(i), org);
                            if (f != null) {
                                try {
                                    db.getFeeds().createOrUpdate(f);
                                    sourceIDsToKeep.add(f.getId());
                                } catch (SQLException e) {
                                    PLLog.printStackTrace(e);
                                    problems = true;
                                }
                            }
                        }

                        if (!problems) {
                            setUpdatedTime(Resource.FEEDS, orgID, MashName(Constants.MASH_ID_SPORTS));
                            deleteSources(org, sourceIDsToKeep, Constants.MASH_ID_SPORTS, false);
                        }
                    }
                }

                // Media
                if (types.contains(SourceType.MEDIA) && isResourceStale(Resource.COMMUNITY_MEDIA_SOURCES, orgID)) {
                    boolean problems = false;
                    sourceIDsToKeep.clear();
                    JSONObject jSources = Api.CommunityMediaSourcesGet(org);

                    if (jSources != null) {
                        // This response is an object with the list under "sources", while the feed
                        // and calendar calls return arrays directly.
                        JSONArray jSourcesArr = jSources.optJSONArray("sources");
                        for (int i = 0; i < jSourcesArr.length(); i++) {
                            MediaSource s = MediaSource.fromJSON(jSourcesArr.optJSONObject(i), org);
                            if (s != null) {
                                try {
                                    db.getMediaSources().createOrUpdate(s);
                                    sourceIDsToKeep.add(s.getId());
                                } catch (SQLException e) {
                                    PLLog.printStackTrace(e);
                                    problems = true;
                                }
                            }
                        }

                        if (!problems) {
                            setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                            deleteSources(org, sourceIDsToKeep, null, false);
                        }
                    }
                }

                // Calendars
                if ((types.contains(SourceType.CALENDARS) || types.contains(SourceType.CALENDARS_CAFETERIA)) && isResourceStale(Resource.CALENDARS, orgID, "native")) {
                    boolean problems = false;
                    sourceIDsToKeep.clear();
                    JSONArray jCalendars = Api.CalendarsGet(org);

                    if (jCalendars != null) {
                        for (int i = 0; i < jCalendars.length(); i++) {
                            JSONObject jCal = jCalendars.optJSONObject(i);

                            try {
                                Cal c;
                                // A new calendar gets the next color from Cal. An existing one is
                                // reloaded and updated in place, so a color it already has
                                // survives refreshes.
                                if (!db.getCalendars().idExists(jCal.optInt("calendarID"))) {
                                    c = Cal.fromJSON(jCal, org);
                                    c.setColor(Cal.getNextColor());
                                } else {
                                    c = db.getCalendars().queryForId(jCal.optInt("calendarID"));
                                    c.updateFromJSON(jCal);
                                }

                                sourceIDsToKeep.add(c.getId());
                                db.getCalendars().createOrUpdate(c);
                            } catch (SQLException e) {
                                PLLog.printStackTrace(e);
                                problems = true;
                            }
                        }

                        if (!problems) {
                            setUpdatedTime(Resource.CALENDARS, orgID, "native");
                        }
                    }
                }

                return null;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread. The callback is called without a null check, so a callback must
         * be supplied.
         */
        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }
    }

    /**
     * Saves the chosen source IDs for each SourceType in the map. Before saving, it clears the
     * matching updated-time record so the next load fetches again, and after saving it broadcasts
     * a change for that section. Map iteration order decides the processing order, and the
     * callback runs afterwards on the UI thread.
     */
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {
        private PLCallback<Void, Void> callback;
        private Map<SourceType, List<Integer>> sourceTypeListMap;

        public SelectOrgsSourcesTask(Map<SourceType, List<Integer>> inSourceTypeListMap, PLCallback<Void, Void> callback) {
            sourceTypeListMap = inSourceTypeListMap;
            this.callback = callback;
        }

        protected Void doInBackground(Void... params) {
            for (SourceType type : sourceTypeListMap.keySet()) {
                List<Integer> sourceIDs = sourceTypeListMap.get(type);
                switch (type) {
                    case NOTIFICATIONS:
                        clearUpdatedTime(Resource.INBOX);
                        // The previously followed IDs are copied before addSetting overwrites the
                        // setting. Reading them after the write would make the unfollow set come
                        // out empty.
                        Set<Integer> orgIDsToDisable = new HashSet<>(PLUtil.getSetting("inbox_following"));
                        Set<Integer> sourceIDsSet = new HashSet<>(sourceIDs);

                        PLUtil.addSetting("inbox_following", sourceIDs);

                        // Find those that should be unfollowed.
                        orgIDsToDisable.removeAll(sourceIDs);
                        // Each server call is skipped when its set is empty, so an empty selection
                        // only sends the unfollow call.
                        if (orgIDsToDisable.size() != 0) Api.AlertTriggersPutAnonymous(orgIDsToDisable, false);
                        if (!sourceIDs.isEmpty()) Api.AlertTriggersPutAnonymous(sourceIDsSet, true);
                        sendBroadcast("BROADCAST_INBOX_CHANGED");
                        break;
                    case NEWS:
                        // Clear updated time so this definitely refreshes.
                        PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, MashName(Constants.MASH_ID_NEWS));
                        PLUtil.addSetting("news_selected", sourceIDs);
                        sendBroadcast("BROADCAST_NEWS_CHANGED");
                        break;
                    case SPORTS:
                        // Clear updated time so this definitely refreshes.
                        PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, MashName(Constants.MASH_ID_SPORTS));
                        PLUtil.addSetting("sports_selected", sourceIDs);
                        sendBroadcast("BROADCAST_SPORTS_CHANGED");
                        break;
                    case CALENDARS:
                        // Clear updated time so this definitely refreshes.
                        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);
                        PLUtil.addSetting("calendars_selected_native", sourceIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case CALENDARS_CAFETERIA:
                        // Clear updated time so this definitely refreshes.
                        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");
                        PLUtil.addSetting("calendars_selected_native_CAFETERIA", sourceIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case MEDIA:
                        // Clear updated time so this definitely refreshes.
                        PLUtil.clearUpdatedTime(Resource.COMMUNITY_MEDIA);
                        PLUtil.addSetting("media_sources_selected", sourceIDs);
                        sendBroadcast("BROADCAST_MEDIA_CHANGED");
                        break;
                }
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }
    }

    /**
     * Downloads one inbox message's audio behind a cancellable progress dialog, then plays it in a
     * dialog with a seek bar and elapsed and total labels. The callback gets false on cancel,
     * download failure or a playback setup error. It gets true once the player dialog is
     * dismissed, whether playback finished or the user stopped it.
     */
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
        private Activity context;
        private Dialog audioDialog;
        private PLCallback<Boolean, Void> callback;
        /**
         * Shared by the UI handlers and the polling thread. isAudioPlaying keeps the poller alive
         * and gates seeking, and isAudioSeekBarTracking stops the poller from moving the bar while
         * the user drags it.
         */
        private boolean isAudioPlaying = false;
        private boolean isAudioSeekBarTracking = false;
        private int messageID;
        private MediaPlayer mPlayer;
        private ProgressDialog progressDialog;

        public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        /**
         * Dismissing the player dialog runs its dismiss listener, which stops and releases the
         * player. Before that dialog exists this does nothing, and it does not cancel a download
         * still in progress.
         */
        public void kill() {
            if (audioDialog != null && audioDialog.isShowing()) {
                audioDialog.dismiss();
            }
        }

        protected void onPreExecute() {
            // Cancelling the progress dialog cancels the task, which then goes through onCancelled
            // into onPostExecute.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DownloadAndPlayAudioTask.this.cancel(true);
                }
            });
            progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.abs__progress_medium_holo));
        }

        protected String doInBackground(Void... params) {
            // Returns the path of the downloaded local file, or null when the download failed.
            return Api.InboxAudioGet(messageID);
        }

        protected void onCancelled(String audioPath) {
            // Reuses the same cleanup path: onPostExecute dismisses the progress dialog and,
            // because isCancelled is true, reports false.
            onPostExecute(audioPath);
        }

        protected void onPostExecute(String audioPath) {
            progressDialog.dismiss();
            if (isCancelled()) {
                if (callback != null) {
                    callback.onPostExecute(false);
                }
            } else if (audioPath == null) {
                PLUtil.getAlertDialogBuilder(context).setTitle(R.string.error).setMessage(R.string.Could_not_download_audio).setNeutralButton(R.string.ok, null).show().setCanceledOnTouchOutside(false);

                if (callback != null) {
                    callback.onPostExecute(false);
                }
            } else {
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Natural completion dismisses the dialog, so the dismiss listener does the
                // cleanup for both completion and the Cancel button.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        audioDialog.dismiss();
                    }
                });
                try {
                    FileInputStream audio = new FileInputStream(audioPath);
                    mPlayer.setDataSource(audio.getFD());
                    // The player keeps its own handle on the descriptor once setDataSource
                    // returns, so the stream can be closed before prepare.
                    audio.close();
                    // prepare runs synchronously on the UI thread here, since onPostExecute runs
                    // there.
                    mPlayer.prepare();
                    mPlayer.setVolume(1.0f, 1.0f);
                    mPlayer.start();
                    isAudioPlaying = true;

                    LinearLayout linearLayout = (LinearLayout) GetPump().inflate(R.layout.inbox_audio_progress, null);

                    final SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.progress_bar);
                    final TextView textViewCurrent = (TextView) linearLayout.findViewById(R.id.progress_text_current);
                    final TextView textViewTotal = (TextView) linearLayout.findViewById(R.id.progress_text_total);

                    // The integer division happens before the float conversion. For example,
                    // 125400 ms gives 125 seconds, shown as 2:05, and 59999 ms gives 59, shown as
                    // 0:59.
                    float audioLength = mPlayer.getDuration() / 1000;
                    textViewTotal.setText(String.format("%1$s:%2$02d", (int) audioLength / 60, (int) audioLength % 60));

                    // The bar's range is in milliseconds, which matches getCurrentPosition and
                    // seekTo.
                    seekBar.setMax(mPlayer.getDuration());
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            isAudioSeekBarTracking = true;
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            isAudioSeekBarTracking = false;
                            // Seeks only when the thumb is released; while the user drags, only
                            // the bar moves.
                            if (isAudioPlaying) mPlayer.seekTo(seekBar.getProgress());
                        }
                    });

                    // Polls every 50 ms until isAudioPlaying turns false on dismissal. The views
                    // and the player are touched only inside runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            while (isAudioPlaying) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Update with the right thread.
                                context.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The null check covers updates that were queued just
                                        // before the dismiss listener set the player to null.
                                        if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
                                            int curPos = mPlayer.getCurrentPosition();
                                            seekBar.setProgress(curPos);

                                            float cur = curPos / 1000;
                                            // Uses the same whole-second math as the total label:
                                            // 61500 ms shows as 1:01.
                                            textViewCurrent.setText(String.format("%1$s:%2$02d", (int) cur / 60, (int) cur % 60));
                                        }
                                    }
                                });
                            }
                        }
                    }).start();

                    // The positive button, labelled cancel, has no listener, so pressing it just
                    // dismisses the dialog and triggers the dismiss listener.
                    audioDialog = PLUtil.getAlertDialogBuilder(context).setView(linearLayout).setPositiveButton(R.string.cancel, null).create();
                    // Touches outside are ignored, so playback stops only through the button,
                    // completion or kill.
                    audioDialog.setCanceledOnTouchOutside(false);
                    audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Cleared first so that the poller exits and queued updates skip the
                            // player before it is released.
                            isAudioPlaying = false;

                            if (mPlayer != null) {
                                mPlayer.stop();
                                mPlayer.release();
                                mPlayer = null;
                            }

                            if (callback != null) {
                                callback.onPostExecute(true);
                            }
                        }
                    });
                    audioDialog.show();
                } catch (IOException e) {
                    PLUtil.Log("**************************** IOException trying to play audio: " + e);
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onPostExecute(false);
                    }
                }
            }
        }
    }

    /**
     * Lazily filled caches. Each one is set on its first successful use and reused after that.
     */
    private static Typeface GeorgiaItalic;
    private static Typeface LeagueGothic;
    private static LayoutInflater Pump;
    private static SharedPreferences Settings;
    /**
     * ORMLite helper obtained once when the class loads and shared by every task here.
     */
    private static Data db;

    public static final IntentFilter CALENDAR_FILTER = new IntentFilter("Calendar");
    public static final IntentFilter SPORTS_FILTER = new IntentFilter("Sports");

    /**
     * Guava function that transforms String to Integer.
     */
    public static Function<String, Integer> StringToInt = new Function<String, Integer>() {
        @Override
        public Integer apply(String input) {
            return Integer.parseInt(input);
        }
    };

    static {
        db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
    }

    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so a Load call
     * does not wait behind a running one.
     */
    static ExecutorService loader = Executors.newCachedThreadPool();

    /**
     * A null messageID creates no task, returns null and never calls the callback. Otherwise the
     * returned task can later be passed to kill.
     */
    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity context, Integer messageID, PLCallback<Boolean, Void> callback) {
        DownloadAndPlayAudioTask task = null;

        if (messageID != null) {
            task = new DownloadAndPlayAudioTask(context, messageID, callback);
            executeAsyncTask(task);
        }

        return task;
    }

    /**
     * Copies the raw font resource into the cache directory once, because Typeface.createFromFile
     * needs a file, then caches the typeface. If the copy fails, DEFAULT is returned without
     * caching, so the next call tries again. A cached file left by an earlier run is reused as it
     * is.
     */
    public static Typeface getMarqueeTitleFont() {
        if (GeorgiaItalic == null) {
            Context context = PLApplication.getContext();
            String fontName = context.getResources().getResourceEntryName(R.raw.georgia_italic);
            File fontFile = new File(context.getCacheDir(), fontName);
            if (!fontFile.exists()) {
                try {
                    InputStream ins = context.getResources().openRawResource(R.raw.georgia_italic);
                    byte[] buffer = new byte[ins.available()];
                    ins.read(buffer);
                    new FileOutputStream(fontFile).write(buffer);
                } catch (Exception e) {
                    Log.e(context.getPackageName(), "Unable to load font from resource.");
                    return Typeface.DEFAULT;
                }
            }
            GeorgiaItalic = Typeface.createFromFile(fontFile);
        }
        return GeorgiaItalic;
    }

    /**
     * Uses the same copy-then-load scheme as getMarqueeTitleFont, for the second raw font.
     */
    public static Typeface getTopStoriesFont() {
        if (LeagueGothic == null) {
            Context context = PLApplication.getContext();
            String fontName = context.getResources().getResourceEntryName(R.raw.league_gothic);
            File fontFile = new File(context.getCacheDir(), fontName);
            if (!fontFile.exists()) {
                try {
                    InputStream ins = context.getResources().openRawResource(R.raw.league_gothic);
                    byte[] buffer = new byte[ins.available()];
                    ins.read(buffer);
                    new FileOutputStream(fontFile).write(buffer);
                } catch (Exception e) {
                    Log.e(context.getPackageName(), "Unable to load font from resource.");
                    return Typeface.DEFAULT;
                }
            }
            LeagueGothic = Typeface.createFromFile(fontFile);
        }
        return LeagueGothic;
    }

    /**
     * App-private preferences named app_settings, opened on the first call and reused after.
     */
    public static SharedPreferences GetSettings() {
        if (Settings == null) {
            Settings = PLApplication.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        }
        return Settings;
    }

    public static SharedPreferences GetUpdatedTimes() {
        return getUpdatedTimes();
    }

    /**
     * Built from the application context, so the inflater is not tied to any activity.
     */
    public static LayoutInflater GetPump() {
        if (Pump == null) {
            Pump = LayoutInflater.from(PLApplication.getContext());
        }
        return Pump;
    }

    /**
     * Returns false when the host string fails validateString, cannot be resolved, or does not
     * answer within 1000 ms. The calling thread blocks for the name lookup and the probe.
     */
    public static boolean PingVirtualHost() {
        boolean reachable = false;
        String vh = getVirtualHost();
        if (validateString(vh)) {
            try {
                reachable = InetAddress.getByName(vh).isReachable(1000);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return reachable;
    }

    /**
     * Get display pixels for density-native pixels.
     *
     * @param dp - Density-dependent pixels
     * @return Display pixels
     */
    public static int toDP(int dp) {
        // Scales by screen density and truncates: with density 1.5, 10 becomes 15 and 3 becomes 4.
        return (int) (PLApplication.getContext().getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Calculates a string relative timestamp for the specified time, comparing to now.
     *
     * @param instance - Joda time instance
     * @return String timestamp
     */
    public static String calculateAge(DateTime instance) {
        DateTime now = DateTime.now();
        Interval interval;

        // The interval always runs from the earlier time to the later one, so past and future
        // times produce the same text, with no direction word.
        if (instance.isAfterNow()) {
            interval = new Interval(now.toInstant(), instance.toInstant());
        } else {
            interval = new Interval(instance.toInstant(), now.toInstant());
        }

        String elapsed;
        Duration duration = interval.toDuration();

        int value;
        String unit;
        // Picks the largest fitting unit: 400 days gives 1 year, 20 days gives 2 weeks, 3 days
        // gives 3 days and 90 minutes gives 1 hour.
        if (duration.getStandardDays() >= 365) {
            value = (int) duration.getStandardDays() / 365;
            unit = "year";
        } else if (duration.getStandardDays() >= 7) {
            value = (int) duration.getStandardDays() / 7;
            unit = "week";
        } else if (duration.getStandardDays() > 0) {
            value = (int) duration.getStandardDays();
            unit = "day";
        } else if (duration.getStandardHours() > 0) {
            value = (int) duration.getStandardHours();
            unit = "hour";
        } else {
            value = (int) duration.getStandardMinutes();
            unit = "minute";
            // An age under one minute still reads 1 minute rather than 0.
            if (value == 0) value = 1;
        }

        // The plural s is added only above 1, giving 1 day but 2 days.
        elapsed = value + " " + unit + (value > 1 ? "s" : "");

        return elapsed;
    }

    /**
     * Runs r on the cached pool. No result or error is reported back to the caller.
     */
    public static void Load(Runnable r) {
        loader.execute(r);
    }

    /**
     * These names are the keys for per-mash updated-time records. An id matching none of the three
     * constants falls to the default branch.
     */
    public static String MashName(int mashID) {
        String mashName;
        switch (mashID) {
            case Constants.MASH_ID_NEWS:
                mashName = "news";
                break;
            case Constants.MASH_ID_SPORTS:
                mashName = "sports";
                break;
            case Constants.MASH_ID_SUPER:
                mashName = "super";
                break;
            default:
                mashName = "";
                break;
        }

        return mashName;
    }

    public static Boolean isPublicInfoEnabled() {
        return getSetting("publicInfoEnabled", false);
    }

    public static String substringAfterLast(String input, String separator) {
        // split treats separator as a regular expression and drops trailing empty parts: "a/b/c"
        // with "/" gives "c", and "a/b/" gives "b".
        List<String> parts = Lists.newArrayList(input.split(separator));
        return parts.get(parts.size() - 1);
    }

    /**
     * Registers device for Google Cloud Messaging to receive push notifications.
     */
    public static void GCMRegister() {
        try {
            // checkDevice and checkManifest throw when the device or the manifest cannot use GCM.
            // Any such error skips registration and is only logged.
            GCMRegistrar.checkDevice(PLApplication.getContext());
            GCMRegistrar.checkManifest(PLApplication.getContext());
            GCMRegistrar.register(PLApplication.getContext(), "YOUR_GCM_SENDER_ID");
        } catch (Exception e) {
            PLLog.error("Device does not support Google Cloud Messaging.");
        }
    }

    public static Boolean isNewMessageAlertOn() {
        // Defaults to on when never set, like the org status alert, while public info defaults to
        // off.
        return getSetting("newMessageAlert", true);
    }

    public static Boolean isOrgStatusChangeAlertOn() {
        return getSetting("orgStatusChangeAlert", true);
    }

    /**
     * These keys match the ones SelectOrgsSourcesTask writes for CALENDARS and
     * CALENDARS_CAFETERIA.
     */
    public static List<Integer> getSelectedCalendarIDs(boolean cafeteria) {
        String settingName = "calendars_selected_native";

        if (cafeteria) settingName += "_CAFETERIA";

        return getSetting(settingName);
    }

    /**
     * News and sports keys match what SelectOrgsSourcesTask writes. Any other mash id returns
     * null, so callers must check for it.
     */
    public static List<Integer> getSelectedFeedIDs(int mashID) {
        if (mashID == Constants.MASH_ID_NEWS) {
            return getSetting("news_selected");
        } else if (mashID == Constants.MASH_ID_SPORTS) {
            return getSetting("sports_selected");
        } else if (mashID == Constants.MASH_ID_SUPER) {
            return getSetting("super_selected");
        }

        return null;
    }

    /**
     * Fetches IDs of currently selected media sources from settings.
     *
     * @return List of selected IDs
     */
    public static List<Integer> getSelectedMediaSources() {
        return getSetting("media_sources_selected");
    }

    /**
     * Returns selected organizations for inbox messages.
     *
     * @return List of organization IDs
     */
    public static List<Integer> getInboxOrganizationIDs() {
        List<Integer> orgs;
        // Before any inbox selection has been saved, falls back to a one-element list holding the
        // login organization, or 0 when that setting is missing too.
        if (checkForSetting("inbox_following")) {
            orgs = getSetting("inbox_following");
        } else {
            Integer loginOrg = getSetting("login_organization", 0);
            orgs = Lists.newArrayList(loginOrg);
        }

        return orgs;
    }

    public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
        // execute returns the task itself, so the cast holds. The task starts at once, and the
        // returned reference lets callers cancel it.
        return (LoadOrgSourcesAsyncTask) new LoadOrgSourcesAsyncTask(orgID, types, callback).execute();
    }
}
