/*
 * Full-screen, dialog-styled kiosk screen for placing phone calls, either to a number typed into a
 * field or to a contact picked from a list. onCreate queries every phone entry from the contacts
 * provider, sorted by display name, and hands the cursor to ContactCursor, which holds it until
 * onDestroy. Both the list click and the call button build an ACTION_CALL intent for a tel: URI
 * and then call startCallIntentWatcher.
 */
package de.dallatix.gps.mde.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dallatix.gps.mde.R;

public class PhoneActivity extends KioskActivity implements AdapterView.OnItemClickListener {
    private ContactCursor adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog theme goes to KioskActivity's onCreate, and the window is then set to fill
        // the whole screen.
        super.onCreate(savedInstanceState, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        setContentView(R.layout.activity_phone);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((Button) findViewById(R.id.buttonSave)).setText("Schließen");
        ((EditText) findViewById(R.id.editTextPhone)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onCallClick(null);
                return true;
            }
        });

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // With no selection every phone row is returned, so a contact with several numbers appears
        // once per number. The projection includes _ID, which CursorAdapter requires.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        adapter = new ContactCursor(this, cursor, 0);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the old cursor, so the contacts query is released together with the
        // activity.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's own cursor is moved to the clicked row, because the list shows the rows in
        // cursor order.
        Cursor value = adapter.getCursor();
        value.moveToPosition(position);
        String number = value.getString(value.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
        startCallIntentWatcher();
    }

    public void onExitClick(android.view.View v) {
        finish();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.editTextPhone).getWindowToken(), 0);

    }

    public void onCallClick(android.view.View v) {
        String number = ((EditText) findViewById(R.id.editTextPhone)).getText().toString();
        // An empty field does nothing; any other text goes into the tel: URI as typed.
        if (TextUtils.isEmpty(number))
            return;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
        startCallIntentWatcher();
    }


    /**
     * Shows each phone row as name over number, reading both columns by name from the cursor
     * passed in onCreate.
     */
    public static class ContactCursor extends CursorAdapter {
        public ContactCursor(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text1 = view.findViewById(android.R.id.text1);
            TextView text2 = view.findViewById(android.R.id.text2);

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            text1.setText(name);
            text2.setText(number);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            return view;
        }
    }
}
