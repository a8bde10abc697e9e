/*
 * Plays the app's sound effects and looping background music through a singleton that keeps one
 * MediaPlayer per sound. Each play method calls its private init method, which releases any
 * existing player for that sound, builds a new one from a raw resource and then starts it.
 * Replaying a sound therefore cuts off its earlier playback and starts over. Different sounds keep
 * separate players and can overlap. Background music is the only sound that loops and the only one
 * with stop, pause and resume controls, which act on the player that playBGSound last created.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.valvovan.mom_brush.rolling.advanced.R;

public class SM {

	public static final String TAG = "SoundManager";
	/**
	 * Passed to every printLog call in this class, so its logging follows the same switch as
	 * Globals.DEBUG.
	 */
	public static final boolean DEBUG = Globals.DEBUG;
	
	/**
	 * Created lazily by getInstance. All players below live on this one instance, so every caller
	 * shares them.
	 */
	private static SM m_instance = null;
	
	public static SM getInstance() {
		if(m_instance == null) {
			m_instance = new SM();
		}
		
		return m_instance;
	}
	
	/**
	 * Each player is null until its play method first runs, and it is replaced, not reused, on
	 * every later play. None is released except when it is replaced.
	 */
	private MediaPlayer m_bgSoundPlayer;
	private MediaPlayer m_veryGoodSoundPlayer;
	private MediaPlayer m_oppsSoundPlayer;
	private MediaPlayer m_goodSoundPlayer;
	private MediaPlayer m_ohNoSoundPlayer;
	private MediaPlayer m_connectSoundPlayer;
	private MediaPlayer m_disconnectSoundPlayer;
	private MediaPlayer m_fanfareMiddlePlayer;
	private MediaPlayer m_fanfareHighPlayer;
	
	private SM() {
		
	}
	
	/*-----------------------------------------------------------
	@brief 		BG Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initBGSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initBGSoundPlayer @ " + TAG);
		if(m_bgSoundPlayer != null) {
			// reset then release frees the old player's native resources before the reference is
			// dropped. Release also ends its playback, so calling playBGSound again restarts the
			// music from the beginning instead of layering a second copy.
			m_bgSoundPlayer.reset();
			m_bgSoundPlayer.release();
			m_bgSoundPlayer = null;
		}
		
		// MediaPlayer.create returns a player that is already prepared, so start can follow with
		// no prepare call. Looping keeps the music repeating until it is stopped or paused.
		m_bgSoundPlayer = MediaPlayer.create(context, R.raw.bg_music);
		m_bgSoundPlayer.setLooping(true);
	}
	
	/*-----------------------------------------------------------
	@brief 		Good Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initGoodSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initGoodSoundPlayer @ " + TAG);
		if(m_goodSoundPlayer != null) {
			// Same release-before-recreate step as the background player, so at most one
			// good-sound player exists at a time.
			m_goodSoundPlayer.reset();
			m_goodSoundPlayer.release();
			m_goodSoundPlayer = null;
		}
		
		m_goodSoundPlayer = MediaPlayer.create(context, R.raw.good);
	}
	
	/*-----------------------------------------------------------
	@brief 		Very Good Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initVeryGoodSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initVeryGoodSoundPlayer @ " + TAG);
		if(m_veryGoodSoundPlayer != null) {
			m_veryGoodSoundPlayer.reset();
			m_veryGoodSoundPlayer.release();
			m_veryGoodSoundPlayer = null;
		}

		m_veryGoodSoundPlayer = MediaPlayer.create(context, R.raw.very_good);
	}
	
	/*-----------------------------------------------------------
	@brief 		Oh No Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initOhNoSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initOhNoSoundPlayer @ " + TAG);
		if(m_ohNoSoundPlayer != null) {
			m_ohNoSoundPlayer.reset();
			m_ohNoSoundPlayer.release();
			m_ohNoSoundPlayer = null;
		}

		m_ohNoSoundPlayer = MediaPlayer.create(context, R.raw.oh_no);
	}
	
	/*-----------------------------------------------------------
	@brief 		Oops Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initOopsSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initOopsSoundPlayer @ " + TAG);
		// Releasing here stops any oops sound still playing before the new one starts.
		if(m_oppsSoundPlayer != null) {
			m_oppsSoundPlayer.reset();
			m_oppsSoundPlayer.release();
			m_oppsSoundPlayer = null;
		}
		
		m_oppsSoundPlayer = MediaPlayer.create(context, R.raw.opps);
	}
	
	/*-----------------------------------------------------------
	@brief 		Connect Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initConnectSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initConnectSoundPlayer @ " + TAG);
		if(m_connectSoundPlayer != null) {
			m_connectSoundPlayer.reset();
			m_connectSoundPlayer.release();
			m_connectSoundPlayer = null;
		}
		
		m_connectSoundPlayer = MediaPlayer.create(context, R.raw.connect);
	}
	
	/*-----------------------------------------------------------
	@brief 		Disconnect Sound Player 초기화 
	/-----------------------------------------------------------*/
	private void initDisconnectSoundPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "initDisconnectSoundPlayer @ " + TAG);
		if(m_disconnectSoundPlayer != null) {
			m_disconnectSoundPlayer.reset();
			m_disconnectSoundPlayer.release();
			m_disconnectSoundPlayer = null;
		}
		
		m_disconnectSoundPlayer = MediaPlayer.create(context, R.raw.disconnect);
	}
	
	
	/*-----------------------------------------------------------
	@brief 		fanfare 60 ~ 80 Player 초기화
	/-----------------------------------------------------------*/
	private void initFanfareMiddlePlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "[SM] initFanfareMiddlePlayer");
		// The fanfare players follow the same pattern. Middle and high have separate fields, so
		// playing one does not stop the other.
		if(m_fanfareMiddlePlayer != null) {
			m_fanfareMiddlePlayer.reset();
			m_fanfareMiddlePlayer.release();
			m_fanfareMiddlePlayer = null;
		}

		m_fanfareMiddlePlayer = MediaPlayer.create(context, R.raw.fanfare_60_80);
	}
	/*-----------------------------------------------------------
	@brief 		fanfare 80 ~ 100 Player 초기화
	/-----------------------------------------------------------*/
	private void initFanfareHighPlayer(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "[SM] initFanfareHighPlayer");
		if(m_fanfareHighPlayer != null) {
			m_fanfareHighPlayer.reset();
			m_fanfareHighPlayer.release();
			m_fanfareHighPlayer = null;
		}

		m_fanfareHighPlayer = MediaPlayer.create(context, R.raw.fanfare_80_100);
	}
	
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/*-----------------------------------------------------------
	@brief 		BG Sound Play
	/-----------------------------------------------------------*/
	public void playBGSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playBGSound @ " + TAG);
		
		initBGSoundPlayer(context);
		// Starts the new player; any music already playing was released inside initBGSoundPlayer.
		m_bgSoundPlayer.start();
	}
	
	/*-----------------------------------------------------------
	@brief 		BG Sound Stop
	/-----------------------------------------------------------*/
	public void stopBGSound() {
		Util.getInstance().printLog(DEBUG, TAG, "stopBGSound @ " + TAG);
		
		// The null check covers the case where playBGSound has never run. stop then reset leaves
		// the player idle with no data source but still allocated, so the music plays again only
		// through playBGSound, which rebuilds it.
		if(m_bgSoundPlayer != null) {
			m_bgSoundPlayer.stop();
			m_bgSoundPlayer.reset();
		}
	}
	
	/*-----------------------------------------------------------
	@brief 		BG Sound pause
	/-----------------------------------------------------------*/
	public void pauseBGSound() {
		Util.getInstance().printLog(DEBUG, TAG, "pauseBGSound @ " + TAG);
		// Requires that playBGSound has run first, since the player is used here without a null
		// check. Pausing keeps the playback position for unpauseBGSound.
		if(m_bgSoundPlayer.isPlaying()) {
			m_bgSoundPlayer.pause();
		}
	}
	
	/*-----------------------------------------------------------
	@brief 		BG Sound unpause
	/-----------------------------------------------------------*/
	public void unpauseBGSound() {
		Util.getInstance().printLog(DEBUG, TAG, "unpauseBGSound @ " + TAG);
		// Resumes from the paused position, and the isPlaying check makes a call during playback
		// do nothing. It has the same precondition as pauseBGSound.
		if(!m_bgSoundPlayer.isPlaying()) {
			m_bgSoundPlayer.start();
		}
	}
	

	/*-----------------------------------------------------------
	@brief 		Play Good Sound  
	/-----------------------------------------------------------*/
	public void playGoodSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playGoodSound @ " + TAG);

		// Each call builds a new player, so rapid repeated calls restart the sound rather than
		// stacking copies of it.
		initGoodSoundPlayer(context);
		m_goodSoundPlayer.start();
	}
	
	
	/*-----------------------------------------------------------
	@brief 		Play Very Good Sound  
	/-----------------------------------------------------------*/
	public void playVeryGoodSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playVeryGoodSound @ " + TAG);

		initVeryGoodSoundPlayer(context);
		m_veryGoodSoundPlayer.start();
	}
	
	/*-----------------------------------------------------------
	@brief 		Play Opps Sound 
	/-----------------------------------------------------------*/
	public void playOopsSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playOopsSound @ " + TAG);

		initOopsSoundPlayer(context);
		m_oppsSoundPlayer.start();
	}
	
	/*-----------------------------------------------------------
	@brief 		Play Oh No Sound 
	/-----------------------------------------------------------*/
	public void playOhNoSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playOhNoSound @ " + TAG);

		initOhNoSoundPlayer(context);
		m_ohNoSoundPlayer.start();
	}
	
	
	/*-----------------------------------------------------------
	@brief 		Play Connect Sound 
	/-----------------------------------------------------------*/
	public void playConnectSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playConnectSound @ " + TAG);
		
		initConnectSoundPlayer(context);
		// The connect and disconnect sounds have separate players, so one can start while the
		// other is still playing.
		m_connectSoundPlayer.start();
	}
	
	/*-----------------------------------------------------------
	@brief 		Play Disconnect Sound 
	/-----------------------------------------------------------*/
	public void playDisconnectSound(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "playDisconnectSound @ " + TAG);
		
		initDisconnectSoundPlayer(context);
		m_disconnectSoundPlayer.start();
	}
	
	
	/*-----------------------------------------------------------
	@brief 		Play fanfare sound : 60~80 
	/-----------------------------------------------------------*/
	public void playFanfareMiddle(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "[SM] playFanfareMiddle");
		
		initFanfareMiddlePlayer(context);
		m_fanfareMiddlePlayer.start();
	}
	
	/*-----------------------------------------------------------
	@brief 		Play fanfare sound : 80 ~ 100
	/-----------------------------------------------------------*/
	public void playFanfareHigh(Context context) {
		Util.getInstance().printLog(DEBUG, TAG, "[SM] playFanfareHigh");
		
		initFanfareHighPlayer(context);
		// Calling this while the middle fanfare plays leaves that sound running, because only the
		// high player is replaced.
		m_fanfareHighPlayer.start();
	}
	
}
