/*
 * Shows a link either as an in-app web page or, when the link's path ends in .pdf in any letter
 * case, as a PDF taken from the download cache. A cached PDF opens at once. Otherwise a download
 * runs behind a dialog, and its completion callback opens the file, while a cancelled download
 * just closes the screen. For web pages a WebViewFragment sits in a FrameLayout built in code, and
 * the menu, item taps and Back are forwarded to it; webViewFragment stays null on the PDF path,
 * which is why each forward checks it.
 */
package net.dorrilin.common;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import org.holoeverywhere.widget.FrameLayout;

/**
 * A web page for the "url" extra, titled by the "title" extra. A PDF (by its path) is downloaded
 * and handed to PLUtil.openPDF instead; when no viewer app can open it, openPDF comes back here
 * with the online document viewer's address for it.
 */
public class CustomLink extends PLActivity {
	private String          url;
	private WebViewFragment webViewFragment;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("url");

		String path = Uri.parse(url).getPath();
		// Only the path is checked, so a query string after the .pdf name does not hide it, and a
		// null path skips the PDF branch.
		if (path != null && path.toLowerCase().endsWith(".pdf")) {
			File file = PLUtil.getCachedFile(url);
			if (file.exists())
				openPDF(file);
			else
				downloadUrl(url, true/*showDialog*/);
			return;
		}

		Bundle args = new Bundle();
		args.putString("address", url);
		args.putBoolean("refresh", true);
		webViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

		FrameLayout root = new FrameLayout(this);
		// The container gets R.id.root as its id so the fragment transaction below can add into
		// it.
		root.setId(R.id.root);
		setContentView(root);

		getSupportFragmentManager().beginTransaction().add(R.id.root, webViewFragment).commit();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (webViewFragment != null)
			webViewFragment.onCreateOptionsMenu(menu, null);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (webViewFragment != null && webViewFragment.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override public void onBackPressed() {
		// Back goes through the page history first.
		if (webViewFragment == null || !webViewFragment.onBackPressed())
			super.onBackPressed();
	}

	@Override public void onDownloadUrlComplete(String url, boolean success) {
		super.onDownloadUrlComplete(url, success);
		if (success)
			openPDF(PLUtil.getCachedFile(url));
		else
			showError(getString(R.string.unable_to_retrieve, getTitle()));
	}

	@Override public void onDownloadUrlCancelled(String url) {
		super.onDownloadUrlCancelled(url);
		finish();
	}

	// The PDF opens in another screen, so this one closes.
	private void openPDF(File file) {
		PLUtil.openPDF(this, file, getTitle().toString(), WebViewFragment.PDF_VIEWER_URL + Uri.encode(url));
		finish();
	}
}
