/*
 * Static helpers used across the app, built around shared static state. context, set by init,
 * backs every settings read from the "gps" preferences, and checksumProvider, chosen by init from
 * the checksum_provider setting, advances Belegnummer values. The number helpers pick a preference
 * key per case type and Ordnungswache index, read it, advance it and commit it. Other groups wrap
 * OkHttp with one lazily built client, decode and stamp photos, write daily backups, schedule jobs
 * and the auto-sync alarm, and send the firmware broadcasts for kiosk locks.
 */
package de.dallatix.gps.mde.tools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.db.TrackingDataSource;
import de.dallatix.gps.mde.tools.checksum.ChecksumProvider;
import de.dallatix.gps.mde.tools.checksum.NoChecksumProvider;
import de.dallatix.gps.mde.ui.SyncActivity;
import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App-wide helpers: settings, ticket numbers, duty data, QR, HTTP, photos, backup, jobs, SMS.
 * init() must run before the settings helpers; it keeps the context and builds the checksum provider.
 */
public class Tools {

	/**
	 * Set by init and used by each helper that calls prefs(); those throw NullPointerException
	 * before init has run.
	 */
	public static Context context;
	public static Location location;
	/**
	 * Falls back to NoChecksumProvider when the setting names an unknown provider.
	 */
	public static ChecksumProvider checksumProvider;

	// remembered last inputs, memory only
	public static String lastKfzArt = "", lastCountry = "", lastStreet = "", lastBezirk = "", lastStreetNr = "";

	/**
	 * Fixed ids, so scheduling the metric job or the alarm again replaces the earlier one instead
	 * of adding another.
	 */
	private static final int METRIC_JOB_ID = 4711, AUTO_SYNC_REQUEST_CODE = 4712;
	/**
	 * Built once by getHttpClient; clients derived from it through newBuilder share its connection
	 * pool.
	 */
	private static OkHttpClient httpClient;

