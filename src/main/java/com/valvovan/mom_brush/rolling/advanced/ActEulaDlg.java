/*
 * Shows two separate agreements, each as a pair of indicator images of which one is visible at a
 * time, and returns RESULT_OK to the caller only once both agree images are showing. initView
 * builds the window and starts both pairs on disagree. setBtnClickListener wires four choice
 * buttons that swap the images within their pair, plus OK and Cancel. Back and Cancel return
 * RESULT_CANCELED through actFinish, which also replaces the exit animation with fades. DM is
 * handed this activity as its context in both onCreate and onResume.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class ActEulaDlg extends Activity {
	private static final String TAG = "ActEulaDlg";

	private static final boolean DEBUG = true;

	/**
	 * For each pair, the visible image is the current choice. OK reads only the visibility of the
	 * two agree images.
	 */
	private ImageView m_imgEula_1_Agree;
	private ImageView m_imgEula_1_Disagree;
	private ImageView m_imgEula_2_Agree;
	private ImageView m_imgEula_2_Disagree;
	private Button m_btnAgree_1;
	private Button m_btnDisagree_1;
	private Button m_btnAgree_2;
	private Button m_btnDisagree_2;
	private Button m_btnOk;
	private Button m_btnCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		// Set again in onResume, so DM's context is reset to this activity whenever it returns to
		// the foreground.
		DM.getInstance().setContext(this);

		initView();
		setBtnClickListener();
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
		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

		// Back is consumed (true is returned) and closes the dialog as cancelled. Every other key
		// gets the default handling.
		boolean isRet = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			actFinish(RESULT_CANCELED);
			break;
		default:
			isRet = super.onKeyDown(keyCode, event);
			break;
		}

		return isRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

		// The only branch is default, so every result is passed to the superclass.
		switch (resultCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		// The result must be set before finish() so that the caller receives it.
		setResult(type);

		finish();

		// Called after finish(), this swaps the default exit animation for the fade pair.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_eula_dlg);

		m_imgEula_1_Agree = (ImageView)findViewById(R.id.img_eula_1_agree);
		m_imgEula_1_Disagree = (ImageView)findViewById(R.id.img_eula_1_disagree);

		m_imgEula_2_Agree = (ImageView)findViewById(R.id.img_eula_2_agree);
		m_imgEula_2_Disagree = (ImageView)findViewById(R.id.img_eula_2_disagree);

		m_btnAgree_1 = (Button)findViewById(R.id.btn_eula_1_agree);
		m_btnDisagree_1 = (Button)findViewById(R.id.btn_eula_1_disagree);
		m_btnAgree_2 = (Button)findViewById(R.id.btn_eula_2_agree);
		m_btnDisagree_2 = (Button)findViewById(R.id.btn_eula_2_disagree);

		m_btnOk = (Button)findViewById(R.id.btn_ok);
		m_btnCancel = (Button)findViewById(R.id.btn_cancel);

		// Both agreements start in the disagree state, so OK is refused until the user picks agree
		// twice.
		m_imgEula_1_Agree.setVisibility(View.INVISIBLE);
		m_imgEula_1_Disagree.setVisibility(View.VISIBLE);
		m_imgEula_2_Agree.setVisibility(View.INVISIBLE);
		m_imgEula_2_Disagree.setVisibility(View.VISIBLE);
	}

	private void setBtnClickListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

		m_btnAgree_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnAgree_1 Pressed");

				// Swaps only when agree is currently hidden, so repeated presses change nothing.
				// The other three choice buttons follow the same pattern.
				if (m_imgEula_1_Agree.getVisibility() == View.INVISIBLE) {
					m_imgEula_1_Agree.setVisibility(View.VISIBLE);
					m_imgEula_1_Disagree.setVisibility(View.INVISIBLE);
				}
			}
		});

		m_btnDisagree_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnDisagree_1 Pressed");

				if (m_imgEula_1_Disagree.getVisibility() == View.INVISIBLE) {
					m_imgEula_1_Disagree.setVisibility(View.VISIBLE);
					m_imgEula_1_Agree.setVisibility(View.INVISIBLE);
				}
			}
		});

		m_btnAgree_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnAgree_2 Pressed");

				if (m_imgEula_2_Agree.getVisibility() == View.INVISIBLE) {
					m_imgEula_2_Agree.setVisibility(View.VISIBLE);
					m_imgEula_2_Disagree.setVisibility(View.INVISIBLE);
				}
			}
		});

		m_btnDisagree_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnDisagree_2 Pressed");

				if (m_imgEula_2_Disagree.getVisibility() == View.INVISIBLE) {
					m_imgEula_2_Disagree.setVisibility(View.VISIBLE);
					m_imgEula_2_Agree.setVisibility(View.INVISIBLE);
				}
			}
		});

		m_btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnOk Pressed");

				// If either agree image is hidden, a one-button alert with the agree_eula text is
				// shown and the dialog stays open. For example, agree on the first and disagree on
				// the second still blocks.
				if (m_imgEula_1_Agree.getVisibility() == View.INVISIBLE || m_imgEula_2_Agree.getVisibility() == View.INVISIBLE) {
					Util.getInstance().showSingleBtnAlertDlg(ActEulaDlg.this, getString(R.string.app_name), getResources().getString(R.string.ok), getString(R.string.agree_eula));
					return;
				}

				actFinish(RESULT_OK);
			}
		});

		m_btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnCancel Pressed");

				// Same outcome as the Back key.
				actFinish(RESULT_CANCELED);
			}
		});
	}
}
