/*
 * Shows a feedback detail for one user and date, then fills in text computed from that user's
 * brushing history. initView reads the name, image URL and date from the launching Intent and
 * shows the title, name, date and picture. A background task then fetches the brushing results for
 * the seven days before that date through NM, totals them, and hands the totals with the grade and
 * type extras to ScreeningRule to build the detail text. While the fetch runs, a progress dialog
 * blocks the back and search keys; if the fetch fails, an alert shows NM's error string. The OK
 * button and back both finish with RESULT_CANCELED.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.ImageDownloader;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.ScreeningRule;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;

import java.util.ArrayList;

public class ActAutoFeedbackDetailDlg extends Activity {
	private static final boolean DEBUG = true;
	private static final String TAG = "ActAutoFeedbackDetailDlg";

	/**
	 * Intent extra keys. initView reads name, image URL and date, and the background task reads
	 * date, grade and type; the image URL extra must be present, possibly empty, because length()
	 * is called on it.
	 */
	public static final String TAG_DLG_USER_NAME = "dlg_user_name";
	public static final String TAG_DLG_IMG_URL = "dlg_img_url";
	public static final String TAG_DLG_DATE = "dlg_date";
	public static final String TAG_DLG_APP_GRADE = "dlg_app_grade";
	public static final String TAG_DLG_APP_TYPE = "dlg_app_type";

	public static final String TAG_DLG_TIME_RISK = "dlg_time_risk";
	public static final String TAG_DLG_PART_RISK = "dlg_part_risk";
	public static final String TAG_DLG_STEADY_RISK = "dlg_steady_risk";
	public static final String TAG_DLG_PERIODIC_RISK = "dlg_periodic_risk";
	public static final String TAG_DLG_BALANCE_RISK = "dlg_balance_risk";
	public static final String TAG_DLG_TENDENCY_RISK = "dlg_tendency_risk";
	public static final String TAG_DLG_TOTAL_RISK = "dlg_total_risk";
	
	public static final String TAG_DLG_TOTAL_BRUSHING_TIME = "dlg_total_brushing_time";
	public static final String TAG_DLG_TOTAL_BRUSHING_DAY = "dlg_total_brushing_day";
	public static final String TAG_DLG_TOTAL_BRUSHING_TIMES = "dlg_total_brushing_times";
	public static final String TAG_DLG_TOTAL_BRUSHING_PART = "dlg_total_brushing_part";

	private Button m_btnOk;

	private TextView m_textTitle, m_textName, m_textDate, m_textFeedbackDetail;
	private ImageView m_imgUser;

	private ProgressDialog m_progressDlg;

	/**
	 * Opaque ARGB colors.
	 */
	public static final int COLOR_RISK_LOW = 0xFF40D020;
	public static final int COLOR_RISK_MED = 0xFFD0D040;
	public static final int COLOR_RISK_HIGH = 0xFFD05020;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		DM.getInstance().setContext(this);

		// View related
		initView();
		setBtnClickListener();

		// execute runs onPreExecute on the UI thread straight away, so the progress dialog appears
		// after the layout has been set.
		new DoGetBrushingResultList().execute();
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

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		Util.getInstance().printLog(DEBUG, TAG,
				"[onKeyDown] keyCode : " + keyCode);

		switch (keyCode) {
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

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		setResult(type);
		finish();
	}

	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		// View related - set Layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// SENSOR_LANDSCAPE is available only from API level 9, so older devices fall back to fixed
		// landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_autofeedback_detail_dlg);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textName = (TextView) findViewById(R.id.text_name);
		m_textDate = (TextView) findViewById(R.id.text_date);
		m_textFeedbackDetail = (TextView) findViewById(R.id.text_feedback_detail);
		m_imgUser = (ImageView) findViewById(R.id.img_user);
		m_btnOk = (Button) findViewById(R.id.btn_ok);

		Bundle bundle = getIntent().getExtras();

		final String userName = bundle.getString(TAG_DLG_USER_NAME);
		final String imgUrl = bundle.getString(TAG_DLG_IMG_URL);
		final long date = bundle.getLong(TAG_DLG_DATE);

		final String strTitle = ScreeningRule.getInstance().getFeedbackTitleString(this, userName);

		m_textTitle.setText(strTitle);
		m_textName.setText(userName);
		m_textDate.setText(Util.getInstance().getDateStringFromMillis(date, "yyyy.MM.dd"));

		// An empty URL shows the bundled placeholder instead of starting a download.
		if (imgUrl.length() > 0) {
			ImageDownloader.download(imgUrl, m_imgUser, Globals.USER_IMG_SIZE_X,
					Globals.USER_IMG_SIZE_Y);
		} else {
			m_imgUser.setImageResource(R.drawable.no_picture);
		}
	}

	private void setBtnClickListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

		m_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance()
						.printLog(DEBUG, TAG,
								"[setBtnClickListener] m_btnOk pressed");

				// OK returns the same result code as back, so the caller cannot tell the two
				// apart.
				actFinish(RESULT_CANCELED);
			}
		});
	}

	private void showProgressDlg() {
		m_progressDlg = ProgressDialog.show(this, "",
				getString(R.string.progress_dlg_msg), true);
		// swallow search and back keys while loading
		m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK) {
					result = true;
				}

				return result;
			}
		});
	}

	private void hideProgressDlg() {
		// Relies on showProgressDlg having run first, which onPreExecute ensures.
		m_progressDlg.dismiss();
	}

	/**
	 * The String arguments are not read, no progress is published, and the Long result is NM's
	 * last error code. The totals are written in doInBackground and read in onPostExecute, and
	 * AsyncTask makes the background writes visible to the UI thread.
	 */
	private class DoGetBrushingResultList extends
			AsyncTask<String, Integer, Long> {
		private int m_totalBrushingTime = 0;
		private int m_totalBrushingDay = 0;
		private int m_totalBrushingTimes = 0;
		private int m_totalBrushingPart = 0;

		protected void onPreExecute() {
			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"DoGetBrushingResultList - onPreExecute @ActAutoFeedbackDetailDlg");
			showProgressDlg();

			super.onPreExecute();
		}

		protected Long doInBackground(String... str) {
			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"DoGetBrushingResultList - doInBackground @ActAutoFeedbackDetailDlg");

			Bundle bundle = getIntent().getExtras();

			final int appGrade = bundle.getInt(TAG_DLG_APP_GRADE);
			final int appType = bundle.getInt(TAG_DLG_APP_TYPE);
			final String userId = DM.getInstance().getUserId();
			// the seven days before the feedback date
			long dateEnd = bundle.getLong(TAG_DLG_DATE);
			dateEnd = Util.getInstance().getMovedDayMillis(dateEnd, -1);
			dateEnd = Util.getInstance().getMaxMillisOfDay(dateEnd);
			
			long dateStart = Util.getInstance().getMovedDayMillis(dateEnd, -6);
			dateStart = Util.getInstance().getMinMillisOfDay(dateStart);

			ArrayList<BrushingResult> resultList = NM.getInstance()
					.getBrushingResultList(userId, appGrade, appType,
							dateStart, dateEnd);

			m_totalBrushingTimes = 0;
			m_totalBrushingTime = 0;
			m_totalBrushingPart = 0;
			// The day count is the fixed window length of 7, not the number of days that had
			// results.
			m_totalBrushingDay = 7;

			// Times is the number of results, time is the sum of each result's total brushing
			// time, and part is the sum of the sizes of each result's list; an empty list leaves
			// all three at zero.
			if (resultList.size() > 0) {
				m_totalBrushingTimes = resultList.size();
				
				for (int i = 0; i < resultList.size(); i++) {
					BrushingResult result = resultList.get(i);
					m_totalBrushingTime += result.getTotalBrushingTime();
					m_totalBrushingPart += result.getResultList().size();
				}
			}
			
			// Zero means the fetch succeeded; any other value sends onPostExecute to the error
			// alert.
			return (long) NM.getInstance().getLastErrorCode();
		}

		protected void onProgressUpdate(Integer... val) {
			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"DoGetBrushingResultList - onComplete @ActAutoFeedbackDetailDlg");
		}

		protected void onPostExecute(Long res) {
			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"DoGetBrushingResultList - onPostExecute @ActAutoFeedbackDetailDlg");
			hideProgressDlg();

			// On failure the detail text is left as the layout defines it and only the alert is
			// shown.
			if (res.longValue() != 0L) {
				Util.getInstance().showSingleBtnAlertDlg(
						ActAutoFeedbackDetailDlg.this,
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.ok),
						NM.getInstance().getLastErrorString(ActAutoFeedbackDetailDlg.this));
			} else {
				// The extras are read again on the UI thread because the values read in
				// doInBackground were locals.
				Bundle bundle = getIntent().getExtras();
				
				final long date = bundle.getLong(TAG_DLG_DATE);
				final int appGrade = bundle.getInt(TAG_DLG_APP_GRADE);
				final int appType = bundle.getInt(TAG_DLG_APP_TYPE);
				final String userName = bundle.getString(TAG_DLG_USER_NAME);

				final String strFeedback = ScreeningRule.getInstance().getFeedbackString(ActAutoFeedbackDetailDlg.this,
						userName, appGrade, appType, date, m_totalBrushingTime, m_totalBrushingDay,
						m_totalBrushingTimes, m_totalBrushingPart);

				m_textFeedbackDetail.setText(strFeedback);
			}
		}

		protected void onCancelled() {
			Util.getInstance()
					.printLog(
							DEBUG,
							TAG,
							"DoGetBrushingResultList - onCancelled @ActAutoFeedbackDetailDlg");
			// The progress dialog is dismissed here as well, so a cancelled task does not leave it
			// blocking keys.
			hideProgressDlg();

			super.onCancelled();
		}
	}
}
