/*
 * Follows the scenario choice from ActMain through ActEducation into ActScenarioSelectionDlg and
 * back. It checks the label, the stored index and the movies that play, then checks that the
 * choice survives into a new ActEducation. Movie loading is observed by recording the start offset
 * of every file descriptor passed to a media data source, and comparing those offsets with the raw
 * movie resources of the chosen sequence. The idleUntil helper advances the main looper and real
 * time together, because part of the work runs off the main thread.
 */
package com.valvovan.mom_brush.rolling.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J3: the guided brushing screen's scenario choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class ActScenarioSelectionTest {
	@After
	public void tearDown() {
		BM.getInstance().stopBtConnectionTask();
	}

	/**
	 * Polls at most 200 times, each time advancing the looper 50 ms and sleeping 10 ms of real
	 * time, which is about 10 s of looper time. When that is used up, the final assertion fails.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int t = 0; t < 200 && !done.getAsBoolean(); t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void chosenScenarioSwitchesTheLabelAndTheMoviesAndIsKept() throws Exception {
		Host.prepare();
		List<Long> clips = new ArrayList<Long>();
		// Records each descriptor's start offset in load order. Returning fd@offset keeps clips
		// that share one descriptor apart as data sources.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			clips.add(offset);
			return fd + "@" + offset;
		});
		// The sign-in flag is set directly before ActMain is built, and no login is driven.
		DM.getInstance().setUserLogin(true);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// Waits for BM status 2 before guided brushing is opened.
		idleUntil(() -> BM.getInstance().getBtConnStatus() == 2);
		main.findViewById(R.id.btn_edu).performClick();
		// ActEducation is started for a result, so its intent comes from that queue. It is kept to
		// build a second ActEducation at the end.
		Intent eduIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActEducation edu = Robolectric.buildActivity(ActEducation.class, eduIntent).setup().get();
		String[] names = Globals.getInstance().getBrushingScenarioNames(edu);
		TextView label = edu.findViewById(R.id.text_scenario);
		assertEquals(names[0], label.getText().toString());

		edu.findViewById(R.id.btn_select_scenario).performClick();
		Intent pick = shadowOf(edu).getNextStartedActivityForResult().intent;
		assertEquals(ActScenarioSelectionDlg.class.getName(), pick.getComponent().getClassName());
		ActScenarioSelectionDlg dlg = Robolectric.buildActivity(ActScenarioSelectionDlg.class, pick).setup().get();
		ListView list = dlg.findViewById(R.id.list_scenario);
		assertEquals(names.length, list.getAdapter().getCount());
		// Row 1 is built straight from the adapter. Its check mark is INVISIBLE because scenario 0
		// is still the choice.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.img_selected).getVisibility());
		list.performItemClick(row, 1, 1);
		assertTrue(dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		// Robolectric does not deliver the result by itself, so receiveResult hands the dialog's
		// result intent back to edu.
		shadowOf(edu).receiveResult(pick, Activity.RESULT_OK, shadowOf(dlg).getResultIntent());

		assertEquals(names[1], label.getText().toString());
		assertEquals(1, DM.getInstance().getSelectedScenarioIdx());
		// the second scenario's movies play, its first part for its 7 s
		int[] seq = Globals.SCENARIO_MOVIE_SEQUENCEs[1];
		long start = SystemClock.uptimeMillis();
		edu.findViewById(R.id.btn_play_and_pause).performClick();
		idleUntil(() -> clips.size() == 2);
		// The second clip must load before Host.MEDIA_MILLIS has passed. This shows that the
		// switch follows the scenario's part timing and not the end of the media.
		assertTrue(SystemClock.uptimeMillis() - start < Host.MEDIA_MILLIS);
		for (int i = 0; i < 2; i++) {
			// Offsets are compared in order. try-with-resources closes each AssetFileDescriptor.
			try (AssetFileDescriptor afd = edu.getResources().openRawResourceFd(Globals.RES_MOVIE[seq[i]])) {
				assertEquals(afd.getStartOffset(), (long) clips.get(i));
			}
		}
		// no choice while brushing
		edu.findViewById(R.id.btn_select_scenario).performClick();
		// While brushing, the button only shows act_education_warning_2 and starts nothing.
		assertEquals(edu.getString(R.string.act_education_warning_2), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edu).getNextStartedActivityForResult());
		edu.findViewById(R.id.btn_stop).performClick();
		// btn_stop opens a dialog, and its negative button is pressed before the second screen is
		// built.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// A fresh ActEducation from the same intent shows scenario 1, so the choice is kept
		// outside the first activity.
		ActEducation again = Robolectric.buildActivity(ActEducation.class, eduIntent).setup().get();
		assertEquals(names[1], ((TextView) again.findViewById(R.id.text_scenario)).getText().toString());
	}
}
