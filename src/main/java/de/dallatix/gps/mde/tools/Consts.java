/*
 * Holds app-wide constants and mutable static settings: keys into the gps preferences file, web
 * API base URLs, and photo, CSV and receipt-number formats. It also resolves the device serial and
 * picks the backup folders. getSerial reads the use_device_serial preference, then tries app
 * restrictions, two handheld device APIs and finally the Android ID. setUpBackupFolder must run
 * before EXTERNAL_STORAGE or EXTERNAL_BACKUP are read, because both stay null until it assigns
 * them.
 */
package de.dallatix.gps.mde.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.devtools.device.Device;

import java.io.File;

public class Consts {
	public static final int LOGIN_MODE_STVO_KPZ = 0, LOGIN_MODE_ORDNUNGSWACHE = 1;

	/**
	 * Name of the SharedPreferences file that getSerial here and DialogWhitelistTask open with
	 * MODE_PRIVATE.
	 */
	public static final String PREFERENCES = "gps";
	public static final String PREFERENCES_KEY_PASSWORD = "admin_password";
	public static final String PREFERENCES_KEY_DIENSTNUMMER = "dienstnummer";
	public static final String PREFERENCES_KEY_DIENSTNUMMER_DIFFERENT = "mode_dienstnummer_different";
	public static final String PREFERENCES_KEY_DIENSTNUMMER_OW_1 = "dienstnummer_ow_1", PREFERENCES_KEY_DIENSTNUMMER_OW_2 = "dienstnummer_ow_2";
	public static final String PREFERENCES_KEY_DIENSTNUMMER_STVO = "dienstnummer_stvo", PREFERENCES_KEY_DIENSTNUMMER_KPZ = "dienstnummer_kpz";
	public static final String PREFERENCES_KEY_DIENSTBEGIN = "dienstbegin";
	public static final String PREFERENCES_KEY_DIENSTZEIT = "dienstzeit";
	public static final String PREFERENCES_KEY_PRINT_INFO = "print_info";
	public static final String PREFERENCES_KEY_PRINT_ZEITRAUM = "print_zeitraum";
	public static final String PREFERENCES_KEY_PRINT_ORGAN = "print_organ";
	public static final String PREFERENCES_KEY_PRINT_FARBE = "print_farbe";
	public static final String PREFERENCES_KEY_PRINT_PARKZEIT = "print_parkzeit";
	public static final String PREFERENCES_KEY_PRINTER_LAYOUT = "printer_layout";
	public static final String PREFERENCES_KEY_BELEG_OW_1 = "belegnummer_ow_1", PREFERENCES_KEY_BELEG_OW_2 = "belegnummer_ow_2";
	public static final String PREFERENCES_KEY_BELEG_KURZPARK = "belegnummer_kurzpark", PREFERENCES_KEY_UI_BELEG_KURZPARK = "belegnummer_ui_kurzpark";
	public static final String PREFERENCES_KEY_BELEG_RUHEND = "belegnummer_ruhend", PREFERENCES_KEY_UI_BELEG_RUHEND = "belegnummer_ui_ruhend";
	public static final String PREFERENCES_KEY_IM_DIENST = "im_dienst";
	public static final String PREFERENCES_KEY_RAYON = "rayon";
	public static final String PREFERENCES_KEY_EORT_PRINT = "eort_print";
	public static final String PREFERENCES_KEY_EORT_USE = "eort_use", PREFERENCES_KEY_EORT_ID = "eort_id", PREFERENCES_KEY_EORT_NAME = "eort_name";
	public static final String PREFERENCES_KEY_EORT_SHORT = "eort_short", PREFERENCES_KEY_EORT_TEXT = "eort_text";

	public static final String PREFERENCES_KEY_TRANSID = "transid";

	public static final String PASSWORD = "mde1";
	public static final int INVENTUR_PACK_SIZE = 50;

	/**
	 * Both base URLs end with a slash, so a resource name can be appended directly. The test
	 * variant differs only in its first path segment.
	 */
	public static final String WEB_API_PAUSE = "https://pause-api.example/WEP_API_Pausenaufsicht/WEP_API_Pausenaufsicht/api/pause/";
	public static final String WEB_API_PAUSE_TEST = "https://pause-api.example/WEP_API_Pausenaufsicht_Test/WEP_API_Pausenaufsicht/api/pause/";

