/*
 * Connects to one toothbrush over an RFCOMM socket on a worker thread, cuts its bytes into checked
 * 14-byte packets and turns their acceleration into battery, roll and decision messages for the
 * Handler set last. The status, battery level and decision rule are volatile fields that the UI
 * thread reads or sets while BtConnectionTask runs, and all per-connection state lives in the
 * task. startBTConnectionTask always cancels the old task first, and report() lets only the
 * current task change the status, so a late failure of an old task cannot undo a newer connection.
 * Codes: 1000 status, 1010 error (3 connect, 4 read), 1020 battery, 1030 roll, 1040 decision.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valvovan.mom_brush.rolling.advanced.data.BrushingData;
import com.valvovan.mom_brush.rolling.advanced.data.MBPacket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * @brief		The link to the toothbrush over Bluetooth RFCOMM (serial port profile) and the brushing
 *				decisions made from its packets.
 *
 * Packet (14 bytes, about 100 a second):
 *   [0] 0xA5 start, [1] battery percent 0..100, [2] reserved
 *   [3..4] az, [5..6] ay, [7..8] ax: acceleration in milli-g, signed 16 bit, high byte first;
 *           x runs along the handle toward the head, z along the bristles. At rest the reading is
 *           the "up" of gravity (handle level, bristles up: az = 1000).
 *   [9] vibZ, [10] vibY, [11] vibX: the motor's vibration levels 0..255 (kept, not judged)
 *   [12] low byte of the sum of bytes 1..11, [13] 0x5A end
 *
 * Decisions: at rest the reading is gravity; it gives the roll (bristles 0 up, 90 right, 180 down,
 * 270 left; sent as 1030) and the pitch (head above the grip +). A stroke starts when the reading
 * leaves gravity by MOVE_THRESHOLD and ends after QUIET_PACKETS packets changing by less than
 * STILL_THRESHOLD; the reading less gravity is summed to a velocity and a travel, and the changes
 * of the reading to a strength (about 4 x the stroke's peak). At its end, while a rule is set:
 * strength under STROKE_MIN_STRENGTH -> 1, pitch band not the rule's position -> 4, roll quadrant
 * not the rule's pose -> 3, travel (up/down along gravity, left/right = toward the head/grip along
 * the handle's level line) not the rule's direction -> 2, else 0. IDLE_PACKETS at rest -> 1.
 * The balances count the moving packets by the direction of their velocity.
 */
public class BM {
	private static final String TAG = "BM";
	private static final boolean DEBUG = false;
	
	/**
	 * The service record the RFCOMM socket asks the device for; a device that does not offer it
	 * fails in connect() and reports error 3.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static final int PACKET_SIZE = 14;
	private static final int PACKET_START = 0xA5;
	private static final int PACKET_END = 0x5A;
	
	private static final int MOVE_THRESHOLD = 50;		// mg
	/**
	 * Compared with the sum of the three per-axis changes between two packets, e.g. changes of 3 +
	 * 4 + 2 = 9 count as still.
	 */
	private static final int STILL_THRESHOLD = 10;		// mg between two packets
	/**
	 * At about 100 packets a second, 5 quiet packets end a stroke after roughly 50 ms, 200 packets
	 * cap a stroke at about 2 s, and 300 resting packets send an idle decision after about 3 s.
	 */
	private static final int QUIET_PACKETS = 5;
	private static final int MAX_STROKE_PACKETS = 200;
	private static final int STROKE_MIN_STRENGTH = 800;	// mg, summed changes
	private static final int IDLE_PACKETS = 300;
	private static final int PITCH_LEVEL = 15;			// degrees
	private static final int PITCH_STEEP = 55;
	private static final int ROLL_REPORT_STEP = 2;		// degrees
	
	/**
	 * These are the results of direction(), not the BrushingDecision direction codes; decide()
	 * maps one onto the other.
	 */
	private static final int DIR_NONE = 0;
	private static final int DIR_UP = 1;
	private static final int DIR_DOWN = 2;
	private static final int DIR_LEFT = 3;
	private static final int DIR_RIGHT = 4;
	
	private static BM m_instance = null;
	
