/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves it). Push delivery is the
 * host's part: register and unregister answer at once by handing the app's GCMIntentService the
 * REGISTRATION intent that the push service would send. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		// Only the API level is checked; the GCM library also throws IllegalStateException when
		// the device lacks the Google Services Framework package.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** The manifest must define the app's C2D_MESSAGE permission and declare the receiver. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + INTENT_REGISTRATION);
		}
	}

	/** The current registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Makes a new registration id for the sender ids and delivers it as the push service would. */
	public static void register(Context context, String... senderIds) {
		// The id is made up locally and delivered at once; the GCM library asks the push service,
		// and the id arrives later in a REGISTRATION broadcast.
		String regId = String.join(",", senderIds) + ":" + UUID.randomUUID();
		deliver(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Delivers the push service's answer to an unregistration. */
	public static void unregister(Context context) {
		deliver(context, new Intent(INTENT_REGISTRATION)
				.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** Stores the id ("" clears it) and returns the one it replaces. */
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		return old;
	}

	/** Hands the intent to the app's GCMIntentService, as GCMBroadcastReceiver does. */
	static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
