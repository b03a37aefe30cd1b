/*
 * Edits a date and time stored as epoch milliseconds under the preference's key. When the dialog
 * view is bound, the stored value, or the current time if none, fills a calendar that sets the
 * date and time pickers. Pressing the positive button reads the pickers back into that calendar
 * and saves its millis. onClick relies on onBindDialogView having created the calendar and pickers
 * first.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimePreference extends DialogPreference {
	public Calendar calendar;
	public DatePicker datePicker = null;
	public TimePicker timePicker = null;
	public Context context = null;

	public DateTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private void updateViewsFromCalendar() {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		datePicker.updateDate(year, month, day);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	@Override
	public void onBindDialogView(View view) {
		datePicker = view.findViewById(R.id.DatePicker);
		timePicker = view.findViewById(R.id.TimePicker);

		calendar = new GregorianCalendar(TimeZone.getDefault());
		SharedPreferences pref = getSharedPreferences();
		calendar.setTimeInMillis(pref.getLong(getKey(), new Date().getTime()));
		updateViewsFromCalendar();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Seconds and milliseconds are zeroed, so picking 9:30 on a given day always stores
			// the same millis; months stay 0-based in both the picker and Calendar.
			calendar.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute(), 0);
			calendar.set(Calendar.MILLISECOND, 0);

			SharedPreferences.Editor editor = getEditor();
			editor.putLong(getKey(), calendar.getTimeInMillis());
			editor.commit();
		}
	}
}
