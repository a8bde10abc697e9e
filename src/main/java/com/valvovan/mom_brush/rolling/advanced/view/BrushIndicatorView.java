/*
 * Draws a rotating brush indicator: a thin outer circle, an X through it, a red fill when the
 * angle lies in the side quadrants, and the brush image turned by the current angle. onMeasure
 * derives the centre and radii from the measured size. updateIndicator stores a new angle and
 * invalidates, and onDraw reads those fields on each pass. Drawing before the first measure
 * therefore uses a zero centre and radius.
 */
package com.valvovan.mom_brush.rolling.advanced.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

public class BrushIndicatorView extends View {

    private static final String TAG = "BrushIndicatorView";
    private static final boolean DEBUG = false;

	private Rect m_brushRect;
	private float m_centerX = 0.0f;
	private float m_centerY = 0.0f;
	private float m_radiusView = 0.0f;
    private float m_radiusCircle = 0.0f;
	
	/**
	 * Angle in degrees as passed to updateIndicator; the fill check in onDraw expects 0 to 360.
	 */
	private float m_degree = 0.0f;
	
	private int  m_brushSx = 0;
	private int  m_brushSy = 0;

	private Bitmap m_bitmapBrush;
	
	public BrushIndicatorView(Context context) {
		super(context);
        m_degree = 0.0f;		
        m_bitmapBrush = BitmapFactory.decodeResource(this.getResources(), R.drawable.brush);
        m_brushRect = new Rect();
	}

	public BrushIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
        m_degree = 0.0f;		
        m_bitmapBrush = BitmapFactory.decodeResource(this.getResources(), R.drawable.brush);
        m_brushRect = new Rect();		
	}
	
	public void updateIndicator(float degree) {		
        Util.getInstance().printLog(DEBUG, TAG, "[updateIndicator] degree : " + degree);
		m_degree= degree;
        invalidate();
	}

	@SuppressLint("DrawAllocation")
    @Override
	protected void onDraw(Canvas canvas) {
        Util.getInstance().printLog(DEBUG, TAG, "[onDraw]");         
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        /// clearnup canvas
        canvas.drawColor(Color.TRANSPARENT); 

        /// outter circle		
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeWidth(1.0f); 
		paint.setColor(0xbbe09012);
		canvas.drawCircle(m_centerX, m_centerY, m_radiusCircle, paint); 

		// The fill is skipped within 45 degrees of 0, 180 or 360, bounds included, and drawn
		// otherwise. For example, 90 or 270 fills while 30 or 200 does not, and any value below 0
		// or above 360 also fills.
		if((m_degree >= 315.0f && m_degree <= 360.0f) 
		|| (m_degree >= 0.0f && m_degree <= 45.0f)
		|| (m_degree >= 135.0f && m_degree <= 225.0f) ){
		    /// nothing
		} else {
		    /// filled circle
			paint.setStyle(Paint.Style.FILL); 
			paint.setStrokeWidth(1.0f); 
			paint.setColor(0x66ea1010);
			// At 0.95 of the radius the fill leaves the outline ring uncovered.
			canvas.drawCircle(m_centerX, m_centerY, m_radiusCircle*0.95f, paint); 
		}

		/// Cross diagonal
        paint.setStyle(Paint.Style.STROKE); 
        paint.setStrokeWidth(1.0f); 
        paint.setColor(0xbb12e090);
		// cos(-45) equals cos(45) and sin(-45) is negative, so this line runs from the upper-left
		// to the lower-right point on the circle at 45 degrees; the next line mirrors it from
		// lower-left to upper-right.
		float startX = (float) (m_centerX - m_radiusCircle * Math.cos(Util.getInstance().degreeToRadian(-45.0f)));
        float startY = (float) (m_centerY + m_radiusCircle * Math.sin(Util.getInstance().degreeToRadian(-45.0f)));
        float stopX = (float) (m_centerX + m_radiusCircle * Math.cos(Util.getInstance().degreeToRadian(45.0f)));
        float stopY = (float) (m_centerY + m_radiusCircle * Math.sin(Util.getInstance().degreeToRadian(45.0f)));
        canvas.drawLine(startX, startY, stopX, stopY, paint);
		
        startX = (float) (m_centerX - m_radiusCircle *  Math.cos(Util.getInstance().degreeToRadian(-45.0f)));
        startY = (float) (m_centerY - m_radiusCircle *  Math.sin(Util.getInstance().degreeToRadian(-45.0f)));
        stopX = (float) (m_centerX + m_radiusCircle *  Math.cos(Util.getInstance().degreeToRadian(45.0f)));
        stopY = (float) (m_centerY - m_radiusCircle *  Math.sin(Util.getInstance().degreeToRadian(45.0f)));
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        
		
        double radians = Math.toRadians(m_degree);
        double sin = Math.abs(Math.sin(radians)); 
        double cos = Math.abs(Math.cos(radians)); 
        
        // Bounding box of a square of side 2*m_radiusView turned by m_degree. Both expressions are
        // equal, so the box stays square: with m_radiusView 100 it is 200 at 0 degrees and (int)
        // 282.8 = 282 at 45 degrees.
        int newWidth = (int) (((m_radiusView * 2.0f) * cos) + ((m_radiusView * 2.0f) * sin));
        int newHeight = (int) (((m_radiusView * 2.0f) * sin) + ((m_radiusView * 2.0f) * cos));

        // The fields now hold the top-left corner that centres the box.
        m_brushSx = (int) (m_centerX - (newWidth / 2));
        m_brushSy = (int) (m_centerY - (newHeight / 2));

		// The angle is truncated to whole degrees for the rotation, and the result is scaled into
		// m_brushRect.
		Bitmap bitmapRotate = Util.getInstance().rotate(m_bitmapBrush, (int) m_degree);
		m_brushRect.set(m_brushSx, m_brushSy, m_brushSx + newWidth, m_brushSy + newHeight);
		canvas.drawBitmap(bitmapRotate, null, m_brushRect, null);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Util.getInstance().printLog(DEBUG, TAG, "[onMeasure]");        
        // Both spec sizes are taken as the final size whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Util.getInstance().printLog(DEBUG, TAG, "[onMeasure] [before]  width : " + width + ", height : " + height);
        m_centerX = width / 2.0f;
        m_centerY = height / 2.0f;
		// The radius comes from the shorter side. For 400 by 600 the centre is (200, 300),
		// m_radiusView is 190 and m_radiusCircle is 133.76.
		if(width > height) {
	        m_radiusView = height*0.95f / 2.0f;
	        m_radiusCircle = m_radiusView * 0.704f;
		} else {
	        m_radiusView = width*0.95f / 2.0f;
	        m_radiusCircle = m_radiusView * 0.704f;
	 	}
        
        Util.getInstance().printLog(DEBUG, TAG, "[onMeasure] centerX : " + m_centerX + ", centerY : " + m_centerY + ", radius : " + m_radiusCircle);
        setMeasuredDimension(width, height);
    }
}
