/*
 * Preference with a dialog for one day's range, keyed by a weekday such as "mon". It stores the
 * range as "H:M,H:M" without padding, e.g. "6:0,22:0", which SensorService.parseTimeRange reads
 * through parseHour and parseMinute. The dialog holds two pickers, start above end, created in
 * onCreateDialogView and filled from the four fields in onBindDialogView. On OK a start later than
 * the end is refused with a message, so a stored range never crosses midnight. Otherwise the
 * fields are updated and the string is saved if the change listener accepts it.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class TimePreference extends DialogPreference {

	/**
	 * The last accepted or loaded range; getTitle and the pickers read these.
	 */
	public int startHour = 0;
	public int startMinute = 0;
	
	public int endHour = 0;
	public int endMinute = 0;

	/**
	 * Null until onCreateDialogView builds the dialog.
	 */
	public TimePicker startPicker = null;
	public TimePicker endPicker = null;
	
	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText(ctxt.getString(R.string.ok));
		setNegativeButtonText(ctxt.getString(R.string.cancel));
		// The key chooses the dialog's day name; any key other than mon to sat gets Sunday's.
		String s = getKey();
		if (s.equals("mon")) {
			setDialogTitle(getContext().getString(R.string.mon));
		}
		else if (s.equals("tue")) {
			setDialogTitle(getContext().getString(R.string.tue));
		}
		else if (s.equals("wed")) {
			setDialogTitle(getContext().getString(R.string.wed));
		}
		else if (s.equals("thu")) {
			setDialogTitle(getContext().getString(R.string.thu));
		}
		else if (s.equals("fri")) {
			setDialogTitle(getContext().getString(R.string.fri));
		}
		else if (s.equals("sat")) {
			setDialogTitle(getContext().getString(R.string.sat));
		}
		else {
			setDialogTitle(getContext().getString(R.string.sun));
		}
	}
	
	public static int parseHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}
	
	/**
	 * Pads to two digits by keeping the last two characters: 6 gives "06", 22 gives "22".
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
		// Appends the range to the base title, e.g. "06:00~22:00".
		return s + formatTime(startHour) + ":" + formatTime(startMinute) + "~" + formatTime(endHour) + ":" + formatTime(endMinute);
	}
	
	@Override
	public void onBindDialogView(View v) {
		super.onBindDialogView(v);
		startPicker.setCurrentHour(startHour);
		startPicker.setCurrentMinute(startMinute);
		
		endPicker.setCurrentHour(endHour);
		endPicker.setCurrentMinute(endMinute);
	}
	
	@Override
	public View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
	    startPicker = new TimePicker(getContext());
	    endPicker = new TimePicker(getContext());
	    
	    TextView label = new TextView(getContext());
	    label.setText(getContext().getString(R.string.start_time));
	    label.setTextColor(Color.WHITE);
	    label.setGravity(Gravity.CENTER_HORIZONTAL);
	    layout.addView(label);
	    layout.addView(startPicker);
	    
	    label = new TextView(getContext());
	    label.setText(getContext().getString(R.string.end_time));
	    label.setTextColor(Color.WHITE);
	    label.setGravity(Gravity.CENTER_HORIZONTAL);
	    layout.addView(label);
	    layout.addView(endPicker);
	    return layout;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int sh = startPicker.getCurrentHour();
			int sm = startPicker.getCurrentMinute();
			int eh = endPicker.getCurrentHour();
			int em = endPicker.getCurrentMinute();
			// Compares the hour first, then the minute: 22:30 to 06:00 is refused, while a start
			// equal to the end, such as 06:00 to 06:00, is accepted. SensorService never finds now
			// inside such a range, so that whole day is silent.
			if (sh > eh || (sh == eh && sm > em)) {
				Toast.makeText(getContext(), R.string.timerange_msg, Toast.LENGTH_LONG).show();
			}
			else {
				this.startHour = sh;
				this.startMinute = sm;
				this.endHour = eh;
				this.endMinute = em;
				
				// Uses the same unpadded form SensorService expects: 6:00 to 22:30 becomes
				// "6:0,22:30".
				String timerange = String.valueOf(this.startHour) + ":" + String.valueOf(this.startMinute) + "," + String.valueOf(this.endHour) + ":" + String.valueOf(this.endMinute);
			    if (callChangeListener(timerange)) {
				    persistString(timerange);
				}
			}
		}
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}
	
	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String timerange;
		// Uses the stored string, else the XML default, else the built-in default when no default
		// was given.
		if (restoreValue) {
			if (defaultValue == null) {
				timerange = getPersistedString("24:00,06:00");
			}
			else {
				timerange = getPersistedString(defaultValue.toString());
			}
		}
		else {
			timerange = defaultValue.toString();
		}
		// Splits on the comma, then each half on the colon: "6:0,22:30" sets 6, 0, 22 and 30.
		String[] times = timerange.split(",");
		this.startHour = parseHour(times[0]);
		this.startMinute = parseMinute(times[0]);
		this.endHour = parseHour(times[1]);
		this.endMinute = parseMinute(times[1]);
	}
}
