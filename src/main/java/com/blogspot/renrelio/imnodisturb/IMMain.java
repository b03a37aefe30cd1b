/*
 * Main settings screen of the app, built as a PreferenceActivity from R.xml.setup and placed
 * inside the R.layout.setup layout that also carries the ad view. setupPreferences rebuilds the
 * screen and sets which entries are enabled from the stored nodisturb and week_schedule flags. It
 * runs on creation and again whenever IMApp.stateObservable notifies this activity. Clicks and
 * change listeners adjust those enabled states, ask for runtime permissions, open other screens or
 * links, and post Runnables on the main-thread handler that start SensorService with a check flag.
 * Each resume checks Do Not Disturb access.
 */
package com.blogspot.renrelio.imnodisturb;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import unnamed.AdManager;
import unnamed.AppUtils;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import unnamed.PermissionHelper;
import androidx.core.content.ContextCompat;

public class IMMain extends PreferenceActivity implements Observer {
	public static final int REQUEST_CODE_FIRST = 10101;
	public static final int REQUEST_CODE_SECOND = 10102;

    /**
     * Created when the activity is constructed, on the main thread, so posted Runnables run there.
     */
    public Handler handler = new Handler();

	// Define preference.
    public Preference monPref;
    public Preference tuePref;
    public Preference wedPref;
    public Preference thuPref;
    public Preference friPref;
    public Preference satPref;
    public Preference sunPref;
    public Preference schedulePref;
    public Preference weekSchedulePref;
	public Preference extraSchedulePref;

	public AdManager adManager;
    /**
     * Holds the permission-request subscriptions so onDestroy can dispose of any still pending.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
	private void initAds() {
		// Rebuilds the screen so that the R.layout.setup content view is in place when AdManager
		// is given R.id.ad.
		setupPreferences();
		adManager = new AdManager().loadAdView(IMMain.this, R.id.ad, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX2");
		
		// Posted to the handler, so SensorService is started after the current main-thread work
		// finishes.
		handler.post(sensorRunnable);
    }
	
    private void setupPreferences() {
    	IMApp.initPreferences(this);
    	
    	// Clearing the screen first makes addPreferencesFromResource build a fresh screen;
    	// otherwise each rebuild would add a second copy of every entry to the existing one.
    	setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.setup);
        
        // lookup all preference.
        monPref = findPreference("mon");
        tuePref = findPreference("tue");
        wedPref = findPreference("wed");
        thuPref = findPreference("thu");
        friPref = findPreference("fri");
        satPref = findPreference("sat");
        sunPref = findPreference("sun");
        schedulePref = findPreference("schedule");
        weekSchedulePref = findPreference("week_schedule");
        extraSchedulePref = findPreference("extra_schedule");
        
        // if week schedule changed, update time table.
        monPref.setOnPreferenceChangeListener(changeListener);
        tuePref.setOnPreferenceChangeListener(changeListener);
        wedPref.setOnPreferenceChangeListener(changeListener);
        thuPref.setOnPreferenceChangeListener(changeListener);
        friPref.setOnPreferenceChangeListener(changeListener);
        satPref.setOnPreferenceChangeListener(changeListener);
        sunPref.setOnPreferenceChangeListener(changeListener);
        
	    // A zero cache color hint stops the list from filling a solid color while scrolling, so
	    // the layout's background shows through.
	    getListView().setCacheColorHint(0);
	    ListView list = getListView();
	    
	    ((ViewGroup) list.getParent()).removeView(list);
	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.setup, null);
	    layout.addView(list, 1);
	    
	    // check & uncheck if need.
	    if(IMApp.prefs.getBoolean("nodisturb", false)){
	    	schedulePref.setEnabled(false);
	    }else{
	    	schedulePref.setEnabled(true);
	    }
	    // week_schedule defaults to true, making the weekday entries editable and the extra
	    // schedule disabled; when it is off, the reverse holds.
	    if(IMApp.prefs.getBoolean("week_schedule", true)){
	    	extraSchedulePref.setEnabled(false);
			monPref.setEnabled(true);
			tuePref.setEnabled(true);
			wedPref.setEnabled(true);
			thuPref.setEnabled(true);
			friPref.setEnabled(true);
			satPref.setEnabled(true);
			sunPref.setEnabled(true);
	    }else{
			extraSchedulePref.setEnabled(true);
			monPref.setEnabled(false);
			tuePref.setEnabled(false);
			wedPref.setEnabled(false);
			thuPref.setEnabled(false);
			friPref.setEnabled(false);
			satPref.setEnabled(false);
			sunPref.setEnabled(false);
	    }

	    // Comes after the list has been moved into the layout, so the activity shows the whole
	    // layout rather than the bare list.
	    setContentView(layout);
    }
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupPreferences();

		// observe state changes to rebuild the preferences.
		IMApp.stateObservable.addObserver(this);

		initAds();
	}

	/** Called when the activity is destroyed. */
	@Override
	public void onDestroy() {
		if(adManager != null)
			adManager.destroy();
		// stateObservable is static, so without removal the destroyed activity would stay
		// referenced and keep being asked to rebuild.
		IMApp.stateObservable.deleteObserver(this);
		disposables.dispose();
		super.onDestroy();
	}
	
