/*
 * Holds app-wide constants (input length limits, request codes, colors, brushing-video tables,
 * alarm defaults and UI thresholds) plus a lazily created singleton with small helpers. The video
 * tables line up by row: a row of SCENARIO_MOVIE_SEQUENCEs lists indexes into RES_MOVIE, and the
 * row of MOVIE_PLAY_TIME_SEQUENCEs with the same index has the same length. The helpers build
 * localized label arrays, show alarm toasts from state held by the DM singleton, and map the
 * device language to an index. The status bar height is the singleton's only mutable field.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

import java.util.Locale;

/**
 * @brief		Class contains Globals consts
 */
public class Globals {
	public static final boolean DEBUG = true;
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String PACKAGE_NAME = "com.valvovan.mom_brush.rolling.advanced";
	public static final int MAX_USER_NUM = 5;
	/**
	 * Length limits come as MIN/MAX pairs per field; nothing in this class checks input against
	 * them.
	 */
	public static final int MIN_USER_NAME_LENGTH = 2;
	public static final int MAX_USER_NAME_LENGTH = 15;
	public static final int MAX_USER_ID_LENGTH = 100;
	public static final int MIN_USER_PWD_LENGTH = 4;
	public static final int MAX_USER_PWD_LENGTH = 8;
	public static final int MIN_ADDR_LENGTH = 7;
	public static final int MAX_ADDR_LENGTH = 50;
	public static final int MIN_CARE_ID_LENGTH = 4;
	public static final int MAX_CARE_ID_LENGTH = 8;
	
	public static final int REQ_CODE_FACEBOOK_AUTH_CODE = 10009;
	public static final int REQ_CODE_DEVICE_LIST = 11001;
	public static final int TIMESELECTOR_ID = 1091;
	public static final int ALTERNATIVEDATESELECTOR_ID = 1090;
	public static final int USER_IMG_SIZE_X = 256;
	public static final int USER_IMG_SIZE_Y = 256;
	/**
	 * Evaluated once, when the class loads, from the external storage root; getUserImgFilePath
	 * appends a per-user file name under it.
	 */
	public static final String USER_IMG_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/xiu_solution/.cache";
	
	public static final int NO_EMERGENCY = 0;
	public static final int EMERGENCY = 1;
	
	/**
	 * Colors are ARGB ints whose alpha byte is 0xFF, so each one is fully opaque.
	 */
	public static final int U_BAL_COLOR = 0xFFFF00FF;
	public static final int L_BAL_COLOR = 0xFFAB2020;
	public static final int R_BAL_COLOR = 0xFF20AB20;
	public static final int D_BAL_COLOR = 0xFFABAB20;
	
	/**
	 * Two scenario images, the same count as the rows of SCENARIO_MOVIE_SEQUENCEs and the names
	 * from getBrushingScenarioNames.
	 */
	public static final int[] RES_SCENARIOs = new int[]{	
		R.drawable.img_scenario_1,
		R.drawable.img_scenario_2,
	};
	/**
	 * 25 clips, so valid indexes run from 0 to 24, and index n holds rolling_pattern_(n+1).
	 */
	public static final int[] RES_MOVIE = new int[]{
		R.raw.rolling_pattern_1,
		R.raw.rolling_pattern_2,
		R.raw.rolling_pattern_3,
		R.raw.rolling_pattern_4,
		R.raw.rolling_pattern_5,
		R.raw.rolling_pattern_6,
		R.raw.rolling_pattern_7,
		R.raw.rolling_pattern_8,
		R.raw.rolling_pattern_9,
		R.raw.rolling_pattern_10,
		R.raw.rolling_pattern_11,
		R.raw.rolling_pattern_12,
		R.raw.rolling_pattern_13,
		R.raw.rolling_pattern_14,
		R.raw.rolling_pattern_15,
		R.raw.rolling_pattern_16,
		R.raw.rolling_pattern_17,
		R.raw.rolling_pattern_18,
		R.raw.rolling_pattern_19,
		R.raw.rolling_pattern_20,
		R.raw.rolling_pattern_21,
		R.raw.rolling_pattern_22,
		R.raw.rolling_pattern_23,
		R.raw.rolling_pattern_24,
		R.raw.rolling_pattern_25,
	};
	/**
	 * Each row is a play order given as indexes into RES_MOVIE: 17 clips in the first row and 25
	 * in the second, all within 0..24. For example, the first row starts at 4, which is
	 * rolling_pattern_5, and both rows end at 24, rolling_pattern_25. The second row uses every
	 * index exactly once.
	 */
	public static final int[][] SCENARIO_MOVIE_SEQUENCEs = new int[][]{{
		4,
		3,
		2,
		9,
		10,
		11,
		18,
		16,
		15,
		19,
		21,
		22,
		0,
		6,
		13,
		7,
		24,
	}, {
		22,
		23,
		0,
		1,
		2,
		4,
		5,
		6,
		20,
		19,
		15,
		14,
		13,
		12,
		11,
		9,
		8,
		7,
		17,
		18,
		3,
		21,
		16,
		10,
		24,
	}};
	/**
	 * Row lengths equal those of SCENARIO_MOVIE_SEQUENCEs (17 and 25), one value per position.
	 * Every value in a row equals SCENARIO_1_MOVIE_PLAY_TIME or SCENARIO_2_MOVIE_PLAY_TIME, so the
	 * rows sum to 170000 and 175000.
	 */
	public static final int[][] MOVIE_PLAY_TIME_SEQUENCEs = new int[][]{
		{
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
		},{
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
			7000,
		}
	};
	
