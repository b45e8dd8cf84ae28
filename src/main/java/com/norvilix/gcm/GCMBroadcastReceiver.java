package com.norvilix.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvilix.common.Log;

/**
 * Receives the GCM RECEIVE and REGISTRATION intents and hands them to GCMService, which holds a
 * wake lock until it has handled them.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.info("GCMCheck", "Starting GCMBroadcastReceiver:onReceive");
		GCMService.runIntentInService(context, intent);
	}
}
