/*
 * Robolectric tests for IMSchedule, which adds rules from the add_* preferences, lists each rule
 * as a row after six fixed entries, saves rules through RuleList and deletes one on long press.
 * In-memory rules live in the static SensorService.ruleList, so reset clears that list, the stored
 * preferences reference and the alert dialog before each test.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.RuleList;
import unnamed.ScheduleItem;

@RunWith(RobolectricTestRunner.class)
public class IMScheduleTest {
	@Before
	public void reset() {
		IMApp.prefs = null;
		SensorService.ruleList.clear();
		AppUtils.alertDialog = null;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static IMSchedule open() {
		IMSchedule schedule = Robolectric.buildActivity(IMSchedule.class).setup().get();
		ShadowLooper.idleMainLooper();
		return schedule;
	}

	/**
	 * Fills the add_* preferences as the form would and then clicks add_schedule. The day is a
	 * three-letter key, and the time and duration are H:M text.
	 */
	static void add(IMSchedule schedule, String day, String time, String duration, boolean vibrate) {
		prefs().edit().putString("weekday_add", day).putString("time_add", time)
				.putString("time_duration", duration).putBoolean("vibrate_add", vibrate).commit();
		schedule.onPreferenceTreeClick(schedule.getPreferenceScreen(), schedule.findPreference("add_schedule"));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Builds a rule directly, without the form; duration is in milliseconds.
	 */
	static ScheduleItem rule(int day, String time, long duration) {
		ScheduleItem item = new ScheduleItem();
		item.dayOfWeek = day;
		item.time = time;
		item.duration = duration;
		return item;
	}

	static String title(IMSchedule schedule, int position) {
		return schedule.getPreferenceScreen().getPreference(position).getTitle().toString();
	}

	/**
	 * Reads the stored rules back through a fresh RuleList, so checks cover what was saved rather
	 * than what is in memory.
	 */
	static RuleList saved() {
		RuleList saved = new RuleList();
		saved.load(prefs());
		return saved;
	}

	@Test
	public void addingARuleShowsItsRowSavesItAndChecksTime() {
		IMSchedule schedule = open();
		shadowOf(schedule.getApplication()).clearStartedServices();
		// "7:5" and "1:30" are stored as typed. The row shows 07:05, and its end, 08:35, is 07:05
		// plus 1:30.
		add(schedule, "sat", "7:5", "1:30", true);
		Preference row = schedule.getPreferenceScreen().getPreference(6);
		assertTrue(row instanceof MultilinePreference);
		assertEquals("Saturday - 07:05\nDuration - 01:30 (>| 08:35)\nVibrate", row.getTitle().toString());
		RuleList saved = saved();
		assertEquals(1, saved.size());
		ScheduleItem rule = saved.get(0);
		assertEquals(Calendar.SATURDAY, rule.dayOfWeek);
		assertEquals("7:5", rule.time);
		// 1:30 is 90 minutes, and 90 × 60,000 is 5,400,000 ms.
		assertEquals(5400000L, rule.duration);
		assertTrue(rule.vibrate);
		Intent service = shadowOf(schedule.getApplication()).getNextStartedService();
		assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
		// Adding a rule asks the service to recheck the time.
		assertTrue(service.getBooleanExtra("checkTime", false));
	}

	@Test
	public void zeroDurationDuplicateAndPastMaximumAreRefused() {
		IMSchedule schedule = open();
		add(schedule, "mon", "21:0", "0:0", false);
		// A 0:0 duration is refused before any rule is added.
		assertEquals(schedule.getString(R.string.no_0_duration), ShadowToast.getTextOfLatestToast());
		add(schedule, "mon", "21:0", "1:0", false);
		// "21:00" equals the earlier "21:0" under RuleList.contains, and vibrate is not compared,
		// so this rule is a duplicate.
		add(schedule, "mon", "21:00", "1:0", true);
		assertEquals(schedule.getString(R.string.already_added), ShadowToast.getTextOfLatestToast());
		// Adds 19 one-hour rules, 1:0 through 19:0, next to the 21:0 rule already held, which
		// reaches MAX_RULES.
		for (int i = 1; i < RuleList.MAX_RULES; i++) {
			SensorService.ruleList.add(rule(Calendar.MONDAY, i + ":0", 3600000L));
		}
		add(schedule, "tue", "22:0", "1:0", false);
		assertEquals(schedule.getString(R.string.add_schedule_max), ShadowToast.getTextOfLatestToast());
		// Six fixed entries plus the one accepted rule; the refused and filler rules added no row.
		assertEquals(7, schedule.getPreferenceScreen().getPreferenceCount());
		// The filler rules exist only in memory, so storage holds just the first accepted rule.
		assertEquals(1, saved().size());
	}

	@Test
	public void rowOfALoadedRuleShowsAnEndPastMidnight() {
		SensorService.ruleList.add(rule(Calendar.SUNDAY, "23:30", 6300000L));
		// 6,300,000 ms is 105 minutes, or 01:45. 23:30 plus that wraps to 01:15.
		assertEquals("Sunday - 23:30\nDuration - 01:45 (>| 01:15)", title(open(), 6));
	}

	@Test
	public void longPressAndConfirmDeletesTheRule() {
		SensorService.ruleList.add(rule(Calendar.MONDAY, "8:0", 3600000L));
		SensorService.ruleList.add(rule(Calendar.FRIDAY, "9:0", 3600000L));
		IMSchedule schedule = open();
		String second = title(schedule, 7);
		// Builds context-menu info for position 6, the first rule row, as a long press would.
		schedule.onCreateContextMenu(null, schedule.getListView(),
				new AdapterView.AdapterContextMenuInfo(schedule.getListView(), 6, 0));
		// Confirming the dialog deletes the rule.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		RuleList saved = saved();
		assertEquals(1, saved.size());
		assertEquals(Calendar.FRIDAY, saved.get(0).dayOfWeek);
		assertEquals(7, schedule.getPreferenceScreen().getPreferenceCount());
		// The Friday row moves up into position 6.
		assertEquals(second, title(schedule, 6));
	}
}
