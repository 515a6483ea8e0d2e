/*
 * Keeps the page to show in address, data and pdf, and load() turns these into a WebView load
 * whenever the view exists; before that, onCreateView makes the first load. The WebViewClient's
 * page start and finish events drive setLoading, which toggles the spinner and swaps the refresh
 * item's action view. The loading flag lets a refresh item that is set later show the current
 * state. onDestroyView drops the view references, so calls made while there is no view do nothing.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * A web page in a fragment. Arguments: "address" (the page to open), "refresh" (adds a refresh
 * item to the menu the host passes to onCreateOptionsMenu) and "showAsMobile" (keeps the mobile
 * user agent; otherwise pages are asked for their full layout). Links open inside the view, and
 * a spinner (and the refresh item, if any) shows while a page loads. A page found to be a PDF
 * (see CheckIfPdfAsyncTask) is shown through the online document viewer.
 */
public class WebViewFragment extends Fragment {
	static final String PDF_VIEWER_URL = "http://docs.google.com/viewer?embedded=true&url=";

	private WebView  webView;
	private View     progressBar;
	private MenuItem refresh;
	/**
	 * Kept so that a refresh item attached while a page is loading starts out spinning.
	 */
	private boolean  loading = false;

	// What the view shows: data if set, else address (through the viewer when pdf)
	private String  address;
	private String  data;
	private boolean pdf = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadWebsite may have been called before the fragment was added
		if (address == null)
			address = getArguments().getString("address");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.web_view_fragment, container, false);
		progressBar = root.findViewById(R.id.progressBar);
		webView = (WebView) root.findViewById(R.id.browser);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		if (!getArguments().getBoolean("showAsMobile", false)) {
			// Without the "Mobile" token sites serve their full pages, laid out zoomed out.
			settings.setUserAgentString(settings.getUserAgentString().replace(" Mobile", ""));
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay in this view.
				return false;
			}

			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setLoading(true);
			}

			@Override public void onPageFinished(WebView view, String url) {
				setLoading(false);
			}
		});

		// The first load happens here, after the client is set, so the client's onPageStarted
		// turns the spinner on.
		load();
		return root;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		// With these nulled, load(), setLoading and onBackPressed skip their view work until a new
		// view is made.
		webView = null;
		progressBar = null;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item is added unless the "refresh" argument is false.
		if (getArguments().getBoolean("refresh", true)) {
			// menu.add returns the item so that its icon and action mode can be set;
			// updateRefreshMenuItem then shows the spinner if a page is already loading.
			refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateRefreshMenuItem();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ab_refresh) {
			if (webView != null)
				webView.reload();
			// The refresh id is consumed even when there is no view to reload.
			return true;
		}
		return false;
	}

	/** Goes back in the page history if it can; returns whether Back was used. */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/** Opens a page. It is not known to be a PDF until a CheckIfPdfAsyncTask says so. */
	public void loadWebsite(String url) {
		address = url;
		data = null;
		// Any earlier PDF flag is cleared, since it belonged to the old address.
		pdf = false;
		load();
	}

	/** Shows the given HTML. */
	public void loadData(String html) {
		data = html;
		// address is left as it is, but load() shows data for as long as data is set.
		pdf = false;
		load();
	}

	public boolean isPdf() {
		return pdf;
	}

	/** Set by CheckIfPdfAsyncTask once the address is found to be a PDF (cached by then). */
	void setPdf(boolean isPdf) {
		pdf = isPdf;
		// Only a true flag reloads; false leaves the page that is already showing.
		if (pdf)
			load();
	}

	/** The host's refresh item, which spins while a page loads; null to drop it. */
	public void setRefreshMenuItem(MenuItem refresh) {
		this.refresh = refresh;
		updateRefreshMenuItem();
	}

	// Puts the current page into the view; before the view exists, onCreateView does it.
	private void load() {
		if (webView == null)
			return;

		// data takes precedence over address. A PDF address is percent-encoded so that its own ?
		// and & characters stay inside the viewer's url parameter. An address that fails
		// validateString loads nothing.
		if (data != null)
			webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		else if (PLUtil.validateString(address))
			webView.loadUrl(pdf ? PDF_VIEWER_URL + Uri.encode(address) : address);
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		if (progressBar != null)
			progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		updateRefreshMenuItem();
	}

	private void updateRefreshMenuItem() {
		if (refresh != null) {
			// While loading, the abs_refresh layout replaces the icon with its own view; a null
			// action view brings the icon back.
			if (loading)
				refresh.setActionView(R.layout.abs_refresh);
			else
				refresh.setActionView(null);
		}
	}
}
