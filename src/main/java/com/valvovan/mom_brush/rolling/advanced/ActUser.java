/*
 * Shows the user's profile and settings as a list screen and drives login, logout, Facebook
 * linking and Bluetooth device selection from it. loadUserList copies strings from DM into
 * m_userInfoList, and UserAdapter picks each row's layout purely by position, reading further
 * state straight from DM and BM. Sub-screens are opened with startActivityForResult, and
 * onActivityResult routes their OK results by request code into DM, BM or a list reload. Logout
 * runs in the DoLogout AsyncTask behind a progress dialog, while Bluetooth events arrive as
 * messages on m_btMsgHandler, which onResume hands to BM each time the screen comes to the front.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.ImageDownloader;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.SM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.DialogError;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.Facebook;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callers only ever get RESULT_CANCELED back from this screen: both the back key and the left nav
 * button finish through actFinish(RESULT_CANCELED), and no path in this class sets RESULT_OK.
 */
public class ActUser extends Activity {

    private static final String TAG = "ActUser";
    private static final boolean DEBUG = true;

    /**
     * Request code for ActUserLoginDlg; onActivityResult matches it to relabel the right nav
     * button and rebuild the list after a successful login dialog.
     */
    private final static int REQ_CODE_LOGIN = 9010;

    private TextView m_textNavTitle;
    private Button m_btnNavLeft;
    private Button m_btnNavRight;
    private ImageView m_imgConnectionStatus;

    private ListView m_listViewUser;

    private ProgressDialog m_progressDlg;

    /**
     * Backing list shared with m_userAdapter, which keeps the same reference as its m_list, so
     * loadUserList can clear and refill it in place and then only needs notifyDataSetChanged. Its
     * index decides the row type in getView: 0 name and picture, 1 ID, 2 gender, 3 birth date, 4
     * to 7 only when logged in.
     */
    private ArrayList<String> m_userInfoList;
    private UserAdapter m_userAdapter;

    /**
     * Created once in setBtMsgHandler and passed to BM again on every onResume.
     */
    private Handler m_btMsgHandler;

    /**
     * Set only when getView builds row 6, so it is null until the device row has been drawn; the
     * battery branch of m_btMsgHandler checks for null before writing. Each rebuild of row 6
     * replaces it with the newest view.
     */
    private TextView m_textBatteryRemains;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

        // Set again in onResume as well, so DM holds this activity as its context whenever this
        // screen is in front.
        DM.getInstance().setContext(this);

        // initView has to run first: it assigns m_listViewUser and the nav buttons that the
        // adapter and click listeners below use.
        initView();
        setBtMsgHandler();

        m_userInfoList = new ArrayList<String>();
        // The adapter starts on the empty list; the loadUserList call at the end of onCreate fills
        // it.
        m_userAdapter = new UserAdapter(this, R.layout.cell_user_img_and_name, m_userInfoList);
        m_listViewUser.setAdapter(m_userAdapter);

        setBtnClickListener();
        setUserItemClickListener();

        // Fills the list from DM once everything it touches (list, adapter, list view) exists.
        loadUserList();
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

        Globals.getInstance().checkReceivedAlarm(this);
        // Passing this activity's handler to BM on each resume lets the Bluetooth callbacks in
        // setBtMsgHandler update this screen's toasts, icon and battery text.
        BM.getInstance().setExternalBtMsgHandler(m_btMsgHandler);
        // The icon is redrawn from BM's current status here instead of waiting for the next 1000
        // message.
        updateBtConnectionStatusImg();

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // true means the key is consumed; only keys other than back fall through to the default
        // Activity handling.
        boolean retVal = true;
        Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

