/*
 * Stand-in for the DateSlider library's TimeSlider (no registry serves it): a DateSlider that picks
 * the hour and minute with a platform TimePicker; seconds and milliseconds are zeroed.
 */
package com.valvovan.mom_brush.rolling.advanced.widget.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeSlider extends DateSlider {

	public TimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
	}

	@Override
	protected View createPicker(Calendar time) {
		// A platform TimePicker replaces the library's scrolling hour and minute sliders.
		TimePicker picker = new TimePicker(getContext());
		picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(time.get(Calendar.MINUTE));
		return picker;
	}

	@Override
	protected void readPicker(View picker, Calendar time) {
		TimePicker timePicker = (TimePicker) picker;
		time.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		time.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
	}
}
