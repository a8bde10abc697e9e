/*
 * Stand-in for the DateSlider library's AlternativeDateSlider (no registry serves it): a DateSlider
 * that picks the year, month and day with a platform DatePicker.
 */
package com.valvovan.mom_brush.rolling.advanced.widget.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {

	public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
	}

	@Override
	protected View createPicker(Calendar time) {
		// A platform DatePicker replaces the library's scrolling date sliders.
		DatePicker picker = new DatePicker(getContext());
		picker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), null);
		return picker;
	}

	@Override
	protected void readPicker(View picker, Calendar time) {
		DatePicker datePicker = (DatePicker) picker;
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
	}
}
