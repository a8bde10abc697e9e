/*
 * A plain mutable holder whose three ints start at zero and change only through the setters.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

/**
 * @brief		One point of a graph : x, y coordinates and the value it shows
 */
public class Point2D {
	private int m_x;
	private int m_y;
	private int m_val;

	public Point2D() {
		m_x = 0;
		m_y = 0;
		m_val = 0;
	}

	public int getX() {
		return m_x;
	}

	public void setX(int x) {
		m_x = x;
	}

	public int getY() {
		return m_y;
	}

	public void setY(int y) {
		m_y = y;
	}

	public int getVal() {
		return m_val;
	}

	public void setVal(int val) {
		m_val = val;
	}
}
