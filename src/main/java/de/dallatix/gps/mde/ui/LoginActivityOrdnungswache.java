/*
 * Login screen for two Ordnungswache officers. It collects two Dienstnummern, a Rayon and two
 * Belegnummern, and each field must be confirmed by typing the same value twice or by a QR scan.
 * onCreate shows the names last used, read from the "gps" preferences, and routes each field's
 * focus loss to _onFocusChange, which keeps the inherited doubleInputValues/doubleInputValids
 * maps. attemptLogin checks those flags, validates the values against BaseDataResolver, writes the
 * session to preferences, optionally reschedules the break alarm, then opens InfoActivity and
 * finishes. onActivityResult fills the Belegnummer fields from scans sent with request codes 1001
 * and 1002.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.StatusBarView;

import java.util.Calendar;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

/**
 * Klasse bildet die Eingabemaske für die Dienstnummern der Ordnungswache und für deren aktuelles Rayon ab.
 * @see android.app.Activity
 */
public class LoginActivityOrdnungswache extends BaseLoginActivity {

	/**
	 * Read once in onCreate from the "mode_pause" setting, defaulting to a boolean resource. It
	 * shows or hides the break-time views and decides whether attemptLogin asks for the Dienst
	 * type and handles the break alarm.
	 */
	private boolean MODE_PAUSEZEITEN_ON;

