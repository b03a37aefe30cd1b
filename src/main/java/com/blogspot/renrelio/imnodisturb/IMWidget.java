/*
 * Runs the home-screen toggle widget. A tap on its image sends a broadcast with the `nodisturb`
 * action back to this provider. That flips the stored `nodisturb` flag, turns the `schedule` flag
 * off, tells `SensorService` to re-check, opens the `AdWait` activity and redraws. An `update`
 * broadcast only redraws. `onUpdate` draws every widget instance from the stored flag.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

public class IMWidget extends AppWidgetProvider {
	
	/**
	 * The two custom actions are handled before the base class dispatches the standard widget
	 * broadcasts.
	 */
	public void onReceive(Context context, Intent intent) {
		Log.e("NoDisturb", "onReceive : " + intent.getAction());
		
		String action = intent.getAction();
		
		// Other parts of the app can send this action to refresh the icon after they change
		// `nodisturb`.
		if(action.equals("com.blogspot.renrelio.imnodisturb.update")) {
			onUpdate(context, null, null);
		} else if(action.equals("com.blogspot.renrelio.imnodisturb.nodisturb")) {			
			Intent nodisturbIntent = new Intent(context, IMWidget.class);
			nodisturbIntent.setAction("com.blogspot.renrelio.imnodisturb.nodisturb");
			PendingIntent nodisturbPendingIntent = PendingIntent.getBroadcast(context, 0, nodisturbIntent, 0);
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
			remoteView.setOnClickPendingIntent(R.id.ImageView01, nodisturbPendingIntent);  
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// The stored value is inverted, so each tap toggles it. A tap also switches the
			// schedule off, so the manual choice is not overridden by a rule.
			boolean nodisturb = !prefs.getBoolean("nodisturb", false);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("nodisturb", nodisturb);
			edit.putBoolean("schedule", false);
			edit.commit();
			
			Intent updateIntent = new Intent(context, SensorService.class);
			updateIntent.putExtra("checkNodisturb", true);
			ContextCompat.startForegroundService(context, updateIntent);
			
			// `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from a receiver
			// context with no task.
			Intent adStartIntent = new Intent(context, AdWait.class);
			adStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(adStartIntent);
			
			// Redraws last so the icon shows the value just committed.
			onUpdate(context, null, null);
		}		
		
		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	/**
	 * Ignores the passed manager and IDs and updates all instances through the provider's
	 * `ComponentName`. This is why it can be called with nulls from `onReceive`.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.e("NoDisturb", "onUpdate");
		Intent intent = new Intent(context, IMWidget.class);
		intent.setAction("com.blogspot.renrelio.imnodisturb.nodisturb");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
		remoteView.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean nodisturb = prefs.getBoolean("nodisturb", false);
		// `on_btn` is shown while no-disturb is off, and `off_btn` while it is on.
		remoteView.setImageViewResource(R.id.ImageView01, !nodisturb ? R.drawable.on_btn : R.drawable.off_btn);
		ComponentName comp = new ComponentName(context, IMWidget.class);
		AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteView);
	}

}
