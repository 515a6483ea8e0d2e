/*
 * Test helpers that drive the app's activities under Robolectric. start runs an activity through
 * create, start and resume and records its controller so closeAll can tear it down after a test.
 * waitFor and nextStarted repeatedly drain the main looper until a condition holds or the app has
 * launched a new activity. select acts as an action bar tap, texts gathers the strings a screen
 * shows, and png renders the window to an image. The opened list is static and shared by all
 * tests, so closeAll must run between tests or activities outlive the test that opened them.
 */
package net.dorrilin.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starting the app's screens as the system would, and reading what they show. */
public final class Screens {
	private Screens() {}

	/** Runs the main thread and lets background work go on until the condition holds (at most 20 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms from now; at 20 ms per pass this allows about a thousand polls.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Draining the main looper first runs work that background threads posted back, so the
			// condition sees its results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// The condition is checked before the deadline, so it gets one last check even after
			// time is up.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Controllers in the order start() built them; closeAll empties it.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Creates, starts and resumes the activity for the intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name an explicit
		// component; an implicit intent has no component and fails here.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// The controller is recorded before setup runs, so an activity that throws while starting
		// is still in the list for closeAll.
		opened.add(controller);
		return controller.setup().get();
	}

	/** Pauses, stops and destroys every activity start() opened that is still alive. */
	static void closeAll() {
		for (ActivityController<?> controller : opened) {
			try {
				// Activities the test already destroyed are skipped rather than destroyed twice.
				if (!controller.get().isDestroyed())
					controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that fails to close does not fail the next test
			}
		}
		opened.clear();
	}

	public static <T extends Activity> T start(Class<T> type) throws Exception {
		// Builds an explicit intent on the application context, so the Class form and the Intent
		// form start activities the same way.
		return start(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The next activity the app asked to start, waiting for it while background work runs. */
	public static Intent nextStarted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous Callable hand the found intent back out.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent it returns, so each call yields a
				// later start, and a second call with no new start times out.
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Selects the action bar item with this id, as a tap on it does. */
	public static boolean select(org.holoeverywhere.app.Activity activity, int id) {
		// Only the item id carries meaning here; group, category and order are zero and the title
		// is empty.
		return activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
	}

	/** The texts of every shown TextView on the activity's window, action bar included. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// A hidden or gone view returns before its children, so a whole hidden subtree adds
		// nothing; empty texts are skipped as well.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window that has not been laid out measures 0 by 0, and createBitmap rejects a zero
		// size, hence the floor of 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
