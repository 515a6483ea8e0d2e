package com.facebook.android;

import android.content.Context;

/**
 * Stand-in for the old Facebook SDK's Util (which can't be had here), keeping only the members this
 * app calls.
 */
public final class Util {

    /** The stand-in sign-in opens no web view, so it leaves no cookies to clear. */
    public static void clearCookies(Context context) {
    }
}
