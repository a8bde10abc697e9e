/*
 * Pumps the main looper 150 times by 20 ms, each time followed by a real 20 ms sleep. Then it
 * prints every visible non-empty text depth-first, draws the decor view into
 * target/main-screen.png, and stops BM's connection task.
 */
package com.valvovan.mom_brush.rolling.advanced.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.ActMain;
import com.valvovan.mom_brush.rolling.advanced.common.BM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example (README): Robolectric hosts the app. The host's part is done by Host and
 * HostApplication (server stand-in, Bluetooth with the toothbrush stand-in, media info); then
 * ActMain starts as the launcher would start it, and its screen is printed and saved as a PNG.
 * Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToothbrushStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.prepare();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen (toothbrush status " + BM.getInstance().getBtConnStatus() + "):");
		print(screen);

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		BM.getInstance().stopBtConnectionTask();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
