/*
 * Application class holding process-wide shared state: the default SharedPreferences once
 * initPreferences has run, an observable that IMMain watches to rebuild its screen, a Gson
 * instance, and a cached RingtoneManager and ringtone. It also offers helpers that resolve the
 * current default ringtone or notification sound. Other helpers check or request Do Not Disturb
 * policy access, which only applies from API 23 on.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import unnamed.StateObservable;

public class IMApp extends MultiDexApplication {
	public static SharedPreferences prefs;
	public static StateObservable stateObservable = new StateObservable();
	public static Gson gson = new Gson();

	public static RingtoneManager ringtoneManager = null;
    public static Ringtone currentRingtone = null;
    
    /////////////////////////////////////////////////////////////////////////////////
    // Logging functions
    public static void logInfo(String msg) {
    	Log.i("nodisturb", msg );
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // Android SDK helper functions
    public static synchronized Ringtone getDefaultRingtone(Context context) {
    	// Both ringtone methods share ringtoneManager and currentRingtone and are synchronized on
    	// the class, so they never build or update them at the same time.
    	if(ringtoneManager == null) {
	    	ringtoneManager = new RingtoneManager(context);
	    	ringtoneManager.setStopPreviousRingtone(true);
    	}

    	Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    	if(ringtoneUri != null) {
    		// A negative position means the URI is not in the manager's list; currentRingtone is
    		// then returned unchanged, which may be null or a sound cached by the other method.
    		int idx = ringtoneManager.getRingtonePosition(ringtoneUri);
	    	if(idx >= 0) {
		    	Ringtone ringtone = ringtoneManager.getRingtone(idx);
		    	// The cached instance is replaced only when the titles differ, so repeated calls
		    	// for the same sound return the same Ringtone object.
		    	if(currentRingtone == null || !ringtone.getTitle(context).equals(currentRingtone.getTitle(context))) {
		    		currentRingtone = ringtone;
		    	}
	    	}
    	}

		return currentRingtone; 
    }

    public static synchronized Ringtone getDefaultNotificationRingtone(Context context) {
    	if(ringtoneManager == null) {
	    	ringtoneManager = new RingtoneManager(context);
	    	ringtoneManager.setStopPreviousRingtone(true);
    	}

    	Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    	if(ringtoneUri != null) {
    		int idx = ringtoneManager.getRingtonePosition(ringtoneUri);
	    	if(idx >= 0) {
		    	Ringtone ringtone = ringtoneManager.getRingtone(idx);
		    	if(currentRingtone == null || !ringtone.getTitle(context).equals(currentRingtone.getTitle(context))) {
		    		currentRingtone = ringtone;
		    	}
	    	}
    	}

		return currentRingtone; 
    }
    
    public static void initPreferences(Context context) {
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	}
    }

	public static boolean ensureDndAccess(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
			if(!isDndAccessGranted(context)) {
				// Opens the system screen for granting access and reports false; callers have to
				// check again later, for example on resume.
				context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
				return false;
			}
		}
		return true;
	}

	public static boolean isDndAccessGranted(Context context) {
		return Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23
				&& ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)) != null
				&& ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted());
	}
}
