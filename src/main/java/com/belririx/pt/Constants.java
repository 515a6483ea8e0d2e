/*
 * Extends the common library's constants with this app's values: Google OAuth2 settings, list view
 * states, broadcast action names, sport and calendar type codes, and mash IDs.
 */
package com.belririx.pt;

public class Constants extends net.dorrilin.common.Constants {

    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    public static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String COMM_AUTH_TOKEN = "YOUR_COMM_AUTH_TOKEN";

    public static final String OAUTH2_ENDPOINT = "https://accounts.google.com/o/oauth2/";
    public static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    /**
     * The out-of-band redirect URI, with which Google shows the authorization code to the user
     * instead of redirecting to a page.
     */
    public static final String OAUTH2_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
	
	public static final int VALUE_ORG = 10;
    public static final int VALUE_HEADER = 11;
	
    public static final int LIST_LOADING = 0;
    public static final int LIST_CONTENT = 1;
    
    public static final String BROADCAST_NEWS_CHANGED = "BROADCAST_NEWS_CHANGED";
    public static final String BROADCAST_SPORTS_CHANGED = "BROADCAST_SPORTS_CHANGED";
    public static final String BROADCAST_MEDIA_CHANGED = "BROADCAST_MEDIA_CHANGED";
    public static final String BROADCAST_INBOX_CHANGED = "BROADCAST_INBOX_CHANGED";
    
    public static final String SPORT_SCORES = "SPORTSCORE";
    public static final String SPORT_SITES = "SPORTWEBSITE";
    
    /**
     * CalendarWeb passes this as the "type" extra to WebViewSelector, and the same "WEB" string is
     * the Calendar type that fetchAllCalendars prunes by.
     */
    public static final String CALENDAR_WEB = "WEB";
    public static final String CALENDAR_NATIVE = "NATIVE";
    public static final String CALENDAR_NATIVE_MONTH = "MONTH";
    public static final String CALENDAR_NATIVE_LIST = "LIST";
    public static final String BROADCAST_CALENDAR_CHANGED = "BROADCAST_CALENDAR_CHANGED";
    
    public static final int MASH_ID_NEWS = 1;
    public static final int MASH_ID_SPORTS = 2;
    public static final int MASH_ID_SUPER = 3;
}