	private Context m_context;
	private String m_strAppName = "";
	private volatile Handler m_externalHandler;
	private volatile int m_btConnStatus = 0;
	private volatile int m_batteryLevel = 0;
	private volatile int m_decisionRule = -1;
	/**
	 * The only task that may report; it is read and replaced only under BM's lock.
	 */
	private BtConnectionTask m_connTask;
	
	public static synchronized BM getInstance() {
		if (m_instance == null) {
			m_instance = new BM();
		}
		return m_instance;
	}
	
	private BM() {
	}
	
	public void setContext(Context context) {
		m_context = context.getApplicationContext();
	}
	
	public void setStrAppName(String name) {
		m_strAppName = name;
	}
	
	/**
	 * Every message goes to the handler set last.
	 */
	public void setExternalBtMsgHandler(Handler handler) {
		m_externalHandler = handler;
	}
	
	/**
	 * 0 none, 1 connecting, 2 connected
	 */
	public int getBtConnStatus() {
		return m_btConnStatus;
	}
	
	public int getBatteryLevel() {
		return m_batteryLevel;
	}
	
	/**
	 * A rule of BrushingDecision, or -1 for no decisions.
	 */
	public void setDecisionRule(int rule) {
		m_decisionRule = rule;
	}
	
	public synchronized void startBTConnectionTask() {
		Util.getInstance().printLog(DEBUG, TAG, "[startBTConnectionTask] " + m_strAppName);
		// Stopping first leaves at most one task alive, and the old task's messages stop because
		// cancel() sets its flag and closes its socket, which makes a blocked connect or read
		// throw.
		stopBtConnectionTask();
		m_btConnStatus = 1;
		m_connTask = new BtConnectionTask(DM.getInstance().getDeviceId());
		m_connTask.start();
	}
	
	public synchronized void stopBtConnectionTask() {
		Util.getInstance().printLog(DEBUG, TAG, "[stopBtConnectionTask]");
		if (m_connTask != null) {
			m_connTask.cancel();
			m_connTask = null;
		}
		m_btConnStatus = 0;
	}
	
