package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client's GCMRegistrar (which can't be had here), keeping only the members
 * this app calls. There is no GCM server: register makes the registration id locally, keeps it in
 * shared preferences and hands it to the app's GCMIntentService in a REGISTRATION intent, as a
 * reply from GCM would be.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every host counts as a device that can take pushes. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: the stand-in needs no permission or receiver to deliver. */
    public static void checkManifest(Context context) {
    }

    /**
     * Keeps the id already held, or makes a new random one, and delivers it to the app's
     * GCMIntentService, which passes it to onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        // The library's register always sends a fresh request to the GCM service; this stub reuses
        // a held id and ignores the sender ids.
        if (regId.length() == 0) {
            regId = "standin-" + UUID.randomUUID();
            setRegistrationId(context, regId);
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        startIntentService(context, intent);
    }

    /** The registration id held, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // The library also returns "" once the app's version code has changed since registering;
        // this stub keeps the id across versions.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Keeps regId, or forgets the id held when regId is null. */
    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (regId == null) {
            editor.remove(PROPERTY_REG_ID);
        } else {
            editor.putString(PROPERTY_REG_ID, regId);
        }
        editor.commit();
    }

    /** Starts the app's service, {@code <package>.GCMIntentService}, with the given intent. */
    static void startIntentService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
