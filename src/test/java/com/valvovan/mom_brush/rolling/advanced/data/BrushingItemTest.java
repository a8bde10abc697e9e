/*
 * Checks BrushingItem's point against its counts: 8 good of 10 gives 0.8^(5/11) ≈ 0.904, asserted
 * as 90.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BrushingItem's score: the good ratio raised to 5/11; no counts score 0. */
public class BrushingItemTest {

	@Test
	public void pointIsGoodRatioToThePowerFiveElevenths() {
		BrushingItem item = new BrushingItem();
		item.setGoodCnt(8);
		item.setBadCnt(2);
		assertEquals(90, item.getPoint());
	}

	@Test
	public void noCountsScoreZeroWhateverWasSet() {
		BrushingItem item = new BrushingItem();
		item.setPoint(77);
		assertEquals(0, item.getPoint());
	}

	@Test
	public void decreasingAnEmptyCountStaysAtZero() {
		BrushingItem item = new BrushingItem();
		// The bad count stays at 0 after the decrease, so one good count gives a ratio of 1 and a
		// point of 100.
		item.decreaseBadCnt();
		item.increaseGoodCnt();
		assertEquals(100, item.getPoint());
	}
}
