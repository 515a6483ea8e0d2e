/*
 * Starts the district server, opens SplashScreen, and follows up to ten activities in turn. Each
 * one's class name and screen texts are printed, and its picture is written to a file. Native
 * graphics mode lets the pictures hold real rendered pixels.
 */
package com.belririx.pt;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import net.dorrilin.common.AppTestCase;
import net.dorrilin.common.Screens;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.DistrictServer;

/**
 * The README's start: the server stand-in, then the launcher under Robolectric. Each activity
 * the app opens is followed; its name and the texts on its screen are printed, and a picture of
 * it is written under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test public void start() throws Exception {
		DistrictServer.start();
		Activity screen = Screens.start(SplashScreen.class);
		// The loop ends after ten screens or when nextStarted fails its assertion because nothing
		// else was started.
		for (int n = 1; n <= 10; n++) {
			show(n, screen);
			Intent next;
			try {
				next = Screens.nextStarted();
			} catch (AssertionError nothingMore) {
				break;
			}
			screen = Screens.start(next);
		}
	}

	private static void show(int n, Activity screen) throws Exception {
		Screens.waitFor(() -> true);
		System.out.println("== " + screen.getClass().getName());
		for (String text : Screens.texts(screen))
			System.out.println("   " + text);
		// Files are named by step and class, e.g. 1-SplashScreen.png.
		Screens.png(screen, new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png"));
	}
}
