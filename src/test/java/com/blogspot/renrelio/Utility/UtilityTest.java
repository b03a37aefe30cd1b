/*
 * Robolectric tests for the flag picker dialog and the backup agent. The first test taps each flag
 * row and checks that the returned bitmap came from that row's drawable. The others check that the
 * install id is created once, stored in imapp_user_pref and reported to the backup manager, and
 * that the agent backs up that file under the key "prefs".
 */
package com.blogspot.renrelio.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupHelper;
import android.graphics.Bitmap;
import android.widget.ListView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.NationFlagAdapter;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	@Test
	public void flagPickerReturnsTheTappedFlag() {
		IMNationSelectDlg dialog = Robolectric.buildActivity(IMNationSelectDlg.class).setup().get();
		ListView list = dialog.getListView();
		assertEquals(NationFlagAdapter.flagIds.length, list.getCount());
		for (int i = 0; i < NationFlagAdapter.flagIds.length; i++) {
			// Every row is tapped in turn on the same dialog. Each tap replaces the result, so the
			// checks after it see only that row's flag.
			list.performItemClick(null, i, i);
			assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
			// The bitmap's source drawable is read from its shadow so it can be matched with the
			// row index.
			Bitmap flag = shadowOf(dialog).getResultIntent().getParcelableExtra("data");
			assertEquals(NationFlagAdapter.flagIds[i], shadowOf(flag).getCreatedFromResId());
		}
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void installIdIsKeptInUserPrefsAndBackedUp() {
		// Cleared so the manager whose count is checked below is the one made during this test.
		IMBackupAgent.backupManager = null;
		Application app = RuntimeEnvironment.getApplication();
		String id = IMBackupAgent.getUniqueId(app);
		// Only the length is checked: 36 characters, the length of a UUID string. The second call
		// must return the same id.
		assertEquals(36, id.length());
		assertEquals(id, IMBackupAgent.getUniqueId(app));
		assertEquals(id, app.getSharedPreferences("imapp_user_pref", 0).getString("PREF_UNIQUE_ID", null));
		// Two getUniqueId calls produce one data-changed call, so only the call that creates the
		// id notifies.
		assertEquals(1, shadowOf(IMBackupAgent.backupManager).getDataChangedCount());
	}

	@Test
	public void backupAgentBacksUpUserPrefsUnderPrefs() {
		IMBackupAgent agent = Robolectric.setupBackupAgent(IMBackupAgent.class);
		// Reads the dispatcher's private helper map by field name, since no getter exposes it.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertEquals(Collections.singleton("prefs"), helpers.keySet());
		assertArrayEquals(new String[]{"imapp_user_pref"}, ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups"));
	}
}
