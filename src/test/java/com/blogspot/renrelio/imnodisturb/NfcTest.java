/*
 * Robolectric tests for NFC. Reading an NDEF URI tag through NFCActivity toggles a preference and
 * starts SensorService. Writing goes from IMMain's write_tag choice to NFCWriter, which writes one
 * URI record to a tag backed by a proxy tag service. The error test covers NFC switched off,
 * missing NFC hardware, and tags that are too small, read-only or without NDEF.
 */
package com.blogspot.renrelio.imnodisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	Application app = RuntimeEnvironment.getApplication();
	NdefMessage written;

	@Before
	public void forgetPreferences() {
		IMApp.prefs = null;
		AppUtils.choiceDialog = null;
	}

	Intent readTag(String uri) {
		// A well-known URI record whose leading zero byte is the NFC URI prefix code for no
		// prefix, so the payload carries the whole URI.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], ("\0" + uri).getBytes());
		Robolectric.buildActivity(NFCActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)})).setup();
		ShadowLooper.idleMainLooper();
		// Returns the started service, or null when the tag's URI is not acted on.
		return shadowOf(app).getNextStartedService();
	}

	// An NDEF tag whose tag service accepts every call and keeps the message written.
	Tag ndefTag(int state, int max) {
		Bundle extras = new Bundle();
		// Ndef reads its card state and maximum size from these extras. The tests use 2 for a
		// writable tag and 1 for one that gives the read-only toast.
		extras.putInt("ndefcardstate", state);
		extras.putInt("ndefmaxlength", max);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (p, m, a) -> {
			if (m.getName().equals("ndefWrite")) written = (NdefMessage) a[1];
			// Answers true for boolean methods, 0 for int ones and null otherwise, so connect and
			// write calls go through.
			return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
		});
		// A tag with a one-byte id, the single NDEF technology with its extras, and the proxy as
		// its service.
		Tag tag = new Tag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0, 0, service);
		tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's connect() leaves this unset
		return tag;
	}

	void assertToast(int text) {
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	NfcAdapter adapter(boolean enabled) {
		// Both the hardware flag and the package feature are set so that getDefaultAdapter returns
		// an adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	@Test
	public void appTagTogglesNodisturbAndStartsService() {
		// The go_nodisturb path flips nodisturb from its default of off to on.
		Intent service = readTag("http://tags.example/go_nodisturb");
		assertTrue(IMApp.prefs.getBoolean("nodisturb", false));
		assertEquals("No Disturb Now", ShadowToast.getTextOfLatestToast());
		assertEquals(SensorService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("checkNodisturb", false));
	}

	@Test
	public void scheduleTagTogglesScheduleAndOtherUrisAreIgnored() {
		// Another path on the same host starts nothing, shows no toast and writes neither flag.
		assertNull(readTag("http://tags.example/go_other"));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(IMApp.prefs.contains("nodisturb") || IMApp.prefs.contains("schedule"));
		assertTrue(readTag("http://tags.example/go_schedule").getBooleanExtra("checkTime", false));
		assertTrue(IMApp.prefs.getBoolean("schedule", false));
		assertEquals("Schedule On", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writeTagChoiceStartsWriterThatWritesOneUriRecord() {
		NfcAdapter adapter = adapter(true);
		IMMain main = Robolectric.buildActivity(IMMain.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		main.onPreferenceTreeClick(main.getPreferenceScreen(), main.findPreference("write_tag"));
		// Item 1 of the choice dialog is the schedule tag, as the url extra below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(NFCWriter.class.getName(), start.getComponent().getClassName());
		assertEquals("http://tags.example/go_schedule", start.getStringExtra("url"));

		var writer = Robolectric.buildActivity(NFCWriter.class, start).setup();
		// Takes the intent foreground dispatch would send and adds a tag to it, imitating a tag
		// being touched.
		Intent dispatch = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
		// A 100-byte maximum is enough for the message, so the write succeeds.
		writer.newIntent(new Intent(dispatch).putExtra(NfcAdapter.EXTRA_TAG, ndefTag(2, 100)));
		assertToast(R.string.write_success);
		assertTrue(writer.get().isFinishing());
		// Exactly one record is written, and its URI is the one the writer was asked to write.
		assertEquals(1, written.getRecords().length);
		assertEquals(Uri.parse("http://tags.example/go_schedule"), written.getRecords()[0].toUri());
	}

	@Test
	public void writerErrorsGiveTheirToasts() {
		// NFC exists but is off, so the writer shows a toast, opens wireless settings and
		// finishes.
		adapter(false);
		NFCWriter writer = Robolectric.buildActivity(NFCWriter.class).setup().get();
		assertToast(R.string.nfc_not_enabled);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(writer).getNextStartedActivity().getAction());
		assertTrue(writer.isFinishing());
		// Without hardware, the writer shows the unsupported toast and finishes.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		writer = Robolectric.buildActivity(NFCWriter.class).setup().get();
		assertToast(R.string.nfc_not_support);
		assertTrue(writer.isFinishing());
		// A 10-byte tag is too small, state 1 is read-only, and the mock tag offers no NDEF. Each
		// write returns false and shows its own toast.
		Tag[] tags = {ndefTag(2, 10), ndefTag(1, 100), ShadowNfcAdapter.createMockTag()};
		int[] toasts = {R.string.nfcBadSpaceErrorTitle, R.string.nfcReadOnlyError, R.string.nfcNoNdefErrorTitle};
		for (int i = 0; i < 3; i++) {
			assertFalse(writer.writeUrlToTag(writer, tags[i], "http://tags.example/go_nodisturb"));
			assertToast(toasts[i]);
		}
	}
}
