package net.dorrilin.common;

/**
 * Receives the progress and the result of a DownloadUrlAsyncTask. Every call comes on the UI
 * thread and names the url being downloaded.
 */
public interface DownloadUrlAsyncTaskListener {
	/** The download ended; on success the file is PLUtil.getCachedFile(url). */
	public void onDownloadUrlComplete(String url, boolean success);

	/** The download was cancelled (by the user or the activity); nothing was kept. */
	public void onDownloadUrlCancelled(String url);

	/** Bytes read so far; totalBytes is -1 when the server gives no length. */
	public void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes);
}
