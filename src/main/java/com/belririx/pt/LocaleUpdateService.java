/*
 * Runs on the IntentService worker thread: it wipes the cached database, the saved home screen
 * file and all update times, then broadcasts PL_LOCALE_UPDATED locally so listeners reload.
 */
package com.belririx.pt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.dorrilin.common.model.Data;

public class LocaleUpdateService extends IntentService {
	public LocaleUpdateService() {
		super("PL_LocaleUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//Clear old locale data
		Data.ClearDatabase();
		
		deleteFile("home_screen.json");
		
		PLUtil.clearUpdatedTimes();
		
		LocalBroadcastManager.getInstance(LocaleUpdateService.this).sendBroadcast(new Intent("PL_LOCALE_UPDATED"));
	}
}
