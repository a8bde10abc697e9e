/*
 * Shows the stored brushing alarms as a list and lets the user change each alarm's time and on
 * flag before saving. On create, one AlarmItem per entry of Globals.DEFAULT_ALARM_TIMES is filled
 * from DM, and the adapter renders that same list. A row's modify button records its index in
 * m_selectedAlarmIdx and opens the time slider, whose listener writes the chosen time into that
 * item. The enable button flips the item's flag. Save clears the alarms held by AM, writes every
 * item back to DM, re-registers the items that are on, and finishes with RESULT_OK; back and
 * cancel finish with RESULT_CANCELED and persist nothing.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.AM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.widget.DateSlider.DateSlider;
import com.valvovan.mom_brush.rolling.advanced.widget.DateSlider.TimeSlider;

import java.util.ArrayList;
import java.util.Calendar;

public class ActAlarmSettingDlg extends Activity {
	private static final boolean DEBUG = true;
	private static final String TAG = "ActAlarmSettingDlg";

	private Button m_btnSave, m_btnCancel;
	private ListView m_listViewAlarm;

	private ArrayList<AlarmItem> m_alarmList;
	private AlarmSettingAdapter m_alarmSettingAdapter;

	/**
	 * Index of the row whose time is being edited; processModifyBtnPressed sets it before showing
	 * the slider, and onDateSet reads it to pick the item to update.
	 */
	private int m_selectedAlarmIdx = 0;

	// Date slider
	private DateSlider.OnDateSetListener m_dateSetListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		DM.getInstance().setContext(this);

		// DM related
		m_alarmList = new ArrayList<AlarmItem>();
		// The list must be filled before the adapter below is built on it, and initView must run
		// before setBtnClickListener, which dereferences the buttons it finds.
		loadAlarmList();

		// View related
		initView();
		setBtnClickListener();

		// Date slider related
		setDateSliderListener();

		// The adapter holds this same list instance, so later edits to m_alarmList appear once
		// notifyDataSetChanged is called.
		m_alarmSettingAdapter = new AlarmSettingAdapter(this,
				R.layout.cell_alarm_setting, m_alarmList);
		m_listViewAlarm.setAdapter(m_alarmSettingAdapter);
		m_alarmSettingAdapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Util.getInstance().printLog(DEBUG, TAG, "[onCreateDialog] id : " + id);
		Dialog dlg = null;

		// time picker dialog
		if (id == Globals.TIMESELECTOR_ID) {
			Calendar c = Calendar.getInstance();

			dlg = new TimeSlider(this, m_dateSetListener, c);

		} else {
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	@Override
	protected void onPause() {
		Util.getInstance().printLog(DEBUG, TAG, "[onPause]");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Util.getInstance().printLog(DEBUG, TAG, "[onResume]");

		DM.getInstance().setContext(this);
		// The context is handed to DM again on resume, so DM refers to this activity after another
		// screen has been in front.
		Globals.getInstance().checkReceivedAlarm(this);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		Util.getInstance().printLog(DEBUG, TAG,
				"[onKeyDown] keyCode : " + keyCode);

		switch (keyCode) {
		// Back discards any unsaved edits and returns true, consuming the key.
		case KeyEvent.KEYCODE_BACK:
			actFinish(RESULT_CANCELED);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.getInstance().printLog(
				DEBUG,
				TAG,
				"[onActivityResult] requestCode : " + requestCode
						+ ", resultCode : " + resultCode);

		switch (resultCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * The result code reaches the caller's onActivityResult; only the save button passes
	 * RESULT_OK.
	 */
	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		setResult(type);
		finish();
	}

	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		// View related - set Layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_alarm_setting_dlg);

		m_btnSave = (Button) findViewById(R.id.btn_save);
		m_btnCancel = (Button) findViewById(R.id.btn_cancel);

		m_listViewAlarm = (ListView) findViewById(R.id.list_alarm);
	}

	private void setDateSliderListener() {
		Util.getInstance()
				.printLog(DEBUG, TAG, "[setDateSliderListener]");

		m_dateSetListener = new DateSlider.OnDateSetListener() {
			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {
				Util.getInstance()
						.printLog(DEBUG, TAG, "[setDateSliderListener] onDateSet "
								+ " - selectedDate : "
								+ Util.getInstance().getDateStringFromMillis(
										selectedDate.getTimeInMillis(),
										"aa hh:mm"));

				// Only hour and minute are kept as an offset from midnight, so the date part of
				// the slider is dropped; 07:30 gives (7*60+30)*60*1000 = 27,000,000.
				long selectedTime = selectedDate.getTimeInMillis();
				int selectedHour = Util.getInstance().getHourOfDayFromMillis(
						selectedTime);
				int selectedMinute = Util.getInstance().getMinuteFromMillis(
						selectedTime);
				// alarm time is stored as millis from the start of the day
				long alarmBasedMillis = (selectedHour * 60 + selectedMinute)
						* 60L * 1000L;
				m_alarmList.get(m_selectedAlarmIdx)
						.setAlarmTime(alarmBasedMillis);

				m_alarmSettingAdapter.notifyDataSetChanged();
			}
		};
	}

	private void setBtnClickListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

		m_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance()
						.printLog(DEBUG, TAG,
								"[setBtnClickListener] m_btnSave pressed");

				// Alarms are persisted and registered before the activity finishes, so the caller
				// sees them already stored when it gets RESULT_OK.
				saveAlarm();

				m_alarmSettingAdapter.notifyDataSetChanged();

				actFinish(RESULT_OK);
			}
		});

		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance()
						.printLog(DEBUG, TAG,
								"[setBtnClickListener] m_btnCancel pressed");

				actFinish(RESULT_CANCELED);
			}
		});
	}

	/**
	 * One alarm row: a time as milliseconds after midnight plus an on flag, both only in memory
	 * until saveAlarm runs.
	 */
	private class AlarmItem {
		private long m_alarmTime = 0;
		private boolean m_on = false;

		public AlarmItem() {

		}

		public void setAlarmTime(long alarmTime) {
			m_alarmTime = alarmTime;
		}

		public long getAlarmTime() {
			return m_alarmTime;
		}

		public void setOn(boolean on) {
			m_on = on;
		}

		public boolean getOn() {
			return m_on;
		}
	}

	private class AlarmSettingAdapter extends ArrayAdapter<AlarmItem> {
		private static final boolean DEBUG = false;
		private static final String TAG = "AlarmSettingAdapter";

		private Context m_context;
		private ArrayList<AlarmItem> m_list;

		public AlarmSettingAdapter(Context context, int textViewResourceId,
				ArrayList<AlarmItem> objects) {
			super(context, textViewResourceId, objects);
			Util.getInstance()
					.printLog(DEBUG, TAG, "[AlarmSettingAdapter]");

			m_context = context;
			m_list = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Util.getInstance().printLog(DEBUG, TAG,
					"[AlarmSettingAdapter] getView - position : " + position);

			// convertView survives only when the item is null; otherwise a fresh row is inflated
			// on every call, so the id changes below never meet a recycled view.
			View v = convertView;
			LayoutInflater layoutInflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			AlarmItem row = m_list.get(position);

			if (row != null) {
				v = layoutInflater.inflate(R.layout.cell_alarm_setting, null);

				TextView textAlarmTime = (TextView) v
						.findViewById(R.id.text_alarm_time);
				// The offset is added to the start of the current day to get an absolute time for
				// formatting, so 27,000,000 shows as 07:30 AM under "aa hh:mm".
				textAlarmTime.setText(Util
						.getInstance()
						.getDateStringFromMillis(
								Util.getInstance().getMinMillisOfDay(
										System.currentTimeMillis())
										+ row.getAlarmTime(), "aa hh:mm"));

				// button ids carry the list position
				Button btnModify = (Button) v.findViewById(R.id.btn_modify);
				// Each button's id is replaced by the row position, and the click handlers read
				// v.getId() back as the alarm index.
				btnModify.setId(position);
				btnModify.setText(getString(R.string.modify));

				Button btnEnable = (Button) v.findViewById(R.id.btn_enable);
				btnEnable.setId(position);

				if (row.getOn()) {
					btnEnable.setText(getString(R.string.alarm_off));
				} else {
					btnEnable.setText(getString(R.string.alarm_on));
				}

				btnModify.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.getInstance()
								.printLog(
										DEBUG,
										TAG,
										"[AlarmSettingAdapter] getView - btnModify pressed");

						processModifyBtnPressed(v.getId());
					}
				});

				btnEnable.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.getInstance()
								.printLog(
										DEBUG,
										TAG,
										"[AlarmSettingAdapter] getView - btnEnable pressed");

						processEnableBtnPressed(v.getId());
					}
				});
			}

			return v;
		}
	}

	private void loadAlarmList() {
		Util.getInstance().printLog(DEBUG, TAG,
				"[loadAlarmList]");

		// Only the length of DEFAULT_ALARM_TIMES is used here; each index's time and flag come
		// from DM.
		for (int i = 0; i < Globals.DEFAULT_ALARM_TIMES.length; i++) {
			AlarmItem alarmItem = new AlarmItem();
			alarmItem.setAlarmTime(DM.getInstance().getAlarmTime(i));
			alarmItem.setOn(DM.getInstance().getAlarmOn(i));

			m_alarmList.add(alarmItem);

			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"[loadAlarmList] alarmTime[" + i
									+ "] : "
									+ Util.getInstance().getDateStringFromMillis(alarmItem.getAlarmTime(), "kk:mm:ss.SSS"));
			Util.getInstance()
					.printLog(DEBUG, TAG,
							"[loadAlarmList] alarmOn[" + i + "] : " + alarmItem.getOn());
		}
	}

	private void saveAlarm() {
		Util.getInstance().printLog(DEBUG, TAG,
				"[saveAlarm]");

		// Every registered alarm is cleared first, so only items that are on are registered again
		// by the loop below.
		AM.getInstance(this).clearBrushingAlarm();

		for (int i = 0; i < m_alarmList.size(); i++) {
			AlarmItem item = m_alarmList.get(i);

			if (item.getOn()) {
				DM.getInstance().setAlarmOn(i, true);
				DM.getInstance().setAlarmTime(i, item.getAlarmTime());

				AM.getInstance(ActAlarmSettingDlg.this).registerBrushingAlarm(
						i, item.getAlarmTime());
			} else {
				// For an item that is off only the flag is written, so DM keeps its previous time.
				DM.getInstance().setAlarmOn(i, false);
			}
		}
	}

	private void processModifyBtnPressed(int alarmIdx) {
		Util.getInstance().printLog(DEBUG, TAG,
				"[processModifyBtnPressed] alarmIdx : " + alarmIdx);
		m_selectedAlarmIdx = alarmIdx;
		
		// The resulting TimeSlider reports back through m_dateSetListener, which updates the item
		// at m_selectedAlarmIdx.
		showDialog(Globals.TIMESELECTOR_ID);
	}

	private void processEnableBtnPressed(int alarmIdx) {
		Util.getInstance().printLog(DEBUG, TAG,
				"[processEnableBtnPressed] alarmIdx : " + alarmIdx);

		// Flips the flag in memory only; nothing is stored until save is pressed.
		if (m_alarmList.get(alarmIdx).getOn()) {
			m_alarmList.get(alarmIdx).setOn(false);
		} else {
			m_alarmList.get(alarmIdx).setOn(true);
		}

		m_alarmSettingAdapter.notifyDataSetChanged();
	}
}
