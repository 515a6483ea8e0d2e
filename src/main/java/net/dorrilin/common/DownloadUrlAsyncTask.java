/*
 * Fetches one url with an HTTP GET on a background thread and streams the body into the url's
 * cache file, reporting progress to the listener after each chunk. The request address comes from
 * Api.buildRequestURL and carries the stored auth token as an AUTH_TOKEN header. Only a 200
 * response with a body can succeed; any other status, an exception or a cancel leaves success
 * false. The UI-thread callbacks close the dialog first and then tell the listener either the
 * result or the cancel.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Downloads a url (a full address or a path on the district's host) into its cache file,
 * PLUtil.getCachedFile(url), optionally behind a progress dialog that the user may cancel. The
 * listener hears the progress and the result.
 */
public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Each read of up to this many bytes, 8192, publishes one progress update.
	 */
	private static final int CHUNK_SIZE = 8 * 1024;

	private String                       url;
	private DownloadUrlAsyncTaskListener listener;
	private ProgressDialog               dialog;

	public DownloadUrlAsyncTask(String url, Context context, DownloadUrlAsyncTaskListener listener, boolean showDialog, boolean cancellable) {
		this.url = url;
		this.listener = listener;

		if (showDialog) {
			dialog = PLUtil.getProgressDialog(context, context.getString(R.string.loading), cancellable);
			// Cancelling the dialog interrupts the download; onCancelled then tells the listener.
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
		File file = PLUtil.getCachedFile(url);
		boolean success = false;
		InputStream in = null;
		FileOutputStream out = null;

		try {
			URL requestUrl = Api.buildRequestURL(url, null, true);
			PLUtil.Log(">>>>>>>>> downloading url. GET: " + requestUrl);

			HttpGet request = new HttpGet(requestUrl.toURI());
			request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
			HttpResponse response = new DefaultHttpClient().execute(request);

			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
				long total = entity.getContentLength();
				long read = 0;
				byte[] buffer = new byte[CHUNK_SIZE];

				in = entity.getContent();
				out = new FileOutputStream(file);
				int count;
				// The cancel check comes before each read, so a cancel stops the copy between
				// chunks; a 1 MB body gives at least 128 progress updates, more when reads return
				// fewer bytes.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					read += count;
					publishProgress(read, total);
				}
				// A cancel that lands after the last read still counts as failure, so the file
				// written so far is deleted below.
				success = !isCancelled();
			}
		} catch (Exception e) {
			PLLog.printStackTrace(e);
		} finally {
			// Both streams are closed even on failure, and an error while closing is swallowed so
			// it cannot change the result.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) { } // ignore
		}

		// A partial file would pass for a cached copy later
		if (!success && out != null)
			file.delete();

		return success;
	}

	@Override protected void onProgressUpdate(Long... values) {
		listener.onDownloadUrlProgress(url, values[0], values[1]);
	}

	@Override protected void onPostExecute(Boolean success) {
		dismissDialog();
		listener.onDownloadUrlComplete(url, success);
	}

	@Override protected void onCancelled() {
		dismissDialog();
		listener.onDownloadUrlCancelled(url);
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
