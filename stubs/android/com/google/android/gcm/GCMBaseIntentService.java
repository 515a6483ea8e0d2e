package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client's GCMBaseIntentService (which can't be had here), keeping only the
 * members this app calls. It hands a push (RECEIVE) to onMessage and a REGISTRATION reply to
 * onRegistered, onUnregistered or onError, keeping the registration id in step.
 */
public abstract class GCMBaseIntentService extends IntentService {

    /** The sender ids are those the app registers with; the stand-in delivers to any. */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // The library also sends deleted-messages notices to onDeletedMessages; this stub hands
        // every RECEIVE to onMessage.
        if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, null);
                onUnregistered(context, oldId);
            } else {
                // The library retries SERVICE_NOT_AVAILABLE with backoff; this stub passes every
                // error straight to onError.
                onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            }
        }
    }
}
