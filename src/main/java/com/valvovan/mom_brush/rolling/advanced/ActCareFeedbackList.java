/*
 * Shows one user's care feedback entries, loaded in the background when the screen opens. onCreate
 * reads the user id, user name, grade and type from the intent extras, builds a full-screen
 * portrait window titled with the user name, and binds an adapter to an empty list. It then starts
 * DoGetCareFeedbackTask, which shows a modal progress dialog, calls NM.getCareFeedbackList on a
 * worker thread, and copies the results. Back on the UI thread, the task swaps the copies into the
 * adapter's list and shows an alert if NM reports a nonzero error code. The back key and the left
 * nav button both close the screen with RESULT_CANCELED.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.CareFeedbackItem;

import java.util.ArrayList;

public class ActCareFeedbackList extends Activity{
    // debugging values
    private static final String TAG = "ActCareFeedbackList";
    private static final boolean DEBUG = true;
    
    // app info const values
    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_USER_NAME = "user_name";
    public static final String TAG_APP_GRADE = "app_grade";
    public static final String TAG_APP_TYPE = "app_type";
    
    // local variables
    private Button m_btnNavLeft;
    private TextView m_textTitle;
    private ListView m_listViewCareFeedback;
    /**
     * The same instance is handed to the adapter, so changing its contents in place is what
     * updates the list view.
     */
    private ArrayList<CareFeedbackItem> m_careFeedbackList;
    private CareFeedbackAdapter m_careFeedbackAdapter;
    /**
     * Created by showProgressDlg when the task starts and dismissed by hideProgressDlg when it
     * ends or is cancelled.
     */
    private ProgressDialog m_progressDlg;
    private String m_userId;
    private String m_userName;
    private int m_appGrade;
    private int m_appType;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");
        DM.getInstance().setContext(this);
        
        // Bundle.getInt gives 0 when a key is absent, so a missing grade or type is sent on to NM
        // as 0.
        m_appGrade = getIntent().getExtras().getInt(TAG_APP_GRADE);
        m_appType = getIntent().getExtras().getInt(TAG_APP_TYPE);
        m_userId = getIntent().getExtras().getString(TAG_USER_ID);
        m_userName = getIntent().getExtras().getString(TAG_USER_NAME);
        // Runs after the extras are read because the title uses m_userName, and before setAdapter
        // because it assigns m_listViewCareFeedback.
        initView();
        
        // Starts empty, so the screen shows no rows until the task's onPostExecute fills it.
        m_careFeedbackList = new ArrayList<CareFeedbackItem>();
        m_careFeedbackAdapter = new CareFeedbackAdapter(this, R.layout.cell_carefeedback, m_careFeedbackList);
        m_listViewCareFeedback.setAdapter(m_careFeedbackAdapter);
        
        setBtnClickListener();
                
        // Runs once per creation; there is no reload on resume.
        loadCareFeedbackList();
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
        // Starts as true, so the back key is reported as handled and the default back handling
        // does not also run.
        boolean bRet = true;

        Util.getInstance().printLog(DEBUG, TAG, ("[onKeyDown] keyCode : "+keyCode));
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Takes the same exit as the left nav button.
                actFinish(RESULT_CANCELED);
                break;
            }
            default: {
                bRet = super.onKeyDown(keyCode, event);
                break;
            }
        }
        
        return bRet;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.getInstance().printLog(DEBUG, TAG, ("[onActivityResult] requestCode : "+requestCode+", resultCode : "+resultCode));
        
        // The switch has only a default branch, so every request and result code goes straight to
        // the superclass.
        switch(resultCode) {
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    
    /**
     * The result is set before finish() so the caller receives it in its onActivityResult.
     */
    private void actFinish(int type) {
        Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : "+type);
        
        setResult(type);
        finish();
    }
    
    private void initView() {
        Util.getInstance().printLog(DEBUG, TAG, "[initView]");
        // Android requires window features to be requested before setContentView, so this line has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_carefeedback_list);
        
        m_textTitle = (TextView)findViewById(R.id.text_title);
        m_btnNavLeft = (Button)findViewById(R.id.nav_btn_left);
        m_listViewCareFeedback = (ListView)findViewById(R.id.list_carefeedback);

        // For example, a title string "Feedback" and user "Kim" give "Feedback - Kim"; a null name
        // appears as "null".
        m_textTitle.setText(getString(R.string.act_carefeedback_list_title)+" - "+m_userName);
    }
    
    private void setBtnClickListener() {
        m_btnNavLeft.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnNavLeft pressed");
                
                actFinish(RESULT_CANCELED);
            }
        });
    }
    
    private void loadCareFeedbackList() {
        Util.getInstance().printLog(DEBUG, TAG, "[loadCareFeedbackList]");
        (new DoGetCareFeedbackTask()).execute();
    }
    
    private void showProgressDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showProgressDlg]");
        
        // This show overload creates a dialog that cannot be cancelled, with an indeterminate
        // spinner.
        m_progressDlg = ProgressDialog.show(ActCareFeedbackList.this, "", this.getResources().getString(R.string.progress_dlg_msg),true);
        m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key. Search and back are swallowed, so the dialog
                // stays up until the task dismisses it, and all other keys pass on.
                boolean bRet = true;
                
                if(keyCode == KeyEvent.KEYCODE_SEARCH) {
                    Util.getInstance().printLog(DEBUG, TAG, "[showProgressDlg] onKey - KEYCODE_SEARCH");
                } else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.getInstance().printLog(DEBUG, TAG, "[showProgressDlg] onKey - KEYCODE_BACK");
                } else {
                    Util.getInstance().printLog(DEBUG, TAG, "[showProgressDlg] onKey - OTHERS");
                    bRet = false;
                }
                
                return bRet;
            }
        });
    }
    
    private void hideProgressDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[hideProgressDlg]");
        
        // Dismisses the dialog that showProgressDlg stored. It is only called from the task's
        // onPostExecute and onCancelled.
        m_progressDlg.dismiss();
    }
    
    /**
     * Draws each feedback item as a cell with a formatted date and its content text.
     */
    private class CareFeedbackAdapter extends ArrayAdapter<CareFeedbackItem> {
        // debugging values
        private static final String TAG = "CareFeedbackAdapter";
        private static final boolean DEBUG = false;
        
        // local variables
        private Context m_context;
        private ArrayList<CareFeedbackItem> m_list;
        
        public CareFeedbackAdapter(Context context, int layoutResource, ArrayList<CareFeedbackItem> objects) {
            super(context, layoutResource, objects);
            Util.getInstance().printLog(DEBUG, TAG, "[CareFeedbackAdapter]");
            
            m_context = context;
            m_list = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Util.getInstance().printLog(DEBUG, TAG, "[CareFeedbackAdapter] getView - position : "+position);
            
            // A new cell is inflated on every call, and convertView is replaced rather than
            // reused.
            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            CareFeedbackItem row = m_list.get(position);    

            // For a null item no cell is built, and the passed-in convertView is returned
            // unchanged.
            if (row != null) {
                convertView = inflater.inflate(R.layout.cell_carefeedback, null);
                
                TextView textDate = (TextView)convertView.findViewById(R.id.text_date);
                TextView textContent = (TextView)convertView.findViewById(R.id.text_content);

                // getDate() is read as milliseconds and formatted through Util with the pattern
                // given here.
                textDate.setText(Util.getInstance().getDateStringFromMillis(row.getDate(), "yyyy.MM.dd, hh:mm:ss"));
                textContent.setText(row.getContent());
            }
            
            return convertView;
        }
    }
    
    /**
     * Takes no input; the Long result is NM's last error code, where 0 means success.
     */
    private class DoGetCareFeedbackTask extends AsyncTask<String, Integer, Long> {
        private ArrayList<CareFeedbackItem> m_newList = new ArrayList<CareFeedbackItem>();

        @Override
        protected void onPreExecute() {
            Util.getInstance().printLog(DEBUG, TAG, "[DoGetCareFeedbackTask] onPreExecute");
            
            showProgressDlg();
            
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... strData) {
            Util.getInstance().printLog(DEBUG, TAG, "[DoGetCareFeedbackTask] doInBackground");

            // The two long arguments are passed as 0L; the user id, grade and type come from the
            // intent extras.
            ArrayList<CareFeedbackItem> resList = NM.getInstance().getCareFeedbackList(m_userId, 0L, 0L, m_appGrade, m_appType);
            // Copied here into m_newList; onPostExecute moves it into the adapter's list on the
            // UI thread.
            for(int i=0;i<resList.size();i++) {
                CareFeedbackItem item = resList.get(i);
                
                CareFeedbackItem newItem = new CareFeedbackItem();
                newItem.setDate(item.getDate());
                newItem.setContent(item.getContent());
                
                m_newList.add(newItem);
            }
            
            // Read after the fetch, so the code belongs to this request; onPostExecute treats any
            // value other than 0 as an error.
            return (long)NM.getInstance().getLastErrorCode();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Util.getInstance().printLog(DEBUG, TAG, "[DoGetCareFeedbackTask] onProgressUpdate");
        }

        @Override
        protected void onPostExecute(Long result) {
            Util.getInstance().printLog(DEBUG, TAG, "[DoGetCareFeedbackTask] onPostExecute");
            
            hideProgressDlg();
            
            // Cleared and filled in place because the adapter holds this instance, and the view is
            // told at once. On error the alert also shows the error text.
            m_careFeedbackList.clear();
            m_careFeedbackList.addAll(m_newList);
            m_careFeedbackAdapter.notifyDataSetChanged();
            // The list is filled even on error, so whatever items came back are still shown
            // beneath the alert.
            if(result.longValue() != 0L) {
                Util.getInstance().showSingleBtnAlertDlg(
                        ActCareFeedbackList.this, 
                        ActCareFeedbackList.this.getResources().getString(R.string.app_name), 
                        ActCareFeedbackList.this.getResources().getString(R.string.ok), 
                        NM.getInstance().getLastErrorString(ActCareFeedbackList.this));
            }
        }

        @Override
        protected void onCancelled() {
            Util.getInstance().printLog(DEBUG, TAG, "[DoGetCareFeedbackTask] onCancelled");
            
            // Only the dialog is closed; the list keeps its previous contents.
            hideProgressDlg();
            
            super.onCancelled();
        }
        
    }
}
