/*
 * An activity shown as a dialog takes one line of text and asks NM to look up a user's ID or
 * password, chosen by the "requestCode" int in the launching intent's extras. onCreate stores that
 * code in m_dlgType, and the title, the hint, the length filter, the validation and the background
 * request all branch on it. Pressing OK validates the text and, if it passes, runs
 * DoFindUserInfoTask. That task shows a progress dialog, calls NM off the main thread, then either
 * shows NM's last error string or finishes with RESULT_OK. Back and Cancel finish with
 * RESULT_CANCELED.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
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
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class ActFindUserInfoDlg extends Activity {
	private static final String TAG = "ActFindUserInfoDlg";
	private static final boolean DEBUG = true;

	public static final int REQ_CODE_FIND_USER_ID = 3001;
	public static final int REQ_CODE_FIND_USER_PWD = 3002;
	
	private ProgressDialog m_progressDlg;
	/**
	 * Only a default; onCreate overwrites it from the intent before any view setup.
	 */
	private int m_dlgType = REQ_CODE_FIND_USER_ID;
	
	private TextView m_textTitle;
	private EditText m_editUserInfo;
	
	private Button m_btnOk;
	private Button m_btnCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");
		
		// The launching intent must carry extras holding "requestCode". For example, 3002 gives
		// the password title with the user ID hint. Any value other than the two REQ_CODE
		// constants leaves the title and hint unset and adds no filter, and checkUserInfo then
		// always returns false, so OK does nothing.
		m_dlgType = getIntent().getExtras().getInt("requestCode");
		
		// Must run before setBtnClickListener and setEditTextConstraints, which use the views it
		// looks up.
		initView();
		setBtnClickListener();
		setEditTextConstraints();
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
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and finishes with RESULT_CANCELED; every other key goes to the
		// default handling.
		boolean result = true;
		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);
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
		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		switch (resultCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);
		// The type becomes the result code the caller receives in its onActivityResult.
		setResult(type);
		finish();
	}
	
	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");
		// Android requires window features to be requested before setContentView, so this order
		// must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.act_find_user_info_dlg);
		
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_editUserInfo = (EditText)findViewById(R.id.edit_user_info);
		m_btnOk = (Button)findViewById(R.id.btn_ok);
		m_btnCancel = (Button)findViewById(R.id.btn_cancel);
		
		switch (m_dlgType) {
		case REQ_CODE_FIND_USER_ID:
			m_textTitle.setText(getString(R.string.act_find_user_info_dlg_title_find_id));
			m_editUserInfo.setHint(getString(R.string.hint_user_email));
			break;
		case REQ_CODE_FIND_USER_PWD:
			m_textTitle.setText(getString(R.string.act_find_user_info_dlg_title_find_pwd));
			m_editUserInfo.setHint(getString(R.string.hint_user_id));
			break;
		default:
			break;
		}
	}
	
	private void setBtnClickListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");
		
		m_btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnOk pressed");
				
				// On a failed check, checkUserInfo has already shown an alert and no request is
				// sent.
				if (checkUserInfo( ) == true) {
					new DoFindUserInfoTask().execute();
				}
			}
		});
		
		m_btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnCancel pressed");
				actFinish(RESULT_CANCELED);
			}
		});
	}
	
	/**
	 * Both known types run the text through Util.checkEmail and differ only in the alert message
	 * shown on failure.
	 */
	private boolean checkUserInfo() {
		switch (m_dlgType) {
		case REQ_CODE_FIND_USER_ID:
			if (Util.getInstance().checkEmail(m_editUserInfo.getText().toString()) == false) {
				Util.getInstance().showSingleBtnAlertDlg(
						this, "", getString(R.string.ok), getString(R.string.invalid_user_email));
				return false;
			}
			break;
		case REQ_CODE_FIND_USER_PWD:
			if (Util.getInstance().checkEmail(m_editUserInfo.getText().toString()) == false) {
				Util.getInstance().showSingleBtnAlertDlg(
						this, "", getString(R.string.ok), getString(R.string.invalid_email));
				return false;
			}
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	private void setEditTextConstraints() {
		Util.getInstance().printLog(DEBUG, TAG, "[setEditTextConstraints]");
		
		switch (m_dlgType) {
		case REQ_CODE_FIND_USER_ID:
			InputFilter[] idFilterArray = new InputFilter[1];
			// LengthFilter stops input once it reaches Globals.MAX_USER_ID_LENGTH characters.
			// setFilters replaces any filters already set on the field.
			idFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_ID_LENGTH);
			m_editUserInfo.setFilters(idFilterArray);
			break;
		case REQ_CODE_FIND_USER_PWD:
			InputFilter[] pwdFilterArray = new InputFilter[1];
			pwdFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_ID_LENGTH);
			m_editUserInfo.setFilters(pwdFilterArray);
			break;
		default:
			break;
		}
	}
	
	/**
	 * execute() is called with no arguments, so strData is unused; the Long result carries NM's
	 * return code to onPostExecute.
	 */
	private class DoFindUserInfoTask extends AsyncTask<String, Integer, Long> {
		@Override
		protected void onPreExecute() {
			showProgressDlg();
			super.onPreExecute();
		}
		
		@Override
		protected Long doInBackground(String... strData) {
			int ret = 0;
			
			// request type: 0 = find ID, 1 = find password
			switch (m_dlgType) {
			case REQ_CODE_FIND_USER_ID:
				ret = NM.getInstance().findUserInfo(0, m_editUserInfo.getText().toString());
				break;
			case REQ_CODE_FIND_USER_PWD:
				ret = NM.getInstance().findUserInfo(1, m_editUserInfo.getText().toString());
				break;
			default:
				break;
			}
			
			// An unknown m_dlgType skips the request and returns 0.
			return (long)ret;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Long result) {
			hideProgressDlg();
			
			// On failure the dialog stays open with its text, so the user can correct it and press
			// OK again.
			if (result != NM.ERR_SUCCESS) {
				Util.getInstance().showSingleBtnAlertDlg(
						ActFindUserInfoDlg.this,
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.ok),
						NM.getInstance().getLastErrorString(ActFindUserInfoDlg.this));
			} else {
				actFinish(RESULT_OK);
			}
		}
		
		@Override
		protected void onCancelled() {
			// AsyncTask does not call onPostExecute after a cancel, so the progress dialog is
			// closed here instead.
			hideProgressDlg();
			super.onCancelled();
		}
	}
	
	private void showProgressDlg() {
		// Each run creates a new indeterminate dialog and stores it in m_progressDlg, replacing
		// the previous reference.
		m_progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.progress_dlg_msg), true);
		m_progressDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				
				// Search and Back are consumed so the user cannot dismiss the progress dialog
				// while the request runs; other keys are passed on.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					result = true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					result = true;
				}
				return result;
			}
		});
	}
	
	private void hideProgressDlg() {
		// Depends on showProgressDlg having set m_progressDlg in onPreExecute of the same task.
		m_progressDlg.dismiss();
	}
}
