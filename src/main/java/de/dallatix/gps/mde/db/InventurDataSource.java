/*
 * Keeps inventory and issue records in the SQLite "inventur" table through a singleton and exports
 * them to a semicolon-separated text file. init must run before getInstance returns an instance.
 * open or open(SQLiteDatabase) must set the database before any query, save or delete. A row's
 * kind is derived from ausgabe_an: empty means inventory, non-empty means issue. exportToCsv reads
 * one kind through getAll, writes it, then deletes exactly the written rows.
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

import org.acra.ACRA;

public class InventurDataSource {
	// Database fields
	public static final String TABLE_INVENTUR = "inventur";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BELEG_START = "beleg_start";
	public static final String COLUMN_BELEG_END = "beleg_end";
	public static final String COLUMN_AUSGABE_AN = "ausgabe_an";
	public static final String COLUMN_AUSGABE_VON = "ausgabe_von";
	public static final String COLUMN_ERSTELLT = "erstellt";

	/**
	 * These values are not stored in any column; they only choose the getAll filter, the file
	 * suffix and the column layout of the export.
	 */
	public static final int TYPE_AUSGABE = 0;
	public static final int TYPE_INVENTUR = 1;
	public static final String[] COLUMNS =
			{COLUMN_ID, COLUMN_BELEG_START, COLUMN_BELEG_END, COLUMN_AUSGABE_AN, COLUMN_AUSGABE_VON, COLUMN_ERSTELLT};

	private SQLiteDatabase database;
	private static InventurDataSource instance;
	Context context;

	public static void init(Context context) {
		instance = new InventurDataSource(context);
	}

	public static InventurDataSource getInstance() {
		return instance;
	}

	public InventurDataSource(Context context) {
		this.context = context;
	}


	/**
	 * Uses the DatabaseHelper's writable database; the overload below adopts a handle supplied by
	 * the caller instead.
	 */
	public SQLiteDatabase open() throws SQLException {
		database = DatabaseHelper.getInstance(this.context).getWritableDatabase();
		return database;
	}

	public SQLiteDatabase open(SQLiteDatabase database) throws SQLException {
		this.database = database;
		return database;
	}

	public void close() {
		if (database != null && database.isOpen())
			database.close();
	}

	public File export() {
		return DatabaseHelper.getInstance(context).export();
	}

	public File exportToCsv(File exportDir, int type, SyncActivity.SyncTask task, BaseDataResolver baseData) throws IOException {

		Date date = Calendar.getInstance().getTime();
		// The name is built from the device serial, the date as ddMMyy and the time as kkmmss (kk
		// runs 1 to 24), plus a suffix by type. Any other type leaves the name ending in "_".
		String filename = Consts.getSerial(baseData.getContext()) + "_" + DateFormat.format("ddMMyy", date) + "_" +
				DateFormat.format("kkmmss", date) + "_";
		if (type == TYPE_INVENTUR) {
			filename += "Inventur.txt";
		} else if (type == TYPE_AUSGABE) {
			filename += "Ausgabe.txt";
		}
		File file = new File(exportDir, filename);
		// A file of the same name is replaced.
		if (file.exists())
			file.delete();
		Cursor c = getAll(type);

		c.moveToFirst();
		// if there is nothing todo, then return here
		if (c.getCount() == 0) {
			c.close();
			return null;
		}


		BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1252"));
		// Output is Windows-1252 with ';' separators, no quote character, '"' as escape and CRLF
		// line ends.
		CSVWriter csvWriter = new CSVWriter(writer, ';', (char) 0, '"', "\r\n");

		task.currentMax = c.getCount();
		task.currentNow = 0;
		ArrayList<Long> toDelete = new ArrayList<>();
		int fBelegstart = c.getColumnIndex(COLUMN_BELEG_START);
		int fBelegend = c.getColumnIndex(COLUMN_BELEG_END);
		int fVon = c.getColumnIndex(COLUMN_AUSGABE_VON);
		int fAn = c.getColumnIndex(COLUMN_AUSGABE_AN);
		int fDate = c.getColumnIndex(COLUMN_ERSTELLT);
		while (!c.isAfterLast()) {

			// erstellt must be in Timestamp.valueOf format (yyyy-mm-dd hh:mm:ss). Otherwise an
			// IllegalArgumentException stops the export before any row is deleted.
			Timestamp erstellt = Timestamp.valueOf(c.getString(fDate));

			String[] entries = null;
			// Inventory rows write start, end, von and date. Issue rows write start, von, an and
			// date.
			if (type == TYPE_INVENTUR) {
				entries = new String[]{
						c.getString(fBelegstart),
						c.getString(fBelegend),
						c.getString(fVon),
						(String) DateFormat.format("dd.MM.yy kk:mm:ss", erstellt)
				};
			} else if (type == TYPE_AUSGABE) {
				entries = new String[]{
						c.getString(fBelegstart),
						c.getString(fVon),
						c.getString(fAn),
						(String) DateFormat.format("dd.MM.yy kk:mm:ss", erstellt)
				};
			}
			csvWriter.writeNext(entries);
			task.currentNow++;
			task.doProgress(null, "export nach " + file.getPath());
			toDelete.add(c.getLong(c.getColumnIndex(COLUMN_ID)));
			c.moveToNext();
		}
		c.close();
		csvWriter.close();
		// Rows are deleted only after the whole file is written, in a single transaction.
		getDatabase().beginTransaction();
		for (Long id : toDelete) {
			this.delete(id);
		}
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		return file;
	}

	/**
	 * Integer columns are read through getInt, other columns as strings. A column that fails is
	 * reported silently to ACRA and left out. An id with no row yields an empty map.
	 */
	public HashMap<String, String> getRow(int id) {
		HashMap<String, String> map = new HashMap<>();

		Cursor c = database.query(
				TABLE_INVENTUR, null, "_id=" + id, null, null, null, null
		);

		// Get the cursor, positioned to the corresponding row in the result set
		c.moveToFirst();
		//convert stored data to hashmap
		if (c.getCount() > 0) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				try {
					String value;
					if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
						value = String.valueOf(c.getInt(i));
					} else {
						value = c.getString(i);
					}
					map.put(
							c.getColumnName(i),
							value);
				} catch (Exception e) {
					ACRA.getErrorReporter().handleSilentException(e);
					e.printStackTrace();
				}
			}
		}
		c.close();
		return map;
	}

	/**
	 * An id of -1 inserts a row and returns SQLiteDatabase.insert's result, which is -1 on
	 * failure. Otherwise the row is updated, and the caller's ContentValues loses its _id entry.
	 */
	public long save(long id, ContentValues values) {
		if (id == -1) {
			// this is a new entry
			id = this.database.insert(TABLE_INVENTUR, null, values);
		} else {
			// do not try to change key value
			values.remove(COLUMN_ID);
			this.database.update(TABLE_INVENTUR, values, "_id=" + id, null);
		}
		return id;
	}

	public void delete(long id) {
		this.database.delete(TABLE_INVENTUR, COLUMN_ID + "=" + id, null);
	}

	/**
	 * Rows whose ausgabe_an is NULL match neither filter, since SQL comparisons with NULL are not
	 * true. The caller closes the cursor.
	 */
	public Cursor getAll(int type) {
		String selection;
		if (type == TYPE_INVENTUR) {
			selection = COLUMN_AUSGABE_AN + " = ''";
		} else {
			selection = COLUMN_AUSGABE_AN + " != ''";
		}
		Cursor c = database.query(
				TABLE_INVENTUR, COLUMNS, selection, null, null, null, null
		);

		return c;
	}

	/**
	 * Counts rows of both types.
	 */
	public int getCount() {
		Cursor c = database.query(
				TABLE_INVENTUR, new String[]{COLUMN_ID}, null, null, null, null, null
		);
		int count = c.getCount();
		c.close();
		return count;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
