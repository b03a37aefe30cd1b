/*
 * Shows the device's phone contacts in a list grouped under A–Z letter headers, where tapping a
 * row adds or removes its number from a bypass set stored as JSON in the default shared
 * preferences. onCreate loads that config, asks for READ_CONTACTS, then queries all phone rows off
 * the main thread and builds the adapter. Typing in the search box swaps in a new adapter over a
 * prefix-filtered cursor. The adapter puts one header row before each letter that has contacts, so
 * list positions map to cursor rows through tables built in its constructor. The config is written
 * back only when Back is pressed.
 */
package com.blogspot.renrelio.imnodisturb;

import android.Manifest;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import unnamed.AppUtils;
import unnamed.BypassConfig;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import unnamed.PermissionHelper;

public class contactActivity extends android.app.ListActivity {

    public ContentResolver contentResolver;
    public SharedPreferences preferences;
    public BypassConfig bypassConfig;
    public ContactCursorAdapter adapter;
    /**
     * Rows must be sorted by display name because AlphabetIndexer finds section boundaries by
     * searching the cursor in that order.
     */
    public String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /**
     * CursorAdapter needs the _ID column; DISPLAY_NAME feeds the indexer, and NUMBER is read in
     * bindView and onListItemClick.
     */
    public String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    public Gson gson = new Gson();
    /**
     * Holds the permission and query subscriptions so that onDestroy can drop them before a late
     * result reaches a finished activity.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.contacts);

        EditText editText = findViewById(R.id.edit);
        editText.addTextChangedListener(new TextWatcher() {

            // Decides which query runs. Text that Integer cannot parse takes the name path, such
            // as an empty box or "12345678901", which is beyond int range.
            private boolean isNumeric(String str) {
                try {
                    Integer.valueOf(str);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit builds a fresh cursor and adapter, so the section tables match the new
                // rows; the old cursor is closed first because nothing else closes it once its
                // adapter is dropped.
                if (isNumeric(s.toString())) {
                    Cursor cursor = adapter.queryByNumber(s.toString());
                    // A null cursor from the provider leaves the current list unchanged.
                    if (cursor == null) {
                        return;
                    }

                    adapter.getCursor().close();
                    adapter = new ContactCursorAdapter(contactActivity.this, R.layout.contact_item, cursor);
                    getListView().setAdapter(adapter);
                } else {
                    Cursor cursor = adapter.queryByName(s.toString());
                    if (cursor == null) {
                        return;
                    }

                    adapter.getCursor().close();
                    adapter = new ContactCursorAdapter(contactActivity.this, R.layout.contact_item, cursor);
                    getListView().setAdapter(adapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses BypassConfig.defaultJson() when nothing has been saved yet.
        String jsonData = preferences.getString("bypass", BypassConfig.defaultJson());
        bypassConfig = gson.fromJson(jsonData, BypassConfig.class);

        contentResolver = getContentResolver();

        // The progress dialog stays up until the contacts arrive or permission is refused, and
        // both paths dismiss it.
        AppUtils.showNonCancelableProgress(this, getString(R.string.loading));
        disposables.add(PermissionHelper.with(this)
                .permissions(new String[]{Manifest.permission.READ_CONTACTS})
                .request()
                .subscribe(result -> {
                    if (result.isGranted()) {
                        // The query runs on the io scheduler, and the cursor comes back on the
                        // main thread, where the adapter is built and attached.
                        disposables.add(Observable.fromCallable(() -> contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                projection,
                                null,
                                null,
                                sortOrder))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(cursor -> {
                                    adapter = new ContactCursorAdapter(this, R.layout.contact_item, cursor);
                                    getListView().setAdapter(adapter);

                                    AppUtils.dismissProgress();
                                }));
                    } else {
                        AppUtils.dismissProgress();
                        // Without contact access there is nothing to show, so the screen closes.
                        finish();
                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing disposes any pending subscriptions. The adapter is still null if loading never
        // finished.
        disposables.clear();
        if (adapter != null) {
            adapter.getCursor().close();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is the only place edits to bypassConfig are saved. commit writes synchronously, so
        // the new JSON is stored before finish runs.
        if ( keyCode == KeyEvent.KEYCODE_BACK ){
            String json = gson.toJson(bypassConfig);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("bypass", json);
            editor.commit();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition goes through the adapter's getItem, which turns the list position into
        // a cursor row and returns the cursor moved there. Headers never reach here because
        // isEnabled is false for them.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (bypassConfig.bypassNumbers.contains(phoneNumber)) {
            bypassConfig.bypassNumbers.remove(phoneNumber);
        } else {
            bypassConfig.bypassNumbers.add(phoneNumber);
        }
        // Rebinds the visible rows so the icon chosen in bindView shows the toggled state.
        adapter.notifyDataSetChanged();
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Created once per inflated row in newView and kept as the view's tag, so bindView skips the
     * findViewById lookups.
     */
    public class ContactViewHolder {
        public ImageView photo;
        public TextView nameView;
        public TextView phoneView;
    }
    public class ContactCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {

        public static final int VIEW_TYPE_ITEM = 0;
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_EXTRA = 2;

        /**
         * A section index is the letter's place in the A–Z alphabet, from 0 to 25.
         */
        public AlphabetIndexer indexer;
        /**
         * Despite its name, holds the section indices that have at least one contact, in ascending
         * order, not positions.
         */
        public int[] sectionStarts;
        /**
         * Maps each present section to the number of present sections before it, which is the
         * number of headers above its first row.
         */
        public Map<Integer, Integer> offsetMap;
        /**
         * Once the constructor finishes, maps each present section to the list position of its
         * header.
         */
        public Map<Integer, Integer> positionMap;

