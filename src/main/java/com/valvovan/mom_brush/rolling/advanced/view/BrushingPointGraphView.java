/*
 * Draws a one-week brushing chart: a white outline box, a grid of seven day columns by five score
 * rows, score, weekday and date labels, and a line joining score points with value tags. onMeasure
 * derives all horizontal geometry from the measured width, while heights and vertical offsets come
 * only from the setters, so those must be set before layout and drawing. setStartDate should come
 * before setBrushingList and updateView, because both use the start date and its cached weekday.
 * onDraw paints the grid and labels first and the points last, building a fresh GraphData from the
 * dates, inner size and copied results on every pass.
 */
package com.valvovan.mom_brush.rolling.advanced.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.data.GraphData;
import com.valvovan.mom_brush.rolling.advanced.data.Point2D;

import java.util.ArrayList;

public class BrushingPointGraphView extends View {
	private static final String TAG = "BrushingPointGraphView";
	private static final boolean DEBUG = true;
	
	/**
	 * Count of vertical day lines, and the size of the weekday and date label arrays; drawing and
	 * layout assume seven columns spaced by m_xGap.
	 */
	public static final int NUM_Y_AXIS = 7;
	/**
	 * Count of horizontal score lines and of score labels, spaced by m_yGap.
	 */
	public static final int NUM_X_AXIS = 5;
	/**
	 * One day in milliseconds (86,400,000), used to turn a time of day into a 0..1 fraction.
	 */
	public static final long MILIS_DAY = 24 * 60 * 60 * 1000;
	
	private Context m_context;
	private Paint m_paint;
	private int m_viewWidth = 0;
	private int m_viewHeight = 0;
	
	/**
	 * Outline and inner-grid geometry: widths and start X are computed in onMeasure, heights and
	 * start Y are only ever set through the public setters.
	 */
	private int m_outlineWidth = 0;
	private int m_outlineHeight = 0;
	private int m_outlineSX = 0;
	private int m_outlineSY = 0;
	
	private int m_innerLineWidth = 0;
	private int m_innerLineHeight = 0;
	private int m_innerLineSX = 0;
	private int m_innerLineSY = 0;

	private int m_xGap = 0;
	private int m_yGap = 0;
	
	private long m_startDate;
	private long m_endDate;
	/**
	 * Weekday of m_startDate, cached by setStartDate and used by setBrushingList to turn each
	 * result's weekday into a column index.
	 */
	private int m_dayOfWeekOfStartDate;

	private ArrayList<Point2D> m_ptList;
	/**
	 * Score labels ordered top to bottom, so index 0 sits on the top grid line.
	 */
	private String[] m_staticPtStrArr = null;
	private String[] m_dayOfWeekStrArr = null;
	private String[] m_dateStrArr = null;
	private ArrayList<BrushingResult> m_resultList;
	
	public BrushingPointGraphView(Context context) {
		super(context);
		Util.getInstance().printLog(DEBUG, TAG, "BrushingPointGraphView @" + TAG);
		
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initView();
	}

