/*
 * Resolves the launcher activity from the manifest, starts it under Robolectric, and prints each
 * preference's title with its check and enabled state. It asserts nothing, so it fails only if
 * startup throws.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does and prints the entries of its main screen. Not part of the
 * plain test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; this throws an index error if the manifest declares
		// none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class is loaded by name from the resolved info and cast to IMMain, so a launcher
		// activity that is not an IMMain fails here.
		IMMain main = (IMMain) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(IMMain.class), launcher).setup().get();
		// Runs posted main-thread work so the printed state is what the screen shows after
		// startup.
		ShadowLooper.idleMainLooper();
		System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started " + main.getTitle());
		PreferenceScreen screen = main.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			// Checkboxes are marked [x] or [ ]; other preferences get no mark.
			String checked = p instanceof CheckBoxPreference ? (((CheckBoxPreference) p).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(p.getTitle() + checked + (p.isEnabled() ? "" : " (disabled)"));
		}
	}
}
