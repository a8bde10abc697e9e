/*
 * Stand-in for the GCM client library's GCMBaseIntentService (no registry serves it). It sorts the
 * intents that GCMBroadcastReceiver and GCMRegistrar hand on: REGISTRATION to onRegistered,
 * onUnregistered or onError (keeping the id for GCMRegistrar.getRegistrationId), RECEIVE to
 * onMessage. onHandleIntent is public so a test can drive it on its own thread.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		// Every RECEIVE intent goes to onMessage; the GCM library first checks the message type
		// and sends deleted-message notices to onDeletedMessages instead.
		if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, GCMRegistrar.setRegistrationId(context, ""));
			} else {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		}
	}
}
