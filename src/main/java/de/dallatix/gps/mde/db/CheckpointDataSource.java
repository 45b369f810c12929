/*
 * Stores checkpoint records in the checkpoint table and exports them to a semicolon-separated
 * file. init creates the one instance and getInstance hands it out. Its database handle must be
 * set by open or open(db) before the query, save and delete methods are used. exportToCsv reads
 * all rows through getAll, writes them, and then deletes exactly the rows it wrote in one
 * transaction.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.opencsv.CSVWriter;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.acra.ACRA;

public class CheckpointDataSource {


	/**
	 * Null until init is called; init replaces any earlier instance.
	 */
	private static CheckpointDataSource instance;

	// Database fields
	public static final String TABLE_CHECKPOINT = "checkpoint";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ERSTELLT = "erstellt";
	public static final String COLUMN_DIENSTNUMMER = "dienstnummer";
	public static final String COLUMN_QR_DATEN = "qr_daten";
	public static final String COLUMN_ANMERKUNG = "anmerkung";
	public static final String COLUMN_ZUSTAND = "zustand";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LNG = "lng";

	/**
	 * Column set of getAll's cursor; exportToCsv looks each column up by name, so this order does
	 * not decide the file layout.
	 */
	public static final String[] COLUMNS = new String[]{
			COLUMN_ID,
			COLUMN_ERSTELLT,
			COLUMN_DIENSTNUMMER,
			COLUMN_QR_DATEN,
			COLUMN_ANMERKUNG,
			COLUMN_ZUSTAND,
			COLUMN_LAT, COLUMN_LNG
	};

	public static void init(Context c) {
		CheckpointDataSource.instance = new CheckpointDataSource(c);
	}

	public static CheckpointDataSource getInstance() {
		return CheckpointDataSource.instance;
	}

	Context context;
	/**
	 * Set by either open method; null until then.
	 */
	private SQLiteDatabase database;

	public CheckpointDataSource(Context c) {
		context = c;
	}

	public SQLiteDatabase open() throws SQLException {
 		database = DatabaseHelper.getInstance(context).getWritableDatabase();
		return database;
	}

	/**
	 * Uses a handle supplied by the caller instead of asking DatabaseHelper for one.
	 */
	public SQLiteDatabase open(SQLiteDatabase db) throws SQLException {
		database = db;
		return database;
	}

	/**
	 * Closes whichever handle the last open call stored.
	 */
	public void close() {
		if (database != null && database.isOpen())
			database.close();
	}

	public File export() {
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		return helper.export();
	}

	/**
	 * Writes every checkpoint to <serial>_<ddMMyy>_<kkmmss>_checkpoint.txt in dir, encoded as
	 * windows-1252 with CRLF line ends, then deletes the exported rows. Any file of that name is
	 * removed first. When the table is empty, null is returned and no file is written. syncTask is
	 * used without a null check, and erstellt must parse with Timestamp.valueOf (yyyy-mm-dd
	 * hh:mm:ss); if it does not, the exception leaves all rows in the table.
	 */
	public File exportToCsv(File dir, SyncActivity.SyncTask syncTask, BaseDataResolver resolver) throws IOException {

		Date now = Calendar.getInstance().getTime();

		String filename = Consts.getSerial(resolver.getContext()) + "_" + DateFormat.format("ddMMyy", now) + "_" + DateFormat.format("kkmmss", now) + "_checkpoint.txt";
		File outFile = new File(dir, filename);

		if (outFile.exists())
			outFile.delete();

		Cursor cursor = getAll();
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		FileOutputStream out = new FileOutputStream(outFile);
		OutputStreamWriter outwriter = new OutputStreamWriter(out, "windows-1252");
		BufferedWriter bw = new BufferedWriter(outwriter);
		// opencsv treats (char) 0 as no quote character, so fields are written without surrounding
		// quotes, with '"' as escape character.
		CSVWriter writer = new CSVWriter(bw, ';', (char) 0, '"', "\r\n");

		syncTask.currentMax = cursor.getCount();
		syncTask.currentNow = 0;

		ArrayList<Long> ids = new ArrayList<>();

		int idIdx = cursor.getColumnIndex(COLUMN_ID);
		int erstelltIdx = cursor.getColumnIndex(COLUMN_ERSTELLT);
		int dnIdx = cursor.getColumnIndex(COLUMN_DIENSTNUMMER);
		int qrIdx = cursor.getColumnIndex(COLUMN_QR_DATEN);
		int anmerkIdx = cursor.getColumnIndex(COLUMN_ANMERKUNG);
		int zustIdx = cursor.getColumnIndex(COLUMN_ZUSTAND);
		int latIdx = cursor.getColumnIndex(COLUMN_LAT);
		int lngIdx = cursor.getColumnIndex(COLUMN_LNG);

		while (!cursor.isAfterLast()) {

			Timestamp erstellt = Timestamp.valueOf(cursor.getString(erstelltIdx));
			// The export order is date, time, dienstnummer, qr_daten, anmerkung, zustand, lat,
			// lng, serial, and _id is left out. Coordinates are read as double and written with 7
			// decimals and '.' as separator.
			String[] row = {
					(String) DateFormat.format("dd.MM.yy", erstellt),
					(String) DateFormat.format("kk:mm:ss", erstellt),
					cursor.getString(dnIdx),
					cursor.getString(qrIdx),
					cursor.getString(anmerkIdx),
					cursor.getString(zustIdx),
					String.format(Locale.US, "%.7f", cursor.getDouble(latIdx)),
					String.format(Locale.US, "%.7f", cursor.getDouble(lngIdx)),
					Consts.getSerial(resolver.getContext())
			};
			writer.writeNext(row);

			syncTask.currentNow++;
			syncTask.doProgress(null, "export nach " + outFile.getPath());

			// Deletion later uses this list, so only rows that were written to the file are
			// removed.
			ids.add(cursor.getLong(idIdx));

			cursor.moveToNext();
		}
		cursor.close();
		writer.close();

		// Deletions run only after the writer is closed, so an error while writing leaves the
		// table unchanged; the transaction commits all deletions together.
		getDatabase().beginTransaction();
		for (Long id : ids) {
			delete(id);
		}
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();

		return outFile;
	}

	/**
	 * Returns the row with the given _id as a map from column name to string, or an empty map when
	 * there is none. Integer cells go through getInt and other cells are read as strings; a column
	 * that fails to read is reported and left out.
	 */
	public HashMap<String, String> getRow(int id) {
		HashMap<String, String> values = new HashMap<String, String>();

		Cursor pauseQuery = database.query(TABLE_CHECKPOINT, null, COLUMN_ID + "=" + id, null, null, null, null);
		pauseQuery.moveToFirst();
		if (pauseQuery.getCount() > 0) {
			int i = 0;
			while (i < pauseQuery.getColumnCount()) {
				try {
					String value = pauseQuery.getType(i) == Cursor.FIELD_TYPE_INTEGER ? String.valueOf(pauseQuery.getInt(i))
							: pauseQuery.getString(i);
					values.put(pauseQuery.getColumnName(i), value);
				} catch (Exception e) {
					ACRA.getErrorReporter().handleSilentException(e);
					e.printStackTrace();
				}
				i++;
			}
		}
		pauseQuery.close();
		return values;
	}

	/**
	 * An id of -1 inserts the row and returns the new row id. Any other id updates that row and
	 * returns the id unchanged, whether or not a row matched. _id is removed from the caller's
	 * values first, so an update never changes the key.
	 */
	public long save(long id, ContentValues values) {
		if (id == -1) {
			id = database.insert(TABLE_CHECKPOINT, null, values);
		} else {
			values.remove(COLUMN_ID);
			database.update(TABLE_CHECKPOINT, values, COLUMN_ID + "=" + id, null);
		}
		return id;
	}

	public void delete(long id) {
		database.delete(TABLE_CHECKPOINT, COLUMN_ID + "=" + id, null);
	}

	public Cursor getAll() {
		return database.query(TABLE_CHECKPOINT, COLUMNS, null, null, null, null, null);
	}

	/**
	 * Counts rows by querying only the _id column.
	 */
	public int getCount() {
		String[] columns = new String[] { COLUMN_ID };
		Cursor cursor = database.query(TABLE_CHECKPOINT, columns, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

}
