/*
 * Static helpers shared by the home screen tests: they tap home buttons, menu items and list rows,
 * and read back rows, dialog texts and a WebView's address. Most waits go through Screens.waitFor,
 * polling a condition while the screen loads. Tapped screens are checked through the intents they
 * start, taken from Screens.nextStarted. views() is the walk that texts(), dialog() and page()
 * build on, so views that are not VISIBLE are skipped by all of them.
 */
package com.belririx.pt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.holoeverywhere.app.AlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens opened by the home screen's buttons as a new user taps them, on the server stand-in,
 * and the user's taps on them.
 */
public abstract class FromHomeTestCase extends ServerTestCase {

	/** Taps the home screen's button with this title on a first run; the intent it starts. */
	static Intent fromHome(String title) throws Exception {
		Activity home = Screens.start(HomeScreen.class);
		List<View> label = new ArrayList<View>();
		// The wait ends when a label with exactly this title shows. label.add returns true, which
		// ends the wait, and the list carries the label's parent, the clickable button, out of the
		// lambda.
		Screens.waitFor(() -> {
			for (TextView v : views(home.getWindow().getDecorView(), TextView.class))
				if (v.getId() == R.id.label && title.equals(v.getText().toString()))
					return label.add((View) v.getParent());
			return false;
		});
		label.get(0).performClick();
		Intent next;
		// On a first run the setup wizard may start before the tapped screen. Started intents are
		// skipped until one has no component, as a view intent does, or a class name not ending in
		// SetupWizard.
		do next = Screens.nextStarted(); while (next.getComponent() != null && next.getComponent().getClassName().endsWith("SetupWizard"));
		return next;
	}

	/** Taps the action bar item with this id through the window's menu: an item the screen leaves unhandled starts its intent. */
	static boolean tap(Activity a, int id) {
		// Returns whether the window handled the id.
		return a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** Taps the row whose id this is. */
	static void tapRow(AbsListView list, long id) {
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by adapter item id, not by position; when no row has the id, the test
		// fails.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemId(i) == id) {
				list.performItemClick(null, i, id);
				return;
			}
		throw new AssertionError("no row " + id);
	}

	/** The ids of the list's rows, as they are shown. */
	static List<Long> rows(AbsListView list) {
		List<Long> ids = new ArrayList<Long>();
		// A list with no adapter gives an empty list rather than failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			ids.add(list.getAdapter().getItemId(i));
		return ids;
	}

	/**
	 * In the SourceSelection the intent opens, taps the organization then the source (found by
	 * the text of their rows), and leaves, which saves the choice.
	 */
	static void chooseSource(Intent selection, String org, String source) throws Exception {
		// setup() takes the screen through create, start and resume before any row is tapped.
		ActivityController<SourceSelection> c = Robolectric.buildActivity(SourceSelection.class, selection).setup();
		// The organization is tapped first, and the second pass reads the list again, since that
		// tap changes what the list shows.
		for (String text : new String[] {org, source}) {
			AbsListView list = c.get().getListView();
			List<Integer> row = new ArrayList<Integer>();
			// Each pass waits until some row shows the text; for an organization, shows() also
			// waits for its count of sources.
			Screens.waitFor(() -> {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
					if (shows(texts(list.getAdapter().getView(i, null, list)), text))
						return row.add(i);
				return false;
			});
			list.performItemClick(null, row.get(0), list.getAdapter().getItemId(row.get(0)));
		}
		// Pausing comes before stop and destroy, so what pausing saves and broadcasts happens
		// while the screen still exists.
		c.pause();
		Screens.waitFor(() -> true); // what leaving broadcasts arrives before the screen below resumes
		c.stop().destroy();
	}

	/** The grid once it shows this many articles. */
	static GridView grid(Activity a, int count) throws Exception {
		Screens.waitFor(() -> {
			GridView grid = (GridView) a.findViewById(R.id.mash);
			// The count must match and at least min(count, 2) cells must exist, so a grid of
			// articles has laid out its first cells; a count of 0 needs none.
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count && grid.getChildCount() >= Math.min(count, 2);
		});
		return (GridView) a.findViewById(R.id.mash);
	}

	static void waitForText(Activity a, String text) throws Exception {
		Screens.waitFor(() -> Screens.texts(a).contains(text));
	}

	/** Waits for the error dialog with this message and taps its button. */
	static void okError(String message) throws Exception {
		Screens.waitFor(() -> dialog().contains(message));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Whichever of the positive and neutral buttons shows is clicked.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL})
			if (d.getButton(button) != null && d.getButton(button).isShown())
				d.getButton(button).performClick();
		// The empty wait lets what the click posted run before the caller goes on.
		Screens.waitFor(() -> true);
	}

	/** Takes the device off its networks. */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each network the manager reports is marked DISCONNECTED through its shadow.
		for (NetworkInfo network : cm.getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	/** Whether a row shows the text and, for an organization, its count of sources (once they are loaded). */
	private static boolean shows(List<String> row, String text) {
		// Example: ["School", "2 selected"] matches "School", and so does ["School"] alone, but
		// ["School", "Loading"] does not, since a second text must end in " selected".
		return row.contains(text) && (row.size() == 1 || row.get(1).endsWith(" selected"));
	}

	/** The address the shown WebView was given. */
	static String page(Activity a) {
		// The first shown WebView found depth first gives the address; with none shown the result
		// is null.
		for (WebView w : views(a.getWindow().getDecorView(), WebView.class))
			if (w.isShown())
				return shadowOf(w).getLastLoadedUrl();
		return null;
	}

	/** The texts of the last dialog shown. */
	static List<String> dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// An absent or dismissed dialog gives an empty list.
		return d == null || !d.isShowing() ? new ArrayList<String>() : texts(d.getWindow().getDecorView());
	}

	/** The shown views of this type under the view, in layout order. */
	@SuppressWarnings("unchecked")
	static <T> List<T> views(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		// A view that is not VISIBLE hides its whole subtree, so its children are never visited.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		// The parent is added before its children, so the result follows layout order depth first.
		if (type.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(views(((ViewGroup) v).getChildAt(i), type));
		return out;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Empty TextViews are dropped, so the result holds only what can be read on screen.
		for (TextView t : views(v, TextView.class))
			if (t.getText().length() > 0)
				out.add(t.getText().toString());
		return out;
	}
}
