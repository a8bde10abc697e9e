/*
 * Runs a guided brushing session. It plays a scenario's sequence of movie parts on a SurfaceView
 * while a stopwatch runs, and scores each part from messages that arrive on a Handler. When the
 * session ends it offers to upload the result, then shows a fanfare and a summary that depend on
 * the score. A three-valued play status (stopped, playing, paused) is moved only by
 * processPlayAndPause and processStop, and the back key, navigation button and scenario button act
 * only while it is stopped. Part changes come from the completion listener or from the
 * position-polling Runnable, and both go through playVideo, whose asynchronous prepare ends in
 * onPrepared. onPrepared opens a new BrushingItem and takes its start time from the stopwatch
 * text, which the part change later reads again to set that item's duration.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.BM;
import com.valvovan.mom_brush.rolling.advanced.common.BrushingDecision;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.SM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.view.BrushIndicatorView;

public class ActEducation extends Activity {
	
	private static final String TAG = "ActEducation";
	private static final boolean DEBUG = true;
	private static final boolean CHECK_SCENARIO = false;
	private static final boolean USE_SENSOR = false;
	/**
	 * When true, answering Yes in the end-of-session dialog starts DoUploadBrushingResult;
	 * otherwise Yes only restores the preview image.
	 */
	private static final boolean SEND_RESULT_PUSH = true;

	/**
	 * Values of m_playStatus; PLAYING and PAUSED are treated the same way by processStop.
	 */
	private static final int PLAY_STATUS_STOPPED = 0;
	private static final int PLAY_STATUS_PLAYING = 1;
	private static final int PLAY_STATUS_PAUSED = 2;
	
	/**
	 * Compared with m_sensorSpeed, the change in the Y axis divided by the milliseconds between
	 * samples and multiplied by 10000.
	 */
	private static final int SENSOR_EVENT_THRESHOLD = 400;

	/**
	 * Bundle key whose boolean tells the stopwatch handler either to refresh the display (true) or
	 * to hold the elapsed time still (false).
	 */
	private static final String TAG_UPDATE_STOPWATCH = "update_stopwatch";
	private static final int MSG_UPDATE_STOPWATCH = 1009;
	
	/**
	 * Request codes matched in onActivityResult to tell the scenario picker's result from the
	 * fanfare movie's.
	 */
	private static final int REQ_CODE_SCENARIO_SELECTION = 9100;
	private static final int REQ_CODE_FANFARE_MOVIE = 9200;

	/**
	 * Milliseconds used both for the first post of m_progress in onResume and for each time it
	 * reposts itself.
	 */
	private static final int RESUME_DELAY_TIME = 20;
	
	/**
	 * Inclusive score bands checked in DoUploadBrushingResult.onPostExecute; for example 85 falls
	 * in HIGH, 95 in BEST, and 59 in no band, so it only gets the summary dialog.
	 */
	public static final int FANFARE_BEST_LB = 91;
	public static final int FANFARE_BEST_UB = 100;
	public static final int FANFARE_HIGH_LB = 81;
	public static final int FANFARE_HIGH_UB = 90;
	public static final int FANFARE_MID_LB = 60;
	public static final int FANFARE_MID_UB = 80;
	
	private Button m_btnNavLeft;
	private Button m_btnPlayAndPause;
	private Button m_btnStop;
	private Button m_btnSelectScenario;
	private BrushIndicatorView m_brushIndicatorView;
	private TextView m_textNavTitle;
	private TextView m_textSelectedScenario;
	private TextView m_textWatchMinute;
	private TextView m_textWatchSecond;
	private TextView m_textWatchHundredths;
	private ImageView m_imgConnectionStatus;
	private ImageView m_imgMovieBg;
	private ImageView m_imgTeeth01;
	private ImageView m_imgTeeth02;
	private ImageView m_imgTeeth03;
	private ImageView m_imgTeeth04;
	private ImageView m_imgTeeth05;
	
	/**
	 * Only processPlayAndPause and processStop assign this field; the lifecycle and broadcast
	 * handlers pause through processPlayAndPause.
	 */
	private int m_playStatus = PLAY_STATUS_STOPPED;
	private Handler m_stopwatchUpdatehandler;
	private StopwatchTask m_stopwatchTask = null;
	/**
	 * The stopwatch handler computes elapsed time as now minus this start, and moves the start
	 * forward while paused so paused time is never counted.
	 */
	private long m_stopwatchStartMillis = 0;
	private long m_stopwatchElapsedMillis = 0;
	
	private SurfaceView m_surfaceViewMovie;
	private SurfaceHolder.Callback m_surfaceHolderCallbackMovie;
	private SurfaceHolder m_surfaceHolderMovie;
	
	private MediaPlayer m_mediaPlayer;
	private MediaPlayer.OnCompletionListener m_mediaPlayerCompletionListener;
	private MediaPlayer.OnPreparedListener m_mediaPlayerPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener m_mediaPlayerBufferingUpdateListener;

	private Sensor m_accelerormeterSensor;
	private SensorManager m_sensorManager;
	private SensorEventListener m_sensorEventListener;
	private long m_sensorLastTime;
	private float m_sensorLastY;
	private float m_sensorSpeed;
	private float m_sensorY;

	private Runnable m_progress;
	private BrushingResult m_brushingResult;
	private Handler m_btMsgHandler;

	/**
	 * Parallel arrays picked by the same scenario index and indexed by m_currMovieIdx: part ids,
	 * and the playback position in ms at which the polling loop leaves each part.
	 */
	private int[] m_timeSequence;
	private int[] m_movieSequence;
	
	private int m_currMovieIdx = 0;

	/**
	 * Current streaks of good and bad decisions; each one is reset to 0 when a decision of the
	 * other kind arrives.
	 */
	private int m_goodCnt = 0;
	private int m_badCnt = 0;

	/**
	 * Stopwatch readings in ms at the start and end of the current part; their difference becomes
	 * the part's duration.
	 */
	private int m_subStartTime = 0;
	private int m_subEndTime = 0;
	
	/**
	 * Count of good decisions minus bad ones, never below 0; it selects how many teeth images are
	 * white.
	 */
	private int m_totalGoodCnt = 0;
	
	private BroadcastReceiver m_callStateReceiver;

	private IntentFilter m_screenOffFilter;
	private BroadcastReceiver m_screenOffReceiver;

	private ProgressDialog m_progressDlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Util.getInstance().printLog(DEBUG, TAG, "onCreate @ActEducation");
		
		// Context is set before the selected scenario index is read, here and again in onResume.
		DM.getInstance().setContext(this);
		// Both sequences come from the same index so they stay paired; onActivityResult re-selects
		// them the same way after a new scenario is chosen.
		m_movieSequence = Globals.SCENARIO_MOVIE_SEQUENCEs[DM.getInstance().getSelectedScenarioIdx()];
		m_timeSequence = Globals.MOVIE_PLAY_TIME_SEQUENCEs[DM.getInstance().getSelectedScenarioIdx()];
		m_brushingResult = new BrushingResult();
		
		// initView must run first because the later setup steps use the views it looks up, such as
		// the SurfaceView and the buttons.
		initView();
		initMoviePlayer();
		initSurfaceHolder();
		// The stopwatch handler exists before any StopwatchTask can post to it, since a task only
		// starts from the play button.
		setStopwatchUpdateHandler();
		
		setBtnClickListener();
		initProgress();

		// The handler is created before it is passed to BM, so it is never null when handed over.
		setBtMsgHandler();			
		BM.getInstance().setExternalBtMsgHandler(m_btMsgHandler);
		updateBtConnectionStatusImg();

		registerScreenOffReceiver();		
		registerCallStateReceiver();
	}
	
	/**
	 * Only logs and requests garbage collection; pausing a playing session happens in onStop.
	 */
	protected void onPause() {
		Util.getInstance().printLog(DEBUG, TAG, "onPause @ActEducation");

		super.onPause();
		System.gc();
	}
	
	protected void onDestroy() {
		Util.getInstance().printLog(DEBUG, TAG, "onDestroy @ActEducation");
		
		// Receivers are unregistered first so a late screen-off or call broadcast cannot toggle
		// playback while the player is being released.
		unregisterScreenOffReceiver();
		unregisterCallStateReceiver();

		stopStopwatchTask();
		SM.getInstance().stopBGSound();
		// Releasing the player and clearing the field also ends the polling loop.
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * A playing session is switched to paused through the normal toggle, so the video, the
	 * stopwatch and the background sound pause together; a paused or stopped session is left as it
	 * is.
	 */
	protected void onStop() {
		Util.getInstance().printLog(DEBUG, TAG, "onStop @ActEducation");

		if (m_mediaPlayer != null) {
			if (m_mediaPlayer.isPlaying()) {
				processPlayAndPause();
			}
		}
		
		super.onStop();
	}
	
	protected void onResume() {
		Util.getInstance().printLog(DEBUG, TAG, "onResume @ActEducation");
		
		DM.getInstance().setContext(this);
		Globals.getInstance().checkReceivedAlarm(this);

		super.onResume();
		System.gc();
		
		// Starts the 20 ms polling of the playback position in m_progress, as one loop.
		m_surfaceViewMovie.removeCallbacks(m_progress);
		m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.getInstance().printLog(DEBUG, TAG, "onKeyDown @ActEducation => keyCode : " + keyCode);

		// Back closes the screen with RESULT_CANCELED only while stopped; otherwise it shows a
		// warning. The key is consumed in both cases.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (m_playStatus == PLAY_STATUS_STOPPED) {
				actFinish(RESULT_CANCELED);
			} else {
				Util.getInstance().showLongToast(this, getString(R.string.act_education_warning_4));				
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.getInstance().printLog(DEBUG, TAG, "onActivityResult @ActEducation => requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		// Only RESULT_OK is acted on, so cancelling either dialog changes nothing here.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQ_CODE_SCENARIO_SELECTION:
				// The chosen index is stored first, and then the label and both sequences are
				// refreshed from it, the same way onCreate sets them.
				DM.getInstance().setSelectedScenarioIdx(data.getExtras().getInt(ActScenarioSelectionDlg.TAG_SCENARIO_IDX));
				m_textSelectedScenario.setText(Globals.getInstance().getBrushingScenarioNames(this)[DM.getInstance().getSelectedScenarioIdx()]);
				m_movieSequence = Globals.SCENARIO_MOVIE_SEQUENCEs[DM.getInstance().getSelectedScenarioIdx()];
				m_timeSequence = Globals.MOVIE_PLAY_TIME_SEQUENCEs[DM.getInstance().getSelectedScenarioIdx()];
				super.onActivityResult(requestCode, resultCode, data);
				break;
			// A returning fanfare movie is followed by the same summary dialog that the other
			// score bands show directly.
			case REQ_CODE_FANFARE_MOVIE:
				showBrushingResultDlg();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			} 
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "actFinish @ActEducation => type : " + type);
		
		setResult(type);
		finish();
	}
	
	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "initView @ActEducation");

		// Window features must be requested before setContentView, which is why the window is
		// configured first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_education);
		
		m_brushIndicatorView = (BrushIndicatorView)findViewById(R.id.brush_indicator);
		m_imgConnectionStatus = (ImageView)findViewById(R.id.img_device_connect);
		m_textNavTitle = (TextView)findViewById(R.id.text_nav_title);
		m_textSelectedScenario = (TextView)findViewById(R.id.text_scenario);
		m_textWatchMinute = (TextView)findViewById(R.id.text_watch_min);
		m_textWatchSecond = (TextView)findViewById(R.id.text_watch_sec);
		m_textWatchHundredths = (TextView)findViewById(R.id.text_watch_mili);
		m_btnPlayAndPause = (Button)findViewById(R.id.btn_play_and_pause);
		m_btnStop = (Button)findViewById(R.id.btn_stop);
		m_btnSelectScenario = (Button)findViewById(R.id.btn_select_scenario);
		m_btnNavLeft = (Button)findViewById(R.id.nav_btn_left);

		m_imgMovieBg = (ImageView)findViewById(R.id.movie_preview_bg);
		m_imgTeeth01 = (ImageView)findViewById(R.id.img_teeth_01);
		m_imgTeeth02 = (ImageView)findViewById(R.id.img_teeth_02);
		m_imgTeeth03 = (ImageView)findViewById(R.id.img_teeth_03);
		m_imgTeeth04 = (ImageView)findViewById(R.id.img_teeth_04);
		m_imgTeeth05 = (ImageView)findViewById(R.id.img_teeth_05);
		
		// The title shows the user's name and the label shows the selected scenario's name, looked
		// up by the same index that chose the sequences.
		m_textNavTitle.setText(DM.getInstance().getUserName());
		m_textSelectedScenario.setText(Globals.getInstance().getBrushingScenarioNames(this)[DM.getInstance().getSelectedScenarioIdx()]);
		
		m_surfaceViewMovie = (SurfaceView)findViewById(R.id.movie_surface);
	}
	
	/**
	 * Play/pause and stop always respond; selecting a scenario and leaving the screen are refused
	 * with a toast unless playback is stopped.
	 */
	private void setBtnClickListener() {
		m_btnPlayAndPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnPlayAndPause pressed @ActEducation");

				processPlayAndPause();
			}			
		});
		
		m_btnStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnStop pressed @ActEducation");

				processStop();
			}			
		});
		
		m_btnSelectScenario.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnSelectScenario pressed @ActEducation");
				
				if (m_playStatus == PLAY_STATUS_STOPPED) {
					showScenarioSelectionDlg();
				} else {
					Util.getInstance().showLongToast(ActEducation.this, getString(R.string.act_education_warning_2));				
				}	
			}			
		});

		m_btnNavLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavLeft pressed @ActEducation");
				
				if (m_playStatus == PLAY_STATUS_STOPPED) {
					actFinish(RESULT_CANCELED);
				} else {
					Util.getInstance().showLongToast(ActEducation.this, getString(R.string.act_education_warning_4));				
				}	
			}			
		});
	}
	
	/**
	 * Registers an accelerometer listener at game rate if the device has that sensor; a fast
	 * change on the Y axis pauses playing video through the normal toggle.
	 */
	private void initSensor() {
		Util.getInstance().printLog(DEBUG, TAG, "initSensor @ActEducation");

		m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		m_accelerormeterSensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
		m_sensorEventListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {		
					long currentTime = System.currentTimeMillis();
					long gabOfTime = (currentTime - m_sensorLastTime);
					// Samples that arrive 100 ms or less after the last accepted one are ignored,
					// so the speed is always computed over a gap of more than 100 ms.
					if (gabOfTime > 100) { 
						m_sensorLastTime = currentTime;
						m_sensorY = event.values[1];
						
						// a sudden shake pauses the playback
						m_sensorSpeed = Math.abs(m_sensorY - m_sensorLastY) / gabOfTime * 10000;
						if (m_sensorSpeed > SENSOR_EVENT_THRESHOLD) {
							if (m_mediaPlayer != null) {
								if (m_mediaPlayer.isPlaying()) {
									processPlayAndPause();
								}
							}
						}
					
						// The last Y is updated only on accepted samples, so the next difference
						// spans the same gap that was measured.
						m_sensorLastY = event.values[1];
					}	
				}
			}			
		};
		
		if (m_accelerormeterSensor != null) {
			m_sensorManager.registerListener(m_sensorEventListener, m_accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);		
		}	
	}
	
	private void initMoviePlayer() {
		Util.getInstance().printLog(DEBUG, TAG, "initMoviePlayer @ActEducation");

		// The three listener objects are built once here and attached to the player in playVideo
		// each time a part is loaded.
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);
		setMediaPlayerCompletionListener();
		setMediaPlayerPreparedListener();
		setMediaPlayerBufferingUpdateListener();
	}
	
	private void initSurfaceHolder() {
		Util.getInstance().printLog(DEBUG, TAG, "initSurfaceHolder @ActEducation");

		// The callback is built before it is registered, so addCallback never receives null.
		setSurfaceHolderCallbackMovie();
		m_surfaceHolderMovie = m_surfaceViewMovie.getHolder();
		m_surfaceHolderMovie.addCallback(m_surfaceHolderCallbackMovie);
		m_surfaceHolderMovie.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	private void initProgress(){ 
		Util.getInstance().printLog(DEBUG, TAG, "initProgress @ActEducation");

		// Runs on the SurfaceView's message queue every 20 ms while m_mediaPlayer is non-null; its
		// checks run only while the player is playing, so a paused part never advances.
		m_progress = new Runnable() {
			public void run() {
				if (m_mediaPlayer != null) {
					if (m_mediaPlayer.isPlaying()) {
						final int time = m_mediaPlayer.getCurrentPosition();
		
						// move on to the next movie once the current part's time is reached
						if (time >= m_timeSequence[m_currMovieIdx]) {
							// The last part has no successor, so reaching its time ends the whole
							// session through processStop.
							if (m_currMovieIdx < m_movieSequence.length - 1) {
								m_currMovieIdx++;
								
								// The decision rule is set to -1 between parts; onPrepared sets
								// the next part's rule before it starts.
								BM.getInstance().setDecisionRule(-1);

								// Stop and reset return the player to its idle state so playVideo
								// can set a new data source. The player then stays not playing
								// until onPrepared starts it, so later polls do not advance a
								// second time.
								m_mediaPlayer.stop();
								m_mediaPlayer.reset();
								
								int nMin = Integer.valueOf(m_textWatchMinute.getText().toString());
								int nSec = Integer.valueOf(m_textWatchSecond.getText().toString());
								int nHundredths = Integer.valueOf(m_textWatchHundredths.getText().toString());
								// Rebuilds the elapsed time from the three stopwatch fields, so
								// part durations follow the stopwatch and leave out time spent
								// paused. The stopwatch handler writes the third field as
								// hundredths of a second, hence the factor of 10.
								m_subEndTime = (nMin * 60 + nSec) * 1000 + nHundredths * 10;
								// At this point the last list item is still the part that just
								// ended, because onPrepared for the next part has not run yet.
								// Example: a start of 12,340 ms and an end of 42,350 ms give a
								// duration of 30,010 ms.
								m_brushingResult.getResultList().get(m_brushingResult.getResultList().size() - 1).setDuration(m_subEndTime - m_subStartTime);
								
								playVideo();
							} else {
								processStop();
							}
						}
					}
				
					// The repost sits outside the playing check so polling continues through
					// pauses and part loads; it ends only once the player field is null.
					m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);	
				}
			}			
		};
	}

	private void setMediaPlayerCompletionListener() {
		Util.getInstance().printLog(DEBUG, TAG, "setMediaPlayerCompletionListener @ActEducation");

		// Handles a part whose movie ends before the polling loop reaches its time threshold. It
		// closes the part, advances the index and loads the next part the same way, or ends the
		// session after the last part.
		m_mediaPlayerCompletionListener = new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Util.getInstance().printLog(DEBUG, TAG, "onCompletion @ActEducation");

				if (m_currMovieIdx < m_movieSequence.length - 1) {
					m_currMovieIdx++;
					
					BM.getInstance().setDecisionRule(-1);
					
					int nMin = Integer.valueOf(m_textWatchMinute.getText().toString());
					int nSec = Integer.valueOf(m_textWatchSecond.getText().toString());
					int nHundredths = Integer.valueOf(m_textWatchHundredths.getText().toString());
					m_subEndTime = (nMin * 60 + nSec) * 1000 + nHundredths * 10;
					m_brushingResult.getResultList().get(m_brushingResult.getResultList().size() - 1).setDuration(m_subEndTime - m_subStartTime);
					
					m_mediaPlayer.stop();
					m_mediaPlayer.reset();
					playVideo();
				} else {
					processStop();		
				}
			}
		};
	}
	
	private void setMediaPlayerPreparedListener() {
		Util.getInstance().printLog(DEBUG, TAG, "setMediaPlayerPreparedListener @ActEducation");

		// Each prepared part sets its decision rule, appends one BrushingItem carrying its part id
		// and records its start time, all before playback begins. The result list therefore
		// follows the order of the sequence, and the last item is always the current part.
		m_mediaPlayerPreparedListener = new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Util.getInstance().printLog(DEBUG, TAG, "onPrepared @ActEducation");

				BM.getInstance().setDecisionRule(BrushingDecision.getInstance().getBrushingDecisionRule(m_movieSequence[m_currMovieIdx]));
					
				BrushingItem newItem = new BrushingItem();
				newItem.setPartId(m_movieSequence[m_currMovieIdx]);
				m_brushingResult.getResultList().add(newItem);
				
				int nMin = Integer.valueOf(m_textWatchMinute.getText().toString());
				int nSec = Integer.valueOf(m_textWatchSecond.getText().toString());
				int nHundredths = Integer.valueOf(m_textWatchHundredths.getText().toString());
				m_subStartTime = (nMin * 60 + nSec) * 1000 + nHundredths * 10;
				// The end is set equal to the start, so an item that has not been closed yet holds
				// no stale end time.
				m_subEndTime = m_subStartTime;
				
				m_mediaPlayer.start();
			}
		};
	}
	
	private void setMediaPlayerBufferingUpdateListener() {
		Util.getInstance().printLog(DEBUG, TAG, "setMediaPlayerBufferingUpdateListener @ActEducation");

		// Buffering progress is ignored; the listener only fills the slot that playVideo attaches.
		m_mediaPlayerBufferingUpdateListener = new OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		};
	}
	
	private void setSurfaceHolderCallbackMovie() {
		Util.getInstance().printLog(DEBUG, TAG, "setSurfaceHolderCallbackMovie @ActEducation");

		// These callbacks only log; playVideo hands the holder to the player through setDisplay
		// without waiting for surfaceCreated.
		m_surfaceHolderCallbackMovie = new SurfaceHolder.Callback() {
			
			public void surfaceDestroyed(SurfaceHolder holder) {
				Util.getInstance().printLog(DEBUG, TAG, "surfaceDestroyed @ActEducation");
			}
			
			public void surfaceCreated(SurfaceHolder holder) {
				Util.getInstance().printLog(DEBUG, TAG, "surfaceCreated @ActEducation");
			}
			
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Util.getInstance().printLog(DEBUG, TAG, "surfaceChanged - format : " + format + ", width : " + width + ", height : " + height + " @ActEducation");
			}
		};
	}
	
	private void startStopwatchTask() {
		Util.getInstance().printLog(DEBUG, TAG, "startStopwatchTask @ActEducation");
		
		// The display is zeroed before playback starts, so the first part's start time read in
		// onPrepared is taken from a fresh stopwatch.
		m_textWatchMinute.setText("00");
		m_textWatchSecond.setText("00");
		m_textWatchHundredths.setText("00");
		m_stopwatchElapsedMillis = 0;
		m_stopwatchStartMillis = System.currentTimeMillis();
		
		// stopStopwatchTask clears this field at every stop, so each session normally gets a new
		// task, since an AsyncTask can be executed only once.
		if (m_stopwatchTask == null) {
			m_stopwatchTask = new StopwatchTask();
		}
		
		m_stopwatchTask.execute();
	}
	
	/**
	 * Only sets a flag. The task keeps posting updates with false, and the handler then shifts the
	 * start time instead of refreshing the display.
	 */
	private void pauseStopwatch() {
		Util.getInstance().printLog(DEBUG, TAG, "pauseStopwatch @ActEducation");

		if (m_stopwatchTask != null) {
			m_stopwatchTask.setPause(true);
		}
	}
	
	private void unpauseStopwatch() {
		Util.getInstance().printLog(DEBUG, TAG, "unpauseStopwatch @ActEducation");

		if (m_stopwatchTask != null) {
			m_stopwatchTask.setPause(false);
		}
	}
	
	private void stopStopwatchTask() {
		Util.getInstance().printLog(DEBUG, TAG, "stopStopwatchTask @ActEducation");

		if (m_stopwatchTask != null) {
			// The task's own onCancelled clears its running flag, so the background loop exits
			// after its current sleep; clearing the field makes the next start create a new task.
			m_stopwatchTask.onCancelled();
			m_stopwatchTask = null;
		}
	}

	@SuppressLint("HandlerLeak")
	private void setStopwatchUpdateHandler() {
		Util.getInstance().printLog(DEBUG, TAG, "setStopwatchUpdateHandler @ActEducation");
		
		// Created on the main thread in onCreate, so its messages are handled where the TextViews
		// may be changed.
		m_stopwatchUpdatehandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_STOPWATCH:
					if (msg.getData().getBoolean(TAG_UPDATE_STOPWATCH)) {
						// Example: an elapsed time of 95,250 ms gives 1 minute, 35 seconds and 25
						// hundredths, shown as 01, 35 and 25. Minutes wrap at 60.
						m_stopwatchElapsedMillis = System.currentTimeMillis() - m_stopwatchStartMillis;
						
						int nMin = (int)(m_stopwatchElapsedMillis / 1000 / 60 % 60);
						int nSec = (int)(m_stopwatchElapsedMillis / 1000 % 60);
						int nHundredths = (int)(m_stopwatchElapsedMillis % 1000 / 10);
						
						if (nMin < 10) {
							m_textWatchMinute.setText("0" + nMin);
						} else {
							m_textWatchMinute.setText("" + nMin);
						}
						
						if (nSec < 10) {
							m_textWatchSecond.setText("0" + nSec);
						} else {
							m_textWatchSecond.setText("" + nSec);
						}
						
						if (nHundredths < 10) {
							m_textWatchHundredths.setText("0" + nHundredths);
						} else {
							m_textWatchHundredths.setText("" + nHundredths);
						}
					} else {
						// while paused, shift the start so the elapsed time stays frozen
						m_stopwatchStartMillis = System.currentTimeMillis() - m_stopwatchElapsedMillis;
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Called from the stopwatch's background thread about every 10 ms, and posts the flag to the
	 * handler so the display is changed only on the main thread.
	 */
	public void updateStopwatchTextView(boolean bUpdate) {
		Message msgRes = m_stopwatchUpdatehandler.obtainMessage(MSG_UPDATE_STOPWATCH);
		Bundle bundle = new Bundle();
		bundle.putBoolean(TAG_UPDATE_STOPWATCH, bUpdate);
		msgRes.setData(bundle);
		m_stopwatchUpdatehandler.sendMessage(msgRes);
	}
	
	private void processPlayAndPause() {
		Util.getInstance().printLog(DEBUG, TAG, "processPlayAndPause @ActEducation");

		switch (m_playStatus) {
		case PLAY_STATUS_STOPPED:
			// Starting requires a connection status of 2, the value that
			// updateBtConnectionStatusImg shows with the connected icon; any other status shows an
			// alert and leaves the state stopped.
			if (BM.getInstance().getBtConnStatus() != 2) {
				Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), getString(R.string.act_education_warning_5));
				return;					
			}
			
			// The button shows the play string while playing and the pause string while paused or
			// stopped, which is how processStop sets it.
			m_btnPlayAndPause.setText(getString(R.string.act_education_btn_play));
			m_playStatus = PLAY_STATUS_PLAYING;
			
			// The result is reset and stamped with the user and the start time before the
			// stopwatch and the first part start.
			m_brushingResult.initBrushingResult();
			m_brushingResult.setUserId(DM.getInstance().getUserId());
			m_brushingResult.setBrushingDate(System.currentTimeMillis());
			
			startStopwatchTask();
			hideMovieBg();
			playVideo();
			SM.getInstance().playBGSound(this);
			break;
		case PLAY_STATUS_PLAYING:
			m_btnPlayAndPause.setText(getString(R.string.act_education_btn_pause));
			m_playStatus = PLAY_STATUS_PAUSED;
			
			// Video and stopwatch are paused in the same step so part durations, which are read
			// from the stopwatch, match the time the video actually played.
			pauseVideo();
			pauseStopwatch();
			break;
		case PLAY_STATUS_PAUSED:
			m_btnPlayAndPause.setText(getString(R.string.act_education_btn_play));
			m_playStatus = PLAY_STATUS_PLAYING;
			
			unpauseVideo();
			unpauseStopwatch();
			break;
		}
	}
	
	private void processStop() {
		Util.getInstance().printLog(DEBUG, TAG, "processStop @ActEducation");

		switch (m_playStatus) {
		// When already stopped, stop only clears the stopwatch display.
		case PLAY_STATUS_STOPPED:
			m_textWatchMinute.setText("00");
			m_textWatchSecond.setText("00");
			m_textWatchHundredths.setText("00");
			return;
		case PLAY_STATUS_PLAYING:
		case PLAY_STATUS_PAUSED:
			BM.getInstance().setDecisionRule(-1);
			
			m_btnPlayAndPause.setText(getString(R.string.act_education_btn_pause));
			m_playStatus = PLAY_STATUS_STOPPED;

			if (m_mediaPlayer != null) {
				m_mediaPlayer.stop();
				m_mediaPlayer.reset();
			}

			// The stopwatch text is read here, before stopStopwatchTask runs further down, while
			// it still shows the session's final time.
			int nMin = Integer.valueOf(m_textWatchMinute.getText().toString());
			int nSec = Integer.valueOf(m_textWatchSecond.getText().toString());
			int nHundredths = Integer.valueOf(m_textWatchHundredths.getText().toString());
			m_subEndTime = (nMin * 60 + nSec) * 1000 + nHundredths * 10;
			// The last item, if onPrepared added any, is the part that the stop interrupted.
			if (m_brushingResult.getResultList().size() > 0) {
				m_brushingResult.getResultList().get(m_brushingResult.getResultList().size() - 1).setDuration(m_subEndTime - m_subStartTime);
			}
			
			int selectedScenarioidx = DM.getInstance().getSelectedScenarioIdx();
			
			// a fully brushed scenario counts each part with its nominal duration
			if (selectedScenarioidx == 0) {
				// Example: with 4 parts and a nominal part time of 30,000 ms the bound is 120,000
				// ms; once getTotalBrushingTime reaches it, every item's duration is replaced by
				// 30,000.
				if (m_brushingResult.getTotalBrushingTime() >= Globals.MOVIE_PLAY_TIME_SEQUENCEs[selectedScenarioidx].length * Globals.SCENARIO_1_MOVIE_PLAY_TIME) {
					for (int ii = 0; ii < m_brushingResult.getResultList().size(); ii++) {
						m_brushingResult.getResultList().get(ii).setDuration(Globals.SCENARIO_1_MOVIE_PLAY_TIME);
					}
				}		
			} else if (selectedScenarioidx == 1) {
				if (m_brushingResult.getTotalBrushingTime() >= Globals.MOVIE_PLAY_TIME_SEQUENCEs[selectedScenarioidx].length * Globals.SCENARIO_2_MOVIE_PLAY_TIME) {
					for (int ii = 0; ii < m_brushingResult.getResultList().size(); ii++) {
						m_brushingResult.getResultList().get(ii).setDuration(Globals.SCENARIO_2_MOVIE_PLAY_TIME);
					}
				}
			}
			
			SM.getInstance().stopBGSound();

			// Part index and counters return to their initial values so the next session starts at
			// the first part with all-yellow teeth.
			m_currMovieIdx = 0;
			
			m_goodCnt = 0;
			m_badCnt = 0;
			
			m_totalGoodCnt = 0;
			
			stopStopwatchTask();
			// m_totalGoodCnt is 0 at this point, so this sets all five teeth images to yellow.
			updateTeethImg();
			showBrushingEndDlg();
			break;
		}
	}
	
	private void playVideo() {
		Util.getInstance().printLog(DEBUG, TAG, "playVideo @ActEducation");
		
		try {			
			// onDestroy sets the field to null, so a call after it builds a new player, which has
			// no listeners until they are attached below.
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setScreenOnWhilePlaying(true);
			}
			
			// The part id taken from the sequence indexes Globals.RES_MOVIE to find the raw movie
			// resource for the current part.
			AssetFileDescriptor afd = getResources().openRawResourceFd(Globals.RES_MOVIE[m_movieSequence[m_currMovieIdx]]);
			Util.getInstance().printLog(DEBUG, TAG, "playVideo @ActEducationm_movieSequence[i] : " + m_movieSequence[m_currMovieIdx]);
			m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			
			m_mediaPlayer.setDisplay(m_surfaceHolderMovie);
			
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation is asynchronous; playback begins only when onPrepared calls start.
			m_mediaPlayer.prepareAsync();
			m_mediaPlayer.setOnBufferingUpdateListener(m_mediaPlayerBufferingUpdateListener);
			m_mediaPlayer.setOnCompletionListener(m_mediaPlayerCompletionListener);
			m_mediaPlayer.setOnPreparedListener(m_mediaPlayerPreparedListener);	
		} catch (Throwable t) {
			t.printStackTrace();
			Util.getInstance().printLog(DEBUG, TAG, "playVideo @ActEducation => Exception Occured [Throwable] : " + t);
		}
	}
	
	/**
	 * Sets the decision rule to -1, the same value used between parts, and pauses the background
	 * sound; both happen even when the player was not playing.
	 */
	private void pauseVideo() {
		if (m_mediaPlayer != null) {
			if (m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.pause();	
				
			}

			BM.getInstance().setDecisionRule(-1);
			SM.getInstance().pauseBGSound();
		}
	}
	
	/**
	 * Restores the current part's decision rule, the rule onPrepared set when the part began.
	 */
	private void unpauseVideo() {
		if (m_mediaPlayer != null) {
			if (!m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.start();				
			}
			
			BM.getInstance().setDecisionRule(BrushingDecision.getInstance().getBrushingDecisionRule(m_movieSequence[m_currMovieIdx]));
			SM.getInstance().unpauseBGSound();
		}
	}
		
	private void showScenarioSelectionDlg() {
		Util.getInstance().printLog(DEBUG, TAG, "showScenarioSelectionDlg @ActEducation");

		Intent intent = new Intent(this, ActScenarioSelectionDlg.class);
		// The current index is passed as an extra; the chosen index comes back through
		// onActivityResult under the same key.
		intent.putExtra(ActScenarioSelectionDlg.TAG_SCENARIO_IDX, DM.getInstance().getSelectedScenarioIdx());
		startActivityForResult(intent, REQ_CODE_SCENARIO_SELECTION);
	}	
	
	private void showActFanfareMovieDlg() {
		Util.getInstance().printLog(DEBUG, TAG, "[showActFanfareMovieDlg]");
		
		Intent intent = new Intent(this, ActFanfareMovieDlg.class);
		startActivityForResult(intent, REQ_CODE_FANFARE_MOVIE);	
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Both answers show the preview image again; only Yes, and only while SEND_RESULT_PUSH is
	 * true, sends the result, which otherwise stays in m_brushingResult until the next start
	 * resets it.
	 */
	private void showBrushingEndDlg() {
		Util.getInstance().printLog(DEBUG, TAG, "showBrushingEndDlg @ActEducation");

		Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage(getString(R.string.act_education_save_brushing_result));

		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.getInstance().printLog(DEBUG, TAG, "showBrushingEndDlg @ActEducation => onClick Yes");

				dialog.dismiss();
				showMovieBg();
				
				if (SEND_RESULT_PUSH) {
					new DoUploadBrushingResult().execute();					
				}
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.getInstance().printLog(DEBUG, TAG, "showBrushingEndDlg @ActEducation => onClick No");

				dialog.dismiss();
				showMovieBg();
			}
		});

		alert.show();
	}

	/**
	 * Shows a blocking progress dialog on the main thread, sends m_brushingResult in the
	 * background, and then picks the feedback on the main thread.
	 */
	private class DoUploadBrushingResult extends AsyncTask<String, Integer, Long> {		
		@Override
    	protected void onPreExecute() {
			Util.getInstance().printLog(DEBUG, TAG, "DoUploadBrushingResult - onPreExecute @ActEducation");
    		showProgressDlg();
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected Long doInBackground(String... strData) {
			Util.getInstance().printLog(DEBUG, TAG, "DoUploadBrushingResult - doInBackground @ActEducation");
    		
			int res = NM.getInstance().sendBrushingResult(m_brushingResult);
			// A send result of 0 counts as success and becomes 1; any other value becomes 0.
			if (res == 0) {
				return Long.valueOf(1);
			} else {
				return Long.valueOf(0);
			}		
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
			Util.getInstance().printLog(DEBUG, TAG, "DoUploadBrushingResult - onComplete @ActEducation");
    	}
    	
    	@Override
    	protected void onPostExecute(Long result) {
			Util.getInstance().printLog(DEBUG, TAG, "DoUploadBrushingResult - onPostExecute @ActEducation");
    		    		
    		hideProgressDlg();

    		// On success the score band chooses a sound and the summary, or for the best band the
    		// fanfare movie, after which onActivityResult shows the summary.
    		if (result == 1) {
    			int point = m_brushingResult.getTotalPoint();
    			if (point >= ActEducation.FANFARE_MID_LB && point <= ActEducation.FANFARE_MID_UB) {
    				SM.getInstance().playFanfareMiddle(ActEducation.this);
    				showBrushingResultDlg();
    			} else if (point >= ActEducation.FANFARE_HIGH_LB && point <= ActEducation.FANFARE_HIGH_UB) {
    				SM.getInstance().playFanfareHigh(ActEducation.this);
    				showBrushingResultDlg();
    			} else if (point >= ActEducation.FANFARE_BEST_LB && point <= ActEducation.FANFARE_BEST_UB) {
    				showActFanfareMovieDlg();
    			} else {
    				showBrushingResultDlg();
    			}			
    		} else {
				// On failure only an alert is shown, with no score feedback.
				Util.getInstance().showSingleBtnAlertDlg(ActEducation.this, "", getString(R.string.ok), getString(R.string.act_education_warning_3));
			}    	
    	}

    	@Override
    	protected void onCancelled() {
			Util.getInstance().printLog(DEBUG, TAG, "DoUploadBrushingResult - onCancelled @ActEducation");
			
			// The progress dialog is also dismissed when the upload is cancelled, so the screen is
			// not left blocked.
			hideProgressDlg();
    		super.onCancelled();
    	}
	}
	
	/**
	 * Builds one multi-line summary out of the start time, the elapsed and valid times in minutes,
	 * seconds and milliseconds, and the points, and optionally posts the same lines to Facebook.
	 */
	private void showBrushingResultDlg() {	
		Util.getInstance().printLog(DEBUG, TAG, "[showBrushingResultDlg]");
		
		String strSuccess = getString(R.string.act_education_success_brushing_result_save);
		String strStartTime = getString(R.string.act_education_brushing_start_time) + " : " + Util.getInstance().getDateStringFromMillis(m_brushingResult.getBrushingDate());
		
		int elapsed = m_brushingResult.getTotalBrushingTime();
		int valid = m_brushingResult.getValidBrushingTime();
		int point = m_brushingResult.getTotalPoint();
		
		// Example: 95,250 ms gives 1 minute, 35 seconds and 250 ms; 50 ms is shown as 050.
		int min = elapsed / (60 * 1000);
		int seconds = (elapsed % (60 * 1000)) / 1000;
		int millis = (elapsed % (60 * 1000)) % 1000;
		String strElapsedTime = getString(R.string.act_education_brushing_elasped_time) + " : " + min + getString(R.string.minute) + seconds + getString(R.string.seconds) + "." + String.format("%03d", millis);

		// The valid time is split with the same arithmetic as the elapsed time above.
		min = valid / (60 * 1000);
		seconds = (valid % (60 * 1000)) / 1000;
		millis = (valid % (60 * 1000)) % 1000;
		String strValidBrushingTime = getString(R.string.act_education_brushing_valid_time) + " : " + min + getString(R.string.minute) + seconds + getString(R.string.seconds) + "." + String.format("%03d", millis);
		
		String strTotalPoint = getString(R.string.act_education_brushing_point) + " : " + point;
		
		String strDlg = strSuccess + "\n" + strStartTime + "\n" + strElapsedTime + "\n" + strValidBrushingTime + "\n" + strTotalPoint;
		Util.getInstance().showSingleBtnAlertDlg(this, "", getString(R.string.ok), strDlg);
		
		// Posting happens only when the stored Facebook setting is on; any exception is caught and
		// reported with a toast, so the summary dialog is shown either way.
		if (DM.getInstance().getFacebookUploadOn()) {
			try {
				String msg = getString(R.string.act_main_title) + "\n" + DM.getInstance().getUserName() + " " + getString(R.string.act_education_success_brushing_result_uploap_facebook) + "\n" +
							 strStartTime + "\n" + strElapsedTime + "\n" + strValidBrushingTime + "\n" + strTotalPoint;
				
		
				Bundle params = new Bundle();
				params.putString("message", msg);
				params.putString("name", DM.getInstance().getUserName());
				params.putString("link", "");
				params.putString("description", getString(R.string.act_education_brushing_result_facebook_description));
				params.putString("picture", "");
						
				DM.getInstance().getFacebook().request("me/feed", params, "POST");
			} catch (Exception e) {
				e.printStackTrace();
				Util.getInstance().showLongToast(this, getString(R.string.act_education_facebook_posting_failed));
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void setBtMsgHandler() {
		Util.getInstance().printLog(DEBUG, TAG, "setBtMsgHandler @ActEducation");
		
		// Dispatches on msg.what: 1000 is a connection status change, 1010 a connection failure or
		// loss, 1020 a battery level, 1030 an indicator value, and 1040 a brushing decision with
		// balance counts.
		m_btMsgHandler = new Handler() { 
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1000:
					switch (msg.arg1) {
					case 1:
						Util.getInstance().showLongToast(ActEducation.this, getString(R.string.bt_device_connecting));
						break;
					case 2:
						Util.getInstance().showLongToast(ActEducation.this, getString(R.string.bt_device_connected));
						SM.getInstance().playConnectSound(ActEducation.this);
						break;
					}
					
					// The icon is refreshed for every 1000 message, including arg1 values that
					// show no toast.
					updateBtConnectionStatusImg();
					break;
				case 1010:
					switch (msg.arg1) {
					case 3:
						Util.getInstance().showLongToast(ActEducation.this, getString(R.string.bt_device_connect_failed));
						break;
					case 4:
						Util.getInstance().showLongToast(ActEducation.this, getString(R.string.bt_device_connect_lost));
						SM.getInstance().playDisconnectSound(ActEducation.this);
						break;
					}
					break;
				case 1020:
					// arg1 holds the level in percent; a toast appears only below the threshold,
					// for example 15 gives the charge message followed by 15%.
					if (msg.arg1 < Globals.BT_BATTERY_WARNING_THRESHOLD) {
						String strBatteryWarning = getString(R.string.bt_device_need_to_charge) + msg.arg1 + "%";
						Util.getInstance().showLongToast(ActEducation.this, strBatteryWarning);
					}
					break;
				case 1030:
					m_brushIndicatorView.updateIndicator(msg.arg1);
					break;
				case 1040:
					// Balance counts are added for every decision, whatever its result code.
					int leftBal = msg.getData().getInt("left_balance");
					int rightBal = msg.getData().getInt("right_balance");
					int upBal = msg.getData().getInt("up_balance");
					int downBal = msg.getData().getInt("down_balance");
					
					m_brushingResult.addLeftBalanceCnt(leftBal);
					m_brushingResult.addRightBalanceCnt(rightBal);
					m_brushingResult.addUpBalanceCnt(upBal);
					m_brushingResult.addDownBalanceCnt(downBal);
					
					switch (msg.arg1) {
					case 0:
						// A decision updates the last list item, so one must arrive only after
						// onPrepared has added an item for the current part.
						m_brushingResult.getResultList().get(m_brushingResult.getResultList().size() - 1).increaseGoodCnt();
						m_goodCnt++;
						m_totalGoodCnt++;
						m_badCnt = 0;
						
						// Example: if the very-good count is 5, streaks of 5, 10, 15 and so on get
						// the very-good sound, and a streak of 1 gets the plain good sound.
						if (m_goodCnt > 0 && m_goodCnt % Globals.NUM_GOOD_FOR_VERY_GOOD_SOUND == 0) {
							SM.getInstance().playVeryGoodSound(ActEducation.this);
							Util.getInstance().showShortToast(ActEducation.this, getString(R.string.act_education_toast_very_good));
						} else if (m_goodCnt == 1) {
							SM.getInstance().playGoodSound(ActEducation.this);
							Util.getInstance().showShortToast(ActEducation.this, getString(R.string.act_education_toast_good));
						}
						updateTeethImg();
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						m_brushingResult.getResultList().get(m_brushingResult.getResultList().size() - 1).increaseBadCnt();
						m_badCnt++;
						m_goodCnt = 0;		
						// One bad decision removes one good decision from the running total, which
						// stops at 0.
						m_totalGoodCnt = m_totalGoodCnt > 0 ? m_totalGoodCnt - 1 : 0;				
						
						// Example: with a threshold of 3, bad streaks of 1, 2 and 3 give oops,
						// silence and oh-no; the streak then resets so the next bad gives oops
						// again.
						if (m_badCnt >= Globals.NUM_BAD_FOR_OH_NO_SOUND) {
							m_badCnt = 0;
							SM.getInstance().playOhNoSound(ActEducation.this);
						} else if (m_badCnt == 1) {
							SM.getInstance().playOopsSound(ActEducation.this);
						}
						
						// Code 1 has no message; codes 2 to 4 are shown with the text that
						// getBadString picks.
						if (msg.arg1 != 1) {
							Util.getInstance().showShortToast(ActEducation.this, getBadString(msg.arg1));
						}
						updateTeethImg();
						
						break;
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Maps decision codes 2 to 4 to direction, pose and position messages; any other code returns
	 * the initial value unchanged.
	 */
	private String getBadString(int decisionResult) {
		String str = "";
		
		switch (decisionResult) {
		case 2:
			str = getString(R.string.act_education_toast_bad_wrong_direction);
			break;
		case 3:
			str = getString(R.string.act_education_toast_bad_wrong_pose);			
			break;
		case 4:
			str = getString(R.string.act_education_toast_bad_wrong_position);
			break;
		}
		
		return str;
	}

	private void updateBtConnectionStatusImg() {
		Util.getInstance().printLog(DEBUG, TAG, "updateBtConnectionStatusImg @ActEducation");

		// Status values other than 0, 1 and 2 leave the current icon in place.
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
		}	
	}
	
	private void showProgressDlg() {
		// The dialog is indeterminate, and its key listener consumes back and search so the user
		// cannot dismiss it during the upload.
		m_progressDlg = ProgressDialog.show(this, "", getString(R.string.progress_dlg_msg), true);
		m_progressDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {			
				if ( keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}
	
	private void hideProgressDlg() {
		// Relies on showProgressDlg having run first, as onPreExecute does before either caller of
		// this method.
		m_progressDlg.dismiss();
	}
	
	private void registerCallStateReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "registerCallStateReceiver @ActEducation");

		// The null check keeps repeated calls from registering a second receiver.
		if (m_callStateReceiver == null) {
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			theFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			
			m_callStateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					Util.getInstance().printLog(DEBUG, TAG, "onReceive @ActEducation");
			
					// Each received broadcast registers a new PhoneStateListener, and a ringing
					// call then pauses playing video through the normal toggle.
					TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					telManager.listen(new PhoneStateListener() {
						public void onCallStateChanged(int state, String incomingNumber) {
							if (state == TelephonyManager.CALL_STATE_RINGING) {
								if (m_mediaPlayer != null) {
									if (m_mediaPlayer.isPlaying()) {
										processPlayAndPause();
									}
								}
							}
						}						
					}, PhoneStateListener.LISTEN_CALL_STATE);
					
					// An outgoing call pauses playing video right away, without waiting for a
					// state change.
					if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
						Util.getInstance().printLog(DEBUG, TAG, "onReceive - ACTION_NEW_OUTGOING_CALL @ActEducation");
					
						if (m_mediaPlayer != null) {
							if (m_mediaPlayer.isPlaying()) {
								processPlayAndPause();
							}
						}
					}
				}
			};
			registerReceiver(m_callStateReceiver, theFilter);
		}
	}
	
	private void unregisterCallStateReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "unregisterCallStateReceiver @ActEducation");

		if (m_callStateReceiver != null) {
			unregisterReceiver(m_callStateReceiver);
		}
	}
	
	private void registerScreenOffReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "setScreenOffReceiver @ ActEducation");
		
		m_screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Turning the screen off pauses playing video the same way as the play/pause button; a
		// paused or stopped session is not affected.
		m_screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.getInstance().printLog(DEBUG, TAG, "setScreenOffReceiver - onReceive @ ActEducation");
				
				if (m_mediaPlayer != null) {
					if (m_mediaPlayer.isPlaying()) {
						processPlayAndPause();
					}
				}
			}
		};		
		registerReceiver(m_screenOffReceiver, m_screenOffFilter);
	}
	
	private void unregisterScreenOffReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "unregisterScreenOffReceiver @ActEducation");
		
		if (m_screenOffReceiver != null) {
			unregisterReceiver(m_screenOffReceiver);
		}
	}

	/**
	 * Drives the stopwatch display from a background thread. m_bRunning keeps the loop going until
	 * onCancelled or onPostExecute clears it, and m_bPaused decides whether each tick refreshes
	 * the display or holds it still.
	 */
	private class StopwatchTask extends AsyncTask<String, Integer, Long> {
		private boolean m_bRunning = false;
		private boolean m_bPaused = false;
		
		@Override
		protected void onPreExecute() {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - onPreExecute() @ ActEducation");
			m_bRunning = true;
			
			super.onPreExecute();
		}
		
		@Override
		protected Long doInBackground(String... strData) {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - doInBackground() @ ActEducation");
			
			while (m_bRunning) {
				while (m_bRunning) {
					try {
						// A 10 ms tick matches the hundredths digit of the display.
						Thread.sleep(10);
						updateStopwatchTextView(!m_bPaused);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - onProgressUpdate() @ ActEducation");
		}
	
		@Override
		protected void onPostExecute(Long result) {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - onPostExecute() @ ActEducation");
			m_bRunning = false;
		}
		
		@Override
		protected void onCancelled() {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - onCancelled() @ ActEducation");
			m_bRunning = false;
			m_bPaused = false;
			
			super.onCancelled();
		}

		/**
		 * Called from the main thread and read by the background loop on its next tick.
		 */
		public void setPause(boolean bPaused) {
			Util.getInstance().printLog(DEBUG, TAG, "StopwatchTask - setPause() - bPause : " + bPaused + " @ ActEducation");
			m_bPaused = bPaused;
		}
	}

	
	private void showMovieBg() {
		Util.getInstance().printLog(DEBUG, TAG, "[showMovieBg]");
		
		m_imgMovieBg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The preview image is hidden during a session so the movie surface can be seen, and
	 * showMovieBg brings it back after the end dialog.
	 */
	private void hideMovieBg() {
		Util.getInstance().printLog(DEBUG, TAG, "[hideMovieBg]");
		m_imgMovieBg.setVisibility(View.GONE);
	}
	
	/**
	 * Each full 10 of m_totalGoodCnt whitens one more tooth from the left. For example 25 gives
	 * two white and three yellow, 50 or more makes all five white, and below 10 all five are
	 * yellow.
	 */
	private void updateTeethImg() {
		if (m_totalGoodCnt >= 10 && m_totalGoodCnt < 20) {
			m_imgTeeth01.setImageResource(R.drawable.teeth_white);
			m_imgTeeth02.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth03.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth04.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth05.setImageResource(R.drawable.teeth_yellow);
		} else if (m_totalGoodCnt >= 20 && m_totalGoodCnt < 30) {
			m_imgTeeth01.setImageResource(R.drawable.teeth_white);
			m_imgTeeth02.setImageResource(R.drawable.teeth_white);
			m_imgTeeth03.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth04.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth05.setImageResource(R.drawable.teeth_yellow);
		} else if (m_totalGoodCnt >= 30 && m_totalGoodCnt < 40) {
			m_imgTeeth01.setImageResource(R.drawable.teeth_white);
			m_imgTeeth02.setImageResource(R.drawable.teeth_white);
			m_imgTeeth03.setImageResource(R.drawable.teeth_white);
			m_imgTeeth04.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth05.setImageResource(R.drawable.teeth_yellow);
		} else if (m_totalGoodCnt >= 40 && m_totalGoodCnt < 50) {
			m_imgTeeth01.setImageResource(R.drawable.teeth_white);
			m_imgTeeth02.setImageResource(R.drawable.teeth_white);
			m_imgTeeth03.setImageResource(R.drawable.teeth_white);
			m_imgTeeth04.setImageResource(R.drawable.teeth_white);
			m_imgTeeth05.setImageResource(R.drawable.teeth_yellow);
		} else if (m_totalGoodCnt >= 50) {
			m_imgTeeth01.setImageResource(R.drawable.teeth_white);
			m_imgTeeth02.setImageResource(R.drawable.teeth_white);
			m_imgTeeth03.setImageResource(R.drawable.teeth_white);
			m_imgTeeth04.setImageResource(R.drawable.teeth_white);
			m_imgTeeth05.setImageResource(R.drawable.teeth_white);
		
		} else {
			m_imgTeeth01.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth02.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth03.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth04.setImageResource(R.drawable.teeth_yellow);
			m_imgTeeth05.setImageResource(R.drawable.teeth_yellow);	
		}
	}	
}
