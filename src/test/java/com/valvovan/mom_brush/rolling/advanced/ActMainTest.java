/*
 * Launches ActMain and checks, in one pass, the title and four menu labels, the three default
 * alarm slots, the two-page banner pager with its texts and loaded images, the connection icon
 * after auto-connect, and the quit dialog's No button. setUp calls Host.prepare before each test,
 * and tearDown stops BM's connection task after it. Asynchronous parts are polled through await,
 * which fails with its label when Host.await returns false.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** J1: the main menu as the launcher opens it, with the server and toothbrush stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class ActMainTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	@After
	public void tearDown() {
		// BM is reached through getInstance rather than through the activity, so the task it
		// started outlives this test's ActMain and has to be stopped here.
		BM.getInstance().stopBtConnectionTask();
	}

	/**
	 * Wraps Host.await so that a timeout fails the test with a message naming what was awaited,
	 * such as "two banners".
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		assertTrue(what, Host.await(done));
	}

	/**
	 * The cast throws ClassCastException if the id names a view that is not a TextView, which also
	 * fails the test.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuShowsBannersConnectsSeedsAlarmsAndAsksBeforeQuitting() throws Exception {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		assertEquals(main.getString(R.string.act_main_title), text(main.getWindow().getDecorView(), R.id.text_nav_title));
		assertEquals(main.getString(R.string.act_main_btn_01), text(main.getWindow().getDecorView(), R.id.btn_edu));
		assertEquals(main.getString(R.string.act_main_btn_02), text(main.getWindow().getDecorView(), R.id.btn_scenario));
		assertEquals(main.getString(R.string.act_main_btn_03), text(main.getWindow().getDecorView(), R.id.btn_history));
		assertEquals(main.getString(R.string.act_main_btn_04), text(main.getWindow().getDecorView(), R.id.btn_user));

		// default alarms seeded, on
		for (int i = 0; i < 3; i++) {
			// Seeded defaults are offsets in milliseconds from midnight. For example, slot 1
			// expects 13 * 3600000 = 46800000.
			assertEquals(new int[] {9, 13, 19}[i] * 3600000L, DM.getInstance().getAlarmTime(i));
			assertTrue(DM.getInstance().getAlarmOn(i));
		}

		// banner_list of the server's data file, each page with its text and its downloaded image
		final ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// Both the adapter and two child pages are required, because getChildCount counts only the
		// pages already added to the pager, not the adapter's count.
		await("two banners", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
		assertEquals(2, pager.getAdapter().getCount());
		// Once the banners are in, the progress bar must be INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressbar_banner).getVisibility());
		// Images arrive after the pages, so a second wait is needed before the intrinsic widths
		// below can be read without a null drawable.
		await("banner images", () -> ((ImageView) pager.getChildAt(0).findViewById(R.id.img_info)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1).findViewById(R.id.img_info)).getDrawable() != null);
		// The texts go into a set because page order is not asserted, only that both banner texts
		// appear.
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			texts.add(text(pager.getChildAt(i), R.id.text_info));
			assertTrue(((ImageView) pager.getChildAt(i).findViewById(R.id.img_info)).getDrawable().getIntrinsicWidth() > 0);
		}
		assertTrue(texts.contains("Brush every surface of every tooth: two minutes, twice a day."));
		assertTrue(texts.contains("Choose a scenario and brush along with the movie."));

		// auto-connect to the registered toothbrush; the icon follows BM's status
		final ImageView icon = (ImageView) main.findViewById(R.id.img_device_connect);
		// Both conditions must hold together: BM status 2 and an icon drawable created from
		// icon_device_connected. This shows that the icon follows the status.
		await("connected", () -> BM.getInstance().getBtConnStatus() == 2
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_device_connected);

		// Back asks before quitting; No keeps the screen
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The latest alert dialog is the quit prompt, because nothing else opens a dialog after
		// onKeyDown here.
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(quit);
		assertEquals(main.getString(R.string.msg_app_quit), shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal run before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());
	}
}
