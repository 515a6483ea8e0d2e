/*
 * Starts LocaleUpdateService through the application context on every broadcast it receives,
 * without reading the intent.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.PLApplication;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PLApplication.getContext().startService(new Intent(PLApplication.getContext(), LocaleUpdateService.class));
    }
}
