/*
 * Plays a preview of one of two brushing scenarios in a dimmed, portrait dialog. A chain of short
 * movie clips is shown on a SurfaceView. When the device language is Korean, a second MediaPlayer
 * reads narration clips alongside it. The scenario index arrives as an intent extra and picks a
 * row in each sequence table; m_currMovieIdx walks the movie row and m_currNarrationIdx walks the
 * narration row. A clip ends either when the player reports completion or when the 20 ms polling
 * Runnable sees its position pass the clip's time budget, and both paths advance the two indices
 * the same way through isNextNarration. Buttons, screen-off and call broadcasts, and onStop all
 * drive the three-state machine in processPlayAndPause and processStop.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

import java.util.Locale;

public class ActScenarioPreviewDlg extends Activity
{
    // Constant
	private static final boolean DEBUG = true;
    private static final String TAG = "ActScenarioPreviewDlg";
    
    /**
     * Values of m_playStatus: processPlayAndPause moves STOPPED to PLAYING, PLAYING to PAUSED and
     * PAUSED back to PLAYING, while processStop returns PLAYING or PAUSED to STOPPED.
     */
    private static final int PLAY_STATUS_STOPPED = 0;
    private static final int PLAY_STATUS_PLAYING = 1;
    private static final int PLAY_STATUS_PAUSED = 2;
       
    /**
     * Intent extra key for the scenario index read in onCreate; the value must be 0 or 1, since
     * every scenario table here has exactly two rows.
     */
    public static final String TAG_DLG_SCENARIO_IDX = "dlg_scenario_idx";
    
    /**
     * Twenty-five raw movie resources in pattern order, so position n holds pattern n+1.
     */
    public static final int[] RES_MOVIE = 
	{ 
		R.raw.rolling_pattern_1, R.raw.rolling_pattern_2, R.raw.rolling_pattern_3, R.raw.rolling_pattern_4, R.raw.rolling_pattern_5, R.raw.rolling_pattern_6, R.raw.rolling_pattern_7, R.raw.rolling_pattern_8, 
		R.raw.rolling_pattern_9, R.raw.rolling_pattern_10, R.raw.rolling_pattern_11, R.raw.rolling_pattern_12, R.raw.rolling_pattern_13, R.raw.rolling_pattern_14, R.raw.rolling_pattern_15, R.raw.rolling_pattern_16, 
		R.raw.rolling_pattern_17, R.raw.rolling_pattern_18, R.raw.rolling_pattern_19, R.raw.rolling_pattern_20, R.raw.rolling_pattern_21, R.raw.rolling_pattern_22, R.raw.rolling_pattern_23, R.raw.rolling_pattern_24, 
		R.raw.rolling_pattern_25 
	};
    
    /**
     * Seventeen raw narration resources, addressed by the values stored in
     * SCENARIO_NARATION_SEQUENCEs.
     */
    public static final int[] RES_NARATION =
    {
    	R.raw.naration_1, R.raw.naration_2_3, R.raw.naration_4, R.raw.naration_5_6, R.raw.naration_7,
    	R.raw.naration_8, R.raw.naration_9_10, R.raw.naration_11, R.raw.naration_12_13, R.raw.naration_14,
    	R.raw.naration_15_16, R.raw.naration_17, R.raw.naration_18_19, R.raw.naration_20_21, R.raw.naration_22,
    	R.raw.naration_23_24, R.raw.naration_25
    };
    
    /**
     * One row per scenario of movie positions played in order; row 0 has 25 entries and row 1 has
     * 30, each value in 0..24. playVideo looks the values up in Globals.RES_MOVIE, so scenario 0
     * opens with entry 4 there.
     */
    public static final int[][] SCENARIO_MOVIE_SEQUENCEs = 
	{ 
    	{ 4, 3, 2, 2, 2, 9, 9, 10, 11, 11, 18, 18, 16, 15, 19, 21, 22, 22, 22, 0, 0, 6, 13, 7, 24 },
		{ 22, 22, 23, 23, 0, 0, 1, 1, 2, 2, 4, 5, 6, 20, 19, 15, 14, 13, 12, 11, 9, 8, 7, 17, 18, 3, 21, 16, 10, 24 }
	};
    
    /**
     * One row per scenario giving the narration order; each row has 17 entries holding 0..16 once
     * each, and both end with 16.
     */
    public static final int[][] SCENARIO_NARATION_SEQUENCEs =
	{
    	{ 3, 2, 1, 6, 7, 8, 12, 11, 10, 13, 14, 15, 0, 4, 9, 5, 16 },
		{ 15, 0, 1, 3, 4, 13, 10, 9, 8, 6, 5, 12, 2, 14, 11, 7, 16 }
	};
    
    /**
     * Time budget in milliseconds for each clip, parallel to SCENARIO_MOVIE_SEQUENCEs with the
     * same lengths of 25 and 30; the progress Runnable cuts a clip once its position reaches this
     * value, so scenario 0's first clip is cut at 12000 ms.
     */
    public static final int[][] MOVIE_PLAY_TIME_SEQUENCEs = 
	{
    	{ 12000, 8000, 20000, 20000, 5000, 20000, 2000, 10000, 20000, 13000, 20000, 2000, 10000, 16000, 12000, 10000, 20000, 20000, 11000, 20000, 11000, 12000, 12000, 13000, 20000 }, 
		{ 20000, 5500, 20000, 5500, 20000, 11000, 20000, 2500, 20000, 2500, 5500, 5500, 11000, 5500, 5500, 8000, 8000, 11000, 16500, 16500, 11000, 11000, 12000, 11000, 11000, 7000, 8000, 7000, 8000, 20000 } 
	};
    
    /**
     * Used both as the delay before the first progress check after onResume and as the interval
     * between checks, so budgets are enforced to within about 20 ms.
     */
    private static final int RESUME_DELAY_TIME = 20;
    
    // Member
    private SurfaceView m_surfaceViewMovie;
    private SurfaceHolder m_surfaceHolderMovie;
    private SurfaceHolder.Callback m_surfaceHolderCallbackMovie;
    private TextView m_textTitle;
    private Button m_btnClose;
    private Button m_btnPlayAndPause;
    private Button m_btnStop;
    private Button m_btnReplay;
    private Button m_btnPrev;
    private Button m_btnNext;
    private ImageView m_imgThumbnail;
    private MediaPlayer m_mediaPlayer;
    private MediaPlayer.OnCompletionListener m_mediaPlayerCompletionListener;
    private MediaPlayer.OnPreparedListener m_mediaPlayerPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener m_mediaPlayerBufferingUpdateListener;
    /**
     * Narration player kept apart from m_mediaPlayer so narration runs on across clip changes; it
     * stays null unless the default locale language is Korean.
     */
    private MediaPlayer m_soundPlayer;
    /**
     * Starts STOPPED, so nothing plays until the first play press, which begins at movie 0 and
     * narration 0.
     */
    private int m_playStatus = PLAY_STATUS_STOPPED;
    private int m_scenarioIdx;
    /**
     * Row of SCENARIO_MOVIE_SEQUENCEs for this scenario; every advance first checks m_currMovieIdx
     * against length - 1, keeping the index within the row.
     */
    private int[] m_movieSequence;
    private int m_currMovieIdx = 0;
    private int[] m_timeSequence;
    private Runnable m_progress;
    /**
     * Kept equal, by every path that moves m_currMovieIdx, to the count of earlier movie positions
     * for which isNextNarration is true; that count tops out at 16, the last index of the 17-entry
     * narration row.
     */
    private int m_currNarrationIdx = 0;
    private IntentFilter m_screenOffFilter;
    private BroadcastReceiver m_screenOffReceiver; 
    /**
     * Created and registered at most once, guarded by the null check in registerCallStateReceiver.
     */
    private BroadcastReceiver m_callStateReceiver;
    
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");
	    
	    DM.getInstance().setContext(this);
	    
	    // Extras 설정 가져오기
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for an absent key, so a launch without the extra shows scenario
        // 0.
        m_scenarioIdx = bundle.getInt(TAG_DLG_SCENARIO_IDX);
        m_movieSequence = SCENARIO_MOVIE_SEQUENCEs[m_scenarioIdx];
        m_timeSequence = MOVIE_PLAY_TIME_SEQUENCEs[m_scenarioIdx];
        
        // initView must run first: it finds m_surfaceViewMovie, which initSurfaceHolder reads, and
        // sets the title from m_scenarioIdx; initProgress must also run before onResume posts
        // m_progress.
        initView();
        initMoviePlayer();
        initSurfaceHolder();
        setBtnClickListener();
        initProgress();
        registerScreenOffReceiver();
        registerCallStateReceiver();
    }
	
	@Override
	protected void onPause() 
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onPause]");
		
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onStop]");
		
		// moviePlayer가 재생중인경우, 일시정지 처리
		if(m_mediaPlayer != null && m_mediaPlayer.isPlaying())
		{
			// processPlayAndPause toggles, so the isPlaying check makes this a pause only; a
			// paused or stopped preview is left as it is.
			processPlayAndPause();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");
		
		// Runs while m_mediaPlayer still exists so both players are stopped and the indices reset;
		// if already stopped this does nothing.
		processStop();
		
		// Releasing the player and clearing the field also ends the progress loop.
		if(m_mediaPlayer != null)
		{
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		
		// Pairs with the two registrations made in onCreate.
		unregisterCallStateReceiver();
		unregisterScreenOffReceiver();
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onResume]");
		
		DM.getInstance().setContext(this);
		
		Globals.getInstance().checkReceivedAlarm(this);
		
		super.onResume();
		
		// Restarts the progress loop shortly after the activity becomes visible, as one loop.
		m_surfaceViewMovie.removeCallbacks(m_progress);
		m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);
		
		boolean isProcessed = true;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back finishes with RESULT_CANCELED and reports the key as handled; other keys get
			// the default handling.
			actFinish(Activity.RESULT_CANCELED);
			break;
			
		default:
			isProcessed = super.onKeyDown(keyCode, event);
			break;
		}
		
		return isProcessed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		// Process ResultCode
		switch(resultCode)
        {
			default:
				super.onActivityResult(requestCode, resultCode, data); 
				break;
        }
    }
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
		// Lays the Theme_Panel style over each theme applied to the activity; force is true, so
		// its attributes replace matching ones already set.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
    
	/**
     * 화면을 종료한다.
     * @param type - 실행 중인 작업의 성공여부
     */
    private void actFinish(int type)
    {
		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : "+type);
		
		// The result is set before finish so the caller receives it.
		setResult(type);
		finish();
    }
    
    /**
     * View를 초기화한다. 
     */
    private void initView()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[initView]");
    	
		// 화면 타이틀 제거
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 방향 수직고정
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Prevent Sleep Mode
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 배경 화면 어둡게
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dim amount runs from 0, no dimming, to 1.0, fully dark behind the dialog window.
		lp.dimAmount = 1.0f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.act_scenario_preview_dlg);
		
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_btnClose = (Button)findViewById(R.id.btn_close);
		m_btnPlayAndPause = (Button)findViewById(R.id.btn_play_and_pause);
		m_btnStop = (Button)findViewById(R.id.btn_stop);
		m_btnReplay = (Button)findViewById(R.id.btn_replay);
		m_btnPrev = (Button)findViewById(R.id.btn_prev);
		m_btnNext = (Button)findViewById(R.id.btn_next);
		m_imgThumbnail = (ImageView)findViewById(R.id.movie_preview_bg);
		m_surfaceViewMovie = (SurfaceView)findViewById(R.id.movie_preview_surface);
		
		// Indexes the scenario names by m_scenarioIdx, which onCreate reads from the extras before
		// calling initView.
		m_textTitle.setText(Globals.getInstance().getBrushingScenarioNames(this)[m_scenarioIdx]);
    }
    
    /**
     * 버튼 클릭리스너를 설정한다. 
     */
    private void setBtnClickListener()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");
    	
    	m_btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnClose pressed");
				
				actFinish(Activity.RESULT_CANCELED);
			}
		});
    	
    	m_btnPlayAndPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnPlayAndPause pressed");
				
				processPlayAndPause();
			}
		});
    	
    	m_btnStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnStop pressed");
				
				processStop();
			}
		});
    	
    	m_btnReplay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnReplay pressed");
				
				// processStop resets both indices and sets STOPPED (a no-op if already stopped);
				// the STOPPED branch of processPlayAndPause then starts movie 0 with narration 0.
				processStop();
				processPlayAndPause();
			}
		});
		
		m_btnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnPrev pressed");
				
				// Does nothing on the first clip.
				if(m_currMovieIdx > 0)
				{
					m_currMovieIdx--;
					
					if(m_mediaPlayer != null)
					{
						// The index is lowered first, so the movie returned to decides. Example,
						// scenario 0 from movie 2 back to 1: isNextNarration is true at 1, so the
						// narration index drops by one and that narration restarts, mirroring Next
						// from 1 to 2 raising it.
						if(isNextNarration() == true)
						{
							m_currNarrationIdx--;
							playNarration();
						}
						
						// stop then reset returns the player to its idle state, the only state in
						// which playVideo may give it a new data source.
						m_mediaPlayer.stop();
						m_mediaPlayer.reset();
						playVideo();
						
						// ControlBox의 Play Pause 버튼 백그라운드 설정
						m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_pause);
						m_playStatus = PLAY_STATUS_PLAYING;
					}
				}
			}
		});
		
		m_btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener] m_btnNext pressed");
				
				// Next is ignored on the last clip.
				if(m_currMovieIdx < m_movieSequence.length - 1)
				{
					if(m_mediaPlayer != null)
					{	
						// Tested before the increment, as onCompletion does, so the movie being left decides.
						if(isNextNarration() == true)
						{
							m_currNarrationIdx++;
							playNarration();
						}
						
						m_currMovieIdx++;
						m_mediaPlayer.stop();
						m_mediaPlayer.reset();
						playVideo();
						
						// ControlBox의 Play Pause 버튼 백그라운드 설정
						m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_pause);
						// A jump also starts playback from paused or stopped, so button and status
						// are forced to playing to match.
						m_playStatus = PLAY_STATUS_PLAYING;
					}
				}
			}
		});
    }
    
    /**
     * moviePlayer를 초기화한다. 
     */
    private void initMoviePlayer()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[initMoviePlayer]");
    	
    	m_mediaPlayer = new MediaPlayer();
    	m_mediaPlayer.setScreenOnWhilePlaying(true);
		// The listener objects are built once here; playVideo attaches them each time it loads a
		// clip.
		setMediaPlayerCompletionListener();
		setMediaPlayerPreparedListener();
		setMediaPlayerBufferingUpdateListener();
    }
    
    /**
     * SurfaceHolder를 초기화한다. 
     */
    private void initSurfaceHolder()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[initSurfaceHolder]");
    	
    	setSurfaceHolderCallbackMovie();
    	
		// playVideo passes this holder to setDisplay, so it must be set before the first play.
		m_surfaceHolderMovie = m_surfaceViewMovie.getHolder();
		m_surfaceHolderMovie.addCallback(m_surfaceHolderCallbackMovie);
		m_surfaceHolderMovie.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    private void setMediaPlayerCompletionListener()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerCompletionListener]");
    	
    	m_mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerCompletionListener] onCompletion");
				
				// 재생 중이던 Movie 다음에 재생할 Movie가 있다면, 다음 Movie Play
				if(m_currMovieIdx < m_movieSequence.length - 1)
				{
					// Narration 처리
					if(isNextNarration() == true)
					{
						m_currNarrationIdx++;
						playNarration();
					}
					
					m_currMovieIdx++;
					
					// 다음 Movie 재생
					m_mediaPlayer.stop();
					m_mediaPlayer.reset();
					playVideo();
				}
				// 마지막 Movie까지 재생했다면, 모든 Movie 재생을 끝냄
				else
				{
					// After the last clip, processStop returns to movie 0 in STOPPED, so the next
					// play press starts the scenario over.
					processStop();
				}
			}
		};
    }
    
    private void setMediaPlayerPreparedListener()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerPreparedListener]");
    	
    	m_mediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerPreparedListener] onPrepared");
				
				// The first prepare finds the thumbnail visible, fades it out and marks it
				// INVISIBLE; the following prepare finds it INVISIBLE and sets it GONE, freeing
				// its layout space.
				if (m_imgThumbnail.getVisibility() != View.INVISIBLE) 
				{
					hideMovieBG();
					m_imgThumbnail.setVisibility(View.INVISIBLE);
				} 
				else if (m_imgThumbnail.getVisibility() == View.INVISIBLE) 
				{
					m_imgThumbnail.setVisibility(View.GONE);
				}
				
				// Playback begins only here, once the asynchronous prepare started in playVideo
				// completes.
				m_mediaPlayer.start();
			}
		};
    }
    
    private void setMediaPlayerBufferingUpdateListener()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[setMediaPlayerBufferingUpdateListener]");
    	
    	m_mediaPlayerBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				Util.getInstance().printLog(DEBUG, TAG, "setMediaPlayerBufferingUpdateListener onBufferingUpdate");
			}
		};
    }
	
	private void setSurfaceHolderCallbackMovie()
	{
		Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie]");
		
		m_surfaceHolderCallbackMovie = new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceChanged" + " - format : " + format + ", width : " + width + ", height : " + height);
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceCreated");
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				Util.getInstance().printLog(DEBUG, TAG, "[setSurfaceHolderCallbackMovie] surfaceDestroyed");
			}
		};
	}
    
    /**
     * 재생 또는 일시정지를 처리한다. 
     */
    private void processPlayAndPause()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[processPlayAndPause]");
    	
    	// The button calls this in any state; onStop, screen-off and call handlers first check
    	// isPlaying, so from them it only pauses.
    	switch(m_playStatus)
		{
			// 정지 상태에서 재생 버튼을 눌렀을때, 정지 -> 재생으로 처리
			case PLAY_STATUS_STOPPED:
				// ControlBox의 Play Pause 버튼 백그라운드 설정
				m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_pause);
				
				m_playStatus = PLAY_STATUS_PLAYING;
				// Both indices are 0 here, on first launch or after processStop, so playback
				// begins at the scenario's start.
				playVideo();
				playNarration();
				break;
				
			// 재생 상태에서 일시정지 버튼을 눌렀을때, 재생 -> 일시정지로 처리
			case PLAY_STATUS_PLAYING:
				// ControlBox의 Play Pause 버튼 백그라운드 설정
				m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_play);
				
				m_playStatus = PLAY_STATUS_PAUSED;
				// Pausing keeps both players at their positions, so the PAUSED branch resumes
				// where they stopped.
				pauseVideo();
				pauseNaration();
				break;
				
			// 일시정지 상태에서 재생 버튼을 눌렀을때, 일시정지 -> 재생으로 처리
			case PLAY_STATUS_PAUSED:
				// ControlBox의 Play Pause 버튼 백그라운드 설정
				m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_pause);
				
				m_playStatus = PLAY_STATUS_PLAYING;
				unpauseVideo();
				unpauseNaration();
				break;
				
			default:
				break;
		}
    }
    
    /**
     * 정지 및 정지 후 처리 작업을 실시한다. 
     */
    private void processStop()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[processStop]");
    	
    	// Acts only from PLAYING or PAUSED; a call while stopped changes nothing, which lets
    	// onDestroy and Replay call it unconditionally.
    	switch(m_playStatus)
		{
			// 재생 또는 일시정지 상태에서 정지 버튼을 눌렀을때, 재생 또는 일시정지 -> 정지로 처리
			case PLAY_STATUS_PLAYING:
			case PLAY_STATUS_PAUSED:
				// ControlBox의 Play Pause 버튼 백그라운드 설정
				m_btnPlayAndPause.setBackgroundResource(R.layout.btn_scenario_preview_play);
				
				m_playStatus = PLAY_STATUS_STOPPED;
				
				if(m_mediaPlayer != null)
				{
					// The player is kept for reuse; playVideo sets a new data source on it.
					m_mediaPlayer.stop();
					m_mediaPlayer.reset();
				}
				
				stopNaration();
				
				// 영상 재생 인덱스 초기화
				m_currMovieIdx = 0;
				
				// 내레이션 재생 인덱스 초기화
				m_currNarrationIdx = 0;
				break;
				
			default:
				break;
		}
    }
    
    /**
     * 영상 재생 작업을 처리한다. 
     */
    private void playVideo()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[playVideo]");
    	
		try 
		{
			// Rebuilds a player after onDestroy has nulled it; the listener setters below run on
			// every call, so a fresh player gets them too.
			if(m_mediaPlayer == null)
			{
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setScreenOnWhilePlaying(true);
			}
			
			// Two-step lookup: scenario 0 at m_currMovieIdx 0 reads value 4 and opens
			// Globals.RES_MOVIE[4].
			AssetFileDescriptor afd = getResources().openRawResourceFd(Globals.RES_MOVIE[m_movieSequence[m_currMovieIdx]]);
			Util.getInstance().printLog(DEBUG, TAG, "[playVideo] m_movieSequence[i] : " + m_movieSequence[m_currMovieIdx]);
			m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// MediaPlayer lets the caller close the descriptor once setDataSource has returned.
			afd.close();
			
			m_mediaPlayer.setDisplay(m_surfaceHolderMovie);
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Returns at once; the prepared listener starts playback later.
			m_mediaPlayer.prepareAsync();
			
			m_mediaPlayer.setOnBufferingUpdateListener(m_mediaPlayerBufferingUpdateListener);
			m_mediaPlayer.setOnCompletionListener(m_mediaPlayerCompletionListener);
			m_mediaPlayer.setOnPreparedListener(m_mediaPlayerPreparedListener);
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
			Util.getInstance().printLog(DEBUG, TAG, "[playVideo] Exception Occured [Throwable] : " + t);
		}
	}
    
    /**
     * 재생중인 비디오를 일시정지 한다. 
     */
    private void pauseVideo() 
	{
		if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) 
		{
			m_mediaPlayer.pause();
		}
	}
    
    /**
     * 일시정지된 비디오를 재생한다. 
     */
    private void unpauseVideo()
    {
    	// Resumes only a player that is not already playing.
    	if(m_mediaPlayer != null && m_mediaPlayer.isPlaying() == false)
    	{
    		m_mediaPlayer.start();
    	}
    }
    
    private void initProgress()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[initProgress]");
    	
    	m_progress = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// moviePlayer가 있을 때
    			if(m_mediaPlayer != null)
    			{
    				// A paused or still-preparing player fails this check, so budgets are not
    				// tested then, but polling goes on.
    				if (m_mediaPlayer.isPlaying()) 
        			{
    					// 재생 현재 위치 가져옴
    					int time = m_mediaPlayer.getCurrentPosition();
    					// 현재 Movie의 재생 시간을 초과했을 때
    					if (time >= m_timeSequence[m_currMovieIdx]) 
    					{
    						if(m_currMovieIdx < m_movieSequence.length - 1)
    						{
    							// 다음 Narration 처리
    							if(isNextNarration() == true)
    							{
    								m_currNarrationIdx++;
    								playNarration();
    							}
    							
    							// 다음 Movie 처리
    							m_currMovieIdx++;
    							m_mediaPlayer.stop();
    							m_mediaPlayer.reset();
    							playVideo();
    						}
    						else
    						{
    							// 모든 Movie 처리 완료 이므로, Stop 처리
    							processStop();
    						}
    					}
        			}
    				
    				// Reschedules itself only while m_mediaPlayer exists.
    				m_surfaceViewMovie.postDelayed(m_progress, RESUME_DELAY_TIME);
    			}
    		}
    	};
    }
    
    /**
     * 비디오 배경 썸네일을 페이드아웃 한다. 
     */
    private void hideMovieBG()
	{
    	Util.getInstance().printLog(DEBUG, TAG, "[hideMovieBG]");
    	
		Animation anim;
		anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Only animates; the caller sets the thumbnail's visibility afterwards.
		m_imgThumbnail.startAnimation(anim);
	}
    
    private void playNarration()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[playNarration]");
    	
    	Locale currentLocale = Locale.getDefault();
		// Only Korean gets narration; elsewhere m_soundPlayer stays null and the pause, unpause
		// and stop helpers skip it.
		if (currentLocale.getLanguage().equalsIgnoreCase("ko"))
		{
			// The previous narration is released before the next is created, so at most one
			// narration player exists.
			if(m_soundPlayer != null)
			{
				m_soundPlayer.reset();
				m_soundPlayer.release();
				m_soundPlayer = null;
			}
			
			// Two-step lookup: scenario 1 at narration index 0 reads 15 and plays
			// RES_NARATION[15].
			int res = RES_NARATION[SCENARIO_NARATION_SEQUENCEs[m_scenarioIdx][m_currNarrationIdx]];
			m_soundPlayer = MediaPlayer.create(this, res);
			// MediaPlayer.create returns a player already prepared, so start can follow directly.
			m_soundPlayer.start();
		}
    }
    
    private void stopNaration()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[stopNaration]");
    	
    	if(m_soundPlayer != null)
		{
			// Once cleared, unpauseNaration finds null and does nothing, so stopped narration
			// never resumes.
			m_soundPlayer.reset();
			m_soundPlayer.release();
			m_soundPlayer = null;
		}
    }
    
    private boolean isNextNarration()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[isNextNarration]");
    	
    	// True when a new narration begins after the current movie position; any scenario index
    	// other than 0 or 1 yields false.
    	boolean isNextNarration = false;
    	
    	if(m_scenarioIdx == 0)
    	{
    		// Scenario 0 lists its 17 true positions; the last clip (24) is never left, so 16 of
    		// them can fire, the 16 steps from narration 0 to 16.
    		if(	 m_currMovieIdx == 0 || m_currMovieIdx == 1 || m_currMovieIdx == 4 || m_currMovieIdx == 6 || m_currMovieIdx == 7
    			|| m_currMovieIdx == 9 || m_currMovieIdx == 11 || m_currMovieIdx == 12 || m_currMovieIdx == 13 || m_currMovieIdx == 14
    			|| m_currMovieIdx == 15 || m_currMovieIdx == 18 || m_currMovieIdx == 20 || m_currMovieIdx == 21 || m_currMovieIdx == 22
    			|| m_currMovieIdx == 23 || m_currMovieIdx == 24 )
    		{
    			isNextNarration = true;
    		}
    	}
    	else if(m_scenarioIdx == 1)
    	{
    		// Scenario 1 lists its 13 false positions among 30; the true ones from 3 to 28,
    		// sixteen in all, give the same 16 steps, and position 29 is never left.
    		if(	   m_currMovieIdx != 0 && m_currMovieIdx != 1 && m_currMovieIdx != 2 && m_currMovieIdx != 4 && m_currMovieIdx != 6
    			&& m_currMovieIdx != 7 && m_currMovieIdx != 8 && m_currMovieIdx != 10 && m_currMovieIdx != 13 && m_currMovieIdx != 15
    			&& m_currMovieIdx != 18 && m_currMovieIdx != 20 && m_currMovieIdx != 23 )
    		{
    			isNextNarration = true;
    		}
    	}
    	
    	return isNextNarration;
    }
    
    private void pauseNaration()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[pauseNaration]");
    	
    	// Only a playing narration is paused.
    	if(m_soundPlayer != null && m_soundPlayer.isPlaying())
	    {
	    	m_soundPlayer.pause();
	    }
    }
    
    private void unpauseNaration()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[unpauseNaration]");
    	
    	if(m_soundPlayer != null && m_soundPlayer.isPlaying() == false)
	    {
    		m_soundPlayer.start();
	    }
    }
    
    private void registerScreenOffReceiver()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[setScreenOffReceiver]");
    	
        // 화면 잠금 브로드 케스트 셋팅
    	m_screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    	
    	m_screenOffReceiver = new BroadcastReceiver() 
		{ 
    		@Override
			public void onReceive(Context context, Intent intent) 
			{ 
    			Util.getInstance().printLog(DEBUG, TAG, "[setScreenOffReceiver] onReceive");
    			
    			// moviePlayer가 재생중인경우, 일시정지 처리
    			if(m_mediaPlayer != null && m_mediaPlayer.isPlaying())
    			{
    				processPlayAndPause();
    			}
			} 
		};
    	
    	// Registered in onCreate and unregistered in onDestroy.
    	registerReceiver(m_screenOffReceiver, m_screenOffFilter);
    }
    
    private void unregisterScreenOffReceiver()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[unregisterScreenOffReceiver]");
    	
		if(m_screenOffReceiver != null)
		{
			unregisterReceiver(m_screenOffReceiver);
		}
    }
    
    private void registerCallStateReceiver()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver]");
    	
    	if(m_callStateReceiver == null) 
    	{
			IntentFilter theFilter = new IntentFilter();
			// Outgoing Call
			theFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			// Incoming Call
			theFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			
			m_callStateReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver] onReceive");
					
					TelephonyManager telManager = (TelephonyManager)getSystemService(Activity.TELEPHONY_SERVICE);
					// On every broadcast a new listener is handed to TelephonyManager; it pauses
					// playback when the call state becomes RINGING.
					telManager.listen(new PhoneStateListener()
					{
						@Override
						public void onCallStateChanged(int state, String incomingNumber)
						{
							if(state == TelephonyManager.CALL_STATE_RINGING)
							{
								if(m_mediaPlayer != null && m_mediaPlayer.isPlaying() == true)
								{
						   			processPlayAndPause();
								}
							}
						}
					} ,PhoneStateListener.LISTEN_CALL_STATE );
						
					// Outgoing calls pause straight from the broadcast instead of waiting for a
					// call state change.
					if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) 
			        {  
			          // 외부에서 거는 전화 감지  
						Util.getInstance().printLog(DEBUG, TAG, "[registerCallStateReceiver] onReceive - ACTION_NEW_OUTGOING_CALL");
						
			            if(m_mediaPlayer != null && m_mediaPlayer.isPlaying() == true)
			            {
				   			processPlayAndPause();
			            }
			        }
				}
			};
			
			registerReceiver(m_callStateReceiver, theFilter);
		}
    }
    
    private void unregisterCallStateReceiver()
    {
    	Util.getInstance().printLog(DEBUG, TAG, "[unregisterCallStateReceiver]");
    	
		if(m_callStateReceiver != null)
		{
			unregisterReceiver(m_callStateReceiver);
		}
    }
}
