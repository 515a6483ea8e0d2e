/*
 * Builds the requests for the app's server resources and hands them to the inherited
 * makeApiRequest, then parses the reply with makeJsonObject or makeJsonArray. POST and PUT calls
 * wrap their Parameters in a UTF-8 form body through form(). GET and DELETE calls pass Parameters
 * as they are, and single-item calls pass their id in an Object[]. Many calls read the user's
 * stored selections (feeds, calendars, media sources, inbox organizations) from PLUtil at call
 * time, so each request reflects the current preferences. GoogleTokenExchange alone bypasses
 * makeApiRequest and talks to Google's token endpoint over a plain HttpURLConnection.
 */
package com.belririx.pt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's server calls: the community resources (stream, feeds, calendars, media, links,
 * inbox, alerts, businesses, tip line) on top of the library's calls in net.dorrilin.common.Api.
 * Id lists go on the wire comma-separated.
 */
public class Api extends net.dorrilin.common.Api {

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Login
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject GoogleLogin(String token) {
        // The Google access token is sent as a form field, and the server's reply is parsed as one
        // JSON object.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.LOGIN_GOOGLE, form(new Parameters("accessToken", token))));
    }

    /**
     * Exchanges the code of the web sign-in for an access token at Google's token endpoint.
     */
    public static JSONObject GoogleTokenExchange(String authCode) {
        // These are the OAuth 2 authorization-code grant fields; the redirect URI has to match the
        // one used when the code was issued.
        Parameters params = new Parameters("code", authCode)
                .add("client_id", Constants.GOOGLE_CLIENT_ID)
                .add("client_secret", Constants.GOOGLE_CLIENT_SECRET)
                .add("redirect_uri", Constants.OAUTH2_REDIRECT)
                .add("grant_type", "authorization_code");

        HttpURLConnection connection = null;
        try {
            // The entity is built before the connection is opened, so an
            // UnsupportedEncodingException (an IOException) reaches the catch below while
            // connection is still null.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf8");
            connection = (HttpURLConnection) new URL(Constants.OAUTH2_ENDPOINT + "token").openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput allows a request body, and writeTo then sends the URL-encoded form as
            // that body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            entity.writeTo(connection.getOutputStream());
            // Any status other than 200 falls through to return null, as does an IOException. The
            // finally block disconnects in every case that opened a connection.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                return makeJsonObject(CharStreams.toString(new InputStreamReader(connection.getInputStream())));
        } catch (IOException e) {
            PLLog.printStackTrace(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Device token and alert triggers
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static void GcmTokenRegister() {
        // Registers this device's GCM registration id, which gcmToken reads from GCMRegistrar on
        // each call.
        makeApiRequest(PLUtil.Resource.DEVICE_TOKEN_POST, form(new Parameters("token", gcmToken())));
    }

    /**
     * @param token registration id to forget; null for this device's
     */
    public static void GcmTokenDelete(String token) {
        // Delete calls pass Parameters directly rather than through form(). A null argument means
        // the current device's id.
        makeApiRequest(PLUtil.Resource.DEVICE_TOKEN_DELETE, new Parameters("token", token != null ? token : gcmToken()));
    }

    public static JSONArray AlertTriggersGet() {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.ALERT_TRIGGERS));
    }

    public static void AlertTriggersPut(String alertType, boolean mobile, String threshold) {
        // mobile is always sent. threshold is added only when given, so a null leaves it out of
        // the form entirely.
        Parameters params = new Parameters("alertType", alertType).add("mobile", mobile);
        if (threshold != null)
            params.add("threshold", threshold);
        // params was extended in place by add(), so the form carries threshold when it was added.
        makeApiRequest(PLUtil.Resource.ALERT_TRIGGERS_PUT, form(params));
    }

    /**
     * Subscribes this device to (or unsubscribes it from) the organizations' notifications.
     */
    public static void AlertTriggersPutAnonymous(Collection<Integer> organizationIDs, boolean enabled) {
        // Anonymous calls name the device by its GCM token instead of an account. The organization
        // ids go as one comma-separated value.
        makeApiRequest(PLUtil.Resource.ALERT_TRIGGERS_PUT, form(new Parameters("token", gcmToken())
                .add("organizationIDs", PLUtil.join(organizationIDs)).add("enabled", enabled)));
    }

    public static void AlertTriggersDeleteAnonymous() {
        // Removes the anonymous triggers of this device's token, passed as plain Parameters like
        // the other deletes.
        makeApiRequest(PLUtil.Resource.ALERT_TRIGGERS_DELETE, new Parameters("token", gcmToken()));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Alerts
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject AlertsCountGet() {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ALERTS_COUNT));
    }

