package com.valvovan.mom_brush.rolling.advanced.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the toothbrush, a Bluetooth device that is not rebuilt here: a Robolectric shadow of
 * BluetoothDevice (enable it with @Config(shadows = ToothbrushStandIn.class)). Each RFCOMM socket
 * is a Robolectric BluetoothSocket whose connect takes CONNECT_MILLIS, as paging a device does.
 * Once BM has connected it, a thread feeds it packets in BM's format (see common.BM), 100 a second,
 * of the motion the run chose: the brush rests for REST packets, then makes one stroke of STROKE
 * packets (acceleration strength * sin), again and again, until the socket is closed or the link
 * is dropped. The tilt (pitch, head above the grip +), the angle (roll of the bristles: 0 up,
 * 90 right, 180 down, 270 left), the stroke and the battery are the run's; the readings are the
 * gravity of that pose plus the stroke, nothing of BM's decisions.
 */
@Implements(BluetoothDevice.class)
public class ToothbrushStandIn extends ShadowBluetoothDevice {
	public static final int STROKE_UP = 1;
	public static final int STROKE_DOWN = 2;
	public static final int STROKE_TOWARD_HEAD = 3;
	public static final int STROKE_TOWARD_GRIP = 4;
	
	private static final int CONNECT_MILLIS = 500;
	private static final int REST = 10;
	private static final int STROKE = 20;
	
	private static volatile int s_tilt = 30;
	private static volatile int s_angle = 270;
	private static volatile int s_stroke = STROKE_DOWN;
	private static volatile int s_strength = 400;
	private static volatile int s_battery = 80;
	private static volatile boolean s_failNextConnect = false;
	private static volatile Link s_link = null;
	
	/** The motion of the next strokes: tilt and angle in degrees, strength in milli-g (0: rest). */
	public static void setMotion(int tilt, int angle, int stroke, int strength) {
		s_tilt = tilt;
		s_angle = angle;
		s_stroke = stroke;
		s_strength = strength;
	}
	
	public static void setBattery(int percent) {
		s_battery = percent;
	}
	
	/** The next connect is refused. */
	public static void failNextConnect() {
		s_failNextConnect = true;
	}
	
	/** The link of the last socket breaks, as when the brush goes out of range. */
	public static void dropLink() {
		Link link = s_link;
		if (link != null) {
			link.m_dropped = true;
		}
	}
	
	public static void reset() {
		setMotion(30, 270, STROKE_DOWN, 400);
		s_battery = 80;
		s_failNextConnect = false;
		dropLink();
		s_link = null;
	}
	
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		if (s_failNextConnect) {
			s_failNextConnect = false;
			// a closed Robolectric socket throws this from connect()
			shadowSocket.setConnectException(new IOException("connection refused"));
			socket.close();
		} else {
			shadowSocket.blockConnect();
			s_link = new Link(socket, shadowSocket);
			s_link.start();
		}
		return socket;
	}
	
	private static class Link extends Thread {
		private final BluetoothSocket m_socket;
		private final ShadowBluetoothSocket m_shadowSocket;
		private final OutputStream m_out;
		private volatile boolean m_dropped = false;
		
		Link(BluetoothSocket socket, ShadowBluetoothSocket shadowSocket) {
			super("toothbrush stand-in");
			setDaemon(true);
			m_socket = socket;
			m_shadowSocket = shadowSocket;
			m_out = shadowSocket.getInputStreamFeeder();
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(CONNECT_MILLIS);
				m_shadowSocket.unblockConnect();
				for (int i = 0; i < 500 && !m_socket.isConnected(); i++) {
					Thread.sleep(10);
				}
				double[] up = null;
				double[] dir = null;
				int strength = 0;
				for (int k = 0; m_socket.isConnected() && !m_dropped; k = (k + 1) % (REST + STROKE)) {
					if (k == 0) {
						double p = Math.toRadians(s_tilt), r = Math.toRadians(s_angle);
						up = new double[] { Math.sin(p), Math.cos(p) * Math.sin(r), Math.cos(p) * Math.cos(r) };
						// the handle's level line: the handle less its part along gravity
						double[] level = new double[] { 1 - up[0] * up[0], -up[0] * up[1], -up[0] * up[2] };
						double len = Math.max(1e-6, Math.cos(p));
						switch (s_stroke) {
						case STROKE_UP: dir = up.clone(); break;
						case STROKE_DOWN: dir = new double[] { -up[0], -up[1], -up[2] }; break;
						case STROKE_TOWARD_HEAD: dir = new double[] { level[0] / len, level[1] / len, level[2] / len }; break;
						default: dir = new double[] { -level[0] / len, -level[1] / len, -level[2] / len }; break;
						}
						strength = s_strength;
					}
					double a = k < REST ? 0 : strength * Math.sin(2 * Math.PI * (k - REST) / STROKE);
					m_out.write(packet(s_battery, (int) Math.round(1000 * up[2] + a * dir[2]),
							(int) Math.round(1000 * up[1] + a * dir[1]), (int) Math.round(1000 * up[0] + a * dir[0])));
					m_out.flush();
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				// BM stopped reading
			} finally {
				try {
					m_out.close();
				} catch (IOException e) {
					// nothing left to close
				}
			}
		}
	}
	
	/** One packet in BM's format; the vibration levels are the motor's idle 0. */
	static byte[] packet(int battery, int az, int ay, int ax) {
		byte[] b = new byte[14];
		b[0] = (byte) 0xA5;
		b[1] = (byte) battery;
		b[3] = (byte) (az >> 8);
		b[4] = (byte) az;
		b[5] = (byte) (ay >> 8);
		b[6] = (byte) ay;
		b[7] = (byte) (ax >> 8);
		b[8] = (byte) ax;
		int sum = 0;
		for (int i = 1; i <= 11; i++) {
			sum += b[i] & 0xFF;
		}
		b[12] = (byte) sum;
		b[13] = (byte) 0x5A;
		return b;
	}
}
