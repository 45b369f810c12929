/*
 * Gates the preference screen behind a password dialog and rebuilds app state when the user
 * leaves. onCreate either starts the log upload or asks for the password; a match loads
 * admin_settings onto the "gps" preferences, and anything else ends the activity. Back
 * re-initialises Tools and the alarm and relaunches StartupActivity. sendLogs posts the log folder
 * as a multipart form on a worker thread and reports in a toast. importSettings is a static helper
 * that copies a settings XML file into the same preferences.
 */
package de.dallatix.gps.mde;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Xml;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.SyncActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Administration: after the admin password the settings of the "gps" preferences. Leaving restarts
 * the app so that the settings take effect. With the extra action=send-logs it sends the log files
 * to the back-office server instead.
 */
public class AdminSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Administration");
		// The upload path shows no password dialog or settings and finishes itself once the upload
		// ends.
		if ("send-logs".equals(getIntent().getStringExtra("action"))) {
			sendLogs();
			return;
		}
		askPassword();
	}

	private void askPassword() {
		final EditText password = new EditText(this);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle("Administration")
				.setMessage("Passwort:")
				.setView(password)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// The stored password is read when OK is pressed, so a change made on the
					// settings screen applies from the next login on.
					String adminPassword = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE).getString(Consts.PREFERENCES_KEY_PASSWORD, "1234");
					if (adminPassword.equals(password.getText().toString())) {
						showSettings();
					} else {
						Toast.makeText(this, "Falsches Passwort", Toast.LENGTH_SHORT).show();
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
				.show();
	}

	@SuppressWarnings("deprecation")
	private void showSettings() {
		// Name and mode must be set before addPreferencesFromResource, so the screen reads and
		// writes the "gps" file and not the default preferences.
		getPreferenceManager().setSharedPreferencesName(Consts.PREFERENCES);
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.admin_settings);
	}

	@Override
	public void onBackPressed() {
		Tools.init(this);
		// Reapplies auto_sync_time, which may have been changed on this screen.
		Tools.setupAutoSync(this);
		Intent intent = new Intent(this, StartupActivity.class);
		// StartupActivity starts fresh on top of a cleared stack and picks the next screen from
		// the new settings.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	public void forceForeground() {
	}

	/** POSTs the log files with the serial to <sync_server>logs. */
	private void sendLogs() {
		final String url = SyncActivity.tailingSlash(getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE), "sync_server") + "logs";
		File current = Logger.getCurrentFile();
		// Every file in the current log file's folder is sent; without a current file the list is
		// empty and only the serial is posted.
		final File[] logs = current == null ? new File[0] : current.getParentFile().listFiles();
		Toast.makeText(this, "Sende Log-Dateien...", Toast.LENGTH_SHORT).show();
		// The network call must stay off the UI thread; the toast and finish go back to it through
		// runOnUiThread.
		new Thread(() -> {
			String result;
			try {
				MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("Seriennummer", Consts.getSerial(this));
				for (File log : logs) {
					body.addFormDataPart("file", log.getName(), RequestBody.create(log, MediaType.parse("text/plain")));
				}
				Request request = new Request.Builder().url(url).post(body.build()).build();
				try (Response response = Tools.getHttpClient(this).newCall(request).execute()) {
					// the back office accepts only with an errStatus starting with "OK"
					String status = response.isSuccessful() ? new JSONObject(response.body().string()).optString("errStatus", "") : "HTTP " + response.code();
					// status is "HTTP <code>" for a non-2xx reply and empty when errStatus is
					// missing; neither starts with OK, so both count as failure.
					result = status.startsWith("OK") ? logs.length + " Log-Dateien gesendet" : "Fehler beim Senden: " + status;
				}
			} catch (IOException | IllegalArgumentException | JSONException e) {
				// IllegalArgumentException comes from a malformed url in the request builder;
				// every failure ends in the same toast.
				result = "Fehler beim Senden: " + e.getMessage();
			}
			final String message = result;
			runOnUiThread(() -> {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				finish();
			});
		}).start();
	}

	/**
	 * Reads a settings file in the SharedPreferences XML form (&lt;map&gt; with string, boolean, int,
	 * long, float and set entries) into the "gps" preferences. Errors are logged; the result tells
	 * whether the file was read.
	 */
	public static boolean importSettings(Context context, File xmlFile, boolean silent) {
		// All values go into one editor that is committed only after the whole file has parsed;
		// any exception leaves the preferences unchanged.
		SharedPreferences.Editor editor = context.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE).edit();
		try (FileInputStream in = new FileInputStream(xmlFile)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Set<String> set = null;
			String setName = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// A closing set tag stores the collected strings under the name taken from its
				// start tag.
				if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
					editor.putStringSet(setName, set);
					set = null;
				}
				// Only start tags carry entries; text, end tags and other events are skipped, and
				// unknown tags such as map fall through the switch.
				if (event != XmlPullParser.START_TAG) continue;
				String name = parser.getAttributeValue(null, "name");
				String value = parser.getAttributeValue(null, "value");
				switch (parser.getName()) {
					case "string":
						// Inside a set a string tag adds an element; outside, it is a named value.
						// nextText moves the parser onto the string's end tag.
						if (set != null) set.add(parser.nextText());
						else editor.putString(name, parser.nextText());
						break;
					case "boolean":
						// parseBoolean gives false for anything but "true" in any case; the number
						// parsers throw on bad text, which aborts the whole import.
						editor.putBoolean(name, Boolean.parseBoolean(value));
						break;
					case "int":
						editor.putInt(name, Integer.parseInt(value));
						break;
					case "long":
						editor.putLong(name, Long.parseLong(value));
						break;
					case "float":
						editor.putFloat(name, Float.parseFloat(value));
						break;
					case "set":
						// For example a set named a holding the strings x and y is stored as a =
						// {x, y}.
						set = new HashSet<>();
						setName = name;
						break;
				}
			}
		} catch (Exception e) {
			Logger.e("importSettings", xmlFile.getPath(), e);
			return false;
		}
		// commit writes before it returns, so setupAutoSync already sees an imported
		// auto_sync_time.
		editor.commit();
		Tools.setupAutoSync(context);
		Logger.i("importSettings", "imported " + xmlFile.getPath());
		if (!silent) Toast.makeText(context, "Einstellungen importiert", Toast.LENGTH_SHORT).show();
		return true;
	}
}
