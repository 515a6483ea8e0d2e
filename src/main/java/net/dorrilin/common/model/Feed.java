/*
 * Converts feed JSON into a storable row whose organization is always set. The one-argument
 * fromJSON looks the organization up by id; the two-argument form takes the caller's and puts an
 * id-only placeholder in place of null. getTypeImageResource maps type names to small icons for
 * lists.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * A news, sports or social media feed, persisted in the Feed table and keyed by the server's
 * feedID. mashID says which mash shows it: 1 news, 2 sports, 3 superintendent updates.
 */
@DatabaseTable(tableName = "Feed")
public class Feed extends BasicInfo {

	/**
	 * optInt gives 0 when mashID is absent, which matches none of the three mashes.
	 */
	@DatabaseField
	private int mashID;

	@DatabaseField
	private String url;

	public Feed() {
	}

	/**
	 * The organization is looked up by the JSON's organizationID. A null JSON gives null.
	 */
	public static Feed fromJSON(JSONObject jFeed) {
		return jFeed == null ? null : fromJSON(jFeed, Organization.lookup(jFeed.optInt("organizationID")));
	}

	/**
	 * A null organization is replaced by an unsaved one carrying the JSON's organizationID.
	 */
	public static Feed fromJSON(JSONObject jFeed, Organization org) {
		if (jFeed == null) {
			return null;
		}
		Feed feed = new Feed();
		// The id comes from feedID; an absent one gives 0.
		feed.id = jFeed.optInt("feedID");
		feed.name = jFeed.optString("name");
		feed.type = jFeed.optString("type");
		feed.url = jFeed.optString("url");
		feed.mashID = jFeed.optInt("mashID");
		// Keeps the foreign organizationID column filled even when no organization object was
		// given.
		if (org == null) {
			org = new Organization();
			org.setId(jFeed.optInt("organizationID"));
		}
		feed.organization = org;
		return feed;
	}

	/**
	 * The small icon for a feed or media source type; unknown types get the app's own mark.
	 */
	public static int getTypeImageResource(String type) {
		// Matching is exact and case-sensitive, so "rss" or null falls through to the default
		// icon.
		if ("RSS".equals(type)) {
			return R.drawable.ic_rss_small;
		} else if ("TWITTER".equals(type)) {
			return R.drawable.ic_twitter_small;
		} else if ("FACEBOOK".equals(type)) {
			return R.drawable.ic_facebook_small;
		} else if ("YOUTUBE".equals(type)) {
			return R.drawable.ic_youtube_small;
		} else if ("INSTAGRAM".equals(type)) {
			return R.drawable.ic_instagram_small;
		} else if ("FLICKR".equals(type)) {
			return R.drawable.ic_flickr_small;
		} else if ("DROPBOX".equals(type)) {
			return R.drawable.ic_dropbox_small;
		}
		return R.drawable.ic_parentlink_small;
	}

	public int getMashID() {
		return mashID;
	}

	public String getUrl() {
		return url;
	}
}
