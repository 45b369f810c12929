package de.dallatix.gps.mde;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's SMS store (content://sms/inbox), which the host lacks: an inbox table in memory. */
public class FakeSmsProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the store with the given messages as {address, body, read (0/1)}, dated one minute apart. */
    public static FakeSmsProvider install(String[]... messages) {
        FakeSmsProvider provider = Robolectric.setupContentProvider(FakeSmsProvider.class, "sms");
        long date = System.currentTimeMillis();
        for (String[] m : messages) {
            ContentValues row = new ContentValues();
            row.put("address", m[0]);
            row.put("body", m[1]);
            row.put("read", Integer.parseInt(m[2]));
            // Each row is dated one minute before the previous one, so the first message is the
            // newest: three messages are 1, 2 and 3 minutes old.
            row.put("date", date -= 60_000);
            provider.db.insert("inbox", null, row);
        }
        return provider;
    }

    public int unread() {
        try (Cursor c = db.rawQuery("SELECT _id FROM inbox WHERE read = 0", null)) {
            return c.getCount();
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that exists only in memory.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        return db.query(uri.getLastPathSegment(), columns, selection, args, null, null, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getLastPathSegment(), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
