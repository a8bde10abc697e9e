/*
 * Holds one feedback entry as a text content and a long date, starting as an empty string and 0.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class CareFeedbackItem {

	private String m_content;
	private long m_date;
	
	public CareFeedbackItem() {
		m_date = 0;
		m_content = "";
	}
	
	public void setDate(long date) {
		m_date = date;
	}
	
	public long getDate() {
		return m_date;
	}
	
	public void setContent(String content) {
		m_content = content;
	}
	
	public String getContent() {
		return m_content;
	}
	
}
