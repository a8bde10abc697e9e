/*
 * Turns a list of BrushingResult objects into chart points for one week starting at the weekday of
 * startDate. The constructor sorts the caller's list by brushing date in place. Each coordinate
 * method then puts the results into NUM_DAY_OF_WEEK slots and averages the values per slot with
 * RawItem. It maps each 0 to 100 average to a y value in which 100 is the top of a chart m_height
 * tall. Slots with no result produce no point, so the x values in the returned list can skip days.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

import java.util.ArrayList;

public class GraphData {
	private static final boolean DEBUG = true;
	private static final String TAG = "GraphData";
	
	/**
	 * Weekday of the start date; the slot index of every result is measured from it.
	 */
	private int m_startDayOfWeek = 0;	

	private int m_width;
	private int m_height;	
	
	private ArrayList<BrushingResult> m_rawList;
	
	/**
	 * 86,400,000 fits within int range.
	 */
	public static final int MILISECONDS_DAY = 24*60*60*1000;
	
	/**
	 * Selectors for getBrushingBalanceCoordList; any value other than RIGHT, UP or DOWN falls
	 * through to the left ratio.
	 */
	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;
	public static final int DIRECTION_UP = 2;
	public static final int DIRECTION_DOWN = 3;
	
	public GraphData(long startDate, long endDate, int width, int height, ArrayList<BrushingResult> rawList) {
		Util.getInstance().printLog(DEBUG, TAG, "GraphData @GraphData => width : " + width + ", height : " + height + ", listSize : " + rawList.size());
		m_width = width;
		m_height = height;
		// Keeps the caller's list itself, so the sort below reorders it for the caller too.
		m_rawList = rawList;		
		m_startDayOfWeek = Util.getInstance().getDayOfWeeks(startDate);		
		
		sortRawListByBrushingDate();
	}
	
	private void sortRawListByBrushingDate() {
		Util.getInstance().printLog(DEBUG, TAG, "sortRawListByBrushingDate @GraphData");
		
		// Swapping whenever item m is earlier than item n, over every pair, leaves the list in
		// ascending date order; cost grows with the square of its size.
		for(int m=0; m<m_rawList.size(); m++) {
			for(int n=0; n<m_rawList.size(); n++) {
				if(m_rawList.get(m).getBrushingDate() < m_rawList.get(n).getBrushingDate()) {
					BrushingResult tmp = m_rawList.get(m);
					m_rawList.set(m, m_rawList.get(n));
					m_rawList.set(n, tmp);
					
				} 				
			}			
		}
	}
	
	public ArrayList<Point2D> getBrushingPointCoordList() {
		Util.getInstance().printLog(DEBUG, TAG, "getBrushingPointCoordList @GraphData");
		
		ArrayList<RawItem> rawItemList = new ArrayList<RawItem>();
		for(int i=0; i<Globals.NUM_DAY_OF_WEEK; i++) {
			RawItem item = new RawItem();
			rawItemList.add(item);
		}
		
		for(int i=0; i<m_rawList.size(); i++) {			
			int dayOfWeek = Util.getInstance().getDayOfWeeks(m_rawList.get(i).getBrushingDate());
			// Rotates weekdays so the start day is slot 0; if NUM_DAY_OF_WEEK is 7 and the start
			// weekday is 3, weekday 5 goes to slot 2 and weekday 1 to 1 + (7 - 3) = 5.
			if(m_startDayOfWeek <= dayOfWeek) {
				dayOfWeek -= m_startDayOfWeek;
			} else {
				dayOfWeek = dayOfWeek + (Globals.NUM_DAY_OF_WEEK-m_startDayOfWeek);
			}
			// Marking the slot, counting the result and adding its total point together let
			// getResultValue return the per-day average.
			rawItemList.get(dayOfWeek).setValid(true);			
			rawItemList.get(dayOfWeek).increaseRedundantCnt();						
			rawItemList.get(dayOfWeek).addVal(m_rawList.get(i).getTotalPoint());
		}
		
		ArrayList<Point2D> coordList = new ArrayList<Point2D>();
		for(int i=0; i<rawItemList.size(); i++) {
			if(rawItemList.get(i).isValid()) {
				Point2D newItem = new Point2D();
				int resVal = rawItemList.get(i).getResultValue(); 
				newItem.setVal(resVal);
				newItem.setX(i);
				// With height 200, an average of 75 gives y = 200 * 0.25 = 50; 100 gives 0 and 0
				// gives the full height.
				newItem.setY((int) (m_height * (1.0f - resVal / 100.0f)));
				
				coordList.add(newItem);	
			}						
		}
		
		return coordList;
	}
	
	public ArrayList<Point2D> getBrushingBalanceCoordList(int direction) {
		ArrayList<RawItem> rawItemList = new ArrayList<RawItem>();
		for(int i=0; i<Globals.NUM_DAY_OF_WEEK; i++) {
			RawItem item = new RawItem();
			rawItemList.add(item);
		}
		
		for(int i=0; i<m_rawList.size(); i++) {			
			int dayOfWeek = Util.getInstance().getDayOfWeeks(m_rawList.get(i).getBrushingDate());
			if(m_startDayOfWeek <= dayOfWeek) {
				dayOfWeek -= m_startDayOfWeek;
			} else {
				dayOfWeek = dayOfWeek + (Globals.NUM_DAY_OF_WEEK-m_startDayOfWeek);
			}
			
			rawItemList.get(dayOfWeek).setValid(true);
			rawItemList.get(dayOfWeek).increaseRedundantCnt();			
			// Each result's ratio is turned into a percentage and truncated before being added,
			// e.g. 0.756 becomes 75.
			switch(direction) {
			case DIRECTION_RIGHT :
				rawItemList.get(dayOfWeek).addVal((int)(m_rawList.get(i).getRightBalanceRatioOnHorizontal()*100));
				break;
			case DIRECTION_UP :
				rawItemList.get(dayOfWeek).addVal((int)(m_rawList.get(i).getUpBalanceRatioOnVertical()*100));
				break;
			case DIRECTION_DOWN :
				rawItemList.get(dayOfWeek).addVal((int)(m_rawList.get(i).getDownBalanceRatioOnVertical()*100));
				break;
			default :
				rawItemList.get(dayOfWeek).addVal((int)(m_rawList.get(i).getLeftBalanceRatioOnHorizontal()*100));
				break;
			}			
		}
		
		ArrayList<Point2D> coordList = new ArrayList<Point2D>();
		for(int i=0; i<rawItemList.size(); i++) {
			if(rawItemList.get(i).isValid()) {
				Point2D newItem = new Point2D();
				int resVal = rawItemList.get(i).getResultValue(); 
				newItem.setVal(resVal);
				newItem.setX(i);
				newItem.setY((int) (m_height * (1.0f - resVal / 100.0f)));
				
				coordList.add(newItem);	
			}						
		}
		
		return coordList;
	}
	
	/**
	 * Per-slot accumulator: a sum of values, a count of contributing results and a flag telling
	 * whether any result landed in the slot.
	 */
	private class RawItem {
		private int m_year;
		private int m_month;
		private int m_day;
		
		private int m_redundantCnt;
		
		private int m_val;
		
		private long m_systemTime;
		
		private boolean m_isValid;
		
		/**
		 * The count starts at 0 here, and each increaseRedundantCnt call adds 1, so it ends up
		 * equal to the number of results added.
		 */
		public RawItem() {
			m_year = 0;
			m_month = 0;
			m_day = 0;
			m_redundantCnt = 0;
			
			m_val = 0;
			
			m_systemTime = 0;
			
			m_isValid = false;
		}
		
		public RawItem(int year, int month, int day, long systemTime) {
			m_year = year;
			m_month = month;
			m_day = day;
			m_redundantCnt = 1;
			
			m_val = 0;
			
			m_systemTime = systemTime;
			
			m_isValid = false;
		}
		
		public boolean isValid() {
			return m_isValid;
		}
		
		public void setValid(boolean valid) {
			m_isValid = valid;
		}
		
		public int getYear() {
			return m_year;
		}
		
		public int getMonth() {
			return m_month;
		}
		
		public int getDay() {
			return m_day;
		}		
		
		public void increaseRedundantCnt() {
			m_redundantCnt += 1;
		}
		
		public void setVal(int val) {
			m_val = val;
		}
		
		public void addVal(int val) {
			m_val += val;
		}
		
		public int getResultValue() {
			// Integer average; 150 over 2 results gives 75. The count is nonzero only after
			// increaseRedundantCnt has run, which the callers do for every slot they mark valid.
			return m_val / m_redundantCnt;
		}
		
		public long getSystemTime() {
			return m_systemTime;
		}
	}
}
