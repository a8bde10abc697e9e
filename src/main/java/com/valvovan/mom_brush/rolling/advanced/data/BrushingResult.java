/*
 * Holds one brushing session: four directional counters, an elapsed time, a date, a rectangle and
 * the list of BrushingItem entries that the session is made of. The ratio getters divide the
 * counters by their sums, falling back to a divisor of 1 so that an empty result yields 0 rather
 * than NaN. Times and points are derived by walking the item list. getTotalPoint also reads the
 * selected scenario from the shared DM instance and the sequence table in Globals.
 * initBrushingResult resets every field, and the constructor runs it.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

import android.graphics.Rect;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;

import java.util.Vector;

public class BrushingResult {	
	
	
	private int m_idx;
	private String m_userId;
	private int m_leftBalanceCnt;
	private int m_rightBalanceCnt;
	private int m_upBalanceCnt;
	private int m_downBalanceCnt;
	private int m_elapsedTime;
	private long m_brushingDate;
	private Rect m_rect;
	
	/**
	 * Filled by callers through getResultList; every time, point and part lookup below reads it.
	 */
	private Vector<BrushingItem> m_resultList = new Vector<BrushingItem>();
	
	public BrushingResult() {
		// Running the reset here means a new result starts with zero counters, an empty list and
		// its own Rect.
		initBrushingResult();
	}
	
	public void initBrushingResult() {
		m_idx = 0;
		m_userId = "";
		m_leftBalanceCnt = 0;
		m_rightBalanceCnt = 0;
		m_upBalanceCnt = 0;
		m_downBalanceCnt = 0;
		m_elapsedTime = 0;
		m_brushingDate = 0;
		m_resultList.clear();
		// A fresh Rect replaces the old one, so a Rect obtained earlier from getRect no longer
		// reflects later setRect calls.
		m_rect = new Rect();
	}
	
	public void setIdx(int idx) {
		m_idx = idx;
	}
	
	public int getIdx() {
		return m_idx;
	}
	
	public void setUserId(String userId) {
		m_userId = userId;
	}
	
	public String getUserId() {
		return m_userId;
	}
	
	public void setLeftBalanceCnt(int cnt) {
		m_leftBalanceCnt = cnt;
	}
	
	public int getLeftBalanceCnt() {
		return m_leftBalanceCnt;
	}
	
	public void addLeftBalanceCnt(int cnt) {
		m_leftBalanceCnt += cnt;
	}
	
	public void setRightBalanceCnt(int cnt) {
		m_rightBalanceCnt = cnt;
	}
	
	public int getRightBalanceCnt() {
		return m_rightBalanceCnt;
	}
	
	public void addRightBalanceCnt(int cnt) {
		m_rightBalanceCnt += cnt;
	}
	
	public void setUpBalanceCnt(int cnt) {
		m_upBalanceCnt = cnt;
	}
	
	public int getUpBalanceCnt() {
		return m_upBalanceCnt;
	}
	
	public void addUpBalanceCnt(int cnt) {
		m_upBalanceCnt += cnt;
	}
	
	public void setDownBalanceCnt(int cnt) {
		m_downBalanceCnt = cnt;
	}
	
	public int getDownBalanceCnt() {
		return m_downBalanceCnt;
	}
	
	public void addDownBalanceCnt(int cnt) {
		m_downBalanceCnt += cnt;
	}
	
	public float getHorizontalBalanceRatio() {		
		// When all four counters are zero the divisor becomes 1, so the ratio is 0 instead of NaN;
		// e.g. left 3, right 1, up 2, down 2 gives 4 / 8 = 0.5.
		return (float)(m_leftBalanceCnt + m_rightBalanceCnt) / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getVerticalBalanceRatio() {
		return (float)(m_upBalanceCnt + m_downBalanceCnt) / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getLeftBalanceRatioOnAllOrientation() {
		// Share of one direction among all four counters, with the same zero-sum fallback; left 3
		// out of 8 gives 0.375.
		return (float)m_leftBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getRightBalanceRatioOnAllOrientation() {
		return (float)m_rightBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getUpBalanceRatioOnAllOrientation() {
		return (float)m_upBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getDownBalanceRatioOnAllOrientation() {
		return (float)m_downBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt + m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getLeftBalanceRatioOnHorizontal() {
		// Only the horizontal pair is the divisor: left 3, right 1 gives 0.75. If both are zero
		// the result is 0.
		return (float)m_leftBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt));
	}
	
	public float getRightBalanceRatioOnHorizontal() {
		return (float)m_rightBalanceCnt / (float)((m_leftBalanceCnt + m_rightBalanceCnt) == 0 ? 1 : (m_leftBalanceCnt + m_rightBalanceCnt));		
	}
	
	public float getUpBalanceRatioOnVertical() {
		return (float)m_upBalanceCnt / (float)((m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_upBalanceCnt + m_downBalanceCnt));
	}
	
	public float getDownBalanceRatioOnVertical() {
		return (float)m_downBalanceCnt / (float)((m_upBalanceCnt + m_downBalanceCnt) == 0 ? 1 : (m_upBalanceCnt + m_downBalanceCnt));
	}
	
	/**
	 * Returns the live vector, so items added by the caller immediately count in every total
	 * computed here.
	 */
	public Vector<BrushingItem> getResultList() {
		return m_resultList;
	}
	
	public void setElapsedTime(int time) {
		m_elapsedTime = time;
	}
	
	public int getElapsedTime() {
		return m_elapsedTime;
	}
	
	/**
	 * Overwrites m_elapsedTime with the sum of item durations, so any value stored by
	 * setElapsedTime is replaced once this runs.
	 */
	public int getTotalBrushingTime() {
		m_elapsedTime = 0;
		for(int i=0; i<m_resultList.size(); i++) {
			m_elapsedTime += m_resultList.get(i).getDuration();	
		}
		
		return m_elapsedTime;
	}
	
	public int getValidBrushingTime() {
		int sumPoints = 0;
		
		for(int i=0; i<m_resultList.size(); i++) {
			sumPoints += m_resultList.get(i).getPoint();
		}
		
		// Scales total time by the mean item point read as a percentage; durations totalling 120
		// with points 80 and 60 give 120 * 70 / 100 = 84. With an empty list, 0f / 0f is NaN, and
		// the int cast turns it into 0.
		return (int)((float)(getTotalBrushingTime()*((float)sumPoints/(float)m_resultList.size()))/(float)100);
	}
	
	public void setBrushingDate(long brushingDate) {
		m_brushingDate = brushingDate;
	}
	
	public long getBrushingDate() {
		return m_brushingDate;
	}
	
	/**
	 * Stops at the first item with a matching part id.
	 */
	public boolean isExistedPartIdInResultList(int partId) {
		boolean ret = false;
		for(int i=0; i<m_resultList.size(); i++) {
			if(m_resultList.get(i).getPartId() == partId) {				
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds the points of every item with this part id, so repeated entries for one part add up; an
	 * absent part gives 0.
	 */
	public int getPartPointByPartId(int partId) {
		int ret = 0;
		for(int i=0; i<m_resultList.size(); i++) { 
			if(m_resultList.get(i).getPartId() == partId) {
				ret += m_resultList.get(i).getPoint();				
			}
		}
		
		return ret;
	}
	
	public int getTotalPoint() {
		int point=0;
		for(int i=0; i<m_resultList.size(); i++) {
			point += m_resultList.get(i).getPoint();
		}
		// Divides by the length of the selected scenario's sequence, not by the list size, and
		// with integer division; 240 points over a sequence of 4 gives 60. A zero length is
		// replaced by 1.
		int denominator = Globals.SCENARIO_MOVIE_SEQUENCEs[DM.getInstance().getSelectedScenarioIdx()].length;
		if(denominator == 0) denominator = 1;
		return (point/denominator);
	}
	
	/**
	 * Same sum as getTotalBrushingTime, but m_elapsedTime is left untouched.
	 */
	public int getSumOfSubBrushingElapsedTime() {
		int ret = 0;		
		for(int i=0; i<m_resultList.size(); i++) {
			ret += m_resultList.get(i).getDuration();
		}
		
		return ret;
	}
	
	/**
	 * Copies the four coordinates into this object's own Rect instead of keeping the caller's
	 * reference.
	 */
	public void setRect(Rect rect) {
		m_rect.top = rect.top;
		m_rect.bottom = rect.bottom;
		
		m_rect.left = rect.left;
		m_rect.right = rect.right;
	}
	
	public Rect getRect() {
		return m_rect;
	}
	
}
