/*
 * Dispatches on the broadcast's action. Time, time zone, boot, silence and volume broadcasts start
 * SensorService in the foreground, with flag extras that say which check it should run. The call
 * and SMS cases act only while the "in_nodisturb" preference, which SensorService writes, is true.
 * A call that rings through sets the ringer back to normal or vibrate and plays or vibrates once.
 * It also schedules a once-a-second RINGTONE alarm aimed at this same receiver, so the sound keeps
 * going until the call state changes and applyNoDisturbState cancels the alarm with a matching
 * PendingIntent.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.BypassConfig;
import androidx.core.content.ContextCompat;

/**
 * Restarts SensorService on time or time zone changes, boot and the silence and volume alarms. On
 * the RINGTONE alarm it repeats the ringtone or the vibration. While silent it lets chosen calls
 * ring and answers SMS.
 */
public class SensorReceiver extends BroadcastReceiver {	
	/**
	 * Action of the repeating alarm built in applyNoDisturbState; it must match the case label in
	 * onReceive and the intent used to cancel that alarm.
	 */
	final public static String ringtoneAction = "com.blogspot.renrelio.imnodisturb.RINGTONE";
	
	/**
	 * Vibration timings in milliseconds: no delay, 500 on, 200 off, 500 on. It is passed with
	 * repeat index -1, so each call vibrates once and the RINGTONE alarm does the repeating.
	 */
	public long[] vibratePattern = new long[] {0, 500, 200, 500};	
	
	/**
	 * Sends the answer text to one sender unless the sender starts with an entry of the
	 * comma-separated "block_sms" list; blank entries are skipped, so an empty list blocks nobody.
	 * For example "+44, 0800" blocks "08001234", since the trimmed entry "0800" is a prefix.
	 */
	private void sendAutoReply(Context context, SharedPreferences prefs, String sender, String message) {
		String[] blockSms = prefs.getString("block_sms", "").split(",");
		for (String blockMsg : blockSms) {
			if (!"".equals(blockMsg.trim()) && sender.startsWith(blockMsg.trim())) {
				return;
			}
		}		
		try {
			// Caps the text at 140 characters: a 200-character reply goes out as its first 140, a
			// shorter one goes out unchanged. A failed send is only logged, so the loop in
			// onReceive goes on to the next sender.
			message = message.substring(0, message.length() > 140 ? 140 : message.length());
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(sender, null, message, null, null);
		} catch (Exception ex) {
			Log.e("imapp", "", ex);
		}
	}
	
