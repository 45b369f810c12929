/*
 * Stores tracking records (GPS positions, battery levels, other values and events) in one SQLite
 * table and uploads rows not yet sent to a configured server. init creates a process-wide instance
 * and getInstance fetches it. open or open(db) must set the database handle before any query,
 * insert or sync, because every such method uses that handle. The create methods stamp each row
 * with the current time and the unsynced flag, then write it through save. performSync walks the
 * unsynced rows, posts each one with doRest and marks it synced, stopping at the first failure so
 * the remaining rows are retried on a later run.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataSource {

    private static final String TAG = "Tracking";

    /**
     * Table name used by every query here; each row holds one record, and the type column tells
     * the kinds apart.
     */
    public static final String TABLE_PAUSEN = "tracking";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DIENSTNUMMER = "dienstnummer";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_WERT = "wert";
    public static final String COLUMN_SYNCED = "synced";

    /**
     * Values of the type column: GPS rows carry lat and lng with an empty wert, while rows from
     * createValueEntry and createEventEntry carry zero coordinates and their payload in wert.
     */
    public static final String TYPE_GPS = "G";
    public static final String TYPE_AKKU = "B";
    public static final String TYPE_AUTOMAT = "S";
    public static final String TYPE_EVENT = "E";

    /**
     * Column list returned by getAll and getUnsynced; performSync looks columns up by name, so its
     * reads do not depend on this order.
     */
    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_DIENSTNUMMER,
            COLUMN_CREATED, COLUMN_TYPE, COLUMN_LAT, COLUMN_LNG, COLUMN_WERT, COLUMN_SYNCED};

    /**
     * Set by open; it stays null until then, so every method that touches it throws before open
     * has been called.
     */
    private SQLiteDatabase database;
    Context context;

    private static TrackingDataSource instance;

    /**
     * Replaces any earlier instance; the new one has no database until open is called on it.
     */
    public static void init(Context context) {
        instance = new TrackingDataSource(context);
    }

    /**
     * Returns null before init has run; TrackingSyncJobService catches the resulting
     * NullPointerException.
     */
    public static TrackingDataSource getInstance() {
        return instance;
    }

    public TrackingDataSource(Context context) {
        this.context = context;
    }

    /**
     * Takes the writable database from the shared DatabaseHelper; calling it again only replaces
     * the stored handle.
     */
    public SQLiteDatabase open() throws SQLException {
        database = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        return database;
    }

    /**
     * Adopts a handle the caller already holds instead of asking DatabaseHelper for one.
     */
    public SQLiteDatabase open(SQLiteDatabase db) throws SQLException {
        database = db;
        return database;
    }

    /**
     * Once the handle is closed, performSync returns false until open is called again.
     */
    public void close() {
        if (database != null && database.isOpen())
            database.close();
    }

    public File export() {
        File output = DatabaseHelper.getInstance(this.context).export();
        return output;
    }

    /**
     * Deletes every row created more than 90 days before now, whether synced or not. created holds
     * Timestamp.toString text with the year first, and this pattern has the same year-first
     * layout, so comparing them as strings orders them by time.
     */
    public void clean() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -90);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        database.beginTransaction();
        int deleted = database.delete(TABLE_PAUSEN, "created < '" + fmt.format(cal.getTime()) + "'", null);
        database.setTransactionSuccessful();
        database.endTransaction();

        Logger.i(TAG, deleted + " Einträge aufgeräumt (created < '" + fmt.format(cal.getTime()) + "')");
    }

    /**
     * Returns one row as a map from column name to text; the map is empty when no row has that id.
     * A column whose read throws is reported silently to ACRA and left out, while the other
     * columns are still added.
     */
    public HashMap<String, String> getRow(long id) {
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c = database.query(TABLE_PAUSEN, null, COLUMN_ID + "=" + id, null, null, null, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            String str;
            for (int i = 0; i < c.getColumnCount(); i++) {

                try {
                    // integer columns are read as numbers, everything else as string
                    if (c.getType(i) == 1) {
                        str = String.valueOf(c.getInt(i));
                    } else {
                        str = c.getString(i);
                    }
                    map.put(c.getColumnName(i), str);
                } catch (Exception ex) {
                    ACRA.getErrorReporter().handleSilentException(ex);
                    ex.printStackTrace();
                }
            }
        }
        c.close();
        return map;
    }

    /**
     * Returns 0 without writing anything when location is null; otherwise it returns the row id
     * from save.
     */
    public long createLocationEntry(Location location) {
        if (location == null) return 0;
        ContentValues values = new ContentValues();
        // Timestamp.toString gives the text form that clean compares against and performSync
        // parses back with Timestamp.valueOf.
        values.put(TrackingDataSource.COLUMN_CREATED,
                new Timestamp(Calendar.getInstance().getTime().getTime()).toString());
        values.put(TrackingDataSource.COLUMN_DIENSTNUMMER,
                Tools.getDienstnummer(1));
        values.put(TrackingDataSource.COLUMN_TYPE, TrackingDataSource.TYPE_GPS);
        values.put(TrackingDataSource.COLUMN_LAT, location.getLatitude());
        values.put(TrackingDataSource.COLUMN_LNG, location.getLongitude());
        values.put(TrackingDataSource.COLUMN_WERT, "");
        values.put(TrackingDataSource.COLUMN_SYNCED, false);

        Log.d(TAG, "createLocationEntry: " + location);
        return save(-1, values);
    }

    /**
     * Stores a value that has no position, such as a battery level; lat and lng are written as 0.
     */
    public long createValueEntry(String type, String value) {
        ContentValues values = new ContentValues();
        values.put(TrackingDataSource.COLUMN_CREATED,
                new Timestamp(Calendar.getInstance().getTime().getTime()).toString());
        values.put(TrackingDataSource.COLUMN_DIENSTNUMMER,
                Tools.getDienstnummer(1));
        values.put(TrackingDataSource.COLUMN_TYPE, type);
        values.put(TrackingDataSource.COLUMN_LAT, 0);
        values.put(TrackingDataSource.COLUMN_LNG, 0);
        values.put(TrackingDataSource.COLUMN_WERT, value);
        values.put(TrackingDataSource.COLUMN_SYNCED, false);

        Log.d(TAG, "createValueEntry: type=" + type + ", value=" + value);
        return save(-1, values);
    }

    /**
     * Same row layout as createValueEntry, with the type fixed to event and the event name stored
     * in wert.
     */
    public long createEventEntry(String event) {
        ContentValues values = new ContentValues();
        values.put(TrackingDataSource.COLUMN_CREATED,
                new Timestamp(Calendar.getInstance().getTime().getTime()).toString());
        values.put(TrackingDataSource.COLUMN_DIENSTNUMMER,
                Tools.getDienstnummer(1));
        values.put(TrackingDataSource.COLUMN_TYPE, TrackingDataSource.TYPE_EVENT);
        values.put(TrackingDataSource.COLUMN_LAT, 0);
        values.put(TrackingDataSource.COLUMN_LNG, 0);
        values.put(TrackingDataSource.COLUMN_WERT, event);
        values.put(TrackingDataSource.COLUMN_SYNCED, false);

        Log.d(TAG, "createEventEntry: event=" + event);
        return save(-1, values);
    }

    /**
     * A rowId of -1 inserts and returns the new id, which SQLiteDatabase.insert gives as -1 on
     * failure. Any other id updates that row and is returned unchanged, whether or not a row
     * matched.
     */
    public long save(long rowId, ContentValues values) {
        if (rowId == -1) {
            rowId = database.insert(TABLE_PAUSEN, null, values);
        } else {
            // The id is the row key, so it is removed to keep the update from changing it; this
            // also changes the caller's ContentValues object.
            values.remove(COLUMN_ID);
            database.update(TABLE_PAUSEN, values, COLUMN_ID
                    + "=" + rowId, null);
        }
        return rowId;
    }

    public void delete(long l) {
        database.delete(TABLE_PAUSEN, COLUMN_ID
                + "=" + l, null);
    }

    public Cursor getAll() {
        return database.query(TABLE_PAUSEN, COLUMNS, null, null, null,
                null, null);
    }

    /**
     * synced is stored as 0 or 1 by the boolean puts in the create methods and in performSync.
     */
    public Cursor getUnsynced() {
        return database.query(TABLE_PAUSEN, COLUMNS, "synced = 0", null, null,
                null, null);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Shared by all instances; it is set while a sync runs, and a call that finds it set logs a
     * message and returns false.
     */
    public static boolean isSyncing = false;

    public boolean performSync() {
        // Builds the whole call stack into one string, used only in the log lines below.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String caller = "";
        for (StackTraceElement element : elements) {
            caller += element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber() + " > ";
        }
        if (!database.isOpen()) {
            Logger.i(TAG, "Database is closed. Called by " + caller);
            return false;
        }
        if (isSyncing) {
            Logger.i(TAG, "Sync is already running. Called by " + caller);
            return false;
        }
        isSyncing = true;
        Cursor cursor = null;
        try {
            cursor = this.getUnsynced();
            cursor.moveToFirst();
            // Having nothing to send counts as success.
            if (cursor.getCount() == 0) {
                isSyncing = false;
                return true;
            }

            Logger.i(TAG, "Sync " + cursor.getCount() + " entries for " + caller);

            int colId = cursor.getColumnIndex(COLUMN_ID);
            int colCreated = cursor.getColumnIndex(COLUMN_CREATED);
            int colDienstnummer = cursor.getColumnIndex(COLUMN_DIENSTNUMMER);
            int colType = cursor.getColumnIndex(COLUMN_TYPE);
            int colLat = cursor.getColumnIndex(COLUMN_LAT);
            int colLng = cursor.getColumnIndex(COLUMN_LNG);
            int colWert = cursor.getColumnIndex(COLUMN_WERT);
            int success = 0;
            while (!cursor.isAfterLast()) {
                // Parses created back from the Timestamp.toString text written by the create
                // methods.
                Timestamp created = Timestamp.valueOf(cursor.getString(colCreated));
                int id = cursor.getInt(colId);
                // dienstnummer is read as an integer and sent as decimal text. On the first failed
                // row the loop stops; rows already marked stay synced, so the next run starts with
                // the failed row.
                if (!doRest(id, created, String.valueOf(cursor.getInt(colDienstnummer)),
                        cursor.getString(colType), cursor.getDouble(colLat), cursor.getDouble(colLng), cursor.getString(colWert))) {
                    Logger.i(TAG, "Error in sync. Stopping task after " + success + " of " + cursor.getCount());
                    isSyncing = false;
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_SYNCED, true);
                // The row is marked synced only after doRest returned true, and the update goes
                // through the singleton's handle rather than this object's.
                TrackingDataSource.getInstance().save(id, values);
                success++;
                cursor.moveToNext();
            }
            isSyncing = false;
            Logger.i(TAG, "Sync is done. " + success + " of " + cursor.getCount() + " entries sent.");
            return true;
        } finally {
            isSyncing = false;
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns true when the row may be marked synced: it was sent, no server is configured, or the
     * server gave one of two errors treated as skip. Returns false for any other failure,
     * including I/O errors and an error reply that is not JSON, so performSync stops and the row
     * is retried later.
     */
    private boolean doRest(int rowId, Timestamp created, String serial, String type, double lat, double lng, String content) {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = null;
        SharedPreferences gps = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

        // Appends tracking to the sync_server base read from the gps preferences to form the
        // endpoint.
        String url = SyncActivity.tailingSlash(gps, "sync_server") + "tracking";
        // These values all mean no server is configured. The row then counts as done without
        // being sent.
        if (TextUtils.isEmpty(url) || "/".equals(url) || "/tracking".equals(url) || "tracking".equals(url)) {
            return true;
        }
        // Parkautomat and Wert both carry the row's wert text; APIAufrufZeitpunkt is the send time
        // and Zeitpunkt is the row's creation time, both in the same pattern.
        builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("DienstNummer", serial)
                .addFormDataPart("APIAufrufZeitpunkt", String.valueOf(DateFormat.format("dd_MM_yyyyTkk_mm_ss", Calendar.getInstance())))
                .addFormDataPart("Lat", String.valueOf(lat))
                .addFormDataPart("Lng", String.valueOf(lng))
                .addFormDataPart("Seriennummer", Consts.getSerial(context))
                .addFormDataPart("Zeitpunkt", String.valueOf(DateFormat.format("dd_MM_yyyyTkk_mm_ss", created)))
                .addFormDataPart("Type", type)
                .addFormDataPart("Parkautomat", content)
                .addFormDataPart("Wert", content);
        Log.i(TAG, "doRest: Send #" + rowId + " to " + url);
        Request request = new Request.Builder().url(url).addHeader("Accept", "application/json").post(builder.build()).build();
        try {
            Response resp = client.newCall(request).execute();
            String result = resp.body().string();
            // ErfassungSyncJobService.isSuccessful decides from the status code and body; on
            // failure the body is read as JSON with an errStatus field.
            if (!ErfassungSyncJobService.isSuccessful(resp.code(), result)) {
                String errstatus = "";
                try {
                    JSONObject json = new JSONObject(result);
                    // A JSON reply without errStatus also throws JSONException and ends in the
                    // path below.
                    errstatus = json.getString("errStatus");
                    Logger.i(TAG, "sending failed with error \"" + errstatus + "\"");
                    // catch specific errors ...
                    if ("ERROR: Ungültige Dienstnummer".equals(errstatus)) {
                        Logger.i(TAG, "Ungültige Dienstnummer \"" + serial + "\". Überspringe Eintrag");
                        // Returning true here lets performSync mark the row synced, so it is not
                        // sent again.
                        return true;
                    }
                    if ("ERROR: Tracking Eintrag existiert bereits in DB!".equals(errstatus)) {
                        Logger.i(TAG, "Eintrag bereits vorhanden. Überspringe Eintrag");
                        return true;
                    }
                } catch (JSONException e) {
                    // not ok and we can't parse the response
                    e.printStackTrace();
                    // This is thrown inside the outer try, so it is caught below and the method
                    // returns false.
                    throw new IOException("Request not successful - Invalid JSON returned from server");
                }

                // anything else is considered an error and should be retried
                Log.e(TAG, "doRest: Request not successful - " + errstatus);
                Log.e(TAG, "doRest: failed with code " + resp.code() + ", content was " + result);

                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "doRest: failed with error", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
