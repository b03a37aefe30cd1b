/*
 * Preference with a dialog for one time of day, stored as "H:M" without padding, such as "7:5".
 * onCreateDialogView builds the picker, onBindDialogView fills it from hour and minute, and
 * onDialogClosed reads it back. The title shows the time as HH:MM, or the add text while the time
 * is 00:00.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class SingleTimePreference extends DialogPreference {

	public int hour = 0;
	
	public int minute = 0;

	public TimePicker picker=null;
	
	public SingleTimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText(ctxt.getString(R.string.ok));
		setNegativeButtonText(ctxt.getString(R.string.cancel));
	}
	
	public static int parseHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}
	
	/**
	 * Pads to two digits by keeping the last two characters: 7 gives "007" and then "07", while 12
	 * gives "12".
	 */
	public static String formatTime(int time) {
		String result = "00" + String.valueOf(time);
		return result.substring(result.length() - 2);
	}

	public static int parseMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}
	
	@Override
	public CharSequence getTitle() {
		String s = super.getTitle().toString();
		// 00:00 counts as no time chosen yet, so the add prompt is shown instead.
		if (hour == 0 && minute == 0) {
			return getContext().getString(R.string.time_add);
		}
		else {
			return s + formatTime(hour) + ":" + formatTime(minute);
		}
	}
	
	@Override
	public void onBindDialogView(View v) {
		super.onBindDialogView(v);
		
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}
	
	@Override
	public View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
	    picker = new TimePicker(getContext());
	    layout.addView(picker);
	    return layout;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			this.hour = picker.getCurrentHour();
			this.minute = picker.getCurrentMinute();
			String time = String.valueOf(this.hour) + ":" + String.valueOf(this.minute);
		    if (callChangeListener(time)) {
			    persistString(time);
			}
		}
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}
	
	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time;
		// Uses the stored string, falling back to the XML default, or to "21:00" when no default
		// was given.
		if (restoreValue) {
			if (defaultValue == null) {
				time = getPersistedString("21:00");
			}
			else {
				time = getPersistedString(defaultValue.toString());
			}
		}
		else {
			time = defaultValue.toString();
		}
		this.hour = parseHour(time);
		this.minute = parseMinute(time);
	}
}
