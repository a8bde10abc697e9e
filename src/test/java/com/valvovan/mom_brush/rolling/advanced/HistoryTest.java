/*
 * Signs a new user in with NM, uploads five results around today, opens ActHistory from ActMain
 * and checks each history graph by reading pixels of the drawn views. Positions come from the
 * views' own layout fields (m_innerLineSX, m_xGap and others), read by reflection through g, so
 * the checks follow the views' geometry rather than fixed coordinates. Moves between screens go
 * through next, which builds the started activity and waits in settle for its progress dialog to
 * close. Because setUp delays every AsyncTask, settle has to pass both looper time and real time.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.ScreeningRule;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;

/** J17-J21: history screens from ActMain's btn_history, against results uploaded to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
	/**
	 * Exact ARGB values that the pixel reads are compared against, so sampled points must land
	 * inside filled areas with no blending.
	 */
	private static final int GOOD = 0xff2e7d32, NORMAL = 0xfffbc02d, BAD = 0xffc62828, TOTAL = 0xff2233ad;
	private final NM m_nm = NM.getInstance();
	/**
	 * Holds the three results of the week shown first: results 0 and 1 are on day -6 and result 2
	 * is on day -3. The icon and point checks read their dates and totals.
	 */
	private final BrushingResult[] m_results = new BrushingResult[3];

	@Before
	public void setUp() {
		Host.prepare();
		// NM's replies come after the next frame, as over a network: a graph is laid out before its list arrives.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).postDelayed(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(r), 50));
	}

	@After
	public void tearDown() {
		BM.getInstance().stopBtConnectionTask();
	}

	/** today + days, at the hour (local time). */
	private static long day(int days, int hour) {
		Calendar c = Calendar.getInstance();
		// Calendar rolls months and years, so day(-6, 8) stays correct across a month boundary.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Uploads one result: balance counts, then part id, good, bad per part (one minute each). */
	private BrushingResult upload(String uid, long date, int left, int right, int... parts) {
		BrushingResult r = new BrushingResult();
		r.setUserId(uid);
		r.setBrushingDate(date);
		r.setLeftBalanceCnt(left);
		r.setRightBalanceCnt(right);
		// Up and down are fixed at 6 and 4, which gives the 60 % and 40 % dots the balance graph
		// checks. Left and right come from the caller, so 8 and 2 give 80 % and 20 %.
		r.setUpBalanceCnt(6);
		r.setDownBalanceCnt(4);
		// parts is read in triples, so 4, 9, 1 is part 4 with 9 good and 1 bad. A length not
		// divisible by 3 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parts.length; i += 3) {
			BrushingItem item = new BrushingItem();
			item.setPartId(parts[i]);
			item.setGoodCnt(parts[i + 1]);
			item.setBadCnt(parts[i + 2]);
			item.setDuration(60000);
			r.getResultList().add(item);
		}
		// Every NM call here is expected to return 0, and any other code fails at the call.
		assertEquals(0, m_nm.sendBrushingResult(r));
		return r;
	}

	/** A user signed in with results on the 6th and 3rd day before today, 12 days before and 5 after. */
	private Activity openHistory(String uid) {
		assertEquals(0, m_nm.joinUser(uid, "secret1", "Kim", "F", "2010.05.17", null));
		assertEquals(0, m_nm.loginUser(uid, "secret1"));
		DM.getInstance().setUserLogin(true); // as the login dialog does
		// The day -12 and day +5 uploads exist only so the previous week and the week after have a
		// stamp.
		m_results[0] = upload(uid, day(-6, 8), 8, 2, 4, 9, 1, 5, 5, 5);
		m_results[1] = upload(uid, day(-6, 20), 8, 2, 4, 9, 1, 5, 5, 5);
		m_results[2] = upload(uid, day(-3, 12), 8, 2, 7, 10, 0, 3, 2, 8, 5, 5, 5);
		upload(uid, day(-12, 9), 5, 5, 4, 9, 1);
		upload(uid, day(5, 9), 5, 5, 4, 9, 1);
		Activity main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.btn_history).performClick();
		Activity history = next(main, ActHistory.class);
		// A nonzero width shows that layout has run, which shot and the pixel checks need.
		assertTrue(history.findViewById(R.id.feedback_view).getWidth() > 0);
		return history;
	}

	/**
	 * Takes the next for-result start of from, checks its class, builds the activity and waits for
	 * its progress dialog to close.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T act = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return act;
	}

	/** Waits (up to 5 s) until the latest progress dialog is gone. */
	private static void settle() {
		// At most 250 rounds of 20 ms looper time and 20 ms sleep, about 5 s. It stops once the
		// latest dialog is absent or hidden, and the final idle runs callbacks posted while the
		// dialog closed.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shot(View v) {
		// The view must already be measured, because createBitmap throws IllegalArgumentException
		// on a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Reads a declared int field by name. A missing field becomes an AssertionError, so a renamed
	 * field fails the test.
	 */
	private static int g(View v, String field) {
		try {
			java.lang.reflect.Field f = v.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.getInt(v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String period(int from, int to) {
		// Both ends are midnight of their day, formatted yyyy.MM.dd and joined by " ~ ".
		return Util.getInstance().getDateStringFromMillis(day(from, 0), "yyyy.MM.dd") + " ~ "
				+ Util.getInstance().getDateStringFromMillis(day(to, 0), "yyyy.MM.dd");
	}

	/** Stamps in the rows of exactly these day columns, with the Total cell filled. */
	private static void assertStamps(View v, int... cols) {
		// A column counts when the middle pixel of each of its 7 rows is GOOD, NORMAL or BAD, and
		// the pixel just inside the Total cell's top-left is TOTAL. Found columns are
		// concatenated, so columns 1 and 4 give "14", which is then compared with cols.
		Bitmap b = shot(v);
		int sx = g(v, "m_innerLineSX"), sy = g(v, "m_innerLineSY"), xg = g(v, "m_xGap"), yg = g(v, "m_yGap");
		String got = "";
		for (int c = 0; c < 7; c++) {
			int x = sx + xg * c + 1;
			boolean stamped = true;
			for (int row = 0; row < 7; row++) {
				int p = b.getPixel(x + xg / 2, sy + yg * row + yg / 2);
				stamped &= p == GOOD || p == NORMAL || p == BAD;
			}
			if (stamped && b.getPixel(x + 2, sy + yg * 6 + 3) == TOTAL) {
				got += c;
			}
		}
		String want = "";
		for (int c : cols) {
			want += c;
		}
		assertEquals(want, got);
	}

	private static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, a midway move and up within 100 ms at mid-height. Going from 0.8 to 0.2 of the
		// width is the leftward swipe that j17 expects to show the next week.
		float y = a.getWindow().getDecorView().getHeight() / 2f;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void tap(View v, float x, float y) {
		// A down and an up at the same point, 10 ms apart, with no movement between them.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void choose(Activity h, int graph) {
		h.findViewById(R.id.nav_btn_graph).performClick();
		// Picks a chooser item by index. The tests use 1 for times, 2 for balance and 3 for
		// points.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(graph);
		settle();
	}

	@Test
	public void j17FeedbackWeekMovesBySevenDays() {
		Activity h = openHistory("j17.history@example.com");
		View v = h.findViewById(R.id.feedback_view);
		// The first week is the seven days ending yesterday, so days -6 and -3 fall in columns 1
		// and 4.
		assertEquals(period(-7, -1), text(h, R.id.text_period));
		assertStamps(v, 1, 4);

		h.findViewById(R.id.btn_prev).performClick();
		settle();
		assertEquals(period(-14, -8), text(h, R.id.text_period));
		// The week before runs from -14 to -8, where day -12 is column 2.
		assertStamps(v, 2);

		h.findViewById(R.id.btn_next).performClick();
		settle();
		assertEquals(period(-7, -1), text(h, R.id.text_period));
		assertStamps(v, 1, 4);

		int w = h.getWindow().getDecorView().getWidth();
		fling(h, w * 0.8f, w * 0.2f);
		settle();
		// A leftward fling shows days 0 to 6, where day 5 is column 5.
		assertEquals(period(0, 6), text(h, R.id.text_period));
		assertStamps(v, 5);
	}

	@Test
	public void j18ChooserDrawsTheThreeBrushingGraphs() {
		Activity h = openHistory("j18.history@example.com");
		choose(h, 1);
		View times = h.findViewById(R.id.brushing_result_view);
		assertEquals(View.GONE, h.findViewById(R.id.feedback_view).getVisibility());
		assertEquals(View.VISIBLE, times.getVisibility());
		assertTrue(text(h, R.id.text_nav_title).startsWith(h.getString(R.string.act_history_title_brushing_result)));
		Bitmap b = shot(times);
		for (int i = 0; i < 3; i++) {
			// Each of the three result icons must show the expected pixel at its centre.
			int[] c = icon(times, i);
			assertEquals(0xffbdbdbd, b.getPixel(c[0], c[1]));
		}

		choose(h, 2);
		View bal = h.findViewById(R.id.brushing_balance_view);
		assertEquals(View.VISIBLE, bal.getVisibility());
		assertEquals(View.VISIBLE, h.findViewById(R.id.btn_toggle_left_right).getVisibility());
		// day columns 1 and 4: left 80 %, up 60 %, down 40 %, right 20 %
		int[] colours = {0xFFAB2020, 0xFFFF00FF, 0xFFABAB20, 0xFF20AB20};
		// Each character is one series, in the order left, up, down, right. The left/right toggle
		// hides 1 and 4, up/down then hides 2 and 3, and a second left/right press shows 1 and 4
		// again, so each button flips only its own pair.
		assertEquals("1111", series(bal, colours));
		h.findViewById(R.id.btn_toggle_left_right).performClick();
		assertEquals("0110", series(bal, colours));
		h.findViewById(R.id.btn_toggle_up_down).performClick();
		assertEquals("0000", series(bal, colours));
		h.findViewById(R.id.btn_toggle_left_right).performClick();
		assertEquals("1001", series(bal, colours));

		choose(h, 3);
		View pts = h.findViewById(R.id.brushing_point_view);
		assertEquals(View.GONE, bal.getVisibility());
		assertEquals(View.VISIBLE, pts.getVisibility());
		b = shot(pts);
		int sx = g(pts, "m_innerLineSX"), sy = g(pts, "m_innerLineSY"), xg = g(pts, "m_xGap"), ih = g(pts, "m_innerLineHeight");
		// Results 0 and 1 share day 1 with the same parts, so only results 0 and 2 are checked. A
		// total of 72 would sit at 28 % of the inner height below the top.
		int[][] days = {{1, m_results[0].getTotalPoint()}, {4, m_results[2].getTotalPoint()}};
		for (int[] d : days) {
			// sx + d[0] * xg is the centre line of the column, matching the dot's x.
			assertEquals(0xfff02233, b.getPixel(sx + d[0] * xg, sy + (int) (ih * (1f - d[1] / 100f))));
		}
	}

	/** One char a colour: 1 when that series' dots sit at its value in day columns 1 and 4. */
	private static String series(View v, int[] colours) {
		Bitmap b = shot(v);
		int sx = g(v, "m_innerLineSX"), sy = g(v, "m_innerLineSY"), xg = g(v, "m_xGap"), ih = g(v, "m_innerLineHeight");
		int[] values = {80, 60, 40, 20};
		String s = "";
		for (int i = 0; i < 4; i++) {
			int y = sy + (int) (ih * (1f - values[i] / 100f));
			s += b.getPixel(sx + xg, y) == colours[i] && b.getPixel(sx + 4 * xg, y) == colours[i] ? "1" : "0";
		}
		return s;
	}

	/** Centre of the times graph's icon of result i (day columns 1, 1, 4). */
	private int[] icon(View v, int i) {
		int sx = g(v, "m_innerLineSX"), sy = g(v, "m_innerLineSY"), xg = g(v, "m_xGap"), ih = g(v, "m_innerLineHeight");
		long date = m_results[i].getBrushingDate();
		// Time of day maps to height inverted: midnight at the bottom (pos 1) and 12:00 at pos
		// 0.5. The icon is a square of side xg/2.5 whose corner sits xg/6 above and to the left of
		// the point, so half the side is added to reach its centre.
		float pos = 1f - (date - Util.getInstance().getMinMillisOfDay(date)) / 86400000f;
		int side = (int) (xg / 2.5);
		// Results 0 and 1 are in column 1, and result 2 is in column 4.
		return new int[] {sx + xg * (i == 2 ? 4 : 1) - xg / 6 + side / 2, sy + (int) (ih * pos) - xg / 6 + side / 2};
	}

	@Test
	public void j19TimesIconOpensTheResultInDetail() {
		Activity h = openHistory("j19.history@example.com");
		choose(h, 1);
		View times = h.findViewById(R.id.brushing_result_view);
		int[] c = icon(times, 2);
		tap(times, c[0], c[1]);
		Activity d = next(h, ActBrushingResultDetailDlg.class);
		// Result 2 is the third of the week's three results, so the title starts with "[3/3]".
		// Rows read part label/point.
		assertTrue(text(d, R.id.text_title).startsWith("[3/3]"));
		assertEquals("8/100 4/48 6/72", rows(d));
		d.findViewById(R.id.btn_sort_position).performClick();
		assertEquals("4/48 6/72 8/100", rows(d));
		d.findViewById(R.id.btn_sort_point).performClick();
		assertEquals("8/100 6/72 4/48", rows(d));
		// Pressing position after the point sort gives back the first order, not the ascending
		// one.
		d.findViewById(R.id.btn_sort_position).performClick();
		assertEquals("8/100 4/48 6/72", rows(d));

		// Next wraps from [3/3] to [1/3], which shows result 0 with its two parts. Two Prev
		// presses then wrap back to [2/3].
		d.findViewById(R.id.btn_next).performClick();
		assertTrue(text(d, R.id.text_title).startsWith("[1/3]"));
		assertEquals("5/95 6/72", rows(d));
		d.findViewById(R.id.btn_prev).performClick();
		d.findViewById(R.id.btn_prev).performClick();
		assertTrue(text(d, R.id.text_title).startsWith("[2/3]"));
	}

	private static String rows(Activity d) {
		ListView list = d.findViewById(R.id.list_result);
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view gives a fresh row each time, independent of what the list has
			// laid out.
			View row = list.getAdapter().getView(i, null, list);
			s += (i > 0 ? " " : "") + ((TextView) row.findViewById(R.id.text_part)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.text_point)).getText();
		}
		return s;
	}

	@Test
	public void j20TotalCellOpensTheFeedbackOfTheWeekBefore() {
		Activity h = openHistory("j20.history@example.com");
		View v = h.findViewById(R.id.feedback_view);
		int xg = g(v, "m_xGap"), yg = g(v, "m_yGap");
		// Taps the middle of the Total cell in column 4, which is day -3.
		tap(v, g(v, "m_innerLineSX") + xg * 4 + xg / 2, g(v, "m_innerLineSY") + yg * 6 + yg / 2);
		Activity d = next(h, ActAutoFeedbackDetailDlg.class);
		assertEquals(ScreeningRule.getInstance().getFeedbackTitleString(d, "Kim"), text(d, R.id.text_title));
		// The detail is dated day -3. The text below counts the 7 days before it, where 2 results
		// give 2 / 7 ≈ 0.29, printed as 0.3.
		assertEquals(Util.getInstance().getDateStringFromMillis(day(-3, 0), "yyyy.MM.dd"), text(d, R.id.text_date));
		// the 7 days before hold the two results of day -6: 2 parts of a minute each
		assertTrue(text(d, R.id.text_feedback_detail),
				text(d, R.id.text_feedback_detail).startsWith("Recently Kim has brushed 0.3 times (a) 7 day(s), on average of 2.0 minutes, on average of 2.0 parts"));
	}

	@Test
	public void j21CareFeedbackListShowsTheCaregiversMessages() {
		Activity h = openHistory("j21.history@example.com");
		// Registration has to come before the click, because next builds and settles the list
		// activity before its adapter is read.
		assertEquals(0, m_nm.requestCareRegister("j21.history@example.com", "care01", "Seoul 123", 2, 0));
		h.findViewById(R.id.nav_btn_care_feedback_list).performClick();
		Activity list = next(h, ActCareFeedbackList.class);
		ListView lv = list.findViewById(R.id.list_carefeedback);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Please brush a little longer in the evening.", ((TextView) row.findViewById(R.id.text_content)).getText().toString());
		// The date is only checked to be non-empty, so the test does not depend on its value.
		assertNotEquals("", ((TextView) row.findViewById(R.id.text_date)).getText().toString());
	}
}
