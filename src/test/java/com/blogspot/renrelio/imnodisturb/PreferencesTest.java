/*
 * Robolectric tests for the app's dialog preferences and its multiline row. Each preference is
 * built from an attribute set with its key and title, added to a screen made from a running
 * IMSchedule activity, opened by clicking the screen's only row, set through its pickers and
 * confirmed with OK. The tests then check the stored value and the title. JUnit makes a new
 * instance for each test, so each test gets its own activity and screen.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	PreferenceActivity activity = Robolectric.buildActivity(IMSchedule.class).setup().get();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	/**
	 * Adding a preference to this screen attaches it to the activity's preference manager, so its
	 * value reaches the default SharedPreferences read through prefs.
	 */
	PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);

	<T extends Preference> T attach(T preference) {
		screen.addPreference(preference);
		return preference;
	}

	/**
	 * Returns the builder rather than a built set, so a test can add attributes such as
	 * defaultValue or dialogLayout before calling build().
	 */
	Robolectric.AttributeSetBuilder attrs(String key, String title) {
		return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key).addAttribute(android.R.attr.title, title);
	}

	// Clicks the only row, the way the list does, so the preference opens its dialog.
	AlertDialog open() {
		screen.onItemClick(null, null, 0, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void set(TimePicker picker, int hour, int minute) {
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons deliver their click through a handler message, so the main looper is
		// idled to let the preference handle the close before anything is asserted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void timeRangeRefusesStartAfterEndAndStoresAValidRange() {
		TimePreference range = attach(new TimePreference(activity, attrs("mon", "Mon ").build()));
		AlertDialog dialog = open();
		set(range.startPicker, 10, 0);
		set(range.endPicker, 9, 59);
		ok(dialog);
		// A start of 10:00 after an end of 9:59 is refused with the timerange_msg toast, and
		// nothing is stored.
		assertEquals(activity.getString(R.string.timerange_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("mon"));
		dialog = open();
		set(range.startPicker, 6, 0);
		set(range.endPicker, 22, 30);
		ok(dialog);
		// The value is stored unpadded as "hour:minute,hour:minute", while the title pads each
		// part and joins them with "~": "Mon " + "06:00~22:30".
		assertEquals("6:0,22:30", prefs.getString("mon", null));
		assertEquals("Mon 06:00~22:30", range.getTitle().toString());
	}

	@Test
	public void singleTimeStoresHourAndMinuteAndTitlesUnsetAsAdd() {
		SingleTimePreference time = attach(new SingleTimePreference(activity, attrs("time_add", "At ").build()));
		// With no stored value, the title is the time_add string instead of "At ".
		assertEquals(activity.getString(R.string.time_add), time.getTitle().toString());
		AlertDialog dialog = open();
		set(time.picker, 7, 5);
		ok(dialog);
		assertEquals("7:5", prefs.getString("time_add", null));
		assertEquals("At 07:05", time.getTitle().toString());
	}

	@Test
	public void durationStoresHourAndMinuteAndTitlesZeroAsDuration() {
		DurationPreference duration = attach(new DurationPreference(activity,
				attrs("time_duration", "For ").addAttribute(android.R.attr.defaultValue, "0:0").build()));
		// The "0:0" default counts as unset, so the title is the duration string.
		assertEquals(activity.getString(R.string.duration), duration.getTitle().toString());
		AlertDialog dialog = open();
		set(duration.timePicker, 1, 5);
		ok(dialog);
		assertEquals("1:5", prefs.getString("time_duration", null));
		assertEquals("For 01:05", duration.getTitle().toString());
	}

	@Test
	public void dateTimeStoresThePickedMinuteAsMillis() {
		DateTimePreference when = attach(new DateTimePreference(activity,
				attrs("when", "When").addAttribute(android.R.attr.dialogLayout, "@layout/date_time").build()));
		AlertDialog dialog = open();
		// updateDate and GregorianCalendar both take a zero-based month, so the same 1 names the
		// same month on both sides.
		when.datePicker.updateDate(2024, 1, 29);
		set(when.timePicker, 13, 45);
		ok(dialog);
		assertEquals(new GregorianCalendar(2024, 1, 29, 13, 45).getTimeInMillis(), prefs.getLong("when", 0));
	}

	@Test
	public void multilineRowWrapsTitleAndHidesSummary() {
		View row = new MultilinePreference(activity).getView(null, new LinearLayout(activity));
		assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());
		assertEquals(View.GONE, row.findViewById(android.R.id.summary).getVisibility());
	}
}
