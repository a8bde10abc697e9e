/*
 * Drives ActUser's new-user and forgotten-password flows end to end under Robolectric, answering
 * each started activity by hand. In the first test, the first row of list_user starts
 * ActNewUserDlg, and ActNewUserDlg works only once ActEulaDlg returns RESULT_OK. Each press of OK
 * then shows an alert for the first field that fails, so the test fixes the fields one by one in
 * the dialog's check order. Photos come back through pick, capture and crop intents answered by
 * writePicture and crop, and the stored account is then read back through NM and DM. The second
 * test opens ActFindUserInfoDlg from the login dialog and checks the local email check and both
 * server answers.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static com.valvovan.mom_brush.rolling.advanced.AccountLoginTest.alertText;
import static com.valvovan.mom_brush.rolling.advanced.AccountLoginTest.open;
import static com.valvovan.mom_brush.rolling.advanced.AccountLoginTest.openActUser;
import static com.valvovan.mom_brush.rolling.advanced.AccountLoginTest.str;
import static com.valvovan.mom_brush.rolling.advanced.AccountLoginTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J11 register a new user and J12 find a forgotten password, from ActMain's btn_user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRegisterTest {

    /** The phone's media provider (the host's part): a scanned file keeps its file:// Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so Robolectric keeps it registered.
         */
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining provider operations do nothing: query and getType give null, insert gives
         * no Uri, and delete and update report zero rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Host.prepare();
        // Registering under MediaStore.AUTHORITY routes the app's media-store calls to
        // MediaScanner for every test in this class.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Stops any Bluetooth connection task that BM started during the test, so it cannot keep
        // running into the next test.
        BM.getInstance().stopBtConnectionTask();
    }

    /**
     * Presses the activity's OK button and requires the latest alert to carry msgId's text, which
     * shows which validation rule rejected the current input.
     */
    private static void okAlerts(Activity a, int msgId) {
        a.findViewById(R.id.btn_ok).performClick();
        assertEquals(str(msgId), alertText());
    }

    /**
     * Throws ClassCastException if id is not an EditText.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The host's gallery, camera or crop app: writes a picture of the given size at the path. */
    private static void writePicture(String path, int size) throws Exception {
        // A square ARGB_8888 bitmap of size by size pixels, filled blue so that it decodes to a
        // real image.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // try-with-resources closes the stream, so the file is complete before the app reads it.
        // PNG is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Answers the crop request: crops the picture it is given into its EXTRA_OUTPUT file. */
    private static void crop(Activity dlg) throws Exception {
        // Taking the request removes it from the queue, so a later call sees only requests started
        // after this one.
        IntentForResult req = shadowOf(dlg).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", req.intent.getAction());
        // The crop input must be a decodable picture, which proves the album or camera file was
        // passed on.
        assertTrue(BitmapFactory.decodeFile(req.intent.getData().getPath()) != null);
        Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The cropped result is always 256 px wide, so later checks can tell it apart from the 600
        // px album picture and the 480 px camera shot.
        writePicture(out.getPath(), 256);
        // The result data is null, so the dialog must load the crop from its own EXTRA_OUTPUT
        // file.
        shadowOf(dlg).receiveResult(req.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void registerAfterEulaChecksEachFieldStoresUserAndPhotoThenOpensLogin() throws Exception {
        Activity user = openActUser();
        shadowOf((ListView) user.findViewById(R.id.list_user)).performItemClick(0);
        // peek leaves the request queued and keeps its intent for the reply at the end of the
        // test.
        IntentForResult newUserReq = shadowOf(user).peekNextStartedActivityForResult();
        Activity dlg = open(user, ActNewUserDlg.class);

        Activity eula = open(dlg, ActEulaDlg.class);
        // OK with neither EULA box agreed is refused with agree_eula, and it is still refused
        // after only the first box is agreed.
        okAlerts(eula, R.string.agree_eula);
        eula.findViewById(R.id.btn_eula_1_agree).performClick();
        okAlerts(eula, R.string.agree_eula);
        eula.findViewById(R.id.btn_eula_2_agree).performClick();
        eula.findViewById(R.id.btn_ok).performClick();
        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        // Feeding back RESULT_OK lets the dialog stay open for the form instead of closing.
        shadowOf(dlg).receiveResult(eula.getIntent(), Activity.RESULT_OK, null);
        assertFalse(dlg.isFinishing());

        // All fields are empty, so the email check fires first.
        okAlerts(dlg, R.string.invalid_email);
        set(dlg, R.id.text_user_id, "j11.new@example.com");
        set(dlg, R.id.text_user_pwd, "pas");
        // The three-character password "pas" is rejected. "pass12" passes, but the confirmation
        // "pass13" does not match.
        okAlerts(dlg, R.string.input_password);
        set(dlg, R.id.text_user_pwd, "pass12");
        set(dlg, R.id.text_user_pwd_confirm, "pass13");
        okAlerts(dlg, R.string.act_new_user_check_password);
        set(dlg, R.id.text_user_pwd_confirm, "pass12");
        set(dlg, R.id.text_user_name, "P");
        // A one-character name fails the two-character rule. "Park" passes and exposes the missing
        // birthdate.
        okAlerts(dlg, R.string.act_new_user_msg_name_is_two_char);
        set(dlg, R.id.text_user_name, "Park");
        okAlerts(dlg, R.string.act_new_user_msg_birthdate_empty);

        dlg.findViewById(R.id.btn_pick_birthdate).performClick();
        android.app.Dialog slider = ShadowDialog.getLatestDialog();
        ((DatePicker) slider.findViewById(android.R.id.custom)).updateDate(2012, 4, 17);
        slider.findViewById(android.R.id.button1).performClick();
        // DatePicker months are zero-based, so updateDate(2012, 4, 17) shows as "2012.05.17".
        assertEquals("2012.05.17", ((TextView) dlg.findViewById(R.id.text_user_birthdate)).getText().toString());
        okAlerts(dlg, R.string.act_new_user_msg_gender_empty);
        dlg.findViewById(R.id.btn_pick_gender).performClick();
        // The female item shows gender_female here, and the same choice is stored as "F", checked
        // at the end of the test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActNewUserDlg.PICK_GENDER_FEMALE);
        assertEquals(str(R.string.gender_female), ((TextView) dlg.findViewById(R.id.text_user_gender)).getText().toString());

        // a photo from the album, then one from the camera; each is cropped
        String album = Globals.USER_IMG_FILE_PATH + "/album.png";
        writePicture(album, 600);
        dlg.findViewById(R.id.btn_pick_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActNewUserDlg.PICK_IMG_FROM_PHOTO_ALBUM);
        IntentForResult pick = shadowOf(dlg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery reply carries the album file's Uri as its data. crop then checks that this
        // picture reached the crop request.
        shadowOf(dlg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(album))));
        crop(dlg);
        // The cropped picture becomes the button's background as a BitmapDrawable.
        assertTrue(dlg.findViewById(R.id.btn_pick_img).getBackground() instanceof BitmapDrawable);

        dlg.findViewById(R.id.btn_pick_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ActNewUserDlg.PICK_IMG_FROM_CAMERA);
        IntentForResult camera = shadowOf(dlg).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes its 480 px shot to the path the dialog chose in EXTRA_OUTPUT and
        // replies with no data.
        writePicture(shot.getPath(), 480);
        shadowOf(dlg).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(dlg);
        Bitmap photo = ((BitmapDrawable) dlg.findViewById(R.id.btn_pick_img).getBackground()).getBitmap();
        // A width of 256 shows that the background is the crop, not the 480 px camera shot.
        assertEquals(256, photo.getWidth());

        dlg.findViewById(R.id.btn_ok).performClick();
        // Saving finishes asynchronously, so waitUntil polls rather than asserting at once.
        waitUntil(dlg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        // Forwarding the dialog's result lets ActUser go on to the login dialog, which open then
        // requires.
        shadowOf(user).receiveResult(newUserReq.intent, Activity.RESULT_OK, null);
        open(user, ActUserLoginDlg.class);

        assertEquals(0, NM.getInstance().loginUser("j11.new@example.com", "pass12"));
        assertEquals("Park", DM.getInstance().getUserName());
        assertEquals("F", DM.getInstance().getUserGender());
        assertEquals("2012.05.17", DM.getInstance().getUserBirthdate());
        assertTrue(DM.getInstance().getUserImgUrl().startsWith("http://"));
    }

    @Test
    public void findPasswordChecksEmailAndAsksTheServer() throws Exception {
        // The account is created directly through NM with no photo, and 0 is the success code.
        assertEquals(0, NM.getInstance().joinUser("j12.known@example.com", "pass12", "Han", "M", "2010.10.10", null));
        Activity user = openActUser();
        user.findViewById(R.id.nav_btn_right).performClick();
        Activity login = open(user, ActUserLoginDlg.class);
        login.findViewById(R.id.btn_find_user_pwd).performClick();
        Activity find = open(login, ActFindUserInfoDlg.class);

        set(find, R.id.edit_user_info, "j12.known");
        // An address without a domain is rejected before any request is made.
        okAlerts(find, R.string.invalid_email);
        set(find, R.id.edit_user_info, "j12.nobody@example.com");
        find.findViewById(R.id.btn_ok).performClick();
        // An unknown but well-formed address goes to the server. The alert arrives asynchronously
        // and the dialog stays open.
        waitUntil(() -> str(R.string.user_not_exist).equals(alertText()));
        assertFalse(find.isFinishing());

        set(find, R.id.edit_user_info, "j12.known@example.com");
        find.findViewById(R.id.btn_ok).performClick();
        // A known address makes the dialog finish with RESULT_OK.
        waitUntil(find::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
    }
}
