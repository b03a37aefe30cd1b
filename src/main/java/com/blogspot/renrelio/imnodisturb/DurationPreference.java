/*
 * Edits an hours-and-minutes duration persisted as text such as "1:30", using a 24-hour TimePicker
 * built in code under a message line. The hour and minute fields hold the parsed value.
 * onSetInitialValue fills them from the stored or default string, and onBindDialogView copies them
 * into the picker. onDialogClosed reads the picker back and persists the new string if the change
 * listener accepts it, and getTitle shows the value after the base title.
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

/**
 * A DialogPreference that stores a duration as "hours:minutes".
 */
public class DurationPreference extends DialogPreference {
    /**
     * Stay -1 until onSetInitialValue parses a stored or default value.
     */
    public int hour = -1;
    public int minute = -1;

    public TimePicker timePicker = null;

    public DurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setPositiveButtonText(context.getString(R.string.ok));
        setNegativeButtonText(context.getString(R.string.cancel));
    }

    public static int parseHour(String value) {
        String[] pieces = value.split(":");
        // Takes the text before the first colon, so "1:30" gives 1.
        return Integer.parseInt(pieces[0]);
    }

    public static int parseMinute(String value) {
        String[] pieces = value.split(":");
        // Input without a colon throws here, since pieces then has only one element.
        return Integer.parseInt(pieces[1]);
    }

    public static String formatTwoDigits (int twoDigit){
    	// Left-pads with zeros and keeps the last two characters: 5 becomes "005" then "05", and
    	// 21 becomes "0021" then "21".
    	String padded = "00" + twoDigit;
    	return padded.substring(padded.length() - 2);
    }
    
    @Override 
    public CharSequence getTitle() {
        String title = super.getTitle().toString();
        // A zero duration shows the plain duration label instead of "00:00" after the title.
        if(hour == 0 && minute == 0){
        	return getContext().getString(R.string.duration);
        }else{
        	return title + formatTwoDigits(hour) + ":" + formatTwoDigits(minute);
        }
    }

    @Override 
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override 
    public View onCreateDialogView() { 
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
 
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        
        TextView textMsg = new TextView(getContext());
        textMsg.setText(getContext().getString(R.string.duration_msg));
        textMsg.setTextColor(Color.WHITE);
        textMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        
        layout.addView(textMsg);
        layout.addView(timePicker);
        
        return layout;
    } 
 
    @Override 
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
 
            // Stored without padding, so 1 hour 5 minutes is saved as "1:5"; the parse methods
            // read either form.
            String time = String.valueOf(hour) + ":" + String.valueOf(minute);
 
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }
 
    @Override 
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
 
    @Override 
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time = null;
 
        if (restoreValue) {
            if (defaultValue == null) {
                // With no XML default, a missing stored value falls back to "21:00".
                time = getPersistedString("21:00");
            } else {
                time = getPersistedString(defaultValue.toString());
            }
        } else {
            time = defaultValue.toString();
        }
 
        hour = parseHour(time);
        minute = parseMinute(time);
    }
}
