/*
 * Checks BrushingResult's derived totals and GraphData's plotted points under Robolectric. Totals
 * come from the items alone, and the total point is divided by the movie count of the scenario
 * selected in DM, so each test resets that shared singleton first. GraphData sorts the list it is
 * given, buckets results into weekday slots counted from the start date, and averages the points
 * that share a slot.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.valvovan.mom_brush.rolling.advanced.common.DM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BrushingResult's totals and points, and GraphData's points per day of the week. */
@RunWith(RobolectricTestRunner.class)
public class BrushingDataRulesTest {

	@Before
	public void setUp() {
		// DM is a shared singleton, so its context and scenario must be set before any total point
		// is read; totalsAndPointsComeFromTheItems changes the index mid-test.
		DM.getInstance().setContext(RuntimeEnvironment.getApplication());
		DM.getInstance().setSelectedScenarioIdx(0); // Globals sequence 0 holds 17 movies
	}

	/** An item of 1 good (100 points), or 8 good and 2 bad (90 points). */
	private static BrushingItem item(int partId, boolean perfect, long duration) {
		BrushingItem item = new BrushingItem();
		item.setPartId(partId);
		item.setGoodCnt(perfect ? 1 : 8);
		item.setBadCnt(perfect ? 0 : 2);
		item.setDuration(duration);
		return item;
	}

	/** A result at noon of 2024-01-dd with n perfect items: total point 100 * n / 17. */
	private static BrushingResult result(int day, int n) {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, day, 12, 0, 0);
		BrushingResult r = new BrushingResult();
		r.setBrushingDate(c.getTimeInMillis());
		for (int i = 0; i < n; i++)
			r.getResultList().add(item(i, true, 1000));
		return r;
	}

	@Test
	public void totalsAndPointsComeFromTheItems() {
		BrushingResult r = new BrushingResult();
		// The 999 set here is not what getElapsedTime returns below: the elapsed time is summed
		// from the items' durations, 70 + 50 + 0 = 120.
		r.setElapsedTime(999);
		r.getResultList().addAll(Arrays.asList(item(3, false, 70), item(3, true, 50), item(5, true, 0)));
		// The valid time below is 120 × ((90 + 100 + 100) / 3) / 100 = 116.
		assertEquals(120, r.getTotalBrushingTime());
		assertEquals(120, r.getElapsedTime());
		// 120 scaled by the mean point (90 + 100 + 100) / 3
		assertEquals(116, r.getValidBrushingTime());
		// Part 3 sums its two items, 90 + 100 = 190; a part with no items gives 0.
		assertEquals(190, r.getPartPointByPartId(3));
		assertEquals(0, r.getPartPointByPartId(7));
		// 290 over the 17 movies of the selected scenario, then of scenario 1's 25
		assertEquals(17, r.getTotalPoint());
		DM.getInstance().setSelectedScenarioIdx(1);
		// 290 / 25 is 11.6 and is asserted as 11, so the point is truncated, not rounded.
		assertEquals(11, r.getTotalPoint());
	}

	@Test
	public void balanceRatiosShareTheirCounts() {
		BrushingResult r = new BrushingResult();
		r.setLeftBalanceCnt(3);
		r.setRightBalanceCnt(1);
		r.setUpBalanceCnt(2);
		r.setDownBalanceCnt(4);
		// Left plus right is 4 of all 10 counts, 0.4; down is 4 of 10, also 0.4; left is 3 of the
		// horizontal 4, 0.75; down is 4 of the vertical 6.
		assertEquals(0.4f, r.getHorizontalBalanceRatio(), 1e-6);
		assertEquals(0.4f, r.getDownBalanceRatioOnAllOrientation(), 1e-6);
		assertEquals(0.75f, r.getLeftBalanceRatioOnHorizontal(), 1e-6);
		assertEquals(4f / 6f, r.getDownBalanceRatioOnVertical(), 1e-6);
	}

	@Test
	public void emptyResultGivesZeroesNotNaN() {
		BrushingResult r = new BrushingResult();
		// With no items and no balance counts every divisor is zero, and the results must still
		// come back as 0.
		assertEquals(0, r.getValidBrushingTime());
		assertEquals(0f, r.getVerticalBalanceRatio(), 0f);
		assertEquals(0f, r.getUpBalanceRatioOnVertical(), 0f);
	}

	@Test
	public void pointsAreAveragedPerDayCountedFromTheStartWeekday() {
		BrushingResult thu = result(4, 17), mon1 = result(8, 17), mon2 = result(8, 0), sun = result(7, 17);
		// The list is out of date order; the constructor sorts this same list by date, as the two
		// assertSame checks prove.
		ArrayList<BrushingResult> list = new ArrayList<>(Arrays.asList(mon1, sun, thu, mon2));
		// starts on Thursday 2024-01-04: Thursday is slot 0, Sunday wraps to 3, Monday to 4
		GraphData graph = new GraphData(thu.getBrushingDate(), 0, 700, 200, list);
		assertSame(thu, list.get(0));
		assertSame(sun, list.get(1));

		ArrayList<Point2D> coords = graph.getBrushingPointCoordList();
		// Four results give three points: both Monday results share slot 4 and average (100 + 0) /
		// 2 = 50. x is the slot index, and with 200 as the fourth argument y = 200 × (100 − val) /
		// 100, so 100 plots at 0 and 50 at 100.
		assertEquals(3, coords.size());
		assertPoint(coords.get(0), 0, 0, 100);
		assertPoint(coords.get(1), 3, 0, 100);
		assertPoint(coords.get(2), 4, 100, 50);
	}

	@Test
	public void balancePointsPlotTheChosenShare() {
		BrushingResult r = result(4, 1);
		r.setLeftBalanceCnt(3);
		r.setRightBalanceCnt(1);
		r.setUpBalanceCnt(1);
		r.setDownBalanceCnt(3);
		GraphData graph = new GraphData(r.getBrushingDate(), 0, 700, 100, new ArrayList<>(Arrays.asList(r)));
		// Left holds 3 of the 4 horizontal counts, so its share 75 plots at y 25 with height 100,
		// and right gets the other 25; up and down split 1 and 3 the same way.
		assertPoint(graph.getBrushingBalanceCoordList(GraphData.DIRECTION_LEFT).get(0), 0, 25, 75);
		assertPoint(graph.getBrushingBalanceCoordList(GraphData.DIRECTION_RIGHT).get(0), 0, 75, 25);
		assertPoint(graph.getBrushingBalanceCoordList(GraphData.DIRECTION_UP).get(0), 0, 75, 25);
		assertPoint(graph.getBrushingBalanceCoordList(GraphData.DIRECTION_DOWN).get(0), 0, 25, 75);
	}

	private static void assertPoint(Point2D p, int x, int y, int val) {
		assertEquals("x", x, p.getX());
		assertEquals("y", y, p.getY());
		assertEquals("val", val, p.getVal());
	}
}
