/*
 * Lists SMS messages in a full-screen kiosk window and lets the user flip each message's read flag
 * through a context menu. Each row opens that menu on a plain tap. The read flag is written to the
 * SMS inbox provider by _id, and the list is requeried. The list also reloads on resume and on
 * every SMS_RECEIVED broadcast while the activity is resumed. Destroying the activity broadcasts a
 * custom SMS_UPDATED action.
 */
package de.dallatix.gps.mde.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SMSActivity extends KioskActivity implements AdapterView.OnItemClickListener {
    /**
     * Created once. It is registered in onResume and unregistered in onPause, so those calls must
     * stay paired.
     */
    private IncomingSmsReceiver mIncomingSmsReceiver = new IncomingSmsReceiver();
    private MessageCursor adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // KioskActivity's onCreate takes the theme to apply.
        super.onCreate(savedInstanceState, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        setContentView(R.layout.activity_sms_list);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((Button) findViewById(R.id.buttonSave)).setText("Schließen");
        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        Cursor messages = Tools.queryViewableSms(this, false);
        adapter = new MessageCursor(this, messages, 0);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View arg1, int arg2, long id) {
        // A tap opens the same context menu as a long press.
        listView.showContextMenuForChild(arg1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor c = adapter.getCursor();
        c.moveToPosition(info.position);
        // A read column of 0 offers the first label, otherwise the second. Both use item ID 1, so
        // one handler serves both.
        boolean isRead = c.getInt(c.getColumnIndex("read")) == 0 ? true : false;
        if (isRead)
            menu.add(0, 1, 0, "Als gelesen makieren");
        else
            menu.add(0, 1, 0, "Als ungelesen makieren");
        // Order 99 keeps the cancel entry last. Selecting it only returns true from
        // onContextItemSelected.
        menu.add(0, 3, 99, "Abbrechen");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == 1) {
            Cursor c = adapter.getCursor();
            c.moveToPosition(menuInfo.position);
            // Writes true when the row's read column is 0 and false otherwise, so each use toggles
            // the flag.
            markSmsAsRead(c.getString(c.getColumnIndexOrThrow("_id")), c.getInt(c.getColumnIndex("read")) == 0 ? true : false);
            c.moveToFirst();
            // Replaces the cursor so the row shows its new state.
            updateList();
        }
        return true;
    }

    public void onExitClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, so listeners elsewhere can refresh their message counts or lists.
        sendBroadcast(new Intent("de.dallatix.Telephony.SMS_UPDATED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mIncomingSmsReceiver, intentFilter);
        // Requeries on each resume, picking up changes made while paused.
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mIncomingSmsReceiver);
    }

    private void markSmsAsRead(String id, boolean isRead) {
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        ContentValues values = new ContentValues();
        values.put("read", isRead);
        // The "_id = ?" selection limits the update to the one message row.
        getContentResolver().update(Consts.SMS_INBOX, values, selection, selectionArgs);
    }

    private void updateList() {
        Cursor messages = Tools.queryViewableSms(this, false);
        // changeCursor closes the previous cursor, so earlier cursors are not leaked.
        adapter.changeCursor(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds SMS cursor rows to sms_list_entry views, showing body, sender and formatted date.
     */
    public static class MessageCursor extends CursorAdapter {

        public MessageCursor(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String message = cursor.getString(cursor.getColumnIndex("body"));
            String number = cursor.getString(cursor.getColumnIndex("address"));
            boolean isRead = cursor.getInt(cursor.getColumnIndex("read")) == 0 ? true : false;
            ((TextView) view.findViewById(R.id.message)).setText(message);
            ((TextView) view.findViewById(R.id.number)).setText(number);
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            // The date column holds epoch milliseconds as text. A non-numeric value would make
            // Long.valueOf throw.
            cal.setTimeInMillis(Long.valueOf(date));
            ((TextView) view.findViewById(R.id.date)).setText(dateFormat.format(cal.getTime()));
            int color = context.getResources().getColor(android.R.color.primary_text_light);
            // Rows whose read column is 0 are drawn in dark red; all others use the primary light
            // text colour.
            if (isRead) {
                color = context.getResources().getColor(android.R.color.holo_red_dark);
            }
            ((TextView) view.findViewById(R.id.message)).setTextColor(color);
            ((TextView) view.findViewById(R.id.number)).setTextColor(color);
            ((TextView) view.findViewById(R.id.date)).setTextColor(color);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent; bindView fills the view afterwards.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.sms_list_entry, parent, false);
            return view;
        }


    }

    private class IncomingSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's content and simply requeries the list.
            updateList();
        }
    }
}