	private void sendMsg(int what, int arg1, Bundle data) {
		// The volatile is read once into a local, so the null check and the send use the same
		// handler even if another thread changes it meanwhile.
		Handler handler = m_externalHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(what, arg1, 0);
			if (data != null) {
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Sets the status and reports it when the task is still the current one.
	 */
	private boolean report(BtConnectionTask task, int status, int error) {
		// The check and the status change share the lock with start and stop, so a task replaced
		// in between gets false and its status is dropped; status 0 also clears m_connTask, so a
		// later stop has nothing to cancel.
		synchronized (this) {
			if (m_connTask != task) {
				return false;
			}
			m_btConnStatus = status;
			if (status == 0) {
				m_connTask = null;
			}
		}
		if (error != 0) {
			sendMsg(1010, error, null);
		}
		sendMsg(1000, status, null);
		return true;
	}
	
	/**
	 * One connection attempt and its read loop; m_socket and m_canceled are also touched by
	 * cancel() from another thread, the other fields only by this one.
	 */
	private class BtConnectionTask extends Thread {
		private final String m_address;
		private volatile BluetoothSocket m_socket;
		private volatile boolean m_canceled = false;
		
		private final MBPacket m_packet = new MBPacket();
		private final BrushingData m_data = new BrushingData();
		/**
		 * Room for 16 packets; reads append after m_bufLen and parsePackets moves the unread tail
		 * to the front, leaving at most 13 bytes, so the next read always has space.
		 */
		private final byte[] m_buf = new byte[PACKET_SIZE * 16];
		private int m_bufLen = 0;
		
		private boolean m_firstPacket = true;
		private int m_ruleSeen = -1;
		private int m_sentRoll = -1000;
		private int m_idleCnt = 0;
		private int m_quietCnt = 0;
		/**
		 * m_gravity is the resting reading, moved slowly while still and reset at each stroke's
		 * end; velocity and travel are sums over one stroke.
		 */
		private final float[] m_gravity = new float[3];
		private final float[] m_velocity = new float[3];
		private final float[] m_travel = new float[3];
		
		BtConnectionTask(String address) {
			super(m_strAppName + " BT");
			m_address = address;
		}
		
		/**
		 * Messages of a stopped task are dropped.
		 */
		private void post(int what, int arg1, Bundle data) {
			if (!m_canceled) {
				sendMsg(what, arg1, data);
			}
		}
		
		void cancel() {
			m_canceled = true;
			closeSocket();
		}
		
		private void closeSocket() {
			try {
				if (m_socket != null) {
					m_socket.close();
				}
			} catch (IOException e) {
				Util.getInstance().printLog(DEBUG, TAG, "[closeSocket] " + e);
			}
		}
		
		@Override
		public void run() {
			post(1000, 1, null);
			InputStream in;
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(m_address);
				m_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				// cancel() may have run while m_socket was still null and closed nothing, so the
				// socket is closed here instead of connected.
				if (m_canceled) {
					closeSocket();
					return;
				}
				m_socket.connect();
				in = m_socket.getInputStream();
			} catch (Exception e) {
				Util.getInstance().printLog(DEBUG, TAG, "[run] connect failed : " + e);
				closeSocket();
				if (!m_canceled) {
					report(this, 0, 3);
				}
				return;
			}
			// False means a newer task has replaced this one, so the connection is dropped without
			// a message.
			if (!report(this, 2, 0)) {
				closeSocket();
				return;
			}
			
			try {
				int len;
				// read blocks until bytes arrive, returns -1 at the end of the stream and throws
				// once the socket is closed; any of these ends the loop.
				while ((len = in.read(m_buf, m_bufLen, m_buf.length - m_bufLen)) > 0) {
					m_bufLen += len;
					parsePackets();
				}
			} catch (IOException e) {
				Util.getInstance().printLog(DEBUG, TAG, "[run] read failed : " + e);
			}
			closeSocket();
			if (!m_canceled) {
				report(this, 0, 4);
			}
		}
		
		private void parsePackets() {
			int pos = 0;
			// Resynchronizes byte by byte: a bad frame byte or checksum advances one position, so
			// a real packet that starts inside damaged bytes is still found.
			while (m_bufLen - pos >= PACKET_SIZE) {
				if ((m_buf[pos] & 0xFF) != PACKET_START || (m_buf[pos + PACKET_SIZE - 1] & 0xFF) != PACKET_END) {
					pos++;
					continue;
				}
				int sum = 0;
				for (int i = 1; i <= 11; i++) {
					sum += m_buf[pos + i] & 0xFF;
				}
				// Only the low byte of the sum is sent, e.g. a sum of 300 must match 300 & 0xFF =
				// 44 in byte 12.
				if ((sum & 0xFF) != (m_buf[pos + 12] & 0xFF)) {
					pos++;
					continue;
				}
				m_packet.setBattery(m_buf[pos + 1] & 0xFF);
				m_packet.setReserved(m_buf[pos + 2] & 0xFF);
				// High byte first, and the short cast keeps the sign: bytes 0xFC 0x18 give -1000.
				m_packet.setAz((short) (((m_buf[pos + 3] & 0xFF) << 8) | (m_buf[pos + 4] & 0xFF)));
				m_packet.setAy((short) (((m_buf[pos + 5] & 0xFF) << 8) | (m_buf[pos + 6] & 0xFF)));
				m_packet.setAx((short) (((m_buf[pos + 7] & 0xFF) << 8) | (m_buf[pos + 8] & 0xFF)));
				m_packet.setVibZ(m_buf[pos + 9] & 0xFF);
				m_packet.setVibY(m_buf[pos + 10] & 0xFF);
				m_packet.setVibX(m_buf[pos + 11] & 0xFF);
				pos += PACKET_SIZE;
				if (!m_canceled) {
					processPacket();
				}
			}
			System.arraycopy(m_buf, pos, m_buf, 0, m_bufLen - pos);
			m_bufLen -= pos;
		}
		
		private void processPacket() {
			if (m_firstPacket || m_packet.getBattery() != m_batteryLevel) {
				m_batteryLevel = m_packet.getBattery();
				post(1020, m_batteryLevel, null);
			}
			
			int rule = m_decisionRule;
			if (rule != m_ruleSeen) {
				m_ruleSeen = rule;
				m_idleCnt = 0;
				m_data.setLeftBalance(0);
				m_data.setRightBalance(0);
				m_data.setUpBalance(0);
				m_data.setDownBalance(0);
			}
			
			m_data.setPrevAccX(m_data.getCurrAccX());
			m_data.setPrevAccY(m_data.getCurrAccY());
			m_data.setPrevAccZ(m_data.getCurrAccZ());
			m_data.setCurrAccX(m_packet.getAx());
			m_data.setCurrAccY(m_packet.getAy());
			m_data.setCurrAccZ(m_packet.getAz());
			float[] acc = new float[] { m_packet.getAx(), m_packet.getAy(), m_packet.getAz() };
			if (m_firstPacket) {
				System.arraycopy(acc, 0, m_gravity, 0, 3);
				m_firstPacket = false;
				updateOrientation();
				return;
			}
			
			float[] dyn = new float[3];
			for (int i = 0; i < 3; i++) {
				dyn[i] = acc[i] - m_gravity[i];
			}
			if (!m_data.isMoving()) {
				// At rest the estimate follows the reading by a quarter of the gap per packet,
				// e.g. z 1000 and a reading of 1020 give 1005.
				if (length(dyn) < MOVE_THRESHOLD) {
					for (int i = 0; i < 3; i++) {
						m_gravity[i] += (acc[i] - m_gravity[i]) / 4;
					}
					updateOrientation();
					// This happens only while a rule is set; sendDecision clears m_idleCnt, so a
					// brush left still sends 1 again every 300 packets.
					if (rule != -1 && ++m_idleCnt >= IDLE_PACKETS) {
						sendDecision(1);
					}
					return;
				}
				m_data.setMoving(true);
				m_data.setAccumulatedCnt(0);
				m_data.setSumAccDX(0);
				m_data.setSumAccDY(0);
				m_data.setSumAccDZ(0);
				m_quietCnt = 0;
				for (int i = 0; i < 3; i++) {
					m_velocity[i] = 0;
					m_travel[i] = 0;
				}
			}
			
			m_data.increaseAccumulatedCnt();
			m_data.addSumAccDX(Math.abs(m_data.getCurrAccX() - m_data.getPrevAccX()));
			m_data.addSumAccDY(Math.abs(m_data.getCurrAccY() - m_data.getPrevAccY()));
			m_data.addSumAccDZ(Math.abs(m_data.getCurrAccZ() - m_data.getPrevAccZ()));
			for (int i = 0; i < 3; i++) {
				// These are plain sums per packet without a time step; only their direction is
				// used, not their size.
				m_velocity[i] += dyn[i];
				m_travel[i] += m_velocity[i];
			}
			if (rule != -1) {
				switch (direction(m_velocity)) {
				case DIR_UP: m_data.increaseUpBalance(); break;
				case DIR_DOWN: m_data.increaseDownBalance(); break;
				case DIR_LEFT: m_data.increaseLeftBalance(); break;
				case DIR_RIGHT: m_data.increaseRightBalance(); break;
				}
			}
			
			boolean still = Math.abs(m_data.getCurrAccX() - m_data.getPrevAccX())
					+ Math.abs(m_data.getCurrAccY() - m_data.getPrevAccY())
					+ Math.abs(m_data.getCurrAccZ() - m_data.getPrevAccZ()) < STILL_THRESHOLD;
			m_quietCnt = still ? m_quietCnt + 1 : 0;
			if (m_quietCnt >= QUIET_PACKETS || m_data.getAccumulatedCnt() >= MAX_STROKE_PACKETS) {
				m_data.setMoving(false);
				if (rule != -1) {
					// decide() sees the roll and pitch set while resting before the stroke, since
					// updateOrientation runs only after it.
					sendDecision(decide(rule));
				}
				// The brush may now rest at a new angle, so gravity restarts from the last reading
				// instead of the old estimate.
				System.arraycopy(acc, 0, m_gravity, 0, 3);
				updateOrientation();
			}
		}
		
		/**
		 * Roll and pitch of the resting brush; the roll goes to 1030 when it moved ROLL_REPORT_STEP.
		 */
		private void updateOrientation() {
			// atan2(y, z) gives 0 with the bristles up and 90 with them right; the next line moves
			// -90 to 270 so the roll stays in 0..359.
			int roll = (int) Math.round(Math.toDegrees(Math.atan2(m_gravity[1], m_gravity[2])));
			roll = (roll + 360) % 360;
			int pitch = (int) Math.round(Math.toDegrees(Math.atan2(m_gravity[0],
					Math.sqrt(m_gravity[1] * m_gravity[1] + m_gravity[2] * m_gravity[2]))));
			m_data.setRoll(roll);
			m_data.setPitch(pitch);
			int diff = Math.abs(roll - m_sentRoll) % 360;
			if (Math.min(diff, 360 - diff) >= ROLL_REPORT_STEP) {
				m_sentRoll = roll;
				post(1030, roll, null);
			}
		}
		
		/**
		 * Up/down along gravity, left (toward the head) / right along the handle's level line.
		 */
		private int direction(float[] v) {
			float g = length(m_gravity);
			if (g == 0) {
				return DIR_NONE;
			}
			float gx = m_gravity[0] / g, gy = m_gravity[1] / g, gz = m_gravity[2] / g;
			float vertical = v[0] * gx + v[1] * gy + v[2] * gz;
			// level is the horizontal share of the handle axis; below 0.1, with the handle within
			// about 6 degrees of vertical, there is no usable level line and along is 0.
			float level = (float) Math.sqrt(Math.max(0, 1 - gx * gx));
			float along = level < 0.1f ? 0 : (v[0] - vertical * gx) / level;
			if (vertical == 0 && along == 0) {
				return DIR_NONE;
			}
			// Ties go to vertical, e.g. gravity (0, 0, 1000) and v (30, 0, -50) give vertical -50
			// and along 30, so DIR_DOWN.
			if (Math.abs(vertical) >= Math.abs(along)) {
				return vertical > 0 ? DIR_UP : DIR_DOWN;
			}
			return along > 0 ? DIR_LEFT : DIR_RIGHT;
		}
		
		private int decide(int rule) {
			// The checks run in a fixed order, so when several fail the first one wins: strength
			// 1, position 4, pose 3, direction 2.
			int strength = m_data.getSumAccDX() + m_data.getSumAccDY() + m_data.getSumAccDZ();
			if (strength < STROKE_MIN_STRENGTH) {
				return 1;
			}
			
			int pitch = m_data.getPitch();
			int position;
			if (pitch >= PITCH_STEEP) {
				position = BrushingDecision.POSITION_UPPER_STEEP;
			} else if (pitch >= PITCH_LEVEL) {
				position = BrushingDecision.POSITION_UPPER;
			} else if (pitch > -PITCH_LEVEL) {
				position = BrushingDecision.POSITION_LEVEL;
			} else if (pitch > -PITCH_STEEP) {
				position = BrushingDecision.POSITION_LOWER;
			} else {
				position = BrushingDecision.POSITION_LOWER_STEEP;
			}
			if (position != rule / 100) {
				return 4;
			}
			
			// Adding 45 centres each quadrant on its axis: roll 44 gives 0 (up), 46 gives 1
			// (right), and 315 gives 0.
			int pose = ((m_data.getRoll() + 45) % 360) / 90;
			if (pose != rule % 10) {
				return 3;
			}
			
			int dir = direction(m_travel);
			boolean dirOk;
			// This is the tens digit, e.g. 211 gives 1; any digit other than down or up is judged
			// as horizontal.
			switch (rule / 10 % 10) {
			case BrushingDecision.DIRECTION_DOWN:
				dirOk = dir == DIR_DOWN;
				break;
			case BrushingDecision.DIRECTION_UP:
				dirOk = dir == DIR_UP;
				break;
			default:
				dirOk = dir == DIR_LEFT || dir == DIR_RIGHT;
				break;
			}
			return dirOk ? 0 : 2;
		}
		
		private void sendDecision(int result) {
			// The balances go out as a snapshot and restart from zero, and the idle count restarts
			// so the next idle decision counts from this one.
			Bundle bundle = new Bundle();
			bundle.putInt("left_balance", m_data.getLeftBalance());
			bundle.putInt("right_balance", m_data.getRightBalance());
			bundle.putInt("up_balance", m_data.getUpBalance());
			bundle.putInt("down_balance", m_data.getDownBalance());
			m_data.setLeftBalance(0);
			m_data.setRightBalance(0);
			m_data.setUpBalance(0);
			m_data.setDownBalance(0);
			m_idleCnt = 0;
			post(1040, result, bundle);
		}
	}
	
	private static float length(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}
}
