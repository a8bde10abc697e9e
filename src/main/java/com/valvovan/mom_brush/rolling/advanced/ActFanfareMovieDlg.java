/*
 * Plays the raw fanfare video on a SurfaceView in an untitled portrait window and closes itself
 * with RESULT_OK once playback reaches the time limit, or on Back, screen-off, a ringing phone or
 * an outgoing call. onCreate builds the player, the surface callback, the polling runnable and
 * both receivers. surfaceCreated marks the state as playing and calls playVideo, which prepares
 * asynchronously. onPrepared then starts playback. m_progress polls the position every 20 ms and
 * calls processStop at the limit. Because processStop acts only while the state is playing or
 * paused, it stops and finishes once per play, even though polling, completion and onDestroy can
 * all call it.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class ActFanfareMovieDlg extends Activity {
	private static final String TAG = "ActFanfareMovieDlg";

	private static final boolean DEBUG = true;

	/**
	 * Both the first delay after onResume and the interval at which m_progress reposts itself.
	 */
	private static final int RESUME_DELAY_TIME = 20; // 20 milliseconds

	private static final int PLAY_STATUS_STOPPED = 0;
	private static final int PLAY_STATUS_PLAYING = 1;
	private static final int PLAY_STATUS_PAUSED = 2;

	/**
	 * Holds one of the PLAY_STATUS_* values. It is set to PLAYING in surfaceCreated and reset to
	 * STOPPED by processStop, which ignores calls made while already stopped.
	 */
	private int m_playStatus;

	private SurfaceView m_surfaceViewMovie;
	private SurfaceHolder m_surfaceHolderMovie;
	private MediaPlayer m_mediaPlayer;

	private Runnable m_progress;

	/**
	 * Indexes both m_movieSequence and m_timeSequence. processStop sets it back to 0.
	 */
	private int m_currMovieIdx;

	private int[] m_movieSequence;
	/**
	 * Entries are playback positions in milliseconds at which the clip is cut. With the row
	 * {3000}, a poll that reads position 3012 triggers processStop.
	 */
	private int[] m_timeSequence;

	public static final int[] RES_MOVIE = {
			R.raw.fanfare_movie,
	};

	public static final int[][] MOVIE_SEQUENCEs = {
			{0},
	};

	public static final int MOVIE_PLAY_TIME = 3000;

	public static final int[][] MOVIE_PLAY_TIME_SEQUENCEs = {
			{MOVIE_PLAY_TIME},
	};

	private MediaPlayer.OnCompletionListener m_mediaPlayerCompletionListener;
	private MediaPlayer.OnPreparedListener m_mediaPlayerPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener m_mediaPlayerBufferingUpdateListener;
	private SurfaceHolder.Callback m_surfaceHolderCallbackMovie;

	private BroadcastReceiver m_screenOffReceiver;
	private IntentFilter m_screenOffFilter;

	private BroadcastReceiver m_callStateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		m_playStatus = PLAY_STATUS_STOPPED;

		m_currMovieIdx = 0;

		m_movieSequence = MOVIE_SEQUENCEs[0];
		m_timeSequence = MOVIE_PLAY_TIME_SEQUENCEs[0];

		initView();
		initMoviePlayer();
		initSurfaceHolder();
		initProgress();
		registerScreenOffReceiver();
		registerCallStateReceiver();
	}

	@Override
	protected void onPause() {
		Util.getInstance().printLog(DEBUG, TAG, "[onPause]");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Util.getInstance().printLog(DEBUG, TAG, "[onStop]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");

		// Stops and resets a still-active player before it is released below. If playback was
		// never started, the stopped state makes this call do nothing.
		processStop();

		// Releasing the player and clearing the field also ends the polling loop.
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}

		// Both receivers were registered in onCreate and must be unregistered before the activity
		// is destroyed.
		unregisterCallStateReceiver();
		unregisterScreenOffReceiver();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Util.getInstance().printLog(DEBUG, TAG, "[onResume]");

		// Starts the polling loop, once. The runnable reposts itself for as long as a player exists.
		m_surfaceViewMovie.removeCallbacks(m_progress);
		m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

		boolean isRet = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back ends the dialog with RESULT_OK, the same result as every other exit path.
			actFinish(RESULT_OK);
			break;
		default:
			isRet = super.onKeyDown(keyCode, event);
			break;
		}

		return isRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

		switch (resultCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);

		// force=true lets the panel style override attributes already set by the activity's own
		// theme.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	private void actFinish(int type) {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		setResult(type);

		// The player is not touched here; it is stopped and released in onDestroy.
		finish();
	}

	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// Raises the window's dim level to its maximum of 1.0.
		lp.dimAmount = 1.0f;

		getWindow().setAttributes(lp);

		setContentView(R.layout.act_fanfare_movie_dlg);

		m_surfaceViewMovie = (SurfaceView)findViewById(R.id.movie_fanfare_surface);
	}

	private void initMoviePlayer() {
		Util.getInstance().printLog(DEBUG, TAG, "[initMoviePlayer]");

		m_mediaPlayer = new MediaPlayer();
		// Keeps the screen on only while the video is actually playing through the display
		// surface.
		m_mediaPlayer.setScreenOnWhilePlaying(true);

		setMediaPlayerCompletionListener();
		setMediaPlayerPreparedListener();
		setMediaPlayerBufferingUpdateListener();
	}

	private void initSurfaceHolder() {
		Util.getInstance().printLog(DEBUG, TAG, "[initSurfaceHolder]");

		setSurfaceHolderCallbackMovie();

		m_surfaceHolderMovie = m_surfaceViewMovie.getHolder();
		m_surfaceHolderMovie.addCallback(m_surfaceHolderCallbackMovie);
		// Required for video surfaces on older Android releases; newer ones set the type
		// automatically.
		m_surfaceHolderMovie.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void setMediaPlayerCompletionListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerCompletionListener]");

		m_mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerCompletionListener] onCompletion");

				// While the index is inside m_movieSequence, the player is stopped, reset back to
				// idle and prepared again through playVideo. Otherwise processStop ends the
				// dialog.
				if (m_currMovieIdx < m_movieSequence.length) {
					m_mediaPlayer.stop();
					m_mediaPlayer.reset();

					playVideo();
				}
				else {
					processStop();
				}
			}
		};
	}

	private void setMediaPlayerPreparedListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerPreparedListener]");

		m_mediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerPreparedListener] onPrepared");

				// start() is legal only after preparation completes, which is why it waits for
				// this callback instead of following prepareAsync directly.
				m_mediaPlayer.start();
			}
		};
	}

	private void setMediaPlayerBufferingUpdateListener() {
		Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerBufferingUpdateListener]");

		m_mediaPlayerBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerBufferingUpdateListener] onBufferingUpdate, percent : " + percent);
			}
		};
	}

	private void setSurfaceHolderCallbackMovie() {
		Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie]");

		m_surfaceHolderCallbackMovie = new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceChanged - format : " + format + ", width : " + width + ", height : " + height);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceCreated");

				// Must be set before playVideo, otherwise the time check in m_progress would reach
				// processStop while it treats the player as stopped.
				m_playStatus = PLAY_STATUS_PLAYING;

				playVideo();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceDestroyed");

				if (m_mediaPlayer != null) {
					if (m_mediaPlayer.isPlaying() == true) {

					}
				}
			}
		};
	}

	private void processStop() {
		Util.getInstance().printLog(DEBUG, TAG, "[processStop] m_playStatus : " + m_playStatus);

		// PLAY_STATUS_STOPPED matches no case, so a second call does nothing and actFinish is not
		// repeated.
		switch (m_playStatus) {
		case PLAY_STATUS_PLAYING:
		case PLAY_STATUS_PAUSED:
			m_playStatus = PLAY_STATUS_STOPPED;

			if (m_mediaPlayer != null) {
				m_mediaPlayer.stop();
				// stop() followed by reset() returns the player to the idle state, ready for a new
				// data source or for release.
				m_mediaPlayer.reset();
			}

			m_currMovieIdx = 0;

			actFinish(RESULT_OK);
			break;
		}
	}

	private void playVideo() {
		Util.getInstance().printLog(DEBUG, TAG, "[playVideo]");

		try {
			// Recreates the player if the field has been cleared, so playVideo never dereferences
			// null.
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setScreenOnWhilePlaying(true);
			}

			// A raw resource is stored inside the package, so the player needs the descriptor
			// together with its start offset and length. The descriptor is closed once
			// setDataSource has taken that range.
			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.fanfare_movie);

			Util.getInstance().printLog(DEBUG, TAG, "[playVideo] m_movieSequence[i] : " + m_movieSequence[m_currMovieIdx]);

			m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			m_mediaPlayer.setDisplay(m_surfaceHolderMovie);
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Returns immediately. The listeners attached just below are in place before control
			// returns to the main looper that delivers onPrepared.
			m_mediaPlayer.prepareAsync();
			m_mediaPlayer.setOnBufferingUpdateListener(m_mediaPlayerBufferingUpdateListener);

			m_mediaPlayer.setOnCompletionListener(m_mediaPlayerCompletionListener);
			m_mediaPlayer.setOnPreparedListener(m_mediaPlayerPreparedListener);
		}
		catch (Throwable t) {
			t.printStackTrace();
			Util.getInstance().printLog(DEBUG, TAG, "[playVideo] Exception Occured [Throwable] : " + t);
		}
	}

	private void initProgress() {
		Util.getInstance().printLog(DEBUG, TAG, "[initProgress]");

		m_progress = new Runnable() {
			@Override
			public void run() {
				// The check only runs while the player is actually playing, but the runnable
				// reposts itself as long as the player field is non-null.
				if (m_mediaPlayer != null) {
					if (m_mediaPlayer.isPlaying() == true) {
						int time = m_mediaPlayer.getCurrentPosition();
						if (time >= m_timeSequence[m_currMovieIdx]) {
							processStop();
						}
					}

					m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);
				}
			}
		};
	}

	private void registerScreenOffReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "[setScreenOffReceiver]");

		m_screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		// Screen-off closes the dialog with RESULT_OK.
		m_screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.getInstance().printLog(DEBUG, TAG, "[setScreenOffReceiver] onReceive");

				actFinish(RESULT_OK);
			}
		};

		registerReceiver(m_screenOffReceiver, m_screenOffFilter);
	}

	private void unregisterScreenOffReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "[unregisterScreenOffReceiver]");

		if (m_screenOffReceiver != null) {
			unregisterReceiver(m_screenOffReceiver);
		}
	}

	private void registerCallStateReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver]");

		// Guards against registering a second receiver if this method is called again.
		if (m_callStateReceiver == null) {
			IntentFilter theFilter = new IntentFilter();

			theFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			theFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

			m_callStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver] onReceive");

					// Every broadcast received registers another PhoneStateListener. A RINGING
					// call state reported to one of them closes the dialog.
					TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

					telManager.listen(new PhoneStateListener() {
						@Override
						public void onCallStateChanged(int state, String incomingNumber) {
							switch (state) {
							case TelephonyManager.CALL_STATE_RINGING:
								actFinish(RESULT_OK);
								break;
							}
						}
					}, PhoneStateListener.LISTEN_CALL_STATE);

					// An outgoing call closes the dialog immediately, without waiting for a call
					// state change.
					if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
						Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver] onReceive - ACTION_NEW_OUTGOING_CALL");
						actFinish(RESULT_OK);
					}
				}
			};

			registerReceiver(m_callStateReceiver, theFilter);
		}
	}

	private void unregisterCallStateReceiver() {
		Util.getInstance().printLog(DEBUG, TAG, "[unregisterCallStateReceiver]");

		if (m_callStateReceiver != null) {
			unregisterReceiver(m_callStateReceiver);
		}
	}
}
