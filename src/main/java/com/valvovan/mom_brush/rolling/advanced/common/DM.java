/*
 * Keeps one shared instance that holds a Facebook helper, an in-memory list of brushing results,
 * and many get/set pairs. Each pair reads or writes one key in a private SharedPreferences file
 * named after the app_name string resource. Every preference method goes through m_context, so
 * setContext must be called before any of them or they throw NullPointerException. Each setter
 * opens an editor, puts a single value and commits at once, so a later getter in the same process
 * sees the value. Brushing results never touch preferences: setBrushingResult rebuilds the list
 * from copies and getBrushingResult hands out that same list.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.Facebook;

import java.util.ArrayList;

/**
 * Every caller is meant to go through getInstance, which is why the constructor is private; fields
 * and constants are grouped by alarm, user, Facebook and device settings.
 */
public class DM {
	private static final String TAG = "DM";
	/**
	 * Passed as the first argument of every Util.printLog call in this class, together with TAG.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static DM m_instance = null;
	private Facebook m_facebook;
	/**
	 * Filled only by setBrushingResult with copies of the caller's objects; empty until that is
	 * called.
	 */
	private ArrayList<BrushingResult> m_brushingResult;
	
	/**
	 * Preference keys; each constant is used by exactly one get/set pair below, and all share one
	 * preferences file, so key strings must stay distinct.
	 */
	public static final String SELECTED_SCENARIO_IDX = "__selected_scenario_idx";
	/**
	 * One entry per alarm slot; alarmIdx in the alarm methods indexes this array, so only 0, 1 or
	 * 2 are valid and any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] BRUSHING_ALARM_TIME = {"brushing_alarm_1", "brushing_alarm_2", "brushing_alarm_3"};
	/**
	 * Parallel to BRUSHING_ALARM_TIME: the same alarmIdx picks the on/off key of the same slot.
	 */
	public static final String[] BRUSHING_ALARM_ON = {"brushing_alarm_1_on", "brushing_alarm_2_on", "brushing_alarm_3_on"};
	
	/**
	 * Keys for the alarm-received flag and the toast type, title and content that the alarm
	 * methods store.
	 */
	public static final String ALARM_RECEIVED = "alarm_received";
	public static final String ALARM_TOAST_TYPE = "alarm_toast_type";
	public static final String ALARM_TOAST_TITLE = "alarm_toast_title";
	public static final String ALARM_TOAST_CONTENT = "alarm_toast_content";
	
	public static final String GCM_ID = "__gcm_id";
	
	/**
	 * Keys for login flags, the remember-id and remember-password options, and the stored profile
	 * fields.
	 */
	public static final String USER_LOGIN = "__user_login";
	public static final String USER_AUTO_LOGIN = "__user_auto_login";
	public static final String SAVE_USER_ID = "__save_user_id";
	public static final String SAVE_USER_PWD = "__save_user_pwd";
	public static final String USER_ID = "__user_id";
	public static final String USER_PASSWORD = "__user_pwd";
	public static final String USER_NAME = "__user_name";
	public static final String USER_BIRTH_DATE = "__user_birthdate";
	public static final String USER_GENDER = "__user_gender";
	public static final String USER_IMG_URL = "__user_img_url";
	public static final String CARE_ID = "__care_id";
	
	/**
	 * Keys for the Facebook login flag, id, upload option and access token.
	 */
	public static final String FACEBOOK_LOGIN = "__facebook_login";
	public static final String FACEBOOK_ID = "__facebook_id";
	public static final String FACEBOOK_UPLOAD_USE = "__facebook_upload_use";
	public static final String FACEBOOK_ACCESS_TOKEN = "__facebook_accesstoken";
	
	/**
	 * Keys for the stored device name and device id.
	 */
	public static final String DEVICE_NAME = "__device_name";
	public static final String DEVICE_ID = "__device_id";
	
	/**
	 * Supplies both getSharedPreferences and the app_name resource used as the file name; stays
	 * null until setContext runs.
	 */
	private Context m_context;
	
	/**
	 * Builds the instance lazily on first use; every later call returns the same object, so its
	 * fields outlive any single screen.
	 */
	public static DM getInstance() {
		if (m_instance == null) {
			m_instance = new DM();
		}
		
		return m_instance;
	}
	
	/**
	 * Runs once, on the first getInstance call, so one Facebook object built from
	 * Globals.FACEBOOK_APP_ID and one result list serve every caller.
	 */
	private DM() {
		Util.getInstance().printLog(DEBUG, TAG, "[DM]");
		m_facebook = new Facebook(Globals.FACEBOOK_APP_ID);
		m_brushingResult = new ArrayList<BrushingResult>();
	}
	
