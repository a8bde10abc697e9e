/*
 * Walks the scenario screens. ActScenario is opened through ActMain's button, and its list rows
 * and content toggling are checked. The preview dialog is then opened and stepped through its
 * clips while the main looper's clock is advanced by fixed amounts. Host.prepare runs before each
 * test, and tearDown restores the default locale and stops BM's connection task, since the Korean
 * test changes the JVM-wide locale and BM is a shared singleton. The dialog's private fields are
 * read by reflection to follow clip, narration and player state.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** J4 browsing the scenarios from the main menu, J5 previewing one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class ScenarioTest {
	/**
	 * Captured when the test instance is built, so tearDown can undo the locale change made by the
	 * preview test.
	 */
	private final Locale m_locale = Locale.getDefault();

	@Before
	public void setUp() {
		Host.prepare();
	}

	@After
	public void tearDown() {
		Locale.setDefault(m_locale);
		BM.getInstance().stopBtConnectionTask();
	}

	/**
	 * idleFor moves the main looper's clock forward and runs every callback due in that span, so
	 * timers such as clip ends fire at known points.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** ActMain's btn_scenario, then ActScenario from the intent it started. */
	private static ActScenario openScenarios() {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.btn_scenario).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActScenario scenarios = Robolectric.buildActivity(ActScenario.class, intent).setup().get();
		// Lets work posted during setup run before the list rows are read.
		idle(20);
		return scenarios;
	}

	/** The row's button with the given text (the adapter replaces the buttons' ids by the position). */
	private static View button(View row, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches on the displayed text; get(0) takes the first match and throws if the row shows
		// no such text.
		row.findViewsWithText(found, row.getResources().getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void j4ListsTwoScenariosAndTogglesTheirContent() {
		ActScenario scenarios = openScenarios();
		ListView list = (ListView) scenarios.findViewById(R.id.list_scenario);
		// Counts the rows actually laid out, so both scenarios must be on screen.
		assertEquals(2, list.getChildCount());
		int[] names = {R.string.scenario_name_1, R.string.scenario_name_2};
		for (int i = 0; i < 2; i++) {
			assertEquals(scenarios.getString(names[i]),
					((TextView) list.getChildAt(i).findViewById(R.id.text_scenario_name)).getText().toString());
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.layout_scenario_content).getVisibility());
		}
		// Opening row 1's content must leave row 0 collapsed, and a second click on the same
		// button collapses row 1 again.
		button(list.getChildAt(1), R.string.btn_content).performClick();
		idle(20);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.layout_scenario_content).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.layout_scenario_content).getVisibility());
		button(list.getChildAt(1), R.string.btn_content).performClick();
		idle(20);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.layout_scenario_content).getVisibility());
	}

	/**
	 * Unboxes the reflected field, so a null value throws here.
	 */
	private static int field(Activity dlg, String name) {
		return (Integer) ReflectionHelpers.getField(dlg, name);
	}

	/** Clip index, narration index, and whether the clip plays. */
	private static void assertAt(Activity dlg, int clip, int narration, boolean playing) {
		assertEquals("clip", clip, field(dlg, "m_currMovieIdx"));
		assertEquals("narration", narration, field(dlg, "m_currNarrationIdx"));
		MediaPlayer movie = ReflectionHelpers.getField(dlg, "m_mediaPlayer");
		assertEquals("playing", playing, movie.isPlaying());
		MediaPlayer sound = ReflectionHelpers.getField(dlg, "m_soundPlayer");
		// After stop the sound player is null, which counts as not playing.
		assertEquals("narration plays", playing, sound != null && sound.isPlaying());
	}

	@Test
	public void j5PreviewPlaysTheClipsWithNarrationInKorean() {
		// Set before any activity is built, so every screen reads the Korean locale when it is
		// created.
		Locale.setDefault(Locale.KOREA);
		ActScenario scenarios = openScenarios();
		button(((ListView) scenarios.findViewById(R.id.list_scenario)).getChildAt(0), R.string.btn_preview).performClick();
		Intent intent = shadowOf(scenarios).getNextStartedActivityForResult().intent;
		Activity dlg = Robolectric.buildActivity(ActScenarioPreviewDlg.class, intent).setup().get();
		assertEquals(dlg.getString(R.string.scenario_name_1), ((TextView) dlg.findViewById(R.id.text_title)).getText().toString());
		View play = dlg.findViewById(R.id.btn_play_and_pause);

		play.performClick();
		idle(20);
		assertAt(dlg, 0, 0, true);
		assertEquals(View.INVISIBLE, dlg.findViewById(R.id.movie_preview_bg).getVisibility());
		// Both indexes move together when a clip ends on its own: clip 0 becomes clip 1, and
		// narration 0 becomes narration 1.
		idle(Host.MEDIA_MILLIS + 50); // clip 0 (12 s) ends with its 10 s media
		assertAt(dlg, 1, 1, true);
		idle(8000); // clip 1 is cut at its 8 s
		assertAt(dlg, 2, 2, true);

		play.performClick(); // pause
		MediaPlayer movie = ReflectionHelpers.getField(dlg, "m_mediaPlayer");
		// Position taken right after pausing; it must not move during the 3 s idle.
		int at = movie.getCurrentPosition();
		idle(3000);
		assertAt(dlg, 2, 2, false);
		assertEquals(at, movie.getCurrentPosition());
		play.performClick(); // play on
		idle(20);
		assertAt(dlg, 2, 2, true);

		dlg.findViewById(R.id.btn_next).performClick(); // clip 2 keeps its narration
		idle(20);
		assertAt(dlg, 3, 2, true);
		// From clip 3, three clicks reach clip 0. Narration follows back to 0 as well.
		for (int i = 0; i < 4; i++) {
			dlg.findViewById(R.id.btn_prev).performClick(); // the last click is ignored on clip 0
		}
		idle(20);
		assertAt(dlg, 0, 0, true);

		// Stop rewinds to clip 0, halts the movie and releases the narration player to null,
		// checked without idling.
		dlg.findViewById(R.id.btn_stop).performClick();
		assertEquals(0, field(dlg, "m_currMovieIdx"));
		assertFalse(movie.isPlaying());
		assertNull(ReflectionHelpers.getField(dlg, "m_soundPlayer"));
		play.performClick(); // from the first clip again
		idle(20);
		assertAt(dlg, 0, 0, true);
		idle(Host.MEDIA_MILLIS + 50);
		assertAt(dlg, 1, 1, true);
		// Replay from clip 1 returns to clip 0 with its narration.
		dlg.findViewById(R.id.btn_replay).performClick();
		idle(20);
		assertAt(dlg, 0, 0, true);
		// Thirty clicks from clip 0 leave the index at 24, so next neither wraps around nor goes
		// past 24.
		for (int i = 0; i < 30; i++) {
			dlg.findViewById(R.id.btn_next).performClick();
		}
		idle(20);
		assertEquals(24, field(dlg, "m_currMovieIdx"));

		dlg.findViewById(R.id.btn_close).performClick();
		assertTrue(dlg.isFinishing());
		// Close finishes the dialog without setting a result, so the code stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dlg).getResultCode());
	}
}
