/*
 * Runs Google's OAuth 2.0 sign-in page in an embedded WebView and returns the authorization code
 * to the caller. onResume builds the authorization URL with the out-of-band redirect and loads it.
 * While any page loads, the page listener swaps a progress view into the refresh action. When a
 * page finishes and its title contains "code=", the text after the last "=" goes back in the
 * "auth_code" extra with RESULT_OK, and the activity finishes. The refresh item reloads whatever
 * page is current.
 */
package com.belririx.pt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLActivity;

public class GoogleLoginWebView extends PLActivity
{
	private WebView browser;
	/**
	 * String.format fills the positional slots: %1$s is the client ID, %2$s the redirect URI and
	 * %3$s the space-separated scopes.
	 */
	private final String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";
	private MenuItem refresh;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Login - Google";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		browser = new WebView(this);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favIcon)
			{
				// refresh stays null until the options menu is created, so a page that starts
				// loading before then shows no progress view.
				if (refresh != null)
					refresh.setActionView(R.layout.abs_refresh);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (refresh != null)
					refresh.setActionView(null);
				
				// The out-of-band redirect puts the auth code into the page title.
				if (browser.getTitle() != null && browser.getTitle().contains("code=")) {
					Intent i = new Intent();
					// A title such as "Success code=abc" yields "abc".
					i.putExtra("auth_code", PLUtil.substringAfterLast(browser.getTitle(), "="));
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		setContentView(browser);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.ab_refresh) {
			// This reloads the current page, not the initial authorization URL.
			browser.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		String url = "https://accounts.google.com/o/oauth2/";
		url += String.format(QUERY_STRING, "YOUR_CLIENT_ID.apps.googleusercontent.com", "urn:ietf:wg:oauth:2.0:oob", "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
		// The first resume clears the cache and loads the sign-in page; later ones keep the user's
		// place in it.
		if (browser.getUrl() == null) {
			browser.clearCache(true);
			browser.loadUrl(url);
		}
	}
}
