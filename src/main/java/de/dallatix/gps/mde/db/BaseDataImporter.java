/*
 * Builds and fills SQLite tables for reference data from semicolon-separated text files. A static
 * map gives, per table name, the SQL type of the _id column, whether _id is the primary key and
 * how many text columns col_0, col_1 and so on follow it. createTable turns one entry into a
 * CREATE statement, and writeRowToDatabase uses the same count to cut each input line. Imports go
 * through importFromStream, which reads a whole file in one transaction, either from the app
 * assets (importFromAssets) or from a file (importFromCSV). The static syncTask field is shared by
 * all imports and gets one progress message per finished file.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.opencsv.CSVReader;

import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class BaseDataImporter {

	/**
	 * Column layout of one reference table, as used by createTable and writeRowToDatabase.
	 */
	public static class TableSchema {
		public String idType;
		/**
		 * When false, _id is only NOT NULL, so lines with the same id are stored as separate rows
		 * instead of being rejected.
		 */
		public boolean hasPrimaryKey;
		// Anzahl Spalten - 1 wegen _id !
		public int rows;

		public TableSchema(String type, int r, boolean key) {
			idType = type;
			hasPrimaryKey = key;
			rows = r;
		}
	}

	/**
	 * Both createTables for a single table and writeRowToDatabase look the schema up here by table
	 * name.
	 */
	private static final HashMap<String, TableSchema> tables = new HashMap<>();
	static {
		// Example: Bezirke yields _id INTEGER PRIMARY KEY NOT NULL plus col_0 to col_3, so an
		// input line can carry up to five fields.
		tables.put("Bezirke", new TableSchema("INTEGER", 4, true));
		tables.put("BlackList", new TableSchema("TEXT", 1, false));
		tables.put("Fabrikate", new TableSchema("INTEGER", 1, true));
		tables.put("Farben", new TableSchema("INTEGER", 1, true));
		tables.put("HotList", new TableSchema("TEXT", 0, true));
		tables.put("KFZArten", new TableSchema("INTEGER", 3, true));
		tables.put("Laender", new TableSchema("INTEGER", 3, true));
		tables.put("LueckenTexte", new TableSchema("INTEGER", 2, true));
		tables.put("Rayone", new TableSchema("INTEGER", 3, true));
		tables.put("Strassen", new TableSchema("INTEGER", 7, true));
		tables.put("StrassenArten", new TableSchema("TEXT", 1, true));
		tables.put("TatBestaende", new TableSchema("INTEGER", 15, true));
		tables.put("Wachorgane", new TableSchema("INTEGER", 4, true));
		tables.put("WhiteListKPZ", new TableSchema("TEXT", 4, false));
		tables.put("WhiteList", new TableSchema("TEXT", 4, false));

		// auswahllisten für owi
		tables.put("ow_Ausweisarten", new TableSchema("INTEGER", 1, true));

		// ausstellende behörde
		tables.put("ow_AusstellendeBehoerde", new TableSchema("INTEGER", 1, true));

		// checkpoint standort
		tables.put("ow_CheckPoint_Standorte", new TableSchema("INTEGER", 6, true));

		// bemerkungstexte
		tables.put("BemerkungsTexte", new TableSchema("INTEGER", 3, true));

		// widmungen
		tables.put("Widmung", new TableSchema("INTEGER", 2, true));

		// einsatzorte
		tables.put("EinsatzOrte", new TableSchema("INTEGER", 2, true));

		// parkplaetze
		tables.put("Parkplaetze", new TableSchema("INTEGER", 8, true));

	}

	/**
	 * Because it is static, a task stored by one import stays in place for later imports until it
	 * is replaced.
	 */
	private static SyncActivity.SyncTask syncTask = null;

	public static void createTables(Context c, boolean drop) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		createTables(db, null, drop);
	}

	public static void createSingleTable(Context c, String table, boolean drop) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		createTables(db, table, drop);
	}

	/**
	 * With table null every mapped table is created, in HashMap iteration order; otherwise only
	 * the named one. drop is passed through, so true deletes existing data before recreating.
	 */
	public static void createTables(SQLiteDatabase db, String table, boolean drop) {

		if (table == null) {
			for (Map.Entry<String, TableSchema> entry : tables.entrySet()) {
				String name = entry.getKey();
				TableSchema schema = entry.getValue();
				createTable(db, name, schema.idType, schema.rows, schema.hasPrimaryKey, drop);
			}
		} else {
			Log.i("createTables", "for table " + table + ", " + tables.size());
			TableSchema schema = tables.get(table);
			createTable(db, table, schema.idType, schema.rows, schema.hasPrimaryKey, drop);
		}
	}

	/**
	 * Imports each table in BaseDataResolver.TABLES from assets/stammdaten/<table>.txt as
	 * ISO-8859-1. If opening the asset fails, the table is reported and skipped without advancing
	 * the counter. Failures inside importFromStream are reported there and return -1, which is
	 * ignored here, so the counter still advances.
	 */
	public static void importFromAssets(Context c, SyncActivity.SyncTask progress, SQLiteDatabase db) {
		if (progress != null) {
			syncTask = progress;
			// Progress starts at 1 and rises after each table, measured against the table count.
			syncTask.currentMax = BaseDataResolver.TABLES.length;
			syncTask.currentNow = 1;
		}
		for (String table : BaseDataResolver.TABLES) {
			try {
				InputStream open = c.getAssets().open("stammdaten/" + table + ".txt");

				importFromStream(table, open, db, "ISO-8859-1");

				if (progress != null) {
					syncTask.currentNow++;
				}

			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike importFromAssets, this always overwrites syncTask, even with null. Returns -1 when
	 * the file cannot be opened, otherwise the result of importFromStream, which also closes the
	 * stream.
	 */
	public static int importFromCSV(Context c, String table, File file, SyncActivity.SyncTask progress, String charset) {
		syncTask = progress;
		try {
			FileInputStream open = new FileInputStream(file);
			return importFromStream(c, table, open, charset);
		} catch (IOException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
			return -1;
		}
	}

	public static int importFromStream(Context c, String table, InputStream open, String charset) {
		SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();
		return importFromStream(table, open, db, charset);
	}

	/**
	 * Reads lines with ';' as separator, (char) 0 as quote character and backslash as escape, and
	 * inserts each line as one row. All inserts share one transaction: if anything throws,
	 * setTransactionSuccessful is not reached, the finally block ends the transaction so the
	 * inserts roll back, and -1 is returned. Rows that SQLite rejects inside writeRowToDatabase
	 * are only logged and do not abort the file. The input stream is always closed.
	 */
	public static int importFromStream(String table, InputStream open, SQLiteDatabase db, String charset) {

		// Counting starts at 1, so a file of three lines returns and reports 4.
		int rowCount = 1;
		boolean inTransaction = false;
		try {
			CSVReader reader = new CSVReader(new InputStreamReader(open, Charset.forName(charset)), ';', (char) 0, '\\');

			db.beginTransaction();
			inTransaction = true;
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				writeRowToDatabase(nextLine, db, table);
				rowCount++;
			}
			if (syncTask != null)
			syncTask.doProgress(null, table + " importiert mit " + rowCount + " Einträgen");
			reader.close();

			db.setTransactionSuccessful();
			// Cleared before endTransaction so the finally block does not end the transaction a
			// second time.
			inTransaction = false;
			db.endTransaction();

			return rowCount;
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
			return -1;
		} finally {
			if (inTransaction)
				db.endTransaction();
			if (open != null) {
				try {
					open.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Appends "col_i TEXT NULL, " per column and then cuts the last ", ". For HotList (TEXT, 0
	 * columns, keyed) this gives "CREATE TABLE IF NOT EXISTS HotList (_id TEXT PRIMARY KEY NOT
	 * NULL);". With drop false an existing table keeps its old layout because of IF NOT EXISTS.
	 */
	public static void createTable(SQLiteDatabase db, String name, String idType, int rows, boolean primaryKey, boolean drop) {
		if (drop) {
			String drop1 = "DROP TABLE IF EXISTS " + name + ";";
			db.execSQL(drop1);
		}
		String create1 = "CREATE TABLE IF NOT EXISTS " + name + " (" + "_id " + idType;
		if (primaryKey)
			create1 += " PRIMARY KEY";
		create1 += " NOT NULL, ";
		for (int i = 0; i < rows; ++i) {
			create1 += "col_" + i + " TEXT NULL, ";
		}
		create1 = create1.substring(0, create1.length() - 2) + ");";
		Logger.d("importFromStream", create1);
		db.execSQL(create1);
	}

	/**
	 * Skips lines that are empty or have an empty first field. The first field becomes _id and the
	 * next ones fill col_0 onward up to the schema's column count; extra fields are dropped and
	 * missing ones stay NULL. Example for Farben (1 column): "7;blau;x" inserts _id 7 and col_0
	 * "blau" and ignores "x".
	 */
	private static void writeRowToDatabase(String[] line, SQLiteDatabase db, String table) {
		ContentValues values = new ContentValues();
		if (line.length == 0 || TextUtils.isEmpty(line[0]))
			return;

		values.put("_id", line[0]);
		int len = Math.min(line.length - 1, tables.get(table).rows);
		for (int i = 1; i <= len; ++i) {
			values.put("col_" + (i - 1), line[i]);
		}
		try {
			db.insertOrThrow(table, null, values );
		} catch (SQLiteConstraintException e) {
			Log.d("writeRowToDatabase", "to table " + table + ": " + e.getMessage(), e);
		} catch (SQLiteException e) {
			Log.d("writeRowToDatabase", "to table " + table + ": " + e.getMessage() + ". " + values, e);
		}

	}

}
