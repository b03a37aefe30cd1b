/*
 * Robolectric tests for SensorReceiver. They cover which broadcasts and alarms start SensorService
 * with which boolean extras, and how incoming calls and SMS are handled during do-not-disturb,
 * depending on preference flags. Each test writes its flags straight into the default
 * SharedPreferences and sets the ringer through AudioManager. It then delivers a broadcast, either
 * by calling onReceive or by sendBroadcast plus a looper idle, and checks the ringer mode, the
 * scheduled alarms or the last sent SMS. Started services are only recorded, so where
 * SensorService must act, a test builds and starts it itself.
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SensorReceiverTest {
	Application app;
	SharedPreferences prefs;
	AudioManager audio;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Marks do-not-disturb policy access as granted, which Android requires before an app may
		// switch the ringer into or out of silent.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
	}

	void send(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the looper runs the receivers registered for
		// the intent before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	ScheduledAlarm alarm(String action) {
		return SensorServiceTest.alarm(app, action);
	}

	@Test
	public void systemBroadcastsAndAlarmsStartTheService() {
		// Each row holds an action followed by the extras expected to be true. Its length minus
		// one is the exact extra count: boot gives two extras (checkTime and checkNodisturb), and
		// the volume alarm gives only checkVolume.
		String[][] cases = {
				{Intent.ACTION_BOOT_COMPLETED, "checkTime", "checkNodisturb"},
				{Intent.ACTION_TIME_CHANGED, "checkTime"},
				{Intent.ACTION_TIMEZONE_CHANGED, "checkTime"},
				{SensorService.silenceAction, "checkTime"},
				{SensorService.volumeAction, "checkVolume"}};
		for (String[] c : cases) {
			new SensorReceiver().onReceive(app, new Intent(c[0]));
			// getNextStartedService removes the intent it returns, so each loop pass reads the
			// service started by its own action.
			Intent service = shadowOf(app).getNextStartedService();
			assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
			assertEquals(c[0], c.length - 1, service.getExtras().size());
			for (int i = 1; i < c.length; i++) {
				assertTrue(c[0], service.getBooleanExtra(c[i], false));
			}
		}
		// Unlike the direct onReceive calls above, this goes through broadcast delivery, so it
		// also proves the receiver is registered for boot completed.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void volumeAlarmMutesARingerTurnedUp() {
		prefs.edit().putBoolean("nodisturb", true).commit();
		// Turning manual do-not-disturb on schedules the repeating volumeAction alarm that is
		// fired below.
		Robolectric.buildService(SensorService.class, new Intent().putExtra("checkNodisturb", true)).create().startCommand(0, 1);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(SensorService.volumeAction));
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		// The fired alarm only records a service start, so the recorded intent (carrying
		// checkVolume) is run by hand to let the service restore silence.
		Robolectric.buildService(SensorService.class, service).create().startCommand(0, 2);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void ringtoneAlarmRepeatsTheVibration() {
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		new SensorReceiver().onReceive(app, new Intent(SensorReceiver.ringtoneAction));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	Intent call(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	@Test
	public void chosenCallerRingsThroughAndIsSilencedWhenTheCallEnds() {
		// in_nodisturb marks silence as active, star_phone enables the bypass, and bypass holds
		// the allowed numbers as JSON.
		prefs.edit().putBoolean("in_nodisturb", true).putBoolean("star_phone", true)
				.putString("bypass", "{\"bypassNumbers\":[\"+15551234\"]}").commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A number that is not in the list leaves the ringer silent.
		send(call(TelephonyManager.EXTRA_STATE_RINGING, "5559999"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		send(call(TelephonyManager.EXTRA_STATE_RINGING, "+15551234"));
		// The listed number rings through with the normal ringer and schedules the ringtoneAction
		// alarm; the idle state afterwards restores silence and cancels that alarm.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertNotNull(alarm(SensorReceiver.ringtoneAction));

		send(call(TelephonyManager.EXTRA_STATE_IDLE, null));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertNull(alarm(SensorReceiver.ringtoneAction));
	}

	@Test
	public void repeatedCallWithinFifteenMinutesRingsThrough() {
		prefs.edit().putBoolean("in_nodisturb", true).putBoolean("repeat_call", true).putBoolean("vibrate_mode", true).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(call(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// Backdating the last call to 16 minutes ago puts it outside the 15-minute window, so the
		// next call counts as a first call again.
		prefs.edit().putLong("last_call_time", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		send(call(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// This call comes within 15 minutes of the previous one, so it rings through, as vibrate
		// because vibrate_mode is set.
		send(call(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// Outside do-not-disturb the receiver leaves the ringer alone, even for a repeated call.
		prefs.edit().putBoolean("in_nodisturb", false).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(call(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	/** An SMS-DELIVER PDU from +15551234 with an empty body. */
	static Intent sms() {
		byte[] pdu = {0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x00, 0x00, 0x21, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00};
		// "pdus" carries an array of raw PDUs and "format" names their encoding; these are the
		// extras Telephony.Sms.Intents.getMessagesFromIntent reads.
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
	}

	@Test
	public void smsIsAnsweredWhileSilentExceptBlockedSenders() {
		prefs.edit().putBoolean("in_nodisturb", true).putBoolean("auto_sms", true).commit();
		send(sms());
		// With auto_sms on during silence, the reply carrying the auto_sms_text string goes to the
		// sender's number.
		assertEquals("+15551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(app.getString(R.string.auto_sms_text), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// Clearing the record makes the null check below mean that no reply was sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The list is comma separated and its entries carry leading spaces, yet the sender, which
		// begins with +1555, is blocked.
		prefs.edit().putString("block_sms", " 010, +1555").commit();
		send(sms());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