	public static void init(Context c) {
		context = c;
		try {
			// getSetting goes through prefs(), which is why context is assigned first.
			checksumProvider = ChecksumProvider.getInstance(getSetting("checksum_provider", "NoChecksumProvider"), c);
		} catch (ChecksumProvider.UnknownChecksumProviderException e) {
			checksumProvider = new NoChecksumProvider(c);
		}
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE);
	}

	// ---- settings

	public static boolean getBooleanSetting(SharedPreferences prefs, String key, int boolResId) {
		// The default comes from a boolean resource, so an unset key follows the value built into
		// the app.
		return prefs.getBoolean(key, context.getResources().getBoolean(boolResId));
	}

	public static boolean getBooleanSetting(String key, int boolResId) {
		return getBooleanSetting(prefs(), key, boolResId);
	}

	public static String getSetting(String key, String def) {
		return prefs().getString(key, def);
	}

	public static boolean getSetting(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	/** One Belegnummer range shared by StVO and KPZ. */
	public static boolean isModeSame() {
		return getSetting("mode_same", false);
	}

	/** The mobile-parking check is the only mode switched on. */
	public static boolean isHandyparkOnly(Context c) {
		SharedPreferences p = c.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE);
		// Each mode flag falls back to its resource; mode_same defaults to false and, when on,
		// also rules out parking-only.
		return getBooleanSetting(p, "mode_mpark", R.bool.mode_mpark)
				&& !getBooleanSetting(p, "mode_stvo", R.bool.mode_stvo)
				&& !getBooleanSetting(p, "mode_kpz", R.bool.mode_kpz)
				&& !p.getBoolean("mode_same", false);
	}

	// ---- strings

	public static String padLeft(String s, String pad, int len) {
		// null counts as empty, and pad is prepended whole each time: padLeft("7","0",3) gives
		// "007", padLeft("7","ab",4) gives "abab7".
		StringBuilder b = new StringBuilder(s == null ? "" : s);
		while (b.length() < len) b.insert(0, pad);
		return b.toString();
	}

	public static boolean isNumeric(String s) {
		// Needs at least one digit, so "" is false; \d matches only 0 to 9.
		return s != null && s.matches("\\d+");
	}

	/** Same as the SQL lower(replace(replace(x,'-',''),' ','')). */
	public static String cleanToLower(String s) {
		// For example "B-AB 123" becomes "bab123".
		return s == null ? "" : s.replace("-", "").replace(" ", "").toLowerCase();
	}

	public static boolean equalClean(String a, String b) {
		// null equals nothing, not even another null.
		return a != null && b != null && cleanToLower(a).equals(cleanToLower(b));
	}

	public static String formatKennzeichen(String region, String lp) {
		// An empty region or "*" means no region, so no hyphen is added.
		if (TextUtils.isEmpty(region) || "*".equals(region)) return lp;
		return region + "-" + lp;
	}

	/** Drops a trailing " (parking lot)" suffix. */
	public static String cleanTatbestandsText(String t) {
		// Removes only a last bracketed group without nested brackets, with its spaces: "Parken
		// (Zone A)" becomes "Parken".
		return t == null ? null : t.replaceAll("\\s*\\([^()]*\\)\\s*$", "");
	}

	public static String secToTime(long seconds, boolean hours, boolean secs) {
		// With hours the minutes wrap at the hour, without them they run on: 3725 s gives
		// "01:02:05" with both flags and "62:05" without hours.
		String s = String.format("%02d", hours ? (seconds % 3600) / 60 : seconds / 60);
		if (hours) s = String.format("%02d:", seconds / 3600) + s;
		if (secs) s += String.format(":%02d", seconds % 60);
		return s;
	}

	public static boolean isSameDay(Calendar a, Calendar b) {
		// Each calendar's fields are read in its own time zone.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** 12 hex digits with or without separators, returned as AA:BB:CC:DD:EE:FF; null if invalid. */
	public static String validateAndFormatMac(String in) {
		if (in == null) return null;
		// Colons, hyphens and whitespace are dropped first: "aa-bb cc:dd eeff" becomes
		// "AA:BB:CC:DD:EE:FF".
		String hex = in.replaceAll("[:\\-\\s]", "").toUpperCase();
		if (!hex.matches("[0-9A-F]{12}")) return null;
		// The lookahead keeps a colon off the last pair.
		return hex.replaceAll("(..)(?!$)", "$1:");
	}

	// ---- Belegnummer and transaction id

	private static String belegnummerKey(int type, int owIndex) {
		// Type 2 (Ordnungswache) has one range per index, 2 or else 1; type 1 has its own range
		// unless mode_same; every other case uses the Ruhend range.
		if (type == 2) return owIndex == 2 ? Consts.PREFERENCES_KEY_BELEG_OW_2 : Consts.PREFERENCES_KEY_BELEG_OW_1;
		if (type == 1 && !isModeSame()) return Consts.PREFERENCES_KEY_BELEG_KURZPARK;
		return Consts.PREFERENCES_KEY_BELEG_RUHEND;
	}

	public static String getBelegnummer(int type, int owIndex) {
		return getSetting(belegnummerKey(type, owIndex), "0");
	}

	public static void nextBelegnummer(int type, int owIndex) {
		String current = getBelegnummer(type, owIndex);
		String next;
		if (type == 2) {
			int sep = current.lastIndexOf(Consts.BELEGNUMMER_OW_SPERATOR);
			// The part after the last separator goes up by one and is padded to two digits, 05 to
			// 06; 99 becomes 100, and without a separator the whole value is the index.
			next = current.substring(0, sep + 1) + padLeft(String.valueOf(Integer.parseInt(current.substring(sep + 1)) + 1), "0", 2);
		} else {
			next = checksumProvider.getNextBelegnummer(current);
		}
		// commit, so the new number is on disk before this method returns.
		prefs().edit().putString(belegnummerKey(type, owIndex), next).commit();
	}

	public static void setBelegnummer(int type, String nr) {
		// Always the index-1 key; the three-argument overload reaches index 2. The UI_ keys mirror
		// the number for the matching type, and for both types when mode_same is on.
		SharedPreferences.Editor editor = prefs().edit().putString(belegnummerKey(type, 1), nr);
		if (type == 0 || isModeSame()) editor.putString(Consts.PREFERENCES_KEY_UI_BELEG_RUHEND, nr);
		if (type == 1 || isModeSame()) editor.putString(Consts.PREFERENCES_KEY_UI_BELEG_KURZPARK, nr);
		editor.commit();
	}

	public static void setBelegnummer(int type, int owIndex, String nr) {
		prefs().edit().putString(belegnummerKey(type, owIndex), nr).commit();
	}

	/** The first number from start on that is still free; nothing is stored. */
	public static String findNextBelegnummer(int type, String start) {
		String n = start;
		// Gives up after 10000 steps and returns the last candidate even if it is still taken.
		for (int i = 0; i < 10000 && !MandatDataSource.getInstance().canUseBelegnummer(n, type); i++) {
			n = checksumProvider.getNextBelegnummer(n);
		}
		return n;
	}

	/** Ordnungswache number: block digits, separator, index 01..20; null when the input has another form. */
	public static String formatOwBelegnummer(String in) {
		if (in == null) return null;
		// The input uses a dot: "1234.5" gives block 1234 and index 05 joined by the configured
		// separator.
		Matcher m = Pattern.compile("(\\d+)\\.(\\d{1,2})").matcher(in.trim());
		if (!m.matches()) return null;
		int index = Integer.parseInt(m.group(2));
		if (index < 1 || index > 20) return null;
		return m.group(1) + Consts.BELEGNUMMER_OW_SPERATOR + padLeft(String.valueOf(index), "0", 2);
	}

	public static int getOrdnungswachenIndex(int dienstnummer) {
		// Index 2 only when the number matches the second Ordnungswache number and not the first;
		// a number matching neither gives 1.
		return dienstnummer != getDienstnummerOw(1) && dienstnummer == getDienstnummerOw(2) ? 2 : 1;
	}

	/**
	 * Starts at 1 while nothing is stored; shares the class lock with setTransId.
	 */
	public static synchronized long getTransId() {
		return prefs().getLong(Consts.PREFERENCES_KEY_TRANSID, 1);
	}

	public static synchronized void setTransId(long id) {
		prefs().edit().putLong(Consts.PREFERENCES_KEY_TRANSID, id).commit();
	}

	// ---- duty data

	private static int getIntSetting(String key) {
		try {
			// Numbers are stored as strings; a missing or non-numeric value gives 0.
			return Integer.parseInt(getSetting(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int getDienstnummer() {
		return getIntSetting(Consts.PREFERENCES_KEY_DIENSTNUMMER);
	}

	public static int getDienstnummer(int type) {
		// Separate StVO and KPZ numbers apply only when both can occur (mode_same, or both modes
		// on) and the different-numbers flag is set; type 0 is StVO, 1 KPZ, any other type the
		// common number.
		boolean different = (isModeSame() || (getBooleanSetting("mode_stvo", R.bool.mode_stvo) && getBooleanSetting("mode_kpz", R.bool.mode_kpz)))
				&& getBooleanSetting(Consts.PREFERENCES_KEY_DIENSTNUMMER_DIFFERENT, R.bool.mode_dienstnummer_different);
		if (different && type == 0) return getIntSetting(Consts.PREFERENCES_KEY_DIENSTNUMMER_STVO);
		if (different && type == 1) return getIntSetting(Consts.PREFERENCES_KEY_DIENSTNUMMER_KPZ);
		return getDienstnummer();
	}

	public static int getDienstnummerOw(int index) {
		return getIntSetting(index == 2 ? Consts.PREFERENCES_KEY_DIENSTNUMMER_OW_2 : Consts.PREFERENCES_KEY_DIENSTNUMMER_OW_1);
	}

	public static int getOtherDienstnummer(int dn) {
		// The partner number: the second Ordnungswache number when dn is the first, else the
		// first.
		return dn == getDienstnummerOw(1) ? getDienstnummerOw(2) : getDienstnummerOw(1);
	}

	public static int getRayon() {
		return getIntSetting(Consts.PREFERENCES_KEY_RAYON);
	}

	public static String getRayonType(int rayonId) {
		String type = BaseDataResolver.getInstance().getData("Rayone", rayonId, "col_2");
		// A missing column or the literal text "null" falls back to KPZ.
		return TextUtils.isEmpty(type) || "null".equals(type) ? Mandat.STATUS_KPZ : type;
	}

	public static String getDienstzeit() {
		return getSetting(Consts.PREFERENCES_KEY_DIENSTZEIT, "G");
	}

	/** false: the chosen Einsatzort; true: the one the server named for exports, else the chosen one. */
	public static int getEOrtId(boolean b) {
		SharedPreferences p = prefs();
		// contains tells an unset override from a stored one; -1 when neither id is stored.
		if (b && p.contains(Consts.PREFERENCES_KEY_EORT_USE)) return p.getInt(Consts.PREFERENCES_KEY_EORT_USE, -1);
		return p.getInt(Consts.PREFERENCES_KEY_EORT_ID, -1);
	}

	public static String getEOrtUrl(String path) {
		String base = BaseDataResolver.getInstance().getData("EinsatzOrte", getEOrtId(false), "col_0");
		// Without an Einsatzort base the sync_server setting is used.
		if (TextUtils.isEmpty(base)) base = SyncActivity.tailingSlash(prefs(), "sync_server");
		// Exactly one slash joins them: base "h/x/" with "/a", and base "h/x" with "a", both give
		// "h/x/a".
		if (base.endsWith("/") && path.startsWith("/")) path = path.substring(1);
		else if (!base.endsWith("/") && !path.startsWith("/")) path = "/" + path;
		return base + path;
	}

	public static String getEOrtName() {
		String name = BaseDataResolver.getInstance().getData("EinsatzOrte", getEOrtId(false), "col_1");
		// Falls back to the stored text, which is null if it is missing too.
		return TextUtils.isEmpty(name) ? getSetting(Consts.PREFERENCES_KEY_EORT_TEXT, null) : name;
	}

	// ---- QR codes

	public static void startQrScan(Activity a, int requestCode, Fragment f) {
		ZXingLibConfig config = new ZXingLibConfig();
		config.requestCode = requestCode;
		config.useFrontLight = true;
		Intent intent = new Intent(a, CaptureActivity.class);
		intent.putExtra("zxingLibConfig", config);
		// Starting from the fragment sends the result to the fragment's onActivityResult instead
		// of the activity's.
		if (f != null) f.startActivityForResult(intent, requestCode);
		else a.startActivityForResult(intent, requestCode);
	}

	/** The ticket number in a scanned block code (its trailing digits and dots); null if there is none. */
	public static String resolveQrCode(String raw) {
		if (raw == null) return null;
		// Takes the trailing run that begins with a digit: "ABC/12.345" gives "12.345", and a code
		// ending in a letter gives null.
		Matcher m = Pattern.compile("(\\d[\\d.]*)$").matcher(raw.trim());
		return m.find() ? m.group(1) : null;
	}

	/** The checkpoint id of a scanned code (after the last '/' or '='); never null. */
	public static String resolveCheckpointQrCode(String raw) {
		if (raw == null) return "";
		String code = raw.trim().replace("'", "");
		// Single quotes are removed first; "id=77" gives "77", and with neither '/' nor '=' the
		// whole code stays, since max(-1, -1) + 1 is 0.
		return code.substring(Math.max(code.lastIndexOf('/'), code.lastIndexOf('=')) + 1);
	}

	// ---- HTTP / JSON

	public static synchronized OkHttpClient getHttpClient(Context c) {
		// Built on first use under the class lock, with 60 s each for connect, read and write.
		if (httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}
		return httpClient;
	}

	/** A client with the given timeout in seconds. */
	public static OkHttpClient getHttpClient(Context c, int seconds) {
		// Derived from the shared client, so it shares its pool; the write timeout stays at 60 s.
		return getHttpClient(c).newBuilder()
				.connectTimeout(seconds, TimeUnit.SECONDS)
				.readTimeout(seconds, TimeUnit.SECONDS)
				.build();
	}

	/** Adds basic auth from the user info of the url, if it has one. */
	public static OkHttpClient getHttpClientWithAuthorization(OkHttpClient client, HttpUrl url) {
		if (url == null || TextUtils.isEmpty(url.username())) return client;
		final String credentials = Credentials.basic(url.username(), url.password());
		// The returned client adds the header to each request; the client passed in is left
		// unchanged.
		return client.newBuilder()
				.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
				.build();
	}

	public static JSONObject getJSONFromUrl(String url, OkHttpClient client) throws IOException, JSONException {
		Request request = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		try (Response response = client.newCall(request).execute()) {
			// A non-2xx status becomes an IOException; a blank body yields null instead of a parse
			// error.
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
			String body = response.body().string();
			return TextUtils.isEmpty(body.trim()) ? null : new JSONObject(body);
		}
	}

	public static String getMaskedUrl(String url) {
		if (url == null) return null;
		HttpUrl parsed = HttpUrl.parse(url);
		if (parsed == null) return url;
		HttpUrl.Builder b = parsed.newBuilder();
		// Masks the url password and the Benutzer and Passwort query values with asterisks; a url
		// HttpUrl cannot parse comes back unchanged.
		if (!TextUtils.isEmpty(parsed.password())) b.password("*****");
		for (String name : new String[]{"Benutzer", "Passwort"}) {
			if (parsed.queryParameter(name) != null) b.setQueryParameter(name, "*****");
		}
		return b.build().toString();
	}

	public static ContentValues jsonToContentValues(String json) {
		ContentValues cv = new ContentValues();
		try {
			// Invalid text or null makes this throw, and the values stay empty; nested objects
			// become their JSON text through optString.
			JSONObject o = new JSONObject(json);
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				String key = keys.next();
				cv.put(key, o.optString(key));
			}
		} catch (JSONException | NullPointerException e) {
			// empty address
		}
		return cv;
	}

	public static String contentValuesToJson(ContentValues cv) {
		JSONObject o = new JSONObject();
		if (cv != null) {
			for (String key : cv.keySet()) {
				try {
					// Values go out as strings: a stored number 5 becomes "5".
					o.put(key, cv.getAsString(key));
				} catch (JSONException e) {
					// keys are plain strings
				}
			}
		}
		return o.toString();
	}

	/** Sends one break entry to the break-time API; true on success. */
	public static boolean doPauseRest(String begin, String end, String dienstzeit, String dn, String rayon, String date) {
		// test_mode switches to the test base; the six values become path segments in this order,
		// each percent-encoded by addPathSegment.
		String base = getSetting("test_mode", false) ? Consts.WEB_API_PAUSE_TEST : Consts.WEB_API_PAUSE;
		HttpUrl url = HttpUrl.parse(base).newBuilder()
				.addPathSegment(begin).addPathSegment(end).addPathSegment(dienstzeit)
				.addPathSegment(dn).addPathSegment(rayon).addPathSegment(date)
				.build();
		try (Response response = getHttpClient(context).newCall(new Request.Builder().url(url).get().build()).execute()) {
			// Success means any 2xx status; the body is not read.
			return response.isSuccessful();
		} catch (IOException e) {
			Logger.e("doPauseRest", url.toString(), e);
			return false;
		}
	}

	// ---- bitmaps and photos

	private static int getPhotoMaxSize() {
		try {
			// photo_max_size is a string setting; a value that is not a number falls back to
			// PHOTO_SIZE.
			return Integer.parseInt(getSetting("photo_max_size", String.valueOf(Consts.PHOTO_SIZE)));
		} catch (NumberFormatException e) {
			return Consts.PHOTO_SIZE;
		}
	}

	private static Bitmap rotate(Bitmap b, String path) {
		try {
			// Only the three plain rotations are handled; mirrored EXIF orientations stay as
			// decoded.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degrees == 0) return b;
			Matrix m = new Matrix();
			m.postRotate(degrees);
			// The matrix makes a new rotated bitmap; an unreadable EXIF leaves the bitmap as it
			// is.
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		} catch (IOException e) {
			return b;
		}
	}

	private static int sampleSize(String path, int reqW, int reqH) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without allocating pixels.
		BitmapFactory.decodeFile(path, o);
		// Doubles while the halved image still covers the request both ways: 4000×3000 for
		// 1024×1024 gives 2, since 4 would bring the width to 1000.
		int sample = 1;
		while (o.outWidth / (sample * 2) >= reqW && o.outHeight / (sample * 2) >= reqH) sample *= 2;
		return sample;
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqW, int reqH, boolean rotate) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize(path, reqW, reqH);
		// null when the file cannot be decoded; rotation runs after sampling, on the smaller
		// bitmap.
		Bitmap b = BitmapFactory.decodeFile(path, o);
		return b != null && rotate ? rotate(b, path) : b;
	}

	/** Longest edge at most maxSize. */
	public static Bitmap getResizedBitmapFromFile(String path, int maxSize, boolean rotate) {
		Bitmap b = decodeSampledBitmapFromFile(path, maxSize, maxSize, rotate);
		if (b == null) return null;
		// Sampling works in powers of two, so the exact fit is scaled here: 2000×1500 with maxSize
		// 1024 gives scale 0.512 and 1024×768.
		float scale = (float) maxSize / Math.max(b.getWidth(), b.getHeight());
		// Never enlarges an image that is already small enough.
		if (scale >= 1) return b;
		return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), true);
	}

	public static void drawTextInImage(File in, File out, String text, int maxSize, boolean rotate) throws FileNotFoundException {
		Bitmap src = getResizedBitmapFromFile(in.getPath(), maxSize, rotate);
		if (src == null) throw new FileNotFoundException(in.getPath());
		// Canvas needs a mutable bitmap, hence the ARGB_8888 copy.
		Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
		if (text != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL);
			// Red text one twentieth of the width but at least 24 px, set half a text size in from
			// the left and up from the bottom; a 1024 px wide image gets 51.
			paint.setTextSize(Math.max(24, b.getWidth() / 20));
			new Canvas(b).drawText(text, paint.getTextSize() / 2, b.getHeight() - paint.getTextSize() / 2, paint);
		}
		FileOutputStream os = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.JPEG, Consts.PHOTO_QUALITY, os);
		try {
			os.close();
		} catch (IOException e) {
			Logger.e("drawTextInImage", out.getPath(), e);
		}
	}

	public static void drawTextInImage(File in, File out, String text, boolean rotate) throws FileNotFoundException {
		drawTextInImage(in, out, text, getPhotoMaxSize(), rotate);
	}

	/** Deletes the photos named after the mandat's Belegnummer. */
	public static void deleteMandatPhotos(Mandat m) {
		String beleg = m.getBelegnummer();
		// A missing or "0" number names no photos, so nothing is deleted.
		if (TextUtils.isEmpty(beleg) || "0".equals(beleg)) return;
		File[] files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		if (files == null) return;
		for (File f : files) {
			if (isPhotoOf(f.getName(), beleg)) f.delete();
		}
	}

	/** A photo of a record is named its number plus one photo letter, as "4711A.jpg" for "4711". */
	public static boolean isPhotoOf(String fileName, String number) {
		// The rest of the name must be one non-digit plus PHOTO_EXT, whose first character is
		// escaped so a dot matches only a dot; "47111A.jpg" is not a photo of "4711".
		return fileName.startsWith(number) && fileName.substring(number.length()).matches("\\D\\" + Consts.PHOTO_EXT);
	}

	// ---- backup and files

	/** Writes today's backup of each case type and deletes rows and backups older than the keep time. */
	public static void backup() {
		try {
			// The backup folder may not be set yet when this runs outside the app start.
			if (Consts.EXTERNAL_BACKUP == null) Consts.setUpBackupFolder(context);
			Date now = new Date();
			File days = new File(Consts.EXTERNAL_BACKUP, "mandate/");
			// yyyy.MM.dd names sort as text in date order, which the cleanup below relies on.
			File root = new File(days, DateFormat.format("yyyy.MM.dd", now) + "/");
			root.mkdirs();
			// Case types 0, 1 and 2, each written by MandatDataSource into today's folder.
			for (int type = 0; type <= 2; type++) {
				MandatDataSource.getInstance().backupDaily(type, root, now, BaseDataResolver.getInstance());
			}
			Calendar keep = Calendar.getInstance();
			keep.add(Calendar.DAY_OF_YEAR, -Consts.BACKUP_KEEP_TIME_DAYS);
			String oldest = DateFormat.format("yyyy.MM.dd", keep).toString();
			for (File day : days.listFiles()) {
				// Folders whose names sort before today minus BACKUP_KEEP_TIME_DAYS are removed;
				// their files go first because File.delete fails on a folder that is not empty.
				if (day.getName().compareTo(oldest) < 0) {
					for (File f : day.listFiles()) f.delete();
					day.delete();
				}
			}
			MandatDataSource.getInstance().clean();
			PausenDataSource.getInstance().clean();
			TrackingDataSource.getInstance().clean();
		} catch (Exception e) {
			// Any failure, in the cleanup as well, is only logged, and the steps after it are
			// skipped.
			Logger.e("Backup", "backup failed", e);
		}
	}

	public static String getStringFromFile(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * handyparken.xml: &lt;rayon name="..." mpark_provider=".." mpark_gateway=".." mpark_username=".."
	 * mpark_password=".." mpark_stadt=".."/&gt; elements; the one named after the rayon replaces the
	 * settings of the first provider. Null when there is none.
	 */
	public static ContentValues getHandyparkenOverwrite(File xml, String rayon) {
		try (FileInputStream in = new FileInputStream(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only the first rayon element with a matching name counts; an attribute it lacks
				// is stored as null.
				if (event == XmlPullParser.START_TAG && "rayon".equals(parser.getName()) && rayon.equals(parser.getAttributeValue(null, "name"))) {
					ContentValues v = new ContentValues();
					for (String key : new String[]{"mpark_provider", "mpark_gateway", "mpark_username", "mpark_password", "mpark_stadt"}) {
						v.put(key, parser.getAttributeValue(null, key));
					}
					return v;
				}
			}
		} catch (Exception e) {
			// A missing or malformed file is logged and gives null, the same as no match.
			Logger.e("HandyparkenOverwrite", xml.getPath(), e);
		}
		return null;
	}

	// ---- jobs and alarms

	public static void scheduleMetricJob(Context c) {
		JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The same id each time, so a new schedule replaces a pending metric job; it runs once any
		// network is up.
		scheduler.schedule(new JobInfo.Builder(METRIC_JOB_ID, new ComponentName(c, MetricJobService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build());
	}

	public static void scheduleSyncJob(Context c, Class<? extends JobService> svc) {
		JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The job id is the hash of the service class name, one pending job per service.
		scheduler.schedule(new JobInfo.Builder(svc.getName().hashCode(), new ComponentName(c, svc))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build());
	}

	public static void scheduleSyncJob(Context c, Class<? extends JobService> svc, Mandat m) {
		PersistableBundle extras = new PersistableBundle();
		extras.putLong("id", m.getID());
		JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Hashing class name plus mandat id keeps jobs for different mandats apart; the id travels
		// in the extras as "id", with exponential backoff from 30 s.
		scheduler.schedule(new JobInfo.Builder((svc.getName() + m.getID()).hashCode(), new ComponentName(c, svc))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
				.setExtras(extras)
				.build());
	}

	/** Arms the daily auto start at the time of the setting auto_sync_time (HH:mm); without it the alarm is cancelled. */
	public static void setupAutoSync(Context c) {
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(c, AUTO_SYNC_REQUEST_CODE, new Intent(c, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String time = c.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE).getString("auto_sync_time", "");
		// An empty or malformed time cancels an armed alarm; "7:30" and "07:30" both pass.
		if (!time.matches("\\d{1,2}:\\d{2}")) {
			alarmManager.cancel(pi);
			return;
		}
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
		next.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time not later than now moves to tomorrow: at 18:00, "07:30" arms for 07:30 the next
		// day.
		if (!next.after(Calendar.getInstance())) next.add(Calendar.DAY_OF_YEAR, 1);
		// A one-shot alarm, not a repeating one.
		alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
	}

	// ---- SMS

	public static Cursor queryViewableSms(Context c, boolean onlyUnread) {
		String[] columns = {"_id", "address", "body", "date", "read"};
		Cursor cursor = null;
		try {
			// The row limit is appended to the sort order text; a missing permission shows up as a
			// RuntimeException.
			cursor = c.getContentResolver().query(Consts.SMS_INBOX, columns, onlyUnread ? "read = 0" : null, null,
					"date DESC LIMIT " + Consts.SMS_LIST_LIMIT);
		} catch (RuntimeException e) {
			Logger.e("queryViewableSms", "no access to sms", e);
		}
		// Callers always get a cursor with these columns, empty when the query failed or returned
		// null.
		return cursor != null ? cursor : new MatrixCursor(columns);
	}

	// ---- location and network

	public static boolean isGpsEnabled(Context c) {
		return isGpsEnabled((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
	}

	public static boolean isGpsEnabled(LocationManager lm) {
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isOnline(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---- device, kiosk, printer

	/** Version code of an installed app, -1 if it is not installed. */
	public static long getAppVersion(Context c, String pkg) {
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(pkg, 0);
			// getLongVersionCode exists from API 28 on; older releases use the int versionCode.
			return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** The handheld firmware takes its kiosk locks from the USERDEFINE broadcast (see KioskActivity). */
	private static void sendDeviceLock(String extra, boolean value) {
		// Before init there is no context, and the request is dropped.
		if (context == null) return;
		Intent intent = new Intent("android.intent.action.USERDEFINE");
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
	}

	public static void setNavigationBarHide(boolean hide) {
		sendDeviceLock("set_NavigationBar", hide);
	}

	public static void setDisableButtons(boolean disable) {
		// Inverted: disabling the buttons sends home_key = false.
		sendDeviceLock("home_key", !disable);
	}

	public static String getLastKnowPrinter(Context c) {
		return c.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE).getString("printer_mac", null);
	}

	public static void setLastKnowPrinter(Context c, String mac) {
		SharedPreferences.Editor editor = c.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE).edit();
		if (mac == null) editor.remove("printer_mac");
		else editor.putString("printer_mac", mac);
		// apply writes in the background; a null mac removes the entry, so getLastKnowPrinter then
		// returns null.
		editor.apply();
	}
}
