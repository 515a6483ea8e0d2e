/*
 * Builds one ShareActionProvider on first use and gives it a fresh plain-text send intent on every
 * call, with the app's name in the subject and the link to the app's store page in the text.
 */
package net.dorrilin.common;

import android.content.Intent;

import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * A PLActivity that hosts fragments and offers "share this app" through the action bar.
 */
public class PLFragmentActivity extends PLActivity {
	protected ShareActionProvider shareProvider;

	/** Makes the share provider with an intent that shares the app's store page. */
	public void setShareProvider() {
		if (shareProvider == null)
			shareProvider = new ShareActionProvider(getSupportActionBar().getThemedContext());

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// The chosen share activity is cleared from the task when the task is next reset from the
		// launcher.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Check_out_app, getString(R.string.app_name)));
		i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
		shareProvider.setShareIntent(i);
	}
}
