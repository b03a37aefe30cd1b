/*
 * Handles an NFC tag scan that launches the app. The activity takes the first record of the first
 * NDEF message in the launching intent and reads it as a URI. If the URI matches one of two fixed
 * addresses, it toggles the stored `nodisturb` or `schedule` flag and shows a toast with the new
 * state. It then tells `SensorService` to re-check and notifies `IMApp.stateObservable`.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.nio.charset.Charset;

import unnamed.AdManager;
import unnamed.AppUtils;
import androidx.core.content.ContextCompat;

public class NFCActivity extends Activity {
	public AdManager adBanner;
	
	/**
	 * Posted through `handler` rather than run inline, so the service start happens on a later
	 * turn of the main looper, after the preference commit.
	 */
	public Runnable nodisturbRunnable = () -> {
		Intent intent = new Intent(NFCActivity.this, SensorService.class);
		intent.putExtra("checkNodisturb", true);
		ContextCompat.startForegroundService(getApplicationContext(), intent);
	};
	
	public Runnable scheduleRunnable = () -> {
		Intent intent = new Intent(NFCActivity.this, SensorService.class);
		intent.putExtra("checkTime", true);
		ContextCompat.startForegroundService(getApplicationContext(), intent);
	};
	
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        IMApp.initPreferences(this);
        
        adBanner = new AdManager().loadAd(this, "YOUR_NFC_AD_UNIT_ID");
        
        // This returns early on a missing message, an empty record list or an unmatched URI, so
        // nothing changes.
        Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only the first message is read

        if(rawMsgs == null || rawMsgs.length <= 0)
        		return;
        
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        
        NdefRecord[] records = msg.getRecords();
        if(records == null || records.length <= 0) {
    		return;
        }
        
        // skip the URI prefix byte
        NdefRecord uriRecord = records[0];
        // For example, the payload bytes 0x00 'h' 't' 't' 'p' … decode from index 1 onward to
        // "http…". An empty payload becomes "" and matches neither address.
        String txt = uriRecord.getPayload().length == 0 ? "" : new String(uriRecord.getPayload(),1,uriRecord.getPayload().length - 1, Charset.forName("US-ASCII"));
        Uri uri = Uri.parse(txt);

        if(uri == null)
        	return;
        
        // `compareTo` returning 0 means the whole URI string is equal, so any extra path or query
        // fails to match.
        if(uri.compareTo(Uri.parse("http://tags.example/go_nodisturb")) == 0) {
			boolean nodisturb = IMApp.prefs.getBoolean("nodisturb", false);
			// The toast describes the state after the flip; for example, a stored true shows "No
			// Disturb Off".
			AppUtils.makeShortToast(this, nodisturb ? "No Disturb Off" : "No Disturb Now");
			
			SharedPreferences.Editor edit = IMApp.prefs.edit();
			edit.putBoolean("nodisturb", !nodisturb);
			edit.commit();
			handler.post(nodisturbRunnable);
			IMApp.stateObservable.notifyStateChanged();
        } else if(uri.compareTo(Uri.parse("http://tags.example/go_schedule")) == 0) {
			boolean schedule = IMApp.prefs.getBoolean("schedule", false);
			AppUtils.makeShortToast(this, schedule ? "Schedule Off" : "Schedule On");
			
			SharedPreferences.Editor edit = IMApp.prefs.edit();
			edit.putBoolean("schedule", !schedule);
			edit.commit();
			handler.post(scheduleRunnable);
			IMApp.stateObservable.notifyStateChanged();
        }
    }
}
