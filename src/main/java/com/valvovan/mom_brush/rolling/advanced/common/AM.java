/*
 * Schedules daily repeating wake-up alarms that broadcast to MBAlarmReceiver, one per brushing
 * slot 0 to 2, plus a separate repeating test alarm. A single shared instance builds its
 * AlarmManager and four PendingIntents once, from the first Context it receives.
 * checkBrushingAlarm fills any slot whose stored time in DM is negative with the default from
 * Globals, marks it on and registers it. registerBrushingAlarm turns a time-of-day offset into the
 * next future trigger. clearBrushingAlarm cancels the three slot alarms.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

public class AM {

	private static final String TAG = "MBAlarmManager";
	private static final boolean DEBUG = true;

	/**
	 * Created only on the first getInstance call, so the constructor and init run once per
	 * process.
	 */
	private static AM m_instance = null;

	/**
	 * Static and replaced on every later getInstance call, but the AlarmManager and PendingIntents
	 * keep the Context that was current when init ran.
	 */
	private static Context m_context;

	private AlarmManager m_alarmManager;

	/**
	 * One PendingIntent per brushing slot, matched to alarmIdx 0, 1 and 2 in
	 * registerBrushingAlarm.
	 */
	private PendingIntent m_brushingAlarmIntents_1;
	private PendingIntent m_brushingAlarmIntents_2;
	private PendingIntent m_brushingAlarmIntents_3;

	private PendingIntent m_brushingAlarmIntentForTest;

	/**
	 * Later calls return the existing instance and only swap the stored Context.
	 */
	public static AM getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new AM(context);
		} else {
			m_context = context; //MB_Note:Update context with input Context
		}
		return m_instance;
	}

	private AM(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "MBAlarmManager - Constructor @MBAlarmManager");

		m_context = context;
		init();
	}

	private void init() {
		Util.getInstance().printLog(DEBUG, TAG, "init @MBAlarmManager");

		m_alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent_1 = new Intent(m_context, MBAlarmReceiver.class);
		alarmIntent_1.setAction(MBAlarmReceiver.MB_ACTION_ALARM_FIRED_1);
		// All four PendingIntents use request code 0, so the distinct action string on each Intent
		// is what keeps them apart for scheduling and cancelling.
		m_brushingAlarmIntents_1 = PendingIntent.getBroadcast(m_context, 0, alarmIntent_1, 1);

		Intent alarmIntent_2 = new Intent(m_context, MBAlarmReceiver.class);
		alarmIntent_2.setAction(MBAlarmReceiver.MB_ACTION_ALARM_FIRED_2);
		m_brushingAlarmIntents_2 = PendingIntent.getBroadcast(m_context, 0, alarmIntent_2, 1);

		Intent alarmIntent_3 = new Intent(m_context, MBAlarmReceiver.class);
		alarmIntent_3.setAction(MBAlarmReceiver.MB_ACTION_ALARM_FIRED_3);
		m_brushingAlarmIntents_3 = PendingIntent.getBroadcast(m_context, 0, alarmIntent_3, 1);

		/* MB_Note: Test */
		Intent testAlarmIntent = new Intent(m_context, MBAlarmReceiver.class);
		testAlarmIntent.setAction(MBAlarmReceiver.MB_ACTION_ALARM_FIRED_TEST);
		// Kept apart from the slot intents so the test alarm can run or be cancelled without
		// touching brushing alarms.
		m_brushingAlarmIntentForTest = PendingIntent.getBroadcast(m_context, 0, testAlarmIntent, 1);
	}

	/**
	 * A negative stored time marks an empty slot, and only empty slots are written and registered;
	 * slots that already hold a time are neither re-registered nor checked for being on.
	 */
	public void checkBrushingAlarm() {
		Util.getInstance().printLog(DEBUG, TAG, "checkBrushingAlarm @MBAlarmManager");

		/* MB_Note - AlarmTime브러싱 알람 시간 */
		
		/* MB_Note - alarm 1 */
		if (DM.getInstance().getAlarmTime(0) < 0) {
			Util.getInstance().printLog(DEBUG, TAG, "checkBrushingAlarm - alarm 1 empty => register default alarm @MBAlarmManager");
			DM.getInstance().setAlarmTime(0, Globals.DEFAULT_ALARM_TIMES[0]);
			DM.getInstance().setAlarmOn(0, true); //default alarms are on.
			registerBrushingAlarm(0, Globals.DEFAULT_ALARM_TIMES[0]);
		}

		/* MB_Note - alarm 2 */
		if (DM.getInstance().getAlarmTime(1) < 0) {
			Util.getInstance().printLog(DEBUG, TAG, "checkBrushingAlarm - alarm 2 empty => register default alarm @MBAlarmManager");
			DM.getInstance().setAlarmTime(1, Globals.DEFAULT_ALARM_TIMES[1]);
			DM.getInstance().setAlarmOn(1, true); //default alarms are on.
			registerBrushingAlarm(1, Globals.DEFAULT_ALARM_TIMES[1]);
		}

		/* MB_Note - alarm 3 */
		if (DM.getInstance().getAlarmTime(2) < 0) {
			Util.getInstance().printLog(DEBUG, TAG, "checkBrushingAlarm - alarm 3 empty => register default alarm @MBAlarmManager");
			DM.getInstance().setAlarmTime(2, Globals.DEFAULT_ALARM_TIMES[2]);
			DM.getInstance().setAlarmOn(2, true); //default alarms are on.
			registerBrushingAlarm(2, Globals.DEFAULT_ALARM_TIMES[2]);
		}
	}

	/**
	 * time is an offset added to Util.getMinMillisOfDay of the current moment; an alarmIdx other
	 * than 0, 1 or 2 is only logged and nothing is scheduled.
	 */
	public void registerBrushingAlarm(int alarmIdx, long time) {
		Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm - alarmIdx : " + alarmIdx + ", time : " + Util.getInstance().getDateStringFromMillis(time, "kk:mm:ss.SSS") + " @MBAlarmManager");

		long currentTime = System.currentTimeMillis();

		long alarmTime = Util.getInstance().getMinMillisOfDay(currentTime) + time;
		long triggerAtMillis = alarmTime;
		// a time already passed today fires first tomorrow
		if (alarmTime <= currentTime) {
			triggerAtMillis += AlarmManager.INTERVAL_DAY;
		}

		/* MB_Note - 브러싱 알람 등록 */

		if (alarmIdx == 0) {
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_1 - alarmTime : " + Util.getInstance().getDateStringFromMillis(alarmTime, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_1 - triggerAtMillis : " + Util.getInstance().getDateStringFromMillis(triggerAtMillis, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			
			// Re-registering with the same PendingIntent replaces any alarm already set for this
			// slot rather than adding a second one.
			m_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, m_brushingAlarmIntents_1);
		} else if (alarmIdx == 1) {
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_2 - alarmTime : " + Util.getInstance().getDateStringFromMillis(alarmTime, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_2 - triggerAtMillis : " + Util.getInstance().getDateStringFromMillis(triggerAtMillis, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			
			m_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, m_brushingAlarmIntents_2);
		} else if (alarmIdx == 2) {
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_3 - alarmTime : " + Util.getInstance().getDateStringFromMillis(alarmTime, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			Util.getInstance().printLog(DEBUG, TAG, "registerBrushingAlarm_3 - triggerAtMillis : " + Util.getInstance().getDateStringFromMillis(triggerAtMillis, "yyyy-MM-dd, kk:mm:ss.SSS") + " @MBAlarmManager");
			
			m_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, m_brushingAlarmIntents_3);
		}
	}

	/**
	 * Cancels only the three slot alarms; the test alarm stays until cancelTestBrushingAlarm is
	 * called, and the stored times and on flags in DM are left as they are.
	 */
	public void clearBrushingAlarm() {
		Util.getInstance().printLog(DEBUG, TAG, "clearBrushingAlarm @MBAlarmManager");
		m_alarmManager.cancel(m_brushingAlarmIntents_1);
		m_alarmManager.cancel(m_brushingAlarmIntents_2);
		m_alarmManager.cancel(m_brushingAlarmIntents_3);
	}

	/* MB_Note: Test */
	public void testRepeatBrushingAlarm() {
		Util.getInstance().printLog(DEBUG, TAG, "testRepeatBrushingAlarm @MBAlarmManager");
		// First fires 15 seconds from now, then repeats every 20 seconds.
		m_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 1000, 20 * 1000,
				m_brushingAlarmIntentForTest);
	}

	public void cancelTestBrushingAlarm() {
		Util.getInstance().printLog(DEBUG, TAG, "cancelTestBrushingAlarm @MBAlarmManager");
		m_alarmManager.cancel(m_brushingAlarmIntentForTest);
	}

}
