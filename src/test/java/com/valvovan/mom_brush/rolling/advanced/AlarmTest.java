/*
 * Drives the alarm flow in two tests. The first uses the setting dialog reached from ActMain's
 * right nav button, which edits, toggles, saves and cancels the three slots and reschedules
 * AlarmManager. The second takes the PendingIntent that ActMain schedules and sends it while the
 * app is in front, behind, and behind a locked keyguard. Each case is checked by its toast,
 * notification 8400 and the popup started. setInFront fakes the task list ActivityManager reports,
 * and KeyguardManager's restricted input mode fakes the lock. nextTrigger recomputes the expected
 * first trigger, so the check holds whether the alarm falls today or tomorrow.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valvovan.mom_brush.rolling.advanced.common.AM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application m_app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// AM keeps the AlarmManager of its first context for the process; each test has a new one.
		Field instance = AM.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		// Setting the static field to null forces AM to be rebuilt on its next use. setAccessible
		// lets reflection write the field whatever its access.
		instance.set(null, null);
	}

	/** Puts this app's task in front (or none), as ActivityManager reports it. */
	static void setInFront(Context context, boolean front) {
		// In front means a single running task whose top activity is ActMain in this package. An
		// empty list means no task at all.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Globals.PACKAGE_NAME, ActMain.class.getName());
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(front ? Collections.singletonList(task) : new ArrayList<ActivityManager.RunningTaskInfo>());
	}

	private static ViewGroup row(ActAlarmSettingDlg dlg, int i) {
		// Idling first lets pending list changes lay out. getChildAt returns only attached rows
		// and gives null for the others.
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) ((ListView) dlg.findViewById(R.id.list_alarm)).getChildAt(i);
	}

	private static String text(ViewGroup row, int child) {
		return ((TextView) row.getChildAt(child)).getText().toString();
	}

	/**
	 * Takes local midnight of today plus offset, moved a day ahead if that is not after now. For
	 * example, offset 27000000 at 09:00 gives tomorrow 07:30, and a time exactly equal to now also
	 * moves to tomorrow.
	 */
	private static long nextTrigger(long offset) {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long t = c.getTimeInMillis() + offset;
		return t <= now ? t + AlarmManager.INTERVAL_DAY : t;
	}

	@Test
	public void settingDlgModifiesTogglesSavesAndCancels() {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.nav_btn_right).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActAlarmSettingDlg dlg = Robolectric.buildActivity(ActAlarmSettingDlg.class, intent).setup().get();
		// Child 0 is the time, on a 12-hour clock with a zero-padded hour, so 13 h reads "PM
		// 01:00". Child 2 names the action a tap takes: slot 2 is on, so it reads alarm_off, and
		// after the tap below it reads alarm_on.
		assertEquals("AM 09:00", text(row(dlg, 0), 0));
		assertEquals("PM 01:00", text(row(dlg, 1), 0));
		assertEquals("PM 07:00", text(row(dlg, 2), 0));
		assertEquals(main.getString(R.string.alarm_off), text(row(dlg, 2), 2));

		// Child 1 opens a TimePicker dialog. button1 is its positive button, which applies 07:30
		// to slot 1.
		row(dlg, 1).getChildAt(1).performClick();
		TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals("AM 07:30", text(row(dlg, 1), 0));
		row(dlg, 2).getChildAt(2).performClick();
		assertEquals(main.getString(R.string.alarm_on), text(row(dlg, 2), 2));

		dlg.findViewById(R.id.btn_save).performClick();
		assertTrue(dlg.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		// 07:30 is stored as 7.5 * 3600000 = 27000000 ms after midnight, and slot 2 is saved as
		// off.
		assertEquals(27000000L, DM.getInstance().getAlarmTime(1));
		assertFalse(DM.getInstance().getAlarmOn(2));
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// With slot 2 off, only the two enabled slots are scheduled, each repeating every
		// INTERVAL_DAY.
		assertEquals(2, alarms.size());
		List<Long> triggers = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			triggers.add(alarm.triggerAtTime);
		}
		assertTrue(triggers.contains(nextTrigger(Globals.DEFAULT_ALARM_TIMES[0])));
		assertTrue(triggers.contains(nextTrigger(27000000L)));

		// Cancel drops the edits and keeps what Save stored.
		dlg = Robolectric.buildActivity(ActAlarmSettingDlg.class, intent).setup().get();
		assertEquals("AM 07:30", text(row(dlg, 1), 0));
		assertEquals(main.getString(R.string.alarm_on), text(row(dlg, 2), 2));
		// Toggling slot 0 before Cancel shows that unsaved edits reach neither DM nor
		// AlarmManager: slot 0 stays on and two alarms remain.
		row(dlg, 0).getChildAt(2).performClick();
		dlg.findViewById(R.id.btn_cancel).performClick();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(dlg).getResultCode());
		assertTrue(DM.getInstance().getAlarmOn(0));
		assertEquals(2, shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void alarmBroadcastToastsOrShowsDialogs() throws Exception {
		ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
		ActMain main = controller.get();
		// Sending the next scheduled PendingIntent directly plays the part of the clock reaching
		// it. Which slot it belongs to is not checked.
		PendingIntent alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation;
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		String msg = main.getString(R.string.alarm_brushing_msg);

		// ActMain in front: a toast only.
		setInFront(m_app, true);
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		// In front, no notification 8400 is posted and no activity is started from the
		// application.
		assertNull(shadowOf(nm).getNotification(8400));
		assertNull(shadowOf(m_app).getNextStartedActivity());

		// Not in front: notification 8400 and ActAlarmDlg; Show opens ActMain into guided brushing.
		setInFront(m_app, false);
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(nm).getNotification(8400));
		Intent popup = shadowOf(m_app).getNextStartedActivity();
		assertEquals(ActAlarmDlg.class.getName(), popup.getComponent().getClassName());
		ActAlarmDlg dlg = Robolectric.buildActivity(ActAlarmDlg.class, popup).setup().get();
		assertEquals(msg, ((TextView) dlg.findViewById(R.id.text_content)).getText().toString());
		dlg.findViewById(R.id.btn_show).performClick();
		// Pressing Show cancels notification 8400 before it starts ActMain for a result.
		assertNull(shadowOf(nm).getNotification(8400));
		Intent show = shadowOf(dlg).getNextStartedActivityForResult().intent;
		ActMain shown = Robolectric.buildActivity(ActMain.class, show).setup().get();
		// The ActMain built from the Show intent starts ActEducation for a result right away,
		// which leads the alarm into guided brushing.
		assertEquals(ActEducation.class.getName(),
				shadowOf(shown).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Clearing the queue keeps earlier starts from being taken for the lock-screen popup
		// below.
		shadowOf(m_app).clearNextStartedActivities();

		// Locked: the lock-screen dialog; its Close leaves the alarm that ActMain's onResume toasts.
		shadowOf((KeyguardManager) m_app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(nm).getNotification(8400));
		popup = shadowOf(m_app).getNextStartedActivity();
		assertEquals(ActAlarmForLockScreenDlg.class.getName(), popup.getComponent().getClassName());
		ActAlarmForLockScreenDlg lock = Robolectric.buildActivity(ActAlarmForLockScreenDlg.class, popup).setup().get();
		lock.findViewById(R.id.btn_close).performClick();
		assertTrue(lock.isFinishing());
		// Pausing and resuming runs onResume. Its toast joins app_name and the message with a
		// newline, and afterwards DM's alarm-received flag is false.
		controller.pause().resume();
		assertEquals(main.getString(R.string.app_name) + "\n" + msg, ShadowToast.getTextOfLatestToast());
		assertFalse(DM.getInstance().getAlarmReceived());
	}
}
