/*
 * Backs up the shared-preferences file imapp_user_pref through Android's backup service and keeps
 * a per-install random ID in that file. getUniqueId creates the ID on first use and saves it. It
 * then tells the lazily created shared BackupManager that data changed, so the next backup
 * includes the new ID. onCreate registers the helper that copies the file.
 */
package com.blogspot.renrelio.Utility;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IMBackupAgent extends BackupAgentHelper {
	public static BackupManager backupManager;
    public static final String PREF_FILE_NAME = "imapp_user_pref";
    public static final String BACKUP_KEY_PREFS = "prefs";
    public static Object lock = new Object();
    
    public static BackupManager getBackupManager(Context context){
    	synchronized (lock) {
    		// Created once under lock; later calls reuse the same instance.
    		if(backupManager == null){
				backupManager = new BackupManager(context);
			}
    		return backupManager;
		}
    }

    public static String getUniqueId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        String uniqueId = pref.getString("PREF_UNIQUE_ID", null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PREF_UNIQUE_ID", uniqueId);
            // commit writes synchronously, so the ID is on disk before dataChanged schedules a
            // backup.
            editor.commit();

            getBackupManager(context).dataChanged();
        }

        return uniqueId;
    }

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREF_FILE_NAME);
        addHelper(BACKUP_KEY_PREFS, helper);
    }
}