	/**
	 * Reset to false on every text change of the matching field.
	 */
	private boolean isBelegnummerOrgan1Valid = false;
	private boolean isBelegnummerOrgan2Valid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_ordnungswache);

		// Same preferences file that attemptLogin writes, so these keys hold the values from the
		// previous successful login.
		SharedPreferences settings = getSharedPreferences("gps", Context.MODE_PRIVATE);
		
		MODE_PAUSEZEITEN_ON = Tools.getBooleanSetting(settings, "mode_pause", R.bool.mode_pause);

		// Dienstnummern are stored as strings. A missing key yields "0", which skips the name
		// lookup and leaves the label unchanged.
		int DN1 = Integer.valueOf(settings.getString("dienstnummer_ow_1", "0"));
		if (DN1 != 0) {
			((TextView) findViewById(R.id.textLastDN1)).setText(BaseDataResolver.getInstance().getData(
					"Wachorgane", DN1, new String[] { "_id", "col_0" }));
		}
		int DN2 = Integer.valueOf(settings.getString("dienstnummer_ow_2", "0"));
		if (DN2 != 0) {
			((TextView) findViewById(R.id.textLastDN2)).setText(BaseDataResolver.getInstance().getData(
					"Wachorgane", DN2, new String[] { "_id", "col_0" }));
		}
		// The stored Rayon is the _id found at login, so this looks it up by id and shows col_0
		// and col_1.
		int lastRayon = Integer.valueOf(settings.getString("rayon", "0"));
		if (lastRayon != 0) {
			((TextView) findViewById(R.id.textLastRayon)).setText(BaseDataResolver.getInstance().getData("Rayone",
					lastRayon, new String[] { "col_0", "col_1" }));
		}

		findViewById(R.id.layoutPausenzeiten).setVisibility(MODE_PAUSEZEITEN_ON ? View.VISIBLE : View.GONE);
		findViewById(R.id.textViewPausenzeiten).setVisibility(MODE_PAUSEZEITEN_ON ? View.VISIBLE : View.GONE);

		// Request codes 1001 and 1002 tell onActivityResult which Belegnummer field a scan result
		// belongs to.
		findViewById(R.id.buttonScanBelegnummerOrgan1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.startQrScan(LoginActivityOrdnungswache.this, 1001, null);
			}
		});

		findViewById(R.id.buttonScanBelegnummerOrgan2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.startQrScan(LoginActivityOrdnungswache.this, 1002, null);
			}
		});

		((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isBelegnummerOrgan1Valid = false;
			}
		});
		((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, places the cursor after the existing text so a second entry appends
				// instead of inserting in the middle.
				if (hasFocus) {
					((EditText) v).setSelection(((EditText) v).getEditableText().toString().length());
				}

				_onFocusChange(v, hasFocus);
			}
		});

		((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isBelegnummerOrgan2Valid = false;
			}
		});
		((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText) v).setSelection(((EditText) v).getEditableText().toString().length());
				}

				_onFocusChange(v, hasFocus);
			}
		});

		((EditText) findViewById(R.id.editTextDN1)).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				_onFocusChange(v, hasFocus);
			}
		});
		((EditText) findViewById(R.id.editTextDN2)).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				_onFocusChange(v, hasFocus);
			}
		});
		((EditText) findViewById(R.id.editTextRayon)).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				_onFocusChange(v, hasFocus);
			}
		});

		// Hides the keyboard and clears focus. Clearing focus triggers the focus-lost double-entry
		// check, so pressing the action key on the last field confirms it without tapping
		// elsewhere.
		OnEditorActionListener editorActionListener = new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				v.clearFocus();
				return true;
			}
		};
		((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).setOnEditorActionListener(editorActionListener);
	}

	/**
	 * Zweifache Eingabe: a field counts as checked once the same value was entered twice. Leaving
	 * a field with a new value keeps the value and empties the field for the second entry.
	 */
	@Override
	protected void _onFocusChange(View view, boolean hasFocus) {
		// Example: leaving a field holding "123" the first time stores "123", marks it
		// unconfirmed, clears the text and shows an error. Typing "123" again and leaving marks it
		// confirmed. Typing "124" instead stores "124" as the new first entry and clears the field
		// again.
		String value = ((EditText) view).getEditableText().toString();
		// Gaining focus and leaving an empty field change nothing, so an earlier confirmation
		// survives leaving the field blank.
		if (hasFocus || TextUtils.isEmpty(value)) return;
		if (value.equals(doubleInputValues.get(view.getId()))) {
			doubleInputValids.put(view.getId(), true);
			((EditText) view).setError(null);
		} else {
			doubleInputValues.put(view.getId(), value);
			doubleInputValids.put(view.getId(), false);
			((EditText) view).setText("");
			((EditText) view).setError(getString(R.string.invalid_double_input));
		}
	}

	public void attemptLogin() {
		// Scheduled on every attempt, before any validation.
		Tools.scheduleMetricJob(getApplicationContext());

		int[] keysInputs = new int[] { R.id.editTextDN1, R.id.editTextDN2, R.id.editTextRayon, R.id.editTextBelegnummerOrgan1, R.id.editTextBelegnummerOrgan2 };

		// Fields are checked in array order. Only the first unconfirmed one gets an error, and a
		// field never left with text counts as unconfirmed through the false default.
		for (int key : keysInputs) {
			if (!doubleInputValids.get(key, false)) {
				((EditText) findViewById(key)).setError("Zweifache Eingabe");
				return;
			}
		}

		((EditText) findViewById(R.id.editTextDN1)).setError(null);
		((EditText) findViewById(R.id.editTextDN2)).setError(null);
		((EditText) findViewById(R.id.editTextRayon)).setError(null);
		((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).setError(null);
		((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).setError(null);

		// Read as text; the Dienstnummern are converted to int only for the lookups below, where
		// an empty string becomes 0.
		String DN1 = ((EditText) findViewById(R.id.editTextDN1)).getEditableText().toString();
		String DN2 = ((EditText) findViewById(R.id.editTextDN2)).getEditableText().toString();
		String rayon = ((EditText) findViewById(R.id.editTextRayon)).getEditableText().toString();

		String belegnummerOrgan1 = ((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).getEditableText()
				.toString();
		// A null result means the Belegnummer has an invalid format. The formatted string, not the
		// raw input, is what gets saved.
		belegnummerOrgan1 = Tools.formatOwBelegnummer(belegnummerOrgan1);

		if (belegnummerOrgan1 == null) {
			((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).setError("Ungültiges Format");
			return;
		}

		String belegnummerOrgan2 = ((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).getEditableText().toString();
		belegnummerOrgan2 = Tools.formatOwBelegnummer(belegnummerOrgan2);

		if (belegnummerOrgan2 == null) {
			((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).setError("Ungültiges Format");
			return;
		}

		// prüfe, ob dienstnummer1 gültig ist
		if (BaseDataResolver.getInstance()
				.getData("Wachorgane", DN1.equals("") ? 0 : Integer.valueOf(DN1), new String[] { "_id", "col_0" })
				.equals("")) {
			((EditText) findViewById(R.id.editTextDN1)).setError("Ungültige Dienstnummer");
			return;
		}

		// prüfe, ob dienstnummer2 gültig ist
		if (BaseDataResolver.getInstance()
				.getData("Wachorgane", DN2.equals("") ? 0 : Integer.valueOf(DN2), new String[] { "_id", "col_0" })
				.equals("")) {
			((EditText) findViewById(R.id.editTextDN2)).setError("Ungültige Dienstnummer");
			return;
		}

		// Prüfe, ob rayonnummer gültig ist
		// getData(...) gibt leeres array bei ungültigem rayon zurück
		String[] rayonNummer = BaseDataResolver.getInstance().getData("Rayone", "_id",
				new String[][] { { "col_0", rayon } });
		// The Rayon is matched by its col_0 value. The _id of the first match is what gets stored,
		// which is why onCreate looks it up by id.
		if (rayonNummer.length > 0) {
			// "G" is the default and the only value used when break mode is off.
			String dienstzeit = "G";
			if (MODE_PAUSEZEITEN_ON) {
				RadioButton dienstH = findViewById(R.id.radioDienstH);
				RadioButton dienstG = findViewById(R.id.radioDienstG);
				
				dienstH.setError(null);
				// In break mode one of the two radio buttons must be selected; the error is shown
				// on dienstH in either case.
				if (!dienstH.isChecked() && !dienstG.isChecked()) {
					dienstH.setError("Keine Auswahl");
					Log.i("attemptLogin", "return Keine Auswahl");
					return;
				}
				// H becomes "V" before noon and "N" after, by the device clock. Example: choosing
				// H at 14:00 gives "N". Choosing G gives "G".
				dienstzeit = dienstH.isChecked() ? ((Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) ? "V" : "N") : "G";
			}

			// speichere Eingaben
			SharedPreferences.Editor editor = getSharedPreferences("gps", Context.MODE_PRIVATE).edit();
			// Session state for the following screens, including the im_dienst flag.
			editor.putInt("selected_navigation_item", 0);
			editor.putInt("modeRuhend", 1);
			editor.putInt("modeKurzpark", 1);
			editor.putString("dienstnummer_ow_1", DN1);
			editor.putString("dienstnummer_ow_2", DN2);
			editor.putString("rayon", rayonNummer[0]);
			editor.putString("belegnummer_ow_1", belegnummerOrgan1);
			editor.putString("belegnummer_ow_2", belegnummerOrgan2);
			editor.putBoolean("im_dienst", true);
			if (MODE_PAUSEZEITEN_ON) {
				editor.putString("dienstzeit", dienstzeit);
				SharedPreferences settings = getSharedPreferences("gps", Context.MODE_PRIVATE);
				// Begin time of the previous login. The default 0 lies on a past day, so without a
				// stored value the first-login branch runs.
				long dienstbegin = settings.getLong("dienstbegin", 0);
				Calendar dienstbeginCalendar = Calendar.getInstance();
				dienstbeginCalendar.setTimeInMillis(dienstbegin);
				AlarmManager alarmManagerPause = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				PendingIntent pendingAlarmPause = StatusBarView.PauseAlertReceiver.getPendingIntent(getApplicationContext());
				Logger.i("Dienstbegin", "Cancel pending alarm");
				// Any pending break alarm is cancelled on every login in break mode, so "V" and
				// "N" logins leave no alarm set.
				pendingAlarmPause.cancel();
				alarmManagerPause.cancel(pendingAlarmPause);
				if (dienstzeit.equals("G")) {
					Calendar calendar = Calendar.getInstance();
					// A repeat login on the same day keeps the original begin time and sets no new
					// alarm.
					if(Tools.isSameDay(calendar, dienstbeginCalendar)) {
						Logger.i("Dienstbegin", "Erneuter Login am selben Tag");
						calendar.setTime(dienstbeginCalendar.getTime());
						editor.putLong("dienstbegin", calendar.getTimeInMillis());
					} else {
						// Example: a first login at 07:00 stores 07:00 and sets the alarm for
						// 13:00.
						editor.putLong("dienstbegin", calendar.getTimeInMillis());
						// Pausenalarm sechs Stunden nach Dienstbeginn
						calendar.add(Calendar.HOUR_OF_DAY, 6);
						PendingIntent pi = StatusBarView.PauseAlertReceiver.getPendingIntent(getApplicationContext());
						// RTC fires at wall-clock time without waking a sleeping device.
						alarmManagerPause.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
						Logger.i("Dienstbegin", "Erster Login an diesem Tag. Alarm set to fire at " + calendar.getTimeInMillis());
					}

				}
			}

			startActivity(new Intent(this, InfoActivity.class));
			// commit writes synchronously, so the new values are stored before finish returns
			// control and before the background sync starts.
			editor.commit();

			MandatDataSource.getInstance().resetBelegnummerVormerkungen();
			// akutalisiere Pausenzeiten
			if (MODE_PAUSEZEITEN_ON) {
				// Runs off the UI thread so logging and sync do not block the login screen as it
				// closes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						PausenDataSource.getInstance().createLoggingEntry("1970-01-01 00:00:00.0");
						PausenDataSource.getInstance().performSync();
					}
				}).start();
			}

			finish();
		} else {
			((EditText) findViewById(R.id.editTextRayon)).setError(getString(R.string.invalid_rayonnummer));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Only the two scan request codes are handled here; every other result goes straight
			// to the superclass.
			if ((requestCode == 1001) || (requestCode == 1002)) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

				String code = scanResult.getContents();

				// A null from resolveQrCode rejects the scan with a toast and leaves the field
				// unchanged.
				code = Tools.resolveQrCode(code);

				if (code == null) {
					Toast.makeText(this, "Ungültiger QR-Code", Toast.LENGTH_SHORT).show();
					return;
				}

				switch (requestCode) {
				case 1001:
					((EditText) findViewById(R.id.editTextBelegnummerOrgan1)).setText(code);
					// A scan confirms the field directly, skipping double entry. Storing the code
					// as the first value keeps the field confirmed if it later loses focus with
					// the same text.
					doubleInputValids.put(R.id.editTextBelegnummerOrgan1, true);
					doubleInputValues.put(R.id.editTextBelegnummerOrgan1, code);
					((TextView) findViewById(R.id.textBelegnummerOrgan1))
							.setTextColor(getResources().getColor(android.R.color.primary_text_light));
					break;

				case 1002:
					((EditText) findViewById(R.id.editTextBelegnummerOrgan2)).setText(code);
					doubleInputValids.put(R.id.editTextBelegnummerOrgan2, true);
					doubleInputValues.put(R.id.editTextBelegnummerOrgan2, code);
					((TextView) findViewById(R.id.textBelegnummerOrgan2))
							.setTextColor(getResources().getColor(android.R.color.primary_text_light));
					break;
				}
			}
		}
		// Called for all results, including the handled scans and RESULT_CANCELED.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
