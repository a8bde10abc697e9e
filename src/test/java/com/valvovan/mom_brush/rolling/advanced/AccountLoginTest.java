/*
 * Drives the account screens under Robolectric: ActMain opens ActUser, whose right nav button
 * opens ActUserLoginDlg or asks to log out, while NM calls from the screens and from the tests
 * reach the same server. The login test checks that input errors are caught at once, that a wrong
 * password is refused by the server, and that a good login fills DM, registers a push id through
 * GCMIntentService and grows the list from 4 to 8 rows. The logout test checks the confirm dialog,
 * the cleared DM, the push unregistration, and that the caregiver id comes back with its own
 * account.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** J9 log in and J10 log out (with J13's caregiver following the account), from ActMain's btn_user through ActUser, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class AccountLoginTest {
    private final NM nm = NM.getInstance();

    @Before
    public void setUp() {
        Host.prepare();
    }

    @After
    public void tearDown() {
        // Stops any BM connection thread a screen may have started, so it cannot post into the
        // next test.
        BM.getInstance().stopBtConnectionTask();
    }

    /**
     * Fails the test when Host.await gives up before the condition holds; it is used wherever an
     * answer comes back on another thread.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        assertTrue(Host.await(done));
    }

    /**
     * Reads only the latest dialog, so each check must follow the action that showed it.
     */
    static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** ActMain's btn_user opens ActUser. */
    static Activity openActUser() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.btn_user).performClick();
        // ActUser is built from the very intent ActMain started for result, so it gets the same
        // extras.
        return Robolectric.buildActivity(ActUser.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    static <T extends Activity> T open(Activity parent, Class<T> cls) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static int rows(Activity user) {
        return ((ListView) user.findViewById(R.id.list_user)).getAdapter().getCount();
    }

    /** The server's answers to register_user_push that NM got with code 0 (the server stored the key). */
    private static long pushStored() {
        // Counts log lines, so it depends on NM logging each server answer under the tag "NM" with
        // this exact text.
        return ShadowLog.getLogsForTag("NM").stream()
                .filter(l -> l.msg.contains("{\"method\":\"register_user_push\",\"code\":\"0\"")).count();
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void loginChecksInputThenFillsDmRegistersPushAndShowsAllRows() throws Exception {
        assertEquals(0, nm.joinUser("j9.login@example.com", "pass12", "Lee", "M", "2012.03.04", null));
        Activity user = openActUser();
        // The list has four rows while logged out and eight once logged in.
        assertEquals(4, rows(user));
        user.findViewById(R.id.nav_btn_right).performClick();
        // Peeking keeps the request queued for open() below, and its intent later carries the
        // result back to ActUser.
        IntentForResult loginReq = shadowOf(user).peekNextStartedActivityForResult();
        Activity login = open(user, ActUserLoginDlg.class);

        set(login, R.id.edit_user_id, "j9.login");
        login.findViewById(R.id.btn_ok).performClick();
        // The e-mail check runs before the password check and answers at once, with no wait.
        assertEquals(str(R.string.invalid_email), alertText());
        set(login, R.id.edit_user_id, "j9.login@example.com");
        set(login, R.id.edit_user_pwd, "pas");
        login.findViewById(R.id.btn_ok).performClick();
        assertEquals(str(R.string.input_password), alertText());

        set(login, R.id.edit_user_pwd, "wrong1");
        login.findViewById(R.id.btn_ok).performClick();
        // A wrong password goes to the server, so its alert appears only after the answer, hence
        // the wait.
        waitUntil(() -> str(R.string.password_not_matched).equals(alertText()));
        // The dialog stays open and DM stays logged out after the failed try.
        assertTrue(!login.isFinishing() && !DM.getInstance().getUserLogin());

        set(login, R.id.edit_user_pwd, "pass12");
        login.findViewById(R.id.btn_ok).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(DM.getInstance().getUserLogin());
        assertEquals("Lee", DM.getInstance().getUserName());
        assertEquals("2012.03.04", DM.getInstance().getUserBirthdate());

        // the push service answers the registration through the app's GCMIntentService
        Intent reg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), reg.getComponent().getClassName());
        // Runs the service's handler on this thread, so the id is stored before the checks below.
        Robolectric.buildService(GCMIntentService.class, reg).create().get().onHandleIntent(reg);
        String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        assertTrue(regId.startsWith(GCMIntentService.PROJECT_ID + ":"));
        assertEquals(regId, DM.getInstance().getGcmId());
        // Exactly one stored-key answer means the new id reached the server once.
        waitUntil(() -> pushStored() == 1);

        // Delivering the result and idling the main looper lets ActUser rebuild its list before
        // the rows are counted.
        shadowOf(user).receiveResult(loginReq.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, rows(user));
        assertEquals(str(R.string.static_logout), ((Button) user.findViewById(R.id.nav_btn_right)).getText().toString());
    }

    @Test
    public void logoutAfterConfirmTurnsPushOffClearsDmAndShowsFourRowsAndCaregiverFollowsAccount() throws Exception {
        // The account, login state and caregiver are set up through NM and DM directly, without
        // the screens.
        assertEquals(0, nm.joinUser("j10.logout@example.com", "pass12", "Cho", "F", "2011.01.02", null));
        assertEquals(0, nm.loginUser("j10.logout@example.com", "pass12"));
        DM.getInstance().setUserLogin(true);
        assertEquals(0, nm.requestCareRegister(DM.getInstance().getUserId(), "care1001", "Seoul 1234",
                Globals.getInstance().getAppGrade(), Globals.getInstance().getAppType()));
        DM.getInstance().setCareId("care1001");
        Activity user = openActUser();
        assertEquals(8, rows(user));

        user.findViewById(R.id.nav_btn_right).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.act_user_logout), alertText());
        // Cancelling the confirmation leaves the user logged in.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(DM.getInstance().getUserLogin());

        user.findViewById(R.id.nav_btn_right).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(user) == 4);
        // The count is still one, so logging out adds no further stored-key answer.
        assertEquals(1, pushStored());
        assertTrue(!DM.getInstance().getUserLogin());
        assertEquals("", DM.getInstance().getUserId());
        assertEquals("", DM.getInstance().getUserName());
        assertEquals(str(R.string.static_login), ((Button) user.findViewById(R.id.nav_btn_right)).getText().toString());
        Intent unreg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The next started service carries the push unregistration.
        assertTrue(unreg.hasExtra("unregistered"));
        assertEquals("", DM.getInstance().getCareId());

        // the caregiver follows the account: another user has none, the first one gets his back
        assertEquals(0, nm.joinUser("j10.other@example.com", "pass34", "Tae", "M", "2010.05.06", null));
        logIn(user, "j10.other@example.com", "pass34");
        // Another account sees no caregiver and gets the add button.
        assertEquals(str(R.string.no_care), careText(user));
        assertEquals(View.VISIBLE, careRow(user).findViewById(R.id.btn_add).getVisibility());
        user.findViewById(R.id.nav_btn_right).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(user) == 4);
        logIn(user, "j10.logout@example.com", "pass12");
        // The first account gets its caregiver back after logging in again.
        assertEquals("[" + str(R.string.static_care) + "] care1001", careText(user));
    }

    /**
     * Follows the same login path as the first test and ends with the list at eight rows.
     */
    private static void logIn(Activity user, String id, String pwd) throws Exception {
        user.findViewById(R.id.nav_btn_right).performClick();
        IntentForResult req = shadowOf(user).peekNextStartedActivityForResult();
        Activity login = open(user, ActUserLoginDlg.class);
        set(login, R.id.edit_user_id, id);
        set(login, R.id.edit_user_pwd, pwd);
        login.findViewById(R.id.btn_ok).performClick();
        waitUntil(login::isFinishing);
        shadowOf(user).receiveResult(req.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, rows(user));
    }

    private static View careRow(Activity user) {
        ListView list = (ListView) user.findViewById(R.id.list_user);
        // Builds row 7 afresh with no view to recycle; in the logged-in list it is the caregiver
        // row.
        return list.getAdapter().getView(7, null, list);
    }

    private static String careText(Activity user) {
        return ((TextView) careRow(user).findViewById(R.id.text_care)).getText().toString();
    }
}
