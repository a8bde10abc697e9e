/*
 * Draws a weekly grid of brushing-feedback risk stamps and opens a detail screen when a day's
 * total cell is tapped. The host passes in heights, vertical offsets, text size, grade, dates and
 * the item list through setters. onMeasure works out every horizontal position from the measured
 * width. onDraw then paints the outline, grid lines, labels and per-day stamp icons, in that
 * order, with one shared Paint. Columns start at the start date, so each item's weekday is shifted
 * against the start date's weekday, and a touch launches the detail Activity only if the release
 * lands in the same total cell that was pressed.
 */
package com.valvovan.mom_brush.rolling.advanced.view;

import android.annotation.SuppressLint;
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

import com.valvovan.mom_brush.rolling.advanced.ActAutoFeedbackDetailDlg;
import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.AutoFeedbackItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The view must be hosted with an Activity as its Context, because tapping a total cell casts the
 * context to Activity to start the detail screen.
 */
public class FeedbackGraphView extends View {

	private static final String			TAG					= "FeedbackGraphView";
	/**
	 * Always true, so every log call below runs; each call still checks the flag, so switching it
	 * off also skips building the log strings.
	 */
	private static final boolean		DEBUG				= true;

	/**
	 * Eight vertical lines bound the seven day columns that drawXAxis spans with m_xGap * 7.
	 */
	public static final int				NUM_Y_AXIS			= 8;

	/**
	 * The product is computed in int before widening to long; it stays well below
	 * Integer.MAX_VALUE, so it cannot overflow.
	 */
	public static final long			MILIS_DAY			= 1000 * 60 * 60 * 24;											// 86400000

	/**
	 * Fill painted behind each total-row stamp so that row stands out from the white grid.
	 */
	private static final int			COLOR_TOTAL_RISK	= 0xff2233ad;

	/**
	 * Indices 0 to 2 are the low, medium and other-risk stamps for the category rows; 3 to 5
	 * decode the same drawables again and are used only in the total row.
	 */
	private Bitmap[]					m_bitmapStamp;

	private Context						m_context;

	/**
	 * Private copies of the items given to setFeedbackList; drawing and touch lookup both index
	 * into this list.
	 */
	private ArrayList<AutoFeedbackItem>	m_resultList;

	private Paint						m_paint;
	/**
	 * Width comes from measuring, but height comes only from setViewHeight and is passed unchanged
	 * to setMeasuredDimension, so it must be set before layout.
	 */
	private int							m_viewWidth			= 0;
	private int							m_viewHeight		= 0;
	/**
	 * Each X and width value here is recomputed in onMeasure, while each Y and height value comes
	 * from a setter and is never derived.
	 */
	private int							m_outlineWidth		= 0;
	private int							m_outlineHeight		= 0;
	private int							m_outlineSX			= 0;
	private int							m_outlineSY			= 0;
	private int							m_innerLineWidth	= 0;
	private int							m_innerLineHeight	= 0;
	private int							m_innerLineSX		= 0;
	private int							m_innerLineSY		= 0;
	/**
	 * Column width and row height of the grid: m_xGap is set in onMeasure, m_yGap by setGapY.
	 */
	private int							m_xGap				= 0;
	private int							m_yGap				= 0;

	/**
	 * Weekday of m_startDate in the numbering getDayOfWeeks returns; items are shifted against it
	 * to find their column.
	 */
	private int							m_dayOfWeekOfStartDate;
	/**
	 * Column captured on ACTION_DOWN and checked again on ACTION_UP; reset to -1 after the detail
	 * screen is launched.
	 */
	private int							m_pressedDayOfWeek	= 0;
	/**
	 * Index into m_resultList of the item found on ACTION_DOWN, later handed to
	 * showActAutoFeedbackDetail.
	 */
	private int							m_selectedItemIdx	= 0;

	private long						m_startDate;
	private long						m_endDate;

	/**
	 * The advanced grade gets seven rows and all label lines; other grades get four rows.
	 */
	private int							m_appGrade;
	private int							m_appType;

