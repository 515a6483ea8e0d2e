package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (which can't be had here), keeping only
 * the members this app calls. The stand-in map is always there, so services always count as
 * available.
 */
public class GooglePlayServicesUtil {

    /** Always {@link ConnectionResult#SUCCESS}. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code; requestCode is unused, as there is nothing to fix. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // The real method returns null for codes users can't resolve; this always builds a dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
