/*
 * Stand-in for the DateSlider widget library (no registry serves it): a plain dialog holding a
 * platform picker that a subclass builds, with OK (android.R.id.button1) handing the chosen
 * Calendar to the listener and Cancel (android.R.id.button2) dismissing. The picker has the id
 * android.R.id.custom.
 */
package com.valvovan.mom_brush.rolling.advanced.widget.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener m_listener;
	private final Calendar m_time;
	private View m_picker;

	protected DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		m_listener = listener;
		m_time = (Calendar) initialTime.clone();
	}

	/** Builds the picker showing the given time. */
	protected abstract View createPicker(Calendar time);

	/** Copies the picker's fields into the given time. */
	protected abstract void readPicker(View picker, Calendar time);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built in code from one picker and two buttons, whereas the library
		// inflates its own layout of scrolling sliders.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		m_picker = createPicker(m_time);
		m_picker.setId(android.R.id.custom);
		layout.addView(m_picker);

		LinearLayout buttons = new LinearLayout(getContext());
		buttons.addView(makeButton(android.R.id.button1, android.R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readPicker(m_picker, m_time);
				if (m_listener != null) {
					m_listener.onDateSet(DateSlider.this, (Calendar) m_time.clone());
				}
				dismiss();
			}
		}));
		buttons.addView(makeButton(android.R.id.button2, android.R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		}));
		layout.addView(buttons);

		setContentView(layout);
	}

	private Button makeButton(int id, int textId, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(textId);
		button.setOnClickListener(listener);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}
}
