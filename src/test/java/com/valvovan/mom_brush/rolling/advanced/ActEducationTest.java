/*
 * Runs guided brushing sessions in ActEducation from ActMain's btn_edu. brush poses
 * ToothbrushStandIn for each movie part, and brushFor lets real time pass while moving the paused
 * main-looper clock in small steps. setUp records every sound source and every movie clip offset
 * that players are given, so tests can check which sounds played and whether clips opened in the
 * scenario's order. Sessions end through stopAndSave, and tests then read the saved result back
 * through NM and the result alert. tearDown resets BM's decision rule, stops BM's connection task
 * and clears the Facebook token, so no state carries into the next test.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.BrushingDecision;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;
import com.valvovan.mom_brush.rolling.advanced.sns.facebook.Facebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J2, guided brushing from ActMain's btn_edu, with the toothbrush and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class ActEducationTest {
	/**
	 * Every data source any MediaPlayer is given during the test, in order. played searches this
	 * list.
	 */
	private final List<DataSource> m_sounds = new ArrayList<DataSource>();
	/**
	 * Start offsets of the movie clips opened, in order. brushParts waits for its size to grow
	 * before each new part.
	 */
	private final List<Long> m_clips = new ArrayList<Long>();
	/**
	 * The first scenario's part ids. Index i is the part brushed i-th.
	 */
	private final int[] m_seq = Globals.SCENARIO_MOVIE_SEQUENCEs[0];

	@Before
	public void setUp() {
		Host.prepare();
		// the screen's clock moves only when the test lets it, so a part ends when the test says
		ShadowChoreographer.setPaused(true);
		// Every player reports a length of Host.MEDIA_MILLIS, so how long a clip plays is fixed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			m_sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.MEDIA_MILLIS, 0);
		});
		// a movie clip is told by where it starts in the app's resources
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			m_clips.add(offset);
			// Each clip gets a distinct name made of the descriptor and the offset.
			return fd + "@" + offset;
		});
		// POSTS is emptied, so index 0 is always this test's post.
		Facebook.POSTS.clear();
	}

	@After
	public void tearDown() {
		// BM's decision rule is set back to -1 and its connection task is stopped, so neither
		// outlives the test.
		BM.getInstance().setDecisionRule(-1);
		BM.getInstance().stopBtConnectionTask();
		// Clears the token set by the Facebook test.
		DM.getInstance().getFacebook().setAccessToken(null);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Real time passes while the stand-in brushes; the screen's clock moves a frame each 100 ms. */
	private static void brushFor(int millis) throws InterruptedException {
		// Runs in whole 100 ms steps. For example, brushFor(600) sleeps 600 ms of real time but
		// advances the looper only 6 × 16 = 96 ms.
		for (int t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue(Host.await(done));
	}

	/** The stand-in moves as the rule of a movie part asks (strength 0: it rests in that pose). */
	private static void brush(int part, int strength) {
		// Each decimal digit of the rule picks one motion setting. Rule 213 gives tilts[2] = 30,
		// angle 3 × 90 = 270 and strokes[1] = STROKE_DOWN.
		int rule = BrushingDecision.getInstance().getBrushingDecisionRule(part);
		int[] tilts = { 0, 0, 30, -30, 70, -70 };
		int[] strokes = { 0, ToothbrushStandIn.STROKE_DOWN, ToothbrushStandIn.STROKE_UP, ToothbrushStandIn.STROKE_TOWARD_HEAD };
		ToothbrushStandIn.setMotion(tilts[rule / 100], rule % 10 * 90, strokes[rule / 10 % 10], strength);
	}

	private ActEducation openEducation(String uid) throws InterruptedException {
		// The join result is not checked, so a uid that already exists still works. Login must
		// succeed.
		NM.getInstance().joinUser(uid, "secret1", "Edu", "F", "2010.05.17", null);
		assertEquals(0, NM.getInstance().loginUser(uid, "secret1"));
		DM.getInstance().setUserLogin(true);
		// The pose for the first part is set before ActMain connects, so the brush is already
		// moving when the session starts.
		brush(m_seq[0], 400);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		await(() -> BM.getInstance().getBtConnStatus() == 2);
		main.findViewById(R.id.btn_edu).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActEducation edu = Robolectric.buildActivity(ActEducation.class, intent).setup().get();
		// Pressing play starts the session, and the clock runs from here.
		edu.findViewById(R.id.btn_play_and_pause).performClick();
		return edu;
	}

	/** The first parts brushed well; between parts the brush rests, and changes pose paused. */
	private void brushParts(ActEducation edu, int parts) throws Exception {
		for (int i = 0; i < parts; i++) {
			if (i > 0) {
				// From the second part on, idles up to 120 × 100 ms = 12 s until clip i has been
				// opened.
				for (int t = 0; t < 120 && m_clips.size() <= i; t++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				}
				// Pauses, moves to the next part's pose, brushes 500 ms while paused, then
				// resumes.
				edu.findViewById(R.id.btn_play_and_pause).performClick();
				brush(m_seq[i], 400);
				brushFor(500);
				edu.findViewById(R.id.btn_play_and_pause).performClick();
			}
			// 600 ms of brushing at strength 400, then 400 ms resting in the same pose at strength
			// 0.
			brushFor(600);
			brush(m_seq[i], 0);
			brushFor(400);
		}
		for (int i = 0; i < parts; i++) {
			// Each recorded clip offset must match the raw movie for that part, in sequence order.
			try (AssetFileDescriptor afd = edu.getResources().openRawResourceFd(Globals.RES_MOVIE[m_seq[i]])) {
				assertEquals(afd.getStartOffset(), (long) m_clips.get(i));
			}
		}
	}

	private static void stopAndSave(ActEducation edu) {
		// Stop first asks whether to save, and the positive button confirms.
		edu.findViewById(R.id.btn_stop).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.act_education_save_brushing_result), shadowOf(save).getMessage().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private boolean played(int rawId) {
		// True if any player was given the android.resource Uri of rawId.
		return m_sounds.contains(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + rawId));
	}

	private String shownResult() {
		// The message of the most recent alert.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** J1's checks: no user, then no toothbrush, each gives its alert and opens nothing. */
	@Test
	public void educationNeedsAUserAndAConnectedToothbrush() {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// With the connection task stopped, no toothbrush is connected.
		BM.getInstance().stopBtConnectionTask();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_edu).performClick();
		// Comparing with the earlier dialog proves that the click produced a new alert.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// With nobody logged in, the user check fires first.
		assertEquals(str(R.string.no_user), shownResult());

		DM.getInstance().setUserLogin(true);
		main.findViewById(R.id.btn_edu).performClick();
		// Once logged in, the missing connection gives warning_5 and no activity starts.
		assertEquals(str(R.string.act_education_warning_5), shownResult());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Every part brushed well: toasts, teeth, stopwatch, upload, the fanfare movie, result, post. */
	@Test
	public void wellBrushedScenarioIsUploadedAndCelebrated() throws Exception {
		DM.getInstance().setFacebookLogin(true);
		DM.getInstance().setFacebookUploadOn(true);
		// Login, upload and a token are all set, so the session result is posted.
		DM.getInstance().setFacebookAccessToken("token");
		String uid = "j2.best@example.com";
		ActEducation edu = openEducation(uid);
		brushParts(edu, m_seq.length);
		assertTrue(ShadowToast.showedToast(str(R.string.act_education_toast_good)));
		assertTrue(ShadowToast.showedToast(str(R.string.act_education_toast_very_good)));
		// A part brushed well turns its tooth drawable white.
		assertEquals(R.drawable.teeth_white, shadowOf(((ImageView) edu.findViewById(R.id.img_teeth_01)).getDrawable()).getCreatedFromResId());
		// Minutes × 60 + seconds on the stopwatch must reach at least 5 s.
		assertTrue(Integer.parseInt(((TextView) edu.findViewById(R.id.text_watch_min)).getText().toString()) * 60
				+ Integer.parseInt(((TextView) edu.findViewById(R.id.text_watch_sec)).getText().toString()) >= 5);

		stopAndSave(edu);
		// The fanfare movie is started asynchronously after saving.
		await(() -> shadowOf(edu).peekNextStartedActivityForResult() != null);
		Intent fanfare = shadowOf(edu).getNextStartedActivityForResult().intent;
		ActivityController<ActFanfareMovieDlg> movieScreen = Robolectric.buildActivity(ActFanfareMovieDlg.class, fanfare).setup();
		ActFanfareMovieDlg movie = movieScreen.get();
		// the window system creates the movie's surface
		SurfaceView surface = movie.findViewById(R.id.movie_fanfare_surface);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		// The movie must stay on screen for at least MOVIE_PLAY_TIME, measured on the uptime
		// clock.
		long start = SystemClock.uptimeMillis();
		await(movie::isFinishing);
		assertTrue(SystemClock.uptimeMillis() - start >= ActFanfareMovieDlg.MOVIE_PLAY_TIME);
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		// The player is read before destroy, so its final state can be checked afterwards.
		MediaPlayer player = ReflectionHelpers.getField(movie, "m_mediaPlayer");
		movieScreen.pause().stop().destroy();
		// Going through pause, stop and destroy leaves the player released, in state END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// Handing back the movie's result lets ActEducation go on to show the result alert.
		shadowOf(edu).receiveResult(fanfare, Activity.RESULT_OK, null);

		// A range from 0 to Long.MAX_VALUE / 2 covers every timestamp, and get(0) is this session.
		List<BrushingResult> list = NM.getInstance().getBrushingResultList(uid, Globals.getInstance().getAppGrade(), Globals.getInstance().getAppType(), 0, Long.MAX_VALUE / 2);
		BrushingResult result = list.get(0);
		// One entry per part, in the order of the scenario.
		assertEquals(m_seq.length, result.getResultList().size());
		for (int i = 0; i < m_seq.length; i++) {
			assertEquals(m_seq[i], result.getResultList().get(i).getPartId());
		}
		int point = result.getTotalPoint();
		assertTrue(point >= ActEducation.FANFARE_BEST_LB);
		// The alert ends with the brushing point label, " : " and the saved total.
		assertTrue(shownResult().endsWith(str(R.string.act_education_brushing_point) + " : " + point));
		// At this score the fanfare movie plays, not the fanfare_80_100 sound.
		assertFalse(played(R.raw.fanfare_80_100));
		// The post went to the user's feed.
		assertEquals("me/feed", Facebook.POSTS.get(0).getString("path"));
	}

	/** 13 of the 17 parts brushed well score 76: the middle fanfare sounds with the result. */
	@Test
	public void middleScoreSoundsItsFanfare() throws Exception {
		ActEducation edu = openEducation("j2.middle@example.com");
		// 13 parts brushed well out of 17.
		brushParts(edu, 13);
		stopAndSave(edu);
		String success = str(R.string.act_education_success_brushing_result_save);
		await(() -> shownResult().startsWith(success));
		// The middle score plays the fanfare_60_80 sound and starts no movie activity.
		assertTrue(played(R.raw.fanfare_60_80));
		assertNull(shadowOf(edu).getNextStartedActivityForResult());
		// part times are read from the stopwatch, whose last field counts hundredths
		List<BrushingResult> list = NM.getInstance().getBrushingResultList("j2.middle@example.com", Globals.getInstance().getAppGrade(), Globals.getInstance().getAppType(), 0, Long.MAX_VALUE / 2);
		for (int i = 0; i < 13; i++) {
			// Each part's duration must be a multiple of 10.
			assertEquals(0, list.get(0).getResultList().get(i).getDuration() % 10);
		}

		// stopped again before the first clip is ready: the save question still comes
		edu.findViewById(R.id.btn_play_and_pause).performClick();
		edu.findViewById(R.id.btn_stop).performClick();
		// Even before the first clip is ready, Stop asks the save question.
		assertEquals(str(R.string.act_education_save_brushing_result), shownResult());
	}

	/** Each kind of bad stroke is told, the indicator turns with the brush, Pause stops the
	 *  decisions, Back waits for Stop; a low score shows the result alone. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void badStrokesAreToldAndALowScoreShowsOnlyTheResult() throws Exception {
		ActEducation edu = openEducation("j2.bad@example.com");
		// Each row gives tilt, angle, stroke and the toast that this wrong motion should cause.
		int[][] bad = { { 30, 270, ToothbrushStandIn.STROKE_UP, R.string.act_education_toast_bad_wrong_direction },
				{ 30, 180, ToothbrushStandIn.STROKE_DOWN, R.string.act_education_toast_bad_wrong_pose },
				{ -30, 270, ToothbrushStandIn.STROKE_DOWN, R.string.act_education_toast_bad_wrong_position } };
		for (int[] m : bad) {
			ToothbrushStandIn.setMotion(m[0], m[1], m[2], 400);
			// Brushes in 100 ms steps, up to 3 s, until the expected toast appears.
			for (int t = 0; t < 30 && !str(m[3]).equals(ShadowToast.getTextOfLatestToast()); t++) {
				brushFor(100);
			}
			assertEquals(str(m[3]), ShadowToast.getTextOfLatestToast());
		}
		// the bristles turned from down to sideways: the brush lies across a red disc
		View indicator = edu.findViewById(R.id.brush_indicator);
		// Draws the indicator into a bitmap. The NATIVE graphics mode makes the pixels real.
		Bitmap shot = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(shot));
		// Samples the pixel at the horizontal centre, a quarter of the way down the view.
		int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 4);
		assertTrue(Color.red(pixel) > Color.blue(pixel));
		// drawn again at the same angle, the brush keeps its place and size
		Rect brush = new Rect(ReflectionHelpers.<Rect>getField(indicator, "m_brushRect"));
		indicator.draw(new Canvas(shot));
		assertEquals(brush, ReflectionHelpers.getField(indicator, "m_brushRect"));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back during a session only shows warning_4 and does not leave.
		edu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(str(R.string.act_education_warning_4), ShadowToast.getTextOfLatestToast());
		edu.findViewById(R.id.btn_play_and_pause).performClick();
		// The first 100 ms lets any already-queued decision land before counting.
		brushFor(100);
		int toasts = ShadowToast.shownToastCount();
		brushFor(900);
		// No new toast appears in 900 ms while paused, so decisions have stopped.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(edu.isFinishing());

		stopAndSave(edu);
		String success = str(R.string.act_education_success_brushing_result_save);
		await(() -> shownResult().startsWith(success));
		// A low score starts no movie and plays neither fanfare sound.
		assertNull(shadowOf(edu).getNextStartedActivityForResult());
		assertFalse(played(R.raw.fanfare_60_80) || played(R.raw.fanfare_80_100));
		edu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// After the session has stopped, Back finishes the activity.
		assertTrue(edu.isFinishing());
	}
}