	public BrushingPointGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.getInstance().printLog(DEBUG, TAG, "BrushingPointGraphView @" + TAG);
		
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initView();
	}

	private void initView() {
		Util.getInstance().printLog(DEBUG, TAG, "initView @" + TAG);

		m_resultList = new ArrayList<BrushingResult>();
		m_ptList = new ArrayList<Point2D>();
		
		// Filled from the end so index 4 holds the 0 label and index 0 the 100 label.
		m_staticPtStrArr = new String[NUM_X_AXIS];
		m_staticPtStrArr[NUM_X_AXIS - 1] = m_context.getString(R.string.pt_0);
		m_staticPtStrArr[NUM_X_AXIS - 2] = m_context.getString(R.string.pt_25);
		m_staticPtStrArr[NUM_X_AXIS - 3] = m_context.getString(R.string.pt_50);
		m_staticPtStrArr[NUM_X_AXIS - 4] = m_context.getString(R.string.pt_75);
		m_staticPtStrArr[NUM_X_AXIS - 5] = m_context.getString(R.string.pt_100);
		
		m_dayOfWeekStrArr = new String[NUM_Y_AXIS];
		m_dateStrArr = new String[NUM_Y_AXIS];
		
		// m_startDate still holds its default of 0 here, so these labels describe that instant
		// until setStartDate and updateView run.
		refreshDayOfWeekAndDateStrArr();
	}
	
	/**
	 * Rebuilds the weekday and date labels from the current start date and requests a redraw; call
	 * it after setStartDate.
	 */
	public void updateView() {
		Util.getInstance().printLog(DEBUG, TAG, "updateView @" + TAG);
		refreshDayOfWeekAndDateStrArr();
		invalidate();
	}
	
	private void refreshDayOfWeekAndDateStrArr() {
		Util.getInstance().printLog(DEBUG, TAG, "refreshDayOfWeekAndDateStrArr @" + TAG);

		// Column i is the start date moved i days; the weekday is used 1-based, hence the minus
		// one when indexing the global name array.
		for (int i = 0; i < m_dayOfWeekStrArr.length; i++) {
			long day = Util.getInstance().getMovedDayMillis(m_startDate, i);
			int dayOfWeek = Util.getInstance().getDayOfWeeks(day);
			m_dayOfWeekStrArr[i] = Globals.getInstance().getGraphDayOfWeekStrArr(m_context)[dayOfWeek - 1];
			
			m_dateStrArr[i] = Util.getInstance().getDateStringFromMillis(day, "MM/dd");
		}
	}
	
	/**
	 * Labels are not refreshed here; updateView does that.
	 */
	public void setStartDate(long startDate) {
		Util.getInstance().printLog(DEBUG, TAG, "setStartDate - startDate : " + startDate + " @" + TAG);
		m_startDate = startDate;
		m_dayOfWeekOfStartDate = Util.getInstance().getDayOfWeeks(m_startDate);
	}
	
	public long getStartDate() {
		Util.getInstance().printLog(DEBUG, TAG, "getStartDate - m_startDate : " + m_startDate + " @" + TAG);
		return m_startDate;
	}

	public void setEndDate(long endDate) {
		Util.getInstance().printLog(DEBUG, TAG, "setEndDate - m_endDate : " + m_endDate + " @" + TAG);
		m_endDate = endDate;
	}
	
	public long getEndDate() {
		Util.getInstance().printLog(DEBUG, TAG, "getEndDate - m_endDate : " + m_endDate + " @" + TAG);
		return m_endDate;
	}

	/**
	 * Replaces the held results with copies, giving each a square marker Rect placed by weekday
	 * column and time of day. The Rect uses m_innerLineSX, m_xGap and m_innerLineHeight, so this
	 * must run after measurement and the height setters, or the markers land at zero-based
	 * positions.
	 */
	public void setBrushingList(ArrayList<BrushingResult> itemList) {
		Util.getInstance().printLog(DEBUG, TAG, "setBrushingList @" + TAG);
		m_resultList.clear();

		for (int i = 0; i < itemList.size(); i++) {
			BrushingResult item = itemList.get(i);
			BrushingResult newItem = new BrushingResult();

			newItem.setBrushingDate(item.getBrushingDate());
			newItem.setElapsedTime(item.getElapsedTime());
			
			int dayOfWeek = Util.getInstance().getDayOfWeeks(item.getBrushingDate());
			// Column is the weekday distance from the start day, wrapping past the week end: start
			// weekday 5 and item weekday 2 gives NUM_DAY_OF_WEEK + 2 - 5; equal weekdays give
			// column 0.
			if (m_dayOfWeekOfStartDate <= dayOfWeek) {
				dayOfWeek = dayOfWeek - m_dayOfWeekOfStartDate;
			} else {
				dayOfWeek = (Globals.NUM_DAY_OF_WEEK + dayOfWeek) - m_dayOfWeekOfStartDate;
			}
			// Shifting left by a sixth of a gap centres the marker, whose side is a third of a
			// gap, on the day line: with a gap of 120 it spans 20 px either side.
			int sx = m_innerLineSX + (m_xGap * dayOfWeek) - (m_xGap / 6);
			
			
			long startMillis = item.getBrushingDate();
			long minMillis = Util.getInstance().getMinMillisOfDay(startMillis);
			// Fraction of the day already passed, inverted so later times sit higher
			float posY = 1 - ((startMillis - minMillis) / (float)MILIS_DAY);
			// Example: brushing at 18:00 gives posY 0.25; with an inner height of 400 the marker
			// top is 100 px below the grid top, less the same centring offset.
			int sy = m_innerLineSY + (int) ((m_innerLineHeight * posY)) - (m_xGap / 6);
			
			Rect rc = new Rect(	sx, 
								sy, 
								sx + (m_xGap / 3), 
								sy + (m_xGap / 3)	);
			
			newItem.setRect(rc);

			newItem.setLeftBalanceCnt(item.getLeftBalanceCnt());
			newItem.setRightBalanceCnt(item.getRightBalanceCnt());
			newItem.setUpBalanceCnt(item.getUpBalanceCnt());
			newItem.setDownBalanceCnt(item.getDownBalanceCnt());
			
			// Per-part items are copied field by field into the new result.
			for (int k = 0; k < item.getResultList().size(); k++) {
				BrushingItem _item = item.getResultList().get(k);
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
	 * onMeasure reports this value as the measured height, so the view has zero height until it is
	 * set.
	 */
	public void setViewHeight(int height) {
		m_viewHeight = height;
	}
	
	public void setInnerLineHeight(int height) {
		m_innerLineHeight = height;
	}
	
	public void setOutlineHeight(int height) {
		m_outlineHeight = height;
	}

	/**
	 * Spacing of the horizontal lines; the vertical lines span four of these gaps, ending at the
	 * fifth line.
	 */
	public void setGapY(int gap) {
		m_yGap = gap;
	}
	
	public void setInnerLineSY(int sy) {
		m_innerLineSY = sy;
	}
	
	public void setOutlineSY(int sy) {
		m_outlineSY = sy;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Util.getInstance().printLog(DEBUG, TAG, "onDraw @" + TAG);
		
		canvas.drawColor(Color.TRANSPARENT);
		
		// Grid and labels come first so the point line and markers paint over them.
		drawOutline(canvas);
		drawYAxis(canvas);
		drawXAxis(canvas);
		drawStaticText(canvas);
		
		drawBrushingPoint(canvas);
	}
	
	private void drawOutline(Canvas canvas) {
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setColor(Color.WHITE);
		// Left, right, top and bottom edges of the outline.
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX, m_outlineSY + m_outlineHeight, m_paint);
		canvas.drawLine(m_outlineSX + m_outlineWidth, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY, m_paint);
		canvas.drawLine(m_outlineSX, m_outlineSY + m_outlineHeight, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);
	}

	private void drawXAxis(Canvas canvas) {
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.WHITE);
		// Each horizontal line runs six gaps, from the first to the seventh day line.
		for (int i = 0; i < NUM_X_AXIS; i++) {
			canvas.drawLine(m_innerLineSX, m_innerLineSY + (m_yGap * i), 
								m_innerLineSX + (m_xGap * 6), m_innerLineSY + (m_yGap * i), m_paint);
		}
	}
	
	private void drawYAxis(Canvas canvas) {
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.WHITE);

		// One vertical line per day column at multiples of m_xGap.
		for (int i = 0; i < NUM_Y_AXIS; i++) {
			canvas.drawLine(m_innerLineSX + (m_xGap * i), m_innerLineSY, 
								m_innerLineSX + (m_xGap * i), m_innerLineSY + (m_yGap * 4), m_paint);
		}

	}

	private void drawStaticText(Canvas canvas) {
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setColor(Color.CYAN);
		m_paint.setTextSize(20);
		
		// Score labels sit half a gap left of the grid, stepping down one m_yGap per index.
		for (int i = 0; i < m_staticPtStrArr.length; i++) {
			canvas.drawText(	m_staticPtStrArr[i], 
								m_innerLineSX - (m_xGap / 2),
								m_innerLineSY + m_innerLineSY + (m_yGap * i) - (m_yGap / 2),
								m_paint	);
		}

		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.YELLOW);
		m_paint.setTextSize(20);
		// Weekday names 23 px below the inner area, nudged 5 px left of each day line; dates
		// follow 22 px lower and 23 px further left.
		for (int i = 0; i < m_dayOfWeekStrArr.length; i++) {
			canvas.drawText(	m_dayOfWeekStrArr[i],
								m_innerLineSX + (m_xGap * i) - 5,
								m_innerLineSY + m_innerLineHeight + 23,
								m_paint	);
		}

		
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.WHITE);
		m_paint.setTextSize(20);
		for (int i = 0; i < m_dateStrArr.length; i++) {
			canvas.drawText(	m_dateStrArr[i],
								m_innerLineSX + (m_xGap * i) - 23,
								m_innerLineSY + m_innerLineHeight + 45,
								m_paint	);
		}
	}

	private void drawBrushingPoint(Canvas canvas) {
		// GraphData supplies each point's X as a column index, scaled here by m_xGap, and Y as a
		// pixel offset from the grid top.
		GraphData graphData = new GraphData(m_startDate, m_endDate, m_innerLineWidth, m_innerLineHeight, m_resultList);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(4);

		m_ptList.clear();
		m_ptList = graphData.getBrushingPointCoordList();
		
		for (int i = 0; i < m_ptList.size(); i++) {
			// Starting at i > 0 guarantees a previous point, so segments join consecutive points
			// in list order; zero or one point draws no line.
			if(i > 0 && i < m_ptList.size()) {
				
				int _px1 = m_ptList.get(i - 1).getX();
				int _px2 = m_ptList.get(i).getX();

				float px1 = m_innerLineSX + (m_xGap * _px1);
				float py1 = m_innerLineSY + m_ptList.get(i - 1).getY();	
				float px2 = m_innerLineSX + (m_xGap * _px2);
				float py2 = m_innerLineSY + m_ptList.get(i).getY();
				
	    		canvas.drawLine(px1, py1, px2, py2, p);
				Util.getInstance().printLog(DEBUG, TAG, "py1 : " +py1 + ", py2 : " +py2 + ", getY(n) : " + m_ptList.get(i).getY() + ", getY(n-1) : " + m_ptList.get(i - 1).getY());
			}
		}
		
	    p.setStyle(Paint.Style.FILL);
		// A white disc of radius 10 under a red one of radius 8 leaves a 2 px white ring around
		// each point.
		for (int i = 0; i < m_ptList.size(); i++) {
			float px1 = m_innerLineSX + (m_ptList.get(i).getX() * m_xGap);
			float py1 = m_innerLineSY + m_ptList.get(i).getY();
			p.setColor(Color.WHITE);
			canvas.drawCircle(px1, py1, 10, p);
			
			p.setColor(0xfff02233);
			canvas.drawCircle(px1, py1, 8, p);
		}
		
	    p.setStyle(Paint.Style.STROKE);
	    p.setTextSize(22);
	    p.setColor(Color.GREEN);
		p.setStrokeWidth(2);		
		
		// Each tag shows the point value as "Npt"; its X is the column times the gap plus half a
		// gap, so column 2 with a gap of 96 gives 240.
		for (int i = 0; i < m_ptList.size(); i++) {
			String str = String.format("%dpt", m_ptList.get(i).getVal());
			float px1 = (m_ptList.get(i).getX() * m_xGap) + (m_xGap / 2);
			float py1;
			// Alternate labels above and below the points so neighbours do not overlap
			if(i % 2 != 0) {
				// Odd indices go 20 px below the point and even ones 15 px above.
				py1 = m_innerLineSY + m_ptList.get(i).getY() + 20;
			} else {
				py1 = m_innerLineSY + m_ptList.get(i).getY() - 15;
			}

			canvas.drawText(str, px1, py1, p); 
		}
	}
	
	/**
	 * Only the width comes from the measure spec. Example: width 720 gives outline 684 from x 18,
	 * inner width 576 from x 72, and a gap of 96, so the seven day lines span x 72 to 648.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Util.getInstance().printLog(DEBUG, TAG, "onMeasure @" + TAG);

		m_viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		m_outlineWidth = (int) (m_viewWidth * 0.95f);
		m_outlineSX = (int) (m_viewWidth * 0.025f);

		m_innerLineWidth = (int) (m_viewWidth * 0.8f);
		m_innerLineSX = (int) (m_viewWidth * 0.1f);
		
		m_xGap = (int) (m_innerLineWidth / 6.0f);
		
		Util.getInstance().printLog(DEBUG, TAG, "m_viewWidth : " + m_viewWidth + ", m_viewHeight : " + m_viewHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_outlineWidth : " + m_outlineWidth + ", m_outlineHeight : " + m_outlineHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_outlineSX : " + m_outlineSX + ", m_outlineSY : " + m_outlineSY);
		Util.getInstance().printLog(DEBUG, TAG, "m_innerLineWidth : " + m_innerLineWidth + ", m_innerLineHeight : " + m_innerLineHeight);
		Util.getInstance().printLog(DEBUG, TAG, "m_innerLineSX : " + m_innerLineSX + ", m_innerLineSY : " + m_innerLineSY);
		Util.getInstance().printLog(DEBUG, TAG, "m_xGap : " + m_xGap + ", m_yGap : " + m_yGap);

		setMeasuredDimension(m_viewWidth, m_viewHeight);
	}
}
