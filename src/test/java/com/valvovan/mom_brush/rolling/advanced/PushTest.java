/*
 * Drives feedback pushes through the broadcast path into GCMIntentService and checks how each one
 * reaches the user when ActMain is in front, behind another app, or under a locked keyguard. The
 * push helper sends the RECEIVE broadcast, drains the main looper so the receiver starts the
 * service, then builds that service and hands it the same intent. Each case inspects the toast,
 * the notification with id 8301 and the activities recorded by Robolectric's shadows. Each case
 * also clears what it consumed, so the next push starts from empty queues.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application m_app = RuntimeEnvironment.getApplication();

	/** The push service's RECEIVE intent, through the manifest's GCM receiver to GCMIntentService. */
	private void push(String payload) {
		m_app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(Globals.PACKAGE_NAME).putExtra("message", payload));
		// The broadcast is only delivered when the main looper runs, so the receiver's service
		// start is recorded only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(m_app).getNextStartedService();
		// onHandleIntent is called directly on the created service, so the push is fully handled
		// before push returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		// Lets toasts and activity starts that the handling posted to the main looper run before
		// the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next recorded activity start from the application and fails unless it is the
	 * expected class. The intent is returned so the caller can build that activity with its
	 * extras.
	 */
	private Intent nextPopup(Class<?> expected) {
		Intent popup = shadowOf(m_app).getNextStartedActivity();
		assertEquals(expected.getName(), popup.getComponent().getClassName());
		return popup;
	}

	@Test
	public void feedbackPushesToastOrShowDialogs() {
		Robolectric.buildActivity(ActMain.class).setup();
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) m_app.getSystemService(Context.KEYGUARD_SERVICE);
		// Type "0" carries no text, while type "1" carries a caregiver message. For type 1 the
		// expected content is the care-feedback string, a newline, then the message, e.g. texts[1]
		// + "\nBrush longer".
		String[] payloads = { "{\"type\":\"0\"}", "{\"type\":\"1\",\"msg\":\"Brush longer\"}" };
		String[] texts = { m_app.getString(R.string.alarm_feedback_msg), m_app.getString(R.string.alarm_carefeedback_msg) };
		String[] contents = { texts[0], texts[1] + "\nBrush longer" };

		for (int i = 0; i < 2; i++) {
			// ActMain in front: a toast only, with the caregiver's words.
			AlarmTest.setInFront(m_app, true);
			push(payloads[i]);
			assertEquals(contents[i], ShadowToast.getTextOfLatestToast());
			// In front, the push must neither post the notification nor start a dialog.
			assertNull(shadowOf(nm).getNotification(8301));
			assertNull(shadowOf(m_app).getNextStartedActivity());

			// Not in front: notification 8301 and ActAlarmDlg; Show opens ActMain into history.
			AlarmTest.setInFront(m_app, false);
			push(payloads[i]);
			assertNotNull(shadowOf(nm).getNotification(8301));
			ActAlarmDlg dlg = Robolectric.buildActivity(ActAlarmDlg.class, nextPopup(ActAlarmDlg.class)).setup().get();
			assertEquals(contents[i], ((TextView) dlg.findViewById(R.id.text_content)).getText().toString());
			dlg.findViewById(R.id.btn_show).performClick();
			// Show cancels notification 8301 before opening ActMain.
			assertNull(shadowOf(nm).getNotification(8301));
			Intent show = shadowOf(dlg).getNextStartedActivityForResult().intent;
			ActMain shown = Robolectric.buildActivity(ActMain.class, show).setup().get();
			assertEquals(ActHistory.class.getName(),
					shadowOf(shown).getNextStartedActivityForResult().intent.getComponent().getClassName());
			// Drops starts still queued from the Show step, so nextPopup in the locked case sees
			// the lock-screen dialog first.
			shadowOf(m_app).clearNextStartedActivities();

			// Locked: notification and the lock-screen dialog.
			shadowOf(keyguard).setinRestrictedInputMode(true);
			push(payloads[i]);
			assertNotNull(shadowOf(nm).getNotification(8301));
			ActAlarmForLockScreenDlg lock = Robolectric.buildActivity(ActAlarmForLockScreenDlg.class,
					nextPopup(ActAlarmForLockScreenDlg.class)).setup().get();
			assertEquals(contents[i], ((TextView) lock.findViewById(R.id.text_content)).getText().toString());
			// Unlocks and clears notifications before the branch, so the next iteration's in-front
			// case begins with no notification 8301.
			shadowOf(keyguard).setinRestrictedInputMode(false);
			nm.cancelAll();
			if (i == 0) {
				// Close keeps the auto-feedback alarm; the app tells it when it opens.
				ShadowToast.reset();
				// ShadowToast was reset just before, so the toast checked below can only come from
				// reopening ActMain after Close.
				lock.findViewById(R.id.btn_close).performClick();
				Robolectric.buildActivity(ActMain.class).setup();
				// Expected toast: the app name, a newline, then the auto-feedback text.
				assertEquals(m_app.getString(R.string.app_name) + "\n" + texts[0], ShadowToast.getTextOfLatestToast());
			} else {
				// Back closes it too, and gives the lock screen back.
				ShadowKeyguardManager.ShadowKeyguardLock lockShadow = Shadow.extract(ReflectionHelpers.getField(lock, "m_keyGuardLock"));
				// The dialog keeps a keyguard lock in m_keyGuardLock that is disabled while it
				// shows; Back must finish the dialog and re-enable that lock.
				assertFalse(lockShadow.isEnabled());
				lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertTrue(lock.isFinishing());
				assertTrue(lockShadow.isEnabled());
			}
		}

		// A payload that is not JSON is skipped.
		ShadowToast.reset();
		// Nothing may result from an unparsable payload: no toast, no notification and no activity
		// start.
		push("not json");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nm).getNotification(8301));
		assertNull(shadowOf(m_app).getNextStartedActivity());
	}
}
