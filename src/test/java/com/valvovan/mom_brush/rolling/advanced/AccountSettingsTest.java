/*
 * Checks ActUser's settings rows for a signed-in user: row 7 holds the caregiver, row 6 the
 * toothbrush, rows 4 and 5 the Facebook link and posting switches, and rows 0 to 3 the profile.
 * openUser joins and logs in through NM, then reaches ActUser the way ActMain's btn_user does, and
 * row builds a fresh row view each time so it always shows current state. Each child dialog is
 * built from the intent ActUser started, and its result is handed back with receiveResult, as the
 * platform would do.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.Facebook;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** ActUser's settings rows (J13-J16), opened from ActMain's btn_user while signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class AccountSettingsTest {
	/**
	 * Both fields are set only by openUser, so every test must call it before row.
	 */
	private ActUser m_user;
	private ListView m_list;

	@Before
	public void setUp() {
		Host.prepare();
		// Creates the image cache directory before any activity needs it.
		Util.getInstance().makeImageCacheDir();
	}

	@After
	public void tearDown() {
		BM.getInstance().stopBtConnectionTask();
	}

	/**
	 * Turns a false result from Host.await, meaning the condition never held, into a test failure.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue(Host.await(done));
	}

	/** Joins and signs in as the login dialog does, then opens ActUser from the main menu. */
	private void openUser(String uid, Bitmap photo) {
		// Every test user has password "secret1" and the profile Lee, M, 2011.03.04. photo may be
		// null.
		assertEquals(0, NM.getInstance().joinUser(uid, "secret1", "Lee", "M", "2011.03.04", photo));
		assertEquals(0, NM.getInstance().loginUser(uid, "secret1"));
		// Sets the login flag directly, as the login dialog would, so ActMain and ActUser treat
		// the user as signed in.
		DM.getInstance().setUserLogin(true);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.btn_user).performClick();
		// The ActUser under test is built from the intent ActMain actually started, so it gets the
		// same extras.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		m_user = Robolectric.buildActivity(ActUser.class, intent).setup().get();
		m_list = (ListView) m_user.findViewById(R.id.list_user);
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row from current data. A view fetched
		// earlier keeps its old values, which is why tests call row again after each change.
		return m_list.getAdapter().getView(position, null, m_list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable d) {
		// Robolectric records the resource a drawable came from, so tests compare drawable ids
		// instead of pixels.
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Fills both fields, replacing any earlier text, and then presses OK.
	 */
	private static void clickOk(Activity dlg, String careId, String address) {
		((EditText) dlg.findViewById(R.id.edit_care_info)).setText(careId);
		((EditText) dlg.findViewById(R.id.edit_address)).setText(address);
		dlg.findViewById(R.id.btn_ok).performClick();
	}

	private static String alertText() {
		// Reads the most recent alert. This fails with an exception if no alert has been shown
		// yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addsACaregiver() throws Exception {
		openUser("j13.care@example.com", null);
		// With no caregiver set, row 7 shows no_care.
		assertEquals(m_user.getString(R.string.no_care), text(row(7), R.id.text_care));
		row(7).findViewById(R.id.btn_add).performClick();
		Intent intent = shadowOf(m_user).getNextStartedActivityForResult().intent;
		ActNewCareDlg dlg = Robolectric.buildActivity(ActNewCareDlg.class, intent).setup().get();

		clickOk(dlg, "abc", "Seoul 1234");
		// "abc" fails the care-id check, and the alert shows the care-id hint as its message.
		assertEquals(m_user.getString(R.string.hint_care_id), alertText());
		clickOk(dlg, "care1300", "Seoul");
		// "Seoul" fails only the address check, so the care id is checked first.
		assertEquals(m_user.getString(R.string.hint_address), alertText());
		clickOk(dlg, "care1300", "Seoul 1234");
		await(dlg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());

		// Handing back RESULT_OK makes ActUser refresh row 7, which the new row view then shows.
		shadowOf(m_user).receiveResult(intent, Activity.RESULT_OK, null);
		View care = row(7);
		assertEquals("[" + m_user.getString(R.string.static_care) + "] care1300", text(care, R.id.text_care));
		// With a caregiver set, the add button is hidden.
		assertEquals(View.GONE, care.findViewById(R.id.btn_add).getVisibility());

		// the server answers 2007 (already added) to the same id again: still a success
		DM.getInstance().setCareId("");
		ActNewCareDlg again = Robolectric.buildActivity(ActNewCareDlg.class, intent).setup().get();
		clickOk(again, "care1300", "Seoul 1234");
		await(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		// The server reports ERR_USER_ALREADY_ADDED, yet the dialog still returns RESULT_OK and
		// the id is stored.
		assertEquals(NM.ERR_USER_ALREADY_ADDED, NM.getInstance().getLastErrorCode());
		assertEquals("care1300", DM.getInstance().getCareId());
	}

	@Test
	public void picksTheToothbrush() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
		((ShadowBluetoothDevice) Shadow.extract(other)).setName("Second brush");
		// a bonded device whose name is not known yet has none
		BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Three bonded devices: the registered brush at Host.BRUSH_ADDRESS, "Second brush", and
		// one with no name.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(
				Arrays.asList(adapter.getRemoteDevice(Host.BRUSH_ADDRESS), other, nameless)));
		openUser("j14.device@example.com", null);
		// Waits for status 2 so that the device change starts from a connected brush.
		await(() -> BM.getInstance().getBtConnStatus() == 2); // ActMain's auto-connect

		row(6).findViewById(R.id.btn_device).performClick();
		Intent intent = shadowOf(m_user).getNextStartedActivityForResult().intent;
		ActDeviceList devices = Robolectric.buildActivity(ActDeviceList.class, intent).setup().get();
		ListView list = (ListView) devices.findViewById(R.id.paired_devices);
		// All three bonded devices are listed, including the nameless one.
		assertEquals(3, list.getAdapter().getCount());
		int picked = -1;
		// HashSet order is not fixed, so the loop locates "Second brush" by its text instead of
		// assuming a position.
		for (int i = 0; i < 3; i++) {
			View v = list.getAdapter().getView(i, null, list);
			boolean registered = text(v, R.id.text_device_name_and_adddress)
					.equals(Host.BRUSH_NAME + "\n" + Host.BRUSH_ADDRESS);
			// Only the registered brush shows img_selected. The other rows use INVISIBLE rather
			// than GONE, which keeps the row layout the same.
			assertEquals(registered ? View.VISIBLE : View.INVISIBLE, v.findViewById(R.id.img_selected).getVisibility());
			if (text(v, R.id.text_device_name_and_adddress).startsWith("Second brush")) {
				picked = i;
			}
		}
		list.performItemClick(list.getAdapter().getView(picked, null, list), picked, picked);
		assertTrue(devices.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

		// The battery is set before the result arrives, so the new connection reads 64.
		ToothbrushStandIn.setBattery(64);
		// Clearing earlier toasts means the checks below see only the toasts from the
		// reconnection.
		ShadowToast.reset();
		// The list's own result intent carries the chosen device back to ActUser.
		shadowOf(m_user).receiveResult(intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
		assertEquals("Second brush", DM.getInstance().getDeviceName());
		assertEquals("00:11:22:DD:EE:FF", DM.getInstance().getDeviceId());
		ImageView icon = (ImageView) m_user.findViewById(R.id.img_device_connect);
		await(() -> ShadowToast.showedToast(m_user.getString(R.string.bt_device_connecting))
				&& ShadowToast.showedToast(m_user.getString(R.string.bt_device_connected))
				&& BM.getInstance().getBatteryLevel() == 64);
		// The connection icon switches to the connected drawable once the new device links.
		assertEquals(R.drawable.icon_device_connected, resId(icon.getDrawable()));
		View device = row(6);
		assertEquals("Second brush", text(device, R.id.text_device_name));
		assertEquals("00:11:22:DD:EE:FF", text(device, R.id.text_device_id));
		// The battery level is shown as the number followed by " %".
		assertEquals("64 %", text(device, R.id.text_battery_remains));
	}

	@Test
	public void linksFacebookAndSwitchesPosting() throws Exception {
		// The linked Facebook account will report this email, which row 4 then shows.
		Facebook.accountEmail = "j15.fb@example.com";
		openUser("j15.facebook@example.com", null);
		String label = m_user.getString(R.string.static_login_facebook);
		// While unlinked, row 4 shows only the label.
		assertEquals(label, text(row(4), R.id.static_text_value));

		// Linking happens on the first tap, with no confirmation dialog.
		row(4).findViewById(R.id.btn_switch).performClick();
		assertTrue(DM.getInstance().getFacebookLogin());
		View link = row(4);
		assertEquals(label + "\nj15.fb@example.com", text(link, R.id.static_text_value));
		assertEquals(R.drawable.btn_slide_on, resId(link.findViewById(R.id.btn_switch).getBackground()));

		// The posting switch is fetched once. The checks below show that its background changes in
		// place on each tap.
		View posting = row(5).findViewById(R.id.btn_switch);
		assertEquals(R.drawable.btn_slide_off, resId(posting.getBackground()));
		posting.performClick();
		assertTrue(DM.getInstance().getFacebookUploadOn());
		assertEquals(R.drawable.btn_slide_on, resId(posting.getBackground()));
		posting.performClick();
		assertFalse(DM.getInstance().getFacebookUploadOn());

		// Unlinking asks for confirmation first.
		row(4).findViewById(R.id.btn_switch).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm button before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DM.getInstance().getFacebookLogin());
		assertFalse(DM.getInstance().getFacebook().isSessionValid());
		// After unlinking, the row goes back to the bare label.
		assertEquals(label, text(row(4), R.id.static_text_value));
	}

	@Test
	public void showsTheProfile() throws Exception {
		// The 40 by 30 photo has a width that identifies it once it comes back from the server.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		openUser("j16.profile@example.com", photo);

		View first = row(0);
		assertEquals("Lee", text(first, R.id.text_user_name));
		assertEquals("j16.profile@example.com", text(row(1), R.id.text_user_id));
		// The stored gender "M" is shown as the gender_male text.
		assertEquals(m_user.getString(R.string.gender_male), text(row(2), R.id.text_user_gender));
		assertEquals("2011.03.04", text(row(3), R.id.text_user_birthdate));
		ImageView img = (ImageView) first.findViewById(R.id.img_user);
		// The photo loads asynchronously, so the test polls until the image is a bitmap 40 pixels
		// wide.
		await(() -> img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 40);
	}
}
