/*
 * Alerts the user that it is time to brush when an alarm broadcast arrives. onReceive matches the
 * intent action against four action strings, and each one leads to showBrushingAlarmDlg. That
 * method picks a path from whether the screen is locked and whether the app is in the foreground.
 * On a locked screen, or with the app in the background, it posts a notification and starts a
 * dialog activity. With the app in front, it only passes the text to the Handler registered
 * through setAlarmMsgHandler.
 */
package com.valvovan.mom_brush.rolling.advanced.receiver;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valvovan.mom_brush.rolling.advanced.ActAlarmDlg;
import com.valvovan.mom_brush.rolling.advanced.ActAlarmForLockScreenDlg;
import com.valvovan.mom_brush.rolling.advanced.ActMain;
import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class MBAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "MBAlarmReceiver";
    private static final boolean DEBUG = true;

    /**
     * Alarm kinds, used as the Message code sent to the handler and as the alarm-type extra for
     * the dialog activities; this receiver only ever sends ALARM_TYPE_BRUSHING.
     */
    public static final int ALARM_TYPE_BRUSHING = 0;
    public static final int ALARM_TYPE_FEEDBACK = 1;
    public static final int ALARM_TYPE_FEEDBACK_TASK = 2;
    public static final int ALARM_TYPE_CARE_FEEDBACK = 3;


    /**
     * Broadcast actions this receiver handles; all four, including the test one, lead to the same
     * brushing alert.
     */
    public static final String MB_ACTION_ALARM_FIRED_1 = "com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver.MB_ACTION_ALARM_FIRED_1";
    public static final String MB_ACTION_ALARM_FIRED_2 = "com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver.MB_ACTION_ALARM_FIRED_2";
    public static final String MB_ACTION_ALARM_FIRED_3 = "com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver.MB_ACTION_ALARM_FIRED_3";
    public static final String MB_ACTION_ALARM_FIRED_TEST = "com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver.MB_ACTION_ALARM_FIRED_TEST";

    public static final String TAG_CONTENT = "tag_content";

    /**
     * Static so that it is shared across receiver objects; only setAlarmMsgHandler assigns it.
     */
    private static Handler m_alarmHandler;

    public static void setAlarmMsgHandler(Handler handler) {
        m_alarmHandler = handler;
    }

    /**
     * Builds a Message whose what is the alarm type, arg1 0 and arg2 -1, attaches the text in a
     * Bundle under TAG_CONTENT and queues it on the static handler, so the handler's own thread
     * does the UI work.
     */
    private void sendAlarmMsg(int alarmType, String content) {
        Util.getInstance().printLog(DEBUG, TAG, "sendAlarmMsg - content : " + content);
        Message msg = m_alarmHandler.obtainMessage(alarmType, 0, -1);
        Bundle bundle = new Bundle();
        bundle.putString(TAG_CONTENT, content);
        msg.setData(bundle);
        m_alarmHandler.sendMessage(msg );
    }

    private Context m_context;

    /**
     * Fixed notification ID, so notifying again replaces an earlier brushing notification instead
     * of adding a second one.
     */
    public static final int MB_BRUSHING_ALARM_ID = 8400;
    public static final int MB_FEEDBACK_ALARM_ID = 8301;

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.getInstance().printLog(DEBUG, TAG, "onReceive @ " + TAG);

        m_context = context;
        DM.getInstance().setContext(m_context);

        if (intent.getAction().equals(MB_ACTION_ALARM_FIRED_1)) {
            Util.getInstance().printLog(DEBUG, TAG, "brushing alarm fired - 1 @ " + TAG);
            showBrushingAlarmDlg(context);
        }
        else if (intent.getAction().equals(MB_ACTION_ALARM_FIRED_2)) {
            Util.getInstance().printLog(DEBUG, TAG, "brushing alarm fired - 2 @ " + TAG);
            showBrushingAlarmDlg(context);
        }
        else if (intent.getAction().equals(MB_ACTION_ALARM_FIRED_3)) {
            Util.getInstance().printLog(DEBUG, TAG, "brushing alarm fired - 3 @ " + TAG);
            showBrushingAlarmDlg(context);
        }
        else if (intent.getAction().equals(MB_ACTION_ALARM_FIRED_TEST)) {
            Util.getInstance().printLog(DEBUG, TAG, "brushing alarm fired - TEST @ " + TAG);
            showBrushingAlarmDlg(context);
        } else {
            Util.getInstance().printLog(DEBUG, TAG, "intent.getAction() - " + intent.getAction() + " @ " + TAG );
        }
    }

    private void showBrushingAlarmDlg(final Context context) {
        Util.getInstance().printLog(DEBUG, TAG, "showBrushingAlarmDlg @ " + TAG);
        // inKeyguardRestrictedInputMode is true while the lock screen is showing, and that case
        // uses the lock-screen variant of the dialog.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            setBrushingNotification(context);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // context rather than from an activity.
            Intent popupIntent = new Intent(context, ActAlarmForLockScreenDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TYPE, ALARM_TYPE_BRUSHING);
            popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
            popupIntent.putExtra(ActAlarmForLockScreenDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_brushing_msg));
            context.startActivity(popupIntent);
        } else {
            // Both tests must hold: the app in the foreground and a handler set on ActMain. Then
            // no notification is posted and no activity is started; the running app shows the
            // alert itself.
            if( Util.getInstance().isForegroundRunning(context, Globals.PACKAGE_NAME) && ActMain.m_alarmHandler != null) {
                Util.getInstance().printLog(DEBUG, TAG, "showBrushingAlarmDlg - app is running! @ " + TAG);
                sendAlarmMsg(ALARM_TYPE_BRUSHING, context.getString(R.string.alarm_brushing_msg) );
            } else {
                Util.getInstance().printLog(DEBUG, TAG, "showBrushingAlarmDlg - app is not running! @ " + TAG);
                setBrushingNotification(context);
                Intent popupIntent = new Intent(context, ActAlarmDlg.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TYPE, ALARM_TYPE_BRUSHING);
                popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_TITLE, context.getString(R.string.app_name));
                popupIntent.putExtra(ActAlarmDlg.TAG_ALARM_CONTENT, context.getString(R.string.alarm_brushing_msg));
                context.startActivity(popupIntent);
            }
        }
    }

    private void setBrushingNotification(Context context) {
        Util.getInstance().printLog(DEBUG, TAG, "setBrushingNotification @ " + TAG);

        Intent intent = new Intent(context, ActMain.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every alarm;
        // tapping the notification opens ActMain.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.ic_launcher, null, System.currentTimeMillis());

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both get vibration with no sound, and any other mode gets the
        // default notification sound with no vibration. The pattern reads as a delay followed by
        // alternating on and off times: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
        switch (am.getRingerMode())
        {
            case AudioManager.RINGER_MODE_SILENT:
                // No sound and vibrate
                notification.vibrate = new long[] { 1000, 1000, 1000, 1000, 1000 };
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Only vibration
                notification.vibrate = new long[] { 1000, 1000, 1000, 1000, 1000 };
                break;
            default:
                // Sound notification
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
        }
		// Assigning replaces any flags set earlier; FLAG_ONLY_ALERT_ONCE keeps sound and vibration
		// from repeating when the same ID is notified while the notification is still shown.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        CharSequence title = context.getApplicationContext().getString(R.string.app_name);
        CharSequence message = context.getApplicationContext().getString(R.string.alarm_brushing_msg);
        notification.setLatestEventInfo(context, title, message, pendingIntent);

        notification.ledARGB = Color.GREEN;

        NotificationManager ncm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ncm.notify(MB_BRUSHING_ALARM_ID, notification);
    }
}