	/**
	 * Handle preference clicks
	 */
    @Override 
    public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, final Preference preference ) {

        // Called after the clicked checkbox has toggled, so isChecked gives the new state in the
        // branches below.
        if (preference.getKey().equals("write_tag")) {
        	AppUtils.showSingleChoiceDialog(this, getString(R.string.select_nfc), null, R.array.tag_kind, 0, (dialog, index) -> {
                Intent writerIntent = new Intent(this, NFCWriter.class);
                // Dialog choice 0 writes the no-disturb link to the tag; any other choice writes
                // the schedule link.
                String nfcUrl = index == 0 ?
                        "http://tags.example/go_nodisturb" : "http://tags.example/go_schedule";
                writerIntent.putExtra("url", nfcUrl);
                startActivity(writerIntent);
            });
        } else if (preference.getKey().equals("week_schedule")) {
            if(((CheckBoxPreference)preference).isChecked()){
            	extraSchedulePref.setEnabled(false);
				monPref.setEnabled(true);
				tuePref.setEnabled(true);
				wedPref.setEnabled(true);
				thuPref.setEnabled(true);
				friPref.setEnabled(true);
				satPref.setEnabled(true);
				sunPref.setEnabled(true);
            } else {
            	extraSchedulePref.setEnabled(true);
				monPref.setEnabled(false);
				tuePref.setEnabled(false);
				wedPref.setEnabled(false);
				thuPref.setEnabled(false);
				friPref.setEnabled(false);
				satPref.setEnabled(false);
				sunPref.setEnabled(false);
            }
	        // The service and widget are told to re-check the no-disturb state after this handler
	        // returns.
	        handler.post(checkNodisturbRunnable);
        } else if (preference.getKey().equals("nodisturb")) {
            if(!((CheckBoxPreference)preference).isChecked()){
	        	schedulePref.setEnabled(true);
            } else {
            	schedulePref.setEnabled(false);
            }
	        handler.post(checkNodisturbRunnable);
        } else if (preference.getKey().equals("star_phone")){
        	if(!((CheckBoxPreference)preference).isChecked()){
        		SharedPreferences.Editor edit = IMApp.prefs.edit();
        		// Turning star_phone off also drops the stored bypass entry.
        		edit.remove("bypass");
        		edit.apply();
            }
        } else if (preference.getKey().equals("choose_contact")){
        	Intent intent = new Intent(this, contactActivity.class);
    		startActivity(intent);
        } else if (preference.getKey().equals("repeat_call")) {
            // If the request result is not granted, the checkbox is unchecked again; the
            // subscription is kept in disposables until onDestroy.
            disposables.add(PermissionHelper.with(IMMain.this).permissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_PHONE_STATE)
                    .request()
                    .subscribe(result -> {
                        if (!result.isGranted()) {
                            ((CheckBoxPreference) preference).setChecked(false);
                        }
                    }));
        } else if (preference.getKey().equals("schedule")) {
	        handler.post(checkTimeRunnable);
        } else if (preference.getKey().equals("rateit")) {
	        Uri uri = Uri.parse("market://details?id=com.blogspot.renrelio.imnodisturb");
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
        } else if (preference.getKey().equals("report")) {
	        Uri uri = Uri.parse("mailto:help@support.example");
	        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	        startActivity(intent);
        } else if (preference.getKey().equals("disclaimer_screen")) {
	        Uri uri = Uri.parse("http://blog.example");
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
        } else if (preference.getKey().equals("extra_schedule")) {
        	Intent intent = new Intent(this, IMSchedule.class);
			startActivity(intent);
        } else if (preference.getKey().equals("example")) {
            Uri uri = Uri.parse("http://blog.example/2013/11/nodisturb-scheduling-example.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if(preference.getKey().equals("auto_sms")) {
            // Same pattern as repeat_call, for the SMS permissions.
            disposables.add(PermissionHelper.with(IMMain.this).permissions(Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.SEND_SMS)
                    .request()
                    .subscribe(result -> {
                        if (!result.isGranted()) {
                            ((CheckBoxPreference) preference).setChecked(false);
                        }
                    }));
        }

        // Falls through to the base class for every key, including ones not handled above.
        return super.onPreferenceTreeClick( preferenceScreen, preference );
    }

	// if week schedule changed, update time table.
	public Preference.OnPreferenceChangeListener changeListener = (pref, newValue) -> {
		((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		// The change listener runs before the new value is persisted, so posting the time check
		// defers it until after the value is stored; returning true lets the change be saved.
		handler.post(this.checkTimeRunnable);
		return true;
	};

	// update all preference.
	@Override
	public void update(Observable observable, Object data) {
		// Observers may be notified from any thread, so the rebuild is posted to the main-thread
		// handler.
		handler.post(() -> setupPreferences());
	}

	// starts the sensor service
	public Runnable sensorRunnable = () -> {
		Intent intent = new Intent(IMMain.this, SensorService.class);
		// ContextCompat uses startForegroundService on API 26 and later and plain startService
		// before that.
		ContextCompat.startForegroundService(getApplicationContext(), intent);
	};
	// asks the sensor service to re-check the schedule time
	public Runnable checkTimeRunnable = () -> {
		Intent intent = new Intent(IMMain.this, SensorService.class);
		intent.putExtra("checkTime", true);
		ContextCompat.startForegroundService(getApplicationContext(), intent);
	};
	// asks the sensor service to re-check the no-disturb state and refreshes the widget
	public Runnable checkNodisturbRunnable = () -> {
		Intent intent = new Intent(IMMain.this, SensorService.class);
		intent.putExtra("checkNodisturb", true);
		ContextCompat.startForegroundService(getApplicationContext(), intent);
				
		intent = new Intent(IMMain.this, IMWidget.class);
		intent.setAction("com.blogspot.renrelio.imnodisturb.update");
		sendBroadcast(intent);
	};

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so returning from the access settings screen without granting
		// shows the toast again.
		if (!IMApp.ensureDndAccess(this)) {
			AppUtils.makeShortToast(this, getString(R.string.no_disturb_not_enabled));
		}
	}
}
