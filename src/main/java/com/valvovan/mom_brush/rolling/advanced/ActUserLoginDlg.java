/*
 * Runs a login screen that checks the typed id with Util's email test and the password against a
 * minimum length, then logs in through NM on a background DoLoginTask. On success that task
 * registers the device with GCM, marks the user logged in in DM and stores the caregiver id that
 * NM looks up. The activity then finishes with RESULT_OK. Back and Cancel finish with
 * RESULT_CANCELED. Side buttons open the new-user and find-password activities. m_progressDlg is
 * shared by showProgressDlg and hideProgressDlg, so a show must come before every hide.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class ActUserLoginDlg extends Activity {
	
	private static final String TAG = "ActUserLoginDlg";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	/**
	 * Every result is handed straight to super in onActivityResult, so nothing here reacts to this
	 * request code.
	 */
	public static final int REQ_CODE_NEW_USER = 10010;
	
	private EditText m_editUserId;
	private EditText m_editUserPwd;
	private Button   m_btnNewUser;
	private Button   m_btnFindUserId;
	private Button   m_btnFindUserPwd;
	private Button   m_btnOk;
	private Button   m_btnCancel;
	
	/**
	 * Stays null until the first login attempt, when onPreExecute creates it through
	 * showProgressDlg.
	 */
	private ProgressDialog m_progressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onCreate]");
		
		// initView must run first: it fills the view fields that the listeners and the length
		// filters below use.
		initView();
		setBtnClickListener();
		setEditTextConstraints();
	}
	
	@Override
	protected void onPause() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onPause]");
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onDestroy]");
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onResume]");
		
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onKeyDown] keyCode : " + keyCode);
		boolean ret = true;
		
		// Back is consumed here and returns true, so it cancels through actFinish instead of the
		// default finish. Every other key goes to super.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				actFinish(RESULT_CANCELED);
				break;
				
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		// The switch has only a default branch, so every request and result code is passed to
		// super unchanged.
		switch(resultCode) {
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void actFinish(int type) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[actFinish] type : " + type);
		
		// The code passed in becomes the result that the calling activity receives.
		setResult(type);
		finish();
	}
	
	private void initView() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[initView]");
		
		// Window features must be requested before setContentView, or Android throws, so this call
		// has to stay ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_user_login_dlg);

		m_editUserId = (EditText)findViewById(R.id.edit_user_id);
		m_editUserPwd = (EditText)findViewById(R.id.edit_user_pwd);
		m_btnNewUser = (Button)findViewById(R.id.btn_new_user);
		m_btnFindUserId = (Button)findViewById(R.id.btn_find_user_id);
		m_btnFindUserPwd = (Button)findViewById(R.id.btn_find_user_pwd);
		m_btnOk = (Button)findViewById(R.id.btn_ok);
		m_btnCancel = (Button)findViewById(R.id.btn_cancel);
		
		// The find-id button is hidden, so the find-id request can't be reached from the UI while
		// this line stays.
		m_btnFindUserId.setVisibility(View.GONE);
	}
	
	private void setBtnClickListener() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener]");
		
		m_btnNewUser.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener] m_btnNewUser pressed");
				
				showActNewUser();
			}
		});

		m_btnFindUserId.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener] m_btnFindUserId pressed");
				
				// request code for finding the user id
				showActFindUserInfo(ActFindUserInfoDlg.REQ_CODE_FIND_USER_ID);
			}
		});
		
		m_btnFindUserPwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener] m_btnFindUserPwd pressed");
				
				// request code for finding the password
				showActFindUserInfo(ActFindUserInfoDlg.REQ_CODE_FIND_USER_PWD);
			}
		});

		m_btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener] m_btnOk pressed");
				
				// The && short-circuits, so with a bad id the password is not checked and only one
				// alert appears.
				if(checkUserId() && checkUserPwd()) {
					(new DoLoginTask()).execute();
				}
			}
		});
		
		m_btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(DEBUG) Util.getInstance().printLog(true, TAG, "[setBtnClickListener] m_btnCancel pressed");
				
				actFinish(RESULT_CANCELED);
			}
		});
	}
	
	private void showActNewUser() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[showActNewUser]");
		
		Intent intent = new Intent(this, ActNewUserDlg.class);
		// The result of this activity comes back through onActivityResult, which forwards it
		// unchanged.
		startActivityForResult(intent, REQ_CODE_NEW_USER);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showActFindUserInfo(int reqCode) {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[showActFindUserInfo]");
		
		Intent intent = new Intent(this, ActFindUserInfoDlg.class);
		// The "requestCode" extra tells ActFindUserInfoDlg which lookup to run. The result request
		// code itself is just 0.
		intent.putExtra("requestCode", reqCode);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private boolean checkUserId() {
		boolean ret = true;
		
		if(!Util.getInstance().checkEmail(m_editUserId.getText().toString())) {
			Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), getString(R.string.invalid_email));
			ret = false;
		}
		
		return ret;
	}
	
	private boolean checkUserPwd() {
		boolean ret = true;
		
		// Fewer characters than Globals.MIN_USER_PWD_LENGTH fails. For example, with a minimum of
		// 4, "abc" shows the alert and "abcd" passes.
		if(m_editUserPwd.getText().length() < Globals.MIN_USER_PWD_LENGTH) {
			Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), getString(R.string.input_password));
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Called from DoLoginTask.doInBackground, so it runs off the UI thread. GCMRegistrar's checks
	 * throw when the device or manifest lacks what GCM needs.
	 */
	private void registerGCMService() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[registerGCMService]");
		
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(this);

        // An empty id means no registration yet. register() returns at once, and the id arrives
        // later in GCMIntentService.onRegistered.
        final String regId = GCMRegistrar.getRegistrationId(this);
		
		if ("".equals(regId)) {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[registerGCMService] Register ProjectId for GCM");
			
			// Not registered yet, so register the application with GCM.
			GCMRegistrar.register(this, GCMIntentService.PROJECT_ID);
		}
		else {
			if(DEBUG) Util.getInstance().printLog(true, TAG, "[registerGCMService] ProjectId for GCM already registered");
		}
	}

	private void setEditTextConstraints() {
		if(DEBUG) Util.getInstance().printLog(true, TAG, "[setEditTextConstraints]");

		//NOTE : for EMAIL address
		InputFilter[] idFilterArray = new InputFilter[1];
		// LengthFilter drops characters typed past the maximum. setFilters replaces any filters
		// set by the layout.
		idFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_ID_LENGTH);
		m_editUserId.setFilters(idFilterArray);

		//NOTE : for PASSWORD
		InputFilter[] pwdFilterArray = new InputFilter[1];
		pwdFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_PWD_LENGTH);
		m_editUserPwd.setFilters(pwdFilterArray);
	}
	
	private void showProgressDlg() {
		// Indeterminate spinner, shown at once, with the shared loading text.
		m_progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.progress_dlg_msg), true);
		
		m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true for Back and Search swallows those keys, so the dialog stays up
				// until the task hides it. Other keys pass through.
				return(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) ? true : false;
			}
		});
	}

    /**
     * Execute params are unused. The credentials are read from the two fields when doInBackground
     * runs.
     */
    private class DoLoginTask extends AsyncTask<String, Integer, Long> {

    	@Override
		protected void onPreExecute() {
			showProgressDlg();
			
			super.onPreExecute();
		}

    	@Override
		protected Long doInBackground(String... strData) {
			int ret = NM.getInstance().loginUser(m_editUserId.getText().toString(), m_editUserPwd.getText().toString());
			// Only a result of 0 counts as success. Only then is GCM registered, the login flag
			// set and the user's caregiver read from the server.
			if(ret == NM.ERR_SUCCESS) {
				registerGCMService();
				DM.getInstance().setUserLogin(true);
				// The caregiver lookup takes the user id from DM, not from the text field, plus
				// the app grade and type from Globals.
				DM.getInstance().setCareId(NM.getInstance().findMyCare(DM.getInstance().getUserId(),
						Globals.getInstance().getAppGrade(), Globals.getInstance().getAppType()));
			}
			
			// The int code is boxed as a Long so onPostExecute can compare it with NM.ERR_SUCCESS.
			return Long.valueOf(ret);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			hideProgressDlg();

			// On failure the screen stays open with NM's last error text, so the user can retry.
			// Only success closes it.
			if(result.longValue() != NM.ERR_SUCCESS) {
				Util.getInstance().showSingleBtnAlertDlg(
					ActUserLoginDlg.this,
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.ok), NM.getInstance().getLastErrorString(ActUserLoginDlg.this));
			}
			else {
				actFinish(RESULT_OK);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Hides the spinner on cancel too, so it does not stay on screen.
			hideProgressDlg();
			super.onCancelled();
		}
		
    }
    
    private void hideProgressDlg() {
		// Valid only after showProgressDlg has set m_progressDlg.
		m_progressDlg.dismiss();
	}

}
