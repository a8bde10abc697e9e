package com.valvovan.mom_brush.rolling.advanced.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvovan.mom_brush.rolling.advanced.ActBrushingResultDetailDlg;
import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Weekly brushing chart with seven day columns against the hours of the day. Each brushing is
 * drawn as the user's picture at its day and time, and tapping one opens the detail dialog. Widths
 * come from onMeasure; heights and y offsets come from the setters.
 */
public class BrushingResultGraphView extends View
{
	private static final boolean DEBUG = true;
	private static final String TAG = "BrushingResultGraphView";

	private Context m_context;
	private Paint m_paint;

	private int m_viewWidth = 0;
	private int m_viewHeight = 0;

	private int m_outlineWidth = 0;
	private int m_outlineHeight = 0;

	private int m_outlineSX = 0;
	private int m_outlineSY = 0;
	
	private int m_innerLineWidth = 0;
	private int m_innerLineHeight = 0;
	
	private int m_innerLineSX = 0;
	private int m_innerLineSY = 0;

	private String m_imgUrl;    /* user img url */
	private String m_userName;  /* user name */

	private String[] m_staticTimeStrArr;   /* 시간 : 24, 18, 12, 6, 0 */
	private String[] m_dayOfWeekStrArr;  /* 요일 */
	private String[] m_dateStrArr; /* 날짜 */
	private String m_staticTimeStrMin;
	private String m_staticTimeStrSec;

	private int m_xGap = 0;
	private int m_yGap = 0;
	
	private int m_appType;   /* app type */
	private int m_appGrade;   /* app grade */
	private ArrayList<BrushingResult> m_resultList;  /* brushing 결과 list */
	private Bitmap m_bitmapUserImg;
	private long m_startDate; /* 처음 날짜 */
	private long m_endDate; /* 마지막 날짜 */
	private int m_dayOfWeekOfStartDate; /* startDate의 day of week */

	public static final int NUM_X_AXIS = 5;  /* 5 : 24, 18, 12, 6, 0 */
	public static final int NUM_Y_AXIS = 7;      /* 7일 */
	public static final long MILIS_DAY = 24 * 3600 * 1000; /* 24시간 1일 (ms) */

	
	/* method : public functions 
	 * 	void updateView();
	 * 	void setStartDate(long startDate);
	 * 	long getStartDate();
	 * 	void setEndDate(long startDate);
	 * 	long getEndDate();
	 * 	void setBrushingList(ArrayList<BrushingResult> itemList);
	 * 	void setImgUrl(String url);
	 * 	void setAppGrade(int grade);
	 * 	void setAppType(int type);
	 * 	void setUserName(String name);
	 */
	
	
	public BrushingResultGraphView(Context context)
	{
		super(context);
		Util.getInstance().printLog(DEBUG, TAG, "BrushingResultGraphView @" + TAG);
		
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		m_imgUrl = "";
		m_userName = "";
		m_appType = 0;
		m_appGrade = 0;
		
		initView();
	}
	
	
	public BrushingResultGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Util.getInstance().printLog(DEBUG, TAG, "BrushingResultGraphView @" + TAG);
		
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		m_imgUrl = "";
		m_userName = "";
		m_appType = 0;
		m_appGrade = 0;
		