	/**
	 * With nodisturb true (a call allowed to ring through) it sets the ringer to vibrate when
	 * "vibrate_mode" or the schedule's "temp_vibrate_mode" is on, else to normal. It then starts
	 * one vibration or ringtone and schedules the RINGTONE alarm. With false it silences the
	 * ringer, cancels that alarm and stops the vibration or ringtone. Ringer changes happen only
	 * with Do Not Disturb access.
	 */
	private void applyNoDisturbState(Context context, SharedPreferences prefs, boolean nodisturb, boolean useDefaultRingtone) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = AudioManager.RINGER_MODE_NORMAL;
		if (prefs.getBoolean("vibrate_mode", false) ||
				prefs.getBoolean("temp_vibrate_mode", false)) {
			ringerMode = AudioManager.RINGER_MODE_VIBRATE;
		}
		if (nodisturb) {
			setRingerModeIfEnabled(context, audioManager, ringerMode);
			if (prefs.getBoolean("ring_override", true)) {
				Intent ringtoneIntent = new Intent(context, SensorReceiver.class);
				ringtoneIntent.setAction(ringtoneAction);
				if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(vibratePattern, -1);
				}
				else {
					Ringtone ringtone;
					// useDefaultRingtone picks the notification sound on the notification stream
					// instead of the ringtone on the ring stream; onReceive always passes false.
					if (useDefaultRingtone) {
						ringtone = IMApp.getDefaultNotificationRingtone(context);
					}
					else {
						ringtone = IMApp.getDefaultRingtone(context);
					}
					if (ringtone != null) {
						ringtone.setStreamType(useDefaultRingtone ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_RING);
						ringtone.play();
					}
				}
				// Uses the same component, action and request code 0 as the false branch, so the
				// cancel there finds this alarm. The first repeat comes about 1 s later and then
				// roughly every second, since inexact repeating lets the system shift it.
				PendingIntent ringtonePendingIntent = PendingIntent.getBroadcast(context, 0, ringtoneIntent, 0);
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime() + 1000, 1000, ringtonePendingIntent);
			}
		}
		else {
			setRingerModeIfEnabled(context, audioManager, AudioManager.RINGER_MODE_SILENT);
			if (prefs.getBoolean("ring_override", true)) {
				Intent ringtoneIntent = new Intent(context, SensorReceiver.class);
				ringtoneIntent.setAction(ringtoneAction);
				PendingIntent ringtonePendingIntent = PendingIntent.getBroadcast(context, 0, ringtoneIntent, 0);
				alarmManager.cancel(ringtonePendingIntent);
				if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vib.cancel();
				}
				else {
					Ringtone ringtone;
					if (useDefaultRingtone) {
						ringtone = IMApp.getDefaultNotificationRingtone(context);
					}
					else {
						ringtone = IMApp.getDefaultRingtone(context);
					}
					if (ringtone != null) {
						ringtone.stop();
					}
				}
			}
		}
	}

	/**
	 * Does nothing without Do Not Disturb access, which newer Android versions require before an
	 * app may make some ringer mode changes.
	 */
	private void setRingerModeIfEnabled(Context context, AudioManager audioManager, int ringerMode) {
		if (IMApp.isDndAccessGranted(context))
			audioManager.setRingerMode(ringerMode);
	}
	
	/**
	 * Scans every starred contact's phone number and returns true on the first one that
	 * PhoneNumberUtils.compare treats as the same number as address, so differently formatted
	 * forms of one number can match.
	 */
	private boolean isStarredContact(Context context, String address) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = {CommonDataKinds.Phone.NUMBER};
		String selection = CommonDataKinds.Phone.STARRED + "=?";
        String[] select_args = {"1"};
	    Cursor cursor = cr.query(CommonDataKinds.Phone.CONTENT_URI, projection, selection, select_args, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst()) {
	            do {
	            	String starredAddr = cursor.getString(0);
	            	if (PhoneNumberUtils.compare(starredAddr, address)) {
	            		return true;
	            	}
	            } while (cursor.moveToNext());
	        }
	    	cursor.close();
	    }
	    return false;
	}

	/**
	 * With no "bypass" setting stored, the JSON from BypassConfig.defaultJson is parsed
	 * instead.
	 */
	private boolean isInBypassList(SharedPreferences prefs, String address) {
		// Parses the whole list with Gson on every call and matches numbers with the same loose
		// comparison as isStarredContact.
		String bypassListJson = prefs.getString("bypass", BypassConfig.defaultJson());
		Gson gson = new Gson();
		BypassConfig bypassConfig = gson.fromJson(bypassListJson, BypassConfig.class);
		for (String contact : bypassConfig.bypassNumbers) {
			if (PhoneNumberUtils.compare(contact, address)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		switch (action) {
			// A clock or zone change shifts every scheduled time, so the service checks the
			// schedule again.
			case Intent.ACTION_TIME_CHANGED:
			case Intent.ACTION_TIMEZONE_CHANGED:
				Intent service = new Intent(context, SensorService.class);
				service.putExtra("checkTime", true);
				ContextCompat.startForegroundService(context, service);
				return;
			case SensorService.silenceAction:
				service = new Intent(context, SensorService.class);
				service.putExtra("checkTime", true);
				ContextCompat.startForegroundService(context, service);
				return;
			// Alarms do not survive a reboot, so both the schedule and the manual no-disturb
			// switch are applied again.
			case Intent.ACTION_BOOT_COMPLETED:
				service = new Intent(context, SensorService.class);
				service.putExtra("checkTime", true);
				service.putExtra("checkNodisturb", true);
				ContextCompat.startForegroundService(context, service);
				return;
			// Sent by SensorService's repeating volume alarm so that the service silences the
			// ringer again.
			case SensorService.volumeAction:
				service = new Intent(context, SensorService.class);
				service.putExtra("checkVolume", true);
				ContextCompat.startForegroundService(context, service);
				return;
			// While silent, a starred or chosen caller, or one calling again within 15 minutes,
			// rings through; when the call ends or is answered the ringer is silent again.
			case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (!prefs.getBoolean("in_nodisturb", false)) {
					return;
				}
				// Any state other than ringing, answered or idle, ends a ring-through by silencing
				// the ringer again.
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
					String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					if (number == null) {
						return;
					}
					// The number and time are stored before the decision, so a second call from
					// the same number within 15 minutes (900,000 ms) counts as repeated: calls at
					// 10:00 and 10:14 ring through on the second, while one at 10:16 does not. A
					// call with no number returns earlier and is never stored.
					long now = System.currentTimeMillis();
					boolean repeated = PhoneNumberUtils.compare(number, prefs.getString("last_call_number", ""))
							&& now - prefs.getLong("last_call_time", 0) < 15 * 60 * 1000;
					prefs.edit().putString("last_call_number", number).putLong("last_call_time", now).apply();
					// Starred or listed contacts ring through only with "star_phone" on, and
					// repeat callers only with "repeat_call" on; any other call leaves the ringer
					// silent.
					if ((prefs.getBoolean("star_phone", false) && (isStarredContact(context, number) || isInBypassList(prefs, number)))
							|| (prefs.getBoolean("repeat_call", false) && repeated)) {
						applyNoDisturbState(context, prefs, true, false);
					}
				} else {
					applyNoDisturbState(context, prefs, false, false);
				}
				return;
			// While silent, each sender of the received messages gets the answer text once.
			case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (!prefs.getBoolean("in_nodisturb", false) || !prefs.getBoolean("auto_sms", false)) {
					return;
				}
				// A long SMS arrives as several parts from one sender; the set keeps one entry per
				// address in arrival order, so each sender gets one reply.
				Set<String> senders = new LinkedHashSet<>();
				for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					senders.add(sms.getOriginatingAddress());
				}
				String reply = prefs.getString("auto_sms_text", context.getString(R.string.auto_sms_text));
				for (String sender : senders) {
					sendAutoReply(context, prefs, sender, reply);
				}
				return;
			// Fires about every second while a call rings through. The vibration is cancelled and
			// started again each time; the ringtone is played only when isPlaying reports false.
			case ringtoneAction:
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
					Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vib.cancel();
					vib.vibrate(vibratePattern, -1);
				}
				else {
					Ringtone ringtone = IMApp.getDefaultRingtone(context);
					if (ringtone != null && !ringtone.isPlaying()) {
						ringtone.setStreamType(AudioManager.STREAM_RING);
						ringtone.play();
					}
				}
				return;
		}
	}
}
