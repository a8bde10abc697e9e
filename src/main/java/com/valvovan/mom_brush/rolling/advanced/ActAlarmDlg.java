/*
 * Shows an alarm as a portrait dialog with a title, a scrollable message and two buttons, filled
 * from three intent extras read in onCreate before the views are built. The show button clears
 * both alarm notifications, opens ActMain with a shortcut extra chosen from the alarm type, and
 * then closes the dialog. The close button and the Back key only close it. Every exit goes through
 * actFinish, which sets RESULT_CANCELED and applies a fade transition.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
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
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

public class ActAlarmDlg extends Activity
{
	private static final String TAG = "ActAlarmDlg";
	private static final boolean DEBUG = true;

	/**
	 * Extra keys a caller must use when starting this activity; onCreate reads exactly these
	 * strings.
	 */
	public static final String TAG_ALARM_TYPE = "alarm_type";
	public static final String TAG_ALARM_TITLE = "alarm_title";
	public static final String TAG_ALARM_CONTENT = "alarm_content";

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

		// Extras are read before initView because initView copies m_strTitle and m_strContent into
		// the text views; if a key is absent, getInt yields 0 and getString yields null, replacing
		// the field defaults.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			m_alarmType = bundle.getInt(TAG_ALARM_TYPE);
			m_strTitle = bundle.getString(TAG_ALARM_TITLE);
			m_strContent = bundle.getString(TAG_ALARM_CONTENT);
		}

		initView();
		setBtnClickListener();
	}

	@Override
	protected void onPause()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onPause");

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

		// Done again on every resume, not only in onCreate, so DM is handed this activity each
		// time it returns to the foreground.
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
		// Back is consumed here, with result left true, so the default back handling does not also
		// run; every other key goes to the superclass.
		case KeyEvent.KEYCODE_BACK:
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

		// Only a default branch exists, so every result, including one from the ActMain launch, is
		// passed straight to the superclass.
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
		// finish replaces the exit animation with the fade pair.
		setResult(type);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void initView()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		// Must run before setContentView, since window features cannot be requested once content
		// has been added.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_brushing_alram_dlg);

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

				// Notifications are cleared and ActMain is started before this dialog finishes
				// itself.
				removeIconFromStatusBar();
				showActMain();
				actFinish(Activity.RESULT_CANCELED);
			}
		});

		m_btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnClose pressed");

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

	private void removeIconFromStatusBar()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[removeIconFromStatusBar]");

		// Both IDs are cancelled whatever the alarm type, so one tap clears brushing and feedback
		// notifications alike; cancelling an ID with nothing posted has no effect.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(MBAlarmReceiver.MB_BRUSHING_ALARM_ID);
		notificationManager.cancel(MBAlarmReceiver.MB_FEEDBACK_ALARM_ID);
	}
}
