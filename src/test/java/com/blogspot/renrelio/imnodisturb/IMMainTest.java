/*
 * Robolectric tests for IMMain, the preference-based main screen. They cover its entries and their
 * enabled states, the prompt for do-not-disturb access, ticking nodisturb, and the links that
 * start outside activities. Each test resets IMApp.prefs first, then opens the screen and drains
 * the main looper so posted work has run before any assertion.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IMMainTest {
	@Before
	public void forgetPreferences() {
		// Cleared before each test, so no test sees the value a previous one left in it.
		IMApp.prefs = null;
	}

	static IMMain open() {
		IMMain main = Robolectric.buildActivity(IMMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	static void click(IMMain main, String key) {
		Preference preference = main.findPreference(key);
		// Calls the click handler directly, as the framework would on a tap, then drains the
		// looper for work it posts.
		main.onPreferenceTreeClick(main.getPreferenceScreen(), preference);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mainScreenShowsSetupEntriesAdAndAsksForDndAccess() {
		IMMain main = open();
		// The main screen has 24 entries; adding or removing one changes this count.
		assertEquals(24, main.getPreferenceScreen().getPreferenceCount());
		assertTrue(main.findPreference("schedule").isEnabled());
		assertTrue(main.findPreference("mon").isEnabled());
		// Under default preferences the day entries are enabled and extra_schedule is not. The
		// next test shows the reverse with week_schedule off.
		assertFalse(main.findPreference("extra_schedule").isEnabled());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.ad)).getChildCount());
		// Without policy access, the screen shows a toast and opens the notification policy access
		// settings.
		assertEquals(main.getString(R.string.no_disturb_not_enabled), ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.getAction());
	}

	@Test
	public void weekScheduleOffEnablesRulesAndDisablesDays() {
		// nodisturb is also set, which leaves schedule disabled, as ticking it in a later test
		// also shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("week_schedule", false).putBoolean("nodisturb", true).commit();
		IMMain main = open();
		assertTrue(main.findPreference("extra_schedule").isEnabled());
		assertFalse(main.findPreference("sun").isEnabled());
		assertFalse(main.findPreference("schedule").isEnabled());
	}

	@Test
	public void tickingNodisturbStartsServiceAndUpdatesWidget() {
		IMMain main = open();
		shadowOf(main.getApplication()).clearStartedServices();
		CheckBoxPreference nodisturb = (CheckBoxPreference) main.findPreference("nodisturb");
		// setChecked alone does not run the click handler, so click() follows to trigger it.
		nodisturb.setChecked(true);
		click(main, "nodisturb");
		assertFalse(main.findPreference("schedule").isEnabled());
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
		// A boolean extra tells the service which check to run.
		assertTrue(service.getBooleanExtra("checkNodisturb", false));
		Intent update = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		// The first broadcast is the widget update action, the same one IMWidgetTest sends.
		assertEquals("com.blogspot.renrelio.imnodisturb.update", update.getAction());
	}

	@Test
	public void linksStartTheirIntents() {
		IMMain main = open();
		// Clears activities started during setup, such as the settings prompt, so
		// getNextStartedActivity returns each link's intent.
		shadowOf(main).clearNextStartedActivities();
		String[][] links = {
				{"rateit", Intent.ACTION_VIEW, "market://details?id=com.blogspot.renrelio.imnodisturb"},
				{"report", Intent.ACTION_SENDTO, "mailto:help@support.example"},
				{"disclaimer_screen", Intent.ACTION_VIEW, "http://blog.example"},
				{"example", Intent.ACTION_VIEW, "http://blog.example/2013/11/nodisturb-scheduling-example.html"}};
		for (String[] link : links) {
			click(main, link[0]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(link[1], intent.getAction());
			assertEquals(link[2], intent.getDataString());
		}
	}
}
