/*
 * Stand-in for the GCM client library (com.google.android.gcm): a plain replacement, not the real
 * library. The receiver named in the manifest passes every intent it gets to the app's
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.serviceIntent(context, intent));
	}
}
