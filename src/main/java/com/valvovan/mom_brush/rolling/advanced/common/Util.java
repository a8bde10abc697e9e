/*
 * Gathers stateless helpers behind one lazily created instance: debug logging, one-button dialogs
 * and toasts, e-mail syntax checks, local-time date conversions, memory-aware bitmap decoding,
 * image cache files and view teardown. The date helpers all work through Calendar or
 * SimpleDateFormat in the default time zone and locale, so the same millis can fall on another day
 * on a device set to another zone. The two decoders share getSampleSize: a bounds-only pass reads
 * the size, then the real decode samples down by a power of two.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * @brief		Common helpers : log, dialogs, toasts, dates, bitmaps and files
 */
public class Util {

	/**
	 * Needs one @, no spaces, and a domain ending in a dot and at least two letters; a text
	 * without @ or with a one-letter ending fails.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	private static Util m_instance = null;

	/**
	 * The instance is created on the first call and kept for the life of the process.
	 */
	public static Util getInstance() {
		if(m_instance == null) {
			m_instance = new Util();
		}

		return m_instance;
	}

	private Util() {

	}

	/**
	 * Logs at debug level only when the caller's flag is true, so each class switches its own
	 * logging with its DEBUG constant.
	 */
	public void printLog(boolean debug, String tag, String msg) {
		if(debug) {
			Log.d(tag, msg);
		}
	}

	/*-----------------------------------------------------------
	@brief 		Alert dialog with one button that closes it
	/-----------------------------------------------------------*/
	public void showSingleBtnAlertDlg(Context context, String title, String btnText, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null or empty title leaves the dialog without one.
		if(title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public boolean checkEmail(String email) {
		// Null gives false instead of an exception.
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/*-----------------------------------------------------------
	@brief 		Dates, in the default time zone and locale
	/-----------------------------------------------------------*/
	public String getDateStringFromMillis(long millis) {
		return getDateStringFromMillis(millis, "yyyy.MM.dd HH:mm:ss");
	}

	public String getDateStringFromMillis(long millis, String pattern) {
		// A new SimpleDateFormat is made per call, since its instances must not be shared between
		// threads without locking.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public String getDateStringFromCalendar(Calendar calendar) {
		return getDateStringFromMillis(calendar.getTimeInMillis(), "yyyy.MM.dd");
	}

	/**
	 * Returns null when the text does not follow the pattern.
	 */
	public Date getDateFromString(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Calendar getCalendar(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	public long getMovedDayMillis(long millis, int days) {
		Calendar calendar = getCalendar(millis);
		// Calendar.add carries over month and year ends, e.g. January 31 plus 1 gives February 1,
		// and negative days go back.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTimeInMillis();
	}

	public long getMinMillisOfDay(long millis) {
		Calendar calendar = getCalendar(millis);
		// This is midnight at the start of the local day that holds millis; getMaxMillisOfDay
		// gives its last millisecond, so together they bound a whole day inclusively.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public long getMaxMillisOfDay(long millis) {
		Calendar calendar = getCalendar(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

	/**
	 * Calendar.DAY_OF_WEEK : Sunday 1 ... Saturday 7
	 */
	public int getDayOfWeeks(long millis) {
		return getCalendar(millis).get(Calendar.DAY_OF_WEEK);
	}

	public int getHourOfDayFromMillis(long millis) {
		return getCalendar(millis).get(Calendar.HOUR_OF_DAY);
	}

	public int getMinuteFromMillis(long millis) {
		return getCalendar(millis).get(Calendar.MINUTE);
	}

	public int getSecondFromMillis(long millis) {
		return getCalendar(millis).get(Calendar.SECOND);
	}

	/*-----------------------------------------------------------
	@brief 		Bitmaps
	/-----------------------------------------------------------*/
	public float degreeToRadian(float degree) {
		return (float) (degree * Math.PI / 180.0);
	}

	public Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The new bitmap has the rotated bounds, e.g. a 100 x 50 picture turned 90 degrees comes
		// back 50 x 100; filter true smooths it.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Doubles the factor while both halved sides still reach the request, so the result never
	 * drops below it: 4000 x 3000 for 1000 x 700 gives 4 (1000 x 750), as 8 would give 500 wide. A
	 * zero or negative request keeps full size.
	 */
	private int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if(reqWidth <= 0 || reqHeight <= 0) {
			return sampleSize;
		}
		while(options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Decodes the file sampled down towards reqWidth x reqHeight (0 : full size). Returns null
	 * when the path is no image or memory runs out.
	 */
	public Bitmap safeDecodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if(!new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, and a
			// size of 0 or less means the file is no decodable image.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if(options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The same as safeDecodeBitmapFromFile, for a content or file Uri.
	 */
	public Bitmap safeDecodeBitmapFromAssetFile(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if(options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			// The first pass consumed its stream, so the real decode reads from the second stream
			// opened just above.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/*-----------------------------------------------------------
	@brief 		Files
	/-----------------------------------------------------------*/
	public boolean isExistedFile(String path) {
		return new File(path).exists();
	}

	public boolean deleteFile(String path) {
		// Returns false when nothing was deleted, e.g. for a missing path.
		return new File(path).delete();
	}

	public void makeImageCacheDir() {
		File dir = new File(Globals.USER_IMG_FILE_PATH);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}

	/*-----------------------------------------------------------
	@brief 		Drops the drawables of a view tree so that its bitmaps can be collected
	/-----------------------------------------------------------*/
	public void recursiveRecycle(View root) {
		if(root == null) {
			return;
		}
		root.setBackgroundDrawable(null);
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for(int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			// AdapterView does not support removeAllViews and throws, so its children are only
			// cleared, not removed.
			if(!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
		if(root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}

	/**
	 * True when the task in front belongs to the package.
	 */
	public boolean isForegroundRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is asked for, and its top activity's package decides the result.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& packageName.equals(tasks.get(0).topActivity.getPackageName());
	}
}
