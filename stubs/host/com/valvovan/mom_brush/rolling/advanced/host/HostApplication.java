package com.valvovan.mom_brush.rolling.advanced.host;

import android.app.Application;

import java.io.IOException;

import nmserver.NMServer;

/**
 * The host's part, not the app's: under Robolectric (named in robolectric.properties) the
 * application starts the server stand-in once per run and points NM at it, before any screen
 * reaches NM.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			NMServer.startForTests();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
