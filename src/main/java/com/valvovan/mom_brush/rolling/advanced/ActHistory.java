/*
 * Shows one user's brushing history as one of four graph views over a seven-day window that starts
 * out ending yesterday. onCreate reads the user's profile from DM, works out the window, builds
 * and sizes the views, and then starts a fetch. The Prev/Next buttons and horizontal flings move
 * the window by seven days and fetch again. A single-choice dialog switches which graph is shown.
 * Each fetch runs as an AsyncTask through NM: the feedback view uses the auto-feedback list, and
 * the other three views share the brushing-result list. m_selectedView, m_dateStart and m_dateEnd
 * are the shared state that every one of these paths reads.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.NM;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.AutoFeedbackItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.view.BrushingBalanceGraphView;
import com.valvovan.mom_brush.rolling.advanced.view.BrushingPointGraphView;
import com.valvovan.mom_brush.rolling.advanced.view.BrushingResultGraphView;
import com.valvovan.mom_brush.rolling.advanced.view.FeedbackGraphView;

import java.util.ArrayList;
import java.util.Locale;

public class ActHistory extends Activity {
	private static final String	TAG		= "ActHistory";
	private static final boolean DEBUG	= true;

	/**
	 * Intent extra names; showActCareFeedbackList puts the grade, type, user name and user id
	 * under these keys.
	 */
	public static final String TAG_APP_GRADE 	= "app_grade";
	public static final String TAG_APP_TYPE 	= "app_type";
	public static final String TAG_USER_ID 		= "user_id";
	public static final String TAG_USER_NAME 	= "user_name";
	public static final String TAG_IMG_URL 		= "img_url";
	public static final String TAG_USER_BIRTHDATE 		= "user_birthdate";
	public static final String TAG_USER_GENDER 	= "user_gender";

	/**
	 * The values 0..3 match the positions of the items built in showGraphSelectionDlg, so the
	 * dialog's "which" index is compared with these constants and assigned from them directly.
	 */
	private static final int VIEW_FEEDBACK = 0;
	private static final int VIEW_BRUSHING_RESULT = 1;
	private static final int VIEW_BALANCE = 2;
	private static final int VIEW_BRUSHING_POINT = 3;

	/**
	 * Holds the graph on screen, one of the VIEW_ constants. refreshGraph, the prev/next handlers
	 * and both tasks' onPostExecute read it, so it must be set before refreshGraph is called.
	 */
	private int				m_selectedView;

	private int m_appGrade;
	private int m_appType;
	private String m_userName;
	private String m_userId;
	private String m_imgUrl;
	private String m_userBirthdate;
	private String m_userGender;

	private TextView m_textNavTitle;
	private Button	m_btnNavLeft;
	private Button	m_btnNavCareFeedbackList;
	private Button	m_btnNavGraph;
	
	private Button	m_btnPrev;
	private Button	m_btnNext;
	private TextView m_textPeriod;
	
	private TextView m_textLeftBal;
	private TextView m_textRightBal;
	private TextView m_textUpBal;
	private TextView m_textDownBal;
	private ToggleButton m_toggleLR;
	private ToggleButton m_toggleUD;

	private FeedbackGraphView m_feedbackGraphView;
	private BrushingResultGraphView m_brushingResultGraphView;
	private BrushingBalanceGraphView m_brushingBalanceGraphView;
	private BrushingPointGraphView m_brushingPointGraphView;

	private GestureDetector.OnGestureListener m_gestureListener;
	private GestureDetector					m_gestureDetector;
	
	private Animation m_imgAnimShowToLeft;
	private Animation m_imgAnimShowToRight;
	private Animation m_imgAnimHideToLeft;
	private Animation m_imgAnimHideToRight;
	private Animation m_imgAnimFadeIn;
	private Animation m_imgAnimFadeOut;

	/**
	 * Inclusive window bounds in milliseconds: m_dateEnd is the last moment of its day and
	 * m_dateStart the first moment of its day, so together they span seven calendar days.
	 */
	private long	m_dateEnd;
	private long	m_dateStart;
	
	/**
	 * showProgressDlg replaces this in each task's onPreExecute, and onPostExecute or onCancelled
	 * dismisses it through hideProgressDlg.
	 */
	private ProgressDialog	m_progressDlg;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onCreate @" + TAG);
		}

		// Hands DM this activity as its context before the profile getters below run; onResume
		// does the same again each time the activity comes back to the front.
		DM.getInstance().setContext(ActHistory.this);

		// These are fixed here and are not read from the starting Intent, so every fetch and
		// layout decision in this activity uses the advanced grade and the rolling type.
		m_appGrade = Globals.APP_GRADE_ADVANCED;
		m_appType = Globals.APP_TYPE_ROLLING;
		
		m_userName = DM.getInstance().getUserName();
		m_userId = DM.getInstance().getUserId();
		
		m_imgUrl = DM.getInstance().getUserImgUrl();
		m_userBirthdate = DM.getInstance().getUserBirthdate();
		m_userGender = DM.getInstance().getUserGender();

		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_appGrade : " + m_appGrade);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_appType : " + m_appType);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_userName : " + m_userName);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_userId : " + m_userId);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_imgUrl : " + m_imgUrl);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_userBirthdate : " + m_userBirthdate);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate]m_userGender : " + m_userGender);
		}

		// Example: if today is day 10, m_dateEnd becomes the last moment of day 9, and m_dateStart
		// becomes the first moment of day 3, six days earlier, giving the window day 3 to day 9.
		m_dateEnd = Util.getInstance().getMovedDayMillis(System.currentTimeMillis(), -1);
		m_dateEnd = Util.getInstance().getMaxMillisOfDay(m_dateEnd);
		m_dateStart = Util.getInstance().getMovedDayMillis(m_dateEnd, -6);
		m_dateStart = Util.getInstance().getMinMillisOfDay(m_dateStart);

		m_selectedView = VIEW_FEEDBACK;

		// initView must run first, because the listeners and refreshGraph use the views that it
		// looks up; refreshGraph then starts the first fetch for the feedback view.
		initView();
		setBtnClickListener();
		
		refreshGraph();
		
		initGestureListener();
		// Must come after initGestureListener so the detector gets a listener that is not null;
		// both onTouchEvent and dispatchTouchEvent feed events to this detector.
		m_gestureDetector = new GestureDetector(m_gestureListener);

		// The prev/next handlers and the selection dialog start these animations, so those paths
		// depend on onCreate having finished loading them.
		m_imgAnimShowToLeft = AnimationUtils.loadAnimation(ActHistory.this, R.anim.show_to_left);
		m_imgAnimShowToRight = AnimationUtils.loadAnimation(ActHistory.this, R.anim.show_to_right);
		m_imgAnimHideToLeft = AnimationUtils.loadAnimation(ActHistory.this, R.anim.hide_to_left);
		m_imgAnimHideToRight = AnimationUtils.loadAnimation(ActHistory.this, R.anim.hide_to_right);
		m_imgAnimFadeIn = AnimationUtils.loadAnimation(ActHistory.this, R.anim.fade_in);
		m_imgAnimFadeOut = AnimationUtils.loadAnimation(ActHistory.this, R.anim.fade_out);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return m_gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onPause @" + TAG);
		}

		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onDestroy @" + TAG);
		}

		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onResume @" + TAG);
		}

		DM.getInstance().setContext(ActHistory.this);
		
		super.onResume();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onKeyDown @" + TAG + " => keyCode : " + keyCode);
		}

		// The Back key finishes with RESULT_CANCELED and reports the key as handled; every other
		// key goes to the default handling.
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			actFinish(RESULT_CANCELED);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "onActivityResult @" + TAG + " => requestCode : " + requestCode + ", resultCode : " + resultCode);
		}

		// The only branch is the default, so every result, including the one from
		// ActCareFeedbackList, is passed straight to the superclass.
		switch (resultCode) {
		
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Shared exit path for the Back key and the left nav button: the result code is set before
	 * finish() so that it reaches the caller.
	 */
	private void actFinish(int resultCode) 	{
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "actFinish @" + TAG + " => type : " + resultCode);
		}

		setResult(resultCode);
		finish();
	}

	private void initView() {
		if(DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "initView @" + TAG);
		}

		// requestWindowFeature must come before setContentView below, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sensor landscape allows both landscape directions; it exists only from Gingerbread
		// onward, so older devices get the fixed landscape orientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {  
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  
        } else {  
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
        } 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.act_history);

		m_textNavTitle = (TextView)findViewById(R.id.text_nav_title);
		m_btnNavLeft = (Button)findViewById(R.id.nav_btn_left);
		m_btnNavCareFeedbackList = (Button)findViewById(R.id.nav_btn_care_feedback_list);
		m_btnNavGraph = (Button)findViewById(R.id.nav_btn_graph);
		m_textPeriod = (TextView)findViewById(R.id.text_period);
		m_btnPrev = (Button)findViewById(R.id.btn_prev);
		m_btnNext = (Button)findViewById(R.id.btn_next);
		
		m_textLeftBal = (TextView)findViewById(R.id.text_left_bal);
		m_textRightBal = (TextView)findViewById(R.id.text_right_bal);
		m_textUpBal = (TextView)findViewById(R.id.text_up_bal);
		m_textDownBal = (TextView)findViewById(R.id.text_down_bal);
		m_toggleLR = (ToggleButton)findViewById(R.id.btn_toggle_left_right);
		m_toggleUD = (ToggleButton)findViewById(R.id.btn_toggle_up_down);
		
		// The balance labels and toggles start hidden; the selection dialog shows them only while
		// the balance view is selected and hides them again when the user leaves it.
		m_textLeftBal.setVisibility(View.GONE);
		m_textRightBal.setVisibility(View.GONE);
		m_textUpBal.setVisibility(View.GONE);
		m_textDownBal.setVisibility(View.GONE);
		m_toggleLR.setVisibility(View.GONE);
		m_toggleUD.setVisibility(View.GONE);
		
		// The toggle handlers pass isChecked() to the balance view, so both toggles start in the
		// checked state.
		m_toggleLR.setChecked(true);
		m_toggleUD.setChecked(true);

		m_feedbackGraphView = (FeedbackGraphView)findViewById(R.id.feedback_view);
		m_brushingResultGraphView = (BrushingResultGraphView)findViewById(R.id.brushing_result_view);
		m_brushingBalanceGraphView = (BrushingBalanceGraphView)findViewById(R.id.brushing_balance_view);
		m_brushingPointGraphView = (BrushingPointGraphView)findViewById(R.id.brushing_point_view);
		
		m_feedbackGraphView.setVisibility(View.VISIBLE);
		m_brushingResultGraphView.setVisibility(View.GONE);
		m_brushingBalanceGraphView.setVisibility(View.GONE);
		m_brushingPointGraphView.setVisibility(View.GONE);
		
		// Only the feedback and result views receive the grade, type, image URL and user name; the
		// balance and point views get none of these here.
		m_feedbackGraphView.setAppGrade(m_appGrade);
		m_brushingResultGraphView.setAppGrade(m_appGrade);
		
		m_feedbackGraphView.setAppType(m_appType);
		m_brushingResultGraphView.setAppType(m_appType);
		
		m_feedbackGraphView.setImgUrl(m_imgUrl);
		m_brushingResultGraphView.setImgUrl(m_imgUrl);
		
		m_feedbackGraphView.setUserName(m_userName);
		m_brushingResultGraphView.setUserName(m_userName);

		updateTitleText();
		
		// Each graph's vertical layout is computed once, from the display height at this moment.
		setFeedbackGraphViewHeightElements();
		setBrushingResultGraphViewHeightElements();
		setBrushingBalanceGraphViewHeightElements();
		setBrushingPointGraphViewHeightElements();
		
		// The text size depends on display width below 1000 px and on Korean language: for
		// example, a 720 px wide display in Korean gets 16, and a 1080 px display in English gets
		// 14.
		Locale currentLocale = Locale.getDefault();
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int narrowScreenWidthBound = 1000;
		if (windowManager.getDefaultDisplay().getWidth() < narrowScreenWidthBound) {
			if (currentLocale.getLanguage().equalsIgnoreCase("ko")) {
				m_feedbackGraphView.setStaticTextSize(16);
			} else {
				m_feedbackGraphView.setStaticTextSize(10);
			}
		} else {
			if (currentLocale.getLanguage().equalsIgnoreCase("ko")) {
				m_feedbackGraphView.setStaticTextSize(20);
			} else {
				m_feedbackGraphView.setStaticTextSize(14);
			}
		}
		
		// Sets the period label at start; each task's onPostExecute rewrites it after every fetch.
		updatePeriodText();
	}
	
	/**
	 * Graph area = display height minus the status bar, a 44 dp nav bar and a 40 dp bottom bar.
	 * Example: height 720, density 2, status bar 50 gives 720-50-88-80 = 502. Then gapY =
	 * 502*0.7/4 = 87, outlineSY = 25 and innerLineSY = 100. For the advanced grade,
	 * innerLineHeight = 87*7 = 609, outlineHeight = 709 and viewHeight = 709+50 = 759, which is
	 * taller than the 502 px area.
	 */
	private void setFeedbackGraphViewHeightElements() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int navHeight = (int)(44 * dm.density);
		int bottomHeight = (int)(40 * dm.density);
		int statusBarHeight = Globals.getInstance().getStatusBarHeight();
		int graphViewHeight = screenHeight - statusBarHeight - navHeight - bottomHeight;
		
		int gapY = (int) (graphViewHeight * 0.7f / 4);
		int outlineSY = (int)(graphViewHeight * 0.05f);
		int innerLineSY = (int)(graphViewHeight * 0.2f);
		int innerLineHeight;
		// The advanced grade gets seven gaps of inner-line height and other grades get four;
		// m_appGrade is set only to APP_GRADE_ADVANCED in onCreate, so this activity always takes
		// the first branch.
		switch (m_appGrade) {
		case Globals.APP_GRADE_ADVANCED:
			innerLineHeight = gapY * 7;
			break;
		default:
			innerLineHeight = gapY * 4;
			break;
		}
		
		
		int outlineHeight = innerLineSY + innerLineHeight;
		int viewHeight = outlineHeight + (int)(graphViewHeight * 0.1f);
		
		m_feedbackGraphView.setInnerLineSY(innerLineSY);
		m_feedbackGraphView.setInnerLineHeight(innerLineHeight);
		m_feedbackGraphView.setOutlineSY(outlineSY);
		m_feedbackGraphView.setOutlineHeight(outlineHeight);
		m_feedbackGraphView.setGapY(gapY);
		m_feedbackGraphView.setViewHeight(viewHeight);
	}
	
	/**
	 * Same graph-area height as the feedback graph, but every element is a fixed fraction of it.
	 * With 502 px: innerLineSY 50, innerLineHeight 351, outlineSY 25, outlineHeight 451, and
	 * viewHeight the full 502. Because gapY is 0.7/4 of the height, the inner lines span about
	 * four gaps (4*87 = 348).
	 */
	private void setBrushingResultGraphViewHeightElements() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int navHeight = (int)(44 * dm.density);
		int bottomHeight = (int)(40 * dm.density);
		int statusBarHeight = Globals.getInstance().getStatusBarHeight();
		int graphViewHeight = screenHeight - statusBarHeight - navHeight - bottomHeight;
		
		int gapY = (int) (graphViewHeight * 0.7f / 4);
		int outlineSY = (int)(graphViewHeight * 0.05f);
		int innerLineSY = (int)(graphViewHeight * 0.1f);
		int innerLineHeight = (int)(graphViewHeight * 0.7f);
		
		int outlineHeight = (int)(graphViewHeight * 0.9f);
		int viewHeight = graphViewHeight;
		
		m_brushingResultGraphView.setInnerLineSY(innerLineSY);
		m_brushingResultGraphView.setInnerLineHeight(innerLineHeight);
		m_brushingResultGraphView.setOutlineSY(outlineSY);
		m_brushingResultGraphView.setOutlineHeight(outlineHeight);
		m_brushingResultGraphView.setGapY(gapY);
		m_brushingResultGraphView.setViewHeight(viewHeight);
	}
	
	/**
	 * Identical arithmetic to the result graph, applied to the balance view; a change to one of
	 * these three height methods has to be copied to the others to keep the graphs aligned.
	 */
	private void setBrushingBalanceGraphViewHeightElements() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int navHeight = (int)(44 * dm.density);
		int bottomHeight = (int)(40 * dm.density);
		int statusBarHeight = Globals.getInstance().getStatusBarHeight();
		int graphViewHeight = screenHeight - statusBarHeight - navHeight - bottomHeight;
		
		int gapY = (int) (graphViewHeight * 0.7f / 4);
		int outlineSY = (int)(graphViewHeight * 0.05f);
		int innerLineSY = (int)(graphViewHeight * 0.1f);
		int innerLineHeight = (int)(graphViewHeight * 0.7f);
		
		int outlineHeight = (int)(graphViewHeight * 0.9f);
		int viewHeight = graphViewHeight;
		
		m_brushingBalanceGraphView.setInnerLineSY(innerLineSY);
		m_brushingBalanceGraphView.setInnerLineHeight(innerLineHeight);
		m_brushingBalanceGraphView.setOutlineSY(outlineSY);
		m_brushingBalanceGraphView.setOutlineHeight(outlineHeight);
		m_brushingBalanceGraphView.setGapY(gapY);
		m_brushingBalanceGraphView.setViewHeight(viewHeight);
	}
	
	/**
	 * Identical arithmetic to the result and balance graphs, applied to the point view.
	 */
	private void setBrushingPointGraphViewHeightElements() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int navHeight = (int)(44 * dm.density);
		int bottomHeight = (int)(40 * dm.density);
		int statusBarHeight = Globals.getInstance().getStatusBarHeight();
		int graphViewHeight = screenHeight - statusBarHeight - navHeight - bottomHeight;
		
		int gapY = (int) (graphViewHeight * 0.7f / 4);
		int outlineSY = (int)(graphViewHeight * 0.05f);
		int innerLineSY = (int)(graphViewHeight * 0.1f);
		int innerLineHeight = (int)(graphViewHeight * 0.7f);
		
		int outlineHeight = (int)(graphViewHeight * 0.9f);
		int viewHeight = graphViewHeight;
		
		m_brushingPointGraphView.setInnerLineSY(innerLineSY);
		m_brushingPointGraphView.setInnerLineHeight(innerLineHeight);
		m_brushingPointGraphView.setOutlineSY(outlineSY);
		m_brushingPointGraphView.setOutlineHeight(outlineHeight);
		m_brushingPointGraphView.setGapY(gapY);
		m_brushingPointGraphView.setViewHeight(viewHeight);
	}
	
	private void setBtnClickListener() {
		m_btnNavLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavLeft pressed @" + TAG);
				actFinish(RESULT_CANCELED);
			}
		});

		m_btnNavCareFeedbackList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavCareFeedbackList pressed @" + TAG);

				showActCareFeedbackList();
			}
		});

		m_btnNavGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavGraph pressed @" + TAG);
				
				showGraphSelectionDlg();
			}
		});
		
		m_btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnPrev pressed @" + TAG);
				
				processPrevBtnPressed();
			}
		});
		
		m_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNext pressed @" + TAG);
				
				processNextBtnPressed();
			}
		});
		
		// One toggle drives both the left and the right flags together, and updateView redraws the
		// balance graph at once, without a new fetch.
		m_toggleLR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNext pressed @" + TAG);
				
				m_brushingBalanceGraphView.setShowLeftBalance(m_toggleLR.isChecked());
				m_brushingBalanceGraphView.setShowRightBalance(m_toggleLR.isChecked());
				m_brushingBalanceGraphView.updateView();
			}
		});
		
		// Same pattern as the left/right toggle, for the up and down flags.
		m_toggleUD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getInstance().printLog(DEBUG, TAG, "m_btnNext pressed @" + TAG);
				
				m_brushingBalanceGraphView.setShowUpBalance(m_toggleUD.isChecked());
				m_brushingBalanceGraphView.setShowDownBalance(m_toggleUD.isChecked());
				m_brushingBalanceGraphView.updateView();
			}
		});
	}
	
	/**
	 * The new window ends on the last moment of the day before the old start and begins six days
	 * earlier. Example: day 10 to day 16 becomes day 3 to day 9. Windows therefore stay adjacent,
	 * with no gap or overlap.
	 */
	private void processPrevBtnPressed() {
		Util.getInstance().printLog(DEBUG, TAG, "processPrevBtnPressed @" + TAG);

		m_dateEnd = Util.getInstance().getMovedDayMillis(m_dateStart, -1);
		m_dateEnd = Util.getInstance().getMaxMillisOfDay(m_dateEnd);
		m_dateStart = Util.getInstance().getMovedDayMillis(m_dateEnd, -6);
		m_dateStart = Util.getInstance().getMinMillisOfDay(m_dateStart);
				
		// refreshGraph only starts an AsyncTask, so the new data reaches the view later, in
		// onPostExecute, after both animations have been started. Any unknown m_selectedView value
		// falls into the feedback case.
		switch (m_selectedView) {
		case VIEW_FEEDBACK:
		default:
			m_feedbackGraphView.startAnimation(m_imgAnimHideToRight);
			refreshGraph();
			m_feedbackGraphView.setVisibility(View.VISIBLE);
			m_feedbackGraphView.startAnimation(m_imgAnimShowToRight);
			break;
		case VIEW_BRUSHING_RESULT:
			m_brushingResultGraphView.startAnimation(m_imgAnimHideToRight);
			refreshGraph();
			m_brushingResultGraphView.setVisibility(View.VISIBLE);
			m_brushingResultGraphView.startAnimation(m_imgAnimShowToRight);
			break;
			
		case VIEW_BALANCE:
			m_brushingBalanceGraphView.startAnimation(m_imgAnimHideToRight);
			refreshGraph();
			m_brushingBalanceGraphView.setVisibility(View.VISIBLE);
			m_brushingBalanceGraphView.startAnimation(m_imgAnimShowToRight);
			break;
			
		case VIEW_BRUSHING_POINT:
			m_brushingPointGraphView.startAnimation(m_imgAnimHideToRight);
			refreshGraph();
			m_brushingPointGraphView.setVisibility(View.VISIBLE);
			m_brushingPointGraphView.startAnimation(m_imgAnimShowToRight);
			break;
		}
	}
	
	/**
	 * The new window starts on the first moment of the day after the old end and ends six days
	 * later, for example day 3 to day 9 becomes day 10 to day 16. Nothing here stops the window
	 * from moving past today.
	 */
	private void processNextBtnPressed() {
		Util.getInstance().printLog(DEBUG, TAG, "processNextBtnPressed @" + TAG);
		
		m_dateStart = Util.getInstance().getMovedDayMillis(m_dateEnd, 1);
		m_dateStart = Util.getInstance().getMinMillisOfDay(m_dateStart);
		m_dateEnd = Util.getInstance().getMovedDayMillis(m_dateStart, 6);
		m_dateEnd = Util.getInstance().getMaxMillisOfDay(m_dateEnd);
		
		switch (m_selectedView) {
		case VIEW_FEEDBACK:
		default:
			// Moving forward slides the view out and in toward the left, the same direction as the
			// fling that triggers it.
			m_feedbackGraphView.startAnimation(m_imgAnimHideToLeft);
			refreshGraph();
			m_feedbackGraphView.setVisibility(View.VISIBLE);
			m_feedbackGraphView.startAnimation(m_imgAnimShowToLeft);
			break;
		case VIEW_BRUSHING_RESULT:
			m_brushingResultGraphView.startAnimation(m_imgAnimHideToLeft);
			refreshGraph();
			m_brushingResultGraphView.setVisibility(View.VISIBLE);
			m_brushingResultGraphView.startAnimation(m_imgAnimShowToLeft);
			break;
			
		case VIEW_BALANCE:
			m_brushingBalanceGraphView.startAnimation(m_imgAnimHideToLeft);
			refreshGraph();
			m_brushingBalanceGraphView.setVisibility(View.VISIBLE);
			m_brushingBalanceGraphView.startAnimation(m_imgAnimShowToLeft);
			break;
			
		case VIEW_BRUSHING_POINT:
			m_brushingPointGraphView.startAnimation(m_imgAnimHideToLeft);
			refreshGraph();
			m_brushingPointGraphView.setVisibility(View.VISIBLE);
			m_brushingPointGraphView.startAnimation(m_imgAnimShowToLeft);
			break;
		}
	}

	/**
	 * Starts ActCareFeedbackList with request code 0, passing this activity's grade, type, user
	 * name and id, and replaces the default transition with a fade.
	 */
	private void showActCareFeedbackList() {
		Util.getInstance().printLog(DEBUG, TAG, "showActCareFeedbackList @" + TAG);

		Intent intent = new Intent(ActHistory.this, ActCareFeedbackList.class);
		intent.putExtra(TAG_APP_GRADE, m_appGrade);
		intent.putExtra(TAG_APP_TYPE, m_appType);
		intent.putExtra(TAG_USER_NAME, m_userName);
		intent.putExtra(TAG_USER_ID, m_userId);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * The item order must match the VIEW_ constants because "which" is used as a view index. A
	 * checked index of -1 leaves no item preselected.
	 */
	private void showGraphSelectionDlg() {
		Util.getInstance().printLog(DEBUG, TAG, "showGraphSelectionDlg @" + TAG);
		
		String [] strItems = {
			getString(R.string.act_history_title_auto_feedback),
			getString(R.string.act_history_title_brushing_result),
			getString(R.string.act_history_title_brushing_balance),
			getString(R.string.act_history_title_brushing_point)
		};
		
		new AlertDialog.Builder(ActHistory.this)
		.setTitle("")
		.setSingleChoiceItems(strItems, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Picking the graph that is already shown only closes the dialog; no fetch is
				// made.
				if (which == m_selectedView)
					return;
				
				// Hides the old view before the new one is shown; the balance case also hides its
				// labels and toggles, which belong only to that graph.
				switch (m_selectedView) {
				case VIEW_FEEDBACK:
					m_feedbackGraphView.setVisibility(View.GONE);
					m_feedbackGraphView.startAnimation(m_imgAnimFadeOut);
					break;
					
				case VIEW_BRUSHING_RESULT:
					m_brushingResultGraphView.setVisibility(View.GONE);
					m_brushingResultGraphView.startAnimation(m_imgAnimFadeOut);
					break;
					
				case VIEW_BALANCE:
					m_textLeftBal.setVisibility(View.GONE);
					m_textRightBal.setVisibility(View.GONE);
					m_textUpBal.setVisibility(View.GONE);
					m_textDownBal.setVisibility(View.GONE);
					m_toggleLR.setVisibility(View.GONE);
					m_toggleUD.setVisibility(View.GONE);
					
					m_brushingBalanceGraphView.setVisibility(View.GONE);
					m_brushingBalanceGraphView.startAnimation(m_imgAnimFadeOut);
					break;
					
				case VIEW_BRUSHING_POINT:
					m_brushingPointGraphView.setVisibility(View.GONE);
					m_brushingPointGraphView.startAnimation(m_imgAnimFadeOut);
					break;
					
				default:
					break;
				}
				
				// Only this switch changes m_selectedView, so the title and fetch below use the
				// newly chosen graph and the current date window.
				switch (which) {
				case VIEW_FEEDBACK:
					m_selectedView = VIEW_FEEDBACK;
					m_feedbackGraphView.setVisibility(View.VISIBLE);
					m_feedbackGraphView.startAnimation(m_imgAnimFadeIn);
					break;
					
				case VIEW_BRUSHING_RESULT:
					m_selectedView = VIEW_BRUSHING_RESULT;
					m_brushingResultGraphView.setVisibility(View.VISIBLE);
					m_brushingResultGraphView.startAnimation(m_imgAnimFadeIn);
					break;
					
				case VIEW_BALANCE:
					m_selectedView = VIEW_BALANCE;
					m_textLeftBal.setVisibility(View.VISIBLE);
					m_textRightBal.setVisibility(View.VISIBLE);
					m_textUpBal.setVisibility(View.VISIBLE);
					m_textDownBal.setVisibility(View.VISIBLE);
					m_toggleLR.setVisibility(View.VISIBLE);
					m_toggleUD.setVisibility(View.VISIBLE);
					
					m_brushingBalanceGraphView.setVisibility(View.VISIBLE);
					m_brushingBalanceGraphView.startAnimation(m_imgAnimFadeIn);
					break;
					
				case VIEW_BRUSHING_POINT:
					m_selectedView = VIEW_BRUSHING_POINT;
					m_brushingPointGraphView.setVisibility(View.VISIBLE);
					m_brushingPointGraphView.startAnimation(m_imgAnimFadeIn);
					break;
					
				default:
					break;
				}
				
				// refreshGraph must come after m_selectedView is updated, so that it picks the
				// right task and onPostExecute fills the new view.
				updateTitleText();
				refreshGraph();
			}
		})
		.show();
	}
	
	/**
	 * The title is the selected graph's name, then " - ", then the user name; an unknown view
	 * value falls back to the feedback title. A null name would show as the text "null" through
	 * string concatenation.
	 */
	private void updateTitleText() {
		Util.getInstance().printLog(DEBUG, TAG, "updateTitleText @" + TAG);
		
		String title;
		
		switch (m_selectedView) {
		case VIEW_FEEDBACK:
			title = getString(R.string.act_history_title_auto_feedback);
			break;
			
		case VIEW_BRUSHING_RESULT:
			title = getString(R.string.act_history_title_brushing_result);
			break;
			
		case VIEW_BALANCE:
			title = getString(R.string.act_history_title_brushing_balance);
			break;
			
		case VIEW_BRUSHING_POINT:
			title = getString(R.string.act_history_title_brushing_point);
			break;
			
		default:
			title = getString(R.string.act_history_title_auto_feedback);
			break;
		}
		
		m_textNavTitle.setText(title + " - " + m_userName);
	}
	
	private void updatePeriodText() {
		Util.getInstance().printLog(DEBUG, TAG, "updatePeriodText @" + TAG);

		// Shows both bounds of the current window as year.month.day, joined by " ~ ".
		m_textPeriod.setText(Util.getInstance().getDateStringFromMillis(m_dateStart, "yyyy.MM.dd") + " ~ " + Util.getInstance().getDateStringFromMillis(m_dateEnd, "yyyy.MM.dd"));
	}

	/**
	 * The feedback graph has its own task; the other three graphs share DoGetBrushingResultList. A
	 * new task object is made on each call because an AsyncTask instance can execute only once.
	 */
	private void refreshGraph() {
		Util.getInstance().printLog(DEBUG, TAG, "refreshGraph @" + TAG);

		switch (m_selectedView) {
		case VIEW_FEEDBACK:
			new DoGetAutoFeedbackList().execute();
			break;
		case VIEW_BRUSHING_RESULT:
		case VIEW_BALANCE:
		case VIEW_BRUSHING_POINT:
			new DoGetBrushingResultList().execute();
			break;
			
		default:
			new DoGetAutoFeedbackList().execute();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// The detector sees every touch before the child views. When it reports a consumed event
		// (a recognised fling), the children never receive that event.
		if( m_gestureDetector.onTouchEvent(ev) ) {
			return true;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	private void initGestureListener() 
	{
		m_gestureListener = new GestureDetector.OnGestureListener() 
		{
			@Override
			public boolean onDown(MotionEvent e) {
				
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					float swipeMinDistance = 120;			// 최소 Swipe 동작거리
					float swipeThresholdVelocity = 200;		// 최소 Swipe 동작속도
					float swipeMaxRange = 250;				// Swipe 범위
					if (Math.abs(e1.getY() - e2.getY()) > swipeMaxRange) {
						return false;
					}
					else if(e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity)
					{
						processNextBtnPressed();
						return true;
					} 
					else if(e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) 
					{
						processPrevBtnPressed();
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A fling that moved no window is left to the views under it.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				return false;
			}
		};
	}
	
	private void showProgressDlg() {
		// The last argument makes the dialog indeterminate. The key listener swallows Back and
		// Search, so the user cannot dismiss it while a fetch is running.
		m_progressDlg = ProgressDialog.show(ActHistory.this, "", getString(R.string.progress_dlg_msg), true);
		m_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) 
					return true;
				else
					return false;
			}
		});
	}
	
	private void hideProgressDlg() {
		// Dismisses the dialog most recently stored by showProgressDlg.
		m_progressDlg.dismiss();
	}

	/**
	 * Holds the fetched list between the background thread and onPostExecute. The window fields
	 * are read when doInBackground runs, not when the task is created.
	 */
	private class DoGetAutoFeedbackList extends AsyncTask<String, Integer, Long> {
		private ArrayList<AutoFeedbackItem> m_feedbackList;

		@Override
		protected void onPreExecute() {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetAutoFeedbackList - onPreExecute @" + TAG);
			showProgressDlg();

			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... arg0) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetAutoFeedbackList - doInBackground @" + TAG);

			// Only the fetch runs here; onPostExecute hands the list to the view on the UI thread.
			m_feedbackList = NM.getInstance().getAutoFeedbackList(m_userId, m_dateStart, m_dateEnd, m_appGrade, m_appType);
			
			// NM's last error code is read right after the call; onPostExecute treats 0 as success
			// and anything else as a failure to report.
			return Long.valueOf(NM.getInstance().getLastErrorCode());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetAutoFeedbackList - onComplete @" + TAG);
		}

		@Override
		protected void onPostExecute(Long result) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetAutoFeedbackList - onPostExecute @" + TAG);
			hideProgressDlg();
			
			// The dates are set even if the fetch failed, so the view may show the new window
			// with the previous list.
			m_feedbackGraphView.setStartDate(m_dateStart);
			m_feedbackGraphView.setEndDate(m_dateEnd);
			
			// On success the new list replaces the view's data. On failure an alert shows NM's
			// last error string. In both cases the view is redrawn and the period label rewritten.
			if (result == 0) {
				m_feedbackGraphView.setFeedbackList(m_feedbackList);
			}
			
			if(result != 0) {
				Util.getInstance().showSingleBtnAlertDlg(ActHistory.this, getResources().getString(R.string.app_name),
					getResources().getString(R.string.ok), NM.getInstance().getLastErrorString(ActHistory.this));
			}
			
			m_feedbackGraphView.updateView();
			
			updatePeriodText();
		}

		@Override
		protected void onCancelled() {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetAutoFeedbackList - onCancelled @" + TAG);
			// Dismisses the dialog that onPreExecute showed, so a cancelled fetch does not leave
			// the screen blocked.
			hideProgressDlg();

			super.onCancelled();
		}
	}
	
	/**
	 * One brushing-result list serves the result, balance and point graphs. onPostExecute routes
	 * it using m_selectedView as it stands when the task finishes, not when it started.
	 */
	private class DoGetBrushingResultList extends AsyncTask<String, Integer, Long> {
		private ArrayList<BrushingResult> m_resultList;

		@Override
		protected void onPreExecute() {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - onPreExecute @" + TAG);
			showProgressDlg();

			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... arg0) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - doInBackground @" + TAG);

			// Note the argument order: grade and type come before the dates here, unlike
			// getAutoFeedbackList. Only the fetch runs here; onPostExecute hands the list to the
			// selected view on the UI thread.
			m_resultList = NM.getInstance().getBrushingResultList(m_userId, m_appGrade, m_appType, m_dateStart, m_dateEnd);
			
			return Long.valueOf(NM.getInstance().getLastErrorCode());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - onComplete @" + TAG);
		}

		@Override
		protected void onPostExecute(Long result) {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - onPostExecute @" + TAG);
			hideProgressDlg();
			
			// There is no feedback case, so if the feedback graph is selected when this task
			// finishes, no view receives dates or data; only the error alert and the period label
			// update.
			switch (m_selectedView) {
			case VIEW_BRUSHING_RESULT:
				m_brushingResultGraphView.setStartDate(m_dateStart);
				m_brushingResultGraphView.setEndDate(m_dateEnd);
				break;
				
			case VIEW_BALANCE:
				m_brushingBalanceGraphView.setStartDate(m_dateStart);
				m_brushingBalanceGraphView.setEndDate(m_dateEnd);
				break;
				
			case VIEW_BRUSHING_POINT:
				m_brushingPointGraphView.setStartDate(m_dateStart);
				m_brushingPointGraphView.setEndDate(m_dateEnd);
				break;
			}
			
			// The list goes only to the graph that is selected now; the other two keep whatever
			// they held before.
			if (result == 0) {
				switch (m_selectedView) {
				case VIEW_BRUSHING_RESULT:
					Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - m_brushingResultGraphView.setBrushingList(m_resultList)");
					m_brushingResultGraphView.setBrushingList(m_resultList);
					break;
					
				case VIEW_BALANCE:
					m_brushingBalanceGraphView.setBrushingList(m_resultList);
					break;
					
				case VIEW_BRUSHING_POINT:
					m_brushingPointGraphView.setBrushingList(m_resultList);
					break;
				}
			}
			
			if(result != 0) {
				Util.getInstance().showSingleBtnAlertDlg(ActHistory.this, getResources().getString(R.string.app_name),
					getResources().getString(R.string.ok), NM.getInstance().getLastErrorString(ActHistory.this));
			}
			
			// The redraw runs whether the fetch succeeded or failed; after a failure the view
			// shows the new dates with its previous list.
			switch (m_selectedView) {
			case VIEW_BRUSHING_RESULT:
				m_brushingResultGraphView.updateView();
				break;
				
			case VIEW_BALANCE:
				m_brushingBalanceGraphView.updateView();
				break;
				
			case VIEW_BRUSHING_POINT:
				m_brushingPointGraphView.updateView();
				break;
			}
			
			// Rewrites the label from the current window fields, which the prev/next handlers may
			// have changed while the fetch was running.
			updatePeriodText();
		}

		@Override
		protected void onCancelled() {
			Util.getInstance().printLog(DEBUG, TAG, "DoGetBrushingResultList - onCancelled @" + TAG);
			// Dismisses the dialog from onPreExecute, the same as onPostExecute does.
			hideProgressDlg();

			super.onCancelled();
		}
	}
}