	/**
	 * Size for the row labels only; the day and date headers use a fixed size of 20.
	 */
	private float						m_staticTextSize;

	private String[]					m_staticTypeStrArr;

	/**
	 * One header per column, rebuilt from m_startDate by refreshDayOfWeekAndDateStrArr.
	 */
	private String[]					m_dayOfWeekStrArr;
	private String[]					m_dateStrArr;

	/**
	 * Never drawn; only forwarded to the detail screen.
	 */
	private String						m_userName;
	private String						m_imgUrl;

	public FeedbackGraphView(Context context) {
		super(context);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "FeedbackGraphView @" + TAG);

		m_context = context;

		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// initView reads resources and m_context, so m_context has to be assigned before it runs.
		initView();
	}

	/**
	 * Used when the view is inflated from a layout; it sets up the view exactly as the
	 * one-argument constructor does.
	 */
	public FeedbackGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "FeedbackGraphView @" + TAG);

		m_context = context;

		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		initView();
	}

	public void setStaticTextSize(float size) {
		m_staticTextSize = size;
	}

	/**
	 * None of these setters invalidates the view or requests layout; call updateView, or wait for
	 * the next layout, after changing them.
	 */
	public void setAppGrade(int grade) {
		m_appGrade = grade;
	}

	public void setAppType(int type) {
		m_appType = type;
	}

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
	 * Row height; it also sizes each stamp icon, which is m_yGap - 6 wide.
	 */
	public void setGapY(int gap) {
		m_yGap = gap;
	}

	/**
	 * Top of the grid; all row positions, header text positions and touch hit boxes are offsets
	 * from this value.
	 */
	public void setInnerLineSY(int sy) {
		m_innerLineSY = sy;
	}

	public void setOutlineSY(int sy) {
		m_outlineSY = sy;
	}

	public void setImgUrl(String url) {
		m_imgUrl = url;
	}

	public void setUserName(String name) {
		m_userName = name;
	}

	private void initView() {

		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "initView @" + TAG);

		m_bitmapStamp = new Bitmap[6];
		m_bitmapStamp[0] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_good);
		m_bitmapStamp[1] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_normal);
		m_bitmapStamp[2] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_bad);
		m_bitmapStamp[3] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_good);
		m_bitmapStamp[4] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_normal);
		m_bitmapStamp[5] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_total_bad);

		m_resultList = new ArrayList<AutoFeedbackItem>();

		// Labels are grouped by category row, and index 21 is the total-row label; drawStaticText
		// picks which entries to draw by locale and grade.
		m_staticTypeStrArr = new String[22];
		m_staticTypeStrArr[0] = m_context.getString(R.string.feedback_type_steady_1);
		m_staticTypeStrArr[1] = m_context.getString(R.string.feedback_type_steady_2);
		m_staticTypeStrArr[2] = m_context.getString(R.string.feedback_type_steady_3);
		m_staticTypeStrArr[3] = m_context.getString(R.string.feedback_type_periodic_1);
		m_staticTypeStrArr[4] = m_context.getString(R.string.feedback_type_periodic_2);
		m_staticTypeStrArr[5] = m_context.getString(R.string.feedback_type_time_1);
		m_staticTypeStrArr[6] = m_context.getString(R.string.feedback_type_time_2);
		m_staticTypeStrArr[7] = m_context.getString(R.string.feedback_type_time_3);
		m_staticTypeStrArr[8] = m_context.getString(R.string.feedback_type_time_4);
		m_staticTypeStrArr[9] = m_context.getString(R.string.feedback_type_balance_1);
		m_staticTypeStrArr[10] = m_context.getString(R.string.feedback_type_balance_2);
		m_staticTypeStrArr[11] = m_context.getString(R.string.feedback_type_balance_3);
		m_staticTypeStrArr[12] = m_context.getString(R.string.feedback_type_balance_4);
		m_staticTypeStrArr[13] = m_context.getString(R.string.feedback_type_part_1);
		m_staticTypeStrArr[14] = m_context.getString(R.string.feedback_type_part_2);
		m_staticTypeStrArr[15] = m_context.getString(R.string.feedback_type_part_3);
		m_staticTypeStrArr[16] = m_context.getString(R.string.feedback_type_part_4);
		m_staticTypeStrArr[17] = m_context.getString(R.string.feedback_type_tendency_1);
		m_staticTypeStrArr[18] = m_context.getString(R.string.feedback_type_tendency_2);
		m_staticTypeStrArr[19] = m_context.getString(R.string.feedback_type_tendency_3);
		m_staticTypeStrArr[20] = m_context.getString(R.string.feedback_type_tendency_4);
		m_staticTypeStrArr[21] = m_context.getString(R.string.feedback_static_total);

		// Both arrays are sized by the constant, so there is exactly one header per day column.
		m_dayOfWeekStrArr = new String[Globals.NUM_DAY_OF_WEEK];
		m_dateStrArr = new String[Globals.NUM_DAY_OF_WEEK];

		// m_startDate still holds its default here, so these headers are placeholders until
		// setStartDate is followed by updateView.
		refreshDayOfWeekAndDateStrArr();
	}

	public void updateView() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "updateView @" + TAG);

		// Headers must be rebuilt from the current start date before invalidate leads to onDraw,
		// or the old dates would still show.
		refreshDayOfWeekAndDateStrArr();

		invalidate();
	}

	private void refreshDayOfWeekAndDateStrArr() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "refreshDayOfWeekAndDateStrArr @" + TAG);

		for (int i = 0; i < m_dayOfWeekStrArr.length; i++) {
			long day = Util.getInstance().getMovedDayMillis(m_startDate, i);
			int dayOfWeek = Util.getInstance().getDayOfWeeks(day);
			// Column i uses the date i days after m_startDate; getDayOfWeeks is read as 1-based,
			// so a value of 1 picks element 0 of the localized name array.
			m_dayOfWeekStrArr[i] = Globals.getInstance().getGraphDayOfWeekStrArr(m_context)[dayOfWeek - 1];
			m_dateStrArr[i] = Util.getInstance().getDateStringFromMillis(day, "MM/dd");
		}
	}

	public void setStartDate(long startDate) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "setStartDate - startDate : " + startDate + " @" + TAG);

		m_startDate = startDate;
		// Caches the start weekday so drawing and touch handling need not recompute it; the
		// headers are not refreshed here, only in updateView.
		m_dayOfWeekOfStartDate = Util.getInstance().getDayOfWeeks(m_startDate);
	}

	public long getStartDate() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "getStartDate - m_startDate : " + m_startDate + " @" + TAG);

		return m_startDate;
	}

	public void setEndDate(long endDate) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "setEndDate - m_endDate : " + endDate + " @" + TAG);
		// Only stored and returned; the drawing and touch code in this class never read it.
		m_endDate = endDate;
	}

	public long getEndDate() {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "getEndDate - m_endDate : " + m_endDate + " @" + TAG);

		return m_endDate;
	}

	public void setFeedbackList(ArrayList<AutoFeedbackItem> itemList) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "updateView @" + TAG);

		// Clearing first makes the call a replacement, not an append; an empty list leaves the
		// grid with no stamps, and nothing is redrawn until updateView or another invalidate.
		m_resultList.clear();

		for (int i = 0; i < itemList.size(); i++) {
			// Each item is copied field by field into a new object, so later changes to the
			// caller's objects do not reach the graph.
			AutoFeedbackItem newItem = new AutoFeedbackItem();

			AutoFeedbackItem item = itemList.get(i);
			newItem.setDate(item.getDate());
			newItem.setSteadyRisk(item.getSteadyRisk());
			newItem.setPeriodicRisk(item.getPeriodicRisk());
			newItem.setTimeRisk(item.getTimeRisk());
			newItem.setTotalRisk(item.getTotalRisk());
			newItem.setPartRisk(item.getPartRisk());
			newItem.setOrderRisk(item.getOrderRisk());
			newItem.setTendencyRisk(item.getTendencyRisk());
			newItem.setBalanceRisk(item.getBalanceRisk());
			newItem.setTotalBrushingDay(item.getTotalBrushingDay());
			newItem.setTotalBrushingTime(item.getTotalBrushingTime());
			newItem.setTotalBrushingTimes(item.getTotalBrushingTimes());
			newItem.setTotalBrushingPart(item.getTotalBrushingPart());

			m_resultList.add(newItem);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A transparent fill leaves the canvas as it is; the white outline rectangle drawn next
		// gives the visible background.
		canvas.drawColor(Color.TRANSPARENT);

		// Order matters: the white box goes first so grid lines, text and stamps land on top of
		// it, and stamps go last so they cover the grid lines; each helper resets the shared paint
		// it needs.
		drawOutline(canvas);

		drawYAxis(canvas);

		drawXAxis(canvas);

		drawStaticText(canvas);

		drawFeedbackItem(canvas);
	}

	private void drawOutline(Canvas canvas) {

		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.WHITE);

		// The fill covers the same rectangle that the blue stroke below traces, built from
		// onMeasure's X values and the setters' Y values.
		canvas.drawRect(m_outlineSX, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setColor(Color.BLUE);

		// left side
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX, m_outlineSY + m_outlineHeight, m_paint);

		// right side
		canvas.drawLine(m_outlineSX + m_outlineWidth, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);

		// top side
		canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY, m_paint);

		// bottom side
		canvas.drawLine(m_outlineSX, m_outlineSY + m_outlineHeight, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight,
				m_paint);
	}

	private void drawXAxis(Canvas canvas) {

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.BLUE);

		// Horizontal line count: 8 for the advanced grade (seven rows), 5 for any other grade
		// (four rows).
		int numXAxis = 0;
		switch (m_appGrade) {
		case Globals.APP_GRADE_ADVANCED:
			numXAxis = 8;
			break;
		default:
			numXAxis = 5;
			break;
		}

		for (int i = 0; i < numXAxis; i++) {
			// Line i sits i row heights below the top and spans m_xGap * 7 rather than
			// m_innerLineWidth, so it ends on the last vertical line; for example, a width of 800
			// gives m_xGap 114 and a span of 798.
			canvas.drawLine(m_innerLineSX, m_innerLineSY + m_yGap * i, m_innerLineSX + m_xGap * 7, m_innerLineSY + m_yGap * i,
					m_paint);
		}
	}

	private void drawYAxis(Canvas canvas) {

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.BLUE);

		// The row line count is worked out again so the vertical lines stop at the last horizontal
		// line: bottom = top + m_yGap * (lines - 1), which is 7 row heights for the advanced
		// grade.
		int numXAxis = 0;
		switch (m_appGrade) {
		case Globals.APP_GRADE_ADVANCED:
			numXAxis = 8;
			break;
		default:
			numXAxis = 5;
			break;
		}

		for (int i = 0; i < NUM_Y_AXIS; i++) {
			canvas.drawLine(m_innerLineSX + m_xGap * i, m_innerLineSY, m_innerLineSX + m_xGap * i, m_innerLineSY + m_yGap
					* (numXAxis - 1), m_paint);
		}
	}

	private void drawStaticText(Canvas canvas) {

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.DKGRAY);
		m_paint.setTextSize(m_staticTextSize);

		// Korean gets two label lines per category, while other languages get up to four, so their
		// first line starts higher, a third or a quarter of a row down.
		Locale currentLocale = Locale.getDefault();

		if (currentLocale.getLanguage().equalsIgnoreCase("ko")) {
			switch (m_appGrade) {
			case Globals.APP_GRADE_ADVANCED:
				// Labels start about one column width left of the grid, inside the left margin
				// that onMeasure leaves at 15% of the width; a row's lines are m_staticTextSize
				// apart, starting half a row down.
				canvas.drawText(m_staticTypeStrArr[0], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[1], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[3], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[4], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[5], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[6], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[9], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[10], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[13], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[14], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[17], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[18], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 2 + m_staticTextSize, m_paint);
				// The total label is pushed 10 px lower than the first line of the other rows.
				canvas.drawText(m_staticTypeStrArr[21], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 6 + m_yGap / 2 + 10, m_paint);
				break;
			default:
				// Non-advanced grades label only the first three category rows and put the total
				// on row 3, matching the four-row grid.
				canvas.drawText(m_staticTypeStrArr[0], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[1], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[3], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[4], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[5], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[6], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[21], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 2 + 10, m_paint);
				break;
			}
		} else {
			switch (m_appGrade) {
			case Globals.APP_GRADE_ADVANCED:
				// Y values are text baselines, so with three-line labels starting a third of a row
				// down, the extra lines stay inside the row only while m_staticTextSize is small
				// next to m_yGap.
				canvas.drawText(m_staticTypeStrArr[0], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[1], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[2], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[3], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[4], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[5], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4, m_paint);
				canvas.drawText(m_staticTypeStrArr[6], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[7], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[8], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize * 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[9], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 4, m_paint);
				canvas.drawText(m_staticTypeStrArr[10], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 4 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[11], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 4 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[12], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 4 + m_staticTextSize * 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[13], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 4, m_paint);
				canvas.drawText(m_staticTypeStrArr[14], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 4 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[15], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 4 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[16], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 4 + m_yGap / 4 + m_staticTextSize * 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[17], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 4, m_paint);
				canvas.drawText(m_staticTypeStrArr[18], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 4 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[19], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 4 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[20], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 5 + m_yGap / 4 + m_staticTextSize * 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[21], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 6 + m_yGap / 2 + 10, m_paint);
				break;
			default:
				canvas.drawText(m_staticTypeStrArr[0], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[1], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[2], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap / 3 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[3], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[4], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap + m_yGap / 2 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[5], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4, m_paint);
				canvas.drawText(m_staticTypeStrArr[6], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize, m_paint);
				canvas.drawText(m_staticTypeStrArr[7], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize * 2, m_paint);
				canvas.drawText(m_staticTypeStrArr[8], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 2 + m_yGap / 4 + m_staticTextSize * 3, m_paint);
				canvas.drawText(m_staticTypeStrArr[21], m_innerLineSX - (int) (m_xGap * 0.98f), m_innerLineSY + m_yGap * 3 + m_yGap / 2 + 10, m_paint);
				break;
			}
		}

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.DKGRAY);
		// Headers use a fixed 20 px size, whatever setStaticTextSize was given.
		m_paint.setTextSize(20);
		for (int i = 0; i < m_dayOfWeekStrArr.length; i++) {
			// Day names start half a column in, not centred, with their baseline m_xGap / 4 + 5
			// above the grid top; for m_xGap 114 that is 33 px above.
			canvas.drawText(m_dayOfWeekStrArr[i], m_innerLineSX + m_xGap * i + m_xGap / 2, m_innerLineSY - (m_xGap / 4 + 5),
					m_paint);
		}

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.5f);
		m_paint.setColor(Color.DKGRAY);
		m_paint.setTextSize(20);
		for (int i = 0; i < m_dateStrArr.length; i++) {
			// Dates sit 20 px further left and 25 px lower than the day names, with baseline
			// innerLineSY - (m_xGap / 4 - 20); for m_xGap 114 that is 8 px above the grid top.
			canvas.drawText(m_dateStrArr[i], m_innerLineSX + m_xGap * i + m_xGap / 2 - 20, m_innerLineSY - (m_xGap / 4 - 20),
					m_paint);
		}
	}

	private void drawFeedbackItem(Canvas canvas) {

		// FILL is needed for the total-row background rectangle; the stamp bitmaps are drawn with
		// a null paint.
		m_paint.setStyle(Paint.Style.FILL);

		// Items that share a weekday land in the same column, so a later one paints over an
		// earlier one.
		for (int i = 0; i < m_resultList.size(); i++) {
			AutoFeedbackItem item = m_resultList.get(i);
			// column index counted from the start date's day of week
			int dayOfWeek = Util.getInstance().getDayOfWeeks(m_resultList.get(i).getDate());
			// Weekdays before the start day wrap to the end: with seven columns and a start day of
			// 3, day 5 maps to column 2 and day 1 to 1 + (7 - 3) = 5.
			if (m_dayOfWeekOfStartDate <= dayOfWeek) {
				dayOfWeek = dayOfWeek - m_dayOfWeekOfStartDate;
			} else {
				dayOfWeek = dayOfWeek + (Globals.NUM_DAY_OF_WEEK - m_dayOfWeekOfStartDate);
			}

			// Steady
			int sx = m_innerLineSX + (m_xGap * dayOfWeek) + 1;
			// The +1 keeps each cell just inside the grid lines; every row's sy is top + row index
			// * m_yGap + 1.
			int sy = m_innerLineSY + 1;
			// The icon box is m_yGap - 6 wide, centred in the column, and runs from 3 px below sy
			// to 6 px above the next row; with m_xGap 114 and m_yGap 60 that gives left = sx + 30
			// and a 54 by 51 box, and drawBitmap scales the stamp into it.
			Rect rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6, m_yGap + sy - 6);

			// Any value other than RISK_LOW or RISK_MED, including unexpected ones, shows the
			// third stamp.
			switch (item.getSteadyRisk()) {
			case Globals.RISK_LOW:
				canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
				break;
			case Globals.RISK_MED:
				canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
				break;
			default:
				canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
				break;
			}

			// Periodic
			sy = m_innerLineSY + m_yGap + 1;
			rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6, m_yGap + sy - 6);
			switch (item.getPeriodicRisk()) {
			case Globals.RISK_LOW:
				canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
				break;
			case Globals.RISK_MED:
				canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
				break;
			default:
				canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
				break;
			}

			// Time
			sy = m_innerLineSY + m_yGap * 2 + 1;
			rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6, m_yGap + sy - 6);
			switch (item.getTimeRisk()) {
			case Globals.RISK_LOW:
				canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
				break;
			case Globals.RISK_MED:
				canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
				break;
			default:
				canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
				break;
			}

			// The intermediate grade draws only the total, in row 3; every other grade draws
			// balance, part, tendency and total in rows 3 to 6, and order risk is never drawn.
			if (m_appGrade == Globals.APP_GRADE_INTERMEDIATE) {
				// Total
				sy = m_innerLineSY + m_yGap * 3 + 1;
				rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6,
						m_yGap + sy - 6);
				// The colour applies only to the rectangle; the bitmap draws pass a null paint.
				m_paint.setColor(COLOR_TOTAL_RISK);
				switch (item.getTotalRisk()) {
				case Globals.RISK_LOW:
					// The background fills the whole cell less 2 px on the right and bottom, and
					// the stamp is then drawn over it.
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[3], null, rc, null);
					break;
				case Globals.RISK_MED:
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[4], null, rc, null);
					break;
				default:
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[5], null, rc, null);
					break;
				}
			} else {
				// Balance
				sy = m_innerLineSY + m_yGap * 3 + 1;
				rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6,
						m_yGap + sy - 6);
				switch (item.getBalanceRisk()) {
				case Globals.RISK_LOW:
					canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
					break;
				case Globals.RISK_MED:
					canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
					break;
				default:
					canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
					break;
				}

				// Part
				sy = m_innerLineSY + m_yGap * 4 + 1;
				rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6,
						m_yGap + sy - 6);
				switch (item.getPartRisk()) {
				case Globals.RISK_LOW:
					canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
					break;
				case Globals.RISK_MED:
					canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
					break;
				default:
					canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
					break;
				}

				// Tendency
				sy = m_innerLineSY + m_yGap * 5 + 1;
				rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6,
						m_yGap + sy - 6);
				switch (item.getTendencyRisk()) {
				case Globals.RISK_LOW:
					canvas.drawBitmap(m_bitmapStamp[0], null, rc, null);
					break;
				case Globals.RISK_MED:
					canvas.drawBitmap(m_bitmapStamp[1], null, rc, null);
					break;
				default:
					canvas.drawBitmap(m_bitmapStamp[2], null, rc, null);
					break;
				}

				// Total
				sy = m_innerLineSY + m_yGap * 6 + 1;
				rc = new Rect((m_xGap - (m_yGap - 6)) / 2 + sx, sy + 3, (m_xGap - (m_yGap - 6)) / 2 + sx + m_yGap - 6,
						m_yGap + sy - 6);
				// Row 6 is the row onTouchEvent hit-tests for the advanced grade.
				m_paint.setColor(COLOR_TOTAL_RISK);
				switch (item.getTotalRisk()) {
				case Globals.RISK_LOW:
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[3], null, rc, null);
					break;
				case Globals.RISK_MED:
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[4], null, rc, null);
					break;
				default:
					canvas.drawRect(sx, sy, sx + m_xGap - 2, sy + m_yGap - 2, m_paint);
					canvas.drawBitmap(m_bitmapStamp[5], null, rc, null);
					break;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The measure mode is ignored and the spec's size is used as given, even in UNSPECIFIED
		// mode, where it may be 0.
		m_viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Horizontal geometry is all fractions of the width: 1000 px gives an outline of 950
		// starting at 25 and a grid of 800 starting at 150.
		m_outlineWidth = (int) (m_viewWidth * 0.95f);
		m_outlineSX = (int) (m_viewWidth * 0.025f);
		m_innerLineWidth = (int) (m_viewWidth * 0.80f);
		m_innerLineSX = (int) (m_viewWidth * 0.15f);
		// Truncation means the seven columns can fall a few pixels short of m_innerLineWidth: 800
		// / 7 gives 114, spanning 798.
		m_xGap = (int) (m_innerLineWidth / 7.0f);

		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_viewWidth : " + m_viewWidth + ", m_viewHeight : " + m_viewHeight);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_outlineWidth : " + m_outlineWidth + ", m_outlineHeight : " + m_outlineHeight);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_outlineSX : " + m_outlineSX + ", m_outlineSY : " + m_outlineSY);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_innerLineWidth : " + m_innerLineWidth + ", m_innerLineHeight : " + m_innerLineHeight);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_innerLineSX : " + m_innerLineSX + ", m_innerLineSY : " + m_innerLineSY);
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "m_xGap : " + m_xGap + ", m_yGap : " + m_yGap);

		// heightMeasureSpec is ignored in favour of m_viewHeight; left at 0, the view measures
		// with zero height.
		setMeasuredDimension(m_viewWidth, m_viewHeight);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the total row can be tapped: row 6 for the advanced grade and row 3 otherwise,
			// which matches where the total stamps are drawn for advanced and intermediate grades.
			int sy = 0;
			switch (m_appGrade) {
			case Globals.APP_GRADE_ADVANCED:
				sy = m_innerLineSY + m_yGap * 6 + 1;
				break;
			default:
				sy = m_innerLineSY + m_yGap * 3 + 1;
				break;
			}

			int px = (int) event.getX();
			int py = (int) event.getY();

			// The hit test uses strict bounds, so a touch exactly on a cell edge misses; sx
			// carries the same +1 offset used in drawing.
			for (int i = 0; i < Globals.NUM_DAY_OF_WEEK; i++) {
				int sx = m_innerLineSX + (m_xGap * i) + 1;
				int ex = sx + m_xGap;
				int ey = sy + m_yGap;

				if (px > sx && px < ex && py > sy && py < ey) {
					// A column counts only if some item maps to it; when several items share a
					// weekday, the first one in the list wins.
					for (int k = 0; k < m_resultList.size(); k++) {
						int dayOfWeek = Util.getInstance().getDayOfWeeks(m_resultList.get(k).getDate());
						if (m_dayOfWeekOfStartDate <= dayOfWeek) {
							dayOfWeek = dayOfWeek - m_dayOfWeekOfStartDate;
						} else {
							dayOfWeek = dayOfWeek + (Globals.NUM_DAY_OF_WEEK - m_dayOfWeekOfStartDate);
						}

						if (i == dayOfWeek) {
							m_pressedDayOfWeek = i;
							m_selectedItemIdx = k;

							// Returning true claims the gesture, so this view receives the
							// matching ACTION_UP.
							return true;
						}
					}
				}
			}
			// A press outside any filled total cell returns false without calling super, so the
			// rest of that gesture is not delivered here.
			break;
		case MotionEvent.ACTION_UP:
			int sy2 = 0;
			switch (m_appGrade) {
			case Globals.APP_GRADE_ADVANCED:
				sy2 = m_innerLineSY + m_yGap * 6 + 1;
				break;
			default:
				sy2 = m_innerLineSY + m_yGap * 3 + 1;
				break;
			}

			int px2 = (int) event.getX();
			int py2 = (int) event.getY();

			// The release must fall in the same cell that was pressed; moving to another column
			// before lifting cancels the launch.
			int sx = m_innerLineSX + (m_xGap * m_pressedDayOfWeek) + 1;
			int ex = sx + m_xGap;
			int ey = sy2 + m_yGap;

			if (px2 > sx && px2 < ex && py2 > sy2 && py2 < ey) {
				if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "item released : " + m_pressedDayOfWeek);

				showActAutoFeedbackDetail(m_selectedItemIdx);

				// Both values are reset once the screen is launched, so a later release does not
				// reuse this selection.
				m_selectedItemIdx = -1;
				m_pressedDayOfWeek = -1;
			}
			// falls through to the default handling
		default:
			// Reached by ACTION_UP after the check above and by every other action, such as
			// ACTION_MOVE, so the base View still runs its normal touch handling.
			ret = super.onTouchEvent(event);
			break;
		}

		return ret;
	}

	private void showActAutoFeedbackDetail(int idx) {
		if (DEBUG) Util.getInstance().printLog(DEBUG, TAG, "showActAutoFeedbackDetail @" + TAG);

		// Every field of the chosen item except order risk, plus user name, image URL, grade and
		// type, goes into extras keyed by the dialog Activity's constants; m_context is then cast
		// to Activity to start it with request code 0 and a fade transition.
		Intent intent = new Intent(m_context, ActAutoFeedbackDetailDlg.class);

		// idx comes from ACTION_DOWN, which stores only indices of items present in m_resultList
		// at that moment.
		AutoFeedbackItem item = m_resultList.get(idx);

		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_DATE, item.getDate());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TOTAL_RISK, item.getTotalRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_STEADY_RISK, item.getSteadyRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_PERIODIC_RISK, item.getPeriodicRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TIME_RISK, item.getTimeRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TENDENCY_RISK, item.getTendencyRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_PART_RISK, item.getPartRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_BALANCE_RISK, item.getBalanceRisk());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TOTAL_BRUSHING_TIMES, item.getTotalBrushingTimes());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TOTAL_BRUSHING_TIME, item.getTotalBrushingTime());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TOTAL_BRUSHING_DAY, item.getTotalBrushingDay());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_TOTAL_BRUSHING_PART, item.getTotalBrushingPart());
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_USER_NAME, m_userName);
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_IMG_URL, m_imgUrl);
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_APP_GRADE, m_appGrade);
		intent.putExtra(ActAutoFeedbackDetailDlg.TAG_DLG_APP_TYPE, m_appType);

		((Activity) m_context).startActivityForResult(intent, 0);
		((Activity) m_context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
