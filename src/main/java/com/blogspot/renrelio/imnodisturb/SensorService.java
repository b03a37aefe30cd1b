/*
 * Runs as a foreground service that decides when the phone is in no-disturb and applies it.
 * onStartCommand reads flag extras set by SensorReceiver: "checkTime" evaluates the weekly ranges
 * or the rule list, "checkNodisturb" applies the manual "nodisturb" switch, and "checkVolume"
 * silences the ringer again. Entering no-disturb posts an ongoing notification, silences the
 * ringer, writes "in_nodisturb" (read by SensorReceiver for calls and SMS) and starts a ten-minute
 * volume alarm. Each schedule check sets one SILENCE alarm at its next boundary, which comes back
 * through SensorReceiver as another time check. The manager and prefs fields are set only in
 * onCreate, which must run before any check.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

import unnamed.RuleList;
import unnamed.ScheduleItem;

public class SensorService extends Service {

	/**
	 * Today's start and end of a daily range, built by parseTimeRange.
	 */
	public class TimeRange {
		public Date start;
		public Date end;
	}
	
	public AudioManager audioManager;	
	public NotificationManager notificationManager;	
	public AlarmManager alarmManager;	

	/**
	 * Alarm action that makes SensorReceiver restart this service with a time check; the volume
	 * action asks it to silence the ringer again.
	 */
	final public static String silenceAction = "com.blogspot.renrelio.imnodisturb.SILENCE";
	final public static String volumeAction = "com.blogspot.renrelio.imnodisturb.VOLUME";

	/**
	 * Turns "H:M,H:M" such as "6:0,22:0" (the form TimePreference stores) into two Dates on
	 * today's date, 06:00:00 and 22:00:00 here, with seconds set to zero. Both ends fall on today,
	 * so an end earlier than the start is not moved to tomorrow.
	 */
	private TimeRange parseTimeRange(String config) {
		TimeRange range = new TimeRange();
		String[] times = config.split(",");
		Calendar start = Calendar.getInstance(); 
		start.set(Calendar.HOUR_OF_DAY, TimePreference.parseHour(times[0]));
		start.set(Calendar.MINUTE, TimePreference.parseMinute(times[0]));
		start.set(Calendar.SECOND, 0);
		range.start = start.getTime();

		Calendar end = Calendar.getInstance(); 
		end.set(Calendar.HOUR_OF_DAY, TimePreference.parseHour(times[1]));
		end.set(Calendar.MINUTE, TimePreference.parseMinute(times[1]));
		end.set(Calendar.SECOND, 0);
		range.end = end.getTime();
		
		return range;
	}
	
	/**
	 * Default shared preferences, also read by SensorReceiver; set in onCreate.
	 */
	public SharedPreferences prefs;
	
	/**
	 * The manual "nodisturb" switch comes first: when it is on, no-disturb is entered. When it is
	 * off, no-disturb is left and a SILENCE alarm fires at once, so the schedule can turn it back
	 * on if a silent period is running.
	 */
	private void refreshNoDisturb() {
		if (prefs.getBoolean("nodisturb", false)) {
			setNoDisturbActive(true);
		}
		else {
			setNoDisturbActive(false);
			Intent silenceIntent = new Intent(this, SensorReceiver.class);
			silenceIntent.setAction(silenceAction);
			PendingIntent silencePendingIntent = PendingIntent.getBroadcast(this, 0, silenceIntent, 0);
			// A time in the past makes the alarm fire right away
			alarmManager.set(AlarmManager.RTC_WAKEUP, 1000, silencePendingIntent);
		}
	}
	
	/**
	 * Changes the ringer only with Do Not Disturb access; otherwise the mode stays as it is.
	 */
	private void setRingerMode(int ringerMode) {
		if (IMApp.isDndAccessGranted(this))
			audioManager.setRingerMode(ringerMode);
	}
	
	/**
	 * Entering re-posts the notification and reschedules the volume alarm on every call. Leaving
	 * acts only while "in_nodisturb" is true, so repeated calls to leave do nothing.
	 */
	private void setNoDisturbActive(boolean active) {
		if (active) {
			Notification.Builder mBuilder = new Notification.Builder(getBaseContext());
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOngoing(true);
			Intent resultIntent = new Intent(getBaseContext(), IMMain.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 
					0,
					resultIntent,
					0);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setContentTitle(getBaseContext().getString(R.string.app_name));
			mBuilder.setContentText(getBaseContext().getString(R.string.nodisturb_state));
			Notification notification = mBuilder.build();
			// Cancel uses the same id when leaving, and posting again with it replaces the
			// notification instead of adding a second one.
			notificationManager.notify(710523, notification);

			setRingerMode(AudioManager.RINGER_MODE_SILENT);
						
			Editor editor = prefs.edit();
			editor.putBoolean("in_nodisturb", true);
			editor.apply();
			
			resultIntent = new Intent(this, SensorReceiver.class);
			resultIntent.setAction(volumeAction);
			resultPendingIntent = PendingIntent.getBroadcast(this, 0, resultIntent, 0);
			// The first volume check comes 10 s from now, then about every 10 minutes (600,000
			// ms); the matching PendingIntent in the else branch cancels it.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime() + 10000, 10 * 60 * 1000, resultPendingIntent);
		}
        else {
        	if (prefs.getBoolean("in_nodisturb", false)) {
        		Editor editor = prefs.edit();
        		editor.putBoolean("in_nodisturb", false);
        		editor.apply();
        		
    			notificationManager.cancel(710523);
    			
    			setRingerMode(AudioManager.RINGER_MODE_NORMAL);

    			Intent resultIntent2 = new Intent(this, SensorReceiver.class);
    			resultIntent2.setAction(volumeAction);
    			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, resultIntent2, 0);
    			alarmManager.cancel(pendingIntent);
        	}
        }
	}

	/**
	 * Static, so the rules loaded in onCreate are shared by every use of the class in the process.
	 */
	public static RuleList ruleList = new RuleList();
	
	/**
	 * Runs only while the manual switch is off. modeChanged ends up true when now lies in a silent
	 * period, and endDate is when that period ends; nextDate is the next start of a silent period,
	 * or the range end. One SILENCE alarm is then set at endDate, else nextDate, else tomorrow
	 * 00:00:30, and no-disturb is entered or left to match modeChanged. With "schedule" off, no
	 * alarm is set and no-disturb is left.
	 */
	private void checkSchedule() {
		if (!prefs.getBoolean("nodisturb", false)) {
			boolean modeChanged = false;
			Date nextDate = null;
			if (prefs.getBoolean("schedule", false)) {
				Calendar cal = Calendar.getInstance();
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				
				Calendar prevDayCal = Calendar.getInstance();
				prevDayCal.add(Calendar.DATE, -1);
				int prevDayOfWeek = prevDayCal.get(Calendar.DAY_OF_WEEK);
				
				Editor editor = prefs.edit();
				// Cleared on every check and set again only when a matching rule asks for
				// vibration; SensorReceiver reads it to choose vibrate over ring for a call that
				// rings through. commit writes it synchronously.
				editor.putBoolean("temp_vibrate_mode", false);
				editor.commit();

				Date current = new Date();
				Date endDate = new Date();
				if (prefs.getBoolean("week_schedule", true)) {
					TimeRange range;
					// Monday to Saturday have their own case, and default is Sunday.
					switch (dayOfWeek) {
						case Calendar.MONDAY:
							range = parseTimeRange(prefs.getString("mon", "06:00,22:00"));
							break;
						case Calendar.TUESDAY:
							range = parseTimeRange(prefs.getString("tue", "06:00,22:00"));
							break;
						case Calendar.WEDNESDAY:
							range = parseTimeRange(prefs.getString("wed", "06:00,22:00"));
							break;
						case Calendar.THURSDAY:
							range = parseTimeRange(prefs.getString("thu", "06:00,22:00"));
							break;
						case Calendar.FRIDAY:
							range = parseTimeRange(prefs.getString("fri", "06:00,22:00"));
							break;
						case Calendar.SATURDAY:
							range = parseTimeRange(prefs.getString("sat", "06:00,22:00"));
							break;
						default:
							range = parseTimeRange(prefs.getString("sun", "06:00,22:00"));
							break;
					}
		
					// Inside the day's range the phone stays normal until the range ends;
					// outside it, no-disturb lasts until the range starts or until tomorrow
					if ((current.after(range.start) || current.equals(range.start)) && current.before(range.end)) {
						nextDate = range.end;
					}
					else if (current.before(range.start)) {
						modeChanged = true;
						endDate = range.start;
					}
					else if (current.after(range.end) || current.equals(range.end)) {
						// The next check runs at 00:00:30 of the following day, where the new
						// weekday selects the range.
						cal.add(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 30);
						modeChanged = true;
						endDate = cal.getTime();
					}
				}
				else {
					// Checks only rules for today's or yesterday's weekday, each timed by
					// rule.refresh from the calendar of the day it belongs to. The first rule
					// containing now ends the loop; otherwise the earliest start after now becomes
					// nextDate.
					for (int i=0; i<ruleList.size() && !modeChanged; ++i) {
						ScheduleItem rule = ruleList.get(i);
						if (prevDayOfWeek == rule.dayOfWeek) {
							Date ruleStart = rule.refresh(prevDayCal, rule.time);
							// duration is added to the start in milliseconds. The test is strict,
							// so a check landing exactly on a rule's start or end does not count
							// as inside.
							Date ruleEnd = new Date(ruleStart.getTime() + rule.duration);
							if (current.after(ruleStart) && current.before(ruleEnd)) {
								modeChanged = true;
								endDate = ruleEnd;

								editor.putBoolean("temp_vibrate_mode", rule.vibrate);
								editor.commit();
								break;
							}
							if (ruleStart.after(current)) {
								if (nextDate == null || ruleStart.before(nextDate)) {
									nextDate = ruleStart;
								}
							}
						}
						else if (dayOfWeek == rule.dayOfWeek) {
							Date ruleStart = rule.refresh(cal, rule.time);
							Date ruleEnd = new Date(ruleStart.getTime() + rule.duration);
							if (current.after(ruleStart) && current.before(ruleEnd)) {
								modeChanged = true;
								endDate = ruleEnd;
								editor.putBoolean("temp_vibrate_mode", rule.vibrate);
								editor.commit();
								break;
							}
							if (ruleStart.after(current)) {
								if (nextDate == null || ruleStart.before(nextDate)) {
									nextDate = ruleStart;
								}
							}
						}
					}
				}
				// A rule's or range's end comes first, then the next start; with neither, the
				// schedule is checked again just after midnight.
				long alarmTime = 0;
				if (modeChanged) {
					alarmTime = endDate.getTime();
				}
				else if (nextDate != null) {
					alarmTime = nextDate.getTime();
				}
				else {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 30);
					alarmTime = cal.getTimeInMillis();
				}
				if (alarmTime != 0) {
					Intent resultIntent = new Intent(this, SensorReceiver.class);
					resultIntent.setAction(silenceAction);
					PendingIntent resultPendingIntent = PendingIntent.getBroadcast(this, 0, resultIntent, 0);
					alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, resultPendingIntent);
				}
			}		
			
			if (modeChanged) {
				setNoDisturbActive(true);
			}
			else {
				setNoDisturbActive(false);
			}
		}
	}
	
    /**
     * Run by the volume alarm, which exists only while no-disturb is on: it puts the ringer back
     * to silent if it is in any other mode.
     */
    private void muteRingerIfNotSilent() {
    	if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
    		setRingerMode(AudioManager.RINGER_MODE_SILENT);
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; it is only started.
        return null;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
 		// A service started with startForegroundService must call startForeground soon after, so
 		// on Android 8.0 and later a channel and a blank notification are created first. Earlier
 		// versions run it as a plain started service.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "nodisturb";
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NoDisturb service", NotificationManager.IMPORTANCE_DEFAULT);

			NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			service.createNotificationChannel(channel);

			Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setContentTitle("")
			.setContentText("");

			Notification notification = builder.build();

			startForeground(1, notification);
		}
		notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);	
		audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Loaded on each creation, so rules saved to prefs take effect when the service is next
    	// created.
    	ruleList.load(prefs);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent is skipped. Flags run in the order time, manual switch, volume, so after
    	// boot the manual switch step runs after the schedule and can change what the schedule
    	// set.
    	if (intent != null) {
			if (intent.getBooleanExtra("checkTime", false)) {
				intent.putExtra("checkTime", false);
				checkSchedule();
			}
			if (intent.getBooleanExtra("checkNodisturb", false)) {
				intent.putExtra("checkNodisturb", false);
				refreshNoDisturb();
			}
			if (intent.getBooleanExtra("checkVolume", false)) {
				intent.putExtra("checkVolume", false);
				muteRingerIfNotSilent();
			}
    	}
        // The system does not recreate the service if it is killed; the alarms, through the
        // receiver, start it again.
        return START_NOT_STICKY;
	}

}
