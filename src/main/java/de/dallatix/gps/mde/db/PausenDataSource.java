/*
 * Stores break records ("Pausen") in the SQLite table pausen and exports, syncs and tidies them.
 * One shared instance, set up by init and reached through getInstance, holds the open database
 * that every query and write uses, so open (or open with a given database) must run before any
 * other instance method. Each save also rewrites the day's backup CSV through backupDaily and
 * exportToCsv. performSync sends unsynced rows one by one through Tools.doPauseRest and flags each
 * one synced; the static isSyncing flag stops a second run from starting while one is active. A
 * nested class derives the AES key that the static encrypt method uses.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.opencsv.CSVWriter;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;

/**
 * Diese Klasse kümmert sich um alles, was mit der Pausenzeiten-Tabelle zu tun hat.
 * 
 */
public class PausenDataSource {
	/**
	 * Log tag used by every Logger call in this class.
	 */
	private static final String TAG = "Pausenzeiten";
	
	/**
	 * Static, so it is shared by every instance. performSync sets it before its loop and clears it
	 * afterwards, and returns early while it is true.
	 */
	public static boolean isSyncing = false;
	
	/**
	 * Speicher für die Instanz der Klasse
	 */
	private static PausenDataSource instance;
	
	/**
	 * Dieser Wert muss am Anfang einmal gesetzt werden.
	 * 
	 * @param tContext
	 *            Ein Kontext (toller Parameter)
	 */
	public static void init(Context tContext) {
		// Replaces any earlier instance, so getInstance returns null until this has run once. The
		// new instance has no database until open is called on it.
		instance = new PausenDataSource(tContext);
	}
	
	/**
	 * @return Gibt die Instanz dieser Klasse zurück.
	 */
	public static PausenDataSource getInstance() {
		return instance;
	}
	
	
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Used for the database helper, the "gps" shared preferences and the device serial in file
	 * names.
	 */
	Context context;
	/**
	 * Marker for "no time set". getCurrentPauseId treats a row whose end equals this text as an
	 * open break, and getAllFromDay can leave such rows out.
	 */
	public static final String TIME_NULL = "1970-01-01 00:00:00.0";
	public static final String TIME_LOGOUT = "1970-01-01 23:59:59.9";
	/**
	 * Same text as TIME_NULL, so any query that compares against TIME_NULL also matches rows
	 * holding this value.
	 */
	public static final String TIME_LOGIN = "1970-01-01 00:00:00.0";


	public static final String TABLE_PAUSEN = "pausen";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DIENSTNUMMER = "dienstnummer";
	public static final String COLUMN_DIENSTZEIT = "dienstzeit";
	public static final String COLUMN_RAYON = "rayon";
	public static final String COLUMN_ZEIT_BEGIN = "zeit_begin";
	public static final String COLUMN_ZEIT_ENDE = "zeit_ende";
	public static final String COLUMN_SYNCED = "synced";
	public static final String COLUMN_DONE = "done";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_DELETED = "deleted";
	
	/**
	 * Projection used by getAll, getUnsynced and getAllFromDay. Their cursors therefore always
	 * carry every column that exportToCsv and performSync look up by name.
	 */
	public static final String[] COLUMNS = {
		COLUMN_ID,
		COLUMN_DIENSTNUMMER,
		COLUMN_DIENSTZEIT,
		COLUMN_RAYON,
		COLUMN_ZEIT_BEGIN,
		COLUMN_ZEIT_ENDE,
		COLUMN_SYNCED,
		COLUMN_DONE,
		COLUMN_CREATED,
		COLUMN_DELETED
	};

	
	
	public PausenDataSource(Context context) {
		this.context = context;
	}

    /**
     * Öffnet die Datenbank zum Lesen und Schreiben
     * @return Gib die Datenbank zurück.
     * @throws SQLException Wenn was schief gelaufen ist.
     */
    public SQLiteDatabase open() throws SQLException {
        // Keeps the helper's writable database in the field. Every later query in this class runs
        // on it.
        database = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        return database;
    }

    /**
     * Übernimmt eine bereits geöffnete Datenbank
     * @param tDatabase Die Datenbank
     * @return Selbe Datenbank die du übergeben hast
     * @throws SQLException passiert quasi "nie"
     */
    public SQLiteDatabase open(SQLiteDatabase tDatabase) throws SQLException {
        // Adopts a database that is already open instead of asking the helper. close will later
        // close this adopted database as well.
        database = tDatabase;
        return database;
    }

	
	public void close() {
        // Guarded so that calling it before open, or calling it twice, does nothing.
        if (database != null && database.isOpen()) {
            database.close();
        }
	}


