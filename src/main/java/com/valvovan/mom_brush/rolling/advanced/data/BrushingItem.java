/*
 * Tallies brushing for one part: an id, good and bad counts, a duration and a point score derived
 * from the counts.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class BrushingItem {
	private int m_partId;

	private int m_goodCnt;
	private int m_badCnt;
	
	private int m_point;
	
	private long m_duration;
		
	public BrushingItem() {
		this.m_point = 0;
		this.m_badCnt = 0;
		this.m_goodCnt = 0;
		this.m_partId = 0;
		this.m_duration = 0;
	}

	public void setPartId(int id) {
		m_partId = id;
	}

	public int getPartId() {
		return m_partId;
	}

	public void setGoodCnt(int _goodCnt) {
		m_goodCnt = _goodCnt;
	}

	public int getGoodCnt() {
		return m_goodCnt;
	}
	
	public void increaseGoodCnt() {
		m_goodCnt++;
	}

	/**
	 * Decreasing stops at zero, so a decrease on an empty count has no effect.
	 */
	public void decreaseGoodCnt() {
		m_goodCnt--;
		if (m_goodCnt < 0)
			m_goodCnt = 0;
	}

	public void setBadCnt(int _badCnt) {
		m_badCnt = _badCnt;
	}
	
	public int getBadCnt() {
		return m_badCnt;
	}
	
	public void increaseBadCnt() {
		m_badCnt++;
	}

	public void decreaseBadCnt() {
		m_badCnt--;
		if (m_badCnt < 0)
			m_badCnt = 0;
	}
	
	public void setPoint(int _point) {
		this.m_point = _point;
	}
	
	/**
	 * Recomputes and overwrites m_point on every call, so a value from setPoint lasts only until
	 * the next getPoint. With r = good / (good + bad), point = floor(100 * r^(5/11)). One good and
	 * one bad give r = 0.5 and 0.5^0.4545 ≈ 0.730, so 72; all good gives 100, and no counts give
	 * 0.
	 */
	public int getPoint() {
		int total = m_goodCnt + m_badCnt;
		if (total != 0) {
			double result = 100.0 * (double) m_goodCnt / (double) total;
			m_point = (int) (100.0 * Math.pow((result / 100.0), (5.0 / 11.0)));
		} else {
			m_point = 0;
		}
		return m_point;
	}
	
	public void setDuration(long duration) {
		this.m_duration = duration;
	}

	public long getDuration() {
		return m_duration;
	}
}