	public static final int FRAGMENT_MODE_LIST = 0;
	public static final int FRAGMENT_MODE_EDIT = 1;
	public static final int FRAGMENT_MODE_MANDAT = 2;

	public static final int PRINT_DELAY_MS = 10000;
	public static final int PRINT_DELAY_ANIMATE_INTERVAL = 100;

	/**
	 * KIOSK_MODE starts true. Like the ENABLE_* flags below, which default to false, it is a
	 * non-final static that can be changed at runtime.
	 */
	public static boolean KIOSK_MODE = true;

	public static boolean ENABLE_PHONE;
	public static boolean ENABLE_SMS;
	public static boolean ENABLE_GPS;

	public static final String LUECKENTEXT_PLACEHOLDER = "<< Lückentext >>";

	//Settings for Backup Partition
	public static File EXTERNAL_STORAGE, EXTERNAL_BACKUP;
	public static final int BACKUP_KEEP_TIME_DAYS = 90;

	public static int PHOTO_SIZE = 800, PHOTO_QUALITY = 80;
	public static String PHOTO_OW_PREFIX = "ow_", PHOTO_CHECKPOINT_PREFIX = "checkpoint_", PHOTO_UNASSIGNED_PREFIX = "ow_unassigned_",
		PHOTO_EXT =".jpg";

	public static final int SMS_LIST_LIMIT = 10;
	/**
	 * Content URI of the system SMS inbox provider. Querying it needs the SMS read permission.
	 */
	public static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	public static int BELEGNUMMER_LENGTH = 12;
	public static String BELEGNUMMER_OW_SPERATOR = ".";

	/**
	 * ISO-8859-1 encodes each char from 0x00 to 0xFF as exactly one byte.
	 */
	public static final String CSV_CHARSET = "ISO-8859-1";
	public static final char CSV_SEPERATOR = ';';
	public static final char CSV_READER_QUOTE = 0x0, CSV_READER_ESCAPE = '\\';
	public static final char CSV_WRITER_QUOTE = 0x0, CSV_WRITER_ESCAPE = '"';
	public static final String CSV_WRITER_LINEEND = "\r\n";

	// Keys
	public static String LICENSE_KEY      = "=D>CDTPSA@CT", 
						 LICENSE_KEY_OCR  = "23NC:27;DGM@";