    /**
     * Exportiert die Datenbank als Datei
     *
     * @return Der Pfad zur Datei
     */
    public File export() {
        return DatabaseHelper.getInstance(context).export();
    }


    public File exportUnsyncedToCsv(File tPathToSave, SyncActivity.SyncTask tTask, BaseDataResolver tResolver) throws IOException {
        Date lDate = Calendar.getInstance().getTime();

        // The name is made of the device serial, the date as ddMMyy and the time as kkmmss, joined
        // by underscores, so two exports in the same second get the same name and the later one
        // replaces the earlier.
        String filename = Consts.getSerial(tResolver.getContext()) + "_" + DateFormat.format("ddMMyy", lDate) + "_" +
                DateFormat.format("kkmmss", lDate) + "_pausenzeiten.txt";

        File file = new File(tPathToSave, filename );

        // Exports the rows with synced = 0 and deleted = 0. It does not mark them synced; only
        // performSync does that.
        return exportToCsv(getUnsynced(), file, tTask, tResolver);

    }

    public File exportAllToCsv(File tPathToSave, SyncActivity.SyncTask tTask, BaseDataResolver tResolver) throws IOException {
        Date lDate = Calendar.getInstance().getTime();

        String filename = Consts.getSerial(tResolver.getContext()) + "_" + DateFormat.format("ddMMyy", lDate) + "_" +
                DateFormat.format("kkmmss", lDate) + "_pausenzeiten-backup.txt";

        File file = new File(tPathToSave, filename );

        // Exports every row that is not marked deleted. The "-backup" suffix keeps this file apart
        // from the unsynced export.
        return exportToCsv(getAll(), file, tTask, tResolver);

    }

