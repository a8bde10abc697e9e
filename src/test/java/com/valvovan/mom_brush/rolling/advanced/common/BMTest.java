/*
 * Exercises the BM singleton's connection task with ToothbrushStandIn installed as a Robolectric
 * shadow. setUp registers a handler that copies every message BM sends into m_msgs. await polls
 * that list, draining the main looper and sleeping between rounds so work outside the main looper
 * can progress. tearDown clears the decision rule, stops the task and resets ToothbrushStandIn, so
 * each test starts disconnected with default settings.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvovan.mom_brush.rolling.advanced.ActMain;
import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.host.Host;
import com.valvovan.mom_brush.rolling.advanced.host.ToothbrushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
public class BMTest {
	private final List<Message> m_msgs = new ArrayList<Message>();
	/**
	 * BM is a process-wide singleton, so any state a test sets survives into the next test unless
	 * tearDown undoes it.
	 */
	private final BM m_bm = BM.getInstance();

	@Before
	public void setUp() {
		Host.prepare();
		m_bm.setExternalBtMsgHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The looper recycles a message once handleMessage returns, so a copy is stored
				// instead of the original.
				m_msgs.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		m_bm.setDecisionRule(-1);
		m_bm.stopBtConnectionTask();
		ToothbrushStandIn.reset();
	}

	/** Waits (bounded) for the first message "what" after the index "from". */
	private Message await(int what, int from) throws InterruptedException {
		// Bounded to 500 rounds of a 10 ms sleep, about 5 s plus idling; it then fails, naming the
		// missing what.
		for (int t = 0; t < 500; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			// from lets a caller skip messages it checks separately; e.g. await(1000, 1) skips
			// index 0, whose arg1 of 1 is asserted on its own.
			for (int i = from; i < m_msgs.size(); i++) {
				if (m_msgs.get(i).what == what) {
					return m_msgs.get(i);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no message " + what);
	}

	@Test
	public void connectsAndReportsBatteryAndRoll() throws Exception {
		ToothbrushStandIn.setBattery(15);
		m_bm.startBTConnectionTask();
		// Status is 1 right after the start call, before any message is drained, and becomes 2
		// once the connected message arrives.
		assertEquals(1, m_bm.getBtConnStatus());
		Message connected = await(1000, 1);
		assertEquals(1, m_msgs.get(0).arg1);
		assertEquals(2, connected.arg1);
		assertEquals(2, m_bm.getBtConnStatus());
		assertEquals(15, await(1020, 0).arg1);
		assertEquals(15, m_bm.getBatteryLevel());
		assertEquals(270, await(1030, 0).arg1);
	}

	/** The main screen in front warns when the toothbrush reports less than 20 %. */
	@Test
	public void mainScreenWarnsOfALowBattery() throws Exception {
		ToothbrushStandIn.setBattery(15);
		Robolectric.buildActivity(ActMain.class).setup();
		m_bm.startBTConnectionTask();
		String warning = RuntimeEnvironment.getApplication().getString(R.string.bt_device_need_to_charge) + "15%";
		// Polls until the exact warning text is the latest toast or 500 rounds pass; the final
		// assert then reports the mismatch.
		for (int t = 0; t < 500 && !warning.equals(ShadowToast.getTextOfLatestToast()); t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertEquals(warning, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedAndDroppedLinksReportErrors() throws Exception {
		ToothbrushStandIn.failNextConnect();
		m_bm.startBTConnectionTask();
		// A refused connect must end in message 1010 with arg1 3 and leave the status at 0.
		assertEquals(3, await(1010, 0).arg1);
		assertEquals(0, m_bm.getBtConnStatus());

		// Clears the list so the second attempt's messages are looked up from the start.
		m_msgs.clear();
		m_bm.startBTConnectionTask();
		assertEquals(2, await(1000, 1).arg1);
		ToothbrushStandIn.dropLink();
		// Dropping an open link must give 1010 with arg1 4 and return the status to 0.
		assertEquals(4, await(1010, 0).arg1);
		assertEquals(0, m_bm.getBtConnStatus());
	}

	/** Part 4, the upper outer right teeth: head raised, bristles to the left, strokes down. */
	@Test
	public void decidesEachStrokeByTheRule() throws Exception {
		int rule = BrushingDecision.getInstance().getBrushingDecisionRule(4);
		// Each row gives the four setMotion values, then the expected decision arg1. Row 0 is
		// expected to match the rule. Each later row changes one value of row 0 (stroke length
		// 100, stroke up, 90, or -30) and expects a distinct code from 1 to 4.
		int[][] motions = {
			{ 30, 270, ToothbrushStandIn.STROKE_DOWN, 400, 0 },
			{ 30, 270, ToothbrushStandIn.STROKE_DOWN, 100, 1 },
			{ 30, 270, ToothbrushStandIn.STROKE_UP, 400, 2 },
			{ 30, 90, ToothbrushStandIn.STROKE_DOWN, 400, 3 },
			{ -30, 270, ToothbrushStandIn.STROKE_DOWN, 400, 4 },
		};
		for (int[] m : motions) {
			// Drains and clears before each motion, so a 1040 message left over from the previous
			// connection cannot be taken.
			shadowOf(Looper.getMainLooper()).idle();
			m_msgs.clear();
			ToothbrushStandIn.setMotion(m[0], m[1], m[2], m[3]);
			// The rule is set before every start because each round opens a fresh connection;
			// tearDown later sets it back to -1.
			m_bm.setDecisionRule(rule);
			m_bm.startBTConnectionTask();
			Message decision = await(1040, 0);
			assertEquals("motion " + m[4], m[4], decision.arg1);
			// Only the matching stroke carries a data bundle, with a positive down_balance and
			// zero up_balance.
			if (m[4] == 0) {
				assertNotNull(decision.getData());
				assertTrue(decision.getData().getInt("down_balance") > 0);
				assertEquals(0, decision.getData().getInt("up_balance"));
			}
			// Stopping here lets the next round's start connect again with the new motion.
			m_bm.stopBtConnectionTask();
		}
	}
}
