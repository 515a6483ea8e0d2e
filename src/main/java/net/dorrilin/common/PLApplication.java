/*
 * Keeps the application context in a static field for code that has no context of its own, starts
 * ACRA crash reporting in silent mode, and copies three dimension resources into Constants as
 * pixel sizes once, at start-up.
 */
package net.dorrilin.common;

import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.holoeverywhere.app.Application;

/**
 * The app's Application: it holds the context that the static helpers reach through
 * getContext(), starts crash reporting, and sets the pixel sizes in Constants.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class PLApplication extends Application {
	private static Context context;

	@Override public void onCreate() {
		// rows inflated through this context take the manifest's theme, not the platform's dark default
		setTheme(getApplicationInfo().theme);
		// Set before anything else in onCreate runs, since getContext() returns null until this
		// line has run.
		context = getApplicationContext();
		super.onCreate();
		ACRA.init(this);

		Constants.one_line_row_height = getResources().getDimensionPixelSize(R.dimen.one_line_row_height);
		Constants.profile_picture_size = getResources().getDimensionPixelSize(R.dimen.profile_picture_size);
		Constants.card_image_height = getResources().getDimensionPixelSize(R.dimen.card_image_height);
	}

	public static Context getContext() {
		return context;
	}
}