	public static final int SCENARIO_1_MOVIE_PLAY_TIME = 10000;
	public static final int SCENARIO_2_MOVIE_PLAY_TIME = 7000;
	
	public static final int APP_TYPE_ROLLING = 0;
	public static final int APP_TYPE_MODIFIED_BASS = 1;
	public static final int APP_TYPE_FONES = 2;
	public static final int APP_TYPE_ORTHODONTIC = 3;
	
	public static final int APP_GRADE_BEGINNER = 0;
	public static final int APP_GRADE_INTERMEDIATE = 1;
	public static final int APP_GRADE_ADVANCED = 2;
	
	public static final int NUM_SCENARIO = 3;
	public static final int NUM_DAY_OF_WEEK = 7;
	
	public static final int NUM_GOOD_FOR_VERY_GOOD_SOUND = 4;
	public static final int NUM_BAD_FOR_OH_NO_SOUND = 4;
	public static final int NUM_BRUSHING_ALARM = 3;

	private static final String TAG = "Globals";
	/**
	 * Created on the first getInstance call and then kept in this static field; nothing resets it.
	 */
	private static Globals m_instance = null;
	
	/**
	 * Stays 0 until setStatusBarHeight is called.
	 */
	private int m_statusBarHeight = 0;
	
	public static final int RISK_LOW = 0;
	public static final int RISK_MED = 1;
	public static final int RISK_HIGH = 2;
	
	public static final int COLOR_RISK_LOW = 0xFF30AB40;
	public static final int COLOR_RISK_MED = 0xFFABAB40;
	public static final int COLOR_RISK_HIGH = 0xFFAB3040;
	
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Each entry is an hour count converted to milliseconds (9*3600*1000 = 32,400,000 for 9 h),
	 * giving 9, 13 and 19 hours. There are three entries, the same count as NUM_BRUSHING_ALARM.
	 */
	public static final long[] DEFAULT_ALARM_TIMES = new long[]{9*3600*1000, 13*3600*1000, 19*3600*1000};
	public static final int BT_BATTERY_WARNING_THRESHOLD = 20;
	
	private Globals() {}
	
	public static Globals getInstance() {
	    if (m_instance == null) {
	    	m_instance = new Globals();
	    }
	    return m_instance;
	}
	
	/**
	 * For example, user id 3 gives USER_IMG_FILE_PATH + "/_3"; the id is appended as given, so -1
	 * would give "/_-1".
	 */
	public String getUserImgFilePath(int iUserId) {
		return USER_IMG_FILE_PATH + "/_" + iUserId;
	}
	
	/*-----------------------------------------------------------
	@brief 		get time string array for the graph
			- 보여지는 순서대로 리턴한다
	/-----------------------------------------------------------*/
	public String[] getGraphTimeStrArr(Context context) {
		// Labels run from 24 down to 0 in steps of 6, so index 0 holds the 24 label and index 4
		// holds the 0 label.
		String[] arrRet = new String[5];
		
		arrRet[0] = context.getString(R.string.time_24);
		arrRet[1] = context.getString(R.string.time_18);
		arrRet[2] = context.getString(R.string.time_12);
		arrRet[3] = context.getString(R.string.time_6);
		arrRet[4] = context.getString(R.string.time_0);
		
		return arrRet;
	}
	
