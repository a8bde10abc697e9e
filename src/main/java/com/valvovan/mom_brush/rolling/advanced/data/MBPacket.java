/*
 * Holds the values of one packet: battery, a reserved field, three acceleration axes and three
 * vibration axes. Every field is an int that starts at 0 and is stored and returned as given, with
 * no scaling or range check.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class MBPacket {
	private int	m_battery;
	private int	m_reserved;
	private int	m_az;
	private int	m_ay;
	private int	m_ax;
	private int	m_vibZ;
	private int	m_vibY;
	private int	m_vibX;
	
	public MBPacket() {
		m_battery = 0;
		m_reserved = 0;
		m_az = 0;
		m_ay = 0;
		m_ax = 0;
		m_vibZ = 0;
		m_vibY = 0;
		m_vibX = 0;
	}
	
	public void setAx(int val) {
		m_ax = val;
	}
	
	public int getAx() {
		return m_ax;
	}
	
	public void setAy(int val) {
		m_ay = val;
	}
	
	public int getAy() {
		return m_ay;
	}
	
	public void setAz(int val) {
		m_az = val;
	}
	
	public int getAz() {
		return m_az;
	}
	
	public void setVibX(int x) {
		m_vibX = x;
	}
	
	public int getVibX() {
		return m_vibX;
	}
	
	public void setVibY(int y) {
		m_vibY = y;
	}
	
	public int getVibY() {
		return m_vibY;
	}
	
	public void setVibZ(int z) {
		m_vibZ = z;
	}
	
	public int getVibZ() {
		return m_vibZ;
	}
	
	public void setReserved(int val) {
		m_reserved = val;
	}
	
	public int getReserved() {
		return m_reserved;
	}
	
	public void setBattery(int val) {
		m_battery = val;
	}
	
	public int getBattery() {
		return m_battery;
	}
	
}