	/**
	 * The use_device_serial preference, false by default, decides whether the device-specific
	 * lookups run at all.
	 */
	public static String getSerial(Context c) {
		boolean read = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("use_device_serial", false);
		return getSerial(c, read);
	}
	/**
	 * Starts from Build.SERIAL. When read is true, it replaces that value from the first available
	 * source: managed app restrictions, then Device if supported, else DeviceApi.get. A handheld
	 * API's result is taken as it is, even if null or empty.
	 */
	public static String getSerial(Context c, boolean read) {

		String serial = Build.SERIAL;

		if (read) {

			//first try device restrictions
			RestrictionsManager restrictionsManager = (RestrictionsManager) c.getSystemService(Context.RESTRICTIONS_SERVICE);
			Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
			// A missing or empty deviceSerialNumber entry counts as absent, so the handheld APIs
			// are tried next.
			if (null != appRestrictions && !appRestrictions.getString("deviceSerialNumber", "").isEmpty()) {
			    serial = appRestrictions.getString("deviceSerialNumber");
            } else {

				//if not available try handheld DeviceAPI
				if (Device.isSupported(c))
					serial = new Device(c).getSerial();
				else {

					//if not available try native Handheld DeviceAPI
					DeviceApi da = DeviceApi.get(c);
					if (da != null) {
						serial = da.getSerial();
					}

				}
			}
		}

		//fallback to android device id
		if ("unknown".equals(serial))
			serial = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Before this return, a serial equal to "unknown" (Build.UNKNOWN, reported when the serial
		// is unavailable) was replaced by Settings.Secure.ANDROID_ID. Any other value is returned
		// unchanged.
		return serial;
	}
	/**
	 * Rejects the whole inserted text if any char between start and end is forbidden. Returning ""
	 * drops the insertion and returning null keeps it unchanged. For example, pasting ab;c inserts
	 * nothing, while ab€ is accepted.
	 */
	public static final InputFilter alphaNumericFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence cs, int start, int end, Spanned spann, int dStart, int dEnd) {
			char c;
			for (int i=start; i< end; i++){
				// reject ; " ' and characters outside Latin-1 except the euro sign
				if (";\"\'".indexOf(c = cs.charAt(i)) != -1 || (c > 0xFF && c != '€'))
					return "";
			}
			return null;
		}
	};

	/**
	 * Chooses the storage root for backups and assigns EXTERNAL_STORAGE and EXTERNAL_BACKUP. With
	 * external storage mounted, the path comes from a table keyed by Build.PRODUCT or, by default,
	 * from the removable volume found by getExternalSdCardDir. If storage is not mounted, or the
	 * chosen path is not writable, it falls back to Environment.getExternalStorageDirectory().
	 */
	public static void setUpBackupFolder(Context c){

	    String path = null;
		Logger.i("Backup", "Find path for \"" + Build.PRODUCT + "\" with API " + Build.VERSION.SDK_INT);
        Logger.i("Backup", "Storage State: " + Environment.getExternalStorageState());

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

		    File ext = null;

			switch (Build.PRODUCT) {
				case "nautiz_x1":
				case "full_handheld":
				    ext = new File("/mnt/ext_sdcard");
					break;
				case "trltexx":
					ext = new File("/mnt/extSdCard/Android/data/de.dallatix.mobilepark.mde/files");
					break;
				default:
					ext = new File(getExternalSdCardDir(c), "Android/data/de.dallatix.mobilepark.mde/files");
			}

			if (null != ext) {
				path = ext.getPath();
            }

		}

		//fallback
		if (null == path)
			path = Environment.getExternalStorageDirectory().getPath();

		File storage = new File(path);
		// This log line itself calls storage.mkdirs(), so it creates the directory. Removing it
		// changes whether the canWrite check below can succeed.
		Logger.i("Backup", "Storage Path: " + path + ", exsits: " + storage.exists() + ", mkdirs: " + storage.mkdirs() + ", access: " + storage.canRead() + "/" + storage.canWrite());

		//no rights
		if (!new File(path).canWrite()) {
			Logger.i("Backup", "Unable to write to " + path + ", fallback to internal storage");
			path = Environment.getExternalStorageDirectory().getPath();
		}

        Logger.i("Backup", "Storage Path: " + path);
        Logger.i("Backup", "Storage Access: " + new File(path).canRead() + "/" + new File(path).canWrite());

        EXTERNAL_STORAGE = new File(path);

        // The backup folder sits under the chosen root. Its mkdirs() call also happens inside the
        // log message on the next line.
        EXTERNAL_BACKUP = new File(EXTERNAL_STORAGE,"backup/");
        Logger.i("Backup", "Backup Path: " + EXTERNAL_BACKUP.getPath() + ", exsits: " + EXTERNAL_BACKUP.exists() + ", mkdirs: " + EXTERNAL_BACKUP.mkdirs() + ", access: " + EXTERNAL_BACKUP.canRead() + "/" + EXTERNAL_BACKUP.canWrite());

	}

	/**
	 * Returns the root of the first app-specific external files directory that is not on primary
	 * storage. Those paths look like <volume>/Android/data/<package>/files, so four getParentFile
	 * calls climb to <volume>. Null array entries for unavailable volumes are skipped, and null is
	 * returned when no secondary volume exists.
	 */
	@TargetApi(19)
	private static File getExternalSdCardDir(Context c) {
		File[] extdirs = c.getExternalFilesDirs(null);
		if (null == extdirs) return null;

        for (File mounted : extdirs) {
            if (null != mounted && !mounted.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                return mounted.getParentFile().getParentFile().getParentFile().getParentFile();
            }
        }

		return null;
	}

}
