/*
 * Draws and copies a tiny bitmap first, then starts NMServer, rethrowing an IOException as
 * IllegalStateException.
 */
package com.valvovan.mom_brush.rolling.advanced.host;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;

import nmserver.NMServer;

/**
 * The host's part, not the app's: under Robolectric (named in robolectric.properties) the
 * application starts the server stand-in once per run and points NM at it, before any screen
 * reaches NM. It also has native graphics set up its NIO class references here, on the main
 * thread: set up first on a thread that decodes images in the background, they abort the JVM
 * ("Class not found: java/nio/FloatBuffer").
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(16));
		try {
			NMServer.startForTests();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
