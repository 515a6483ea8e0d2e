/*
 * The constructor sets up an optional cancellable progress dialog. onPreExecute shows it,
 * doInBackground decides and downloads, and either onPostExecute or onCancelled takes it down. The
 * background step checks the path first and asks the server only when the path does not end in
 * .pdf. The result is true only when the file was downloaded. An invalid url, any exception, or a
 * cancel before the download ends in false and leaves the fragment unchanged.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Finds out whether a web page's address is a PDF (by its path or, failing that, by the content
 * type the server answers a HEAD request with). A PDF is downloaded into the cache,
 * PLUtil.getCachedFile(url), so that it can be opened in a viewer app; the fragment then shows it
 * as a PDF and the activity's menu is rebuilt (WebViewFragment.isPdf() decides "Open in").
 * showDialog puts a progress dialog up meanwhile, which the user may cancel.
 */
public class CheckIfPdfAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private String          url;
	private WebViewFragment fragment;
	private PLActivity      activity;
	private ProgressDialog  dialog;

	public CheckIfPdfAsyncTask(String url, WebViewFragment fragment, PLActivity activity, boolean showDialog) {
		this.url = url;
		this.fragment = fragment;
		this.activity = activity;

		if (showDialog) {
			dialog = PLUtil.getProgressDialog(activity, activity.getString(R.string.loading), true/*cancellable*/);
			// Api.downloadUrlToFile stops once the task is cancelled.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface d) {
					cancel(true/*mayInterruptIfRunning*/);
				}
			});
		}
	}

	@Override protected void onPreExecute() {
		if (dialog != null)
			dialog.show();
	}

	@Override protected Boolean doInBackground(Void... params) {
		if (!PLUtil.validateString(url))
			return false;

		try {
			URL address = new URL(url);
			// The check ignores case and the query string, so a path "/docs/File.PDF" with "?x=1"
			// after it still counts.
			boolean isPdf = address.getPath().toLowerCase().endsWith(".pdf");

			if (!isPdf) {
				HttpURLConnection connection = (HttpURLConnection) address.openConnection();
				// HEAD asks for the headers only, so the content type is read without fetching the
				// body.
				connection.setRequestMethod("HEAD");
				String contentType = connection.getContentType();
				connection.disconnect();
				// startsWith also accepts a type followed by parameters, such as a charset.
				isPdf = contentType != null && contentType.startsWith("application/pdf");
			}

			// A cancel during the HEAD request skips the download.
			if (isPdf && !isCancelled()) {
				File file = PLUtil.getCachedFile(url);
				return Api.downloadUrlToFile(address, file, this);
			}
		} catch (Exception e) {
			PLLog.printStackTrace(e);
		}

		return false;
	}

	@Override protected void onPostExecute(Boolean isPdf) {
		dismissDialog();
		if (isPdf) {
			fragment.setPdf(true);
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override protected void onCancelled() {
		dismissDialog();
	}

	private void dismissDialog() {
		// Both ends of the task call this, so isShowing guards against a dialog that is already
		// gone.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