	/*-----------------------------------------------------------
	@brief 		get day of week string array for the graph
			- 보여지는 순서대로 리턴한다
	/-----------------------------------------------------------*/
	public String[] getGraphDayOfWeekStrArr(Context context) {
		// Sunday is index 0 and Saturday is index 6.
		String[] arrRet = new String[NUM_DAY_OF_WEEK];
		
		arrRet[0] = context.getString(R.string.sun);
		arrRet[1] = context.getString(R.string.mon);
		arrRet[2] = context.getString(R.string.tue);
		arrRet[3] = context.getString(R.string.wed);
		arrRet[4] = context.getString(R.string.thr);
		arrRet[5] = context.getString(R.string.fri);
		arrRet[6] = context.getString(R.string.sat);
		
		return arrRet;
	}	
	
	/*-----------------------------------------------------------
	@brief 		get BrushingSenarioNames
			- 보여지는 순서대로 리턴한다
	/-----------------------------------------------------------*/
	public String[] getBrushingScenarioNames(Context context) {
		// Fixed at two names, matching the two entries of RES_SCENARIOs.
		String[] arrRet = new String[2];
		
		arrRet[0] = context.getString(R.string.scenario_name_1);
		arrRet[1] = context.getString(R.string.scenario_name_2);
		
		return arrRet;
	}
	
	/**
	 * Both the flag and the toast type come from the DM singleton, so the type must already be
	 * stored when the flag reads true. A second call without a new alarm does nothing.
	 */
	public void checkReceivedAlarm(Context context) {
		// The flag is cleared before the toast is shown, so each received alarm shows at most one
		// toast. Type 0 is the brushing alarm and type 1 the feedback alarm; other types clear the
		// flag without showing anything.
		if(DM.getInstance().getAlarmReceived() == true) {
			DM.getInstance().setAlarmReceived(false);
			switch(DM.getInstance().getAlarmToastType()) {
			case MBAlarmReceiver.ALARM_TYPE_BRUSHING:
				showBrushingAlarmToast(context);
				break;
			case MBAlarmReceiver.ALARM_TYPE_FEEDBACK:
				showFeedbackAlarmToast(context);
				break;
			default:
				break;
			}
		}
	}
	public void showBrushingAlarmToast(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "showBrushingAlarmToast @ "+TAG);
		// Toast text is the app name, a newline, then the alarm message, shown for LENGTH_LONG. As
		// with any Toast, call this from a thread with a Looper, such as the main thread.
		Toast.makeText(context, (context.getString(R.string.app_name)+"\n"+context.getString(R.string.alarm_brushing_msg)), Toast.LENGTH_LONG).show();	
	}
	public void showFeedbackAlarmToast(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "showFeedbackAlarmToast @ "+TAG);
		// Same layout as the brushing toast, with the feedback message.
		Toast.makeText(context, (context.getString(R.string.app_name)+"\n"+context.getString(R.string.alarm_feedback_msg)), Toast.LENGTH_LONG).show();	
	}
	
	
	public int getAppType() {
		// this build is always the rolling app
		return APP_TYPE_ROLLING;
	}
	
	
	public int getAppGrade() {
		// this build is always the advanced grade
		return APP_GRADE_ADVANCED;
	}
	
	
	public int getLocale() {
		int localeIndex = 0;
		// Only the language part of the default locale is compared, ignoring case, so zh_CN and
		// zh_TW both give 3 and fr_CA gives 4.
		String strLang = Locale.getDefault().getLanguage();
		Util.getInstance().printLog(DEBUG, TAG, "getLocale - strLang :  " + strLang);
		
		if (strLang.equalsIgnoreCase("ko")) {		// Korean
			localeIndex = 0;
		} else if (strLang.equalsIgnoreCase("ja")) {	// Japanese
			localeIndex = 2;
		} else if (strLang.equalsIgnoreCase("zh")) {	// Chinese
			localeIndex = 3;
		} else if (strLang.equalsIgnoreCase("fr")) {	// French
			localeIndex = 4;
		} else if (strLang.equalsIgnoreCase("de")) {	// German
			localeIndex = 5;
		} else if (strLang.equalsIgnoreCase("es")) {	// Spanish
			localeIndex = 6;
		} else if (strLang.equalsIgnoreCase("ru")) {	// Russian
			localeIndex = 7;
		} else {
			// Any language not listed above falls through to index 1, so index 1 is never matched
			// by name.
			localeIndex = 1;
		}
		
		return localeIndex;
	}
	
	
	public void setStatusBarHeight(int iStatusBarHeight) {
		// Any int is stored as given, with no range check.
		m_statusBarHeight = iStatusBarHeight;
	}
	
	public int getStatusBarHeight() {
		return m_statusBarHeight;
	}
}
