/*
 * Turns server JSON into local database rows for inbox messages, feeds, calendars and links. Each
 * fetch method asks Api for data and upserts it through an ORMLite DAO taken from the shared Data
 * helper. Feeds and calendars stamp their update time only when no write failed, so a failed run
 * stays stale and is retried. fetchAllCalendars handles native and web calendars separately, each
 * behind its own staleness check, and removes the web calendars the server no longer lists.
 */
package com.belririx.pt;

import android.content.ContentValues;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityDataUtil {

    public static void insertInboxMessage(JSONObject jsonObject) {
        insertInboxMessage(jsonObject, new ContentValues());
    }

	/**
	 * The caller's ContentValues is cleared and refilled, so one instance can be reused across
	 * many messages.
	 */
	public static void insertInboxMessage(JSONObject jsonObject, ContentValues cv) {
		cv.clear();
		cv.put("_id", jsonObject.optInt("messageID"));
		cv.put("sender", jsonObject.optString("sender"));
		cv.put("date", jsonObject.optString("date"));
		cv.put("subject", jsonObject.optString("subject"));

        // The server's "new" flag is the inverse of "read": new=1 gives read=0, new=0 gives
        // read=1, and a missing flag counts as unread.
        if(jsonObject.has("new")) {
    		cv.put("read", jsonObject.optInt("new", 0) == 1 ? 0 : 1);
        } else {
            cv.put("read", 0);
        }

		cv.put("regarding", jsonObject.optString("regarding"));
		// The key's presence alone marks the message anonymous, whatever its value.
		cv.put("anonymous", jsonObject.has("anonymous") ? 1 : 0);
		cv.put("content", jsonObject.optString("message"));
        cv.put("plainText", jsonObject.optString("plaintext"));
        cv.put("audioLength", jsonObject.optDouble("audioLength", 0));
		// Every inserted message starts out not deleted.
		cv.put("deleted", 0);

		Data.insertToDBIgnore("InboxMessage", cv);
	}
	
	/**
	 * Staleness comes from the common library's PLUtil and is keyed by limitType, so each limit
	 * type is tracked on its own.
	 */
	public static void fetchAllFeeds(String limitType) {
		if(net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, limitType)) {
			JSONArray feeds = Api.FeedsGet(limitType);
			// A null response returns before the timestamp is set, leaving feeds stale for the
			// next call.
			if(feeds == null) {
				return;
			}

			Dao<Feed, Integer> dbFeeds;
			boolean problems = false;
			
			try {
				dbFeeds = OpenHelperManager.getHelper(PLApplication.getContext(), net.dorrilin.common.model.Data.class).getFeeds();
			} catch(SQLException e) {
				PLLog.printStackTrace(e);
				return;
			}
			
			for(int i = 0; i < feeds.length(); i++) {
				JSONObject feedJSON = feeds.optJSONObject(i);
				
				Feed f = Feed.fromJSON(feedJSON);
				
				try {
					dbFeeds.createOrUpdate(f);
				} catch(SQLException e) {
					PLLog.printStackTrace(e);
					// A failed row does not stop the loop; the remaining feeds are still written,
					// but the timestamp is withheld.
					problems = true;
				}
			}
			
			if(!problems) {
				net.dorrilin.common.PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS, limitType);
			}
		}
	}

    public static void fetchAllCalendars() {
		Dao<Cal, Integer> calendars;
    	try {
	        try {
	            calendars = OpenHelperManager.getHelper(PLApplication.getContext(), net.dorrilin.common.model.Data.class).getCalendars();
	        } catch(SQLException e) {
	            PLLog.printStackTrace(e);
	            return;
	        }

        // Natives
        if(PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, "native")) {
            JSONArray nativeCalendarsJSON = Api.CalendarsGetAllNative();

            boolean problems = false;

            // If the native fetch returns null, problems stays false and the native timestamp is
            // still set.
            if(nativeCalendarsJSON != null) {
                for(int i = 0; i < nativeCalendarsJSON.length(); i++) {
                    JSONObject calJSON = nativeCalendarsJSON.optJSONObject(i);
                    
                    try {
						// Rows already stored are updated in place; only newly created native
						// calendars are given a color from Cal.getNextColor().
						Cal headerCal = calendars.queryForId(calJSON.optInt("calendarID"));
						if(headerCal != null) {
							headerCal.updateFromJSON(calJSON);
							calendars.update(headerCal);
						} else {
							Cal cal = Cal.fromJSON(calJSON);
							cal.setColor(Cal.getNextColor());
							calendars.create(cal);
						}
					} catch(SQLException e) {
                        PLLog.printStackTrace(e);
                        problems = true;
                    }
                }
            }

            if(!problems) {
                PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS, "native");
            }
        }

        // Web
        if(PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, "web")) {
            JSONArray webCalendarsJSON = Api.CalendarsGetAllWeb();

            boolean problems = false;

            // Collects the web response's IDs. Every WEB Calendar row not in this list is deleted
            // below.
            List<Integer> calIDsToKeep = new ArrayList<Integer>();

            if(webCalendarsJSON != null) {
                for(int i = 0; i < webCalendarsJSON.length(); i++) {
                    JSONObject calJSON = webCalendarsJSON.optJSONObject(i);

                    Cal cal = Cal.fromJSON(calJSON);

                    try {
						calendars.createOrUpdate(cal);
	                    calIDsToKeep.add(cal.getId());
					} catch(SQLException e) {
                        problems = true;
						e.printStackTrace();
                    }
                }

                // Deletion runs only after every web row was written. For example, with stored WEB
                // rows 4, 5 and 7 and a response of 4 and 7, row 5 is deleted, while the type
                // filter leaves NATIVE rows alone.
                if(!problems) {
                    try {
                        DeleteBuilder<Cal, Integer> deleteBuilder = calendars.deleteBuilder();
                        deleteBuilder.where().notIn("_id", calIDsToKeep).and().eq("type", "WEB");
                        calendars.delete(deleteBuilder.prepare());
                    } catch(SQLException e) {
                    	e.printStackTrace();
                    }

                    // The web timestamp is set even if the delete failed, but not when the
                    // response was null or any upsert failed.
                    PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS, "web");
                }
            }

        }
    	} finally {
            // The helper is held until the calendars DAO is no longer used.
            OpenHelperManager.releaseHelper();
    	}
    }

    /**
     * Unlike the other fetchers, this one makes no staleness check and lets SQLException reach the
     * caller; a failure midway leaves earlier links written and the LINKS timestamp unset.
     */
    public static void fetchAllLinks(String type) throws SQLException {
		JSONArray jsonArray = Api.LinksGet(type);
		if(jsonArray == null) return;
		
		Dao<Link, Integer> dbLinks = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getLinks();
		
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			Link link = new Link(jsonObject);
			dbLinks.createOrUpdate(link);
		}
		
		PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, type);
	}

}
