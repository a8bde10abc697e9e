/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (no registry serves it), the receiver
 * the manifest declares for the c2dm RECEIVE and REGISTRATION intents: it hands each intent on to
 * the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the service without taking a wake lock, unlike the GCM library's receiver.
		GCMRegistrar.deliver(context, new Intent(intent));
	}
}