    public static JSONObject AlertsGet(String alertType) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ALERTS, new Parameters("alertType", alertType)));
    }

    public static void AlertsMarkAsRead(String alertType) {
        // Marking as read is a form POST; deleting an alert type below sends the same key as plain
        // Parameters.
        makeApiRequest(PLUtil.Resource.ALERTS_MARK_READ, form(new Parameters("alertType", alertType)));
    }

    public static void AlertTypeDelete(String alertType) {
        makeApiRequest(PLUtil.Resource.ALERTS_DELETE, new Parameters("alertType", alertType));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Inbox
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    /**
     * The user's messages plus the public ones of the organizations the inbox follows.
     */
    public static JSONArray InboxMessagesGet() {
        // The organization list is the stored inbox selection, read each time the inbox is
        // fetched.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.INBOX, new Parameters("organizationIDs", PLUtil.join(PLUtil.getInboxOrganizationIDs()))));
    }

    public static JSONObject InboxMessageGet(int messageID) {
        // Single-message calls pass the id in an Object[] of arguments for the resource, not as a
        // named parameter. InboxAudioGet below shows that a resource URL can take such an id
        // through String.format.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.INBOX_MESSAGE, new Object[]{messageID}));
    }

    public static void InboxMessageMarkAsRead(Integer messageID) {
        makeApiRequest(PLUtil.Resource.INBOX_MESSAGE_MARK_READ, new Object[]{messageID});
    }

    public static void InboxMessageDelete(Integer messageID) {
        makeApiRequest(PLUtil.Resource.INBOX_MESSAGE_DELETE, new Object[]{messageID});
    }

    /**
     * Downloads the message's audio to the cache.
     *
     * @return path of the audio file, or null if it could not be downloaded
     */
    public static String InboxAudioGet(Integer messageID) {
        // The resource's URL setting is a format string. Filling in the message id gives the
        // per-message call, which also selects the cache file.
        String apiCall = String.format((String) PLUtil.getResourceInfo(PLUtil.Resource.INBOX_MESSAGE_AUDIO, PLUtil.ResourceSetting.RESOURCE_URL), messageID);
        File audio = PLUtil.getCachedFile(apiCall);
        try {
            // A false return from downloadUrlToFile and a malformed URL both end in null; only a
            // finished download yields the path.
            if (downloadUrlToFile(buildRequestURL(apiCall, null, false), audio, null))
                return audio.getAbsolutePath();
        } catch (MalformedURLException e) {
            PLLog.printStackTrace(e);
        }
        return null;
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Stream, feeds and feed entries
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    /**
     * Adds the followed sources to the given form fields (cachedItems) and posts them.
     */
    public static JSONObject StreamGet(Parameters params) {
        // A null argument just means no cached items to report; the followed sources are added
        // either way.
        if (params == null)
            params = new Parameters();
        // The selected feeds of the three mashes are merged into the first returned list, which
        // therefore has to be modifiable for addAll.
        List<Integer> feedIDs = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SUPER));
        // add() changes the Parameters it is called on, so these keys are also added to the
        // caller's object.
        params.add("feedIDs", PLUtil.join(feedIDs))
                .add("calendarIDs", PLUtil.join(PLUtil.getSelectedCalendarIDs(false)))
                .add("mediaSourceIDs", PLUtil.join(PLUtil.getSelectedMediaSources()))
                .add("organizationIDs", PLUtil.join(PLUtil.getInboxOrganizationIDs()));
        return makeJsonObject(makeApiRequest(PLUtil.Resource.STREAM, form(params)));
    }

    public static JSONArray TopStories() {
        // Top stories consider only the selected news feeds, whereas the stream also includes
        // sports and the MASH_ID_SUPER feeds.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.TOP_STORIES, new Parameters("feedIDs", PLUtil.join(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS)))));
    }

    public static JSONArray FeedsGet(String type) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS, new Parameters("type", type)));
    }

    public static JSONArray FeedsNewsGet(Organization organization) {
        // Same FEEDS resource as FeedsGet, narrowed by organization and mash instead of by type;
        // FeedsSportsGet differs only in the mash.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS, new Parameters("organizationID", organization.getId()).add("mashID", Constants.MASH_ID_NEWS)));
    }

    public static JSONArray FeedsSportsGet(Organization organization) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS, new Parameters("organizationID", organization.getId()).add("mashID", Constants.MASH_ID_SPORTS)));
    }

    public static JSONArray FeedsGetValidity(List<Integer> feedIDs) {
        // The ids are joined into one "ids" value. The calendar and link validity calls below
        // follow the same pattern with their own resources.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS_VALIDITY, new Parameters("ids", PLUtil.join(feedIDs))));
    }

    public static JSONArray OrganizationsWithNews() {
        // Both organization lookups use FEEDS_ORGS and differ only in the mash id sent.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS_ORGS, new Parameters("mashID", Constants.MASH_ID_NEWS)));
    }

    public static JSONArray OrganizationsWithSports() {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEEDS_ORGS, new Parameters("mashID", Constants.MASH_ID_SPORTS)));
    }

    /**
     * Entry ids of the selected feeds of a mash, in display order.
     */
    public static JSONObject FeedEntryIDsGet(int mashID) {
        // The feed ids are the selections stored for the same mash that is sent, so the two always
        // agree.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.FEED_ENTRY_IDS, new Parameters("mashID", mashID)
                .add("feedIDs", PLUtil.join(PLUtil.getSelectedFeedIDs(mashID)))));
    }

    /**
     * @param entries feed entry id to its stored modified date ("0" when not stored)
     * @return the entries that are new or changed
     */
    public static JSONArray FeedEntriesGet(Map<String, String> entries) {
        // The map becomes a single JSON object value, e.g. {"12":"0"} for an entry that isn't
        // stored yet.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.FEED_ENTRIES, new Parameters("entries", new JSONObject(entries))));
    }

    public static JSONObject FeedEntryGet(Integer feedEntryID, boolean includeSummary) {
        // Same FEED_ENTRIES resource as FeedEntriesGet, but asked for one entry by id, with the
        // summary on request.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.FEED_ENTRIES, new Parameters("feedEntryID", feedEntryID).add("includeSummary", includeSummary)));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Calendars
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONArray CalendarsGetAllNative() {
        // The native and web listings differ only in the type constant sent.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.CALENDARS, new Parameters("type", Constants.CALENDAR_NATIVE)));
    }

    public static JSONArray CalendarsGetAllWeb() {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.CALENDARS, new Parameters("type", Constants.CALENDAR_WEB)));
    }

    public static JSONArray CalendarsGet(Organization organization) {
        // Listing by organization always asks for native calendars.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.CALENDARS, new Parameters("type", Constants.CALENDAR_NATIVE).add("organizationID", organization.getId())));
    }

    public static JSONArray CalendarsGetValidity(List<Integer> calendarIDs) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.CALENDARS_VALIDITY, new Parameters("ids", PLUtil.join(calendarIDs))));
    }

    /**
     * @param category "CAFETERIA" or "DEFAULT"
     */
    public static JSONArray OrganizationsWithCalendars(String category) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.CALENDAR_ORGS, new Parameters("category", category)));
    }

    /**
     * Events of the selected native calendars in the given months.
     *
     * @param monthStarts first instant of each month, UTC
     * @param category    "" or "_CAFETERIA"
     */
    public static JSONObject CalendarEventsForMonthsGet(ArrayList<DateTime> monthStarts, String category) {
        List<String> months = Lists.newArrayList();
        // Each month start is formatted with the API's UTC date format before all of them are
        // joined.
        for (DateTime month : monthStarts)
            months.add(month.toString(PLUtil.getApiDateFormatUtc()));
        return makeJsonObject(makeApiRequest(PLUtil.Resource.CALENDAR_EVENTS, new Parameters("months", PLUtil.join(months))
                .add("calendarIDs", PLUtil.join(PLUtil.getSelectedCalendarIDs("_CAFETERIA".equals(category))))));
    }

    public static JSONObject CalendarTracksEventsGet(int trackID) {
        // The track id goes in the Object[] of resource arguments, like the single-message calls.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, new Object[]{trackID}));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Community media
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject CommunityMediaGet(Integer page, List<Integer> sourceIDs, int limit) {
        // The source ids are the caller's, not the stored selection that StreamGet reads.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.COMMUNITY_MEDIA, new Parameters("page", page)
                .add("sourceIDs", PLUtil.join(sourceIDs)).add("limit", limit)));
    }

    public static JSONObject CommunityMediaSourcesGet(Organization organization) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, new Parameters("organizationID", organization.getId())));
    }

    public static JSONObject OrganizationsWithCommunityMediaSources() {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.COMMUNITY_MEDIA_ORGS));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Custom links
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONArray LinksGet(String type) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.LINKS, new Parameters("type", type)));
    }

    public static JSONArray LinksGet(String type, Integer organizationID) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.LINKS, new Parameters("type", type).add("organizationID", organizationID)));
    }

    public static JSONArray LinksGet(String type, Organization organization) {
        // Delegates to the id overload with the organization's id.
        return LinksGet(type, organization.getId());
    }

    public static JSONArray LinksGetValidity(List<Integer> linkIDs) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.LINKS_VALIDITY, new Parameters("ids", PLUtil.join(linkIDs))));
    }

    public static JSONArray OrganizationsWithLinks(String type) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.LINKS_ORGS, new Parameters("type", type)));
    }

    /**
     * An image from an absolute URL outside the district's host.
     */
    public static Bitmap ExternalImage(String url) {
        try {
            // MakeStaticRequest takes a full URL rather than a resource. A null body or a
            // malformed URL gives null, and so does data BitmapFactory can't decode, since
            // decodeByteArray returns null then.
            byte[] data = MakeStaticRequest(new URL(url));
            if (data != null)
                return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (MalformedURLException e) {
            PLLog.printStackTrace(e);
        }
        return null;
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Businesses
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject BusinessTypesGet() {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.BUSINESSES_TYPES));
    }

    public static JSONObject BusinessesGet(int businessTypeID) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.BUSINESSES, new Parameters("businessTypeID", businessTypeID)));
    }

    public static JSONArray BusinessesTagsGet(int businessTypeID) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.BUSINESSES_TAGS, new Parameters("businessTypeID", businessTypeID)));
    }

    /**
     * @param page 0-based page of results
     */
    public static JSONObject BusinessesSearch(String query, int page) {
        // The query goes as searchString, next to the page number.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.BUSINESSES_SEARCH, new Parameters("searchString", query).add("page", page)));
    }

    public static JSONObject BusinessGet(Integer businessID) {
        // The business id is passed in the Object[] of resource arguments.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.BUSINESS, new Object[]{businessID}));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Tip line, leader's bio, languages
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject tipSubmit(MultipartEntity tip) {
        // The caller builds the multipart body, so this call doesn't use the URL-encoded form
        // helper.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.SUBMIT_TIP, tip));
    }

    /**
     * @return the bio as HTML
     */
    public static String SuperBioGet() {
        // The reply is returned as raw text, not parsed as JSON.
        return makeApiRequest(PLUtil.Resource.SUPER_BIO);
    }

    public static JSONArray TranslationLanguages() {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.TRANSLATION_LANGUAGES));
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Helpers
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    private static String gcmToken() {
        return GCMRegistrar.getRegistrationId(PLApplication.getContext());
    }

    /**
     * A UTF-8 form body for a POST or PUT.
     */
    private static UrlEncodedFormEntity form(Parameters params) {
        try {
            // "utf8" names the charset used to percent-encode the form fields.
            return new UrlEncodedFormEntity(params, "utf8");
        } catch (UnsupportedEncodingException e) {
            PLLog.printStackTrace(e);
            // On an unsupported charset the caller's makeApiRequest is given null instead of a
            // body.
            return null;
        }
    }
}
