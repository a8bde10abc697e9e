/*
 * Mutable motion state for brushing: four direction balance counters, pitch and roll, running sums
 * of three acceleration deltas with a sample count, current and previous acceleration per axis,
 * and a moving flag. init() zeroes all of it, and the constructor calls init(), so one object can
 * be reset and reused. Nothing here copies current readings into the previous fields or derives
 * the sums; each value changes only through its own setter, adder or counter.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class BrushingData {
	private int m_leftBalance;
	private int m_rightBalance;
	private int m_downBalance;
	private int m_upBalance;

	private int m_pitch;
	private int m_roll;

	private int m_sumAccDZ;
	private int m_sumAccDY;
	private int m_sumAccDX;

	private int m_accumulatedCnt;

	private int m_currAccZ;
	private int m_currAccY;
	private int m_currAccX;

	private int m_prevAccZ;
	private int m_prevAccY;
	private int m_prevAccX;

	private boolean m_bMoving;

	public BrushingData() {
		init();
	}
	
	public void init() {
		m_upBalance = 0;
		m_downBalance = 0;
		m_rightBalance = 0;
		m_leftBalance = 0;
		
		m_roll = 0;
		m_pitch = 0;

		m_sumAccDZ = 0;
		m_sumAccDY = 0;
		m_sumAccDX = 0;

		m_accumulatedCnt = 0;

		m_currAccZ = 0;
		m_currAccY = 0;
		m_currAccX = 0;

		m_prevAccZ = 0;
		m_prevAccY = 0;
		m_prevAccX = 0;
		
		m_bMoving = false;
	}
	
	
	public void setMoving(boolean on) {
		m_bMoving = on;
	}
	
	public boolean isMoving() {
		return m_bMoving;
	}
	
	
	/**
	 * Balance counters have no clamp, so decreases can take them below zero, unlike the counts in
	 * BrushingItem.
	 */
	public void increaseLeftBalance() {
		m_leftBalance++;
	}
	
	public void decreaseLeftBalance() {
		m_leftBalance--;
	}
	
	public void setLeftBalance(int val) {
		m_leftBalance = val;
	}
	
	public int getLeftBalance() {
		return m_leftBalance;
	}
	
	
	public void increaseRightBalance() {
		m_rightBalance++;
	}
	
	public void decreaseRightBalance() {
		m_rightBalance--;
	}
	
	public void setRightBalance(int val) {
		m_rightBalance = val;
	}
	
	public int getRightBalance() {
		return m_rightBalance;
	}
	
	
	public void increaseDownBalance() {
		m_downBalance++;
	}
	
	public void decreaseDownBalance() {
		m_downBalance--;
	}
	
	
	public void setDownBalance(int val) {
		m_downBalance = val;
	}
	
	public int getDownBalance() {
		return m_downBalance;
	}
	
	
	public void increaseUpBalance() {
		m_upBalance++;
	}
	
	public void decreaseUpBalance() {
		m_upBalance--;
	}
	
	
	public void setUpBalance(int val) {
		m_upBalance = val;
	}
	
	public int getUpBalance() {
		return m_upBalance;
	}
	
	
	public void setPitch(int val) {
		m_pitch = val;
	}
	
	public int getPitch() {
		return m_pitch;
	}
	
	
	public void setRoll(int val) {
		m_roll = val;
	}
	
	public int getRoll() {
		return m_roll;
	}
	
	
	public void setSumAccDX(int val) {
		m_sumAccDX = val;
	}
	
	public int getSumAccDX() {
		return m_sumAccDX;
	}
	
	/**
	 * Adds to the running X sum, which setSumAccDX(0) or init() restarts; the Y and Z sums work
	 * the same way.
	 */
	public void addSumAccDX(int val) {
		m_sumAccDX += val;
	}
	
	
	
	public void setSumAccDY(int val) {
		m_sumAccDY = val;
	}
	
	public int getSumAccDY() {
		return m_sumAccDY;
	}
	
	public void addSumAccDY(int val) {
		m_sumAccDY += val;
	}
	
	
	
	public void setSumAccDZ(int val) {
		m_sumAccDZ = val;
	}
	
	public int getSumAccDZ() {
		return m_sumAccDZ;
	}
	
	public void addSumAccDZ(int val) {
		m_sumAccDZ += val;
	}
	
	
	/**
	 * Sample counter kept beside the three sums; only setAccumulatedCnt and init() reset it, and
	 * nothing in this class divides by it.
	 */
	public void increaseAccumulatedCnt() {
		m_accumulatedCnt++;
	}
	
	public void setAccumulatedCnt(int val) {
		m_accumulatedCnt = val;
	}
	
	public int getAccumulatedCnt() {
		return m_accumulatedCnt;
	}
	
	
	/**
	 * Previous and current values per axis are independent fields, so setting a current value
	 * leaves the previous one unchanged.
	 */
	public void setPrevAccX(int acc) {
		m_prevAccX = acc;
	}
	
	public int getPrevAccX() {
		return m_prevAccX;
	}

	
	public void setPrevAccY(int acc) {
		m_prevAccY = acc;
	}
	
	public int getPrevAccY() {
		return m_prevAccY;
	}
	
	
	public void setPrevAccZ(int acc) {
		m_prevAccZ = acc;
	}
	
	public int getPrevAccZ() {
		return m_prevAccZ;
	}
	
	
	
	public void setCurrAccX(int acc) {
		m_currAccX = acc;
	}
	
	public int getCurrAccX() {
		return m_currAccX;
	}

	
	public void setCurrAccY(int acc) {
		m_currAccY = acc;
	}
	
	public int getCurrAccY() {
		return m_currAccY;
	}
	
	
	public void setCurrAccZ(int acc) {
		m_currAccZ = acc;
	}
	
	public int getCurrAccZ() {
		return m_currAccZ;
	}
}
