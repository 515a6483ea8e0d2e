/*
 * Calls setup() on the main thread, then runs checkNeedsLogin() in a CheckLoginTask. Back on the
 * main thread, it goes to exactly one next screen and then finishes itself.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * The launcher's base: runs setup(), then checkNeedsLogin() off the main thread, and goes on to
 * the district chooser when no district is set, else to login or to the home screen.
 */
public abstract class SplashScreenBase extends PLActivity {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setup();
		addTask(new CheckLoginTask().execute());
	}

	protected abstract void setup();

	protected abstract Boolean checkNeedsLogin();

	protected abstract void goToLogin();

	protected abstract void goToHomeScreen();

	protected abstract void goToChooseDistrict();

	private class CheckLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override protected Boolean doInBackground(Void... params) {
			return checkNeedsLogin();
		}

		@Override protected void onPostExecute(Boolean needsLogin) {
			// A missing virtual host is checked before the login result. checkNeedsLogin must
			// return a non-null Boolean, since the result is unboxed here.
			if (!PLUtil.validateString(PLUtil.getVirtualHost()))
				goToChooseDistrict();
			else if (needsLogin && !PLUtil.isLoggedIn())
				goToLogin();
			else
				goToHomeScreen();
			// Finishing takes the splash off the back stack, so Back from the next screen doesn't
			// return here.
			finish();
		}
	}
}
