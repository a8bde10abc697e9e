/*
 * Runs one new thread per request that fetches a URL's picture into a file cache when it is
 * missing, decodes it and hands the bitmap to the main thread, which sets it only if the view
 * still carries that URL.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Puts the picture of a URL on an ImageView. The file is fetched off the main thread into the
 * image cache at Globals.USER_IMG_FILE_PATH + "/" + URLEncoder.encode(url) (BrushingResultGraphView
 * reads it there), fetched only when not cached yet, decoded to the requested size and set on the
 * main thread. The view is tagged with the URL, so a list row that shows another URL by then is
 * left alone.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";
	private static final boolean DEBUG = true;

	public static void download(final String url, final ImageView view, final int reqW, final int reqH) {
		// The tag is set before the thread starts, so a later call for the same view replaces it
		// and this result is dropped at the check below.
		view.setTag(url);
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = Globals.USER_IMG_FILE_PATH + "/" + URLEncoder.encode(url);
				if (!Util.getInstance().isExistedFile(path)) {
					fetch(url, path);
				}
				// The bitmap is null when the fetch failed or the file is no image, and the view
				// then keeps what it shows.
				final Bitmap bitmap = Util.getInstance().safeDecodeBitmapFromFile(path, reqW, reqH);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Writes to a temporary file first, so a failed transfer leaves nothing in the cache.
	 */
	private static void fetch(String url, String path) {
		Util.getInstance().makeImageCacheDir();
		// The thread id in the name keeps two threads fetching the same URL from writing one
		// temporary file.
		File tmp = new File(path + ".tmp" + Thread.currentThread().getId());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			// Only a complete transfer reaches the cache name, which the existence check in
			// download() then finds.
			tmp.renameTo(new File(path));
		} catch (Exception e) {
			Util.getInstance().printLog(DEBUG, TAG, "[fetch] " + url + " : " + e);
			tmp.delete();
		}
	}
}
