/*
 * Opens CustomLink from the home screen, the login screen and a PDF link, and reads the address
 * each one loads from the WebView's shadow. The PDF test runs twice on one intent: first with no
 * PDF app installed, then with one registered. The first run forwards to an online viewer in a new
 * CustomLink, and the second hands the cached file to the app. The about screen is checked through
 * its texts, including the version string built from PLUtil.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belririx.pt.HomeScreen;
import com.belririx.pt.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** CustomLink opened by each of its callers, and the about screen (PLInfo), on the server stand-in. */
public class CustomLinkTest extends ServerTestCase {
	/**
	 * The same address is loaded in the PDF test and used as the key for PLUtil.getCachedFile.
	 */
	private static final String HANDBOOK = "http://host01.staging.example/static/docs/handbook.pdf";

	@Test public void theHomeScreensCustomButtonOpensItsPageAndTheBrandStampTheAboutScreen() throws Exception {
		PLUtil.setOrgName("Cedar Valley School District");
		HomeScreen home = Screens.start(HomeScreen.class);
		// The home screen builds its buttons after it loads, so the test waits for the button's
		// label.
		Screens.waitFor(() -> find(home.getWindow().getDecorView(), "Enroll") != null);
		View enroll = find(home.getWindow().getDecorView(), "Enroll");
		// The label is a child of the button, so the walk climbs to the nearest ancestor that has
		// a click listener.
		while (!enroll.hasOnClickListeners())
			enroll = (View) enroll.getParent();
		enroll.performClick();
		CustomLink link = Screens.start(Screens.nextStarted());
		assertEquals("Enroll", link.getTitle());
		assertEquals("http://host01.staging.example/static/pages/info.html", shownPage(link));

		home.findViewById(R.id.pl_info).performClick();
		Activity about = Screens.start(Screens.nextStarted());
		assertEquals(PLInfo.class, about.getClass());
		assertTrue(Screens.texts(about).contains("Cedar Valley School District"));
		// The version line is built from the same format resource and PLUtil values the screen
		// uses, so it matches whatever version the build carries.
		assertTrue(Screens.texts(about).contains(about.getString(R.string.version, PLUtil.getVersionName(), PLUtil.getBuildString())));
	}

	@Test public void forgotPasswordOpensTheDistrictsResetPage() throws Exception {
		// These are the extras the home screen's login button puts on the intent.
		Login login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), Login.class)
				.putExtra("title", "Log In").putExtra("type", "LOGIN").putExtra("id", 21).putExtra("fromHome", true));
		login.findViewById(R.id.forgotPasswordLink).performClick();
		CustomLink link = Screens.start(Screens.nextStarted());
		// The forgot-password link opens the district's reset page over https.
		assertEquals("https://host01.staging.example/html/ContentBase/Content/Home/Login/PasswordForgotten", shownPage(link));
	}

	/** A PDF link, as an event's document or a resource opens it. */
	@Test public void aPdfOpensInAViewerAppOrElseOnline() throws Exception {
		Intent agenda = new Intent(RuntimeEnvironment.getApplication(), CustomLink.class).putExtra("url", HANDBOOK).putExtra("title", "Agenda");
		CustomLink download = Screens.start(agenda);
		Intent online = Screens.nextStarted();
		// With no app for PDFs, the screen finishes and starts a new CustomLink that loads the
		// online viewer. The document's address is passed encoded with Uri.encode, and the title
		// is kept.
		assertTrue(download.isFinishing());
		assertEquals("Agenda", online.getStringExtra("title"));
		assertEquals("http://docs.google.com/viewer?embedded=true&url=" + Uri.encode(HANDBOOK), shownPage(Screens.<CustomLink>start(online)));

		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		// Once an app resolves a PDF view intent, the same link opens that app on the cached copy
		// of the file instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		Screens.start(agenda);
		Intent app = Screens.nextStarted();
		assertEquals("application/pdf", app.getType());
		assertEquals(Uri.fromFile(PLUtil.getCachedFile(HANDBOOK)), app.getData());
	}

	private static String shownPage(CustomLink link) throws Exception {
		// The WebView appears once the screen has set up its layout, so the wait guards against
		// reading a null view.
		Screens.waitFor(() -> link.findViewById(R.id.browser) != null);
		return shadowOf((WebView) link.findViewById(R.id.browser)).getLastLoadedUrl();
	}

	/**
	 * A depth-first search for a TextView whose whole text equals text. Unlike the other search
	 * helpers, it looks into views that are not visible.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), text) != null)
				return find(((ViewGroup) v).getChildAt(i), text);
		return null;
	}
}
