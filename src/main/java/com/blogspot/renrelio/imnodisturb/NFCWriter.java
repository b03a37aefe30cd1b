/*
 * Writes a URI to an NFC tag, given in the launching intent's `url` extra. While resumed, the
 * activity takes foreground dispatch of discovered tags and routes them back to itself with the
 * URI as `nfcMessage`. `onNewIntent` then writes the URI and closes. If no tag arrives within 30
 * seconds, a timeout closes it. If NFC is missing or disabled, it shows a toast and finishes at
 * once; when NFC is only disabled, it also opens the wireless settings.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import java.io.IOException;
import java.nio.charset.Charset;

import unnamed.AppUtils;

public class NFCWriter extends Activity {
	/**
	 * Holds only the timeout callback, which `onDestroy` clears.
	 */
	public Handler timeoutHandler = new Handler();
	
    /**
     * Returns true only when the write or format call finished without an exception. Each failure
     * shows its own toast and returns false.
     */
    public boolean writeUrlToTag(final Context context, final Tag detectedTag, String message) {
        boolean success = false;
        
        final byte[] uriField = message.getBytes(Charset.forName("US-ASCII"));        
        byte[] payload = new byte[uriField.length + 1];              //add 1 for the URI Prefix
        payload[0] = (byte) 0x00;                                    //no URI prefix abbreviation
        System.arraycopy(uriField, 0, payload, 1, uriField.length);  //appends URI to payload
        // The empty ID and the single record mean the whole message is one URI record.
        NdefRecord rtdUriRecord = new NdefRecord(
                NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_URI,
                new byte[0], payload);
        NdefMessage firstMessage = new NdefMessage(new NdefRecord[] { rtdUriRecord });

        // Any exception not caught below, for example from `connect`, reaches the outer handler
        // and shows the unknown-error toast.
        try {
            //If NDEF Tagis detected
            Ndef ndef = Ndef.get(detectedTag);
            if (ndef != null) {
                // The tag is connected before the writable and size checks, so each early return
                // closes it first.
                ndef.connect();
                //If Tag is Read Only
                if (!ndef.isWritable()) {
                	AppUtils.makeShortToast(this, getString(R.string.nfcReadOnlyError));
                    ndef.close();
                    return false;
                }
                //If Write Space is Small 
                int size = firstMessage.toByteArray().length;
                // Compares the tag capacity with the full encoded message, including record
                // headers, not only the payload.
                if (ndef.getMaxSize() < size) {
                	AppUtils.makeShortToast(this, getString(R.string.nfcBadSpaceErrorTitle));
                    ndef.close();
                    return false;
                }

                try {
                    ndef.writeNdefMessage(firstMessage);
                    
                    success = true;
                } catch (TagLostException e) {
                	AppUtils.makeShortToast(this, getString(R.string.nfcTagLostErrorTitle));
                } catch (IOException e) {
                	AppUtils.makeShortToast(this, getString(R.string.nfcFormattingErrorTitle));
                } catch (FormatException e) {
                	AppUtils.makeShortToast(this, getString(R.string.nfcFormattingErrorTitle));
                } finally {
                    // The tag is closed whether the write succeeded or failed.
                    ndef.close();
                }
                //If tag can be formatted
            } else {
                // A tag without NDEF support can still receive the message if it can be formatted;
                // the message is written as part of formatting.
                NdefFormatable formattable = NdefFormatable.get(detectedTag);
                if (formattable != null) {
                    try {
                        formattable.connect();
                        formattable.format(firstMessage);
                        //Tag successfully Written
                        success = true;
                    } catch (TagLostException e) {
                        //Show Toast Message for the exception occurred
                    	AppUtils.makeShortToast(this, getString(R.string.nfcTagLostErrorTitle));
                    } catch (IOException e) {
                        //Show Toast Message for the exception occurred
                    	AppUtils.makeShortToast(this, getString(R.string.nfcFormattingErrorTitle));
                    } catch (FormatException e) {
                        //Show Toast Message for the exception occurred
                    	AppUtils.makeShortToast(this, getString(R.string.nfcFormattingErrorTitle));
                    } finally {
                        formattable.close();
                    }
                } else {
                    //Show Toast Message - Tag cannot be formatted
                	AppUtils.makeShortToast(this, getString(R.string.nfcNoNdefErrorTitle));
                }
            }
            
            return success;
        } catch(Exception e) {
        	// Any other exception gives a false result.
        	AppUtils.makeShortToast(this, getString(R.string.nfcUnknownErrorTitle));
        }
        
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nfc_writer);
        
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter( this );
        
        // Only the NFC-enabled branch keeps the activity open; both other branches fall through to
        // `finish`.
        if (nfcAdapter == null) {
        	AppUtils.makeShortToast(this, getString(R.string.nfc_not_support));
        } else if (nfcAdapter.isEnabled()) {
        	// wait for a tag, give up after the timeout
        	timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppUtils.makeShortToast(NFCWriter.this, getString(R.string.nfc_timeout));
					NFCWriter.this.finish();
				}
        	}, 30000);
        	// This skips `finish` so the activity waits for a tag, either until `onNewIntent` or
        	// until the 30,000 ms timeout.
        	return;
        } else {
        	AppUtils.makeShortToast(this, getString(R.string.nfc_not_enabled));
        	
        	// Opens the system wireless settings so the user can turn NFC on.
        	Intent i = new Intent ( Settings.ACTION_WIRELESS_SETTINGS );
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        	this.startActivity(i);
        }
        
        finish();
    }
    
	@Override
	public void onDestroy() {
		// Cancels the pending timeout so it cannot show a toast or call `finish` after the
		// activity is gone.
		timeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
    
    @Override
    public void onNewIntent(Intent intent) {
        // Intents that come through the foreground dispatch set up in `onResume` carry
        // `nfcMessage`. If it is absent, the activity keeps waiting.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String message = intent.getStringExtra("nfcMessage");
        
        if (message != null) {        	
            if(writeUrlToTag(this, tag, message)) {
            	AppUtils.makeShortToast(this, getString(R.string.write_success));
            } 
            finish();
        }
    }
        
    @Override
    public void onPause() {
        // Foreground dispatch may only stay enabled while the activity is in the foreground, so it
        // is released here to pair with `onResume`.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter( this );
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter( this );
    	if (nfcAdapter != null) {
    		// The `url` extra of the launching intent is the text that gets written to the tag.
    		String nfcMessage = getIntent().getStringExtra("url");
    		// `FLAG_ACTIVITY_SINGLE_TOP` delivers each tag to this running instance through
    		// `onNewIntent` instead of starting a new one.
    		Intent intent = new Intent(this, NFCWriter.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("nfcMessage", nfcMessage);
    		// `FLAG_UPDATE_CURRENT` replaces the extras of any existing matching `PendingIntent`,
    		// so the current `nfcMessage` is the one delivered.
    		PendingIntent pendingIntent = PendingIntent.getActivity(
    				this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		IntentFilter[] writeTagFilters = new IntentFilter[] { 
    				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
    		}; 
    		// Only `ACTION_TAG_DISCOVERED` is filtered and no tech lists are given, so any tag
    		// seen while this activity is resumed comes here.
    		nfcAdapter.enableForegroundDispatch( this, pendingIntent, writeTagFilters, null );
    	}
    	super.onResume();
    }
}
