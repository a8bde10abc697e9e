/*
 * Runs a sign-up form as an activity. On creation it first launches the EULA activity, and it
 * closes with RESULT_CANCELED if that activity is cancelled. The user enters an email, a password
 * twice, a name, a birth date from a date slider dialog and a gender from a list, and can add an
 * optional photo. The photo comes from the album or the camera, goes through the system crop
 * activity, and is decoded into a bitmap that is shown on the image button. Pressing OK runs the
 * field checks in turn; if all pass, a background task sends the data to NM.joinUser behind a
 * progress dialog, finishing with RESULT_OK on success and showing NM's last error text otherwise.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.widget.DateSlider.AlternativeDateSlider;
import com.valvovan.mom_brush.rolling.advanced.widget.DateSlider.DateSlider;

import java.io.File;
import java.util.Calendar;

public class ActNewUserDlg extends Activity
{
    private static final String TAG = "ActNewUserDlg";
    private static final boolean DEBUG = true;

    private ProgressDialog m_progressDlg;
    private TextView m_textBirthdate;
    private TextView m_textGender;
    private Button m_btnGender;
    private Button m_btnOk;
    private Button m_btnCancel;
    private Button m_btnSelectImg;
    private Button m_btnSelectBirthdate;
    /**
     * Built in setDateSliderListener during onCreate, before any click can create the date dialog
     * that receives it.
     */
    private DateSlider.OnDateSetListener m_dateSetListener;

    /**
     * Source image handed to the crop activity: the camera's output file Uri for camera picks, or
     * the Uri returned by the picker for album picks.
     */
    private Uri m_imgCaptureUri;
    /**
     * File the crop activity writes into; setCropedImg decodes it and then deletes it.
     */
    private Uri m_imgCropUri;

    /**
     * Stays GENDER_NONE until the gender picker sets it, and checkGender blocks the join while it
     * is still GENDER_NONE.
     */
    private int m_selectedGender = GENDER_NONE;
    /**
     * Optional photo passed to joinUser; it stays null if no crop has been decoded.
     */
    private Bitmap m_selectedImgBitmap;

    private EditText m_editId;
    private EditText m_editPwd;
    private EditText m_editPwdConfirm;
    private EditText m_editName;

    public static final int DLG_TYPE_NEW = 0;
    public static final int DLG_TYPE_EDIT = 1;


    public static final String TAG_DLG_TYPE = "dlg_type";
    public static final String TAG_DLG_USER_IDX = "dlg_user_idx";
    public static final String TAG_DLG_USER_NAME = "dlg_user_name";

    public static final String TAG_DLG_IMG_PATH = "dlg_img_path";
    public static final String TAG_DLG_BIRTHDATE = "dlg_birthdate";
    public static final String TAG_DLG_GENDER = "dlg_gender";

    public static final int PICK_IMG_FROM_PHOTO_ALBUM = 0;
    public static final int PICK_IMG_FROM_CAMERA = 1;
    public static final int PICK_IMG_CANCEL = 2;


    /**
     * List positions in showGenderPicker, matching the order of its item array (male first, then
     * female).
     */
    public static final int PICK_GENDER_MALE = 0;
    public static final int PICK_GENDER_FEMALE = 1;
    public static final int PICK_GENDER_CANCEL = 2;

    /**
     * Internal gender state; doInBackground turns GENDER_FEMALE into "F" and any other value into
     * "M".
     */
    public static final int GENDER_NONE = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;


    /**
     * Request codes are distinct, so onActivityResult can tell the album, camera, crop and EULA
     * results apart.
     */
    public static final int REQUEST_CODE_PICK_FROM_PHOTO_ALBUM = 9100;
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 9095;
    public static final int REQUEST_CODE_CROP_FROM_PICKED_IMG = 9105;


    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    public static final int ALTERNATIVEDATESELECTOR_ID = 1090;

    private static final int REQ_CODE_EULA = 1770;

    /*
     *****************************************************************************************************************
     * App lifecycle
     *****************************************************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

        // Resets the gender so the form always starts with no gender chosen.
        m_selectedGender = GENDER_NONE;

        // The order matters: initView finds the views that the listener and filter setup then
        // uses.
        initView();
        setBtnClickListener();
        setDateSliderListener();
        setEditTextConstraints();

        // The EULA activity opens over the form, and its result comes back through
        // onActivityResult with REQ_CODE_EULA.
        showEulaDlg();
    }


    @Override
    protected void onPause()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[onPause]");

        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");

        super.onDestroy();
    }


    @Override
    protected void onResume()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[onResume]");

        super.onResume();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

        switch (keyCode) {
            // Back closes the form as a cancelled sign-up, and the key is reported as handled by
            // returning true.
            case KeyEvent.KEYCODE_BACK:
                actFinish(RESULT_CANCELED);
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

        // Switches on the result first, so a cancelled pick or crop does nothing, and only a
        // cancelled EULA closes the form.
        switch (resultCode)
        {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_PICK_FROM_CAMERA:
                    case REQUEST_CODE_PICK_FROM_PHOTO_ALBUM:
                        // The album picker returns the chosen image as the result data; the camera
                        // wrote to the Uri already stored in showCameraActivity, so its data is
                        // not read.
                        if (requestCode == REQUEST_CODE_PICK_FROM_PHOTO_ALBUM) {
                            m_imgCaptureUri = data.getData();
                        }
                        showImgCropActivity();
                        break;
                    // The crop result is read from m_imgCropUri, and the early return only skips
                    // the shared super call at the end, which it makes itself.
                    case REQUEST_CODE_CROP_FROM_PICKED_IMG:
                        setCropedImg();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    default:
                        break;
                }
                break;
            case RESULT_CANCELED:
                switch (requestCode)
                {
                    case REQ_CODE_EULA:
                        actFinish(RESULT_CANCELED);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[onCreateDialog] id : " + id);

        Dialog d;

        switch (id) {
            // With showDialog the activity creates this dialog once and reuses it, so the slider
            // starts at the current date of the first time it opened.
            case ALTERNATIVEDATESELECTOR_ID:
                Calendar cal = Calendar.getInstance();
                d = new AlternativeDateSlider(this, m_dateSetListener, cal);
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }



    /*
     *****************************************************************************************************************
     * Custom functions
     *****************************************************************************************************************
     */
    private void actFinish(int result)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + result);

        // Sets the result before finish so the calling activity receives it.
        setResult(result);
        finish();
    }


    private void initView()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[initView]");

        // Must be called before setContentView, which comes later; Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Portrait lock and keep-screen-on apply only while this form is in front.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_new_user_dlg);

        m_editId = (EditText) findViewById(R.id.text_user_id);
        m_editPwd = (EditText) findViewById(R.id.text_user_pwd);
        m_editPwdConfirm = (EditText) findViewById(R.id.text_user_pwd_confirm);
        m_editName = (EditText) findViewById(R.id.text_user_name);

        m_textBirthdate = (TextView) findViewById(R.id.text_user_birthdate);
        m_textGender = (TextView) findViewById(R.id.text_user_gender);

        m_btnSelectImg = (Button) findViewById(R.id.btn_pick_img);
        m_btnSelectBirthdate = (Button) findViewById(R.id.btn_pick_birthdate);
        m_btnGender = (Button) findViewById(R.id.btn_pick_gender);
        m_btnOk = (Button) findViewById(R.id.btn_ok);
        m_btnCancel = (Button) findViewById(R.id.btn_cancel);

        // Both picker buttons get the same "select" caption; the chosen value is shown in the
        // separate text views.
        m_btnSelectBirthdate.setText(getString(R.string.act_new_user_select));
        m_btnGender.setText(getString(R.string.act_new_user_select));

        m_btnOk.setText(getString(R.string.ok));
        m_btnCancel.setText(getString(R.string.cancel));


    }


    private void setBtnClickListener()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

        m_btnSelectImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnSelectImg pressed");
                showImageSourceListDlg();
            }
        });

        m_btnSelectBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnSelectBirthdate pressed");

                showDialog(ALTERNATIVEDATESELECTOR_ID);
            }
        });
        m_btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnGender pressed");

                showGenderPicker();
            }
        });
        m_btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks stop at the first failure, so only the first invalid field shows an
                // alert, and the join task starts only after all five have passed.
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnOk pressed");

                // 알맞은 입력 폼 확인
                if(checkUserId() == false) return;
                if(checkUserPwd() == false) return;
                if(checkName() == false) return;
                if(checkBirthDate() == false) return;
                if(checkGender() == false) return;

                (new DoJoinTask()).execute();
            }
        });
        m_btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnCancel pressed");
                actFinish(RESULT_CANCELED);
            }
        });
    }


    private void showEulaDlg()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showEulaDlg]");

        // Opened on every creation of this activity, so the agreement is shown before any sign-up.
        Intent i = new Intent(this, ActEulaDlg.class);
        startActivityForResult(i, REQ_CODE_EULA);
        // Replaces the default transition for the EULA launch with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    private void showImageSourceListDlg()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showImageSourceListDlg]");

        // Item positions 0, 1 and 2 match PICK_IMG_FROM_PHOTO_ALBUM, PICK_IMG_FROM_CAMERA and
        // PICK_IMG_CANCEL; the cancel item falls to the default case and only dismisses.
        String strItems[] = {getString(R.string.act_new_user_img_source_album), getString(R.string.act_new_user_img_source_camera), getString(R.string.act_new_user_img_source_cancel) };

        new AlertDialog.Builder(this)
                .setTitle("")
                .setSingleChoiceItems(strItems, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case PICK_IMG_FROM_PHOTO_ALBUM: {
                                showPhotoAlbumActivity();
                                break;
                            }
                            case PICK_IMG_FROM_CAMERA: {
                                showCameraActivity();
                                break;
                            }
                            default:
                                break;
                        }

                        // Dismissed after any choice, because a single-choice list does not close
                        // itself on selection.
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void showGenderPicker()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showGenderPicker]");

        String strItems[] = {getString(R.string.gender_male), getString(R.string.gender_female)};

        new AlertDialog.Builder(this)
                .setTitle("")
                .setSingleChoiceItems(strItems, -1,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case PICK_GENDER_MALE: {
                                // Stores the internal code and also fills the text view shown in
                                // the form, since checkGender reads only the code.
                                m_selectedGender = GENDER_MALE;
                                m_textGender.setText(getString(R.string.gender_male));
                                break;
                            }
                            case PICK_GENDER_FEMALE: {
                                m_selectedGender = GENDER_FEMALE;
                                m_textGender.setText(getString(R.string.gender_female));
                                break;
                            }
                            default: {
                                break;
                            }

                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void showPhotoAlbumActivity()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showPhotoAlbumActivity]");

        // The pick result arrives in onActivityResult under REQUEST_CODE_PICK_FROM_PHOTO_ALBUM.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_FROM_PHOTO_ALBUM);
    }


    private void showCameraActivity()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showCameraActivity]");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name uses the current time in milliseconds, so each capture gets a new tmp_ file in
        // Globals.USER_IMG_FILE_PATH.
        String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".png";//사진 이름
        m_imgCaptureUri = Uri.fromFile(new File(Globals.USER_IMG_FILE_PATH, url));
        // With EXTRA_OUTPUT set, the camera writes to this file, and the same Uri is used later as
        // the crop source.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imgCaptureUri);
        startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
    }


    private void showImgCropActivity()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[showImgCropActivity]");

        try
        {
            Intent intent = new Intent("com.android.camera.action.CROP");

            // Crops whatever m_imgCaptureUri holds, so the album or camera step must have set it
            // before this runs.
            intent.setDataAndType(m_imgCaptureUri, "image/*");
            intent.putExtra("scale", true);
            // Equal aspect values (256:256) ask for a square crop, scaled to the USER_IMG_SIZE_X
            // by USER_IMG_SIZE_Y output.
            intent.putExtra("aspectX", 256);
            intent.putExtra("aspectY", 256);
            intent.putExtra("outputX", Globals.USER_IMG_SIZE_X);
            intent.putExtra("outputY", Globals.USER_IMG_SIZE_Y);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imgCaptureUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

            // 크롭된 이미지를 담을 파일을 저장할 Uri를 만든다.
            m_imgCropUri = Uri.fromFile(new File(Globals.USER_IMG_FILE_PATH + "/" + ("tmp_" + System.currentTimeMillis() + ".png")));
            // Intent extras keep one value per key, so this second EXTRA_OUTPUT replaces the
            // earlier one, and the crop is written to m_imgCropUri rather than over the source.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imgCropUri);

            startActivityForResult(intent, REQUEST_CODE_CROP_FROM_PICKED_IMG);
        }
        catch (ActivityNotFoundException e)
        {
            // If no activity handles the crop action, the failure is only logged, and no image is
            // set.
            Util.getInstance().printLog(DEBUG, TAG, "[showImgCropActivity] ActivityNotFoundException : " + e.getMessage());
        }
    }


    private void setCropedImg()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[setCropedImg]");

        try
        {
            if(m_selectedImgBitmap != null) m_selectedImgBitmap = null;

            // Decodes the cropped file to the user image size; a null result means the image could
            // not be used.
            m_selectedImgBitmap = Util.getInstance().safeDecodeBitmapFromAssetFile(getApplicationContext().getContentResolver(), m_imgCropUri, Globals.USER_IMG_SIZE_X, Globals.USER_IMG_SIZE_Y);

            if (m_selectedImgBitmap == null)
            {
                Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.act_new_user_msg_cannot_set_picked_img));
                // Returns before deleting the file, and any earlier image on the button stays.
                return;
            }

            // Uses the photo as the button's background, so the button itself shows the chosen
            // picture.
            m_btnSelectImg.setBackgroundDrawable(new BitmapDrawable(m_selectedImgBitmap));

            // Only the cropped temp file is deleted here; the bitmap in memory is what gets sent
            // at join time.
            Util.getInstance().deleteFile(m_imgCropUri.getPath());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }


    private boolean checkUserId()
    {
        boolean ret = true;
        Util.getInstance().printLog(DEBUG, TAG, "[checkUserId]");

        String email = m_editId.getText().toString();

        // Util.checkEmail decides what counts as a valid id, so the id field must hold an email
        // address.
        if (Util.getInstance().checkEmail(email) == false)
        {
            Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.invalid_email));
            ret = false;
        }

        return ret;
    }


    private boolean checkUserPwd()
    {
        // Starts as false and becomes true only when the password is long enough and matches the
        // confirmation.
        boolean ret = false;
        Util.getInstance().printLog(DEBUG, TAG, "[checkUserId]");

        String pwd = m_editPwd.getText().toString();
        String pwdConfirm  = m_editPwdConfirm.getText().toString();

        // The length is checked first, so a password that is too short reports that problem even
        // when the two fields also differ.
        if (pwd.length() < Globals.MIN_USER_PWD_LENGTH)
        {
            Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.input_password));
        }
        else
        {
            if (pwd.equals(pwdConfirm) == false)
                Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.act_new_user_check_password));
            else
                ret = true;
        }

        return ret;
    }


    private boolean checkName()
    {
        boolean ret = true;
        Util.getInstance().printLog(DEBUG, TAG, "[checkName]");

        String strName = m_editName.getText().toString();

        // Names shorter than Globals.MIN_USER_NAME_LENGTH are rejected; the length cap comes from
        // the filter in setEditTextConstraints.
        if (strName.length() < Globals.MIN_USER_NAME_LENGTH)
        {
            Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.act_new_user_msg_name_is_two_char));
            ret = false;
        }

        return ret;
    }


    private boolean checkBirthDate()
    {
        boolean ret = true;
        Util.getInstance().printLog(DEBUG, TAG, "[checkBirthDate]");

        String strBirthDate = m_textBirthdate.getText().toString();

        // The birth date text is filled only by the slider listener, so empty text means no date
        // has been picked yet.
        if (strBirthDate.length() < 1)
        {
            Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.act_new_user_msg_birthdate_empty));
            ret = false;
        }

        return ret;
    }


    private boolean checkGender()
    {
        boolean ret = true;
        Util.getInstance().printLog(DEBUG, TAG, "[checkGender]");

        if (m_selectedGender == GENDER_NONE)
        {
            Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, "", getString(R.string.ok), getString(R.string.act_new_user_msg_gender_empty));
            ret = false;
        }

        return ret;
    }


    private void setDateSliderListener()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[setDateSliderListener]");

        m_dateSetListener = new DateSlider.OnDateSetListener()
        {
            public void onDateSet(DateSlider view, Calendar selectedDate)
            {
                Util.getInstance().printLog(DEBUG, TAG, "[setDateSliderListener] onDateSet");

                // Util formats the date, and doInBackground later sends this same text to
                // joinUser.
                m_textBirthdate.setText(Util.getInstance().getDateStringFromCalendar(selectedDate));
            }
        };
    }


    private void setEditTextConstraints()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[setEditTextConstraints]");

        // Each LengthFilter cuts input at its maximum while typing, so the checks on OK only need
        // to test minimum lengths and format.
        InputFilter[] idFilterArray = new InputFilter[1];
        idFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_ID_LENGTH);
        m_editId.setFilters(idFilterArray);

        InputFilter[] pwdFilterArray = new InputFilter[1];
        pwdFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_PWD_LENGTH);
        m_editPwd.setFilters(pwdFilterArray);
        // Both password fields share one filter array, so they always have the same maximum
        // length.
        m_editPwdConfirm.setFilters(pwdFilterArray);

        InputFilter[] nameFilterArray = new InputFilter[1];
        nameFilterArray[0] = new InputFilter.LengthFilter(Globals.MAX_USER_NAME_LENGTH);
        m_editName.setFilters(nameFilterArray);

    }


    private void showProgressDlg()
    {
        // Indeterminate spinner shown for the whole join request; hideProgressDlg dismisses it.
        m_progressDlg = ProgressDialog.show(ActNewUserDlg.this, "", getResources().getString(R.string.progress_dlg_msg), true);

        m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Search and back are consumed, so the user cannot close the dialog while the join
                // request is still running.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    private void hideProgressDlg()
    {
        // Relies on showProgressDlg having run first, which onPreExecute ensures before the task
        // starts.
        m_progressDlg.dismiss();
    }

    /*
     *****************************************************************************************************************
     * Nested classes
     *****************************************************************************************************************
     */
    private class DoJoinTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is up before the network
            // call begins.
            showProgressDlg();

            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... strData)
        {
            // Sends the id, password, name, gender code, birth date text and optional bitmap; the
            // int status from joinUser is widened to Long for the AsyncTask result type.
            int ret = NM.getInstance().joinUser(m_editId.getText().toString(), m_editPwd.getText().toString(), m_editName.getText().toString(),
                    (m_selectedGender == ActNewUserDlg.GENDER_FEMALE ? "F" : "M"), m_textBirthdate.getText().toString(), m_selectedImgBitmap);
            return (long) ret;
        }



        protected void onProgressUpdate(Integer... progress)
        {

        }


        protected void onPostExecute(Long result)
        {
            hideProgressDlg();

            // Any result other than NM.ERR_SUCCESS keeps the form open and shows NM's last error
            // text, so the user can correct a field and press OK again.
            if (result != NM.ERR_SUCCESS)
            {
                Util.getInstance().showSingleBtnAlertDlg(ActNewUserDlg.this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.ok), NM.getInstance().getLastErrorString(ActNewUserDlg.this));
            }
            else
            {
                // On success, the calling activity receives RESULT_OK.
                actFinish(RESULT_OK);
            }
        }

        protected void onCancelled()
        {
            // A cancelled task skips onPostExecute, so the spinner must be dismissed here as well.
            hideProgressDlg();
            super.onCancelled();
        }
    }
}
