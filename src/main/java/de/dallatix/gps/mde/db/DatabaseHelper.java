/*
 * Opens the app's SQLite database gps.db through one shared helper and keeps its schema current.
 * On first creation it runs every SQL script under assets/sql and then has BaseDataImporter create
 * the reference tables. When the version rises, onUpgrade applies each schema step newer than the
 * stored version. It can also copy the database file to external storage.
 */
package de.dallatix.gps.mde.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import de.dallatix.gps.mde.tools.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

import org.acra.ACRA;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "gps.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; each new value
	 * needs a matching "oldVersion <" block there.
	 */
	public static final int DATABASE_VERSION = 28;

	private static DatabaseHelper sInstance;
	private Context context;

	/**
	 * Synchronized so concurrent first calls create only one helper; the context of the first call
	 * is kept and later ones are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new DatabaseHelper(context);
		}
		return sInstance;
	}

	private DatabaseHelper(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = c;
	}

	/**
	 * Copies the database file to the root of external storage under the same name, replacing an
	 * earlier copy. Returns that file, or null when copying fails.
	 */
	public File export() {
		// EXPORT DATABASE TO SDCARD
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		File exportDir = Environment.getExternalStorageDirectory();
		File file = new File(exportDir, DATABASE_NAME);

		try {
			copyFile(dbFile, file);
		} catch (IOException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
			return null;
		}

		return file;
	}


	/**
	 * An IOException from listing the assets is swallowed and also skips the reference tables. A
	 * failing read of one script is reported inside createTableFromAsset, and the loop goes on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		Logger.i("MandatDatabaseHelper", "Creating database " + DATABASE_NAME + " v" + DATABASE_VERSION);

		try {
			String[] tables = context.getAssets().list("sql");
			for (String table : tables) {
				createTableFromAsset(db, table);
			}

			// Using db directly avoids calling getWritableDatabase while onCreate is still
			// running.
			BaseDataImporter.createTables(db, null, true);

		} catch (IOException io) {
		}

	}

	/**
	 * Steps are cumulative: every block whose threshold is above oldVersion runs, in order, so a
	 * database at version 25 gets the 26, 27 and 28 steps. Blocks that drop and recreate mandate,
	 * checkpoint or tracking discard their rows; the others only add columns, guarded so they also
	 * pass on tables that already have them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 7) {
			Logger.i("DatabaseHelper", "do upgrade from ? to 7");
			db.execSQL("DROP TABLE IF EXISTS mandate;");
			createTableFromAsset(db, "mandate.sql");
		}

		if (oldVersion < 8) {
			addColumnIfNotExists(db, "mandate", "phone", "TEXT NULL");
		}

		if (oldVersion < 9) {
			Logger.i("DatabaseHelper", "do upgrade from 8 to 9");
			db.execSQL("DROP TABLE IF EXISTS checkpoint;");
			createTableFromAsset(db, "checkpoint.sql");
		}

		if (oldVersion < 10) {
			Logger.i("DatabaseHelper", "do upgrade from 9 to 10");
			addColumnIfNotExists(db, "mandate", "info2", "TEXT NULL");
			addColumnIfNotExists(db, "mandate", "lat", "NUMERIC NULL");
			addColumnIfNotExists(db, "mandate", "lng", "NUMERIC NULL");
		}

		if (oldVersion < 11) {
			Logger.i("DatabaseHelper", "do upgrade from 10 to 11");
			createTableFromAsset(db, "pausen.sql");
		}

		if (oldVersion < 12) {
			Logger.i("DatabaseHelper", "do upgrade from 11 to 12");
			addColumnIfNotExists(db, "mandate", "info3", "TEXT NULL");
			addColumnIfNotExists(db, "mandate", "info4", "TEXT NULL");
			addColumnIfNotExists(db, "mandate", "parkzeit", "TEXT NULL");
		}

		if (oldVersion < 13) {
			Logger.i("DatabaseHelper", "do upgrade from 12 to 13");
			addColumnIfNotExists(db, "pausen", "done", "BOOLEAN DEFAULT '1' NULL");
		}

		if (oldVersion < 14) {
			Logger.i("DatabaseHelper", "do upgrade from 13 to 14");
			addColumnIfNotExists(db, "pausen", "dienstzeit", "TEXT NULL");
		}

		if (oldVersion < 15) {
			Logger.i("DatabaseHelper", "do upgrade from 14 to 15");
			addColumnIfNotExists(db, "pausen", "created", "TIMESTAMP NULL");
		}

		if (oldVersion < 16) {
			Logger.i("DatabaseHelper", "do upgrade from 15 to 16");
			addColumnIfNotExists(db, "mandate", "ersatztage", "INTEGER NULL");
		}

		if (oldVersion < 17) {
			Logger.i("DatabaseHelper", "do upgrade from 16 to 17");
			addColumnIfNotExists(db, "pausen", "deleted", "BOOLEAN DEFAULT '0' NULL");
		}

		if (oldVersion < 18) {
			Logger.i("DatabaseHelper", "do upgrade from 17 to 18");
			addColumnIfNotExists(db, "mandate", "has_mobilepark_check", "BOOLEAN DEFAULT '0' NULL");
		}

		if (oldVersion < 20) {
			Logger.i("DatabaseHelper", "do upgrade from 19 to 20");
			addColumnIfNotExists(db, "mandate", "parkzeit_ende", "TEXT NULL");
			addColumnIfNotExists(db, "mandate", "widmung", "TEXT NULL");
		}

		if (oldVersion < 21) {
			Logger.i("DatabaseHelper", "do upgrade from 20 to 21");
			addColumnIfNotExists(db, "mandate", "trans_id", "INTEGER NULL");
		}

		if (oldVersion < 22) {
			Logger.i("DatabaseHelper", "do upgrade from 21 to 22");
			addColumnIfNotExists(db, "mandate", "handyparken_date", "TIMESTAMP NULL");
			addColumnIfNotExists(db, "mandate", "handyparken_status", "INTEGER NULL");
			addColumnIfNotExists(db, "mandate", "handyparken_message", "TEXT NULL");
		}

		if (oldVersion < 23) {
			Logger.i("DatabaseHelper", "do upgrade from 22 to 23");
			db.execSQL("DROP TABLE IF EXISTS tracking;");
			createTableFromAsset(db, "tracking.sql");
			addColumnIfNotExists(db, "mandate", "gegenueber_text", "TEXT NULL");
		}

		if (oldVersion < 24) {
			Logger.i("DatabaseHelper", "do upgrade from 23 to 24");
			addColumnIfNotExists(db, "mandate", "handyparken_aktion", "TEXT NULL");
		}

		if (oldVersion < 25) {
			Logger.i("DatabaseHelper", "do upgrade from 24 to 25");
			addColumnIfNotExists(db, "mandate", "parkscheine", "TEXT NULL");
		}
		
		if (oldVersion < 26) {
			Logger.i("DatabaseHelper", "do upgrade from 25 to 26");
			addColumnIfNotExists(db, "mandate", "can_restore", "BOOLEAN DEFAULT '0' NULL");
		}

		if (oldVersion < 27) {
			Logger.i("DatabaseHelper", "do upgrade from 26 to 27");
			addColumnIfNotExists(db, "mandate", "eort", "TEXT  NULL");
		}

		if (oldVersion < 28) {
			Logger.i("DatabaseHelper", "do upgrade from 27 to 28");
			addColumnIfNotExists(db, "mandate", "accuracy", "NUMERIC NULL");
		}

	}

	/**
	 * Takes the column names from a SELECT * cursor, which knows them even when the table has no
	 * rows. It issues ALTER TABLE ADD COLUMN only when the column is missing, so a repeated step
	 * does not fail on a duplicate column. The name goes in brackets, and params is appended as
	 * given.
	 */
	private void addColumnIfNotExists(SQLiteDatabase db, String table, String column, String params) {
		Cursor select = db.rawQuery("SELECT * FROM " + table, null);
		int index = select.getColumnIndex(column);
		select.close();
		if (index < 0) {
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN [" + column + "] " + params + ";");
		}
	}

	/**
	 * Left empty, so opening with a lower DATABASE_VERSION keeps the existing schema instead of
	 * the SQLiteOpenHelper default, which throws.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * If the destination cannot be opened, the source stream is closed before the exception is
	 * rethrown. Otherwise the whole source goes to transferTo in one call, and streams and
	 * channels are closed in finally, also on failure.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(dst);
		} catch (IOException e) {
			inStream.close();
			throw e;
		}
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			inStream.close();
			outStream.close();
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	/**
	 * Joins all lines of assets/sql/<table> with spaces and passes the result to execSQL as one
	 * statement. Since line breaks become spaces, a "--" comment in a script would hide everything
	 * after it. Read errors are reported and nothing runs; SQL errors from execSQL are not caught
	 * here.
	 */
	private void createTableFromAsset(SQLiteDatabase db, String table) {
		String create = "";
		try {
			InputStream inputStream = context.getAssets().open("sql/" + table);
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			String currentLine = "";
			while ((currentLine = r.readLine()) != null) {
				create += currentLine + " ";
			}
			r.close();
			inputStream.close();
			Logger.i("DatabaseHelper[" + table + "]", create);
			db.execSQL(create);
		} catch (IOException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}
	}

}
