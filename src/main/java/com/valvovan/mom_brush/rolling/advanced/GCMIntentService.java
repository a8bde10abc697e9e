/*
 * Handles GCM callbacks for the app. onRegistered and onUnregistered save the registration id in
 * DM and report it to the server through NM, with an on or off flag, on a background task.
 * onMessage parses each intent extra as JSON and uses "type" to pick auto feedback (0) or care
 * feedback (1, with a "msg" text). Each alert takes one of three routes. On the lock screen, a
 * notification plus a lock-screen activity. With the app in the foreground and
 * ActMain.m_gcmHandler set, a message to the static handler from setAlarmMsgHandler. Otherwise, a
 * notification plus an ActAlarmDlg popup.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	/**
	 * Passed to the GCM base service by the no-argument constructor, and used as the sender id
	 * when the login screen registers.
	 */
	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	public static final String SERVER_KEY = "YOUR_GCM_SERVER_KEY";
	
	/**
	 * Flag values given to registerPushService: 1 after registering, 0 after unregistering.
	 * GCM_OFF is also the arg1 of handler messages.
	 */
	public static final int GCM_OFF = 0;
	public static final int GCM_ON = 1;
	
	public static final int GCM_MSG_AUTO_FEEDBACK = 8620;
	public static final int GCM_MSG_CARE_FEEDBACK = 8630;
	
	/**
	 * Bundle key that holds the alert text in messages sent to the alarm handler.
	 */
	public static final String TAG_CONTENT = "tag_content";
	
	/**
	 * Static so that every service instance delivers to the same handler, which the UI installs
	 * through setAlarmMsgHandler.
	 */
	private static Handler m_alarmHandler = null;
	
	public static void setAlarmMsgHandler(Handler handler) {
		m_alarmHandler = handler;
	}

    /**
     * Android creates services through the no-argument constructor, so this one has to stay and
     * supply PROJECT_ID.
     */
    public GCMIntentService() {
        this(PROJECT_ID);
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[GCMIntentService]");
    }

    public GCMIntentService(String project_id) {
        super(project_id);
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[GCMIntentService] project_id : " + project_id);
    }

	private void sendAlarmMsg(int msgType, String content) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[sendAlarmMsg] content : " + content);
		
		// Builds a message with what = alert type, arg1 = GCM_OFF and arg2 = -1, and puts the text
		// under TAG_CONTENT. setAlarmMsgHandler must already have supplied the handler.
		Message msg = m_alarmHandler.obtainMessage(msgType, GCM_OFF, -1);
		Bundle bundle = new Bundle();
		bundle.putString(TAG_CONTENT, content);
		msg.setData(bundle);
		m_alarmHandler.sendMessage(msg);
	}
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        if(DEBUG) Util.getInstance().printLog(true, TAG, "[onMessage]");

        String message;
        
        // Every extra is tried on its own, and its value is turned into a string and then parsed.
        Bundle b = intent.getExtras();
        Set<String> keys = b.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = b.get(key).toString();
            if(DEBUG) Util.getInstance().printLog(true, TAG, "[onMessage] key : " + key + ", value : " + value);

            try {
                // A value that is not JSON, or that has no "type", throws JSONException. That
                // extra is logged and skipped, and the loop moves on.
                JSONObject result = new JSONObject(value);
                int type = Integer.valueOf(result.getString("type"));
                // Example: {"type":"1","msg":"Good job"} gives care feedback with "Good job".
                // getString also accepts a numeric 1. Types other than 0 and 1 are ignored.
                if(type == 0) {
                    showAutoFeedbackDlg(context);
                }
                else if(type == 1) {
                    message = result.getString("msg");
                    showCareFeedbackDlg(context, message);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        if(DEBUG) Util.getInstance().printLog(true, TAG, "[onError] errorId : " + errorId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        if(DEBUG) Util.getInstance().printLog(true, TAG, "[onRegistered] regId : " + regId);
        
		// The new id is stored before the task starts, because the task reads it back from DM.
		DM.getInstance().setGcmId(regId);
		
		(new DoRegisterGcmIdToServer()).execute(String.valueOf(GCM_ON));
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        if(DEBUG) Util.getInstance().printLog(true, TAG, "[onUnregistered] regId : " + regId);
        
		// Unregistering also stores the id it is given, then reports the off flag.
		DM.getInstance().setGcmId(regId);
		
		(new DoRegisterGcmIdToServer()).execute(String.valueOf(GCM_OFF));
    }
    
    private class DoRegisterGcmIdToServer extends AsyncTask<String, Integer, Long> {

    	@Override
		protected void onPreExecute() {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] onPreExecute");
			
			super.onPreExecute();
		}

    	@Override
		protected Long doInBackground(String... strData) {
    		
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] doInBackground");
			
			// strData[0] is the on/off flag as text and is parsed back to an int. The user and GCM
			// ids are read from DM when the task runs.
			return Long.valueOf(
				NM.getInstance().registerPushService(DM.getInstance().getUserId(), DM.getInstance().getGcmId(), Integer.valueOf(strData[0])));
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] onComplete");
			
		}

		@Override
		protected void onPostExecute(Long result) {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] onPostExecute");

			// A failed report is only logged. Nothing retries it.
			if(result.longValue() != NM.ERR_SUCCESS) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] registerPushService failed : " + NM.getInstance().getLastErrorCode());
			}
		}
    	
		@Override
		protected void onCancelled() {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[DoRegisterGcmIdToServer] onCancelled");
			
			super.onCancelled();
		}
		
    }

    private void showAutoFeedbackDlg(Context context) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[showAutoFeedbackDlg]");

		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard is up, so the lock-screen activity is used instead of the normal
		// popup.
		if(keyguardManager.inKeyguardRestrictedInputMode()) {
			setFeedbackNotification(context, MBAlarmReceiver.ALARM_TYPE_FEEDBACK);

			Intent popupIntent = new Intent(context, ActAlarmForLockScreenDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TYPE, MBAlarmReceiver.ALARM_TYPE_FEEDBACK);
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_feedback_msg));
			context.startActivity(popupIntent);
		}
		else {
			// Both checks must hold to send to the in-app handler. Otherwise a notification and a
			// new-task popup are used.
			if(Util.getInstance().isForegroundRunning(context, Globals.PACKAGE_NAME) &&
				ActMain.m_gcmHandler != null) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[showAutoFeedbackDlg] app is running!");

				sendAlarmMsg(MBAlarmReceiver.ALARM_TYPE_FEEDBACK, context.getString(R.string.alarm_feedback_msg));
			}
			else {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[showAutoFeedbackDlg] app is not running!");
				
				setFeedbackNotification(context, MBAlarmReceiver.ALARM_TYPE_FEEDBACK);

				Intent popupIntent = new Intent(context, ActAlarmDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TYPE, MBAlarmReceiver.ALARM_TYPE_FEEDBACK);
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_feedback_msg));
				context.startActivity(popupIntent);
			}
		}
	}

    private void showCareFeedbackDlg(Context context, String message) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[showCareFeedbackDlg]");

		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		if(keyguardManager.inKeyguardRestrictedInputMode()) {
			setFeedbackNotification(context, MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK);

			Intent popupIntent = new Intent(context, ActAlarmForLockScreenDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TYPE, MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK);
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
			// The popup shows the fixed care text, a newline, then the server's message. The
			// notification shows only the fixed text.
			popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_carefeedback_msg) + "\n" + message);
			context.startActivity(popupIntent);
		}
		else {
			if(Util.getInstance().isForegroundRunning(context, Globals.PACKAGE_NAME) &&
				ActMain.m_gcmHandler != null) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[showCareFeedbackDlg] app is running!");

				sendAlarmMsg(MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK, context.getString(R.string.alarm_carefeedback_msg) + "\n" + message);
			}
			else {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[showCareFeedbackDlg] app is not running!");
			
				setFeedbackNotification(context, MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK);

				Intent popupIntent = new Intent(context, ActAlarmDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TYPE, MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK);
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
				popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_carefeedback_msg) + "\n" + message);
				context.startActivity(popupIntent);
			}
		}
	}

	/**
	 * ALARM_TYPE_CARE_FEEDBACK selects the care text. Any other value falls back to the
	 * auto-feedback text.
	 */
	private void setFeedbackNotification(Context context, int msgType) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBrushingNotification]");
		
		Intent intent = new Intent(context, ActMain.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens ActMain.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notif = new Notification(R.drawable.ic_launcher, null, System.currentTimeMillis());
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes both vibrate. The pattern reads wait 1 s, on 1 s, off 1 s, on 1
		// s, off 1 s, which gives two buzzes. Normal or any other mode plays the default
		// notification sound.
		switch(am.getRingerMode()) {
		 case AudioManager.RINGER_MODE_SILENT:
		 case AudioManager.RINGER_MODE_VIBRATE:
			notif.vibrate = new long[]{1000, 1000, 1000, 1000, 1000};
			break;
		 case AudioManager.RINGER_MODE_NORMAL:
		 default:
			notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		// Assigning this replaces any earlier flags. With ONLY_ALERT_ONCE, a repeat under the same
		// id while the last one is still showing makes no sound or vibration.
		notif.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		
		String title = context.getApplicationContext().getString(R.string.app_name);
		String content = "";
		// Only the care type is matched. ALARM_TYPE_FEEDBACK and every other value take the
		// default branch.
		switch(msgType) {
		 case MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK:
			content = context.getApplicationContext().getString(R.string.alarm_carefeedback_msg); 
			break;
		 default: // auto feedback
			content = context.getApplicationContext().getString(R.string.alarm_feedback_msg);
		}
		notif.setLatestEventInfo(context, title, content, pi);
		notif.ledARGB = Color.GREEN;
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes each new feedback notification replace the previous one instead
		// of stacking.
		nm.notify(MBAlarmReceiver.MB_FEEDBACK_ALARM_ID, notif);
	}

}
