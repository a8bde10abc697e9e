/*
 * Start calls prepare before building ActMain, and prepare resets ToothbrushStandIn before
 * anything else. await interleaves 20 ms main-looper idles with 20 ms real sleeps for up to 250
 * rounds, so background threads can post back.
 */
package com.valvovan.mom_brush.rolling.advanced.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valvovan.mom_brush.rolling.advanced.common.DM;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone gives the app, for tests and the start example: Bluetooth on with
 * the toothbrush stand-in bonded and registered in DM, and media info for every clip and sound
 * the player opens. Use with @Config(shadows = ToothbrushStandIn.class).
 */
public final class Host {
	public static final String BRUSH_ADDRESS = "00:11:22:AA:BB:CC";
	public static final String BRUSH_NAME = "Toothbrush";
	/** Length of every clip and sound; the scenario parts play 10 s each. */
	public static final int MEDIA_MILLIS = 10000;

	private Host() {
	}

	public static void prepare() {
		ToothbrushStandIn.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice brush = adapter.getRemoteDevice(BRUSH_ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(brush)).setName(BRUSH_NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(brush));

		DM.getInstance().setContext(RuntimeEnvironment.getApplication());
		DM.getInstance().setDeviceId(BRUSH_ADDRESS);
		DM.getInstance().setDeviceName(BRUSH_NAME);

		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
	}

	/**
	 * Runs the main looper, while the app's background work goes on, until done holds (5 s at
	 * most); returns whether it holds.
	 */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}
}
