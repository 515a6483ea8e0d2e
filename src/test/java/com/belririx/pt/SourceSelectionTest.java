/*
 * Opens SourceSelection with a set of SourceTypes and a title, then reads its list back as
 * strings. The tests check the grouping under headers, the per-organization counts, ticking
 * sources, and the text color. Choices are written to settings, inbox IDs and push subscriptions,
 * and a broadcast is sent, when the activity pauses. An ActivityController is used so that pause
 * and resume can be driven directly.
 */
package com.belririx.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.belririx.pt.SourceSelection.SourceType;

/** Following organizations' sources, as Settings and the feature screens open it. */
public class SourceSelectionTest extends ServerTestCase {

	private static ActivityController<SourceSelection> open(EnumSet<SourceType> types) throws Exception {
		Intent i = new Intent(PLApplication.getContext(), SourceSelection.class);
		i.putExtra("types", types);
		i.putExtra("title", "Follow schools");
		// setup() takes the activity through create, start and resume, so the load has begun when
		// the controller is returned.
		return Robolectric.buildActivity(SourceSelection.class, i).setup();
	}

	/** The list's rows as shown, once every count is in: "name: count", or "text [x]" for a ticked row. */
	private static List<String> rows(final SourceSelection s) throws Exception {
		final List<String> rows = new ArrayList<String>();
		Screens.waitFor(() -> {
			rows.clear();
			ListAdapter a = s.getListAdapter();
			// A null adapter means the list is not built yet, and rows stays empty.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				// Passing no convertView builds a fresh row view each time, so the text read back
				// is current.
				View v = a.getView(i, null, s.getListView());
				TextView line2 = (TextView) v.findViewById(android.R.id.text2);
				// Two-line rows are organizations, shown as "name: count"; single-line rows are
				// headers or sources, with " [x]" added when checked.
				rows.add(line2 != null ? ((TextView) v.findViewById(android.R.id.text1)).getText() + ": " + line2.getText()
						: ((TextView) v).getText() + (s.getListView().isItemChecked(i) ? " [x]" : ""));
			}
			// The poll ends only once an adapter exists and no row still says "Loading", so counts
			// are final.
			return a != null && !rows.toString().contains("Loading");
		});
		return rows;
	}

	private static void tap(final SourceSelection s, final String row) throws Exception {
		Screens.waitFor(() -> rows(s).contains(row));
		// The row's position comes from the same string list, so the label must match exactly,
		// including any " [x]".
		s.getListView().performItemClick(null, rows(s).indexOf(row), 0);
	}

	@Test public void theOrganizationsOfferingNewsWithTheirCounts() throws Exception {
		SourceSelection s = open(EnumSet.of(SourceType.NEWS)).get();
		// Organizations are grouped under type headers, and each count covers only the requested
		// types, e.g. 0 of 2 news sources for the high school.
		assertEquals("[DISTRICT, Cedar Valley School District: 0 of 4 selected, HIGH SCHOOLS, Cedar Valley High School: 0 of 2 selected, ELEMENTARY SCHOOLS, Maple Elementary School: 0 of 1 selected]", rows(s).toString());
	}

	@Test public void aHeaderRowCanNotBeTapped() throws Exception {
		SourceSelection s = open(EnumSet.of(SourceType.NEWS)).get();
		List<String> rows = rows(s);
		assertFalse(s.getListAdapter().isEnabled(rows.indexOf("HIGH SCHOOLS")));
		assertTrue(s.getListAdapter().isEnabled(rows.indexOf("Cedar Valley High School: 0 of 2 selected")));
	}

	/** Rows inflated through the app's context take the app's light theme: dark text, not the platform theme's near-white. */
	@Test public void rowTextsAreDark() throws Exception {
		SourceSelection s = open(EnumSet.of(SourceType.NEWS)).get();
		int row = rows(s).indexOf("Cedar Valley High School: 0 of 2 selected");
		TextView name = (TextView) s.getListAdapter().getView(row, null, s.getListView()).findViewById(android.R.id.text1);
		// The red channel of dark text stays below 0x80, while a near-white color's red is close
		// to 0xFF.
		assertTrue(Color.red(name.getCurrentTextColor()) < 0x80);
	}

	@Test public void tickedSourcesAreSavedOnLeaving() throws Exception {
		GCMRegistrar.register(PLApplication.getContext());
		List<String> got = SettingsTest.broadcasts("BROADCAST_NEWS_CHANGED");
		ActivityController<SourceSelection> c = open(EnumSet.allOf(SourceType.class));
		SourceSelection s = c.get();
		// Tapping an organization opens its sources; with every type requested it has six.
		tap(s, "Cedar Valley High School: 0 of 6 selected");
		tap(s, "High School News");
		assertTrue(rows(s).contains("High School News [x]") && rows(s).contains("Cougars on Facebook"));
		// "All" ticks every source, and back returns to the organizations with "6 of 6 selected".
		tap(s, "All");
		assertEquals("[All [x], NOTIFICATIONS, Receive inbox messages [x], NEWS, Cougars on Facebook [x], High School News [x], SPORTS, "
				+ "Cougar Athletics [x], MEDIA, CVHS Instagram [x], CALENDARS, High School Events [x]]", rows(s).toString());
		s.onBackPressed();
		assertTrue(rows(s).contains("Cedar Valley High School: 6 of 6 selected"));

		// Choices are saved only on pause, so the settings are read after it.
		c.pause();
		assertEquals("[12, 16]", PLUtil.<List<Integer>>getSetting("news_selected").toString());
		assertEquals("[13]", PLUtil.<List<Integer>>getSetting("sports_selected").toString());
		assertEquals("[22]", PLUtil.<List<Integer>>getSetting("calendars_selected_native").toString());
		assertEquals("[31]", PLUtil.<List<Integer>>getSetting("media_sources_selected").toString());
		assertTrue(PLUtil.getInboxOrganizationIDs().contains(2));
		// The push update and the broadcast arrive after the pause, hence the wait.
		Screens.waitFor(() -> got.contains("BROADCAST_NEWS_CHANGED") && PushTest.subscriptions() != null);
		assertTrue(PushTest.subscriptions().contains(2L));
	}

	@Test public void aChangeUndoneAfterLeavingAndComingBackIsSavedToo() throws Exception {
		GCMRegistrar.register(PLApplication.getContext());
		ActivityController<SourceSelection> c = open(EnumSet.of(SourceType.NOTIFICATIONS, SourceType.NEWS));
		SourceSelection s = c.get();
		// With NOTIFICATIONS and NEWS the high school offers three sources: the inbox and two news
		// sources.
		tap(s, "Cedar Valley High School: 0 of 3 selected");
		tap(s, "Receive inbox messages");
		tap(s, "High School News");
		c.pause();
		// Waiting for subscription 2 ensures the first save has finished before the choices are
		// undone.
		Screens.waitFor(() -> PushTest.subscriptions() != null && PushTest.subscriptions().contains(2L));
		c.resume();
		tap(s, "Receive inbox messages [x]");
		tap(s, "High School News [x]");
		// The second pause must write the cleared state even though it matches where the test
		// began.
		c.pause();
		assertEquals("[]", PLUtil.<List<Integer>>getSetting("news_selected").toString());
		assertFalse(PLUtil.getInboxOrganizationIDs().contains(2));
		Screens.waitFor(() -> !PushTest.subscriptions().contains(2L));
	}

	@Test public void offlineItShowsADialogThenCloses() throws Exception {
		SettingsTest.offline();
		ActivityController<SourceSelection> c = open(EnumSet.of(SourceType.NEWS));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.waitFor(c.get()::isFinishing);
		c.pause();
	}

	@Test public void aFailedLoadSaysSo() throws Exception {
		// Pointing requests at a host that cannot be reached makes the load fail, and the empty
		// view shows the error.
		PLUtil.setVirtualHost("unreachable.example");
		final SourceSelection s = open(EnumSet.of(SourceType.NEWS)).get();
		final TextView empty = (TextView) s.findViewById(android.R.id.empty);
		Screens.waitFor(() -> empty.getText().toString().startsWith("Unable to load organizations."));
	}
}