        switch (keyCode) {
            // Back is consumed here and finishes with RESULT_CANCELED, the same as the left nav
            // button.
            case KeyEvent.KEYCODE_BACK: {
                actFinish(RESULT_CANCELED);
                break;
            }

            default:
                retVal = super.onKeyDown(keyCode, event);
                break;
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.getInstance().printLog(DEBUG, TAG,
                "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

        // Only RESULT_OK results are acted on; RESULT_CANCELED and any other result code skip
        // straight to super.onActivityResult.
        switch (resultCode) {
            case RESULT_OK: {
                switch (requestCode) {
                    case REQ_CODE_LOGIN: {
                        // The login dialog returning OK is not taken as proof of login; the button
                        // label follows DM's flag, so it reads logout only if the dialog actually
                        // set the user as logged in.
                        if (DM.getInstance().getUserLogin() == true) {
                            m_btnNavRight.setText(getString(R.string.static_logout));
                        } else {
                            m_btnNavRight.setText(getString(R.string.static_login));
                        }
                        // Rebuilding the list switches between the four-row logged-out layout and
                        // the eight-row logged-in one.
                        loadUserList();
                        break;
                    }
                    case Globals.REQ_CODE_FACEBOOK_AUTH_CODE: {
                        // The request code is handed to the Facebook object so it can finish
                        // authorization.
                        DM.getInstance().getFacebook()
                                .authorizeCallback(requestCode, resultCode, data);
                        break;
                    }
                    case ActUserLoginDlg.REQ_CODE_NEW_USER: {
                        // After the new-user dialog returns OK, the login dialog opens next.
                        showLoginDlg();
                        break;
                    }
                    case Globals.REQ_CODE_DEVICE_LIST: {
                        // Result of the device list. The picked address is stored as the device
                        // ID.
                        String deviceName = data.getExtras().getString(
                                ActDeviceList.EXTRA_DEVICE_NAME);
                        String deviceAddress = data.getExtras().getString(
                                ActDeviceList.EXTRA_DEVICE_ADDRESS);

                        DM.getInstance().setDeviceName(deviceName);
                        DM.getInstance().setDeviceId(deviceAddress);

                        // refresh Bluetooth connection
                        BM.getInstance().stopBtConnectionTask();
                        // Stopping before starting makes the connection task pick up the device ID
                        // just stored in DM.
                        BM.getInstance().startBTConnectionTask();

                        // update UI
                        m_userAdapter.notifyDataSetChanged();
                        break;
                    }
                    default:
                        // Any other request code that returns OK reloads the list, for example the
                        // care dialog started with request code 0, provided 0 matches none of the
                        // cases above.
                        loadUserList();
                        break;
                }
                break;
            }
            case RESULT_CANCELED:
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * setResult has to come before finish so the calling activity receives this result code.
     */
    private void actFinish(int type) {
        Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);
        setResult(type);
        finish();
    }

    private void initView() {
        Util.getInstance().printLog(DEBUG, TAG, "[initView]");

        // Window features must be requested before setContentView, which is why the flags come
        // first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_user);

        m_textNavTitle = (TextView) findViewById(R.id.text_nav_title);
        m_btnNavLeft = (Button) findViewById(R.id.nav_btn_left);
        m_btnNavRight = (Button) findViewById(R.id.nav_btn_right);

        m_textNavTitle.setText(getString(R.string.act_user_title));

        m_imgConnectionStatus = (ImageView) findViewById(R.id.img_device_connect);

        m_listViewUser = (ListView) findViewById(R.id.list_user);

        // Label reflects DM's login flag at creation; onActivityResult and DoLogout.onPostExecute
        // update it later.
        if (DM.getInstance().getUserLogin() == true) {
            m_btnNavRight.setText(getString(R.string.static_logout));
        } else {
            m_btnNavRight.setText(getString(R.string.static_login));
        }
    }

    private void setBtnClickListener() {
        m_btnNavLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnNavLeft pressed");
                actFinish(RESULT_CANCELED);
            }
        });

        m_btnNavRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getInstance().printLog(DEBUG, TAG,
                        "[setBtnClickListener] m_btnNavRight pressed");

