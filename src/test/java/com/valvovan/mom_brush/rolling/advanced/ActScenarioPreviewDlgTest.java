/*
 * Opens ActScenarioPreviewDlg for scenario 0 under the Korean locale, as ActScenario's preview
 * button would. It presses Play, Next twice and Prev twice, then reads the private clip and
 * narration indexes to check that both return to 0. Finally it runs the lifecycle to destroy and
 * checks that the movie player ends in state END.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** J5: the preview's Next and Prev keep the narration in step with the clips (Korean narration); closing releases the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class ActScenarioPreviewDlgTest {

	@Test
	public void prevUndoesTheNarrationStepsOfNextAndClosingReleasesThePlayer() {
		// Every media source reports 60000 ms, so no clip finishes during the short idles and only
		// the clicks move the indexes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// as ActScenario's btn_preview starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActScenarioPreviewDlg.class);
		intent.putExtra("dlg_scenario_idx", 0);
		ActivityController<ActScenarioPreviewDlg> screen = Robolectric.buildActivity(ActScenarioPreviewDlg.class, intent).setup();
		ActScenarioPreviewDlg act = screen.get();

		// Each click is followed by 100 ms of main-looper time, so that posted playback work runs
		// before the next press.
		for (int id : new int[] {R.id.btn_play_and_pause, R.id.btn_next, R.id.btn_next, R.id.btn_prev, R.id.btn_prev}) {
			act.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The fields are read by name through reflection, so renaming them in the activity breaks
		// this test.
		assertEquals(0, (int) ReflectionHelpers.getField(act, "m_currMovieIdx"));
		assertEquals(0, (int) ReflectionHelpers.getField(act, "m_currNarrationIdx"));

		// closing the preview releases its movie player
		MediaPlayer player = ReflectionHelpers.getField(act, "m_mediaPlayer");
		// The pause, stop, destroy sequence is driven in full, so whichever of those callbacks
		// releases the player is reached.
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
