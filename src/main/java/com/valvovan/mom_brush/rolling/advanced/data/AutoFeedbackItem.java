/*
 * Holds one feedback record: a long date, eight integer risk scores, an emergency value and four
 * brushing totals, each with a setter and getter that store or return it without checks. The four
 * totals match, in name and int type, the last four parameters of ScreeningRule.getFeedbackString.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class AutoFeedbackItem {
	/**
	 * The date is kept as the raw long given; no unit or epoch is applied here.
	 */
	private long m_date;

	private int m_totalRisk;
	private int m_steadyRisk;
	private int m_periodicRisk;

	private int m_timeRisk;
	private int m_orderRisk;

	private int m_balanceRisk;
	private int m_partRisk;
	private int m_tendencyRisk;

	/**
	 * Emergency is an int like the risk scores rather than a flag, and any value is kept.
	 */
	private int m_emergency;

	private int m_totalBrushingDay;
	private int m_totalBrushingTime;
	private int m_totalBrushingTimes;
	private int m_totalBrushingPart;

	/**
	 * Every field starts at zero, matching Java's field defaults, so an item read before any
	 * setter reports zero everywhere.
	 */
	public AutoFeedbackItem() {
		m_date = 0;

		m_orderRisk = 0;
		m_timeRisk = 0;

		m_periodicRisk = 0;
		m_steadyRisk = 0;
		m_totalRisk = 0;

		m_tendencyRisk = 0;
		m_partRisk = 0;
		m_balanceRisk = 0;

		m_totalBrushingPart = 0;
		m_totalBrushingTimes = 0;
		m_totalBrushingTime = 0;
		m_totalBrushingDay = 0;

		m_emergency = 0;
	}

	public void setDate(long _date) {
		m_date = _date;
	};

	public long getDate() {
		return m_date;
	};

	public void setTotalRisk(int val) {
		m_totalRisk = val;
	};

	public int getTotalRisk() {
		return m_totalRisk;
	};

	public void setSteadyRisk(int val) {
		m_steadyRisk = val;
	};

	public int getSteadyRisk() {
		return m_steadyRisk;
	};

	public void setPeriodicRisk(int val) {
		m_periodicRisk = val;
	};

	public int getPeriodicRisk() {
		return m_periodicRisk;
	};

	public void setTimeRisk(int val) {
		m_timeRisk = val;
	};

	public int getTimeRisk() {
		return m_timeRisk;
	};

	public void setOrderRisk(int val) {
		m_orderRisk = val;
	};

	public int getOrderRisk() {
		return m_orderRisk;
	};

	public void setBalanceRisk(int val) {
		m_balanceRisk = val;
	};

	public int getBalanceRisk() {
		return m_balanceRisk;
	};

	public void setPartRisk(int val) {
		m_partRisk = val;
	};

	public int getPartRisk() {
		return m_partRisk;
	};

	public void setTendencyRisk(int val) {
		m_tendencyRisk = val;
	};

	public int getTendencyRisk() {
		return m_tendencyRisk;
	};

	public void setEmergency(int val) {
		m_emergency = val;
	};

	public int getEmergency() {
		return m_emergency;
	};

	public void setTotalBrushingDay(int val) {
		m_totalBrushingDay = val;
	};

	public int getTotalBrushingDay() {
		return m_totalBrushingDay;
	};

	public void setTotalBrushingTime(int val) {
		m_totalBrushingTime = val;
	};

	public int getTotalBrushingTime() {
		return m_totalBrushingTime;
	};

	public void setTotalBrushingTimes(int val) {
		m_totalBrushingTimes = val;
	};

	public int getTotalBrushingTimes() {
		return m_totalBrushingTimes;
	};

	public void setTotalBrushingPart(int val) {
		m_totalBrushingPart = val;
	};

	public int getTotalBrushingPart() {
		return m_totalBrushingPart;
	};
}
