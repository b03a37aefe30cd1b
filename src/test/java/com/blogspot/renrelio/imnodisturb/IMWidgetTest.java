/*
 * Drives IMWidget through broadcasts with a proxy standing in for the app widget service, so the
 * RemoteViews pushed to the widget can be applied to a real view and inspected. The test checks
 * the icon drawn for the current state. It then checks that tapping the icon turns nodisturb and
 * schedule off, starts SensorService and AdWait, and redraws the icon.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IMWidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last RemoteViews the widget sent, set by the proxy.
	 */
	RemoteViews shown;

	ImageView icon() {
		// Inflates the latest RemoteViews into a throwaway parent to reach the icon. It must be
		// called again after each update, because each call inflates anew.
		return shown.apply(app, new FrameLayout(app)).findViewById(R.id.ImageView01);
	}

	@Test
	public void clickTogglesNodisturbStartsServiceAndAdAndSwapsIcon() {
		// Keeps what updates by ComponentName send to the widget service.
		ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", Proxy.newProxyInstance(
				IAppWidgetService.class.getClassLoader(), new Class<?>[] {IAppWidgetService.class}, (p, m, a) -> {
					// a[1] is the RemoteViews argument of updateAppWidgetProvider; every service
					// call returns null.
					if (m.getName().equals("updateAppWidgetProvider")) shown = (RemoteViews) a[1];
					return null;
				}));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Both flags are on before the first update, which draws off_btn.
		prefs.edit().putBoolean("nodisturb", true).putBoolean("schedule", true).commit();
		// setClass delivers the update action explicitly to the widget receiver.
		app.sendBroadcast(new Intent("com.blogspot.renrelio.imnodisturb.update").setClass(app, IMWidget.class));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.off_btn, shadowOf(icon().getDrawable()).getCreatedFromResId());
		// performClick on the applied view triggers the click action the widget attached to the
		// icon.
		icon().performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("nodisturb", true));
		assertFalse(prefs.getBoolean("schedule", true));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("checkNodisturb", false));
		assertEquals(AdWait.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Calling icon() again picks up the RemoteViews sent after the toggle.
		assertEquals(R.drawable.on_btn, shadowOf(icon().getDrawable()).getCreatedFromResId());
	}
}