                // The action is chosen from DM's flag at tap time, not from the button's current
                // label.
                if (DM.getInstance().getUserLogin() == true) {
                    showLogoutDlg();
                } else {
                    showLoginDlg();
                }
            }
        });

    }

    private void setUserItemClickListener() {
        Util.getInstance().printLog(DEBUG, TAG, "[setUserItemClickListener]");

        m_listViewUser.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.getInstance().printLog(DEBUG, TAG,
                        "[setUserItemClickListener] onItemClick : " + position);

                // Only the first row, picture and name, reacts to taps, and only when logged out:
                // it opens the new-user dialog, whose OK result then chains into the login dialog
                // in onActivityResult. Other rows handle their own buttons inside getView.
                switch (position) {
                    case 0:
                        if (DM.getInstance().getUserLogin() == false) {
                            showActNewUserDlg();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showActNewUserDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showActNewUserDlg]");

        Intent intent = new Intent(this, ActNewUserDlg.class);
        // The login dialog's REQ_CODE_NEW_USER constant is used as the request code so
        // onActivityResult can route this result to showLoginDlg.
        startActivityForResult(intent, ActUserLoginDlg.REQ_CODE_NEW_USER);
        // Called right after starting the activity so the new screen fades in instead of using the
        // default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void showLoginDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showLoginDlg]");

        Intent intent = new Intent(this, ActUserLoginDlg.class);
        startActivityForResult(intent, REQ_CODE_LOGIN);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void showLogoutDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showLogoutDlg]");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Empty title; only the message and the yes/no buttons show.
        alert.setTitle("");
        alert.setMessage(getString(R.string.act_user_logout));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A new DoLogout is built for every confirmation, since an AsyncTask instance can
                // only be executed once.
                new DoLogout().execute();
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    private void showActNewCareDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showActNewCareDlg]");

        Intent intent = new Intent(this, ActNewCareDlg.class);
        // Request code 0 has no case of its own; an OK result from the care dialog reaches the
        // default branch of onActivityResult and reloads the list.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // -------------------------------------------------
    // GCM
    // -------------------------------------------------
    private void unregisterGCMService() {
        // Both checks run before unregister. If either throws, the logout task catches it after
        // clearing the user's data.
        Util.getInstance().printLog(DEBUG, TAG, "[unregisterGCMService]");

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(this);

        // unregister self id
        GCMRegistrar.unregister(this);
    }

    // -------------------------------------------------
    // Async Task
    // -------------------------------------------------
    private class DoLogout extends AsyncTask<String, Integer, Long> {

        /**
         * Runs on the UI thread before doInBackground, so the blocking progress dialog is up
         * before any logout work starts.
         */
        @Override
        protected void onPreExecute() {
            Util.getInstance().printLog(DEBUG, TAG, "[DoLogout] onPreExecute");

            showProgressDlg();

            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... strData) {
            // Runs off the UI thread, so nothing in this method touches views; the UI refresh is
            // left to onPostExecute.
            Util.getInstance().printLog(DEBUG, TAG, "[DoLogout] doInBackground");

            // The steps run in order inside one try. An exception in the unregistering steps is
            // only logged and skips the rest of them; DM is cleared and Facebook logged out
            // either way. onPostExecute still runs, because doInBackground returns normally.
            try {
                try {
                    // unregister from push server
                    NM.getInstance().registerPushService(DM.getInstance().getUserId(),
                            DM.getInstance().getGcmId(), GCMIntentService.GCM_OFF);

                    // remove from GCM OS
                    unregisterGCMService();
                } finally {
                    // remove information from DM
                    DM.getInstance().setUserId("");
                    DM.getInstance().setUserPwd("");
                    DM.getInstance().setUserName("");
                    DM.getInstance().setUserGender("");
                    DM.getInstance().setUserBirthdate("");
                    DM.getInstance().setUserImgUrl("");
                    DM.getInstance().setCareId("");
                    // The login flag is cleared after the profile strings, so once the flag reads
                    // false the user fields are already empty.
                    DM.getInstance().setUserLogin(false);

                    // remove Facebook information
                    if (DM.getInstance().getFacebookLogin() == true) {
                        // Facebook is logged out only if DM says it was linked; on this path
                        // logoutFacebook runs on the background thread, unlike the call from
                        // showFacebookLogoutDlg.
                        logoutFacebook();
                    }
                }
            } catch (Exception e) {
                // An exception raised inside the finally block also lands here, and in that case
                // the remaining DM fields after the failing step stay as they were.
                e.printStackTrace();
                Util.getInstance().printLog(DEBUG, TAG,
                        "[DoLogout] logout exception :  " + e.getMessage());
            }

            // The returned value carries no information; onPostExecute ignores it.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Util.getInstance().printLog(DEBUG, TAG, "[DoLogout] - onComplete");
        }

        /**
         * Runs on the UI thread after doInBackground. With the login flag now false, loadUserList
         * rebuilds only the four profile rows, all showing empty values, and the button is set to
         * login without re-reading DM.
         */
        @Override
        protected void onPostExecute(Long result) {
            Util.getInstance().printLog(DEBUG, TAG, "[DoLogout] - onPostExecute");

            loadUserList();
            m_btnNavRight.setText(getString(R.string.static_login));

            hideProgressDlg();
        }

        /**
         * Dismisses the progress dialog but leaves the list and the nav button label unchanged.
         */
        @Override
        protected void onCancelled() {
            Util.getInstance().printLog(DEBUG, TAG, "[DoLogout] onCancelled");
            hideProgressDlg();
            super.onCancelled();
        }
    }

    // -------------------------------------------------
    // List
    // -------------------------------------------------
    private void loadUserList() {
        // Rebuilds the rows from DM. Logged out gives four rows: name, ID, gender, birth date.
        // Logged in adds three empty placeholders and the care ID, eight rows in all. For example,
        // a logged-in user with care ID "c1" gives positions 0 to 7 with position 7 holding "c1".
        Util.getInstance().printLog(DEBUG, TAG, "[loadUserList]");

        m_userInfoList.clear();
        m_userInfoList.add(DM.getInstance().getUserName());
        m_userInfoList.add(DM.getInstance().getUserId());
        m_userInfoList.add(DM.getInstance().getUserGender());
        m_userInfoList.add(DM.getInstance().getUserBirthdate());
        if (DM.getInstance().getUserLogin() == true) {
            // The placeholders must be non-null because getView skips null rows; rows 4 to 6 take
            // their content from DM and BM, not from these strings.
            m_userInfoList.add("");
            m_userInfoList.add("");
            m_userInfoList.add("");
            m_userInfoList.add(DM.getInstance().getCareId());
        }

        m_userAdapter.notifyDataSetChanged();
    }

    /**
     * Every row has its own layout chosen by position. getView never reuses convertView for
     * positions 0 to 7 and inflates a fresh view each time, so each redraw also binds new click
     * listeners.
     */
    private class UserAdapter extends ArrayAdapter<String> {
        private static final String TAG = "UserAdapter";
        private static final boolean DEBUG = false;

        private Context m_context;
        private ArrayList<String> m_list;

        public UserAdapter(Context context, int layoutResource, ArrayList<String> objects) {
            super(context, layoutResource, objects);
            Util.getInstance().printLog(DEBUG, TAG, "[UserAdapter]");
            m_context = context;
            m_list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // v starts as convertView but every handled position replaces it; convertView is
            // returned only when the row string is null or the position is beyond 7.
            View v = convertView;
            Util.getInstance().printLog(DEBUG, TAG,
                    "[UserAdapter] getView - position : " + position);

            LayoutInflater vi = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // For positions 4 to 6 this is the empty placeholder added by loadUserList, so only
            // the null check uses it there.
            String row = m_list.get(position);
            if (row != null) {
                switch (position) {
                    /////////////////////////////////
                    // case image and user name
                    /////////////////////////////////
                    case 0: {
                        // Inflated without a parent; the ListView attaches the returned view
                        // itself.
                        v = vi.inflate(R.layout.cell_user_img_and_name, null);

                        ImageView imgUser = (ImageView) v.findViewById(R.id.img_user);
                        String imgUrl = DM.getInstance().getUserImgUrl();
                        // DM's image URL must be non-null because length is called on it; an empty
                        // URL shows the bundled no-picture image instead of starting a download.
                        if (imgUrl.length() > 0) {
                            ImageDownloader.download(imgUrl, imgUser, Globals.USER_IMG_SIZE_X, Globals.USER_IMG_SIZE_Y);
                        } else {
                            imgUser.setImageResource(R.drawable.no_picture);
                        }

                        TextView name = (TextView) v.findViewById(R.id.text_user_name);
                        name.setText(row);

                        break;
                    }

                    /////////////////////////////////
                    // case user ID
                    /////////////////////////////////
                    case 1: {
                        v = vi.inflate(R.layout.cell_user_id, null);

                        TextView textUserId = (TextView) v.findViewById(R.id.text_user_id);
                        textUserId.setText(row);
                        break;
                    }

                    /////////////////////////////////
                    // case gender
                    /////////////////////////////////
                    case 2: {
                        v = vi.inflate(R.layout.cell_user_gender, null);

                        TextView gender = (TextView) v.findViewById(R.id.text_user_gender);
                        // Only "M" in either case shows the male label; any other value, including
                        // the empty gender left after logout, shows the female label.
                        if (row.equalsIgnoreCase("M") == true) {
                            gender.setText(getString(R.string.gender_male));
                        } else {
                            gender.setText(getString(R.string.gender_female));
                        }

                        break;
                    }

                    /////////////////////////////////
                    // case birth date
                    /////////////////////////////////
                    case 3: {
                        v = vi.inflate(R.layout.cell_user_birthdate, null);

                        TextView birthdate = (TextView) v.findViewById(R.id.text_user_birthdate);
                        birthdate.setText(row);

                        break;
                    }

                    /////////////////////////////////
                    // case Facebook login
                    /////////////////////////////////
                    case 4: {
                        v = vi.inflate(R.layout.cell_user_facebook_setting, null);

                        TextView text = (TextView) v.findViewById(R.id.static_text_value);
                        Button fbLoginBtn = (Button) v.findViewById(R.id.btn_switch);
                        // The switch shows on only when all three hold: app login, DM's Facebook
                        // flag and a valid Facebook session. When on, the text gains a second line
                        // with the stored Facebook ID.
                        if ((DM.getInstance().getUserLogin() == true)
                                && (DM.getInstance().getFacebookLogin() == true)
                                && (DM.getInstance().getFacebook().isSessionValid() == true)) {
                            fbLoginBtn.setBackgroundResource(R.drawable.btn_slide_on);
                            text.setText(getString(R.string.static_login_facebook) + "\n"
                                    + DM.getInstance().getFacebookId());
                        } else {
                            fbLoginBtn.setBackgroundResource(R.drawable.btn_slide_off);
                            text.setText(getString(R.string.static_login_facebook));
                        }

                        fbLoginBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.getInstance().printLog(DEBUG, TAG,
                                        "[UserAdapter fbLoginBtn pressed");

                                // The click re-reads DM at tap time, so it acts on the current
                                // state even if this row was drawn earlier.
                                if (DM.getInstance().getUserLogin() == true) {
                                    if (DM.getInstance().getFacebookLogin() == true) {
                                        showFacebookLogoutDlg();
                                    } else {
                                        showFacebookLoginDlg();
                                    }
                                } else {
                                    Util.getInstance().showSingleBtnAlertDlg(
                                            ActUser.this,
                                            ActUser.this.getResources().getString(R.string.app_name), ActUser.this
                                                    .getResources().getString(R.string.ok),
                                            getString(R.string.msg_to_use_after_login));
                                }
                            }
                        });

                        break;
                    }

                    /////////////////////////////////
                    // case Facebook posting
                    /////////////////////////////////
                    case 5: {
                        v = vi.inflate(R.layout.cell_user_facebook_setting, null);

                        Button fbPostingBtn = (Button) v.findViewById(R.id.btn_switch);

                        if ((DM.getInstance().getUserLogin() == true)
                                && (DM.getInstance().getFacebookLogin() == true)
                                && (DM.getInstance().getFacebook().isSessionValid() == true)) {
                            // With Facebook usable, the switch mirrors DM's upload flag.
                            if (DM.getInstance().getFacebookUploadOn() == true) {
                                fbPostingBtn.setBackgroundResource(R.drawable.btn_slide_on);
                            } else {
                                fbPostingBtn.setBackgroundResource(R.drawable.btn_slide_off);
                            }
                        } else {
                            // Drawing this row while Facebook is unusable also turns DM's upload
                            // flag off, so posting cannot stay enabled after the session lapses or
                            // Facebook is unlinked.
                            DM.getInstance().setFacebookUploadOn(false);
                            fbPostingBtn.setBackgroundResource(R.drawable.btn_slide_off);
                        }

                        fbPostingBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.getInstance().printLog(DEBUG, TAG,
                                        "[UserAdapter fbPostingBtn pressed");

                                if (DM.getInstance().getUserLogin() == true) {
                                    if ((DM.getInstance().getFacebookLogin() == true)
                                            && (DM.getInstance().getFacebook()
                                                    .isSessionValid() == true)) {

                                        // Flips DM's flag and repaints only the tapped button,
                                        // with no list reload.
                                        if (DM.getInstance().getFacebookUploadOn() == true) {
                                            DM.getInstance().setFacebookUploadOn(false);
                                            v.setBackgroundResource(R.drawable.btn_slide_off);
                                        } else {
                                            DM.getInstance().setFacebookUploadOn(true);
                                            v.setBackgroundResource(R.drawable.btn_slide_on);
                                        }
                                    } else {
                                        // Without a valid Facebook link, tapping the posting
                                        // switch starts Facebook authorization instead of
                                        // toggling.
                                        showFacebookLoginDlg();
                                    }
                                } else {
                                    Util.getInstance().showSingleBtnAlertDlg(
                                            ActUser.this,
                                            ActUser.this.getResources().getString(R.string.app_name), ActUser.this
                                                    .getResources().getString(R.string.ok),
                                            getString(R.string.msg_to_use_after_login));
                                }
                            }
                        });

                        break;
                    }

                    /////////////////////////////////
                    // case device
                    /////////////////////////////////
                    case 6: {
                        v = vi.inflate(R.layout.cell_user_device, null);

                        LinearLayout layoutDeviceInfo = (LinearLayout) v
                                .findViewById(R.id.layout_device_info);
                        String deviceName = DM.getInstance().getDeviceName();
                        String deviceId = DM.getInstance().getDeviceId();
                        TextView textDeviceName = (TextView) v.findViewById(R.id.text_device_name);
                        TextView textDeviceId = (TextView) v.findViewById(R.id.text_device_id);

                        // Kept in a field so the 1020 battery message in m_btMsgHandler can update
                        // this row later without a list refresh.
                        m_textBatteryRemains = (TextView) v.findViewById(R.id.text_battery_remains);
                        // Starts from BM's last known level; for example 75 shows as "75 %".
                        m_textBatteryRemains.setText(BM.getInstance().getBatteryLevel() + " %");

                        // The info block is shown only when both name and ID are non-empty; a
                        // stored name with an empty ID still hides it.
                        if ((deviceName.length() < 1) || (deviceId.length() < 1)) {
                            layoutDeviceInfo.setVisibility(View.GONE);
                        } else {
                            layoutDeviceInfo.setVisibility(View.VISIBLE);
                            textDeviceName.setText(deviceName);
                            textDeviceId.setText(deviceId);
                        }

                        Button btnDevice = (Button) v.findViewById(R.id.btn_device);
                        btnDevice.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.getInstance().printLog(DEBUG, TAG,
                                        "[UserAdapter] btnDevice pressed");
                                showDeviceList();
                            }
                        });
                        break;
                    }

                    /////////////////////////////////
                    // case care
                    /////////////////////////////////
                    case 7: {
                        v = vi.inflate(R.layout.cell_care, null);

                        Button addBtn = (Button) v.findViewById(R.id.btn_add);

                        TextView textCare = (TextView) v.findViewById(R.id.text_care);
                        // Row 7 holds the care ID. Empty shows the no-care text with the add
                        // button; otherwise, for example "c1", it shows "[care label] c1" and
                        // hides the button.
                        if (row.length() < 1) {
                            textCare.setText(getString(R.string.no_care));
                            addBtn.setVisibility(View.VISIBLE);
                        } else {
                            textCare.setText("[" + getString(R.string.static_care) + "] " + row);
                            addBtn.setVisibility(View.GONE);
                        }

                        // The listener is attached even when the button is hidden, so it only
                        // fires once the button is visible.
                        addBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.getInstance().printLog(DEBUG, TAG,
                                        "[UserAdapter] addBtn pressed");
                                showActNewCareDlg();
                            }
                        });

                        break;
                    }

                    default:
                        break;
                }
            }

            return v;
        }

    }

    // -------------------------------------------------
    // Facebook
    // -------------------------------------------------
    private void showFacebookLoginDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showFacebookLoginDlg]");

        // Asks the Facebook object to authorize, with every permission inside one comma-separated
        // string in a one-element array. The outcome is reported to a new AuthorizeListener.
        DM.getInstance()
                .getFacebook()
                .authorize2(this,
                        new String[] {
                            "publish_stream, user_photos, user_birthday, email, offline_access"
                        }, new AuthorizeListener());
    }

    /**
     * Clears the Facebook link locally no matter what: logout failures are only logged, and the
     * token and DM fields below are reset afterwards in every case.
     */
    private void logoutFacebook() {
        Util.getInstance().printLog(DEBUG, TAG, "[logoutFacebook]");

        try {
            DM.getInstance().getFacebook().logout(this);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Util.getInstance().printLog(
                    DEBUG,
                    TAG,
                    "[logoutFacebook] MalformedURLException : "
                            + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Util.getInstance().printLog(DEBUG, TAG,
                    "[logoutFacebook] IOException : " + e.getLocalizedMessage());
        }
        // The Facebook object's in-memory token is cleared as well as DM's stored copy, so
        // isSessionValid checks in getView see the logout.
        DM.getInstance().getFacebook().setAccessToken(null);

        DM.getInstance().setFacebookAccessToken("");
        DM.getInstance().setFacebookId("");
        DM.getInstance().setFacebookLogin(false);
    }

    private void showFacebookLogoutDlg() {
        Util.getInstance().printLog(DEBUG, TAG, "[showFacebookLogoutDlg]");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        // Reuses the same confirmation message as the account logout dialog.
        alert.setMessage(getString(R.string.act_user_logout));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs on the UI thread; the reload that follows redraws rows 4 and 5 with their
                // switches off.
                logoutFacebook();
                loadUserList();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // -------------------------------------------------
    // Bluetooth Connection
    // -------------------------------------------------
    public void showDeviceList() {
        Util.getInstance().printLog(DEBUG, TAG, "[showDeviceList]");

        Intent intent = new Intent(this, ActDeviceList.class);
        // The chosen device comes back through the REQ_CODE_DEVICE_LIST case of onActivityResult.
        startActivityForResult(intent, Globals.REQ_CODE_DEVICE_LIST);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void updateBtConnectionStatusImg() {
        Util.getInstance().printLog(DEBUG, TAG, "[updateBtConnectionStatusImg]");

        // 0: disconnected, 1: connecting, 2: connected
        switch (BM.getInstance().getBtConnStatus()) {
            case 0: {
                m_imgConnectionStatus.setImageResource(R.drawable.icon_device_unconnected);
                break;
            }
            case 1: {
                m_imgConnectionStatus.setImageResource(R.drawable.icon_device_connecting);
                break;
            }
            case 2: {
                m_imgConnectionStatus.setImageResource(R.drawable.icon_device_connected);
                break;
            }
            default:
                break;
        }
    }

    // -------------------------------------------------
    // Progress Dialog
    // -------------------------------------------------
    private void showProgressDlg() {
        // Indeterminate dialog with an empty title; the key listener below keeps it up until
        // hideProgressDlg dismisses it.
        m_progressDlg = ProgressDialog.show(ActUser.this, "",
                getString(R.string.progress_dlg_msg), true);
        m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallowing back and search stops the user from closing the dialog while the
                // logout task is running.
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    private void hideProgressDlg() {
        // Requires showProgressDlg to have run first, since m_progressDlg is only assigned there.
        m_progressDlg.dismiss();
    }

    // -------------------------------------------------
    // message handler for Bluetooth
    // -------------------------------------------------
    @SuppressLint("HandlerLeak")
    private void setBtMsgHandler() {
        Util.getInstance().printLog(DEBUG, TAG, "[setBtMsgHandler]");

        // Built during onCreate on the main thread, so this Handler is bound to the main looper
        // and handleMessage may change views directly.
        m_btMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Util.getInstance().printLog(DEBUG, TAG,
                        "[setBtMsgHandler] m_btMsgHandler received msg : " + msg.what);
                // msg.what picks the report type and msg.arg1 carries a sub-status or, for 1020,
                // the battery level.
                switch (msg.what) {
                    // connection state report
                    case 1000: {
                        // Only arg1 values 1 and 2 show a toast; for any other value, such as 0,
                        // the icon is still refreshed from BM's current status.
                        switch (msg.arg1) {
                            case 1: {
                                Util.getInstance().showLongToast(ActUser.this,
                                        getString(R.string.bt_device_connecting));
                                break;
                            }
                            case 2: {
                                Util.getInstance().showLongToast(ActUser.this,
                                        getString(R.string.bt_device_connected));
                                SM.getInstance().playConnectSound(ActUser.this);
                                break;
                            }
                        }
                        // The icon is read back from BM instead of taken from arg1, so it shows
                        // BM's status when the message is handled.
                        updateBtConnectionStatusImg();
                        break;
                    }
                    // connection failure report
                    case 1010: {
                        // Failure reports only toast and, for 4, play a sound; the status icon is
                        // not redrawn in this branch.
                        switch (msg.arg1) {
                            case 3: {
                                Util.getInstance().showLongToast(ActUser.this,
                                        getString(R.string.bt_device_connect_failed));
                                break;
                            }
                            case 4: {
                                Util.getInstance().showLongToast(ActUser.this,
                                        getString(R.string.bt_device_connect_lost));
                                SM.getInstance().playDisconnectSound(ActUser.this);
                                break;
                            }
                        }
                        break;
                    }
                    // battery level report
                    case 1020: {
                        // Null until row 6 has been drawn, in which case only the warning check
                        // below runs.
                        if (m_textBatteryRemains != null) {
                            m_textBatteryRemains.setText(msg.arg1 + " %");
                        }

                        // For example, with arg1 = 10 and a threshold above 10, the row shows "10
                        // %" and the toast message ends in "10%".
                        if (msg.arg1 < Globals.BT_BATTERY_WARNING_THRESHOLD) {
                            String strBatteryWarning = getString(R.string.bt_device_need_to_charge)
                                    + msg.arg1 + "%";
                            Util.getInstance().showLongToast(ActUser.this, strBatteryWarning);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    // -------------------------------------------------
    // inner class for Facebook
    // -------------------------------------------------
    public class AuthorizeListener implements Facebook.DialogListener {

        /**
         * Cancelling changes nothing in DM, so the Facebook switches stay off.
         */
        @Override
        public void onCancel() {
            Util.getInstance().printLog(DEBUG, TAG, "[AuthorizeListener] onCancel");
        }

        /**
         * Stores the new token first, then requests the "me" profile and uses its email as the
         * Facebook ID. If the request or the parse fails, the token stays in DM but the Facebook
         * login flag is not set and the list is not reloaded.
         */
        @Override
        public void onComplete(Bundle values) {
            Util.getInstance().printLog(DEBUG, TAG, "[AuthorizeListener] onComplete");

            final String accessToken = DM.getInstance().getFacebook().getAccessToken();
            Util.getInstance().printLog(DEBUG, TAG,
                    "[AuthorizeListener] onComplete - accessToken received");

            // store information to DM
            DM.getInstance().setFacebookAccessToken(accessToken);

            String responseText;
            try {
                responseText = DM.getInstance().getFacebook().request("me");
                JSONObject object = new JSONObject(responseText);
                String userId;
                try {
                    // JSONObject.get throws when "email" is missing, and a non-string value fails
                    // the cast; either way the inner catch leaves the Facebook login flag unset.
                    userId = (String) object.get("email");
                    Util.getInstance().printLog(DEBUG, TAG, "userId : " + userId);

                    // store information to DM
                    DM.getInstance().setFacebookId(userId);
                    DM.getInstance().setFacebookLogin(true);

                    // Reloading redraws rows 4 and 5, which now pass their three-part Facebook
                    // check.
                    loadUserList();

                } catch (Exception e) {
                    Util.getInstance().printLog(DEBUG, TAG,
                            "[AuthorizeListener] onComplete - exception occured by email : "
                                    + e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Util.getInstance().printLog(DEBUG, TAG,
                        "[AuthorizeListener] onComplete - exception occured by request me : "
                                + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(DialogError e) {
            // Only logged; DM's Facebook state is left as it was.
            Util.getInstance().printLog(DEBUG, TAG,
                    "[AuthorizeListener] onError : " + e.getMessage());
        }

        @Override
        public void onFacebookError(FacebookError e) {
            // Only logged, like onError; no DM field changes.
            Util.getInstance().printLog(DEBUG, TAG,
                    "[AuthorizeListener] onFacebookError : " + e.getMessage());
        }

    }

}
