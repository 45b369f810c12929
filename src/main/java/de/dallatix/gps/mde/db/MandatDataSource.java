/*
 * Stores, queries and exports the mandate records kept in one SQLite table. It also builds the
 * multipart upload body for one mandate. A process-wide instance is created by init, and open must
 * be called before any query, because every query goes through the database handle that open sets.
 * The status strings 'VOR' and 'VORSTORNO' decide which rows count as open or cancelled.
 * Day-limited queries compare erstellt as text against fixed-width timestamps. Export paths turn
 * cursor rows into Mandat objects through a resolver, write them out, and then persist changed
 * flags or transaction ids back through save.
 */
package de.dallatix.gps.mde.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.opencsv.CSVWriter;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.export.ExportFormat;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MandatDataSource {

	public static final String TABLE_MANDATE = "mandate";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_COPIED = "copied";
	public static final String COLUMN_EXPORTED = "exported";
	public static final String COLUMN_COPIED_FROM = "copiedFrom";
	public static final String COLUMN_EORT = "eort";
	public static final String COLUMN_ERSTELLT = "erstellt";
    public static final String COLUMN_DATUMVOM = "datumVon";
    public static final String COLUMN_BRZBIS = "brzbis";
    public static final String COLUMN_AUTOFARBE_ID = "autofarbeID";
    public static final String COLUMN_AUTOFARBE = "autofarbe";
    public static final String COLUMN_AUTOMARKE_ID = "automarkeID";
    public static final String COLUMN_AUTOMARKE = "automarke";
    public static final String COLUMN_AUTOTYP_ID = "autotypID";
    public static final String COLUMN_AUTOTYP = "autotyp";
    public static final String COLUMN_BELEGNUMMER = "belegnummer";
    public static final String COLUMN_DIENSTNUMMER = "dienstnummer";
    public static final String COLUMN_RAYON = "rayon";
    public static final String COLUMN_ZEUGE = "zeuge";
    public static final String COLUMN_KENNZEICHENART = "kennzeichenart";
    public static final String COLUMN_LAENDERKENNZEICHEN_ID ="laenderkennzeichenID";
    public static final String COLUMN_LAENDERKENNZEICHEN = "laenderkennzeichen";
    public static final String COLUMN_POLIZEILICHERBEZIRK = "polizeilicherbezirk";
    public static final String COLUMN_KENNZEICHEN = "kennzeichen";
    public static final String COLUMN_STRASSENART = "strassenart";
    public static final String COLUMN_STRASSE_ID = "strasseID";
    public static final String COLUMN_STRASSE = "strasse";
    public static final String COLUMN_HAUSNUMMER = "hausnummer";
    public static final String COLUMN_GEGENUEBER = "gegenueber";
    public static final String COLUMN_GEGENUEBER_TEXT = "gegenueber_text";
    public static final String COLUMN_PERSON_VORNAME = "vorname";
    public static final String COLUMN_PERSON_NACHNAME = "nachname";
    public static final String COLUMN_PERSON_DOB = "dob";
    public static final String COLUMN_PERSON_ADRESSE = "wohnadresse";
    public static final String COLUMN_PERSON_PHONE = "phone";
    public static final String COLUMN_PERSON_AUSWEISART = "ausweisart";
    public static final String COLUMN_PERSON_AUSWEISNUMMER = "ausweisnummer";
    public static final String COLUMN_PERSON_AUSWEISAUSTELLER = "ausweisausteller";
    public static final String COLUMN_FIRMA = "firma";
    public static final String COLUMN_FIRMA_BUCHNUMMER = "firmenbuchnummer";
    public static final String COLUMN_FIRMA_KONTAKT = "firmenkontakt";
    public static final String COLUMN_INFO = "info";
    public static final String COLUMN_INFO2 = "info2";
    public static final String COLUMN_INFO3 = "info3";
    public static final String COLUMN_INFO4 = "info4";
    public static final String COLUMN_LUECKENTEXT = "lueckentext";
    public static final String COLUMN_TATBESTANDVSTV = "tatbestandVSTV";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_PARKZEIT = "parkzeit";
	public static final String COLUMN_PARKZEIT_ENDE = "parkzeit_ende";
	public static final String COLUMN_ERSATZ_TAGE = "ersatztage";
	public static final String COLUMN_MOBILEPARK_CHECK = "has_mobilepark_check";
	public static final String COLUMN_WIDMUNG = "widmung";
	public static final String COLUMN_TRANS_ID = "trans_id";
	public static final String COLUMN_HANDYPARKEN_DATE = "handyparken_date";
	public static final String COLUMN_HANDYPARKEN_STATUS = "handyparken_status";
	public static final String COLUMN_HANDYPARKEN_MESSAGE = "handyparken_message";
	public static final String COLUMN_HANDYPARKEN_AKTION = "handyparken_aktion";
	public static final String COLUMN_PARKSCHEINE = "parkscheine";
	public static final String COLUMN_CAN_RESTORE = "can_restore";

	/**
	 * Projection used by every full-row query in this class, so a column must be listed here to
	 * appear in the cursors it returns.
	 */
	public static final String[] COLUMNS = new String[]{COLUMN_ID, COLUMN_GUID, COLUMN_TYPE, COLUMN_STATUS, COLUMN_COPIED,
			COLUMN_EXPORTED, COLUMN_COPIED_FROM, COLUMN_EORT, COLUMN_ERSTELLT, COLUMN_DATUMVOM,
            COLUMN_BRZBIS, COLUMN_AUTOFARBE_ID, COLUMN_AUTOFARBE, COLUMN_AUTOMARKE_ID, COLUMN_AUTOMARKE, COLUMN_AUTOTYP_ID,
            COLUMN_AUTOTYP, COLUMN_BELEGNUMMER, COLUMN_DIENSTNUMMER, COLUMN_RAYON, COLUMN_ZEUGE,
            COLUMN_KENNZEICHENART, COLUMN_LAENDERKENNZEICHEN_ID, COLUMN_LAENDERKENNZEICHEN, COLUMN_POLIZEILICHERBEZIRK, COLUMN_KENNZEICHEN,
            COLUMN_STRASSENART, COLUMN_STRASSE_ID, COLUMN_STRASSE, COLUMN_HAUSNUMMER, COLUMN_GEGENUEBER,
			COLUMN_GEGENUEBER_TEXT, COLUMN_PERSON_VORNAME, COLUMN_PERSON_NACHNAME, COLUMN_PERSON_DOB, COLUMN_PERSON_ADRESSE, COLUMN_PERSON_PHONE,
			COLUMN_PERSON_AUSWEISART, COLUMN_PERSON_AUSWEISNUMMER, COLUMN_PERSON_AUSWEISAUSTELLER, COLUMN_FIRMA,
			COLUMN_FIRMA_BUCHNUMMER, COLUMN_FIRMA_KONTAKT, COLUMN_INFO, COLUMN_INFO2, COLUMN_INFO3, COLUMN_INFO4,
			COLUMN_LUECKENTEXT, COLUMN_TATBESTANDVSTV, COLUMN_LAT, COLUMN_LNG, COLUMN_ACCURACY,
			COLUMN_PARKZEIT, COLUMN_PARKZEIT_ENDE, COLUMN_ERSATZ_TAGE, COLUMN_MOBILEPARK_CHECK, COLUMN_WIDMUNG,
			COLUMN_TRANS_ID, COLUMN_HANDYPARKEN_DATE, COLUMN_HANDYPARKEN_STATUS, COLUMN_HANDYPARKEN_MESSAGE,
			COLUMN_HANDYPARKEN_AKTION, COLUMN_PARKSCHEINE, COLUMN_CAN_RESTORE };

	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static MandatDataSource instance = null;
	/**
	 * Replaces any earlier instance. The old instance's database handle is not closed here.
	 */
	public static void init(Context context) {
		instance = new MandatDataSource(context);
	}
	public static MandatDataSource getInstance() {
		return instance;
	}
	Context context;
	/**
	 * Set by open and null until then. Each query method dereferences it without a check.
	 */
	private SQLiteDatabase database;

	public MandatDataSource(Context context) {
		this.context = context;
	}

	/**
	 * Takes the writable database from the shared DatabaseHelper and keeps it for all later
	 * queries on this instance.
	 */
	public SQLiteDatabase open() throws SQLException {
		database = DatabaseHelper.getInstance(context).getWritableDatabase();
		return database;
	}

	/**
	 * Only closes a handle that exists and is still open, so repeated calls do nothing.
	 */
	public void close() {
		if(database != null && database.isOpen()) {
			Log.i("MandatDataSource", "close()");
			database.close();
		}
	}

	public File export() {
		return DatabaseHelper.getInstance(context).export();
	}

	/**
	 * Speichert die Mandate in csv-Textdateien
	 * @param type Mandatstyp
	 * @param root Zielverzeichnis
	 * @param task SyncTask zur Anzeige des Fortschritts
	 * @return Anzahl an exportierten Mandaten
	 */
	public int exportToCsv(int type, File root, SyncActivity.SyncTask task, BaseDataResolver resolver) {
		// Captured once so the date and time parts of the file name describe the same instant.
		Date date = Calendar.getInstance().getTime();

		String date_ddMMyy = (String) DateFormat.format("ddMMyy",date);
		String time_kkmmss = (String) DateFormat.format("kkmmss",date);
		String filename = String.format("%s_%s_%s_Mandate.txt", Consts.getSerial(resolver.getContext()), date_ddMMyy, time_kkmmss);
		boolean deleteIfExist = false;

		// falls sync_fixed_name aktiviert ist, muss der Dateiname konstant bleiben.
		if(Tools.getSetting("sync_fixed_name", true)){
			// With the fixed-name setting, every export goes to the same file name.
			filename = "ExampleMandate.txt";
			deleteIfExist = false;
		} else {
			// Normalises the device model for the file name. For example, "Model X_2" becomes
			// "model-x-2": lower case, with spaces and underscores turned into dashes.
			String manufacturer = Build.MODEL;
			if (TextUtils.isEmpty(manufacturer)) {
				manufacturer = "unknown";
			}
			manufacturer = manufacturer.toLowerCase().replaceAll(" ", "-").replace("_", "-");

			// Type 0 is tagged "stvo" and type 1 "kpz". Any other type is tagged "na".
			String typeName = "na";
			if (type == 0) {
				typeName = "stvo";
			} else if (type == 1) {
				typeName = "kpz";
			}

			filename = String.format("%s_%s_%s_%s_%s_Mandate.txt", Consts.getSerial(resolver.getContext()), date_ddMMyy, time_kkmmss, typeName, manufacturer);
			// Timestamped names are replaced if a file with that exact name already exists.
			deleteIfExist = true;
		}

		File file = new File(root, filename);
		// Only rows of this type not yet flagged as exported are written, so a second run without
		// new rows exports nothing.
		Cursor cursor = getAll(type, false);
		cursor.moveToFirst();
		// Returns before the file is touched, so an empty export leaves any existing file
		// unchanged and writes no empty file.
		if(cursor.getCount() == 0) {
			Logger.d("exportToCsv", "Exported 0 to " + file.getAbsolutePath());
			cursor.close();
			return 0;
		}

		if(file.exists() && deleteIfExist) {
			file.delete();
		}

		int count = 0;
		BufferedWriter bw = null;
		try {
			ArrayList<Mandat> exportedMandate = new ArrayList<>();
			// The stream opens in append mode, so under the fixed name new rows are added after
			// the rows already in the file. Text is encoded as windows-1252.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "windows-1252"));
			// Fields are separated by ';', with '\0' given as the quote character, '"' as the
			// escape character, and CRLF line ends.
			CSVWriter output = new CSVWriter(bw, ';', '\0', '"', "\r\n");

			// The export format class is chosen by simple name from a setting and loaded by
			// reflection from the export package. If loading fails, the stack trace is printed and
			// ef stays null, and that null is passed to Mandat.export.
			final String format_name = Tools.getSetting("export_format", context.getString(R.string.export_format));
			ExportFormat ef = null;
			try {
				ef = (ExportFormat)Class.forName("de.dallatix.gps.mde.tools.export." + format_name).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Progress runs from 0 to the row count and advances once per written row.
			task.currentMax = cursor.getCount();
			task.currentNow = 0;
			while (!cursor.isAfterLast()) {
				Mandat mandat = Mandat.fromCursor(cursor, resolver);
				output.writeNext(mandat.export(resolver, ef));

				count++;
				task.currentNow++;
				task.doProgress(null, "export nach " + file.getPath());

				exportedMandate.add(mandat);
				cursor.moveToNext();
			}
			cursor.close();
			output.close();

			// update exported flag.
			for (Mandat m : exportedMandate) {
				// Runs only after the writer is closed, so the exported flag is set only once
				// every row of the file has been written. Each mandate is then saved individually.
				m.setExported(true);
				save(m);
			}

			Logger.d("exportToCsv", "Exported " + exportedMandate.size() + " to " + file.getAbsolutePath());
		} catch (Exception e) {
			// Failures are reported silently through ACRA. The method still returns the number of
			// rows written before the failure.
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
			cursor.close();
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ignored) {
				}
			}
		}

		return count;
	}

	/**
	 * Writes all mandates of one type created on the given calendar day to "<serial>-<type
	 * tag>.txt", where 1 is kpz, 0 is stvo and 2 is ordnungswache. The file is replaced on each
	 * run. I/O errors propagate to the caller.
	 */
	public File backupDaily(int type, File root, Date date, BaseDataResolver resolver) throws IOException {
		String filename = Consts.getSerial(resolver.getContext()) + "-";
		if(type == 1) {
			filename += "kpz";
		} else if(type == 0) {
			filename += "stvo";
		} else if(type == 2) {
			filename += "ordnungswache";
		}
		filename += ".txt";

		File file = new File(root, filename);
		// The old file is deleted before the query runs, so a day without rows leaves no backup
		// file and the method returns null.
		if(file.exists()) {
			file.delete();
		}

		Cursor cursor = getAllFromDay(type, date);
		cursor.moveToFirst();
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			Logger.d("backupDaily", "backup to "+file.getPath());
			BufferedWriter bw = null;
			try {
				// Unlike exportToCsv, the stream opens without append, and no exported flags are
				// changed.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1252"));
				CSVWriter output = new CSVWriter(bw, ';', '\0', '"', "\r\n");

				final String format_name = Tools.getSetting("export_format", context.getString(R.string.export_format));
				ExportFormat ef = null;
				try {
					ef = (ExportFormat)Class.forName("de.dallatix.gps.mde.tools.export." + format_name).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}

				while (!cursor.isAfterLast()) {
					Mandat mandat = Mandat.fromCursor(cursor, resolver);
					output.writeNext(mandat.export(resolver, ef));

					cursor.moveToNext();
				}
				output.close();

				return file;
			} finally {
				cursor.close();
				if (bw != null) {
					bw.close();
				}
			}
		}
	}

	/**
	 * Selects rows of the type whose erstellt text lies between "D 00:00:00.000" and "D
	 * 23:59:59.999" for day D in local time. Because the format has a fixed width, text comparison
	 * orders the values the same way as time.
	 */
	private Cursor getAllFromDay(int type, Date day) {
		Calendar begin = Calendar.getInstance();
		begin.setTime(day);
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.setTime(day);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String where = COLUMN_TYPE + " = " + type + " AND " + COLUMN_ERSTELLT
				+ " BETWEEN '" + sdf.format(begin.getTime()) + "' AND '"
				+ sdf.format(end.getTime())+"'";
		Cursor cursor = database.query(TABLE_MANDATE, COLUMNS, where, null, null, null,
				null);
		return cursor;
	}

	/**
	 * Expects the id to exist. The result of moveToFirst is not checked before the row is read.
	 */
	public Mandat get(long id, BaseDataResolver resolver) {
		Cursor cursor = database.query(TABLE_MANDATE, COLUMNS, COLUMN_ID + " = " + id, null, null, null, null);
		cursor.moveToFirst();
		Mandat m = Mandat.fromCursor(cursor, resolver);
		cursor.close();

		return m;
	}

	public Cursor getAll() {
		return database.query(TABLE_MANDATE, COLUMNS, null, null, null, null, null);
	}

	/**
	 * Exported is stored as 1 or 0, so true selects exported rows and false selects unexported
	 * rows, across all types.
	 */
	public Cursor getAll(boolean exported) {
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_EXPORTED + " = " + (exported ? 1 : 0), null, null, null, null);
	}


	/**
	 * Gibt eine ArrayList mit den nicht leeren <b>Belegnummer</b>'s zurück, welche auf Basis der <b>exported</b> Flag gefüllt
	 * wird.
	 */
	public ArrayList<String> getAllBelegnummer(boolean exported){
		// Only the Belegnummer column is projected. Null and empty values are skipped, and
		// duplicates are kept.
		Cursor cursor = database.query(TABLE_MANDATE, new String[]{COLUMN_BELEGNUMMER}, COLUMN_EXPORTED + " = " + (exported ? 1 : 0), null, null, null, null);
		cursor.moveToFirst();

		ArrayList<String> belegnummern = new ArrayList<>();
		int columnIndex = cursor.getColumnIndex(COLUMN_BELEGNUMMER);
		if (columnIndex == -1){
			return belegnummern;
		}

		while (!cursor.isAfterLast()) {
			String belegnummer = cursor.getString(columnIndex);
			if (!TextUtils.isEmpty(belegnummer)) {
				belegnummern.add(belegnummer);
			}
            cursor.moveToNext();
		}

		cursor.close();
		return belegnummern;
	}

	public Cursor getAll(int type) {
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_TYPE + " = " + type, null, null, null, null);
	}

	/**
	 * The caller's clause is wrapped in parentheses so that an OR inside it cannot widen the
	 * result beyond the given type.
	 */
	public Cursor getAll(int type, String where) {
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_TYPE + " = " + type + " AND ("+where+")", null, null, null, null);
	}

	public Cursor getAll(int type, boolean exported) {
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_TYPE + " = " + type + " AND " + COLUMN_EXPORTED + " = " + (exported ? 1 : 0), null, null, null, null);
	}

	/**
	 * Direction is passed straight through as the ORDER BY clause, and null leaves the order
	 * unspecified.
	 */
	public Cursor getAllOpen(int type, String direction) {
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_TYPE + " = " + type + " AND " + COLUMN_STATUS + " = 'VOR'", null, null, null, direction);
	}

	/**
	 * Returns today's rows of the type whose status is neither VOR nor VORSTORNO, ordered by
	 * direction. The bounds follow the same text-comparison rule as getAllFromDay, using the
	 * current day.
	 */
	public Cursor getAllFinished(int type, String direction) {
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return database.query(TABLE_MANDATE, COLUMNS, COLUMN_TYPE + " = " + type + " AND " + COLUMN_STATUS + " != 'VOR' AND " + COLUMN_STATUS + " != 'VORSTORNO' AND " + COLUMN_ERSTELLT
				+ " BETWEEN '" + sdf.format(begin.getTime()) + "' AND '"
				+ sdf.format(end.getTime())+"'", null, null, null, direction);
	}

	/**
	 * Searches today's rows of the type that are not VORSTORNO and whose Belegnummer or
	 * Kennzeichen contains the query. Quotes are doubled first. '%' and '_' typed in the query
	 * still act as LIKE wildcards.
	 */
	public Cursor search(int type, String query) {
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String escapedQuery = escapeSql(query);
		return getAll(type, COLUMN_STATUS + " != 'VORSTORNO' AND "+ COLUMN_ERSTELLT
				+ " BETWEEN '" + sdf.format(begin.getTime()) + "' AND '"
				+ sdf.format(end.getTime())+"' AND (" + COLUMN_BELEGNUMMER
						+ " LIKE '%" + escapedQuery + "%' OR " + COLUMN_KENNZEICHEN + " LIKE '%"
						+ escapedQuery + "%')");
	}

	/**
	 * Open rows of every type, in database order.
	 */
	public Cursor getAllOpen() {
		return database.query(TABLE_MANDATE, COLUMNS,
				COLUMN_STATUS + " = 'VOR'", null, null, null, null);
	}

	/**
	 * An id of -1 means the mandate is new. It is inserted, and the generated row id is written
	 * back into the object. insertOrThrow raises an exception on failure instead of returning -1.
	 */
	public Mandat save(Mandat m) {
		long id = m.getID();
		Logger.i("MandatDataSource.save", "Save Mandat with id "+id);
		ContentValues ct = m.getContentValues(BaseDataResolver.getInstance());

		if(id == -1) {
			id = database.insertOrThrow(TABLE_MANDATE, null, ct);
			m.setID(id);
			Logger.i("MandatDataSource.save", "insert mandat now has id "+id);
		} else {
			// The primary key is never rewritten on update. For mandates still in VOR, the stored
			// Belegnummer is kept, because it is removed from the values before the update.
			ct.remove(COLUMN_ID);
			if ("VOR".equals(m.getStatus())) {
				ct.remove(COLUMN_BELEGNUMMER);
			}
			database.update(TABLE_MANDATE, ct, COLUMN_ID + "=" + m.getID(), null);
			Logger.i("MandatDataSource.save", "update mandat with id "+id);
		}

		return m;
	}

	/**
	 * copy a mandate
	 * @param source mandate to copy
	 * @param newType type of the new mandate
	 * @param saveID remember the current not onscreen Belegnummer of the copy source
	 */
	public Mandat copy(Mandat source, int newType, boolean saveID) {
		// The source object itself is reset and saved as a new row, so the caller's instance
		// becomes the copy and the original row stays untouched in the database.
		Logger.i("MandatDataSource.copy", "COPY "+source.getID()+" TO " + newType);

		// remember the source's not onscreen Belegnummer to identify the copied mandate's source
		if (saveID) {
			// With saveID false, copiedFrom keeps whatever value it already held.
			source.setCopiedFrom(source.getBelegnummer());
		} // else keep the last copied from source.

		int oldType = source.getType();

		// The copy starts as an open VOR record with no Belegnummer, not exported, with tatbestand
		// 0, and with id -1 so that save inserts it.
		source.setBelegnummer("");
		source.setExported(false);
		source.setTatbestandVSTVID(0);
		source.setType(newType);
		if(newType == 0 || newType == 1) {
			// Only types 0 and 1 take a new Dienstnummer for the target type. Other types keep the
			// source's Dienstnummer.
			source.setDienstnummer(Tools.getDienstnummer(newType));
		}
		source.setStatus("VOR");
		source.setID(-1);
		source.setMobileParkCheck(false);

		source.setCopied(true);

		// The creation time is now, and brzBis equals it. The position is reset to 0/0 and a fresh
		// random GUID is assigned.
		source.setErstellt(new Timestamp(Calendar.getInstance().getTime().getTime()));
		source.setBrzBis(source.getErstellt());

		source.setLat(0.0);
		source.setLng(0.0);

		source.setGUID(UUID.randomUUID().toString());

		// del fields not supported by the new type
		if(oldType == 1 && newType == 0) {
			source.setInfo(source.getLueckentext());
			source.setLueckentext("");
		}
		if(oldType == 0 && newType == 1) {
			source.setLueckentext("");
			source.setInfo("");
		}
		if(oldType == 0 && newType == 0) {
			source.setLueckentext("");
		}

		save(source);
		return source;
	}

	/**
	 * Soft delete: the row stays in the table with status VORSTORNO and Belegnummer "0", so it no
	 * longer matches open-row queries. The can_restore column is left unchanged.
	 */
	public void delete(Mandat m) {
		Logger.u("Mandat bearbeiten", m.toString()+" gelöscht");

		ContentValues values = new ContentValues();
		values.put(MandatDataSource.COLUMN_STATUS, "VORSTORNO");
		values.put(MandatDataSource.COLUMN_BELEGNUMMER, "0");
		database.update(TABLE_MANDATE, values, COLUMN_ID + " = " + m.getID(), null);
	}

	/**
	 * Counts every row of the type, whatever its status, including cancelled ones.
	 */
	public int getCount(int type) {
		Cursor cursor = database.query(TABLE_MANDATE, new String[]{COLUMN_ID}, COLUMN_TYPE + " = " + type, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	/**
	 * Returns true when no row with this Belegnummer has a status in Mandat.PRINT_TYPES. In the
	 * same-mode setting, types 0 and 1 share one number space. Otherwise only the given type is
	 * checked.
	 */
	public boolean canUseBelegnummer(String belegnummer, int type) {
		String query = MandatDataSource.COLUMN_TYPE + " = " + type;
		if(Tools.isModeSame()) {
			query = "(" + MandatDataSource.COLUMN_TYPE + " = 0 OR " + MandatDataSource.COLUMN_TYPE + " = 1)";
		}
		query += " AND " + MandatDataSource.COLUMN_BELEGNUMMER + " = '" + escapeSql(belegnummer) + "' AND "
				+MandatDataSource.COLUMN_STATUS + " IN (";
		// Each status is appended as a quoted item followed by a comma, and the substring call
		// then replaces the final comma with ')'. For example, two statuses A and B give "IN
		// ('A','B')".
		for(String s : Mandat.PRINT_TYPES) {
			query += "'"+s+"',";
		}
		query = query.substring(0, query.length()-1) + ")";

		// if sync v2 check with eort
		SharedPreferences pref = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
		String version = pref.getString("sync_version", "rest");
		// With sync version restv2, only rows whose eort equals the current mandate endpoint URL
		// count as conflicts.
		if(version.equals("restv2")) {
			query += " AND " + MandatDataSource.COLUMN_EORT + " = '" + Tools.getEOrtUrl("/mandate") + "'";
		}

		Cursor cursor = database.query(TABLE_MANDATE, new String[]{COLUMN_ID}, query,
				null, null, null, null);
		boolean result = cursor.getCount() == 0;
		cursor.close();

		return result;
	}

	/**
	 * Deletes every row created more than 90 days before now. For example, a row created 91 days
	 * ago is removed and one created 89 days ago is kept. The delete runs in a transaction marked
	 * successful, so endTransaction commits it.
	 */
	public void clean() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -90);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		database.beginTransaction();
		int count = database.delete(TABLE_MANDATE, COLUMN_ERSTELLT+" < '" + sdf.format(past.getTime())+"'", null);
		database.setTransactionSuccessful();
		database.endTransaction();
		Logger.i("MandatDataSource", count + " Mandate aufgeräumt (erstellt < '" + sdf.format(past.getTime()) + "')");
	}

	/**
	 * Cancels every open row of all types in one update. Each row gets Belegnummer "0" and the
	 * given can_restore flag, which restoreFor later checks.
	 */
	public void cancelAllOpen(boolean canRestore) {
		ContentValues values = new ContentValues();
		values.put(MandatDataSource.COLUMN_STATUS, "VORSTORNO");
		values.put(MandatDataSource.COLUMN_BELEGNUMMER, "0");
		values.put(MandatDataSource.COLUMN_CAN_RESTORE, canRestore);
		database.update(TABLE_MANDATE, values, MandatDataSource.COLUMN_STATUS + " = 'VOR'", null);
	}

	/**
	 * Marks every unexported row as exported and also sets its status to VORSTORNO.
	 */
	public void setAllAsExported() {
		ContentValues values = new ContentValues();
		values.put(MandatDataSource.COLUMN_STATUS, "VORSTORNO");
		values.put(MandatDataSource.COLUMN_EXPORTED, "1");
		database.update(TABLE_MANDATE, values, MandatDataSource.COLUMN_EXPORTED + " = 0", null);
	}

	/**
	 * Clears the reserved Belegnummer of every open row by setting it to "0", while the rows stay
	 * in VOR.
	 */
	public void resetBelegnummerVormerkungen() {
		ContentValues values = new ContentValues();
        values.put(MandatDataSource.COLUMN_BELEGNUMMER, "0");
        database.update(TABLE_MANDATE, values, MandatDataSource.COLUMN_STATUS + " = 'VOR'", null);
	}

	/**
	 * Compares the concatenation of country code, district and plate with the given text. For
	 * example, "A", "W" and "123" match "AW123". SQLite's || yields NULL when any part is NULL, so
	 * such rows never match.
	 */
	public boolean hasVormerkungWithKennzeichen(Mandat mandat, String kennzeichen) {
		String where = COLUMN_STATUS + " = 'VOR' AND (" + COLUMN_LAENDERKENNZEICHEN
																	+ " || " + COLUMN_POLIZEILICHERBEZIRK
																	+ " || " +  COLUMN_KENNZEICHEN +") "
																	+ "= '" + escapeSql(kennzeichen)	+  "'";

		// A mandate that already has a positive id is excluded, so it does not match its own row.
		if(mandat != null && mandat.getID() > 0)
			where = COLUMN_ID + " != " + mandat.getID() + " AND " + where;

		Cursor cursor = database.query(TABLE_MANDATE, new String[]{COLUMN_ID}, where,
				null, null, null, null);

		boolean correct = cursor.getCount() > 0;
		cursor.close();

		return correct;
	}

	/**
	 * Liefert die zu exportierende Dienstnummer; bei aktivem Login-Dropdown und STVO-Mandaten
	 * wird die ID des passenden Wachorgans verwendet, falls vorhanden.
	 */
	public String getDienstnummerForExport(Mandat mandat) {
		String dienstnummer = String.valueOf(mandat.getDienstnummer());
		// The lookup applies only with the login dropdown enabled and for type 0. The Wachorgane
		// column searched depends on whether the sync version is "aspx".
		if (Tools.getSetting("ui_login_dropdown", false)
                && mandat.getType() == 0) {
            String[] rows;
            if (Tools.getSetting("sync_version", "rest")
                    .equals("aspx")) {
                rows = BaseDataResolver.getInstance().getData(
                        "Wachorgane", "_id",
                        new String[][]{{"col_3", String.valueOf(mandat.getDienstnummer())}});
            } else {
                rows = BaseDataResolver.getInstance().getData(
                        "Wachorgane", "_id",
                        new String[][]{{"col_1", String.valueOf(mandat.getDienstnummer())}});
            }
			// When no Wachorgan row matches, the mandate's own Dienstnummer is exported unchanged.
			if (rows != null && rows.length > 0) {
				dienstnummer = rows[0];
			}
		}
		return dienstnummer;
	}
	
	/**
	 * Every attached photo is sent as image/jpeg, whatever its file name.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
	public RequestBody buildRequestBody(Mandat mandat, BaseDataResolver resolver) {
		HashMap<String, String> tatbestand = mandat.getTatbestandData(resolver);

		// A mandate without a transaction id takes the current counter value, the stored counter
		// is advanced by one, and the mandate is saved. Later builds of the same mandate therefore
		// reuse the same id.
		if(mandat.getTransId() == -1L) {
			mandat.setTransId(Tools.getTransId());
			Tools.setTransId(Tools.getTransId()+1);

			MandatDataSource.getInstance().save(mandat);
		}

		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("TransaktionsID", String.valueOf(mandat.getTransId()))
				.addFormDataPart("APIAufrufZeitpunkt", String.valueOf(DateFormat.format("dd_MM_yyyyTkk_mm_ss", Calendar.getInstance())));

		// A cancelled mandate sends "0" as its number when export_storno_single_zero is set.
		// Otherwise the Belegnummer goes through Tools.padLeft with "0" and the checksum
		// provider's print length.
		boolean vormerkung_ohne_belegnummer = mandat.getStatus().equals("VORSTORNO") && Tools.getSetting("export_storno_single_zero", false);
		addFormDataPart(builder, "AnzeigeNummer", vormerkung_ohne_belegnummer ? "0" : Tools.padLeft(mandat.getBelegnummer(), "0", Tools.checksumProvider.getPrintLength()));
		addFormDataPart(builder, "Dienstnummer", getDienstnummerForExport(mandat));

		int eOrtId = Tools.getEOrtId(true);
		// A missing endpoint id, signalled by -1, is sent as an empty field.
		if (eOrtId == -1) {
            addFormDataPart(builder, "EortID", "");
        } else {
            addFormDataPart(builder, "EortID", String.valueOf(eOrtId));
        }

		addFormDataPart(builder, "TatbestaendeID", String.valueOf(mandat.getTatbestandVSTVID()));
		addFormDataPart(builder, "AnzeigeDatum", String.valueOf(DateFormat.format("dd_MM_yyyy", mandat.getErstellt())));
		addFormDataPart(builder, "UhrzeitVon", String.valueOf(DateFormat.format("kk_mm_ss", mandat.getDatumVon())));
		// With the parking-end setting on and a value present, "HH:MM" becomes "HH_MM_00". For
		// example, "14:30" becomes "14_30_00". Otherwise brzBis is formatted as the end time.
		if (Tools.getBooleanSetting("ui_parkzeit_ende", R.bool.ui_parkzeit_ende) && !TextUtils.isEmpty(mandat.getParkzeitEnde())) {
			addFormDataPart(builder, "UhrzeitBis", mandat.getParkzeitEnde().replace(":","_")+"_00");
		} else {
			addFormDataPart(builder, "UhrzeitBis", String.valueOf(DateFormat.format("kk_mm_ss", mandat.getBrzBis())));
		}
		addFormDataPart(builder, "KennzeichenAltNeu", TextUtils.isEmpty(mandat.getKennzeichenart()) ? "N" : mandat.getKennzeichenart());
		// Ids of -1 are sent as empty strings. The same rule applies to vehicle type, make, colour
		// and street below.
		addFormDataPart(builder, "LaenderID", String.valueOf(mandat.getLaenderkennzeichenID() == -1 ? "" : mandat.getLaenderkennzeichenID()));
		String kennzeichen = mandat.getKennzeichen();
		// A null district sends an empty plate. A district of "*" sends the plate alone. Any other
		// district is joined to the plate with '-', so "AB" and "123" give "AB-123".
		if(mandat.getPolizeilicherBezirk() == null) {
			kennzeichen = "";
		} else if(!mandat.getPolizeilicherBezirk().equals("*")) {
			kennzeichen = mandat.getPolizeilicherBezirk() + "-" + mandat.getKennzeichen();
		}
		addFormDataPart(builder, "Kennzeichen", kennzeichen);
		addFormDataPart(builder, "KFZArtenID", String.valueOf(mandat.getAutotypID() == -1 ? "" : mandat.getAutotypID()));
		addFormDataPart(builder, "FabrikateID", String.valueOf(mandat.getAutomarkeID() == -1 ? "" : mandat.getAutomarkeID()));
		addFormDataPart(builder, "FarbenID", String.valueOf(mandat.getAutofarbeID() == -1 ? "" : mandat.getAutofarbeID()));
		addFormDataPart(builder, "StrassenID", String.valueOf(mandat.getStrassenID() == -1 ? "" : mandat.getStrassenID()));
		addFormDataPart(builder, "Hausnummer", mandat.getHausnummer());
		addFormDataPart(builder, "Bemerkung1", mandat.getInfo());
		addFormDataPart(builder, "Bemerkung2", mandat.getInfo2());
		addFormDataPart(builder, "Bemerkung3", mandat.getInfo3());
		addFormDataPart(builder, "Bemerkung4", mandat.getInfo4());
		addFormDataPart(builder, "ParkZeitVon", "");
		addFormDataPart(builder, "ParkZeitBis", mandat.getParkzeit());
		// With replacement days set, the tatbestand amount is multiplied by them. For example,
		// "50" with 3 days gives "150". The amount must then parse as an integer.
		if (mandat.getErsatzTage() > 0) {
			addFormDataPart(builder, "StrafBetrag",
					String.valueOf(Integer.valueOf(tatbestand.get("col_4"))
							* mandat.getErsatzTage()));
		} else {
			addFormDataPart(builder, "StrafBetrag", tatbestand.get("col_4"));
		}

		// The Rayon name is looked up by id. When that name is empty, the numeric id itself is
		// sent as the zone.
		String rayon = BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{ "col_0" });
		addFormDataPart(builder, "Zone", TextUtils.isEmpty(rayon) ? String.valueOf(mandat.getRayonID()): rayon);

		// A type 1 mandate with status PZ or KPZ is sent with status "ORG". Every other mandate is
		// sent with its own status.
		if(mandat.getType() == 1 && (mandat.getStatus().equals("PZ") || mandat.getStatus().equals("KPZ"))) {
			addFormDataPart(builder, "Status", "ORG");
		} else {
			addFormDataPart(builder, "Status", mandat.getStatus());
		}
		addFormDataPart(builder, "AnzeigeDatum2", String.valueOf(DateFormat.format("dd_MM_yy", mandat.getBrzBis())));
		addFormDataPart(builder, "Strasse", mandat.getStrasse());
		addFormDataPart(builder, "Gegenueber", mandat.isGegenueber() ? "J" : "N");
		addFormDataPart(builder, "GegenueberText", mandat.getGegenueberText());
		addFormDataPart(builder, "Laender", mandat.getLaenderkennzeichen());
		addFormDataPart(builder, "KFZArt", mandat.getAutotyp());
		addFormDataPart(builder, "Fabrikat", mandat.getAutomarke());
		addFormDataPart(builder, "Farbe", mandat.getAutofarbe());
		addFormDataPart(builder, "Bezirk", mandat.getPolizeilicherBezirk());
		addFormDataPart(builder, "StrassenArt", mandat.getStrassenArt());
		addFormDataPart(builder, "Seriennummer", Consts.getSerial(context));
		addFormDataPart(builder, "GUID", mandat.getGUID());
		// Locale.US keeps a dot as the decimal separator whatever the device language. For
		// example, 48.2 is sent as "48.2000000".
		addFormDataPart(builder, "Lat", String.format(Locale.US, "%.7f", mandat.getLat()));
		addFormDataPart(builder, "Lng", String.format(Locale.US, "%.7f", mandat.getLng()));
		addFormDataPart(builder, "Accuracy", String.format(Locale.US, "%.2f", mandat.getAccuracy()));
		addFormDataPart(builder, "Widmung", mandat.getWidmung());
		addFormDataPart(builder, "KopiertVon", mandat.getCopiedFrom());
		addFormDataPart(builder, "HandyparkenZeitpunkt", DateFormat.format("dd_MM_yyyy'T'kk_mm_ss", mandat.getHandyparkenDate()).toString());
		addFormDataPart(builder, "HandyparkenStatus", mandat.getHandyparkenStatus() + "");
		// The handy-parking message is HTML-encoded before sending, and a null message is sent as
		// an empty string.
		addFormDataPart(builder, "HandyparkenText", mandat.getHandyparkenMessage() != null ? TextUtils.htmlEncode(mandat.getHandyparkenMessage()) : "");

		try {
			String jsonParkscheine = mandat.getParkscheine();
			// A missing parking-ticket list is treated as "[]", so ParkscheinAnzahl is "0" and no
			// ticket fields follow.
			if (TextUtils.isEmpty(jsonParkscheine)) {
				jsonParkscheine = "[]";
			}

			JSONArray pscheine = new JSONArray(jsonParkscheine);
			addFormDataPart(builder, "ParkscheinAnzahl", String.valueOf(pscheine.length()));

			// Each ticket i adds five fields named Parkschein<i>Art, Nummer, Beginn, Ende and
			// Beanstandung. A JSON error prints its trace and stops adding ticket fields, while
			// the rest of the body is still built.
			for (int i = 0; i < pscheine.length(); i++) {
				JSONObject pschein = pscheine.getJSONObject(i);

				addFormDataPart(builder, "Parkschein" + i + "Art", pschein.getString("art"));
				addFormDataPart(builder, "Parkschein" + i + "Nummer", pschein.getString("nummer"));
				addFormDataPart(builder, "Parkschein" + i + "Beginn", pschein.getString("beginn"));
				addFormDataPart(builder, "Parkschein" + i + "Ende", pschein.getString("ende"));
				addFormDataPart(builder, "Parkschein" + i + "Beanstandung", pschein.getString("beanstandung"));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Cancelled mandates are sent without photos.
		if(!mandat.getStatus().equals("VORSTORNO")) {
			final Mandat mandat1 = mandat;
			File[] imageFiles = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Every picture named the Belegnummer plus one photo letter belongs to this
					// mandate; parts are numbered from file1.
					return Tools.isPhotoOf(name, mandat1.getBelegnummer());
				}
			});

			if(imageFiles != null && imageFiles.length > 0) {
				Logger.d("MandateDateSource", mandat + " with " + imageFiles.length+ " images - "+ TextUtils.join(",", imageFiles));
				for (int i = 0; i < imageFiles.length; i++) {
					builder.addFormDataPart("file" + (i+1), imageFiles[i].getName(),
							RequestBody.create(new File(imageFiles[i].getPath()), MEDIA_TYPE));
				}
			} else {
				Logger.w("MandateDateSource", mandat + " images was NULL or empty");
			}
		}

		return builder.build();
	}

	/**
	 * Serialises the body into an okio buffer and decodes it as UTF-8. If writing fails, it
	 * returns the fixed text "did not work".
	 */
	private static String bodyToString(final RequestBody request){
		try {
			final RequestBody copy = request;
			final Buffer buffer = new Buffer();
			copy.writeTo(buffer);
			return buffer.readUtf8();
		}
		catch(final IOException e) {
			return "did not work";
		}
	}

    /**
     * Besides null or empty input, any value equal to one of the nullable entries is also sent as
     * an empty string. Calls with exactly three arguments resolve to the fixed-arity overload
     * below, because Java prefers it over varargs.
     */
    private void addFormDataPart(MultipartBody.Builder builder, String key, String value, String... nullable) {
        if(TextUtils.isEmpty(value))
            value = "";

        // values listed in nullable are sent as empty strings
        boolean containsNull = false;
        for(String s : nullable)
            if(TextUtils.equals(s, value)) {
                containsNull = true;
                break;
            }
        if(containsNull)
            value = "";

        builder.addFormDataPart(key, value);
    }

	private void addFormDataPart(MultipartBody.Builder builder, String key, String value) {
		if(TextUtils.isEmpty(value))
			value = "";
		builder.addFormDataPart(key, value);
	}

	// doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reopens rows of this Dienstnummer created today that were cancelled with can_restore set.
	 * Each one gets status VOR and Belegnummer "0". The return value is the number of rows
	 * changed.
	 */
	public int restoreFor(String dienstnummer) {
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		ContentValues values = new ContentValues();
		values.put(MandatDataSource.COLUMN_STATUS, "VOR");
		values.put(MandatDataSource.COLUMN_BELEGNUMMER, "0");
		return database.update(MandatDataSource.TABLE_MANDATE, values, MandatDataSource.COLUMN_STATUS+" = 'VORSTORNO' AND " + MandatDataSource.COLUMN_DIENSTNUMMER + " = '"+escapeSql(dienstnummer)+"' AND " + MandatDataSource.COLUMN_CAN_RESTORE + " = '1' AND " + MandatDataSource.COLUMN_ERSTELLT
				+ " BETWEEN '" + sdf.format(begin.getTime()) + "' AND '"
				+ sdf.format(end.getTime())+"'", null);
	}
}
