/*
 * Collects a care ID and an address in a portrait, title-less dialog-style activity and registers
 * them through NM on a background task. OK runs checkCareInfo, then checkAddress, and only when
 * both pass starts DoRequestNewCareTask, which shows a progress dialog while the request runs.
 * onPostExecute stores the care ID in DM and finishes with RESULT_OK on success or when the care
 * user is already registered. Otherwise it shows NM's last error and keeps the activity open so
 * the user can retry. Cancel and Back finish with RESULT_CANCELED.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class ActNewCareDlg extends Activity
{
    // Global Constants
	private final static String TAG = "ActNewCareDlg";
	private final static boolean DEBUG = true;
    
	// Members
	private ProgressDialog m_progressDlg;
	
	private TextView m_textTitle;
	private EditText m_editCareInfo;
	private EditText m_editAddress;
	private Button m_btnOk;
	private Button m_btnCancel;
	
	
    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Util.getInstance().printLog(DEBUG, TAG,
				"onCreate @" + TAG);
        
        DM.getInstance().setContext(this);

		initView();
		
		setBtnClickListener();
		
		setEditTextConstraints();
    }
    
    
    @Override
    protected void onPause()
    {
    	Util.getInstance().printLog(DEBUG, TAG,
				"onPause @" + TAG);
		
    	System.gc();
    	
    	super.onPause();
    }


    @Override
	protected void onDestroy()
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"onDestroy @" + TAG);
		
		Util.getInstance().recursiveRecycle(this.getWindow().getDecorView());
		
		System.gc();
		
		super.onDestroy();
	}

    
	@Override
	protected void onResume()
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"onResume @" + TAG);
		
		// Set again on every resume as well as in onCreate, so DM's context is this activity
		// whenever it returns to the foreground.
		DM.getInstance().setContext(this);
		
		System.gc();
		
		super.onResume();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		
		Util.getInstance().printLog(DEBUG, TAG,
				"onKeyDown @" + TAG + " => keyCode : " + keyCode);
		
		// Back is consumed (ret stays true) and ends the activity the same way as the Cancel
		// button; every other key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			actFinish(RESULT_CANCELED);
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"onActivityResult @" + TAG + " => requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		// Only a default branch exists, so every result is passed straight to the superclass.
		switch (resultCode)
		{
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	private void actFinish(int type)
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"actFinish @" + TAG + " => type : " + type);
		
		// The result has to be set before finish() so the calling activity receives this code in
		// its onActivityResult.
		setResult(type);
		finish();
	}
	
	
	private void initView() 
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"initView @" + TAG);
		
		// requestWindowFeature must come before setContentView, or Android throws, so these steps
		// cannot be reordered after the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.act_new_care_dlg);
		
		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_editCareInfo = (EditText) findViewById(R.id.edit_care_info);
		m_editAddress = (EditText) findViewById(R.id.edit_address);
		m_btnOk = (Button) findViewById(R.id.btn_ok);
		m_btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		m_textTitle.setText(getString(R.string.act_new_care_dlg_title));
		m_editCareInfo.setHint(getString(R.string.hint_care_id));
		m_editAddress.setHint(getString(R.string.hint_address));
	}
	
	
	private void setBtnClickListener()
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"setBtnClickListener @" + TAG);

        m_btnOk.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG,
						"m_btnOk pressed @" + TAG);
				
				// Because && short-circuits, a too-short care ID stops the address check, so at
				// most one alert appears per press.
				if(checkCareInfo() && checkAddress())
				{
					new DoRequestNewCareTask().execute();
				}
			}
		});
        
        m_btnCancel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG,
						"m_btnCancel pressed @" + TAG);
				
				actFinish(RESULT_CANCELED);
			}
		});
	}
	
	
	private boolean checkCareInfo()
	{
		boolean ret = true;
		
		// The length is checked only here, when OK is pressed. With a minimum of 4, for example, a
		// 3-character entry fails, and the hint text is reused as the alert message.
		if(m_editCareInfo.getText().toString().length() < Globals.MIN_CARE_ID_LENGTH)
		{
			Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), getString(R.string.hint_care_id));
			ret = false;
		}
		
		return ret;
	}
	
	
	private boolean checkAddress()
	{
		boolean ret = true;
		
		if(m_editAddress.getText().toString().length() < Globals.MIN_ADDR_LENGTH)
		{
			Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), getString(R.string.hint_address));
			ret = false;
		}
		
		return ret;
	}
	
	
	private void setEditTextConstraints()
	{
		Util.getInstance().printLog(DEBUG, TAG,
				"setEditTextConstraints @" + TAG);

		// A LengthFilter refuses characters beyond the maximum as they are typed, so the request
		// never carries longer values than these limits.
		InputFilter[] idFilterArray = new InputFilter[1];
		idFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_CARE_ID_LENGTH);
		m_editCareInfo.setFilters(idFilterArray);
		
		InputFilter[] addrFilterArray = new InputFilter[1];
		addrFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_ADDR_LENGTH);
		m_editAddress.setFilters(addrFilterArray);
	}
	
	
	private void showProgressDlg()
	{
		// The dialog is indeterminate, and its key listener returns true for Search and Back,
		// consuming them so neither can close it while the request is running.
		m_progressDlg = ProgressDialog.show(ActNewCareDlg.this, "",
				getResources().getString(R.string.progress_dlg_msg), true);
		
		m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
	}
	
	
	private void hideProgressDlg()
	{
		m_progressDlg.dismiss();
	}
	
	
	private class DoRequestNewCareTask extends AsyncTask<String, Integer, Long> 
	{
		@Override
		protected void onPreExecute()
		{
			showProgressDlg();
			
			super.onPreExecute();
		}
		
		
		@Override
		protected Long doInBackground(String... strData)
		{
			// The -1 default is always overwritten by the result code returned from
			// requestCareRegister.
			long retVal = -1;
			int appGrade = Globals.getInstance().getAppGrade();
			int appType = Globals.getInstance().getAppType();
			
			// Sends DM's stored user ID, the current text of both fields, and the app grade and
			// type. NM's result code becomes the argument of onPostExecute.
			retVal = NM.getInstance().requestCareRegister(DM.getInstance().getUserId(), m_editCareInfo.getText().toString(),
					m_editAddress.getText().toString(), appGrade, appType);

			return retVal;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			
		}
		
		
		@Override
		protected void onPostExecute(Long result)
		{
			hideProgressDlg();
			
			// 0: registered, 2007: care user already registered
			if(result != NM.ERR_SUCCESS)
			{
				// The already-registered code is handled like success: the entered care ID is
				// saved and the caller gets RESULT_OK.
				if(result == NM.ERR_USER_ALREADY_ADDED)
				{
					DM.getInstance().setCareId(m_editCareInfo.getText().toString());
					
					actFinish(RESULT_OK);
				}
				else
				{
					// Any other code keeps the activity open with NM's last error message, so the
					// user can edit the fields and press OK again.
					Util.getInstance().showSingleBtnAlertDlg(ActNewCareDlg.this, getResources().getString(R.string.app_name), getResources().getString(R.string.ok), NM.getInstance().getLastErrorString(ActNewCareDlg.this));
				}
			}
			else
			{
				DM.getInstance().setCareId(m_editCareInfo.getText().toString());
				
				actFinish(RESULT_OK);
			}
		}
		
		
		@Override
		protected void onCancelled()
		{
			// After cancellation onPostExecute does not run, so the progress dialog is dismissed
			// here instead.
			hideProgressDlg();
			
			super.onCancelled();
		}
	}
}
