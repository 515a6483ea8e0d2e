/*
 * Tests CalendarWeb, which shows a calendar or menu as a web page, and WebViewSelector, where the
 * page is chosen. A web screen is opened with a title and a calendarCategory, and the URL its
 * WebView last loaded is read from the Robolectric shadow. Switching back to the integrated
 * Calendar and choosing a page are checked through the Intents and results the screens produce and
 * the settings they store under each category.
 */
package com.belririx.pt;

import static com.belririx.pt.CalendarTest.click;
import static com.belririx.pt.CalendarTest.newUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Screens;
import net.dorrilin.common.ServerTestCase;
import net.dorrilin.common.WebViewFragment;

import org.junit.Test;

/** The web calendars and menus (CalendarWeb) and choosing one (WebViewSelector). */
public class CalendarWebTest extends ServerTestCase {
	/**
	 * PAGE is what both categories load before any choice; PDF is the menu document chosen from
	 * the list later.
	 */
	private static final String PAGE = "http://host01.staging.example/static/pages/info.html",
			PDF = "http://host01.staging.example/static/docs/handbook.pdf";

	@Test public void showsTheChosenCalendarAndSwitchesBack() throws Exception {
		newUser();
		CalendarWeb web = open("");
		assertEquals(PAGE, loaded(web));

		// Switching starts Calendar with the same category and title, finishes the web screen and
		// marks the integrated view as the default.
		Screens.select(web, R.id.ab_switch_calendars);
		Intent calendar = Screens.nextStarted();
		assertEquals(Calendar.class.getName(), calendar.getComponent().getClassName());
		assertEquals("", calendar.getStringExtra("calendarCategory"));
		assertEquals("Calendar", calendar.getStringExtra("title"));
		assertTrue(web.isFinishing());
		assertTrue(PLUtil.getSetting("calendar_defaultview_native", false));

		CalendarTest.offline();
		// With the networks down, the same URL is still loaded, and a dialog says a connection is
		// required.
		assertEquals(PAGE, loaded(open("")));
		assertTrue(CalendarTest.dialog().contains("A network connection is required."));
	}

	@Test public void theWebChooserKeepsTheIntegratedCalendars() throws Exception {
		newUser();
		// Opening the web chooser for the integrated category must not change which view the
		// integrated calendar uses: it still lists events afterwards.
		choose(new Intent(PLApplication.getContext(), WebViewSelector.class).putExtra("type", "WEB").putExtra("category", ""));
		PLUtil.addSetting("myEventsEnabled", false);
		Calendar calendar = CalendarTest.open("");
		Screens.select(calendar, R.id.ab_switch);
		CalendarTest.waitForText(calendar, "Board of Education meeting");
	}

	@Test public void aMenuChosenFromTheListIsKeptAndAPdfOpensInAViewer() throws Exception {
		newUser();
		final CalendarWeb web = open("_CAFETERIA");
		assertEquals(PAGE, loaded(web));
		Screens.select(web, R.id.ab_settings);
		Intent choose = Screens.nextStarted();
		assertEquals("WEB", choose.getStringExtra("type"));
		assertEquals("_CAFETERIA", choose.getStringExtra("category"));
		WebViewSelector selector = choose(choose);
		// Before any choice the RECENTLY VIEWED section holds a single entry, followed by the
		// district's menus.
		assertEquals("[RECENTLY VIEWED, Cedar Valley School District, Nutrition Services Menus, DISTRICT]", Screens.texts(selector).subList(0, 4).toString());
		click(selector.getListView(), "CVHS Lunch Menu");
		// Choosing a row returns the chosen id, 26, as the result code and closes the chooser.
		assertEquals(26, shadowOf(selector).getResultCode());
		assertTrue(selector.isFinishing());

		// Feeding that result back loads the chosen document. A PDF is shown through a URL that
		// ends with the encoded PDF address, hence Uri.encode.
		shadowOf(web).receiveResult(choose, 26, null);
		Screens.waitFor(() -> fragment(web).isPdf() && loaded(web).endsWith(Uri.encode(PDF)));
		// The choice is stored per category. The recent list now puts 26 ahead of 25, which a
		// fresh chooser shows as two groups under RECENTLY VIEWED.
		assertEquals(26, (int) PLUtil.getSetting("calendars_web_selected_CAFETERIA", 0));
		assertEquals("[26, 25]", PLUtil.getSetting("WEB_recent_CAFETERIA").toString());
		assertEquals("[RECENTLY VIEWED, Cedar Valley High School, CVHS Lunch Menu, Cedar Valley School District, Nutrition Services Menus, DISTRICT]",
				Screens.texts(choose(choose)).subList(0, 6).toString());

		// open_in passes the PDF to another app as an ACTION_VIEW Intent with the PDF type and a
		// local file that is not empty.
		Screens.select(web, R.id.open_in);
		Intent viewer = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertTrue(new File(viewer.getData().getPath()).length() > 0);
	}

	/** Opens the web view as the home screen and Calendar's switch do. */
	private static CalendarWeb open(String category) throws Exception {
		Intent i = new Intent(PLApplication.getContext(), CalendarWeb.class);
		i.putExtra("title", category.isEmpty() ? "Calendar" : "Lunch Menus");
		i.putExtra("calendarCategory", category);
		return Screens.start(i);
	}

	private static String loaded(CalendarWeb web) {
		String url = shadowOf((WebView) web.findViewById(net.dorrilin.common.R.id.browser)).getLastLoadedUrl();
		// A null URL, meaning nothing has loaded, becomes "" so callers can compare it or call
		// endsWith without a null check.
		return url == null ? "" : url;
	}

	private static WebViewFragment fragment(CalendarWeb web) {
		// The page lives in a WebViewFragment at R.id.root, which reports whether the loaded
		// document is a PDF.
		return (WebViewFragment) web.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private static WebViewSelector choose(Intent intent) throws Exception {
		final WebViewSelector selector = Screens.start(intent);
		// The selector's list fills asynchronously. Returning only once an adapter exists lets
		// callers read its texts right away.
		Screens.waitFor(() -> selector.getListAdapter() != null);
		return selector;
	}
}