    private File exportToCsv(Cursor cursor, File tCsvFile, SyncActivity.SyncTask tTask, BaseDataResolver tResolver) throws IOException {

        // Writes the cursor's rows as CSV to tCsvFile and closes the cursor. It returns the file,
        // or null (and removes the file) when there were no rows. Any existing file is deleted
        // first so that old content never mixes with the new export.
        if ( tCsvFile.exists() ) {
            tCsvFile.delete();
        }

        int bAdd =0;

        cursor.moveToFirst();

        Logger.v(TAG,"Export " + cursor.getCount() + " entries");

        // Empty case: the cursor is closed and null is returned before any writer is opened, so no
        // empty file is left behind.
        if ( cursor.getCount() == 0 ) {
            cursor.close();
            tCsvFile.delete();
            return null;
        }

        // CSV
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(tCsvFile),
                        "windows-1252"));
        // Fields are separated by ';', no quote character is used, '"' is the escape character and
        // each line ends with CRLF. The text is encoded as windows-1252.
        CSVWriter csvWriter = new CSVWriter(writer, ';', '\0', '"', "\r\n");

        // Progress for the optional task goes from 0 up to the row count, one step per written
        // row.
        if (tTask != null) tTask.currentMax = cursor.getCount();
        if (tTask != null) tTask.currentNow = 0;

        // -----

        // Indices
        int lIndexDNr = cursor.getColumnIndex(PausenDataSource.COLUMN_DIENSTNUMMER);
        int lIndexRayon = cursor.getColumnIndex(PausenDataSource.COLUMN_RAYON);
        int lIndexDienstzeit = cursor.getColumnIndex(PausenDataSource.COLUMN_DIENSTZEIT);
        int lIndexCreated = cursor.getColumnIndex(PausenDataSource.COLUMN_CREATED);
        int lIndexBegin = cursor.getColumnIndex(PausenDataSource.COLUMN_ZEIT_BEGIN);
        int lIndexEnde = cursor.getColumnIndex(PausenDataSource.COLUMN_ZEIT_ENDE);

        String lRayon;

        String
                lDienstnummer,
                lDienstzeit
                ;

        // Resolver used below to turn a rayon id into its name from the master data.
        BaseDataResolver lResolver = BaseDataResolver.getInstance();

        // -----
        while (cursor.isAfterLast() == false) {

            // Rekonstruiere Zeit
            Timestamp lBegin = Timestamp.valueOf(cursor.getString(lIndexBegin));
            Timestamp lEnd = Timestamp.valueOf(cursor.getString(lIndexEnde));
            Timestamp lUsedTimestampForFilename;

            // The first CSV column uses the creation time and falls back to the break's begin time
            // when created is null.
            if ( cursor.getString(lIndexCreated) != null ) {
                lUsedTimestampForFilename = Timestamp.valueOf(cursor.getString(lIndexCreated));
            } else {
                lUsedTimestampForFilename = lBegin;
            }

            lDienstnummer = cursor.getString(lIndexDNr);
            lDienstzeit = cursor.getString(lIndexDienstzeit);

            // Rayon-Name aus den Stammdaten
            lRayon = lResolver.getData("Rayone", Integer.valueOf(cursor.getString(lIndexRayon)).intValue(), new String[]{"col_0"});

            // Column order: creation (or begin) time, begin as kk:mm, end as kk:mm, service
            // number, rayon name from the "Rayone" master data column col_0, service time, device
            // serial.
            String[] lLine = new String[]{
                    (String) DateFormat.format("dd.MM.yyTkk:mm:ss", lUsedTimestampForFilename),
                    (String) DateFormat.format("kk:mm", lBegin),
                    (String) DateFormat.format("kk:mm", lEnd),
                    lDienstnummer,
                    lRayon,
                    lDienstzeit,
                    Consts.getSerial(tResolver.getContext())
            };

            csvWriter.writeNext(lLine);
            // -----

            bAdd++;
            if (tTask != null) tTask.currentNow++;

            if (tTask != null) tTask.doProgress(null, "Export nach " + tCsvFile.getPath());

            cursor.moveToNext();
        }

        cursor.close();
        // Closing the CSV writer also closes the wrapped file stream and flushes its content.
        csvWriter.close();

        // bAdd counts the written lines. Because the empty case returned earlier, it is at least 1
        // here.
        if ( bAdd > 0 ) {
            return tCsvFile;
        } else {
            if ( tCsvFile.exists() ) {
                tCsvFile.delete();
            }
            return null;
        }
    }

	/**
	 * Setzt die Löschmarkierungen auf allen Einträgen
	 */
	public void clearTable() {
		ContentValues lValues = new ContentValues();
		lValues.put(PausenDataSource.COLUMN_DELETED, true);

        // Soft delete: only rows not yet flagged get deleted = true. The rows stay in the table
        // until clean removes them by age.
        database.update(PausenDataSource.TABLE_PAUSEN, lValues, PausenDataSource.COLUMN_DELETED + " = 0", null);
	}


    /**
     * Räumt die Datenbank auf: löscht alle Einträge, die älter als 90 Tage sind.
     */
    public void clean() {

        Calendar lCal = Calendar.getInstance();
        // The cutoff is now minus 90 days. It is formatted in the same fixed-width pattern that
        // save uses for created, so comparing the strings also orders them by time.
        lCal.add(Calendar.DATE, -90);
        SimpleDateFormat lSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        int lAnzahl;
        database.beginTransaction();
        // Hard delete by age that ignores the deleted flag. The returned count of removed rows is
        // logged below.
        lAnzahl = database.delete(PausenDataSource.TABLE_PAUSEN, PausenDataSource.COLUMN_CREATED + " < '" + lSdf.format(lCal.getTime()) + "'", null);

        database.setTransactionSuccessful();
        database.endTransaction();

        Logger.i(TAG, lAnzahl + " Einträge aufgeräumt (" + PausenDataSource.COLUMN_CREATED + " < '" + lSdf.format(lCal.getTime()) + "')");
    }

	public HashMap<String, String> getRow(long id) {
		HashMap<String, String> data = new HashMap<String, String>();

		// Reads every column of the row with this id. If no row matches, the cursor is empty and
		// an empty map is returned.
		Cursor c = database.query(PausenDataSource.TABLE_PAUSEN, null, PausenDataSource.COLUMN_ID + "=" + id, null, null, null, null);

		c.moveToFirst();

		if ( c.getCount() > 0 ) {
			for ( int i = 0; i < c.getColumnCount(); i++ ) {
				try {
					String lBuffer;
					// Integer columns go through getInt and are turned into decimal text. Every
					// other type is read as a string, which can be null.
					if ( c.getType(i) == Cursor.FIELD_TYPE_INTEGER ) {
						lBuffer = String.valueOf(c.getInt(i));
					} else {
						lBuffer = c.getString(i);
					}

					data.put(c.getColumnName(i), lBuffer);
				} catch ( Exception e ) {
                    // A failing column is reported silently to ACRA and left out of the map, while
                    // the remaining columns are still read.
                    ACRA.getErrorReporter().handleSilentException(e);
					e.printStackTrace();
				}
			}
		}
		c.close();

		return data;
	}

    public int getCurrentPauseId(boolean tLastOpenPause) {
        // An open break is a row that has a begin time, has its end still at TIME_NULL and has
        // done not equal to 1. The entries made by createLoggingEntry set done to true and so
        // never match.
        Cursor mCurrent = database.query(
                PausenDataSource.TABLE_PAUSEN,
                new String[]{PausenDataSource.COLUMN_ID},
                PausenDataSource.COLUMN_ZEIT_BEGIN + " != '" + PausenDataSource.TIME_NULL + "' AND " +
                        PausenDataSource.COLUMN_ZEIT_ENDE + " = '" + PausenDataSource.TIME_NULL + "' AND " +
                        PausenDataSource.COLUMN_DONE + " != " + 1,
                null,
                null,
                null,
                null
        );

        int lPauseId;

        // With several open breaks, tLastOpenPause picks the last row of the query result and
        // false picks the first. The query has no ORDER BY, so the row order is whatever SQLite
        // returns.
        if (mCurrent.getCount() > 0) {
            if ( tLastOpenPause )
                mCurrent.moveToLast();
            else
                mCurrent.moveToFirst();

            lPauseId = mCurrent.getInt(mCurrent.getColumnIndex(PausenDataSource.COLUMN_ID));

            mCurrent.close();

            return lPauseId;
        }

        mCurrent.close();

        // 0 means "no open break"; getSumForToday relies on this value.
        return 0;
    }

    public int getCurrentPauseId() {
         // Convenience form that picks the first open break.
         return getCurrentPauseId(false);
    }


    public long createLoggingEntry(String tDate ) {
        // Login mode is read from the "gps" preferences key mode_login, stored as text and parsed
        // to an int; it defaults to 0. Text that is not a number makes parseInt throw.
        int
                lLoginmodus =
                Integer.parseInt(context
                        .getSharedPreferences("gps", Context.MODE_PRIVATE)
                        .getString(
                                "mode_login",
                                String.valueOf(0)
                        ));
        long lID;

        ContentValues pValues = new ContentValues();

        pValues.put( PausenDataSource.COLUMN_DIENSTZEIT, Tools.getDienstzeit() );
        pValues.put( PausenDataSource.COLUMN_RAYON, Tools.getRayon() );
        pValues.put( PausenDataSource.COLUMN_ZEIT_BEGIN, tDate );
        pValues.put( PausenDataSource.COLUMN_ZEIT_ENDE, tDate );
        pValues.put( PausenDataSource.COLUMN_SYNCED, false );
        pValues.put( PausenDataSource.COLUMN_DONE, true );

        // Begin and end are both set to tDate and done is true, so the entry has zero length and
        // is never treated as an open break.
        if ( lLoginmodus == 0 ) { // Simple Login
            pValues.put(PausenDataSource.COLUMN_DIENSTNUMMER, Tools.getDienstnummer() );
            lID = save(-1, pValues);
        } else if ( lLoginmodus == 1 ) { // Two Logins mit optionalem Extralogin
            int lDnId1 = Tools.getDienstnummerOw(1);
            int lDnId2 = Tools.getDienstnummerOw(2);
            pValues.put(PausenDataSource.COLUMN_DIENSTNUMMER, lDnId1 );
            lID = save(-1, pValues);
            // In mode 1 a second row is saved only when the two service numbers differ. The
            // returned id is then that of the second insert.
            if ( lDnId1 != lDnId2 ) {
                pValues.put(PausenDataSource.COLUMN_DIENSTNUMMER, lDnId2);
                lID = save(-1, pValues);
            }
        } else {
            // Any mode other than 0 or 1 saves nothing and returns -1.
            return -1;
        }

        return lID;
	}

    /**
     * Save einen Eintrag
     * @param tID Die ID des Eintrags. Bei -1 neuer Eintrag.
     * @param tValues Die Daten
     * @return Die ID des Eintrages
     */
    public long save(long tID, ContentValues tValues) {
        long id;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        if (tID == -1) {
            // New rows get created set to now in the pattern yyyy-MM-dd HH:mm:ss.SSS. clean,
            // getAllFromDay and getLastEntry all compare or sort on this text.
            tValues.put(PausenDataSource.COLUMN_CREATED, sdf.format(Calendar.getInstance().getTime() ) );
            id = database.insert(PausenDataSource.TABLE_PAUSEN, null, tValues);
        } else {
            // Removes _id from the caller's ContentValues (this changes the caller's object) so an
            // update can never rewrite the key.
            tValues.remove(PausenDataSource.COLUMN_ID);
            database.update(PausenDataSource.TABLE_PAUSEN, tValues, PausenDataSource.COLUMN_ID + "=" + tID, null);
            id = tID;
        }

        try {
            // Each save rewrites the day's backup file. An IOException is only printed and does
            // not stop the save from returning its id.
            backupDaily();
        } catch(IOException e) {
            e.printStackTrace();
        }

        return id;
    }

	/**
	 * Einen Eintrag löschen
	 * @param id ID
	 */
	public void delete(long id) {
		// Hard delete, unlike clearTable, which only sets the deleted flag.
		database.delete(PausenDataSource.TABLE_PAUSEN,
				PausenDataSource.COLUMN_ID + "=" + id, null);
	}
	
	// Getter

    /**
     * @return Cursor auf alle Daten, soweit diese nicht gelöscht sind
     */
    public Cursor getAll(){
        // Soft-deleted rows are filtered out. The caller must close the returned cursor.
        return database.query(PausenDataSource.TABLE_PAUSEN, PausenDataSource.COLUMNS, PausenDataSource.COLUMN_DELETED + " = 0", null, null, null, null);
    }


    /**
     * Liefert alle nicht gelöschten Einträge, bei denen synced=0 ist
     *
     * @return Cursor auf die nicht synchronisierten Einträge
     */
    public Cursor getUnsynced() {
        // Rows that are both unsynced and not soft-deleted. performSync and exportUnsyncedToCsv
        // both read from here.
        Cursor cursor = database.query(PausenDataSource.TABLE_PAUSEN, PausenDataSource.COLUMNS, PausenDataSource.COLUMN_SYNCED + " = 0 AND " + PausenDataSource.COLUMN_DELETED + " = 0", null, null, null, null);
        return cursor;
    }

    /**
     * Liefert die Datenbank, um Daten abnormal schreiben und lesen zu können
     * @return SQLite die Datenbank
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }


    private Cursor getAllFromDay(Date tDate, boolean tContinuePause) {

        // Start des Tages
        Calendar lCalStart = Calendar.getInstance();
        lCalStart.setTime(tDate);
        // Start bound: 00:00:00.000 on tDate's day in the default time zone.
        lCalStart.set(Calendar.HOUR_OF_DAY, 0);
        lCalStart.set(Calendar.MINUTE, 0);
        lCalStart.set(Calendar.SECOND, 0);
        lCalStart.set(Calendar.MILLISECOND, 0);

        // Ende des Tages
        Calendar lCalEnd= Calendar.getInstance();
        lCalEnd.setTime(tDate);
        // End bound: 23:59:59.999 on the same day, so BETWEEN on the created text covers the whole
        // day.
        lCalEnd.set(Calendar.HOUR_OF_DAY, 23);
        lCalEnd.set(Calendar.MINUTE, 59);
        lCalEnd.set(Calendar.SECOND, 59);
        lCalEnd.set(Calendar.MILLISECOND, 999);

        // Passend zum Eintrag
        SimpleDateFormat lSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // The login mode decides the service-number filter: mode 0 matches the single number, mode
        // 1 matches one or both of the two numbers, and any other mode adds no filter.
        int
                lLoginmodus =
                Integer.parseInt(context
                        .getSharedPreferences("gps", Context.MODE_PRIVATE)
                        .getString(
                                "mode_login",
                                String.valueOf(0)
                        )),
                lDnId1,
                lDnId2;

        // Where bauen, je nach Loginmodus
        String lWhere = "";
        if ( lLoginmodus == 0 ) {
            // Ist erstmal logisch
            lWhere += PausenDataSource.COLUMN_DIENSTNUMMER + " = '" + Tools.getDienstnummer() + "' AND ";
        } else if ( lLoginmodus == 1 ) {
            // Nicht erstmal logisch

            lDnId1 = Tools.getDienstnummerOw(1);
            lDnId2 = Tools.getDienstnummerOw(2);

            lWhere += "(" + PausenDataSource.COLUMN_DIENSTNUMMER + " = '" + lDnId1 + "'";
            // The OR is added only when the two numbers differ, which avoids a repeated condition.
            if ( lDnId1 != lDnId2 ) {
                lWhere += " OR " + PausenDataSource.COLUMN_DIENSTNUMMER + " = '" + lDnId2 + "'";
            }
            lWhere += ") AND ";
        }


        // Das eigentlich where
        if ( tContinuePause == true ) {
            // alle Einträge des Tages, auch offene Pausen
            lWhere += "(" + PausenDataSource.COLUMN_CREATED + " BETWEEN '" + lSdf.format(lCalStart.getTime()) + "' AND '" + lSdf.format(lCalEnd.getTime()) + "')";
        } else {
            // nur abgeschlossene Pausen
            lWhere += "(" + PausenDataSource.COLUMN_CREATED + " BETWEEN '" + lSdf.format(lCalStart.getTime()) + "' AND '" + lSdf.format(lCalEnd.getTime()) + "') AND " +
                    PausenDataSource.COLUMN_ZEIT_ENDE + " != '" + PausenDataSource.TIME_NULL + "'";
        }

        // With tContinuePause true, every row created that day is returned. Otherwise rows whose
        // end is still TIME_NULL (open breaks) are left out.
        Log.i("getAllFromDay", lWhere);

        Cursor cursor = database.query(
                PausenDataSource.TABLE_PAUSEN,
                PausenDataSource.COLUMNS,
                lWhere,
                null,
                null,
                null,
                null
        );

        return cursor;
    }

    /**
     * @return Summe der heutigen Pausenzeiten in Sekunden, inkl. der laufenden Pause
     */
    public long getSumForToday() {

        // Only closed breaks of today are summed here; the open break is added separately below so
        // it is not counted twice.
        Cursor c = getAllFromDay(Calendar.getInstance().getTime(), false);

        c.moveToFirst();

        int
                lBeginIndex = c.getColumnIndex(PausenDataSource.COLUMN_ZEIT_BEGIN),
                lEndIndex = c.getColumnIndex(PausenDataSource.COLUMN_ZEIT_ENDE);

        Timestamp
                lBegin,
                lEnd;

        long lDiffsOnly = 0;

        // Rausfinden, was diff ist.
        while (!c.isAfterLast()) {
            lBegin = Timestamp.valueOf(c.getString(lBeginIndex));
            lEnd = Timestamp.valueOf(c.getString(lEndIndex));

            // An end time that parses to the epoch or earlier is taken as still running and
            // replaced by the current time.
            if ( lEnd.getTime() <= 0 ) {
                lEnd = new Timestamp(System.currentTimeMillis());
            }

            // Adds the length in milliseconds. For example, begin 12:00:00 and end 12:15:00 add
            // 900000.
            lDiffsOnly+= (lEnd.getTime() - lBegin.getTime());

            c.moveToNext();
        }

        c.close();

        // Adds the time elapsed so far of the first open break. Its begin comes from getRow and
        // its end is now.
        int lCurrentPauseId = getCurrentPauseId();

        if (lCurrentPauseId != 0) {
            HashMap<String, String> lCurrentPause = getRow(lCurrentPauseId);

            // Damit dauert die aktuelle Pause schon mal x
            lBegin = Timestamp.valueOf(lCurrentPause.get(PausenDataSource.COLUMN_ZEIT_BEGIN));
            lEnd = new Timestamp(System.currentTimeMillis());
            lDiffsOnly+= (lEnd.getTime() - lBegin.getTime());
        }

        // Converts milliseconds to whole seconds by integer division, so 900000 becomes 900 and
        // any leftover milliseconds are dropped.
        return lDiffsOnly /1000;
    }

    //-----------------
    //Sync Process, mit 'isSyncing' auf doppelten Zugriff geprüft

    public void performSync()
    {
        // Builds the full call stack as "class.method:line > ..." and adds it to each log message
        // to show who started the sync.
        final StackTraceElement ste[] = Thread.currentThread().getStackTrace();
        // Aufrufkette für die Logausgabe
        String lCaller = "";
        for ( StackTraceElement lSte : ste ) {
            lCaller += lSte.getClassName() + "." + lSte.getMethodName() + ":" + lSte.getLineNumber() + " > ";
        }

        // Returns without touching isSyncing when the database is closed.
        if ( database.isOpen() == false ) {
            Logger.i(TAG, "Database is closed. Called by " + lCaller);
            return;
        }

        // A run that is already active makes this call return without doing anything.
        if ( PausenDataSource.isSyncing == true ) {
            Logger.i(TAG, "Sync is already running. Called by " + lCaller);
            return;
        }

        // Set before the cursor is read. Every return path below clears it again.
        PausenDataSource.isSyncing = true;

        final Cursor mCursor = getUnsynced();
        mCursor.moveToFirst();

        // Nothing unsynced: the flag is cleared and the cursor closed before returning.
        if ( mCursor.getCount() == 0 ) {
            PausenDataSource.isSyncing = false;
            mCursor.close();

            return;
        }

        Logger.i(TAG, "Sync " + mCursor.getCount() + " entries for " + lCaller);

        int
                mDone = 0,
                mBeginIndex = -1,
                mEndIndex = -1,
                mDnIndex = -1,
                mRayonIndex = -1,
                mDienstzeitIndex = -1,
                mCreatedIndex = -1;

        Timestamp lBegin,
                lEnd,
                lCreated;

        String
                mBegin,
                mEnd,
                mDn,
                mDienstzeit,
                mRayon,
                mDate;

        // Column indices are looked up once before the loop, since every row has the same COLUMNS
        // projection.
        mBeginIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_ZEIT_BEGIN);
        mEndIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_ZEIT_ENDE);
        mDnIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_DIENSTNUMMER);
        mRayonIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_RAYON);
        mDienstzeitIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_DIENSTZEIT);
        mCreatedIndex = mCursor.getColumnIndex(PausenDataSource.COLUMN_CREATED);

        while (!mCursor.isAfterLast()) {

            // Begin, end and created must be in Timestamp text format. A null created makes
            // valueOf throw.
            lBegin = Timestamp.valueOf(mCursor.getString(mBeginIndex));
            lEnd = Timestamp.valueOf(mCursor.getString(mEndIndex));
            lCreated = Timestamp.valueOf(mCursor.getString(mCreatedIndex));

            // Begin and end are sent as hour_minute, for example "12_15".
            mBegin = (String) DateFormat.format("kk_mm", lBegin);
            mEnd = (String) DateFormat.format("kk_mm", lEnd);

            mDn = mCursor.getString(mDnIndex);

            mDienstzeit = mCursor.getString(mDienstzeitIndex);
            mRayon = mCursor.getString(mRayonIndex);

            // The created time is sent with underscores in place of the dots and colons.
            mDate = (String) DateFormat.format("dd_MM_yyyyTkk_mm_ss", lCreated);

            // Beim ersten Fehler wird der Sync abgebrochen
            if ( Tools.doPauseRest(mBegin, mEnd, mDienstzeit, mDn, mRayon, mDate) ) {
                // mDone counts the rows the remote call accepted. It goes into the final log line.
                mDone++;

                // Entstempeln
                ContentValues lValues = new ContentValues();
                lValues.put(PausenDataSource.COLUMN_SYNCED, true);

                // Marks the row synced through the shared instance's save. That save also rewrites
                // the day's backup file once for every row sent.
                PausenDataSource.getInstance().save(
                        mCursor.getInt( mCursor.getColumnIndex(PausenDataSource.COLUMN_ID) ),
                        lValues
                );
                // Ende Entstempeln
            } else {
                Logger.i(TAG, "Error in sync. Stopping task.");
                break;
            }

            mCursor.moveToNext();
        }

        // The flag is cleared after the loop ends or breaks. Rows after a failed one stay unsynced
        // and are picked up by the next run.
        PausenDataSource.isSyncing = false;
        Logger.i(TAG, "Sync is done. " + mDone + " of " + mCursor.getCount() + " entries sent.");
        mCursor.close();
    }

	
	/**
	 * @return Der letzte Eintrag in der Datenbank, Zeit 0 bei leerer Tabelle
	 */
	public Timestamp getLastEntry() {
		
		// Sorts by the created text, newest first, and takes one row. Soft-deleted rows count as
		// well.
		Cursor cursor = database.query(PausenDataSource.TABLE_PAUSEN, 
	    		new String[] { COLUMN_CREATED }, null, 
	    		null, null, null, COLUMN_CREATED + " DESC", "1");
		
		try {
			// Empty table: returns a timestamp of 0 ms, the epoch.
			if (!cursor.moveToFirst()) return new Timestamp(0);
			
			return Timestamp.valueOf(cursor.getString(0));
		} finally {
			cursor.close();
		}
	}

    public void backupDaily() throws IOException {

        // Fixed file name per device, so each call replaces the earlier backup of the same day.
        String lFileName = Consts.getSerial(context) + "-pausenzeiten.txt";

        Calendar lCalendar = Calendar.getInstance();
        Date lDate = lCalendar.getTime();

        // One folder per day below the external backup root, named yyyy.MM.dd.
        File lPathToWrite = new File(
                Consts.EXTERNAL_BACKUP,
                "pausenzeiten/"
                        + DateFormat.format("yyyy.MM.dd", lDate)+ "/"
        );

        // A failed mkdirs is only logged; the export below still runs.
        if ( lPathToWrite.exists() == false ) {
            if ( lPathToWrite.mkdirs() == false ) {
                Logger.e(TAG, "Failed to create " + lPathToWrite.getPath());
            }
        }

        File lCsvFile = new File(lPathToWrite, lFileName);

        if ( lCsvFile.mkdirs() == false ) {
            Logger.e(TAG, "Failed to create dirs for " + lCsvFile.getPath());
        }

        if ( lCsvFile.exists() ) {
            lCsvFile.delete();
        }

        // Backs up all of today's entries, open breaks included. exportToCsv deletes the file and
        // returns null when today has no matching rows.
        exportToCsv(getAllFromDay(lDate, true), lCsvFile, null, BaseDataResolver.getInstance());
    }

    /**
     * Verschlüsselt einen Text mit AES/CBC (Schlüssel über PasswordDeriveBytes abgeleitet)
     * @param tPlain Klartext
     * @return Base64-kodierter Geheimtext
     * @throws Exception Wenn die Verschlüsselung fehlschlägt
     */
    public static String encrypt(String tPlain) throws Exception {
        // The salt is the ASCII bytes of the decimal text of the number 3.
        byte[] lSalt = String.valueOf(3).getBytes("ASCII");
        PasswordDeriveBytes lDerive = new PasswordDeriveBytes("key", lSalt);
        // The key is 32 bytes long, so this is AES-256. The IV is a fixed 16-byte value, and PKCS5
        // padding fills the last block.
        Cipher lCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] lKey = lDerive.getBytes(32);
        lCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(lKey, "AES"),
                new IvParameterSpec(new byte[]{-24, -52, 116, -86, 29, 24, -76, 6, 30, 42, -104, 122, 32, 31, -55, 88}));
        // The plaintext is encoded as UTF-16LE before encryption. The ciphertext is returned as
        // Base64 with no line breaks.
        return Base64.encodeToString(lCipher.doFinal(tPlain.getBytes("UTF-16LE")), Base64.NO_WRAP);
    }

    /**
     * Schlüsselableitung nach dem Verfahren von .NET PasswordDeriveBytes (SHA-1, 100 Iterationen)
     */
    private static class PasswordDeriveBytes {
        /**
         * Number of bytes already handed out across all getBytes calls. It decides the offset in
         * the current block and when a new block must be computed.
         */
        private int position = 0;
        private final MessageDigest hash;
        /**
         * After the constructor this holds the 99th chained digest. Every later block is derived
         * from it.
         */
        private final byte[] firstToLastDigest;
        /**
         * Holds the current 20-byte SHA-1 block that getBytes copies from. It starts as the 100th
         * digest.
         */
        private final byte[] outputBuffer;

        /**
         * The first digest covers the password's UTF-8 bytes followed by the salt. Each of the 98
         * loop rounds then hashes the previous digest in place, and the final digest gives
         * outputBuffer: 100 hash steps in all.
         */
        public PasswordDeriveBytes(String tPassword, byte[] tSalt) {
            try {
                hash = MessageDigest.getInstance("SHA-1");
                hash.update(tPassword.getBytes("UTF8"));
                hash.update(tSalt);
                this.firstToLastDigest = hash.digest();
                for (int i = 1; i < 99; i++) {
                    hash.update(this.firstToLastDigest);
                    hash.digest(this.firstToLastDigest, 0, this.firstToLastDigest.length);
                }
                outputBuffer = hash.digest(this.firstToLastDigest);
            } catch (Exception e) {
                throw new IllegalStateException("SHA-1 digest should always be available", e);
            }
        }

        /**
         * Returns tCount bytes taken from the chain of blocks. Because position is kept between
         * calls, a second call continues where the first stopped.
         */
        public byte[] getBytes(int tCount) {
            if (tCount < 1) {
                throw new IllegalArgumentException("You should at least request 1 byte");
            }
            byte[] lResult = new byte[tCount];
            int lWritten = 0;
            while (lWritten < tCount) {
                try {
                    int lPosition = this.position;
                    // Offset inside the current block. For example, position 20 with 20-byte
                    // blocks gives offset 0.
                    int lOffset = lPosition % this.outputBuffer.length;
                    // Nach jedem vollen Block wird der Ausgabepuffer neu berechnet
                    if (lOffset == 0 && lPosition != 0) {
                        // At every block boundary after the first, the buffer becomes SHA-1 of the
                        // block number as decimal text followed by firstToLastDigest. The digest
                        // call resets the hash for the next use.
                        String lBlock = String.valueOf(lPosition / this.outputBuffer.length);
                        this.hash.update(lBlock.getBytes("UTF8"));
                        this.hash.update(firstToLastDigest);
                        this.hash.digest(this.outputBuffer, 0, this.outputBuffer.length);
                    }
                    // Copies whichever is smaller: what is left in the block or what is still
                    // needed. For example, getBytes(32) on a fresh object copies 20 bytes,
                    // computes block "1", then copies 12, ending at position 32.
                    int lLength = Math.min(this.outputBuffer.length - lOffset, tCount - lWritten);
                    System.arraycopy(this.outputBuffer, lOffset, lResult, lWritten, lLength);
                    lWritten += lLength;
                    this.position += lLength;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return lResult;
        }
    }
	
}
