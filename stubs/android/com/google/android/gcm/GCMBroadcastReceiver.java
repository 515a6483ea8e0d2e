package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client's GCMBroadcastReceiver (which can't be had here), keeping only what
 * this app uses: the manifest names it for the RECEIVE and REGISTRATION broadcasts, and it passes
 * each on to the app's GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The library's receiver holds a wake lock while the service starts; this stub takes none.
        GCMRegistrar.startIntentService(context, new Intent(intent));
    }
}
