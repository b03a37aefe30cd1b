/*
 * Robolectric tests that drive SensorService directly. Each run builds the service with one
 * boolean check extra and calls startCommand, then checks the ringer mode, the ongoing
 * notification, the in_nodisturb flag and the AlarmManager entries. Time-dependent tests move the
 * default time zone so that the local clock reads a chosen time, and the zone is restored after
 * every test. The static alarm lookup is shared with SensorReceiverTest.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import unnamed.ScheduleItem;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
	static final long HOUR = 60 * 60 * 1000L;
	/**
	 * The zone is captured when JUnit builds the instance, before any test moves it, so
	 * restoreZone always puts back the original.
	 */
	TimeZone zone = TimeZone.getDefault();
	Application app;
	SharedPreferences prefs;
	AudioManager audio;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		// Removes any stored rule list so each test starts without rules.
		prefs.edit().remove(unnamed.RuleList.PREF_KEY).commit();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Moves the default time zone so that the local time of day is now hour:minute. */
	static Calendar localTime(int hour, int minute) {
		// Epoch milliseconds count from UTC midnight, so the remainder is the UTC time of day.
		long utcOfDay = new Date().getTime() % (24 * HOUR);
		// Adding 12 hours, reducing into [0, 24h) and subtracting 12 again gives an offset in
		// [-12h, 12h). For example, wanting 12:00 at 15:00 UTC gives -3h+12h = 9h, then 9h-12h =
		// -3h, a UTC-3 zone.
		long offset = Math.floorMod(hour * HOUR + minute * 60000L - utcOfDay + 12 * HOUR, 24 * HOUR) - 12 * HOUR;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
		// Calendar.getInstance now uses the moved default zone.
		return Calendar.getInstance();
	}

	void run(String check) {
		Robolectric.buildService(SensorService.class, new Intent(app, SensorService.class).putExtra(check, true)).create().startCommand(0, 1);
	}

	ScheduledAlarm alarm(String action) {
		return alarm(app, action);
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the action, or null when none
	 * does.
	 */
	static ScheduledAlarm alarm(Context app, String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(710523);
	}

	static long at(Calendar day, int addDays, int hour, int minute, int second) {
		// Works on a clone, so the caller's calendar is untouched. For example, at(now, 1, 0, 0,
		// 30) is 30 seconds past the next midnight.
		Calendar cal = (Calendar) day.clone();
		cal.add(Calendar.DATE, addDays);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	static ScheduleItem rule(int dayOfWeek, String time, long duration, boolean vibrate) {
		ScheduleItem item = new ScheduleItem();
		item.dayOfWeek = dayOfWeek;
		item.time = time;
		item.duration = duration;
		item.vibrate = vibrate;
		return item;
	}

	@Test
	public void manualNodisturbSilencesAndUntickRestores() {
		prefs.edit().putBoolean("nodisturb", true).commit();
		run("checkNodisturb");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Manual silence keeps a volumeAction alarm repeating every 10 minutes.
		assertEquals(10 * 60 * 1000, alarm(SensorService.volumeAction).interval);
		assertTrue(prefs.getBoolean("in_nodisturb", false));

		prefs.edit().putBoolean("nodisturb", false).commit();
		run("checkNodisturb");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertNull(notification());
		assertNull(alarm(SensorService.volumeAction));
		// After unticking, the volume alarm and the notification are gone, but a silenceAction
		// alarm is still set.
		assertNotNull(alarm(SensorService.silenceAction));
		assertFalse(prefs.getBoolean("in_nodisturb", true));
	}

	@Test
	public void weeklyRangeSilencesOutsideAndSetsTheNextChange() {
		Calendar now = localTime(12, 0);
		// The same range goes to all seven days, so the test needs no knowledge of today's
		// weekday.
		String[] days = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
		String[] ranges = {"6:0,22:0", "13:0,22:0", "6:0,11:0"};
		// At noon, 6–22 allows ringing until 22:00, 13–22 stays silent until 13:00, and 6–11 has
		// ended, so the next check falls 30 seconds after midnight.
		long[] next = {at(now, 0, 22, 0, 0), at(now, 0, 13, 0, 0), at(now, 1, 0, 0, 30)};
		int[] ringer = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_SILENT};
		for (int i = 0; i < ranges.length; i++) {
			SharedPreferences.Editor edit = prefs.edit().putBoolean("schedule", true);
			for (String day : days) {
				edit.putString(day, ranges[i]);
			}
			edit.commit();
			run("checkTime");
			assertEquals(ranges[i], ringer[i], audio.getRingerMode());
			// Both sides are divided by 1000 so that they are compared to the second.
			assertEquals(ranges[i], next[i] / 1000, alarm(SensorService.silenceAction).triggerAtTime / 1000);
		}
	}

	@Test
	public void rulesSilenceInsideTheFirstMatchAcrossMidnight() {
		Calendar now = localTime(0, 30);
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DATE, -1);
		int today = now.get(Calendar.DAY_OF_WEEK);
		// With week_schedule false the service follows the rule list instead of the per-day
		// ranges.
		prefs.edit().putBoolean("schedule", true).putBoolean("week_schedule", false).commit();

		SensorService.ruleList.clear();
		// At 00:30, yesterday's 23:00 rule (two hours) and today's 0:00 rule (one hour) both cover
		// now and both end at 01:00, so only the vibrate flag shows that the first rule won.
		SensorService.ruleList.add(rule(yesterday.get(Calendar.DAY_OF_WEEK), "23:0", 2 * HOUR, true));
		SensorService.ruleList.add(rule(today, "0:0", HOUR, false));
		SensorService.ruleList.save(prefs);
		run("checkTime");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue(prefs.getBoolean("temp_vibrate_mode", false));
		assertEquals(at(now, 0, 1, 0, 0), alarm(SensorService.silenceAction).triggerAtTime);

		// A later rule today: normal until it starts, and the vibrate flag is cleared.
		SensorService.ruleList.clear();
		// A rule starting at 2:00 has not begun yet, so the ringer stays normal and the next
		// change is set for its start.
		SensorService.ruleList.add(rule(today, "2:0", HOUR, true));
		SensorService.ruleList.save(prefs);
		run("checkTime");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertFalse(prefs.getBoolean("temp_vibrate_mode", true));
		assertEquals(at(now, 0, 2, 0, 0), alarm(SensorService.silenceAction).triggerAtTime);
	}

	@Test
	public void manualNodisturbLeavesTheScheduleAlone() {
		localTime(12, 0);
		prefs.edit().putBoolean("nodisturb", true).putBoolean("schedule", true).commit();
		run("checkNodisturb");
		run("checkTime");
		// The checkTime run after manual silence keeps the ringer silent and sets no silenceAction
		// alarm.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertNull(alarm(SensorService.silenceAction));
	}
}