		initView();
	}
	
	
	private void initView()
	{
		Util.getInstance().printLog(DEBUG, TAG, "initView @" + TAG);
		
		m_staticTimeStrMin = m_context.getString(R.string.minute);
		m_staticTimeStrSec = m_context.getString(R.string.seconds);
		
		m_resultList = new ArrayList<BrushingResult>();

		m_staticTimeStrArr = new String[NUM_X_AXIS]; 
		m_staticTimeStrArr[0] = m_context.getString(R.string.time_24);
		m_staticTimeStrArr[1] = m_context.getString(R.string.time_18);
		m_staticTimeStrArr[2] = m_context.getString(R.string.time_12);
		m_staticTimeStrArr[3] = m_context.getString(R.string.time_6);
		m_staticTimeStrArr[4] = m_context.getString(R.string.time_0);

		
		m_dayOfWeekStrArr = new String[NUM_Y_AXIS];
		m_dateStrArr = new String[NUM_Y_AXIS];
	
		refreshDayOfWeekAndDateStrArr(); /* 요일 대입 */
		loadUserImg(); // 사용자 이미지 loading
	}


	/**
	 * function name : updateView()
	 * descriptions : update view
	 */
	public void updateView()
	{
		Util.getInstance().printLog(DEBUG, TAG, "updateView @" + TAG);
		
		// Reload first, since the URL or m_xGap may have changed since the last load.
		loadUserImg(); // user img load
		refreshDayOfWeekAndDateStrArr();
		invalidate();
	}


	/**
	 * function name : refreshDayOfWeekAndDateStrArr
	 * descriptions : startDate를 기반으로 day of week와 date를 설정
	 * startDate(= m_startDate) : millis size
	 */
	private void refreshDayOfWeekAndDateStrArr()
	{
		Util.getInstance().printLog(DEBUG, TAG, "refreshDayOfWeekAndDateStrArr @" + TAG);
		
		// Labels follow m_startDate at the time of the call, so call updateView after setStartDate
		// to refresh them. The 1 to 7 weekday picks entry dayOfWeek - 1.
		for(int idx = 0; idx < m_dayOfWeekStrArr.length; idx++)
		{
			/* startDate 날짜에 day만큼 증가하는 millis size */
			long day = Util.getInstance().getMovedDayMillis(m_startDate, idx);
		
			/* dayOfWeek : 1 ~ 7 */
			int dayOfWeek = Util.getInstance().getDayOfWeeks(day); 
		
			/* 요일 대입 */
			m_dayOfWeekStrArr[idx] = Globals.getInstance().getGraphDayOfWeekStrArr(m_context)[dayOfWeek - 1];
			
			/* 날짜 대입 */
			m_dateStrArr[idx] = Util.getInstance().getDateStringFromMillis(day, "MM/dd");
		}
	}


	/**
	 * function name : setStartDate
	 * description : start date 설정
	 * 
	 * @param startDate
	 */
	public void setStartDate(long startDate)
	{
		Util.getInstance().printLog(DEBUG, TAG, "setStartDate - startDate : " + startDate + " @" + TAG);
		
		m_startDate = startDate;
		// setBrushingList picks columns from this cached weekday, so set the start date before the
		// list.
		m_dayOfWeekOfStartDate = Util.getInstance().getDayOfWeeks(m_startDate);
	}

	
	/**
	 * function name : getStartDate
	 * description : start date 얻음
	 * 
	 * @return m_startDate
	 */
	public long getStartDate()
	{
		Util.getInstance().printLog(DEBUG, TAG, "getStartDate - m_startDate : " + m_startDate + " @" + TAG);
		
		return m_startDate;
	}

	
	/**
	 * function name : setEndDate
	 * description : end date 설정 
	 * 
	 * @param endDate
	 */
	public void setEndDate(long endDate)
	{
		Util.getInstance().printLog(DEBUG, TAG, "setEndDate - m_endDate : " + m_endDate + " @" + TAG);
		
		m_endDate = endDate;
	}

	
	/**
	 * function name : getEndDate
	 * 
	 * @return m_endDate
	 */
	public long getEndDate()
	{
		Util.getInstance().printLog(DEBUG, TAG, "getEndDate - m_endDate : " + m_endDate + " @" + TAG);
		
		return m_endDate;
	}

	
	/**
	 * function name : setBrushingList
	 * description : Brushing결과 list 설정
	 * itemList의 각 항목을 복사하고 그래프 위치(Rect)를 계산하여 m_resultList에 대입
	 */
	public void setBrushingList(ArrayList<BrushingResult> itemList)
	{
		// Rects are fixed here from the current grid geometry and start weekday. So onMeasure,
		// setInnerLineHeight, setInnerLineSY and setStartDate must run first, and later layout
		// changes leave existing points in place until this is called again. Each result and its
		// part list is copied, so later edits to itemList do not reach the view.
		Util.getInstance().printLog(DEBUG, TAG, "setBrushingList @" + TAG);
		
		/* m_resultList : BrushingResult(custom class) */
		m_resultList.clear();
		
		for(int idx = 0; idx < itemList.size(); idx++)
		{
			BrushingResult item = itemList.get(idx);
			
			BrushingResult newItem = new BrushingResult();
			newItem.setBrushingDate(item.getBrushingDate());
			newItem.setElapsedTime(item.getElapsedTime());
			
			/* getDayOfWeeks : 1 ~ 7 */
			int dayOfWeek = Util.getInstance().getDayOfWeeks(item.getBrushingDate()); 

			/* startDate 기준 열 index로 변환 */
			if(m_dayOfWeekOfStartDate <= dayOfWeek)
			{
				dayOfWeek = dayOfWeek - m_dayOfWeekOfStartDate;
			}
			else
			{
				// Turns a weekday (1 to 7) into a column counted from the start weekday, always 0
				// to 6. Example: start weekday 3 and item weekday 1 give 1 + 7 - 3 = 5; item
				// weekday 5 gives 5 - 3 = 2 in the branch above.
				dayOfWeek = dayOfWeek + NUM_Y_AXIS - m_dayOfWeekOfStartDate;
			}
			
			int sx = m_innerLineSX + m_xGap * dayOfWeek - m_xGap / 6;
			
			long startMillis = item.getBrushingDate();
			long minMillis = Util.getInstance().getMinMillisOfDay(startMillis);
			float posY = 1.0f - (startMillis - minMillis) / (float)MILIS_DAY; /* 1.0 : 0시, 0.5 : 12시, 0 : 24시 */
			// Example: a brushing at 06:00 is 0.25 of the day, so posY is 0.75 and the point sits
			// three quarters of the way down the inner box. Points meet the drawn rows only when
			// m_innerLineHeight equals 4 * m_yGap, because the rows are spaced by m_yGap.
			int sy = m_innerLineSY + (int)(m_innerLineHeight * posY) - m_xGap / 6;
			
			// Square icon of side m_xGap / 2.5, shifted up and left by m_xGap / 6 so it sits
			// across the grid point. Example: m_xGap 80 gives a 32 px square starting 13 px before
			// the line.
			Rect rc = new Rect(sx, sy, (int)(m_xGap / 2.5) + sx, (int)(m_xGap / 2.5) + sy);
			newItem.setRect(rc);
			
			newItem.setLeftBalanceCnt(item.getLeftBalanceCnt());
			newItem.setRightBalanceCnt(item.getRightBalanceCnt());
			newItem.setUpBalanceCnt(item.getUpBalanceCnt());
			newItem.setDownBalanceCnt(item.getDownBalanceCnt());
			
			for(int jdx = 0; jdx < item.getResultList().size(); jdx++)
			{
				BrushingItem _item = item.getResultList().get(jdx);
				
				BrushingItem _newItem = new BrushingItem();
				
				_newItem.setBadCnt(_item.getBadCnt());
				_newItem.setGoodCnt(_item.getGoodCnt());
				_newItem.setPartId(_item.getPartId());
				_newItem.setDuration(_item.getDuration());
				_newItem.setPoint(_item.getPoint());
				
				newItem.getResultList().add(_newItem);
			}
			
			m_resultList.add(newItem);
		}
	}
	
	
	/**
	 * fuction name : setImgUrl
	 * description : img url 정보 설정 
	 * 
	 * @param url
	 */
	public void setImgUrl(String url)
	{
		m_imgUrl = url;
	}
	
	
	/**
	 * fuction name : setAppGrade
	 * description : App Grade 설정 
	 * 
	 * @param grade
	 */
	public void setAppGrade(int grade)
	{
		m_appGrade = grade;
	}

	
	/**
	 * fuction name : setAppType
	 * description : App 설정 
	 * 
	 * @param type
	 */
	public void setAppType(int type)
	{
		m_appType = type;
	}
	
	
	/**
	 * fuction name : setUserName
	 * description : User Name 설정 
	 * 
	 * @param name
	 */
	public void setUserName(String name)
	{
		m_userName = name;
	}

	
	/**
	 * function name : setViewHeight
	 * description : view height 설정 
	 * 
	 * @param height
	 */
	public void setViewHeight(int height)
	{
		m_viewHeight = height;
	}
	
	
	/**
	 * function name : setInnerLineHeight
	 * description : innerline height 설정
	 *  
	 * @param height
	 */
	public void setInnerLineHeight(int height)
	{
		m_innerLineHeight = height;
	}
	
	
	/**
	 * fuction name : setOutlineHeight
	 * description : outline height 설정
	 * 
	 * @param height
	 */
	public void setOutlineHeight(int height)
	{
		m_outlineHeight = height;
	}
	
	
	/**
	 * function name : setGapY
	 * description : y축 gap 설정
	 * 
	 * @param gap
	 */
	public void setGapY(int gap)
	{
		m_yGap = gap;
	}
	
	
	/**
	 * fuction name : setInnerLineSY
	 * @param sy
	 */
	public void setInnerLineSY(int sy)
	{
		m_innerLineSY = sy;
	}

	
	/** 
	 * function name : setOutlineSY
	 * 
	 * @param sy
	 */
	public void setOutlineSY(int sy)
	{
		m_outlineSY = sy;
	}
	

	/**
	 * outline, axis, static text, brushing result 순서로 그리기
	 *  
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		Util.getInstance().printLog(DEBUG, TAG, "onDraw @" + TAG);
		
		canvas.drawColor(Color.TRANSPARENT);
		
		// The call order sets the stacking: grid and labels first, icons last so they sit on top.
		// Each step sets its own paint style because m_paint is shared and keeps the previous
		// step's settings.
		drawOutline(canvas);  // draw Outline
		drawYAxis(canvas); /* draw YAxis */
		drawXAxis(canvas); /* draw XAxis */
		drawStaticText(canvas); /* draw static text */
		drawBrushingResult(canvas);  // draw brushing result
	}


	/**
	 * function name : drawOutline
	 * description : outline rectangle 그리기
	 * 
	 * @param canvas
	 */
	private void drawOutline(Canvas canvas)
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setColor(Color.WHITE);
		
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX, m_outlineSY + m_outlineHeight, m_paint);  /* 왼쪽 */
		canvas.drawLine(m_outlineSX + m_outlineWidth, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);  /* 오른쪽 */
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY, m_paint); /* 상단 */
		canvas.drawLine(m_outlineSX, m_outlineSY + m_outlineHeight, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);	  /* 하단 */
	}

	
	/**
	 * function name : drawXAxis
	 * description : x axis 그리기
	 * 
	 * @param canvas
	 */
	private void drawXAxis(Canvas canvas) 
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.WHITE);

		for (int i = 0; i < NUM_X_AXIS; i++) 
		{
			// The five horizontal hour rows, m_yGap apart, each spanning six m_xGap steps across
			// all seven day columns.
			canvas.drawLine(m_innerLineSX, m_innerLineSY + m_yGap * i, m_innerLineSX + m_xGap * (NUM_Y_AXIS - 1), m_innerLineSY + m_yGap * i, m_paint);
		}
	}

	
	/**
	 * function name : drawYAxis 
	 * description : y축 그리기
	 * 
	 * @param canvas
	 */
	private void drawYAxis(Canvas canvas) 
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.WHITE);

		for (int i = 0; i < NUM_Y_AXIS; i++) 
		{
			// The seven vertical day lines, m_xGap apart, each 4 * m_yGap tall.
			canvas.drawLine(m_innerLineSX + m_xGap * i, m_innerLineSY, m_innerLineSX + m_xGap * i, m_innerLineSY + m_yGap * (NUM_X_AXIS - 1), m_paint);
		}
	}
	
	
	/**
	 * function name : drawStaticText 
	 * description : 고정된 x축, y축  text 그리기
	 * 
	 * @param canvas
	 */
	private void drawStaticText(Canvas canvas) 
	{
		/* 1. 시간 : 24, 18, 12 , 6, 0 시 */
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setColor(Color.CYAN);
		m_paint.setTextSize(20);

		for (int i = 0; i < m_staticTimeStrArr.length; i++)
		{
			canvas.drawText(m_staticTimeStrArr[i], m_innerLineSX - m_xGap / 2, m_innerLineSY + m_innerLineSY + m_yGap * i - m_yGap / 2, m_paint);
		}

		/* 2. 요일 */
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.YELLOW);
		m_paint.setTextSize(20);
		
		for (int i = 0; i < m_dayOfWeekStrArr.length; i++)
		{
			canvas.drawText(m_dayOfWeekStrArr[i], m_innerLineSX + m_xGap * i - 5, m_innerLineSY + m_innerLineHeight + 23, m_paint);
		}
		
		/* 3. 날짜 */
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.WHITE);
		m_paint.setTextSize(20);

		for (int i = 0; i < m_dateStrArr.length; i++) 
		{
			canvas.drawText(m_dateStrArr[i], m_innerLineSX + m_xGap * i - 23, m_innerLineSY + m_innerLineHeight + 45, m_paint);
		}
	}

	
	/**
	 * function name : drawBrushingResult
	 * description : Brushing 결과 그리기
	 * 
	 * @param canvas
	 */
	private void drawBrushingResult(Canvas canvas) 
	{
		// Only a null m_imgUrl skips the points; otherwise m_bitmapUserImg is scaled into each
		// item's rect.
		if (m_imgUrl != null) 
		{
			// draw brushing result
			for (int i = 0; i < m_resultList.size(); i++) 
			{
				BrushingResult item = m_resultList.get(i);
				Rect rc = item.getRect();

				canvas.drawBitmap(m_bitmapUserImg, null, rc, null);

				m_paint.setStyle(Paint.Style.STROKE);
				m_paint.setStrokeWidth(1);
				m_paint.setColor(Color.GREEN);
				m_paint.setTextSize(10);
				
				// Labels start 3 px right of the icon, the time near its top and the duration near
				// its bottom.
				canvas.drawText(Util.getInstance().getDateStringFromMillis(item.getBrushingDate(), "kk:mm"), rc.left + (int)(m_xGap / 2.5) + 3, rc.top + 13, m_paint);

				m_paint.setColor(Color.CYAN);
				int elapsedMin = Util.getInstance().getMinuteFromMillis(item.getElapsedTime());
				int elapsedSec = Util.getInstance().getSecondFromMillis(item.getElapsedTime());
				
				canvas.drawText(elapsedMin + m_staticTimeStrMin + elapsedSec + m_staticTimeStrSec, rc.left + (int) (m_xGap / 2.5) + 3, rc.top + (int)(m_xGap / 2.5) - 10, m_paint);
			}	
		}
	}
	

	/**
	 * function name : loadUserImg
	 * description : user img 읽기
	 */
	private void loadUserImg()
	{
		Util.getInstance().printLog(DEBUG, TAG, "loadUserImg - m_imgUrl : " + m_imgUrl);
		
		// load user image
		if (m_imgUrl != null) 
		{
			// The URL is percent-encoded into one file name, so its slashes do not form
			// subfolders. A null m_imgUrl skips loading and keeps the previous bitmap.
			String imgFilePath = Globals.USER_IMG_FILE_PATH + "/" + URLEncoder.encode(m_imgUrl);

			if (Util.getInstance().isExistedFile(imgFilePath)) 
			{
				// The decode size comes from m_xGap, which stays 0 until onMeasure has run.
				m_bitmapUserImg = Util.getInstance().safeDecodeBitmapFromFile(imgFilePath, (int)(m_xGap / 2.5), (int)(m_xGap / 2.5));
				if(m_bitmapUserImg == null) 
				{
					// A failed decode falls back to the bundled no_picture image, as a missing
					// file does.
					m_bitmapUserImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_picture);
				}
				else 
				{
					// Wide images are turned 90 degrees so the icon is never wider than tall.
					if(m_bitmapUserImg.getWidth() > m_bitmapUserImg.getHeight())
						m_bitmapUserImg = Util.getInstance().rotate(m_bitmapUserImg, 90);
				}
			}
			else
			{
				/* no picture */
				m_bitmapUserImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_picture);
			}	
		}
	}
	

	/**
	 * Only the width comes from the measure spec; the height is whatever setViewHeight stored, 0
	 * until it is called. Example for width 600: outline 570 wide from x 15, inner box 480 wide
	 * from x 60, m_xGap 80, so six gaps span the seven day columns.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Util.getInstance().printLog(DEBUG, TAG, "onMeasure @" + TAG);

		/* 전체 창 사이즈 */
		m_viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		/* outline */
		m_outlineWidth = (int)(m_viewWidth * 0.95f);
		m_outlineSX = (int)(m_viewWidth * 0.025f);
		
		/* innerLine */
		m_innerLineWidth = (int)(m_viewWidth * 0.8f);
		m_innerLineSX = (int)(m_viewWidth * 0.1f);

		/* x gap */
		m_xGap = (int)(m_innerLineWidth / 6.0f);
		
		Util.getInstance().printLog(DEBUG, TAG, "m_viewWidth : " + m_viewWidth + ", " + "m_viewHeight : " + m_viewHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_outlineWidth : " + m_outlineWidth + ", " + "m_outlineHeight : " + m_outlineHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_outlineSX : " + m_outlineSX + ", " + "m_outlineSY : " + m_outlineSY);
		Util.getInstance().printLog(DEBUG, TAG, "m_innerLineWidth : " + m_innerLineWidth + ", " + "m_innerLineHeight : " + m_innerLineHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_innerLineSX : " + m_innerLineSX + ", " + "m_innerLineSY : " + m_innerLineSY);
		Util.getInstance().printLog(DEBUG, TAG, "m_xGap : " + m_xGap + ", " + "m_yGap : " + m_yGap);
		
		setMeasuredDimension(m_viewWidth, m_viewHeight);
	}


	private int m_selectedItemIdx = 0;

	/**
	 * function name : onTouchEvent
	 * description : touch event
	 * 
	 * @param event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret;

		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				for(int idx = 0; idx < m_resultList.size(); idx++)
				{
					Rect rc = m_resultList.get(idx).getRect();
					// Strict comparisons, so a touch exactly on an icon border misses it.
					// Returning true only on a hit is what keeps the rest of the gesture on this
					// view; a miss hands the event to super.
					if(x > rc.left && x < rc.right && y > rc.top && y < rc.bottom)
					{
						m_selectedItemIdx = idx;
						return true;
					}
				}
				
				ret = false;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// The dialog opens only when the release is still inside the icon that was
				// pressed; the event then falls through to super as well.
				Rect rc = m_resultList.get(m_selectedItemIdx).getRect();
				int x = (int)event.getX();
				int y = (int)event.getY();
				if(x > rc.left && x < rc.right && y > rc.top && y < rc.bottom)
				{
					showActBrushingResultDetailDlg(m_selectedItemIdx);
					m_selectedItemIdx = -1;
				}
			}
			// falls through
			default:
			{
				ret = super.onTouchEvent(event);
				break;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * function name : showActBrushingResultDetailDlg
	 * description : 칫솔 결과 상세 보기 dialog
	 * 
	 * @param idx
	 */
	private void showActBrushingResultDetailDlg(int idx)
	{
		Util.getInstance().printLog(DEBUG, TAG, "showActBrushingResultDetailDlg - idx : " + idx);
		
		// The whole list goes over through DM rather than the intent, and the dialog gets only an
		// index into it, so both sides rely on the order of m_resultList.
		DM.getInstance().setBrushingResult(m_resultList);
		
		Intent intent = new Intent(m_context, ActBrushingResultDetailDlg.class);
		intent.putExtra(ActBrushingResultDetailDlg.TAG_DLG_USER_NAME, m_userName);
		intent.putExtra(ActBrushingResultDetailDlg.TAG_DLG_IMG_URL, m_imgUrl);
		intent.putExtra(ActBrushingResultDetailDlg.TAG_SELECTED_RESULT_IDX, idx);
		intent.putExtra(ActBrushingResultDetailDlg.TAG_APP_TYPE, m_appType);

		// The view's context must be an Activity, or this cast throws ClassCastException.
		Activity act = (Activity)m_context;
		act.startActivityForResult(intent, 0);
		act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