        /**
         * Worked example with Amy, Ann and Cid at cursor rows 0 to 2: positionMap starts as {0:0,
         * 2:2}, sectionStarts is [0, 2] and offsetMap is {0:0, 2:1}. After the shift, positionMap
         * is {0:0, 2:3}, giving the list header A, Amy, Ann, header C, Cid.
         */
        public ContactCursorAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor);
            indexer = new AlphabetIndexer(cursor,
                    cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME),
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            positionMap = new TreeMap<>();
            offsetMap = new HashMap<>();
            // Walk backwards so each section ends up mapped to its first cursor row
            int position = super.getCount() - 1;
            while (position >= 0) {
                positionMap.put(indexer.getSectionForPosition(position), position);

                position -= 1;
            }
            sectionStarts = new int[positionMap.keySet().size()];
            int offset = 0;
            for (int key : positionMap.keySet()) {
                offsetMap.put(key, offset);
                sectionStarts[offset] = key;

                offset += 1;
            }
            // Shift each section start by the number of headers placed before it
            for (int key : positionMap.keySet()) {
                positionMap.put(key, positionMap.get(key) + offsetMap.get(key));
            }
        }

        public Cursor queryByNumber(String phoneNumber) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
            // Appends one % so LIKE matches a prefix; "55" becomes "55%".
            String[] selectionArgs = new String[] {String.format("%s%%", phoneNumber)};

            // Passes a null projection, so the provider returns its default columns. The shared
            // sort order keeps the ordering the indexer needs.
            return contentResolver.query(uri, null, selection, selectionArgs, sortOrder);
        }

        /**
         * Same prefix match as queryByNumber, applied to DISPLAY_NAME.
         */
        public Cursor queryByName(String name) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            String[] selectionArgs = new String[] {String.format("%s%%", name)};

            return contentResolver.query(uri, null, selection, selectionArgs, sortOrder);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            final String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A number in the bypass set gets the app's phone icon; any other number gets the
            // system call icon.
            if (bypassConfig.bypassNumbers.contains(phoneNumber)) {
                holder.photo.setImageResource(R.drawable.phone);
            } else {
                holder.photo.setImageResource(android.R.drawable.ic_menu_call);
            }
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            holder.phoneView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            // An empty cursor has no sections, so no header rows are added either.
            if (super.getCount() == 0) {
                return 0;
            }
            // Adds one row per letter present; three contacts under A and C give 3 + 2 = 5.
            return super.getCount() + sectionStarts.length;
        }

        @Override
        public Object getItem(int position) {
            // Turns a list position into a cursor row by subtracting the headers above it and its
            // own section header. In the example, position 4 in section C maps to 4 - 1 - 1 = row
            // 2. Headers return null.
            if (getItemViewType(position) == VIEW_TYPE_ITEM) {
                return super.getItem(position - offsetMap.get(getSectionForPosition(position)) - 1);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // A position is a header exactly when it equals the header position of the section it
            // falls in.
            if (position == getPositionForSection(getSectionForPosition(position))) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ITEM;
        }

        /**
         * A letter with no contacts resolves to the header of the next letter that has some, so
         * with A and C present, B gives 3. A letter past the last one, such as Z, gives
         * getCount(), which is 5 here.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            if (!offsetMap.containsKey(sectionIndex)) {
                int index = 0;
                int size = sectionStarts.length;
                while (index < size && sectionIndex > sectionStarts[index]) {
                    index += 1;
                }
                if (index == size) {
                    return getCount();
                }
                return indexer.getPositionForSection(sectionStarts[index]) + offsetMap.get(sectionStarts[index]);
            }
            // The indexer's first cursor row for the letter plus the headers above it gives the
            // header position; for C that is 2 + 1 = 3.
            return indexer.getPositionForSection(sectionIndex) + offsetMap.get(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            int index = 0;
            int size = sectionStarts.length;
            // Counts the present sections whose header is at or before the position and returns
            // the last one counted. Position 2 passes only A's header at 0, so it belongs to
            // section 0.
            while (index < size && position >= positionMap.get(sectionStarts[index])) {
                index += 1;
            }
            return sectionStarts[index - 1];
        }

        @Override
        public Object[] getSections() {
            // AlphabetIndexer returns one letter string per letter of its alphabet, so a section
            // index selects its letter here.
            return indexer.getSections();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header rows are inflated from their own layout. Because of getViewTypeCount, any
            // recycled view handed in here is a header view.
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                if (convertView == null) {
                    convertView = contactActivity.this.getLayoutInflater().inflate(R.layout.header, parent, false);
                }

                TextView headerView = convertView.findViewById(R.id.header);
                headerView.setText((String) getSections()[getSectionForPosition(position)]);
                return convertView;
            }
            // Skip the headers before this row to reach the cursor position
            return super.getView(position - offsetMap.get(getSectionForPosition(position)) - 1, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // Two types, item 0 and header 1, keep recycled header views and contact views apart.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != VIEW_TYPE_HEADER;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is attached once per inflated view and reused by every later bindView on
            // that view.
            View view = super.newView(context, cursor, parent);
            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.photo = view.findViewById(R.id.image);
            holder.phoneView = view.findViewById(R.id.phone);
            view.setTag(holder);
            return view;
        }

    }
}
