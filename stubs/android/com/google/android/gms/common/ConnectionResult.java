package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (which can't be had here), keeping only the
 * members this app calls.
 */
public class ConnectionResult {
    /** Play services are present and usable. */
    public static final int SUCCESS = 0;
}
