/*
 * Maps one stored feed entry, from any feed type, to the ORMLite table FeedEntry. The entry is
 * filled in place from an API JSON object and its owning Feed is looked up in the local database.
 * Getters and setters expose each column. getShareLink builds a public URL whose form depends on
 * the owning feed's type. Filtering matches on the title.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable {

	@DatabaseField
	private String author;

	@DatabaseField
	private String eID;

	/**
	 * Foreign key stored in the feedID column; foreignAutoRefresh makes ORMLite load the full Feed
	 * row whenever an Article is read.
	 */
	@DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
	private Feed feed;

	/**
	 * Primary key, filled from the JSON key feedEntryID rather than from a generated value.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField(columnName = "imgUrl")
	private String imageURL;

	@DatabaseField
	private String link;

	/**
	 * Stored with the DATE_TIME persister; both dates are parsed with PLUtil.getApiDateFormat, not
	 * the UTC variant that CalendarEvent uses.
	 */
	@DatabaseField(columnName = "modifiedDate", dataType = DataType.DATE_TIME)
	private DateTime modified;

	@DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME)
	private DateTime posted;

	@DatabaseField
	private String summary;

	@DatabaseField
	private String thumbnailURL;

	@DatabaseField
	private String title;

	public static Article fromJSON(JSONObject jArticle) {
		Article article = new Article();
		updateFromJson(article, jArticle);
		return article;
	}

	/**
	 * Overwrites every field of an existing article, so fromJSON and refreshes share one mapping;
	 * a missing key yields 0 from optInt and an empty string from optString.
	 */
	public static void updateFromJson(Article article, JSONObject jArticle) {
		article.id = jArticle.optInt("feedEntryID");
		article.title = jArticle.optString("title");
		article.author = jArticle.optString("author");
		String summary = jArticle.optString("summary");
		if (summary != null) {
			// Adds an inline width limit to every image tag so images fit their container, e.g.
			// <img src=a> becomes <img style="max-width:100%" src=a>.
			summary = summary.replace("<img", "<img style=\"max-width:100%\"");
			article.summary = summary;
		}
		article.link = jArticle.optString("link");
		article.thumbnailURL = jArticle.optString("imgThumbnailUrl");
		article.imageURL = jArticle.optString("imgUrl");
		article.eID = jArticle.optString("eID");

		article.posted = DateTime.parse(jArticle.optString("dateTime"), PLUtil.getApiDateFormat());
		article.modified = DateTime.parse(jArticle.optString("lastModified"), PLUtil.getApiDateFormat());

		Feed feed;
		try {
			// getHelper and the releaseHelper in finally must stay paired, because
			// OpenHelperManager counts helper users; a feed not yet stored gets a placeholder
			// holding only its id, so the foreign column still has a value.
			feed = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getFeeds()
					.queryForId(jArticle.optInt("feedID"));
			if (feed != null) {
				article.feed = feed;
			} else {
				article.feed = new Feed();
				article.feed.setId(jArticle.optInt("feedID"));
			}
		} catch (SQLException e) {
			// On SQLException the feed field keeps its previous value, which is null for an
			// article just built by fromJSON.
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String geteID() {
		return eID;
	}

	public void seteID(String eID) {
		this.eID = eID;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public DateTime getModified() {
		return modified;
	}

	public void setModified(DateTime modified) {
		this.modified = modified;
	}

	public DateTime getPosted() {
		return posted;
	}

	public void setPosted(DateTime posted) {
		this.posted = posted;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getFilterString() {
		return title;
	}

	/**
	 * Returns an empty string when there is no feed or when the feed type matches none of the
	 * branches below; type comparison ignores case.
	 */
	public String getShareLink() {
		String shareLink = "";
		if (getFeed() != null) {
			String type = getFeed().getType();
			if ("RSS".equalsIgnoreCase(type)) {
				shareLink = link;
			} else if ("TWITTER".equalsIgnoreCase(type)) {
				try {
					Pattern pattern = Pattern.compile("^.*?id=(.*?)$");
					Matcher matcher = pattern.matcher(getFeed().getUrl());
					if (matcher.find()) {
						String streamID = matcher.group(1);
						shareLink = String.format("https://twitter.com/" + streamID + "/status/" + eID);
					} else {
						// Without an id parameter, the status path is appended directly to the
						// feed URL.
						shareLink = String.format(getFeed().getUrl() + "/status/" + eID);
					}
				} catch (Exception e) {
					PLLog.printStackTrace(e);
				}
			} else if ("FACEBOOK".equalsIgnoreCase(type)) {
				if (eID.contains("_")) {
					String[] parts = eID.split("_");
					shareLink = "http://facebook.com/" + parts[0] + "/posts/" + parts[1];
				} else {
					shareLink = link;
				}
			} else if ("YOUTUBE".equalsIgnoreCase(type)) {
				shareLink = "http://www.youtube.com/watch?v=" + eID;
			}
		}
		return shareLink;

	}

}
