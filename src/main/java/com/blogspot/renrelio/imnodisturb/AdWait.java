/*
 * Opens only to start an ad load: it fixes portrait orientation, hides the title, hands itself and
 * an ad unit ID to a new AdManager, then finishes at once.
 */
package com.blogspot.renrelio.imnodisturb;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import unnamed.AdManager;

public class AdWait extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		AdManager adManager = new AdManager();
		adManager.loadAd(AdWait.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX1");
		finish();
    }
       
 	/** Called when the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
