/*
 * Shows an alarm over the lock screen and holds a KeyguardLock, which onCreate disables after
 * building the views from three intent extras. The show button re-enables the keyguard and clears
 * both alarm notifications. It then either opens ActMain with a shortcut chosen from the alarm
 * type, when Util.isForegroundRunning reports Globals.PACKAGE_NAME in the foreground, or stores
 * type, title and content in DM. The close button re-enables the keyguard and always stores the
 * alarm in DM, while Back only re-enables it and closes. Every exit ends in actFinish with
 * RESULT_CANCELED and a fade.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

/**
 * Alarm dialog for the lock screen. It wakes the display, disables the keyguard while open, and
 * re-enables it from either button or the Back key.
 */
public class ActAlarmForLockScreenDlg extends Activity
{
	private static final String TAG = "ActBrushingAlarmForLockScreenDlg";
	private static final boolean DEBUG = true;

	public static final String TAG_ALARM_TYPE = "alarm_type";
	public static final String TAG_ALARM_TITLE = "alarm_title";
	public static final String TAG_ALARM_CONTENT = "alarm_content";

	/**
	 * Both are created in onCreate, but enableKeyGuardLock and disableKeyGuardLock recreate either
	 * one if it is still null, so those helpers never depend on onCreate having set them.
	 */
	private KeyguardManager m_keyguardManager = null;
	private KeyguardManager.KeyguardLock m_keyGuardLock = null;

	private int m_alarmType = 0;
	private String m_strTitle = "";
	private String m_strContent = "";

	private TextView m_textTitle;
	private TextView m_textContent;
	private Button m_btnShow;
	private Button m_btnClose;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		DM.getInstance().setContext(this);

		// Read before initView, which writes title and content into the views; missing keys leave
		// the type at 0 and the strings null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			m_alarmType = bundle.getInt(TAG_ALARM_TYPE);
			m_strTitle = bundle.getString(TAG_ALARM_TITLE);
			m_strContent = bundle.getString(TAG_ALARM_CONTENT);
		}

		m_keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The lock is tagged with the app name string, the same tag the helpers use when they
		// recreate it.
		m_keyGuardLock = m_keyguardManager.newKeyguardLock(getApplicationContext().getString(R.string.app_name));

		initView();
		setBtnClickListener();

		// The keyguard stays off until a button or the Back key calls enableKeyGuardLock.
		disableKeyGuardLock();
	}

	@Override
	protected void onPause()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onPause]");

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onResume]");

		// Repeated on every resume so DM is given this activity again whenever it returns to the
		// foreground.
		DM.getInstance().setContext(this);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

		switch (keyCode)
		{
		// Back re-enables the keyguard itself before finishing, since the lifecycle callbacks here
		// leave the lock untouched; the event is consumed so default back handling does not also
		// run.
		case KeyEvent.KEYCODE_BACK:
			enableKeyGuardLock();
			actFinish(Activity.RESULT_CANCELED);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

		// Only a default branch exists, so every result is handed to the superclass unchanged.
		switch (resultCode)
		{
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void actFinish(int type)
	{
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		// The result is set before finish so it reaches the caller; the transition call after
		// finish swaps the exit animation for the fades.
		setResult(type);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void initView()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		// Must precede setContentView, because window features cannot be requested once content is
		// added.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// SHOW_WHEN_LOCKED lets this window appear above the keyguard, and KEEP_SCREEN_ON holds
		// the display on while the dialog is visible; all flags are added before the content view
		// is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.act_brushing_alram_dlg_lock_screen);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textContent = (TextView) findViewById(R.id.text_content);
		m_btnShow = (Button) findViewById(R.id.btn_show);
		m_btnClose = (Button) findViewById(R.id.btn_close);

		m_textTitle.setText(m_strTitle);
		m_textContent.setText(m_strContent);
		m_textContent.setMovementMethod(new ScrollingMovementMethod());
	}

	private void setBtnClickListener()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

		m_btnShow.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnShow pressed");

				// Re-enabled first, so the keyguard is restored whichever branch runs next.
				enableKeyGuardLock();
				removeIconFromStatusBar();
				// Chooses between opening ActMain now and storing the alarm in DM; both branches
				// fall through to actFinish.
				if (Util.getInstance().isForegroundRunning(ActAlarmForLockScreenDlg.this, Globals.PACKAGE_NAME))
				{
					Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] onClick - app is running!");
					showActMain();
				}
				else
				{
					// Keep the alarm so it can be shown once the app is started
					Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] onClick - app is not running!");
					DM.getInstance().setAlarmReceived(true);
					DM.getInstance().setAlarmToastType(m_alarmType);
					DM.getInstance().setAlarmToastTitle(m_strTitle);
					DM.getInstance().setAlarmToastContent(m_strContent);
				}
				actFinish(Activity.RESULT_CANCELED);
			}
		});

		m_btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnClose pressed");

				enableKeyGuardLock();
				// Unlike the show button, close stores the alarm in DM without checking whether
				// the app is in the foreground, and it leaves the notifications in place.
				DM.getInstance().setAlarmReceived(true);
				DM.getInstance().setAlarmToastType(m_alarmType);
				DM.getInstance().setAlarmToastTitle(m_strTitle);
				DM.getInstance().setAlarmToastContent(m_strContent);
				actFinish(Activity.RESULT_CANCELED);
			}
		});
	}

	private void showActMain()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[showActMain]");

		Intent intent = new Intent(this, ActMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Pick the main screen shortcut that matches the alarm type
		switch (m_alarmType)
		{
		case MBAlarmReceiver.ALARM_TYPE_BRUSHING :
			intent.putExtra(ActMain.TAG_SHORTCUT, ActMain.SHORTCUT_ACT_EDUCATION);
			break;
		case MBAlarmReceiver.ALARM_TYPE_FEEDBACK :
		case MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK :
			intent.putExtra(ActMain.TAG_SHORTCUT, ActMain.SHORTCUT_ACT_FEEDBACK);
			break;
		// Any other type adds no TAG_SHORTCUT extra, so ActMain opens without a shortcut.
		default :
			break;
		}

		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void enableKeyGuardLock()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[enableKeyGuardLock]");

		// The null checks let this run even if the fields were never set, creating the manager and
		// a lock with the same app-name tag.
		if (m_keyguardManager == null)
			m_keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		if (m_keyGuardLock == null)
			m_keyGuardLock = m_keyguardManager.newKeyguardLock(getApplicationContext().getString(R.string.app_name));

		// reenableKeyguard undoes the earlier disableKeyguard only on the same lock object, which
		// is why the lock is kept in a field rather than made anew on each call.
		m_keyGuardLock.reenableKeyguard();
	}

	private void disableKeyGuardLock()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[disableKeyGuardLock]");

		if (m_keyguardManager == null)
			m_keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		if (m_keyGuardLock == null)
			m_keyGuardLock = m_keyguardManager.newKeyguardLock(getApplicationContext().getString(R.string.app_name));

		m_keyGuardLock.disableKeyguard();
	}

	private void removeIconFromStatusBar()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[removeIconFromStatusBar]");

		// Both notification IDs are cancelled regardless of alarm type; cancelling an ID with
		// nothing posted has no effect.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(MBAlarmReceiver.MB_BRUSHING_ALARM_ID);
		notificationManager.cancel(MBAlarmReceiver.MB_FEEDBACK_ALARM_ID);
	}
}
