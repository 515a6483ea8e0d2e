/*
 * Shows one feed article, given by id, with its title, HTML body, organization, date, feed type
 * and image. onCreate reads the article from the host pager's database. onCreateView starts a
 * background load, which fetches the article from the API when it is missing or has no summary,
 * saves it and prepares the share intent. The load then fills the view through populateDisplay.
 * The image comes from the cache, or from a second task that downloads it. Taps on the image or
 * play button open the video or the image in another app.
 */
package com.belririx.pt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.sql.SQLException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class ArticleFragment extends Fragment implements View.OnClickListener{
	private Data db;
	private ViewSwitcher mSwitcher;
	private View loadingError;
	
	/**
	 * Kept so onDestroy can cancel the load.
	 */
	private AsyncTask<Void, Void, Void> articleLoader;
	private AsyncTask imageLoader;
	
	private Integer articleID;
	private Article article;
	private Intent shareIntent;
	
	private boolean mHasVideo = false;
	private ImageView imageView;
	/**
	 * The last cached file tried in populateDisplay. onClick uses it to open a local copy when one
	 * exists.
	 */
	private File image;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be an ArticleViewPager, or this cast fails.
		db = ((ArticleViewPager) getSupportActivity()).getDB();
		articleID = getArguments().getInt("articleID");
		try {
			// If no stored article is found here, LoadArticle fetches it from the API.
			article = db.getArticles().queryForId(articleID);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The load is started before the view is inflated, which is why onPostExecute and
		// setupImage check getView() first.
		articleLoader = new LoadArticle();
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
    		articleLoader.execute();
    	else
    		articleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		View root = inflater.inflate(R.layout.article_display, container, false);
		
		mSwitcher = (ViewSwitcher) root.findViewById(R.id.switcher);
		loadingError = root.findViewById(R.id.error);
		imageView = (ImageView)root.findViewById(R.id.image);
		
		TextView errorText = ((TextView)loadingError.findViewById(R.id.error_message));
		errorText.setText(getString(R.string.error));
		
		return root;
	}
	
	@Override
	public void onDestroy(){
		// The article fetch may be interrupted. The image download is left to finish so the file
		// is cached, but its onPostExecute is skipped.
		if(articleLoader!=null)
			articleLoader.cancel(true);
		if(imageLoader != null)
			imageLoader.cancel(false);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.play_video || v.getId() == R.id.image){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A video opens by its entry id in a vnd.youtube URI; otherwise the cached image file
			// is used when present, or else the remote image URL.
			if(mHasVideo)
				intent.setData(Uri.parse("vnd.youtube:"+article.geteID()));
			else if (image.exists())
				intent.setDataAndType(Uri.fromFile(image), "image/*");
			else
				intent.setDataAndType(Uri.parse(article.getImageURL()), "image/*");
			
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no YouTube app installed: fall back to the web player
				if(mHasVideo){
					// Only videos get a fallback; an image with no viewer app is ignored.
					intent.setData(Uri.parse("http://www.youtube.com/watch?v="+article.geteID()));
					startActivity(intent);
				}
			}
		}
	}
	
	public void populateDisplay(){
		View v = getView();
		if(v == null){
			return;
		}

		// A missing article or feed hides the loading overlay and shows the error view.
		if(article == null || article.getFeed() == null){
			v.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
			loadingError.setVisibility(View.VISIBLE);
			return;
		}
		
		int iconId = 0;
		String type = article.getFeed().getType();
		String name = article.getFeed().getName();
		boolean displayName = false;
			
		// Set before any click listener is attached, so onClick sees the right value.
		mHasVideo = "YOUTUBE".equals(type);
		
		TextView textView = (TextView) v.findViewById(R.id.title);
    	// The title is hidden when the summary already contains it. With title "Game tonight" and
    	// summary "<p>Game tonight at 7</p>", only the body is shown.
    	if(article.getSummary() == null || !article.getSummary().contains(article.getTitle())){
	    	textView.setText(article.getTitle());
	    	textView.findViewById(R.id.title).setVisibility(View.VISIBLE);
    	} else {
	    	textView.setText("");
	    	textView.setVisibility(View.GONE);

    	}
		
    	WebView contentWebView = (WebView) v.findViewById(R.id.entry_content);
    	contentWebView.setFocusableInTouchMode(false);
    	contentWebView.setFocusable(false);
		
		if(PLUtil.validateString(article.getSummary())){
			// strip [caption] shortcodes
			String content = article.getSummary().replaceAll("\\[/?caption.*?\\]", "");
			
			SpannableString spannableString = new SpannableString(content);
			Linkify.addLinks(spannableString, Linkify.ALL);
			// The regex is lazy, so "[caption id=1]text[/caption]" becomes "text". An empty but
			// non-null summary loads nothing and shows no error.
			contentWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		} else if (article.getSummary() == null){
			loadingError.setVisibility(View.VISIBLE);
		}

		
		
		if(article.getFeed().getOrganization() != null)
			((TextView)v.findViewById(R.id.orgName)).setText(article.getFeed().getOrganization().getName());
		
		String fmt;	
		DateTime now = DateTime.now();
		
		// Today's posts show a time, yesterday's show the localized word, posts in the current
		// week number show the weekday name, and older ones show month and day.
		if(DateMidnight.now().equals( article.getPosted().toDateMidnight())){
			fmt = "HH:mm a z";
		}
		else if(DateMidnight.now().minusDays(1).equals(article.getPosted().toDateMidnight())){
			// The word is quoted so the formatter prints it literally instead of reading its
			// letters as pattern symbols.
			fmt = "'"+getString(R.string.yesterday)+"'";
		}
		else if(article.getPosted().getWeekOfWeekyear() == now.getWeekOfWeekyear()){
			fmt = "EEEE";
		}
		else {
			fmt = "MMM d";
		}
		((TextView)v.findViewById(R.id.date)).setText(article.getPosted().toString(DateTimeFormat.forPattern(fmt)));
		
		if ("RSS".equals(type)){
			iconId = R.drawable.ic_rss_small;
			// The feed name is shown only when it differs from the default label for its type, so
			// an RSS feed named "News" shows just the icon.
			displayName = !"News".equals(name);
		}
		else if ("TWITTER".equals(type)) {
			iconId = R.drawable.ic_twitter_small;
			displayName = !"Twitter".equals(name);
		}
		else if ("FACEBOOK".equals(type)) {
			iconId = R.drawable.ic_facebook_small;
			displayName = !"Facebook".equals(name);
		}
		else if ("YOUTUBE".equals(type)) {
			iconId = R.drawable.ic_youtube_small;
			displayName = !"YouTube".equals(name);
			// Only YouTube articles get the play button and an image click listener here; other
			// types get the image listener in setupImage.
			v.findViewById(R.id.play_video).setVisibility(View.VISIBLE);
			v.findViewById(R.id.play_video).setOnClickListener(this);
			v.findViewById(R.id.image).setOnClickListener(this);
		}
		
		if(displayName)
			((TextView)v.findViewById(R.id.feedName)).setText(name);
		else
			v.findViewById(R.id.feedName).setVisibility(View.GONE);
			
		if(iconId!=0)
			((ImageView)v.findViewById(R.id.feed_type)).setImageResource(iconId);
		else 
			v.findViewById(R.id.feed_type).setVisibility(View.INVISIBLE);
		
		// Order of use: cached full image, cached thumbnail, a download when the network is on,
		// otherwise the image area is hidden.
		if(PLUtil.validateString(article.getImageURL())){
			image = PLUtil.getCachedFile(article.getImageURL());
			
			if(image.exists()){
				setupImage(image);
				return;
			}
			
			if(PLUtil.validateString(article.getThumbnailURL())){
				image = PLUtil.getCachedFile(article.getThumbnailURL());
			}
			
			if(image.exists()){
				setupImage(image);
				return;
			}
			
			if(PLUtil.isNetworkOn()) {
				// The task downloads the full image URL, not the thumbnail.
				imageLoader = new ImageLoaderTask().execute();
			} else {
				v.findViewById(R.id.article_image).setVisibility(View.GONE);
				return;
			}
		} else {
			v.findViewById(R.id.article_image).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Built on first request, and only once the article has a summary.
	 */
	public Intent getSharingIntent(){
		if(shareIntent == null && article != null && article.getSummary() != null)
			createShareIntent();
		
		return shareIntent;
	}
	
	private void setupImage(File image){
		// without a file, use the cached full image or else the cached thumbnail
		if(image == null){
			image = PLUtil.getCachedFile(article.getImageURL());
			
			if(!image.exists()){
				image = PLUtil.getCachedFile(article.getThumbnailURL());
			}
		}
		
		View v = getView();
		// A download can finish after the view is gone; there is nothing to show it in then.
		if(v == null)
			return;
		ImageView imageView = (ImageView)v.findViewById(R.id.image);
		try {
			// Catching OutOfMemoryError lets an oversized bitmap leave the view as it was instead
			// of ending the app.
			imageView.setImageBitmap(PLUtil.decodeFile(image));
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(this);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		
	}
	
	private void createShareIntent() {
		if(article != null){
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.getTitle()+"\n"+article.getShareLink());
		}
	}

	private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// A null file means the download failed. The image URL is then cleared and saved, so
			// later displays hide the image area without trying again.
			File file = Api.getAndSaveStaticResource(article.getImageURL());
			
			if(file == null){
				article.setImageURL(null);
				try {
					db.getArticles().update(article);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
			
			return null;
		}
		protected void onPostExecute(Void result) {
			// The URL is checked again because doInBackground may have cleared it.
			if(article.getImageURL() != null) {
				File imageFile = PLUtil.getCachedFile(article.getImageURL());
				if(imageFile.exists())
					setupImage(imageFile);
			}
		}
	}

	private class LoadArticle extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Cached articles with a summary are shown as stored, without a request.
				if(article == null || !PLUtil.validateString(article.getSummary())){
					JSONObject jArticle = Api.FeedEntryGet(articleID, true);
					if(jArticle == null) {
						// A failed fetch leaves article null, so populateDisplay shows the error
						// view.
						article = null;
						return null;
					}
					
					if(article == null){
						article = Article.fromJSON(jArticle);
					} else {
						Article.updateFromJson(article, jArticle);
					}

					db.getArticles().createOrUpdate(article);
				}
	
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			} catch (NullPointerException e) {
				PLLog.printStackTrace(e);
			}	
			
			// Does nothing when article is null.
			createShareIntent();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {		
			// The load can finish after the view is gone; there is nothing to show it in then.
			if(getView() == null)
				return;
			populateDisplay();
			// Puts a reused view back at the top before switching from the loading child to the
			// content child.
			getView().findViewById(R.id.scroller).scrollTo(0, 0);
			mSwitcher.setDisplayedChild(1);
		}
		
	} 
}