	/**
	 * Replaces the context used by all later preference calls; because the file name comes from
	 * the same resource, a new context still reaches the same stored values.
	 */
	public void setContext(Context context) {
		m_context = context;
	}
	
	public Facebook getFacebook() {
		return m_facebook;
	}
	
	/**
	 * Stores the slot's time as a long; for example alarmIdx 1 writes under "brushing_alarm_2".
	 */
	public void setAlarmTime(int alarmIdx, long time) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmTime] alarmIdx : " + alarmIdx + ", time : " + time);
		// Every method opens the file by the app_name string in MODE_PRIVATE, so all keys of this
		// class live in one file.
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putLong(BRUSHING_ALARM_TIME[alarmIdx], time);
		// commit writes synchronously and returns whether the write succeeded; that result is
		// ignored here and in every other setter.
		prefEditor.commit();
	}
	
	/**
	 * Reads the same key that setAlarmTime writes for this slot.
	 */
	public long getAlarmTime(int alarmIdx) {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmTime] alarmIdx : " + alarmIdx);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		
		// Returns -1 for a slot that was never stored, which lets callers tell an unset alarm from
		// a real time.
		return pref.getLong(BRUSHING_ALARM_TIME[alarmIdx], -1);
	}
	
	/**
	 * Writes the on/off flag for one slot; for example alarmIdx 0 writes under
	 * "brushing_alarm_1_on".
	 */
	public void setAlarmOn(int alarmIdx, boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmOn] alarmIdx : " + alarmIdx + ", on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(BRUSHING_ALARM_ON[alarmIdx], on);
		prefEditor.commit();
	}
	
	public boolean getAlarmOn(int alarmIdx) {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmOn]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		
		// Defaults to true, so a slot that was never toggled reads as switched on.
		return pref.getBoolean(BRUSHING_ALARM_ON[alarmIdx], true);
	}
	
	/**
	 * Stores whether an alarm has been received, so the flag survives restarts of the process.
	 */
	public void setAlarmReceived(boolean bReceived) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmReceived] bReceived : " + bReceived);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(ALARM_RECEIVED, bReceived);
		prefEditor.commit();
	}
	
	public boolean getAlarmReceived() {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmReceived]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Defaults to false when nothing has been stored.
		return pref.getBoolean(ALARM_RECEIVED, false);
	}
	
	/**
	 * Stores the toast type as a plain int; this class gives its values no meaning.
	 */
	public void setAlarmToastType(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmToastType] type : " + type);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(ALARM_TOAST_TYPE, type);
		prefEditor.commit();
	}
	
	public int getAlarmToastType() {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmToastType]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Returns 0 when no type has been stored.
		return pref.getInt(ALARM_TOAST_TYPE, 0);
	}
	
	public void setAlarmToastTitle(String title) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmToastTitle] title : " + title);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(ALARM_TOAST_TITLE, title);
		prefEditor.commit();
	}
	
	public String getAlarmToastTitle() {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmToastTitle]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Falls back to the app_name string when no title is stored, so the result is never null
		// unless null was stored.
		return pref.getString(ALARM_TOAST_TITLE, m_context.getString(R.string.app_name));
	}
	
	/**
	 * Stores the toast body text that getAlarmToastContent returns.
	 */
	public void setAlarmToastContent(String content) {
		Util.getInstance().printLog(DEBUG, TAG, "[setAlarmToastContent] content : " + content);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(ALARM_TOAST_CONTENT, content);
		prefEditor.commit();
	}
	
	public String getAlarmToastContent() {
		Util.getInstance().printLog(DEBUG, TAG, "[getAlarmToastContent]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Uses the same app_name fallback as the title when no content is stored.
		return pref.getString(ALARM_TOAST_CONTENT, m_context.getString(R.string.app_name));
	}
	
	public void setUserLogin(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserLogin] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(USER_LOGIN, on);
		prefEditor.commit();
	}
	
	/**
	 * Reads the login flag, which is false until setUserLogin(true) has been committed.
	 */
	public boolean getUserLogin() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserLogin]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(USER_LOGIN, false);
	}
	
	public void setUserAutoLogin(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserAutoLogin] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(USER_AUTO_LOGIN, on);
		prefEditor.commit();
	}
	
	/**
	 * Reads the auto-login flag, false by default.
	 */
	public boolean getUserAutoLogin() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserAutoLogin]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(USER_AUTO_LOGIN, false);
	}
	
	public void setSaveUserId(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setSaveUserId] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(SAVE_USER_ID, on);
		prefEditor.commit();
	}
	
	/**
	 * Reads the remember-id option, false by default.
	 */
	public boolean getSaveUserId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getSaveUserId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(SAVE_USER_ID, false);
	}
	
	public void setSaveUserPwd(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setSaveUserPwd] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(SAVE_USER_PWD, on);
		prefEditor.commit();
	}
	
	/**
	 * Reads the remember-password option, false by default.
	 */
	public boolean getSaveUserPwd() {
		Util.getInstance().printLog(DEBUG, TAG, "[getSaveUserPwd]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(SAVE_USER_PWD, false);
	}
	
	public void setUserId(String userId) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserId] userId : " + userId);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_ID, userId);
		prefEditor.commit();
	}
	
	public String getUserId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Returns the empty string, not null, when no id is stored; the other string getters below
		// use the same default.
		return pref.getString(USER_ID, "");
	}
	
	/**
	 * Unlike most setters, the log line here omits the value being stored.
	 */
	public void setUserPwd(String val) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserPwd]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_PASSWORD, val);
		prefEditor.commit();
	}
	
	public String getUserPwd() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserPwd]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(USER_PASSWORD, "");
	}
	
	public void setUserName(String userName) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserName] userName : " + userName);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_NAME, userName);
		prefEditor.commit();
	}
	
	public String getUserName() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserName]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Returns the empty string when no name is stored.
		return pref.getString(USER_NAME, "");
	}
	
	/**
	 * The birth date is stored as whatever string is passed; no format is checked.
	 */
	public void setUserBirthdate(String userBirthdate) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserBirthdate] userBirthdate : " + userBirthdate);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_BIRTH_DATE, userBirthdate);
		prefEditor.commit();
	}
	
	public String getUserBirthdate() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserBirthdate]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(USER_BIRTH_DATE, "");
	}
	
	/**
	 * The gender is stored as a free string; no set of allowed values is checked here.
	 */
	public void setUserGender(String gender) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserGender] gender : " + gender);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_GENDER, gender);
		prefEditor.commit();
	}
	
	public String getUserGender() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserGender]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(USER_GENDER, "");
	}
	
	public void setUserImgUrl(String imgUrl) {
		Util.getInstance().printLog(DEBUG, TAG, "[setUserImgUrl] imgUrl : " + imgUrl);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(USER_IMG_URL, imgUrl);
		prefEditor.commit();
	}
	
	public String getUserImgUrl() {
		Util.getInstance().printLog(DEBUG, TAG, "[getUserImgUrl]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(USER_IMG_URL, "");
	}
	
	/**
	 * Stores the care id that getCareId returns, or the empty string when none is set.
	 */
	public void setCareId(String careId) {
		Util.getInstance().printLog(DEBUG, TAG, "[setCareId] careId : " + careId);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(CARE_ID, careId);
		prefEditor.commit();
	}
	
	public String getCareId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getCareId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(CARE_ID, "");
	}
	
	/**
	 * Stores the Facebook login flag; it is separate from USER_LOGIN, so both can be set
	 * independently.
	 */
	public void setFacebookLogin(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setFacebookLogin] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(FACEBOOK_LOGIN, on);
		prefEditor.commit();
	}
	
	public boolean getFacebookLogin() {
		Util.getInstance().printLog(DEBUG, TAG, "[getFacebookLogin]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(FACEBOOK_LOGIN, false);
	}
	
	public void setFacebookId(String val) {
		Util.getInstance().printLog(DEBUG, TAG, "[setFacebookId] id : " + val);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(FACEBOOK_ID, val);
		prefEditor.commit();
	}
	
	public String getFacebookId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getFacebookId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(FACEBOOK_ID, "");
	}
	
	/**
	 * Stores whether Facebook upload is enabled; getFacebookUploadOn reads false until it is set.
	 */
	public void setFacebookUploadOn(boolean on) {
		Util.getInstance().printLog(DEBUG, TAG, "[setFacebookUploadOn] on : " + on);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(FACEBOOK_UPLOAD_USE, on);
		prefEditor.commit();
	}
	
	public boolean getFacebookUploadOn() {
		Util.getInstance().printLog(DEBUG, TAG, "[getFacebookUploadOn]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getBoolean(FACEBOOK_UPLOAD_USE, false);
	}
	
	/**
	 * The log line omits the token value; only the method name is logged.
	 */
	public void setFacebookAccessToken(String val) {
		Util.getInstance().printLog(DEBUG, TAG, "[setFacebookAccessToken]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(FACEBOOK_ACCESS_TOKEN, val);
		prefEditor.commit();
	}
	
	public String getFacebookAccessToken() {
		Util.getInstance().printLog(DEBUG, TAG, "[getFacebookAccessToken]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Returns the empty string when no token is stored.
		return pref.getString(FACEBOOK_ACCESS_TOKEN, "");
	}
	
	/**
	 * Stores the chosen scenario index as given; no range is checked here.
	 */
	public void setSelectedScenarioIdx(int idx) {
		Util.getInstance().printLog(DEBUG, TAG, "[setSelectedScenarioIdx] idx : " + idx);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(SELECTED_SCENARIO_IDX, idx);
		prefEditor.commit();
	}
	
	public int getSelectedScenarioIdx() {
		Util.getInstance().printLog(DEBUG, TAG, "[getSelectedScenarioIdx]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// Returns 0 when no scenario has been chosen, so index 0 is the default selection.
		return pref.getInt(SELECTED_SCENARIO_IDX, 0);
	}
	
	/**
	 * Stores the GCM registration id under GCM_ID; getGcmId returns the empty string until this
	 * runs.
	 */
	public void setGcmId(String gcmId) {
		Util.getInstance().printLog(DEBUG, TAG, "[setGcmId] gcmId : " + gcmId);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(GCM_ID, gcmId);
		prefEditor.commit();
	}
	
	public String getGcmId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getGcmId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(GCM_ID, "");
	}
	
	/**
	 * Stores the device name and, below, the device id, each under its own key with an
	 * empty-string default.
	 */
	public void setDeviceName(String deviceName) {
		Util.getInstance().printLog(DEBUG, TAG, "[setDeviceName] deviceName : " + deviceName);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(DEVICE_NAME, deviceName);
		prefEditor.commit();
	}
	
	public String getDeviceName() {
		Util.getInstance().printLog(DEBUG, TAG, "[getDeviceName]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(DEVICE_NAME, "");
	}
	
	public void setDeviceId(String deviceId) {
		Util.getInstance().printLog(DEBUG, TAG, "[setDeviceId] deviceId : " + deviceId);
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(DEVICE_ID, deviceId);
		prefEditor.commit();
	}
	
	public String getDeviceId() {
		Util.getInstance().printLog(DEBUG, TAG, "[getDeviceId]");
		SharedPreferences pref = m_context.getSharedPreferences(m_context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		return pref.getString(DEVICE_ID, "");
	}
	
	/**
	 * Clears the held list, then rebuilds it from copies, so later changes to the caller's objects
	 * do not reach the stored list. For example, 2 results holding 3 items each yield 2 new
	 * BrushingResult objects with 3 new BrushingItem objects each. Passing the list returned by
	 * getBrushingResult makes clear empty it first, so the loop runs zero times and the list ends
	 * empty. A null argument throws after the clear, leaving the list empty.
	 */
	public void setBrushingResult(ArrayList<BrushingResult> result) {
		m_brushingResult.clear();
		
		for (int i = 0; i < result.size(); i++) {
			BrushingResult item = result.get(i);
			// Copies the date, elapsed time and four balance counts field by field instead of
			// keeping a reference to the caller's object.
			BrushingResult newItem = new BrushingResult();
			newItem.setBrushingDate(item.getBrushingDate());
			newItem.setElapsedTime(item.getElapsedTime());
			newItem.setLeftBalanceCnt(item.getLeftBalanceCnt());
			newItem.setRightBalanceCnt(item.getRightBalanceCnt());
			newItem.setUpBalanceCnt(item.getUpBalanceCnt());
			newItem.setDownBalanceCnt(item.getDownBalanceCnt());
			
			// Copies the bad count, good count, part id, duration and point of each item, then
			// appends the copy to the list that newItem.getResultList() returns.
			for (int k = 0; k < item.getResultList().size(); k++) {
				BrushingItem _item = item.getResultList().get(k);
				BrushingItem _newItem = new BrushingItem();
				_newItem.setBadCnt(_item.getBadCnt());
				_newItem.setGoodCnt(_item.getGoodCnt());
				_newItem.setPartId(_item.getPartId());
				_newItem.setDuration(_item.getDuration());
				_newItem.setPoint(_item.getPoint());
				newItem.getResultList().add(_newItem);
			}
			
			// Order is kept: the stored list follows the order of the argument.
			m_brushingResult.add(newItem);
		}
	}
	
	/**
	 * Returns the held list itself, not a copy, so callers who change it change what DM holds, and
	 * the next setBrushingResult clears it under them.
	 */
	public ArrayList<BrushingResult> getBrushingResult() {
		return m_brushingResult;
	}
}
