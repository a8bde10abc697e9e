/*
 * Holds a person's name, birth date as a string, gender code and index, starting with empty
 * strings, GENDER_NONE and 0.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class GraphItem {

	/**
	 * Codes stored in m_gender; setGender accepts any int without checking it against these.
	 */
	public static final int GENDER_NONE = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	private String m_name;
	private String m_birthDate;
	private int m_gender;
	private int m_idx;
	
	public GraphItem() {
		m_name = "";
		m_birthDate = "";
		m_gender = GENDER_NONE;
		m_idx = 0;
	}
	
	public void setName(String name) {
		m_name = name;
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setBirthDate(String date) {
		m_birthDate = date;
	}
	
	public String getBirthDate() {
		return m_birthDate;
	}
	
	public void setGender(int gender) {
		m_gender = gender;
	}
	
	public int getGender() {
		return m_gender;
	}
	
	public void setIdx(int idx) {
		m_idx = idx;
	}
	
	public int getIdx() {
		return m_idx;
	}
}
