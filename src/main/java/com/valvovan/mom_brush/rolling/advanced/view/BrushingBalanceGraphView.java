/*
 * Draws a one-week brushing chart as a custom Android view: a white frame, a grid of NUM_Y_AXIS
 * vertical day lines and NUM_X_AXIS horizontal percentage lines, text labels, and up to four
 * polylines of left, right, down and up balance percentages. Horizontal layout comes from the
 * measured width in onMeasure, while all vertical layout (view height, frame and grid top, grid
 * height, row gap) must be pushed in through the setters. setStartDate should run before
 * setBrushingList and updateView, because column positions and the weekday and date labels are all
 * derived from the start date's weekday. On every draw, a fresh GraphData is built from the stored
 * dates, the grid size and the copied result list, and it supplies the points for each enabled
 * direction.
 */
package com.valvovan.mom_brush.rolling.advanced.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class BrushingBalanceGraphView extends View {
    private static final String TAG = "BrushingBalanceGraphView";
    private static final boolean DEBUG = true;

    /**
     * Number of horizontal grid lines and of percentage labels, so NUM_X_AXIS - 1 row gaps span
     * the grid height.
     */
    public static final int NUM_X_AXIS = 5;
    /**
     * Number of vertical grid lines, one per day column, so NUM_Y_AXIS - 1 column gaps span the
     * grid width.
     */
    public static final int NUM_Y_AXIS = 7;
    /**
     * 86,400,000 ms, which still fits in an int, so the int product does not overflow before
     * widening to long.
     */
    public static final long MILIS_DAY = 1000 * 60 * 60 * 24;

    private Context m_context;
    private Paint m_paint;

    private int m_viewWidth = 0;
    private int m_viewHeight = 0;

    /**
     * Frame rectangle: width and SX are set in onMeasure from the view width, while height and SY
     * only come from the setters.
     */
    private int m_outlineWidth = 0;
    private int m_outlineHeight = 0;
    private int m_outlineSX  = 0;
    private int m_outlineSY = 0;

    /**
     * Grid rectangle, laid out the same way: horizontal values come from onMeasure and vertical
     * ones from the setters.
     */
    private int m_innerLineWidth = 0;
    private int m_innerLineHeight = 0;
    private int m_innerLineSX = 0;
    private int m_innerLineSY = 0;

    /**
     * Pixel spacing between day columns (computed in onMeasure) and between percentage rows (set
     * by setGapY).
     */
    private int m_xGap = 0;
    private int m_yGap = 0;

    /**
     * Percentage labels ordered top to bottom: index 0 holds pt_100 and the last index holds pt_0,
     * matching rows drawn at increasing y.
     */
    private String[] m_staticPtStrArr;
    private String[] m_dayOfWeekStrArr;
    private String[] m_dateStrArr;

    private long m_startDate;
    private long m_endDate;
    /**
     * Weekday number of m_startDate, used by setBrushingList to turn each result's weekday into a
     * column offset.
     */
    private int m_dayOfWeekOfStartDate;

    /**
     * Copies of the caller's results, each carrying a marker Rect computed from the layout in
     * effect when setBrushingList ran.
     */
    private ArrayList<BrushingResult> m_resultList;
    /**
     * Reused for each direction while drawing; it is replaced by the list GraphData returns.
     */
    private ArrayList<Point2D> m_ptList;

    private boolean m_bShowLeftBalance;
    private boolean m_bShowRightBalance;
    private boolean m_bShowUpBalance;
    private boolean m_bShowDownBalance;

    public BrushingBalanceGraphView(Context context) {
        super(context);

        Util.getInstance().printLog(DEBUG, TAG, "BrushingBalanceGraphView @BrushingBalanceGraphView");
        m_context = context;

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initView();
    }

    public BrushingBalanceGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Util.getInstance().printLog(DEBUG, TAG, "BrushingBalanceGraphView @BrushingBalanceGraphView");
        m_context = context;

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initView();
    }

    /**
     * All four balance lines start visible. Until setStartDate and updateView run, the labels are
     * computed from a start date of zero.
     */
    private void initView() {
        Util.getInstance().printLog(DEBUG, TAG, "initView @BrushingBalanceGraphView");
        m_bShowDownBalance = true;
        m_bShowUpBalance = true;
        m_bShowRightBalance = true;
        m_bShowLeftBalance = true;

        m_resultList = new ArrayList<BrushingResult>();
        m_ptList = new ArrayList<Point2D>();

        m_staticPtStrArr = new String[NUM_X_AXIS];
        m_staticPtStrArr[NUM_X_AXIS - 1] = m_context.getString(R.string.pt_0);
        m_staticPtStrArr[NUM_X_AXIS - 2] = m_context.getString(R.string.pt_25);
        m_staticPtStrArr[NUM_X_AXIS - 3] = m_context.getString(R.string.pt_50);
        m_staticPtStrArr[NUM_X_AXIS - 4] = m_context.getString(R.string.pt_75);
        m_staticPtStrArr[NUM_X_AXIS - 5] = m_context.getString(R.string.pt_100);

        m_dayOfWeekStrArr = new String[NUM_Y_AXIS];
        m_dateStrArr = new String[NUM_Y_AXIS];
        refreshDayOfWeekAndDateStrArr();
    }

    /**
     * Recomputes the weekday and date labels from the current start date, then invalidates so
     * onDraw runs again. Call this after changing dates or visibility flags.
     */
    public void updateView() {
        Util.getInstance().printLog(DEBUG, TAG, "updateView @BrushingBalanceGraphView");
        refreshDayOfWeekAndDateStrArr();
        invalidate();
    }

    private void refreshDayOfWeekAndDateStrArr() {
        Util.getInstance().printLog(DEBUG, TAG, "refreshDayOfWeekAndDateStrArr @BrushingBalanceGraphView");
        // Column i is the start date moved forward by i days.
        for(int i=0; i<m_dayOfWeekStrArr.length; i++) {
            long day = Util.getInstance().getMovedDayMillis(m_startDate, i);
            int dayOfWeek = Util.getInstance().getDayOfWeeks(day);
            // Subtracts one from getDayOfWeeks, so it treats that value as starting at 1 when
            // indexing the label array.
            m_dayOfWeekStrArr[i] = Globals.getInstance().getGraphDayOfWeekStrArr(m_context)[dayOfWeek-1];
            m_dateStrArr[i] = Util.getInstance().getDateStringFromMillis(day, "MM/dd");
        }
    }

    /**
     * Only stores the date and its weekday. Labels do not change until updateView is called, and
     * marker positions only change for later setBrushingList calls.
     */
    public void setStartDate(long startDate) {
        Util.getInstance().printLog(DEBUG, TAG, "setStartDate - startDate : " + startDate + " @BrushingBalanceGraphView");
        m_startDate = startDate;
        m_dayOfWeekOfStartDate = Util.getInstance().getDayOfWeeks(m_startDate);
    }

    public long getStartDate() {
        Util.getInstance().printLog(DEBUG, TAG, "getStartDate - m_startDate : " + m_startDate + " @BrushingBalanceGraphView");
        return m_startDate;
    }

    public void setEndDate(long endDate) {
        Util.getInstance().printLog(DEBUG, TAG, "setEndDate - m_endDate : " + m_endDate + " @BrushingBalanceGraphView");
        m_endDate = endDate;
    }

    public long getEndDate() {
        Util.getInstance().printLog(DEBUG, TAG, "getEndDate - m_endDate : " + m_endDate + " @BrushingBalanceGraphView");
        return m_endDate;
    }

    /**
     * Replaces the stored results with copies of itemList; an empty list just clears them. Marker
     * rects use m_innerLineSX, m_xGap, m_innerLineSY and m_innerLineHeight as they are now, so
     * measurement and the vertical setters should come first.
     */
    public void setBrushingList(ArrayList<BrushingResult> itemList) {
        Util.getInstance().printLog(DEBUG, TAG, "setBrushingList @BrushingBalanceGraphView");

        m_resultList.clear();

        for(int i = 0; i < itemList.size(); i++) {
            BrushingResult item = itemList.get(i);
            BrushingResult newItem = new BrushingResult();
            newItem.setBrushingDate(item.getBrushingDate());
            newItem.setElapsedTime(item.getElapsedTime());

            int dayOfWeek = Util.getInstance().getDayOfWeeks(item.getBrushingDate());
            // Converts weekday to a column offset from the start date, wrapping past the week's
            // end. For example, with start weekday 3, an item on weekday 5 lands in column 2,
            // while an item on weekday 1 lands in column 1 + NUM_DAY_OF_WEEK - 3.
            if(m_dayOfWeekOfStartDate <= dayOfWeek) {
                dayOfWeek -= m_dayOfWeekOfStartDate;
            } else {
                dayOfWeek += (Globals.NUM_DAY_OF_WEEK - m_dayOfWeekOfStartDate);
            }

            // Centres a square of side m_xGap/3 on the column line. With m_xGap 100 the integer
            // math gives 16 and 33, so the square runs from the line x minus 16 to plus 17.
            int sx = m_innerLineSX + (m_xGap * dayOfWeek) - (m_xGap/6);

            long startMillis = item.getBrushingDate();
            long minMillis = Util.getInstance().getMinMillisOfDay(startMillis);
            // Fraction of the day not yet elapsed: midnight gives 1.0 (grid bottom), noon gives
            // 0.5 (middle), and times near midnight approach 0 (top).
            float posY = 1.0f - (((float)(startMillis - minMillis)) / ((float)MILIS_DAY));

            // Subtracts m_xGap/6, not a y gap, so the marker is centred vertically with the same
            // half-side as the horizontal offset and stays square.
            int sy = m_innerLineSY + (int)(m_innerLineHeight * posY) - (m_xGap/6);
            Rect rc = new Rect(sx, sy, sx + (m_xGap/3), sy + (m_xGap/3));
            newItem.setRect(rc);

            newItem.setLeftBalanceCnt(item.getLeftBalanceCnt());
            newItem.setRightBalanceCnt(item.getRightBalanceCnt());
            newItem.setUpBalanceCnt(item.getUpBalanceCnt());
            newItem.setDownBalanceCnt(item.getDownBalanceCnt());

            // Builds new BrushingItem objects field by field, so the view keeps its own item
            // objects rather than the caller's.
            for(int k = 0; k < item.getResultList().size(); k++) {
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
     * Used by onMeasure as the measured height, because the height from the measure spec is
     * ignored. Set it before layout.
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

    public void setGapY(int gap) {
        m_yGap = gap;
    }

    public void setInnerLineSY(int sy) {
        m_innerLineSY = sy;
    }

    public void setOutlineSY(int sy) {
        m_outlineSY = sy;
    }

    /**
     * Frame and grid are painted first so that the labels and the balance polylines drawn
     * afterwards appear on top of them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Util.getInstance().printLog(DEBUG, TAG, "onDraw @BrushingBalanceGraphView");
        canvas.drawColor(Color.TRANSPARENT);

        drawOutline(canvas);
        drawYAxis(canvas);
        drawXAxis(canvas);

        drawStaticText(canvas);
        drawBrushingResult(canvas);
    }

    /**
     * Four separate 2 px lines forming the frame: left edge, right edge, top and bottom.
     */
    private void drawOutline(Canvas canvas) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(2f);
        m_paint.setColor(Color.WHITE);

        canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX, m_outlineSY + m_outlineHeight, m_paint);
        canvas.drawLine(m_outlineSX + m_outlineWidth, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);
        canvas.drawLine(m_outlineSX, m_outlineSY, m_outlineSX + m_outlineWidth, m_outlineSY, m_paint);
        canvas.drawLine(m_outlineSX, m_outlineSY + m_outlineHeight, m_outlineSX + m_outlineWidth, m_outlineSY + m_outlineHeight, m_paint);

    }
    /**
     * One horizontal line per percentage row, i * m_yGap below the grid top, each spanning
     * NUM_Y_AXIS - 1 column gaps.
     */
    private void drawXAxis(Canvas canvas) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1f);
        m_paint.setColor(Color.WHITE);

        for(int i = 0; i < NUM_X_AXIS; i++) {
            canvas.drawLine(m_innerLineSX, m_innerLineSY + (i * m_yGap), m_innerLineSX + (m_xGap * (NUM_Y_AXIS - 1)), m_innerLineSY + (i * m_yGap), m_paint);
        }
    }

    /**
     * One vertical line per day column, i * m_xGap right of the grid start, each spanning
     * NUM_X_AXIS - 1 row gaps.
     */
    private void drawYAxis(Canvas canvas) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1f);
        m_paint.setColor(Color.WHITE);

        for(int i = 0; i < NUM_Y_AXIS; i++) {
            canvas.drawLine(m_innerLineSX + (i * m_xGap), m_innerLineSY, m_innerLineSX + (i * m_xGap), m_innerLineSY + ((NUM_X_AXIS - 1) * m_yGap), m_paint);
        }
    }

    /**
     * Three passes over the shared m_paint, each resetting colour and size first, because every
     * earlier draw leaves its settings on that paint.
     */
    private void drawStaticText(Canvas canvas) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(2f);
        m_paint.setColor(Color.CYAN);
        m_paint.setTextSize(20);

        for(int i = 0; i < m_staticPtStrArr.length; i++) {
            // x is half a column gap left of the grid. y adds m_innerLineSY twice, then steps one
            // row per label and backs up half a row. For example, SY 40 and yGap 60 put label 0 at
            // y 50.
            canvas.drawText(m_staticPtStrArr[i], m_innerLineSX - (m_xGap / 2), m_innerLineSY + m_innerLineSY + (i * m_yGap) - (m_yGap/2), m_paint);
        }

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1.5f);
        m_paint.setColor(Color.YELLOW);
        m_paint.setTextSize(20);

        for(int i = 0; i < m_dayOfWeekStrArr.length; i++) {
            // Weekday names sit 23 px below the grid bottom, nudged 5 px left of each column line.
            canvas.drawText(m_dayOfWeekStrArr[i], m_innerLineSX + (i * m_xGap) - 5, m_innerLineSY + m_innerLineHeight + 23, m_paint);
        }

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1.5f);
        m_paint.setColor(Color.WHITE);
        m_paint.setTextSize(20);

        for(int i = 0; i < m_dateStrArr.length; i++) {
            // Dates sit 45 px below the grid bottom, under the weekday names, shifted 23 px left
            // of each column line.
            canvas.drawText(m_dateStrArr[i], m_innerLineSX + (i * m_xGap) - 23, m_innerLineSY + m_innerLineHeight + 45, m_paint);
        }
    }

    /**
     * Draws each enabled direction in the order left, right, down, up, so later series paint over
     * earlier ones where they overlap. A local Paint keeps these settings off m_paint.
     */
    private void drawBrushingResult(Canvas canvas) {
        // Rebuilt on every draw, so it always reflects the current dates, grid size and result
        // list.
        GraphData graphData = new GraphData(m_startDate, m_endDate, m_innerLineWidth, m_innerLineHeight, m_resultList);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // left brushing balance graph
        if(m_bShowLeftBalance) {
            m_ptList.clear();
            // In GraphData points, x is a column index scaled by m_xGap, and y is already in
            // pixels measured from the grid top, so only m_innerLineSY is added.
            m_ptList = graphData.getBrushingBalanceCoordList(GraphData.DIRECTION_LEFT);

            p.setColor(Globals.L_BAL_COLOR);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4.0f);

            for(int i = 0; i < m_ptList.size(); i++) {
                // Starting at i = 1 joins each point to its predecessor; a list of 0 or 1 points
                // draws no segment.
                if(i > 0 && i < m_ptList.size()) {
                    float px1 = (float)m_ptList.get(i - 1).getX() * m_xGap + m_innerLineSX;
                    float py1 = m_ptList.get(i - 1).getY() + m_innerLineSY;

                    float px2 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                    float py2 = m_ptList.get(i).getY() + m_innerLineSY;

                    canvas.drawLine(px1, py1, px2, py2, p);
                }
            }

            // draw circle
            p.setStyle(Paint.Style.FILL);
            // A white radius-5 circle under a coloured radius-3 circle shows as a ringed dot on
            // each point.
            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                float py1 = m_ptList.get(i).getY() + m_innerLineSY;
                p.setColor(Color.WHITE);
                canvas.drawCircle(px1, py1, 5f, p);
                p.setColor(Globals.L_BAL_COLOR);
                canvas.drawCircle(px1, py1, 3f, p);
            }

            p.setStyle(Paint.Style.STROKE);
            p.setTextSize(18);
            p.setColor(Color.RED);
            p.setStrokeWidth(2f);

            for(int i = 0; i < m_ptList.size(); i++) {
                // The label x is the column offset plus half a gap, without adding m_innerLineSX,
                // so it is placed from the view's left edge rather than the grid's.
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + (m_xGap/2);
                float py1 = m_ptList.get(i).getY();

                // Because y grows downward, points below 60% of the grid height get their label 8
                // px above the point, and higher points get it 15 px below.
                if(py1 > m_innerLineHeight * 0.6) {
                    py1 += m_innerLineSY - 8f;
                } else {
                    py1 += m_innerLineSY + 15f;
                }

                // The %d conversion needs getVal to return an integral type; any other type makes
                // String.format throw IllegalFormatConversionException.
                canvas.drawText(String.format("%d%%", m_ptList.get(i).getVal()), px1, py1, p);
            }
        }

        if(m_bShowRightBalance) {
            m_ptList.clear();
            m_ptList = graphData.getBrushingBalanceCoordList(GraphData.DIRECTION_RIGHT);

            p.setColor(Globals.R_BAL_COLOR);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4.0f);

            for(int i = 0; i < m_ptList.size(); i++) {
                if(i > 0 && i < m_ptList.size()) {
                    float px1 = (float)m_ptList.get(i - 1).getX() * m_xGap + m_innerLineSX;
                    float py1 = m_ptList.get(i - 1).getY() + m_innerLineSY;

                    float px2 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                    float py2 = m_ptList.get(i).getY() + m_innerLineSY;

                    canvas.drawLine(px1, py1, px2, py2, p);
                }
            }

            // draw circle
            p.setStyle(Paint.Style.FILL);
            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                float py1 = m_ptList.get(i).getY() + m_innerLineSY;
                p.setColor(Color.WHITE);
                canvas.drawCircle(px1, py1, 5f, p);
                p.setColor(Globals.R_BAL_COLOR);
                canvas.drawCircle(px1, py1, 3f, p);
            }

            p.setStyle(Paint.Style.STROKE);
            p.setTextSize(18);
            p.setColor(Color.GREEN);
            p.setStrokeWidth(2f);

            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + (m_xGap/2);
                float py1 = m_ptList.get(i).getY();

                // Offsets are the reverse of the left series, so where left and right share a
                // point their labels land on opposite sides.
                if(py1 > m_innerLineHeight * 0.6) {
                    py1 += m_innerLineSY + 15f;
                } else {
                    py1 += m_innerLineSY - 8f;
                }

                canvas.drawText(String.format("%d%%", m_ptList.get(i).getVal()), px1, py1, p);
            }
        }

        if(m_bShowDownBalance) {
            m_ptList.clear();
            m_ptList = graphData.getBrushingBalanceCoordList(GraphData.DIRECTION_DOWN);

            p.setColor(Globals.D_BAL_COLOR);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4.0f);

            for(int i = 0; i < m_ptList.size(); i++) {
                if(i > 0 && i < m_ptList.size()) {
                    float px1 = (float)m_ptList.get(i - 1).getX() * m_xGap + m_innerLineSX;
                    float py1 = m_ptList.get(i - 1).getY() + m_innerLineSY;

                    float px2 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                    float py2 = m_ptList.get(i).getY() + m_innerLineSY;

                    canvas.drawLine(px1, py1, px2, py2, p);
                }
            }

            // draw circle
            p.setStyle(Paint.Style.FILL);
            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                float py1 = m_ptList.get(i).getY() + m_innerLineSY;
                p.setColor(Color.WHITE);
                canvas.drawCircle(px1, py1, 5f, p);
                p.setColor(Globals.D_BAL_COLOR);
                canvas.drawCircle(px1, py1, 3f, p);
            }

            p.setStyle(Paint.Style.STROKE);
            p.setTextSize(18);
            p.setColor(Color.YELLOW);
            p.setStrokeWidth(2f);

            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + (m_xGap/2);
                float py1 = m_ptList.get(i).getY();

                // Same placement as the left series: labels go above low points and below high
                // ones.
                if(py1 > m_innerLineHeight * 0.6) {
                    py1 += m_innerLineSY - 8f;
                } else {
                    py1 += m_innerLineSY + 15f;
                }

                canvas.drawText(String.format("%d%%", m_ptList.get(i).getVal()), px1, py1, p);
            }
        }

        if(m_bShowUpBalance) {
            m_ptList.clear();
            m_ptList = graphData.getBrushingBalanceCoordList(GraphData.DIRECTION_UP);

            p.setColor(Globals.U_BAL_COLOR);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4.0f);

            for(int i = 0; i < m_ptList.size(); i++) {
                if(i > 0 && i < m_ptList.size()) {
                    float px1 = (float)m_ptList.get(i - 1).getX() * m_xGap + m_innerLineSX;
                    float py1 = m_ptList.get(i - 1).getY() + m_innerLineSY;

                    float px2 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                    float py2 = m_ptList.get(i).getY() + m_innerLineSY;

                    canvas.drawLine(px1, py1, px2, py2, p);
                }
            }

            // draw circle
            p.setStyle(Paint.Style.FILL);
            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + m_innerLineSX;
                float py1 = m_ptList.get(i).getY() + m_innerLineSY;
                p.setColor(Color.WHITE);
                canvas.drawCircle(px1, py1, 5f, p);
                p.setColor(Globals.U_BAL_COLOR);
                canvas.drawCircle(px1, py1, 3f, p);
            }

            p.setStyle(Paint.Style.STROKE);
            p.setTextSize(18);
            p.setColor(Color.MAGENTA);
            p.setStrokeWidth(2f);

            for(int i = 0; i < m_ptList.size(); i++) {
                float px1 = (float)m_ptList.get(i).getX() * m_xGap + (m_xGap/2);
                float py1 = m_ptList.get(i).getY();

                // Same placement as the right series, reversed from down, so where down and up
                // overlap their labels separate.
                if(py1 > m_innerLineHeight * 0.6) {
                    py1 += m_innerLineSY + 15f;
                } else {
                    py1 += m_innerLineSY - 8f;
                }

                canvas.drawText(String.format("%d%%", m_ptList.get(i).getVal()), px1, py1, p);
            }
        }
    }

    /**
     * Only the width is taken from the spec. The height is m_viewHeight, and it stays 0 unless
     * setViewHeight was called before measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Util.getInstance().printLog(DEBUG, TAG, "onMeasure @BrushingBalanceGraphView");

        m_viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The frame takes 95% of the width starting at 2.5%, leaving an equal 2.5% margin on each
        // side. For width 1080 this gives a frame 1026 wide starting at 27.
        m_outlineWidth = (int)(m_viewWidth * 0.95f);
        m_outlineSX = (int)(m_viewWidth * 0.025f);

        // The grid takes 80% of the width starting at 10%. For width 1080 this gives 864 wide
        // starting at 108.
        m_innerLineWidth = (int)(m_viewWidth * 0.8f);
        m_innerLineSX = (int)(m_viewWidth * 0.1f);

        // Truncated to an int, so the last column line at m_innerLineSX + 6 * m_xGap can fall up
        // to 5 px short of the grid's right edge. Width 1080 gives 144 exactly.
        m_xGap = (int)((float)m_innerLineWidth / (float)(NUM_Y_AXIS - 1));

        Util.getInstance().printLog(DEBUG, TAG, "m_viewWidth : " + m_viewWidth + ", m_viewHeight : " + m_viewHeight);
        Util.getInstance().printLog(DEBUG, TAG, "m_outlineWidth : " + m_outlineWidth + ", m_outlineHeight : " + m_outlineHeight);
        Util.getInstance().printLog(DEBUG, TAG, "m_outlineSX : " + m_outlineSX + ", m_outlineSY : " + m_outlineSY);
        Util.getInstance().printLog(DEBUG, TAG, "m_innerLineWidth : " + m_innerLineWidth + ", m_innerLineHeight : " + m_innerLineHeight);
        Util.getInstance().printLog(DEBUG, TAG, "m_innerLineSX : " + m_innerLineSX + ", m_innerLineSY : " + m_innerLineSY);
        Util.getInstance().printLog(DEBUG, TAG, "m_xGap : " + m_xGap + ", m_yGap : " + m_yGap);

        setMeasuredDimension(m_viewWidth, m_viewHeight);
    }

    /**
     * Visibility flags only take effect on the next onDraw, so follow changes with updateView or
     * invalidate.
     */
    public void setShowLeftBalance(boolean bShow) {
        m_bShowLeftBalance = bShow;
    }

    public boolean getShowLeftBalance() {
        return m_bShowLeftBalance;
    }

    public void setShowRightBalance(boolean bShow) {
        m_bShowRightBalance = bShow;
    }

    public boolean getShowRightBalance() {
        return m_bShowRightBalance;
    }

    public void setShowUpBalance(boolean bShow) {
        m_bShowUpBalance = bShow;
    }

    public boolean getShowUpBalance() {
        return m_bShowUpBalance;
    }

    public void setShowDownBalance(boolean bShow) {
        m_bShowDownBalance = bShow;
    }

    public boolean getShowDownBalance() {
        return m_bShowDownBalance;
    }
}
