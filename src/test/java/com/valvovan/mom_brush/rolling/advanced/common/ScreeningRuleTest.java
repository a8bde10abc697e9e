/*
 * Pins ScreeningRule's feedback text against resources from Robolectric's application context. The
 * helpers call getFeedbackString with only total time, day count and session count varying, then
 * cut the count or time label out of the English sentence by the fixed words around it. The band
 * tests step each ratio across its thresholds, the tier test checks the two closing paragraphs,
 * and the locale tests switch resource qualifiers and check that the translated sentences embed
 * the same computed labels.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvovan.mom_brush.rolling.advanced.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ScreeningRule's status bands, habit tiers and language choice (English by default). */
@RunWith(RobolectricTestRunner.class)
public class ScreeningRuleTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The name and zeros fill the other arguments, so only total time, days and sessions steer the
	 * text.
	 */
	private String feedback(int totalTimeMs, int days, int times) {
		return ScreeningRule.getInstance().getFeedbackString(ctx, "Kim", 0, 0, 0L, totalTimeMs, days, times, 0);
	}

	private String countLabel(int days, int times) {
		String s = feedback(0, days, times);
		// 9 is the length of "a day is "; the label ends at " and your", so this parse needs the
		// English wording.
		int from = s.indexOf("a day is ") + 9;
		return s.substring(from, s.indexOf(" and your", from));
	}

	private String timeLabel(int totalTimeMs, int times) {
		String s = feedback(totalTimeMs, 1, times);
		// 17 is the length of "brushing time is "; the label ends at the sentence's period and
		// newline.
		int from = s.indexOf("brushing time is ") + 17;
		return s.substring(from, s.indexOf(".\n", from));
	}

	@Test
	public void dailyCountBands() {
		// Sessions per day: 9 / 10 = 0.9 is worst, 1 is bad, 2 normal, 4 much, 5 too much; zero
		// days counts as 0.
		assertEquals(ctx.getString(R.string.feedback_brushing_count_worst), countLabel(0, 5)); // no days: 0
		assertEquals(ctx.getString(R.string.feedback_brushing_count_worst), countLabel(10, 9));
		assertEquals(ctx.getString(R.string.feedback_brushing_count_bad), countLabel(10, 10));
		assertEquals(ctx.getString(R.string.feedback_brushing_count_normal), countLabel(10, 20));
		assertEquals(ctx.getString(R.string.feedback_brushing_count_much), countLabel(10, 40));
		assertEquals(ctx.getString(R.string.feedback_brushing_count_too_much), countLabel(10, 50));
	}

	@Test
	public void minutesPerSessionBands() {
		// Minutes per session: 119999 ms over 2 is just under 1 min (worst), 120000 over 2 is
		// exactly 1 min (bad), then 2, 4 and 5 min; zero sessions counts as 0.
		assertEquals(ctx.getString(R.string.feedback_brushing_time_worst), timeLabel(600000, 0)); // no sessions: 0
		assertEquals(ctx.getString(R.string.feedback_brushing_time_worst), timeLabel(119999, 2));
		assertEquals(ctx.getString(R.string.feedback_brushing_time_bad), timeLabel(120000, 2));
		assertEquals(ctx.getString(R.string.feedback_brushing_time_normal), timeLabel(240000, 2));
		assertEquals(ctx.getString(R.string.feedback_brushing_time_much), timeLabel(480000, 2));
		assertEquals(ctx.getString(R.string.feedback_brushing_time_too_much), timeLabel(600000, 2));
	}

	private void assertTier(int total, int fin, String feedback) {
		// The tier pair must be the very end of the text: the total label, a blank line, then the
		// final label.
		assertTrue(feedback, feedback.endsWith("\n" + ctx.getString(total) + "\n\n" + ctx.getString(fin)));
	}

	@Test
	public void habitTiers() {
		// 2 a day and 2 minutes each are in range; 1 a day and 0 minutes are not
		assertTier(R.string.feedback_total_bad, R.string.feedback_final_mid, feedback(480000, 2, 4));
		// 3 sessions in 3 days is 1 a day with no time; the next two are 2 a day, with 0 and then
		// 2 minutes per session.
		assertTier(R.string.feedback_total_worst, R.string.feedback_final_bad, feedback(0, 3, 3));
		assertTier(R.string.feedback_total_good, R.string.feedback_final_good, feedback(0, 4, 8));
		assertTier(R.string.feedback_total_very_good, R.string.feedback_final_good, feedback(1200000, 5, 10));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleGetsChineseTitleAndText() {
		// The qualifier also sets the JVM default locale, which is confirmed before the text is
		// checked.
		assertEquals("zh", java.util.Locale.getDefault().getLanguage());
		assertTrue(ScreeningRule.getInstance().getFeedbackTitleString(ctx, "Kim").endsWith("的刷牙习惯分析结果"));
		assertTrue(feedback(0, 1, 1).startsWith("Kim最近"));
		// the sentence on count and time follows the computed labels
		assertTrue(feedback(0, 10, 9).contains("\nKim的日平均刷牙次数为 " + ctx.getString(R.string.feedback_brushing_count_worst) + ", "));
	}

	@Test
	@Config(qualifiers = "de")
	public void germanTextFollowsTheComputedLabels() {
		assertTrue(feedback(0, 10, 9).contains("\nDie durchschnittliche Putzhäufigkeit von Kim ist " + ctx.getString(R.string.feedback_brushing_count_worst)
				+ ", die durchschnittliche Putzdauer ist " + ctx.getString(R.string.feedback_brushing_time_worst) + "."));
	}
}
