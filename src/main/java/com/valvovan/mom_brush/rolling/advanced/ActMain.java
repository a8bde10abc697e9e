/*
 * Runs the app's main screen. It gives the shared managers this activity as their context, wires
 * the menu buttons to child activities, and keeps a Bluetooth status icon and toasts in step with
 * messages from BM. Static handlers are created first and passed to GCMIntentService and
 * MBAlarmReceiver, so their messages show here as toasts. A background task copies the list from
 * NM into m_bannerList and then gives the ViewPager a new ContentPagerAdapter; every return from a
 * child activity repeats that fetch. Back opens a quit dialog whose Yes stops the Bluetooth task
 * and ends the process.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovan.mom_brush.rolling.advanced.common.AM;
import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.ImageDownloader;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.SM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BannerItem;
import com.valvovan.mom_brush.rolling.advanced.receiver.MBAlarmReceiver;

import java.util.ArrayList;

public class ActMain extends Activity {
	private static final String TAG = "ActMain";
	private static final boolean DEBUG = true;
	
	/**
	 * Public static and rebuilt on each onCreate, then handed to GCMIntentService and
	 * MBAlarmReceiver; the no-argument Handler constructor binds them to the main thread's looper
	 * because onCreate runs there.
	 */
	public static Handler m_gcmHandler;
	public static Handler m_alarmHandler;
	
	public final static boolean HIDE_STATUS_BAR = true;
	
	/**
	 * Values read from the TAG_SHORTCUT intent extra in onCreate: education opens ActEducation and
	 * feedback opens ActHistory.
	 */
	public static final int SHORTCUT_ACT_EDUCATION = 100;
	public static final int SHORTCUT_ACT_FEEDBACK = 200;
	public final static String TAG_SHORTCUT = "tag_shortcut";
	
	private TextView m_textNavTitle;
	private Button m_btnEducation;
	private Button m_btnScenario;
	private Button m_btnHistory;
	private Button m_btnUser;
	private ViewPager m_viewPager;
	private Button m_btnNavRight;
	private ProgressBar m_progressBar;
	
	private Handler m_btMsgHandler;
	
	/**
	 * Backing list for ContentPagerAdapter, changed only in GetBannerListTask.onPostExecute on the
	 * UI thread, right before a new adapter is set.
	 */
	private ArrayList<BannerItem> m_bannerList;
	
	private ImageView m_imgConnectionStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onCreate @ActMain");
		
		// DM needs this context before checkUser and checkDevice read from it below.
		DM.getInstance().setContext(this);
		
		// Both handlers must exist before the next two calls pass them on, or null would be handed
		// over instead.
		setGcmMsgHandler();
		setAlarmMsgHandler();
		
		GCMIntentService.setAlarmMsgHandler(m_gcmHandler);
		MBAlarmReceiver.setAlarmMsgHandler(m_alarmHandler);
		
		Util.getInstance().makeImageCacheDir();
		
		BM.getInstance().setContext(this);
		BM.getInstance().setStrAppName(getString(R.string.app_name));
		
		m_bannerList = new ArrayList<BannerItem>();
		
		// initView has to run first, because the listener and handler setup below and
		// updateBtConnectionStatusImg in onResume use the views it looks up.
		initView();
		setBtnClickListener();
		setBtMsgHandler();
		// Return values are ignored here. checkUser shows the no-user dialog when nobody is logged
		// in, and checkDevice starts a Bluetooth connection only for a registered, idle device.
		checkUser();
		checkDevice();
		removeIconFromStatusBar();
		AM.getInstance(this).checkBrushingAlarm();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onCreate - getIntent().getExtras() is not null @ActMain");
			// getInt returns 0 when the extra is missing, which falls to the default branch and
			// opens nothing.
			switch (bundle.getInt(TAG_SHORTCUT)) {
			case SHORTCUT_ACT_EDUCATION:
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onCreate - SHORTCUT_ACT_EDUCATION @ActMain");
				showActEducation();
				break;
			case SHORTCUT_ACT_FEEDBACK:
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onCreate - SHORTCUT_ACT_FEEDBACK @ActMain");
				showActHistory();
				break;
			default:
				break;
			}
		}
		else {
			if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onCreate - getIntent().getExtras() is null @ActMain");
		}
		
		// Fetches banners off the UI thread; onActivityResult starts the same task again.
		new GetBannerListTask().execute();
	}
	
	protected void onPause() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onPause @ActMain");
		super.onPause();
		System.gc();
	}
	
	protected void onDestroy() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onDestroy @ActMain");
		super.onDestroy();
		System.gc();
	}
	
	protected void onResume()  {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onResume @ActMain");
		
		// The DM context and the BM handler are set again on each resume, so the shared managers
		// point at this activity whenever it returns to the foreground. The icon is then refreshed
		// from BM's current status, which may have changed while the activity was in the
		// background.
		DM.getInstance().setContext(this);
		
		BM.getInstance().setExternalBtMsgHandler(m_btMsgHandler);
		updateBtConnectionStatusImg();
		
		Globals.getInstance().checkReceivedAlarm(this);
		
		super.onResume();
		System.gc();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "onKeyDown @ActMain => keyCode : " + keyCode);
		
		boolean result = true;
		switch(keyCode) {
			// Back is consumed by returning true and only opens the quit dialog, so the key itself
			// never finishes the activity.
			case KeyEvent.KEYCODE_BACK:
				showAppQuitDlg();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		
		return result;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) {
			Util.getInstance().printLog(
					DEBUG, TAG,
					"onActivityResult @ActMain => requestCode : "
							+ requestCode + ", resultCode : " + resultCode);
		}
		
		// Every child activity is started with request code 0, and any result, including a cancel,
		// triggers a fresh banner fetch.
		new GetBannerListTask().execute();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void actFinish(int type) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "actFinish @ActMain => type : " + type);
		setResult(type);
		finish();
	}
	
	private void appQuit(int type) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "appQuit @ActMain => type : " + type);
		// The Bluetooth task is stopped and the result set before System.exit ends the process,
		// since nothing after exit runs.
		BM.getInstance().stopBtConnectionTask();
		actFinish(type);
		System.exit(0);
	}
	
	private void setStatusBarHeight() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "setStatusBarHeight @ActMain");
		
		Rect CheckRect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(CheckRect);
		// The top of the visible display frame is stored as the status bar height; showActHistory
		// calls this just before starting ActHistory.
		Globals.getInstance().setStatusBarHeight(CheckRect.top);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "setStatusBarHeight : " + Globals.getInstance().getStatusBarHeight());
	}
	
	private void initView() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "initView @ActMain");
		// The window feature and flags are set before setContentView, as Android requires
		// requestWindowFeature to come before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_main);
		
		m_textNavTitle = (TextView) findViewById(R.id.text_nav_title);
		m_btnEducation = (Button) findViewById(R.id.btn_edu);
		m_btnScenario = (Button) findViewById(R.id.btn_scenario);
		m_btnHistory = (Button) findViewById(R.id.btn_history);
		m_btnUser = (Button) findViewById(R.id.btn_user);
		m_imgConnectionStatus = (ImageView) findViewById(R.id.img_device_connect);
		
		m_btnNavRight = (Button) findViewById(R.id.nav_btn_right);
		
		m_textNavTitle.setText(getString(R.string.act_main_title));
		m_btnEducation.setText(getString(R.string.act_main_btn_01));
		m_btnScenario.setText(getString(R.string.act_main_btn_02));
		m_btnHistory.setText(getString(R.string.act_main_btn_03));
		m_btnUser.setText(getString(R.string.act_main_btn_04));
		
		m_viewPager = (ViewPager) findViewById(R.id.view_pager);
		m_progressBar = (ProgressBar) findViewById(R.id.progressbar_banner);
	}
	
	private void setBtnClickListener() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");
		
		m_btnEducation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnEducation pressed");
				// Education needs a logged-in user and BM status 2, the status that
				// updateBtConnectionStatusImg shows with the connected icon; otherwise a warning
				// dialog appears, or checkUser's own dialog if no user is logged in.
				if (checkUser()) {
					if (BM.getInstance().getBtConnStatus() == 2) {
						showActEducation();
					}
					else {
						Util.getInstance().showSingleBtnAlertDlg(
								ActMain.this, "",
								getString(R.string.ok),
								getString(R.string.act_education_warning_5));
					}
				}
			}
		});
		
		m_btnScenario.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnScenario pressed");
				showActScenario();
			}
		});
		
		m_btnHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnHistory pressed");
				if (checkUser()) {
					showActHistory();
				}
			}
		});
		
		m_btnUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnUser pressed");
				showActUser();
			}
		});
		
		m_btnNavRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnNavRight pressed");
				showAlarmSettingDlg();
			}
		});
	}
	
	private void setBtMsgHandler() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "setBtMsgHandler @ActMain");
		
		// Handler for BM messages; onResume registers it with BM each time the activity resumes.
		m_btMsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1000: // connection status changed
					// arg1 holds the new status. 1 and 2 show toasts and 2 also plays the connect
					// sound, while any other value only refreshes the icon below.
					switch (msg.arg1) {
					case 1:
						Util.getInstance().showLongToast(ActMain.this, getString(R.string.bt_device_connecting));
						break;
					case 2:
						Util.getInstance().showLongToast(ActMain.this, getString(R.string.bt_device_connected));
						SM.getInstance().playConnectSound(ActMain.this);
						break;
					default:
						break;
					}
					updateBtConnectionStatusImg();
					break;
				case 1010: // connection error
					// Only arg1 values 3 and 4 give feedback, and 4 also plays the disconnect
					// sound. The icon is not refreshed here; only message 1000 does that.
					switch (msg.arg1) {
					case 3:
						Util.getInstance().showLongToast(ActMain.this, getString(R.string.bt_device_connect_failed));
						break;
					case 4:
						Util.getInstance().showLongToast(ActMain.this, getString(R.string.bt_device_connect_lost));
						SM.getInstance().playDisconnectSound(ActMain.this);
						break;
					default:
						break;
					}
					break;
				case 1020: // battery status
					// arg1 is a charge percentage. For example, 15 below the threshold gives the
					// charge message followed by 15%, while values at or above the threshold show
					// nothing.
					if (msg.arg1 < Globals.BT_BATTERY_WARNING_THRESHOLD) {
						String strBatteryWarning = getString(R.string.bt_device_need_to_charge) + msg.arg1 + "%";
						Util.getInstance().showLongToast(ActMain.this, strBatteryWarning);
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void showActEducation() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showActEducation @ActMain");
		
		Intent intent = new Intent(this, ActEducation.class);
		// Request code 0 is shared by all child screens, and onActivityResult does not tell them
		// apart.
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showActScenario() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showActScenario @ActMain");
		
		Intent intent = new Intent(this, ActScenario.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showActHistory() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showActHistory @ActMain");
		
		setStatusBarHeight();
		Intent intent = new Intent(this, ActHistory.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showActUser() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showActUser @ActMain");
		
		Intent intent = new Intent(this, ActUser.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showAlarmSettingDlg() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showAlarmSettingDlg @ActMain");
		
		Intent intent = new Intent(this, ActAlarmSettingDlg.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showAppQuitDlg() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showAppQuitDlg @ActMain");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage(getString(R.string.msg_app_quit));

		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showAppQuitDlg @ActMain => onClick Yes");
				dialog.dismiss();
				// 0 becomes the result code set before finish and exit.
				appQuit(0);
			}
		});
		
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showAppQuitDlg @ActMain => onClick No");
				dialog.dismiss();
			}
		});

		alert.show();
	}
	
	private boolean checkUser() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[checkUser]");
		
		boolean result = true;
		// Returns false only when no user is logged in. An invalid Facebook session just turns
		// upload off and still returns true.
		if (DM.getInstance().getUserLogin()) {
			if (DM.getInstance().getFacebookLogin() == true
					&& DM.getInstance().getFacebookUploadOn() == true) {
				String fbAccessToken = DM.getInstance().getFacebookAccessToken();
				// An empty stored token is not applied, so the session check below uses whatever
				// token the Facebook object already holds.
				if (fbAccessToken.length() > 0) {
					DM.getInstance().getFacebook().setAccessToken(fbAccessToken);
				}
				if (DM.getInstance().getFacebook().isSessionValid() == true) {
					if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "[checkUser] facebook session valid");
				}
				else {
					DM.getInstance().setFacebookUploadOn(false);
				}
			}
		}
		else {
			Util.getInstance().showSingleBtnAlertDlg(
					this, "",
					getString(R.string.ok),
					getString(R.string.no_user));
			result = false;
		}
		return result;
	}
	
	private boolean checkDevice() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "checkDevice @ActMain");
		
		boolean result = true;
		// Both device id and name must be non-empty, and a connection task starts only when BM
		// status is 0, so a connecting or connected device is left alone.
		if (DM.getInstance().getDeviceId().length() >= 1
				&& DM.getInstance().getDeviceName().length() >= 1) {
			if (BM.getInstance().getBtConnStatus() == 0) {
				BM.getInstance().startBTConnectionTask();
			}
		}
		else
		{
			if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "checkDevice - There is no registered device! @ActMain");
			result = false;
		}
		return result;
	}
	
	private void updateBtConnectionStatusImg() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "updateBtConnectionStatusImg @ActMain");
		
		// Statuses other than 0, 1 and 2 leave the current image unchanged.
		switch (BM.getInstance().getBtConnStatus()) {
		case 0:
			m_imgConnectionStatus.setImageResource(R.drawable.icon_device_unconnected);
			break;
		case 1:
			m_imgConnectionStatus.setImageResource(R.drawable.icon_device_connecting);
			break;
		case 2:
			m_imgConnectionStatus.setImageResource(R.drawable.icon_device_connected);
			break;
		default:
			break;
		}
	}
	
	private void removeIconFromStatusBar() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "removeIconFromStatusBar @ActMain");
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the brushing alarm notification posted under MBAlarmReceiver.MB_BRUSHING_ALARM_ID
		// when the main screen is created.
		nm.cancel(MBAlarmReceiver.MB_BRUSHING_ALARM_ID);
		nm.cancel(MBAlarmReceiver.MB_BRUSHING_ALARM_ID);
	}
	
	private void showAlarmToast(String content) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showAlarmToast - content : " + content + " @ActMain");
		
		Toast.makeText(this, content, Toast.LENGTH_LONG).show();
	}
	
	private void setAlarmMsgHandler() {
		m_alarmHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // The text comes from the message's data bundle under TAG_CONTENT; other
                    // message types are ignored.
                    case MBAlarmReceiver.ALARM_TYPE_BRUSHING:
                    	String content = msg.getData().getString(MBAlarmReceiver.TAG_CONTENT);
                        showAlarmToast(content);
                        break;
                    default:
                        break;
                }
            }
        };
	}
	
	private void setGcmMsgHandler() {
		m_gcmHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Both feedback types show the text stored under GCMIntentService.TAG_CONTENT
                    // as a long toast.
                    case MBAlarmReceiver.ALARM_TYPE_FEEDBACK:
                        showAlarmToast(msg.getData().getString(GCMIntentService.TAG_CONTENT));
                        break;
                    case MBAlarmReceiver.ALARM_TYPE_CARE_FEEDBACK:
                        showAlarmToast(msg.getData().getString(GCMIntentService.TAG_CONTENT));
                        break;
                    default:
                        break;
                }
            }
        };
	}
	
	/**
	 * Builds one banner page per entry in m_bannerList. getCount reads that list directly, so the
	 * list must only change together with a new adapter, as onPostExecute does.
	 */
	private class ContentPagerAdapter extends PagerAdapter {
		private LayoutInflater m_inflater;
		
		public ContentPagerAdapter(Context ctx) {
			m_inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return m_bannerList.size();
		}
		
		@Override
		public Object instantiateItem(View pager, int position) {
			View v;
			int width;
			int height;
			// Orientation 1 uses the portrait layout, and 2 or any other value uses landscape. For
			// example, a 1000 by 600 pager gives an 800 by 264 image for portrait and 450 by 600
			// for landscape.
			switch (m_bannerList.get(position).getOrientation()) {
				case 1:
					v = m_inflater.inflate(R.layout.content_pager_banner_portrait, null);
					width = (int) (pager.getWidth() * 0.8);
					height = (int) (pager.getHeight() * 0.44);
					break;
				case 2:
				default:
					v = m_inflater.inflate(R.layout.content_pager_banner_landscape, null);
					width = (int) (pager.getWidth() * 0.45);
					height = pager.getHeight();
					break;
			}
			((ViewPager) pager).addView(v, 0);

			// set banner info
			TextView textInfo = (TextView) pager.findViewById(R.id.text_info);
			textInfo.setText(m_bannerList.get(position).getContent());

			// set banner image
			ImageView img = (ImageView) pager.findViewById(R.id.img_info);
			// The target size computed above is passed to ImageDownloader along with the URL.
			ImageDownloader.download(m_bannerList.get(position).getImgUrl(), img, width, height);
			
			return v;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public void finishUpdate(View view) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void startUpdate(View view) {}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			return pager == obj;
		}
	}
	
	private class GetBannerListTask extends AsyncTask<String, Integer, Long>
	{
		/**
		 * Filled on the background thread and read only in onPostExecute, so m_bannerList is never
		 * touched off the UI thread.
		 */
		private ArrayList<BannerItem> m_newList = new ArrayList<BannerItem>();
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Long doInBackground(String... strData)
		{
			// add item to m_newList; onPostExecute moves it into m_bannerList on the UI thread
			ArrayList<BannerItem> bannerList = NM.getInstance().getBannerList();
			for (int i = 0; i < bannerList.size(); i++) {
				BannerItem newItem = new BannerItem();
				newItem.setContent(bannerList.get(i).getContent());
				newItem.setImgUrl(bannerList.get(i).getImgUrl());
				newItem.setOrientation(bannerList.get(i).getOrientation());
				m_newList.add(newItem);
			}
			
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			
		}

		@Override
		protected void onPostExecute(Long nResult)
		{
			// The list is replaced in place and a new adapter is set, so the pager rebuilds its
			// pages from the new contents; an empty result leaves an empty pager.
			m_bannerList.clear();
			m_bannerList.addAll(m_newList);
			m_viewPager.setAdapter(new ContentPagerAdapter(getApplicationContext()));
			m_progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onCancelled()
		{
			// Hides the progress bar just as onPostExecute does, but leaves the banner list and
			// the adapter unchanged.
			m_progressBar.setVisibility(View.INVISIBLE);
			super.onCancelled();
		}
	}
}
