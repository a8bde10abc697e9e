/*
 * Holds one banner's image URL, text content and orientation, starting as empty strings and
 * portrait.
 */
package com.valvovan.mom_brush.rolling.advanced.data;

public class BannerItem {
	public static final int BANNER_PORTRAIT = 0;
	public static final int BANNER_LANDSCAPE = 1;

	private String m_imgUrl = "";
	private String m_content = "";
	private int m_orientation = BANNER_PORTRAIT; // 0:portrait 1:landscape

	public BannerItem() { 
	}

	public void setImgUrl(String url) {
		m_imgUrl  = url;
	}
	
	public String getImgUrl() {
		return m_imgUrl; 
	}
	
	public void setContent(String content) {
		m_content  = content;
	}

	public String getContent() {
		return m_content;
	}
	
	/**
	 * Any int is stored; values other than the two constants are not rejected.
	 */
	public void setOrientation(int orientation) {
		m_orientation  = orientation;
	}

	public int getOrientation() {
		return m_orientation;
	}
}
