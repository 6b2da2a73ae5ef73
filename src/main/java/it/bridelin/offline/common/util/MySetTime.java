/*
 * Turns an EditText into a time field. A click or gaining focus opens a 24-hour TimePickerDialog
 * preset from the internal Calendar. The chosen time comes back through onTimeSet into setTime,
 * which updates the Calendar, writes the text and stores hour and minute for the getters.
 */
package it.bridelin.offline.common.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

public class MySetTime implements View.OnFocusChangeListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener {
	
	private EditText editText;
	private Calendar myCalendar;
	private Context ctx;
	/**
	 * These start at 0 while the Calendar starts at the current time, so the getters report 0
	 * until setTime runs.
	 */
	private int hour = 0;
	private int minute = 0;

	public MySetTime(EditText editText, Context ctx) {
		this.editText = editText;
		editText.setOnFocusChangeListener(this);
		this.editText.setOnClickListener(this);
		// A non-focusable field cannot be typed into, so the picker is the way the value is
		// entered.
		this.editText.setFocusable(false);
		myCalendar = Calendar.getInstance();
		this.ctx = ctx;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	@Override
	public void onClick(View v) {
		int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
		int min = myCalendar.get(Calendar.MINUTE);
		new TimePickerDialog(ctx, this, hour, min, true) .show();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
			int min = myCalendar.get(Calendar.MINUTE);
			new TimePickerDialog(ctx, this, hour, min, true) .show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setTime(hourOfDay, minute);
	}

	/**
	 * Changes only the stored field; neither the Calendar nor the displayed text is updated.
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public void setTime(int hour, int minute) {
		myCalendar.set(Calendar.HOUR_OF_DAY, hour);
		myCalendar.set(Calendar.MINUTE, minute);
		// Only the minute is zero-padded, so hour 9 and minute 5 display as "9:05".
		editText.setText(hour + ":" + (minute < 10 ? "0" : "") + minute);
		this.hour = hour;
		this.minute = minute;
	}

}
