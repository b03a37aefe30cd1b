/*
 * Lists the weekly no-disturb rules in a preference screen, adds new rules and deletes existing
 * ones. All rules live in the shared `SensorService.ruleList`. The screen shows the fixed rows
 * from `R.xml.schedule` first and then one `MultilinePreference` per rule, in list order, so list
 * index and row position stay offset by six. Each add or delete saves the list to the default
 * shared preferences and then restarts `SensorService` with a `checkTime` extra so it re-evaluates
 * the schedule.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Calendar;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.ScheduleItem;
import androidx.core.content.ContextCompat;

public class IMSchedule extends PreferenceActivity {
	public AdManager adBanner;
	public FrameLayout adLayout;
	
	/**
	 * Attached to the `time_add` and `time_duration` rows so that a new value redraws the list
	 * immediately; returning true lets the preference store the value.
	 */
	public Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
			return true;
		}
	};
	
	/**
	 * Builds a row title such as "Mon - 22:45", then "Duration - 01:30 (>| 00:15)", then the
	 * vibrate line when vibrate is set; `rule.duration` is in milliseconds.
	 */
	private String describeSchedule(ScheduleItem rule) {
		String day;
		switch(rule.dayOfWeek) {
			// Any day value outside the seven `Calendar` constants falls through to Monday.
			default:
			case Calendar.MONDAY:
				day = getString(R.string.mon);
				break;
			case Calendar.TUESDAY:
				day = getString(R.string.tue);
				break;
			case Calendar.WEDNESDAY:
				day = getString(R.string.wed);
				break;
			case Calendar.THURSDAY:
				day = getString(R.string.thu);
				break;
			case Calendar.FRIDAY:
				day = getString(R.string.fri);
				break;
			case Calendar.SATURDAY:
				day = getString(R.string.sat);
				break;
			case Calendar.SUNDAY:
				day = getString(R.string.sun);
				break;
		}
		int hour = TimePreference.parseHour(rule.time);
		int minute = TimePreference.parseMinute(rule.time);
		
		String time = TimePreference.formatTime(hour) + ":" + TimePreference.formatTime(minute);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(day).append(" - ").append(time).append("\n")
		.append(this.getString(R.string.duration)).append(" - ");
		
		// For example, a duration of 5,400,000 ms gives dHour 1 and dMin 30.
		int dHour = (int)(rule.duration / (/*sec*/1000 * /*min*/60 * /*hour*/60));
		int dMin = (int)((rule.duration % (1000*60*60)) / (1000*60));
		
		// This changes the passed rule as a side effect of building its description, using the
		// current time.
		rule.refresh(Calendar.getInstance(), rule.time);
		
		// The end time wraps past minute 59 and hour 23; for example, 22:45 plus 01:30 gives
		// minutes 45+30=75, so the hour is (22+1+75/60)%24 = 0 and the minute is 75%60 = 15, which
		// prints as 00:15.
		stringBuffer.append(TimePreference.formatTime(dHour)).append(":").append(TimePreference.formatTime(dMin))
		.append(" (>| ").append(TimePreference.formatTime(((hour + dHour) + (minute + dMin)/60) % 24))
		.append(":").append(TimePreference.formatTime((minute + dMin)%60)).append(")");
		
		if(rule.vibrate)
			stringBuffer.append("\n").append(this.getString(R.string.vibrate_on));
		
		return stringBuffer.toString();
	}
	
	@Override @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		

		addPreferencesFromResource(R.xml.schedule);

		getListView().setCacheColorHint(0); //Fix black background while scrolling. 
		// Lifts the preference list out of its default parent and inserts it first in the
		// `R.layout.schedule` layout. Weight 1 lets it take the space left over beside that
		// layout's other views, such as the `R.id.ad` banner.
		final ListView listView = getListView();
        ((ViewGroup)listView.getParent()).removeView(listView);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.schedule, null);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT); 
        params.weight = 1.0f; 
        layout.addView(listView, 0, params); 
        
        setContentView(layout); 
        
        // Rule rows are appended after the XML rows, so row 6 is rule 0.
        try {
        	for(int i=0; i<SensorService.ruleList.size(); i++) {
        		ScheduleItem rule = SensorService.ruleList.get(i);
        		Preference rulePreference = new MultilinePreference(this);
        		rulePreference.setTitle(describeSchedule(rule));
        		getPreferenceScreen().addPreference(rulePreference);
        	}
        } catch (Exception e) {
        	// If building any row throws, the in-memory rule list is emptied but not saved.
        	SensorService.ruleList.clear();
        }
        // A long-press goes to `onCreateContextMenu`, which shows a delete confirmation instead of
        // adding menu items.
        registerForContextMenu(getListView());
        
        this.findPreference("time_add").setOnPreferenceChangeListener(preferenceChangeListener);
        this.findPreference("time_duration").setOnPreferenceChangeListener(preferenceChangeListener);
        adBanner = new AdManager().loadAdView(this, R.id.ad, "YOUR_SCHEDULE_AD_UNIT_ID");
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		final PreferenceScreen preferenceScreen = getPreferenceScreen();

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        
        // Rows 0 to 5 are the fixed XML preferences and cannot be deleted. Row position p maps to
        // rule p-6; for example, row 8 is `ruleList` index 2.
        if (info.position >= 6) {
            final Preference preference = preferenceScreen.getPreference(info.position);
            
            AppUtils.showConfirmDialog(this, getString(R.string.app_name), getString(R.string.confirm_delete_msg), new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IMSchedule.this);

    				// The list entry and the row are removed together so that row positions keep
    				// matching list indexes.
    				SensorService.ruleList.remove(info.position-6);
    				SensorService.ruleList.save(prefs);  
    				
                    preferenceScreen.removePreference(preference);
                	
					// The list is saved before the service is started, so the stored rules already
					// reflect the deletion.
					Intent updateIntent = new Intent(IMSchedule.this, SensorService.class);
					updateIntent.putExtra("checkTime", true);
					ContextCompat.startForegroundService(IMSchedule.this, updateIntent);
				}
            });
        }
	}	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Builds a rule from the values the add form stored under `weekday_add`, `time_add`,
		// `vibrate_add` and `time_duration`.
		if("add_schedule".equals(preference.getKey())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				
			String day = prefs.getString("weekday_add", "mon");
			String time = prefs.getString("time_add", "21:00");
			boolean vibrate = prefs.getBoolean("vibrate_add", false);
			String duration = prefs.getString("time_duration", "00:00");
			
			ScheduleItem rule = new ScheduleItem();
			rule.time = time;
			rule.vibrate = vibrate;
			// Converts "HH:MM" to milliseconds; for example, "01:30" gives 3,600,000 + 1,800,000 =
			// 5,400,000.
			rule.duration = DurationPreference.parseHour(duration) * 1000 * 60 * 60L + DurationPreference.parseMinute(duration) * 1000 * 60L;

			// A weekday string that matches none of these leaves `dayOfWeek` at whatever
			// `ScheduleItem` sets by default.
			if(day.equals("mon")) rule.dayOfWeek = Calendar.MONDAY;
			else if(day.equals("tue")) rule.dayOfWeek = Calendar.TUESDAY;
			else if(day.equals("wed")) rule.dayOfWeek = Calendar.WEDNESDAY;
			else if(day.equals("thu")) rule.dayOfWeek = Calendar.THURSDAY;
			else if(day.equals("fri")) rule.dayOfWeek = Calendar.FRIDAY;
			else if(day.equals("sat")) rule.dayOfWeek = Calendar.SATURDAY;
			else if(day.equals("sun")) rule.dayOfWeek = Calendar.SUNDAY;
			
			// The checks run in order: a zero duration is rejected first, then a rule equal to one
			// already present, and a false return from `add` is reported as the list being full.
			if(rule.duration <= 0) {
				AppUtils.makeShortToast(this, getString(R.string.no_0_duration));
			} else if(SensorService.ruleList.contains(rule)) {
				AppUtils.makeShortToast(this, getString(R.string.already_added));
			} else if(SensorService.ruleList.add(rule)) {
				Preference rulePreference = new MultilinePreference(this);
				rulePreference.setTitle(describeSchedule(rule));
				preferenceScreen.addPreference(rulePreference);
				
				SensorService.ruleList.save(prefs);
				Intent updateIntent = new Intent(this, SensorService.class);
				updateIntent.putExtra("checkTime", true);
				ContextCompat.startForegroundService(this, updateIntent);
			} else {
				AppUtils.makeShortToast(this, getString(R.string.add_schedule_max));
			}
		}		
		
		// Every click, including `add_schedule`, still goes to the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
