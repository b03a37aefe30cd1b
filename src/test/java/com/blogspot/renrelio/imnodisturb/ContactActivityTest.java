/*
 * Robolectric tests for contactActivity against a fake contacts provider. They cover listing
 * contacts under letter headers, toggling bypass numbers that are saved to the "bypass" preference
 * on back, filtering by typed text, closing on a refused permission, and the adapter's header and
 * section arithmetic. setUp runs io-scheduler work inline, registers the provider under the
 * contacts authority and grants READ_CONTACTS, so open() returns a screen that is already filled.
 */
package com.blogspot.renrelio.imnodisturb;

import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;
import unnamed.PermissionHelperTest;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
	/**
	 * Columns of the fake phone rows; data1 holds the number.
	 */
	static final String[] COLUMNS = {"_id", "display_name", "data1", "contact_id"};

	public static class Contacts extends ContentProvider {
		/**
		 * Each row is a name and then a number. The row's index also serves as its _id and
		 * contact_id.
		 */
		static final String[][] ROWS = {{"Alice", "5551"}, {"Amy", "5552"}, {"Carl", "7771"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the phone-data URI is answered; any other query gets null.
			if (!uri.equals(Phone.CONTENT_URI)) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (int i = 0; i < ROWS.length; i++) {
				// A selection starting with data1 filters on the number, and any other selection
				// filters on the name. For example, the argument "555%" keeps Alice and Amy by
				// number.
				String value = ROWS[i][selection != null && selection.startsWith("data1") ? 1 : 0];
				// The % wildcards are stripped and a prefix test stands in for LIKE. With no
				// selection, all three rows are returned.
				if (selection == null || value.startsWith(args[0].replace("%", ""))) {
					cursor.addRow(new Object[]{i, ROWS[i][0], ROWS[i][1], i});
				}
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// Cleared so the assertNull checks see only a dialog made during this test.
		AppUtils.progressDialog = null;
		// Runs io-scheduler work on the calling thread so queries finish before the assertions.
		RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
	}

	@After
	public void resetRx() {
		RxJavaPlugins.reset();
	}

	static contactActivity open() {
		contactActivity activity = Robolectric.buildActivity(contactActivity.class).setup().get();
		// Runs posted main-thread work so the list is filled before returning.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Each row as its header letter or "name number icon". */
	static String rows(contactActivity activity) {
		ListView list = activity.getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh through the adapter rather than read from on-screen
			// children, so rows outside the visible area are included.
			View row = list.getAdapter().getView(i, null, list);
			// Header rows are bare TextViews; contact rows are layouts with name, phone and icon.
			if (row instanceof TextView) {
				rows.append(((TextView) row).getText());
			} else {
				ImageView icon = row.findViewById(R.id.image);
				rows.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
						.append(((TextView) row.findViewById(R.id.phone)).getText())
						.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.phone ? " *" : "");
			}
			rows.append(',');
		}
		return rows.toString();
	}

	@Test
	public void listsContactsTogglesNumbersAndSavesThemOnBack() {
		// Seeds the bypass list with Carl's number so his row starts marked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("bypass", "{\"bypassNumbers\":[\"7771\"]}").commit();
		contactActivity activity = open();
		assertNull(AppUtils.progressDialog);
		assertEquals("A,Alice 5551,Amy 5552,C,Carl 7771 *,", rows(activity));
		ListView list = activity.getListView();
		// Position 1 is Alice, after the A header at 0. Position 4 is Carl, after the C header at
		// 3. Clicking toggles each.
		activity.onListItemClick(list, null, 1, 0);
		activity.onListItemClick(list, null, 4, 2);
		assertEquals("A,Alice 5551 *,Amy 5552,C,Carl 7771,", rows(activity));
		// Back saves the toggled set: Alice is added and Carl is removed, leaving only 5551.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals("{\"bypassNumbers\":[\"5551\"]}", PreferenceManager.getDefaultSharedPreferences(activity).getString("bypass", null));
	}

	@Test
	public void typingFiltersLettersByNameAndDigitsByNumber() {
		contactActivity activity = open();
		TextView edit = activity.findViewById(R.id.edit);
		// Kept so the test can check that the adapter's first cursor is closed once filtering
		// swaps it.
		Cursor first = ((contactActivity.ContactCursorAdapter) activity.getListView().getAdapter()).getCursor();
		edit.setText("C");
		assertTrue(first.isClosed());
		assertEquals("C,Carl 7771,", rows(activity));
		// Digits filter by number, so "555" matches 5551 and 5552.
		edit.setText("555");
		assertEquals("A,Alice 5551,Amy 5552,", rows(activity));
	}

	@Test
	public void refusedPermissionClosesTheScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CONTACTS);
		contactActivity activity = open();
		// Answers the pending permission prompt with a refusal.
		PermissionHelperTest.answer(READ_CONTACTS, PackageManager.PERMISSION_DENIED);
		assertTrue(activity.isFinishing());
		assertNull(AppUtils.progressDialog);
	}

	@Test
	public void adapterPlacesOneHeaderBeforeEachLetter() {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Three A names and then two C names make five contacts, each _id equal to its row index.
		for (String name : "A,A,A,C,C".split(",")) {
			cursor.addRow(new Object[]{cursor.getCount(), name, "1", 0});
		}
		contactActivity activity = open();
		contactActivity.ContactCursorAdapter adapter = activity.new ContactCursorAdapter(activity, R.layout.contact_item, cursor);
		// Five contacts plus the A and C headers give seven positions.
		assertEquals(7, adapter.getCount());
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			types.append(adapter.getItemViewType(i));
		}
		// Type 1 marks the headers at positions 0 and 4; the rest are contact rows.
		assertEquals("1000100", types.toString());
		// Position 5 skips the two headers before it and maps to cursor row 3, whose _id is 3.
		assertEquals(3, ((Cursor) adapter.getItem(5)).getLong(0));
		// Header positions have no cursor item.
		assertNull(adapter.getItem(4));
		// Sections follow the alphabet rather than the headers present, so C is section 2 even
		// though only two letters appear.
		assertEquals(0, adapter.getSectionForPosition(3));
		assertEquals(2, adapter.getSectionForPosition(4));
		// Section 1, B, has no rows, so it resolves to the next header at 4. Section 3, D, lies
		// past the end and resolves to the count, 7.
		assertEquals(4, adapter.getPositionForSection(1));
		assertEquals(7, adapter.getPositionForSection(3));
		// An empty cursor yields no header rows at all.
		assertEquals(0, activity.new ContactCursorAdapter(activity, R.layout.contact_item, new MatrixCursor(COLUMNS)).getCount());
	}
}
