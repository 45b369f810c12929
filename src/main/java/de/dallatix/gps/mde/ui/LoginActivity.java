/*
 * Runs the duty login screen. onCreate reads the "gps" preferences to decide which ticket-number
 * modes to show (StVO, short-term parking zone, or the combined mode), fills in the last officer
 * number, rayon and deployment site, and wires up scanners, dropdowns and focus handlers.
 * attemptLogin checks the officer number, rayon, optional password and each visible ticket number.
 * When a dialog is needed it stops and lets checksumDialog or showPasswordDialog set a validity
 * flag and call attemptLogin again. On success it stages all values in one preferences editor,
 * applies them and opens the sync or info screen before finishing, while CheckUpdateTask
 * separately queries an update server, can download an APK with progress, and reports to the
 * widgets and an optional listener.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.AcraApplication;
import de.dallatix.gps.mde.AdminSettingsActivity;
import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.checksum.ChecksumProvider;
import de.dallatix.gps.mde.tools.helper.KeyValueItem;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.StatusBarView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen built on the inherited base login activity. The mode flags below are set in
 * onCreate and read again by attemptLogin, so a change to how one of them is set also changes what
 * the other validates.
 */
public class LoginActivity extends BaseLoginActivity {
    /**
     * StVO ticket mode, read from "mode_stvo". Besides onCreate, attemptLogin also clears it when
     * an unknown officer number is accepted through the two-number dropdown path, and it stays
     * cleared for the rest of this activity.
     */
    private boolean MODE_RUHENDER_VERKEHR_ON;
    /**
     * Short-term parking zone ticket mode, read from "mode_kpz". It is forced off when the
     * combined mode is active.
     */
    private boolean MODE_KURZPARZONE_ON;
    /**
     * Pause-time mode. onCreate overwrites it with false after reading the setting, so the pause
     * layout stays hidden and the pause branches in attemptLogin are skipped.
     */
    private boolean MODE_PAUSEZEITEN_ON;

    /**
     * Set true once the Kurzpark ticket number passes its checksum, either in checksumDialog or by
     * direct computation. Every text change in that field resets it, so an edited number must be
     * checked again.
     */
    private boolean isKurzparkValid = false;
    /**
     * Checksum result for the StVO ticket field; it follows the same reset-on-edit rule as the
     * Kurzpark flag.
     */
    private boolean isRuhendValid = false;
    /**
     * Checksum result for the combined ticket field; it follows the same reset-on-edit rule.
     */
    private boolean isSameValid = false;
    /**
     * Set by showPasswordDialog after a matching password and never reset in this activity, so
     * later attemptLogin passes skip the password prompt.
     */
    private boolean isPasswordValid = false;
    /**
     * Combined mode, in which one ticket field replaces the StVO and KPZ fields. onCreate switches
     * both of those modes off when it is on.
     */
    private boolean MODE_SAME_ON = false;
    /**
     * True when two officer numbers are entered, one for StVO and one for KPZ. It can only be set
     * in combined mode or when both StVO and KPZ are on.
     */
    private boolean MODE_DIENSTNUMMER_DIFFERENT_ON = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Set up the login form.
        final SharedPreferences prefs = getSharedPreferences("gps", MODE_PRIVATE);

        MODE_RUHENDER_VERKEHR_ON = Tools.getBooleanSetting(prefs, "mode_stvo", R.bool.mode_stvo);
        MODE_KURZPARZONE_ON = Tools.getBooleanSetting(prefs, "mode_kpz", R.bool.mode_kpz);
        MODE_PAUSEZEITEN_ON = Tools.getBooleanSetting(prefs, "mode_pause", R.bool.mode_pause);
        // The combined mode overrides the individual settings and turns StVO and KPZ off, so only
        // the shared ticket field is shown.
        if (Tools.isModeSame()) {
            MODE_SAME_ON = true;
            MODE_RUHENDER_VERKEHR_ON = false;
            MODE_KURZPARZONE_ON = false;
        }

        // When only phone parking is in use, no login form is needed. The main screen opens
        // directly and this activity ends before any view setup.
        if (Tools.isHandyparkOnly(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // With no ticket mode active there is nothing to log in to. The form is hidden, and a
        // dialog that cannot be cancelled sends the user to the admin settings. The method returns
        // before any listener is attached.
        if (!MODE_SAME_ON && !MODE_RUHENDER_VERKEHR_ON && !MODE_KURZPARZONE_ON) {
            findViewById(R.id.login_root_layout).setVisibility(View.GONE);

            KioskDialog dialog = new KioskDialog(this);
            dialog.setTitle("Fehler");
            dialog.setMessage("Weder StVO-, KPZ- oder Handyparken-Modus aktiviert!\nMindestends ein Modus muss aktiv sein");
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", (dialog1, which) -> {
                startActivity(new Intent(LoginActivity.this, AdminSettingsActivity.class));
                finish();
            });
            dialog.show();

            return;
        }

        // Two officer numbers are offered only when at least two ticket kinds exist, either
        // through combined mode or with both StVO and KPZ on. The preference alone is not enough.
        if ((MODE_SAME_ON || (MODE_RUHENDER_VERKEHR_ON && MODE_KURZPARZONE_ON))
                && Tools.getBooleanSetting(prefs, "mode_dienstnummer_different", R.bool.mode_dienstnummer_different)) {
            MODE_DIENSTNUMMER_DIFFERENT_ON = true;
        }

        // Pause times are switched off here regardless of the setting read above.
        MODE_PAUSEZEITEN_ON = false;

        TextView textSerial = findViewById(R.id.textSerial);
        textSerial.setText("S/N: " + Consts.getSerial(this));

        // Each ticket block and its label is shown only for its active mode. For example, StVO on
        // and KPZ off shows only the Ruhend field and label.
        findViewById(R.id.layoutBelegRuhend).setVisibility(MODE_RUHENDER_VERKEHR_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.textBelegRuhend).setVisibility(MODE_RUHENDER_VERKEHR_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutBelegKurzpark).setVisibility(MODE_KURZPARZONE_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.textBelegKurzpark).setVisibility(MODE_KURZPARZONE_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutBelegSame).setVisibility(MODE_SAME_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.textBelegSame).setVisibility(MODE_SAME_ON ? View.VISIBLE : View.GONE);
        // The second number row appears, and the two labels tell the StVO and KPZ numbers apart.
        if (MODE_DIENSTNUMMER_DIFFERENT_ON) {
            findViewById(R.id.layout_dn_2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textDN)).setText("DN. StVO");
            ((TextView) findViewById(R.id.textDN2)).setText("DN. KPZ");
        }
        // The QR scan buttons for all three ticket fields depend on this one preference, which
        // defaults to off.
        final boolean qrEnabled = prefs.getBoolean("ui_qr_scan_belegnummer", false);

        findViewById(R.id.buttonScanBelegnummerKurzpark).setVisibility(qrEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonScanBelegnummerRuhend).setVisibility(qrEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonScanBelegnummerSame).setVisibility(qrEnabled ? View.VISIBLE : View.GONE);

        findViewById(R.id.layoutPausenzeiten).setVisibility(MODE_PAUSEZEITEN_ON ? View.VISIBLE : View.GONE);
        findViewById(R.id.textViewPausenzeiten).setVisibility(MODE_PAUSEZEITEN_ON ? View.VISIBLE : View.GONE);

        ((EditText) findViewById(R.id.editTextBelegRuhend)).setText("");
        ((EditText) findViewById(R.id.editTextBelegKurzpark)).setText("");

        // Last officer number from preferences. A missing or non-numeric value leaves 0, which
        // skips the lookup below.
        int lastDN = 0;
        try {
            lastDN = Integer.valueOf(prefs.getString("dienstnummer", "0"));
        } catch (NumberFormatException e) {
        }
        if (lastDN != 0) {
            // Looks up the Wachorgane row by _id and shows the id and col_0 side by side. If
            // either is blank, for example when no row matches, the label is cleared. An id of 42
            // with col_0 "Name" would show "42 Name".
            HashMap<String, String> wachorgan = BaseDataResolver.getInstance().getRow("Wachorgane", new String[][]{new String[]{"_id", String.valueOf(lastDN)}});
            if (TextUtils.isEmpty(wachorgan.get("_id")) || TextUtils.isEmpty(wachorgan.get("col_0"))) {
                ((TextView) findViewById(R.id.textLastDN)).setText("");
            } else {
                ((TextView) findViewById(R.id.textLastDN)).setText(wachorgan.get("_id") + " " + wachorgan.get("col_0"));
            }
        }

        // A stored site text makes the site row visible with that text.
        if (prefs.getString("eort_text", null) != null) {
            findViewById(R.id.layoutEort).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textEort)).setText(prefs.getString("eort_text", null));
        }

        // Only the restv2 sync variant lets the user switch the Einsatzort here. The static text
        // is hidden and a spinner of EinsatzOrte (id from _id, label from col_1) takes its place,
        // preselected by matching the current site name against the item labels.
        if (prefs.getString("sync_version", "rest").equals("restv2")) {
            final String eOrtName = Tools.getEOrtName();
            findViewById(R.id.layoutEort).setVisibility(View.VISIBLE);
            findViewById(R.id.textEort).setVisibility(View.GONE);

            final Spinner spinnerEort = ((Spinner) findViewById(R.id.spinnerEort));

            KeyValueItem[] eort = BaseDataResolver.getInstance().getKeyValueItems("EinsatzOrte", "_id", "col_1");
            spinnerEort.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, eort));
            // Linear search by label. If no label matches, the spinner keeps its default first
            // entry.
            for (int i = 0; i < spinnerEort.getAdapter().getCount(); i++) {
                if (((KeyValueItem) spinnerEort.getAdapter().getItem(i)).getText().equals(eOrtName)) {
                    spinnerEort.setSelection(i);
                    break;
                }
            }
            spinnerEort.setVisibility(View.VISIBLE);
            spinnerEort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                    KeyValueItem item = (KeyValueItem) parent.getAdapter().getItem(position);

                    // Only a selection whose id differs from the stored site id has any effect. It
                    // stores the new id and text, clears the short name, and restarts through
                    // StartupActivity to load that site's base data. commit() writes
                    // synchronously, so the new id is already saved when the startup screen reads
                    // it.
                    if (item.getId() != Tools.getEOrtId(false)) {
                        prefs.edit().putInt("eort_id", item.getId()).putString("eort_short", "").putString("eort_text", item.getText()).commit();

                        Toast.makeText(LoginActivity.this, "Wechsle zu Einsatzort " + item.getText() + "!\nLade neue Stammdaten...", Toast.LENGTH_SHORT).show();

                        final Intent startupActivity = new Intent(LoginActivity.this, StartupActivity.class);
                        LoginActivity.this.startActivity(startupActivity);
                        LoginActivity.this.finish();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        int lastRayon = 0;
        try {
            // Any parse failure, not only a NumberFormatException, leaves the last rayon at 0 and
            // skips the block below.
            lastRayon = Integer.valueOf(prefs.getString("rayon", "0"));
        } catch (Exception e) {
        }
        if (lastRayon != 0) {
            // With "ui_last_rayon" on, the rayon field is prefilled with the rayon's col_0 text
            // when Rayone has data for it, or with the raw stored number otherwise.
            if (Tools.getBooleanSetting("ui_last_rayon", R.bool.ui_last_rayon)) {
                if (BaseDataResolver.getInstance().hasData("Rayone")) {
                    String rayonText = BaseDataResolver.getInstance().getData("Rayone", lastRayon, new String[]{"col_0"});
                    if (!TextUtils.isEmpty(rayonText))
                        ((EditText) findViewById(R.id.editTextRayon)).setText(rayonText);
                    else
                        ((EditText) findViewById(R.id.editTextRayon)).setText(String.valueOf(lastRayon));
                } else {
                    ((EditText) findViewById(R.id.editTextRayon)).setText(String.valueOf(lastRayon));
                }
            }
            ((TextView) findViewById(R.id.textLastRayon)).setText(BaseDataResolver.getInstance().getData("Rayone", lastRayon, new String[]{"col_0", "col_1"}));
        }

        // Once an Einsatzort id is stored, the last-rayon hint and its label are hidden.
        if (prefs.getInt("eort_id", -1) != -1) {
            findViewById(R.id.textLastRayon).setVisibility(View.GONE);
            findViewById(R.id.textLastRayonlabel).setVisibility(View.GONE);
        }

        // The scan request codes are 1001 for Kurzpark, 1002 for Ruhend and 1003 for the combined
        // field. onActivityResult routes the scanned value by these same codes.
        findViewById(R.id.buttonScanBelegnummerKurzpark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startQrScan(LoginActivity.this, 1001, null);
            }
        });

        findViewById(R.id.buttonScanBelegnummerRuhend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startQrScan(LoginActivity.this, 1002, null);
            }
        });

        findViewById(R.id.buttonScanBelegnummerSame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startQrScan(LoginActivity.this, 1003, null);
            }
        });

        ((EditText) findViewById(R.id.editTextBelegKurzpark)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the earlier checksum result for this field.
                isKurzparkValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.editTextBelegKurzpark).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Putting the cursor at the end on focus lets the user keep typing after a
                // prefilled or scanned number.
                if (hasFocus) {
                    // Set cursor at the last position
                    EditText editText = (EditText) v;
                    editText.setSelection(editText.getEditableText().toString().length());
                }

                // Forwards to the shared focus handler of the base class after the cursor is
                // moved.
                _onFocusChange(v, hasFocus);
            }
        });

        ((EditText) findViewById(R.id.editTextBelegRuhend)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the earlier StVO checksum result.
                isRuhendValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.editTextBelegRuhend).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Set cursor at the last position
                    EditText editText = (EditText) v;
                    editText.setSelection(editText.getEditableText().toString().length());
                }

                _onFocusChange(v, hasFocus);
            }
        });

        ((EditText) findViewById(R.id.editTextBelegSame)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the earlier combined-field checksum result.
                isSameValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.editTextBelegSame).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Set cursor at the last position
                    EditText editText = (EditText) v;
                    editText.setSelection(editText.getEditableText().toString().length());
                }

                _onFocusChange(v, hasFocus);
            }
        });
        findViewById(R.id.editTextDN).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The officer number field only forwards focus changes to the base class handler.
                _onFocusChange(v, hasFocus);
            }
        });
        findViewById(R.id.editTextRayon).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the rayon field, the entry is matched against col_0 of Rayone and the
                // col_2 value of the first match is shown as the rayon type. No match clears the
                // label.
                if (!hasFocus) {
                    String eingabe = ((EditText) findViewById(R.id.editTextRayon)).getEditableText().toString();
                    String[] rayonType = BaseDataResolver.getInstance().getData("Rayone", "col_2", new String[][]{new String[]{"col_0", eingabe}});
                    if (rayonType.length > 0)
                        ((TextView) findViewById(R.id.textRayonType)).setText(rayonType[0]);
                    else
                        ((TextView) findViewById(R.id.textRayonType)).setText("");
                }

                _onFocusChange(v, hasFocus);
            }
        });

        // The editor action closes the keyboard and drops focus instead of moving to the next
        // field. Returning true consumes the action. It is attached only to the Kurzpark field.
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                textView.clearFocus();
                return true;
            }
        };

        ((EditText) findViewById(R.id.editTextBelegKurzpark)).setOnEditorActionListener(editorActionListener);

        // Show Wachorganauswahl-Dropdown
        if (prefs.getBoolean("ui_login_dropdown", false)) {
            // The officer dropdown replaces the typed number rows. Its items use _id as the id and
            // col_0 as the label.
            KeyValueItem[] wachorgane = BaseDataResolver.getInstance().getKeyValueItems("Wachorgane", "_id", "col_0");
            Spinner spinnerWachorgan = ((Spinner) findViewById(R.id.spinnerWachorgan));
            spinnerWachorgan.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, wachorgane));
            spinnerWachorgan.setVisibility(View.VISIBLE);
            spinnerWachorgan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                    KeyValueItem item = (KeyValueItem) parent.getAdapter().getItem(position);

                    // In two-number mode the StVO number comes from col_1, or from col_3 for the
                    // aspx sync variant, and the KPZ number from _id. Otherwise the selected id
                    // goes straight into the single number field.
                    if (MODE_DIENSTNUMMER_DIFFERENT_ON) {
                        HashMap<String, String> wachorgan = BaseDataResolver.getInstance().getRow("Wachorgane", new String[][]{new String[]{"_id", String.valueOf(item.getId())}});
                        Log.i("Login", "onItemSelected: " + position + ", ow = " + item.getId() + " / " + item.getText());
                        String dnStvo = wachorgan.get("col_1");
                        if (prefs.getString("sync_version", "rest").equals("aspx"))
                            dnStvo = wachorgan.get("col_3");
                        // A missing or "0" StVO number becomes empty. An empty number hides the
                        // Ruhend ticket field, and in combined mode both separate fields are
                        // hidden as well.
                        if (dnStvo == null || "0".equals(dnStvo))
                            dnStvo = "";
                        dnStvo = dnStvo.trim();
                        ((EditText) findViewById(R.id.editTextDN)).setText(dnStvo);
                        findViewById(R.id.layoutBelegRuhend).setVisibility(dnStvo.equals("") ? View.GONE : View.VISIBLE);
                        findViewById(R.id.textBelegRuhend).setVisibility(dnStvo.equals("") ? View.GONE : View.VISIBLE);
                        if (MODE_SAME_ON) {
                            findViewById(R.id.layoutBelegKurzpark).setVisibility(View.GONE);
                            findViewById(R.id.textBelegKurzpark).setVisibility(View.GONE);

                            findViewById(R.id.layoutBelegRuhend).setVisibility(View.GONE);
                            findViewById(R.id.textBelegRuhend).setVisibility(View.GONE);
                        }

                        ((EditText) findViewById(R.id.editTextDN2)).setText(wachorgan.get("_id"));
                    } else
                        ((EditText) findViewById(R.id.editTextDN)).setText("" + item.getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The typed number rows and the last-number hint are hidden because the dropdown now
            // fills those fields, and the title is relabelled.
            findViewById(R.id.layout_dn_1).setVisibility(View.GONE);
            findViewById(R.id.layout_dn_2).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.titleLastDN)).setText("Wachorgan");
            findViewById(R.id.textLastDN).setVisibility(View.GONE);
        }

        // Show Rayonauswahl-Dropdown
        if (prefs.getBoolean("ui_rayon_dropdown", false)) {
            // The rayon dropdown is keyed by col_0, the value the Rayone lookups in attemptLogin
            // match against. Its labels come from col_1.
            KeyValueItem[] rayone = BaseDataResolver.getInstance().getKeyValueItems("Rayone", "col_0", "col_1");
            Spinner spinnerRayon = ((Spinner) findViewById(R.id.spinnerRayon));
            spinnerRayon.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, rayone));
            spinnerRayon.setVisibility(View.VISIBLE);
            spinnerRayon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                    KeyValueItem item = (KeyValueItem) parent.getAdapter().getItem(position);
                    ((EditText) findViewById(R.id.editTextRayon)).setText("" + item.getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The typed rayon row is hidden, and the label row is reused as the dropdown title.
            findViewById(R.id.layoutRayon).setVisibility(View.GONE);
            findViewById(R.id.textLastRayonlabel).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textLastRayonlabel)).setText("Rayon");
        }

        // Optional count of tickets not yet transferred. USB sync counts the lines of the export
        // file and web sync counts rows from MandatDataSource. A count of 1 gives "1 Mandat noch
        // nicht übertragen!" and 3 gives "3 Mandate noch nicht übertragen!". Zero, a missing file
        // or a read error shows nothing.
        if (prefs.getBoolean("ui_export_count", false)) {
            if ("usb".equals(prefs.getString("sync_method", getString(R.string.sync_method)))) {
                File file = new File(getExternalFilesDir(null), "export/ExampleMandate.txt");
                if (file.exists()) {
                    // try-with-resources closes the reader even when reading fails, and the
                    // IOException is swallowed.
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        int count = 0;
                        while (reader.readLine() != null) {
                            count++;
                        }

                        if (count > 0) {
                            final TextView textExportCount = findViewById(R.id.textExportCount);
                            if (count == 1)
                                textExportCount.setText("" + count + " Mandat");
                            else
                                textExportCount.setText("" + count + " Mandate");
                            textExportCount.append(" noch nicht übertragen!");
                            textExportCount.setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                    }

                }

            } else if ("web".equals(prefs.getString("sync_method", getString(R.string.sync_method)))) {
                // The cursor is only used for its row count and is closed right away.
                final Cursor mandatCursor = MandatDataSource.getInstance().getAll(false);
                final int mandatCount = mandatCursor.getCount();
                mandatCursor.close();
                if (mandatCount > 0) {
                    final TextView textExportCount = findViewById(R.id.textExportCount);
                    if (mandatCount == 1)
                        textExportCount.setText("" + mandatCount + " Mandat");
                    else
                        textExportCount.setText("" + mandatCount + " Mandate");
                    textExportCount.append(" noch nicht übertragen!");
                    textExportCount.setVisibility(View.VISIBLE);
                }
            }
        }

        // The update check runs only when "app_update" is set. It starts in the background without
        // download, with no version cap (-1) and without a listener.
        if (!TextUtils.isEmpty("https://update-server.example/api/update") && prefs.getBoolean("app_update", false)) {
            new CheckUpdateTask(false, -1, ((ProgressBar) findViewById(R.id.progressUpdate)), ((TextView) findViewById(R.id.textUpdate)),
                    findViewById(R.id.layoutUpdate), ((ImageView) findViewById(R.id.imageUpdate)), null).execute();
        }

        // The status bar gets a suffix for the sync method. For web sync it also shows the sync
        // version, such as "/ WEB-rest".
        StatusBarView textStatusBar = ((StatusBarView) findViewById(R.id.textStatusBar));
        final String syncMethod = prefs.getString("sync_method", getString(R.string.sync_method));
        if (TextUtils.equals("wifi", syncMethod)) {
            textStatusBar.setExtraText("/ WLAN");
        } else if (TextUtils.equals("usb", syncMethod)) {
            textStatusBar.setExtraText("/ USB");
        } else if (TextUtils.equals("web", syncMethod)) {
            textStatusBar.setExtraText("/ WEB-" + prefs.getString("sync_version", "rest"));
        }

        // This search runs after every visibility change, so the GO action lands on the last input
        // the user can see. Pressing GO there submits the form.
        EditText lastInput = findLastInput((ViewGroup) findViewById(R.id.login_root_layout));
        if (lastInput != null) {
            lastInput.setImeOptions(EditorInfo.IME_ACTION_GO);
            lastInput.setOnEditorActionListener((v, actionId, event) -> {
                attemptLogin();
                return true;
            });
        }

        // An optional download link, shown only if the layout contains this view.
        // LinkMovementMethod makes the anchor inside the HTML clickable.
        TextView anydeskText = findViewById(R.id.textAnydesk);
        if (anydeskText != null) {
            anydeskText.setText(Html.fromHtml("<a href=\"https://download.anydesk.com/anydesk.apk\">Anydesk herunterladen</a>"));
            anydeskText.setClickable(true);
            anydeskText.setMovementMethod(LinkMovementMethod.getInstance());
            anydeskText.setVisibility(View.VISIBLE);
        }

        // Asks for confirmation, then opens the admin settings with the "send-logs" action. Cancel
        // does nothing.
        TextView buttonUploadLogs = findViewById(R.id.buttonUploadLogs);
        if (buttonUploadLogs != null) {
            buttonUploadLogs.setText(Html.fromHtml("<a href=\"#\">Log-Dateien senden</a>"));
            buttonUploadLogs.setClickable(true);
            buttonUploadLogs.setOnClickListener(v -> {
                KioskDialog dialog = new KioskDialog(LoginActivity.this);
                dialog.setTitle("Log-Dateien senden");
                dialog.setMessage("Log-Dateien jetzt an Server senden?");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(LoginActivity.this, AdminSettingsActivity.class);
                        intent.putExtra("action", "send-logs");
                        startActivity(intent);
                    }
                });
                dialog.setNegativeButton("Abbrechen", null);

                dialog.show();
            });
        }

        // Opens the admin settings without an action extra. This activity stays open.
        TextView buttonAdmin = findViewById(R.id.buttonAdmin);
        if (buttonAdmin != null) {
            buttonAdmin.setText(Html.fromHtml("<a href=\"#\">Administration öffnen</a>"));
            buttonAdmin.setClickable(true);
            buttonAdmin.setOnClickListener(v -> {
                startActivity(new Intent(LoginActivity.this, AdminSettingsActivity.class));
            });
        }
    }

    @Override
    public void attemptLogin() {
        // The metric job is scheduled on every attempt, including attempts that fail validation.
        Tools.scheduleMetricJob(getApplicationContext());

        final SharedPreferences sharedPrefs = getSharedPreferences("gps", MODE_PRIVATE);
        // Password mode is read again on every attempt rather than once in onCreate.
        final boolean MODE_PASSWORD_ON = Tools.getBooleanSetting(sharedPrefs, "login_password", R.bool.login_password);

        ArrayList<Integer> focusFields = new ArrayList<Integer>();
        focusFields.add(R.id.editTextDN);
        focusFields.add(R.id.editTextRayon);
        if (MODE_RUHENDER_VERKEHR_ON) {
            focusFields.add(R.id.editTextBelegRuhend);
        }
        if (MODE_KURZPARZONE_ON) {
            focusFields.add(R.id.editTextBelegKurzpark);
        }
        if (MODE_SAME_ON) {
            focusFields.add(R.id.editTextBelegSame);
        }

        focusFields.clear();
        for (int id : focusFields) {
            if (!doubleInputValids.get(id, false)) {
                ((EditText) findViewById(id)).setError(getString(R.string.invalid_double_input));
                Log.i("attemptLogin", "return Zweifache Eingabe");
                return;
            }
        }

        // Reset errors.
        ((EditText) findViewById(R.id.editTextDN)).setError(null);
        ((EditText) findViewById(R.id.editTextDN2)).setError(null);
        ((EditText) findViewById(R.id.editTextRayon)).setError(null);
        ((EditText) findViewById(R.id.editTextBelegRuhend)).setError(null);
        ((EditText) findViewById(R.id.editTextBelegKurzpark)).setError(null);
        ((EditText) findViewById(R.id.editTextBelegSame)).setError(null);

        // Collects ticket-number failures so that all ticket fields are checked before giving up.
        boolean cancel = false;

        // The shift code is "G" by default. With the half-shift radio it becomes "V" before noon
        // and "N" after, taken from the AM/PM field of the device clock; a login at 14:00 gives
        // "N".
        String dienstzeit = "G";

        if (MODE_PAUSEZEITEN_ON) {
            // Rollenabfrage / Pausenzeit
            final RadioButton radioDienstH = ((RadioButton) findViewById(R.id.radioDienstH));
            final RadioButton radioDienstG = ((RadioButton) findViewById(R.id.radioDienstG));
            radioDienstH.setError(null);

            if (!radioDienstH.isChecked() && !radioDienstG.isChecked()) {
                radioDienstH.setError("Keine Auswahl");
                Log.i("attemptLogin", "return Keine Auswahl");
                return;
            } else if (radioDienstH.isChecked()) {
                dienstzeit = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "V" : "N";
            } else if (radioDienstG.isChecked()) {
                dienstzeit = "G";
            }
        }

        String dienstnummer;
        int intDienstnummer;

        // An empty number becomes -1 for the lookup below.
        dienstnummer = ((EditText) findViewById(R.id.editTextDN)).getEditableText().toString();
        if (dienstnummer.equals(""))
            intDienstnummer = -1;
        else {
            intDienstnummer = Integer.valueOf(dienstnummer);
        }

        HashMap<String, String> wachorgan;

        // A row matches when the number is either the Wachorgan id or its alternate number column,
        // which is col_3 for the aspx sync variant and col_1 otherwise.
        if (Tools.getSetting("sync_version", "rest").equals("aspx")) {

            // check dienstnummer UND wachabteilung
            wachorgan = BaseDataResolver.getInstance().getRowQuery("Wachorgane", "_id = " + intDienstnummer + " OR col_3 = " + intDienstnummer);
        } else {
            wachorgan = BaseDataResolver.getInstance().getRowQuery("Wachorgane", "_id = " + intDienstnummer + " OR col_1 = " + intDienstnummer);
        }
        // An empty result map means the number was not found.
        boolean dienstnummerInvalid = wachorgan.size() <= 0;

        if (dienstnummerInvalid) {
            // An unknown number is tolerated only when two-number mode and the officer dropdown
            // are both on. In that case StVO mode is switched off and the KPZ number below has to
            // carry the login.
            if (!MODE_DIENSTNUMMER_DIFFERENT_ON || !sharedPrefs.getBoolean("ui_login_dropdown", false)) {
                ((EditText) findViewById(R.id.editTextDN)).setError(getString(R.string.invalid_dienstnummer));
                Log.i("attemptLogin DN", "return " + getString(R.string.invalid_dienstnummer));
                return;
            }
            // Wachabteilung erlaubt
            MODE_RUHENDER_VERKEHR_ON = false;
        }

        // In two-number mode the KPZ number must exist as a Wachorgane _id. An empty field is
        // looked up as -1. Passing this check clears the invalid mark from the first number.
        String dienstnummerKpz = ((EditText) findViewById(R.id.editTextDN2)).getEditableText().toString();

        if (MODE_DIENSTNUMMER_DIFFERENT_ON) {
            if (dienstnummerKpz.equals(""))
                intDienstnummer = -1;
            else {
                intDienstnummer = Integer.valueOf(dienstnummerKpz);
            }

            if (BaseDataResolver.getInstance().getRow("Wachorgane", new String[][]{new String[]{"_id", String.valueOf(intDienstnummer)}}).size() <= 0) {
                ((EditText) findViewById(R.id.editTextDN2)).setError(getString(R.string.invalid_dienstnummer));
                Log.i("attemptLogin DN2", "return " + getString(R.string.invalid_dienstnummer));
                return;
            }
            dienstnummerInvalid = false;
        }

        if (dienstnummerInvalid) {
            ((EditText) findViewById(R.id.editTextDN)).setError(getString(R.string.invalid_dienstnummer));
            ((EditText) findViewById(R.id.editTextDN2)).setError(getString(R.string.invalid_dienstnummer));
            Log.i("attemptLogin DN+DN2", "return " + getString(R.string.invalid_dienstnummer));
        }

        String rayon = ((EditText) findViewById(R.id.editTextRayon)).getEditableText().toString();

        // Rayon is checked against Rayone when no site is stored, when Rayone has any data, or
        // when zone printing is on. The lookup returns _id values for the entered col_0 value,
        // with a further col_1 condition. The first match replaces the typed text, so the value
        // stored later is the row id and not what was typed.
        final boolean emptyEort = sharedPrefs.getInt("eort_id", -1) == -1;
        final boolean wachattributeFound = BaseDataResolver.getInstance().hasData("Rayone");
        if (emptyEort || wachattributeFound || Tools.getBooleanSetting(sharedPrefs, "print_zone", R.bool.print_zone)) {
            String[] rayonInvalid = BaseDataResolver.getInstance().getData("Rayone", "_id", new String[]{"col_0", rayon}, new String[]{"col_1", "", "!="});
            if (rayonInvalid.length <= 0) {
                ((EditText) findViewById(R.id.editTextRayon)).setError(getString(R.string.invalid_rayonnummer));
                Log.i("attemptLogin", "return " + getString(R.string.invalid_rayonnummer));
                return;
            } else {
                rayon = rayonInvalid[0];
                String rayontyp = Tools.getRayonType(Integer.valueOf(rayon));
                ((TextView) findViewById(R.id.textRayonType)).setText(rayontyp);
            }
        }

        // Whether or not the lookup ran, the rayon must parse as an integer. "12" passes and "12a"
        // is rejected.
        try {
            Integer.valueOf(rayon);
        } catch (NumberFormatException ex) {
            ((EditText) findViewById(R.id.editTextRayon)).setError(getString(R.string.invalid_rayonnummer));
            Log.i("attemptLogin", "return " + getString(R.string.invalid_rayonnummer) + " (parse integer)");
            return;
        }

        // The password prompt appears only when the matched Wachorgan row has a non-empty col_2.
        // col_0 is shown in the dialog and col_2 is the expected password. The dialog reruns this
        // method on success.
        if (MODE_PASSWORD_ON && !isPasswordValid && !TextUtils.isEmpty(wachorgan.get("col_2"))) {
            showPasswordDialog(wachorgan.get("col_0"), wachorgan.get("col_2"));
            return;
        }

        // The combined ticket number must be all digits and, when the provider sets a fixed length
        // (anything but -1), exactly that long. In DIALOG mode the user confirms a check value
        // once per number. In NONE mode the provider's result for the number must equal 1. Any
        // other mode accepts a numeric number as it is.
        if (MODE_SAME_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegSame)).getEditableText().toString();
            if (Tools.isNumeric(input)
                    && (Tools.checksumProvider.getInputLength() == -1 || input.length() == Tools.checksumProvider.getInputLength())) {
                if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.DIALOG) {
                    if (!isSameValid) {
                        // Modulo-Abfrage
                        checksumDialog(R.id.editTextBelegSame, input);
                        return;
                    }
                } else if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.NONE) {
                    // The flag is recomputed on each pass, so a corrected number can pass on the
                    // next attempt.
                    isSameValid = Tools.checksumProvider.getLoginChecksum(Long.parseLong(input)) == 1;
                    if (!isSameValid) {
                        ((EditText) findViewById(R.id.editTextBelegSame)).setError(getString(R.string.invalid_input));
                        cancel = true;
                    }
                }


            } else {
                ((EditText) findViewById(R.id.editTextBelegSame)).setError(getString(R.string.invalid_input));
                cancel = true;
            }
        }

        // The StVO ticket number follows the same rules as the combined field.
        if (MODE_RUHENDER_VERKEHR_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegRuhend)).getEditableText().toString();
            if (Tools.isNumeric(input)
                    && (Tools.checksumProvider.getInputLength() == -1 || input.length() == Tools.checksumProvider.getInputLength())) {
                if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.DIALOG) {
                    if (!isRuhendValid) {
                        // Modulo-Abfrage
                        checksumDialog(R.id.editTextBelegRuhend, input);
                        return;
                    }
                } else if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.NONE) {
                    isRuhendValid = Tools.checksumProvider.getLoginChecksum(Long.parseLong(input)) == 1;
                    if (!isRuhendValid) {
                        ((EditText) findViewById(R.id.editTextBelegRuhend)).setError(getString(R.string.invalid_input));
                        cancel = true;
                    }
                }
            } else {
                ((EditText) findViewById(R.id.editTextBelegRuhend)).setError(getString(R.string.invalid_input));
                cancel = true;
            }
        }

        // The KPZ ticket number follows the same rules, with extra log lines for each outcome.
        if (MODE_KURZPARZONE_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegKurzpark)).getEditableText().toString();
            if (Tools.isNumeric(input)
                    && (Tools.checksumProvider.getInputLength() == -1 || input.length() == Tools.checksumProvider.getInputLength())) {
                if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.DIALOG) {
                    if (!isKurzparkValid) {
                        // Modulo-Abfrage
                        checksumDialog(R.id.editTextBelegKurzpark, input);
                        Log.i("attemptLogin", "return checksumDialog");
                        return;
                    }
                } else if (Tools.checksumProvider.getLoginValidate() == ChecksumProvider.Validate.NONE) {
                    isKurzparkValid = Tools.checksumProvider.getLoginChecksum(Long.parseLong(input)) == 1;
                    if (!isKurzparkValid) {
                        ((EditText) findViewById(R.id.editTextBelegKurzpark)).setError(getString(R.string.invalid_input));
                        Log.i("attemptLogin", "cancel isKurzparkValid");
                        cancel = true;
                    }
                }
            } else {
                ((EditText) findViewById(R.id.editTextBelegKurzpark)).setError(getString(R.string.invalid_input));
                Log.i("attemptLogin", "cancel invalid_input");
                cancel = true;
            }

        }

        // The list stays empty and is passed to the info screen as its message list.
        ArrayList<String> messages = new ArrayList<String>();

        if (cancel) {
            return;
        }

        // All results are staged in one editor and written only by apply() further down. Any
        // return before that point leaves the preferences unchanged.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("selected_navigation_item", 0);
        editor.putInt("modeRuhend", 1);
        editor.putInt("modeKurzpark", 1);
        // Two-number mode stores separate StVO and KPZ keys. Otherwise only the single
        // "dienstnummer" key is written, which onCreate reads back as the last number.
        if (MODE_DIENSTNUMMER_DIFFERENT_ON) {
            editor.putString("dienstnummer_stvo", dienstnummer);
            editor.putString("dienstnummer_kpz", dienstnummerKpz);
        } else
            editor.putString("dienstnummer", dienstnummer);
        editor.putString("rayon", rayon);
        if (MODE_PAUSEZEITEN_ON)
            editor.putString("dienstzeit", dienstzeit);

        // The previous shift start is read from preferences, or 0 (the epoch) if none was stored.
        final long dienstbeginLastValue = sharedPrefs.getLong("dienstbegin", 0);
        Calendar dienstbeginValue = Calendar.getInstance();
        dienstbeginValue.setTimeInMillis(dienstbeginLastValue);

        if (MODE_PAUSEZEITEN_ON) {

            // Any pending pause reminder is cancelled before deciding whether a new one is needed.
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = StatusBarView.PauseAlertReceiver.getPendingIntent(getApplicationContext());

            Logger.i("Dienstbegin", "Cancel pending alarm");
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);

            // Only full shifts track the start. A repeat login on the same day keeps the earlier
            // start and sets no alarm. The first login of a day stores the current time and
            // schedules the pause reminder six hours later; a 07:30 login gives 13:30.
            // AlarmManager.RTC does not wake the device.
            if (dienstzeit.equals("G")) {
                Calendar calendar = Calendar.getInstance();
                if (Tools.isSameDay(calendar, dienstbeginValue)) {
                    // erneuter Login am selben Tag
                    Logger.i("Dienstbegin", "Erneuter Login am selben Tag");
                    calendar.setTime(dienstbeginValue.getTime());
                    editor.putLong("dienstbegin", calendar.getTimeInMillis());
                } else {
                    // erster Login an diesem Tag
                    editor.putLong("dienstbegin", calendar.getTimeInMillis());
                    calendar.add(Calendar.HOUR_OF_DAY, 6);
                    PendingIntent pending = StatusBarView.PauseAlertReceiver.getPendingIntent(getApplicationContext());
                    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pending);
                    Logger.i("Dienstbegin", "Erster Login an diesem Tag. Alarm set to fire at " + calendar.getTimeInMillis());
                }
            }
        }

        // Each ticket value is normalised by the checksum provider, staged, and checked against
        // numbers already used (type 0 for StVO and combined, 1 for KPZ). A used number is
        // replaced in its field by the next free one and listed in the message with both values.
        String belegMessage = "";
        boolean duplicate = false;
        if (MODE_SAME_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegSame)).getEditableText().toString();
            input = Tools.checksumProvider.parseLoginValue(input);
            editor.putString("belegnummer_ruhend", input);
            editor.putString("belegnummer_ui_ruhend", input);
            editor.putString("belegnummer_ui_kurzpark", input);
            if (!MandatDataSource.getInstance().canUseBelegnummer(input, 0)) {
                String next = Tools.findNextBelegnummer(0, input);
                ((EditText) findViewById(R.id.editTextBelegSame)).setText(next);
                belegMessage += "\tEingabe: " + input + "\n" +
                        "\tNeu: " + next + "\n";
                duplicate = true;
            }
        }
        if (MODE_RUHENDER_VERKEHR_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegRuhend)).getEditableText().toString();
            input = Tools.checksumProvider.parseLoginValue(input);
            editor.putString("belegnummer_ruhend", input);
            editor.putString("belegnummer_ui_ruhend", input);
            if (!MandatDataSource.getInstance().canUseBelegnummer(input, 0)) {
                String next = Tools.findNextBelegnummer(0, input);
                ((EditText) findViewById(R.id.editTextBelegRuhend)).setText(next);
                belegMessage += "StVO\n" +
                        "\tEingabe: " + input + "\n" +
                        "\tNeu: " + next + "\n";
                duplicate = true;
            }
        }

        if (MODE_KURZPARZONE_ON) {
            String input = ((EditText) findViewById(R.id.editTextBelegKurzpark)).getEditableText().toString();
            input = Tools.checksumProvider.parseLoginValue(input);
            editor.putString("belegnummer_kurzpark", input);
            editor.putString("belegnummer_ui_kurzpark", input);
            if (!MandatDataSource.getInstance().canUseBelegnummer(input, 1)) {
                String next = Tools.findNextBelegnummer(1, input);
                ((EditText) findViewById(R.id.editTextBelegKurzpark)).setText(next);
                belegMessage += "KPZ\n" +
                        "\tEingabe: " + input + "\n" +
                        "\tNeu: " + next + "\n";
                duplicate = true;
            }
        }

        // On any duplicate the user must check the suggested number and submit again. Returning
        // here skips apply(), so nothing staged above is saved.
        if (duplicate) {
            KioskDialog dialog = new KioskDialog(LoginActivity.this);
            dialog.setTitle("Achtung!");
            dialog.setMessage("Diese Aktenzahl wurde bereits verwendet.\n" +
                    "Es wird eine neue freie Aktenzahl vorgeschlagen.\n\n" +
                    "Bitte um Kontrolle!\n\n" +
                    belegMessage
            );
            dialog.setPositiveButton("OK", null);
            dialog.show();
            return;
        }

        // The on-duty flag is staged only after every check and duplicate test has passed.
        editor.putBoolean("im_dienst", true);

        // With this resource flag on, stored entries are restored for the entered number before
        // the preferences are applied.
        if (getResources().getBoolean(R.bool.restore_for_login)) {
            int restored = MandatDataSource.getInstance().restoreFor(dienstnummer);
            Logger.i("Login", "restored " + restored + " entries for " + dienstnummer);
        }

        editor.apply();

        // With sync after login, the sync screen opens with base-data sync and follow-up action 6.
        // Otherwise the info screen opens with the message list.
        if (sharedPrefs.getBoolean("sync_after_login", false)) {
            Intent syncIntent = new Intent(LoginActivity.this, SyncActivity.class);
            syncIntent.putExtra("syncBasedata", true);
            syncIntent.putExtra("actionAfter", 6);
            startActivity(syncIntent);
        } else {
            Intent infoIntent = new Intent(LoginActivity.this, InfoActivity.class);
            // Resultat anzeigen
            infoIntent.putStringArrayListExtra("messages", messages);
            startActivity(infoIntent);
        }
        // Ticket-number reservations are cleared once the login is committed.
        MandatDataSource.getInstance().resetBelegnummerVormerkungen();

        // Pausenlogging Eintrag mit 1.1.1970 anlegen
        if (MODE_PAUSEZEITEN_ON) {
            // In pause mode a log entry with an epoch timestamp is created and synced on a
            // separate thread, off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PausenDataSource.getInstance().createLoggingEntry("1970-01-01 00:00:00.0");
                    PausenDataSource.getInstance().performSync();
                }
            }).start();

        }

        // The tracking job is stopped and scheduled again on every successful login.
        AcraApplication acraApplication = ((AcraApplication) getApplication());
        acraApplication.stopTrackingJob();
        acraApplication.scheduleTrackingJob();

        // Finishing removes the login screen from the back stack behind the opened screen.
        finish();
    }

    /**
     * Asks for the check value of the ticket number typed in the field viewId. A matching entry
     * sets that field's validity flag and reruns attemptLogin, which then skips the dialog for
     * this field. A wrong or empty entry marks the field with an error. If the provider computes 7
     * for the typed number, entering 7 continues the login and anything else sets the error.
     */
    public void checksumDialog(final int viewId, final String input) {
        final EditText modulo = new EditText(this);
        modulo.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Accepts digits only, with no sign and no decimal point.
        modulo.setKeyListener(DigitsKeyListener.getInstance(false, false));
        modulo.setSingleLine(true);
        modulo.setImeOptions(EditorInfo.IME_ACTION_GO);
        final KioskDialog dialog = new KioskDialog(this);

        modulo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // The keyboard's GO action runs the same handler as the OK button.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                return true;
            }
        });

        dialog.setTitle(R.string.dialog_checksum_title);
        dialog.setMessage(getString(R.string.dialog_checksum_message, input));
        dialog.setView(modulo);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String checksumString = modulo.getEditableText().toString();
                            // Empty input fails before any parsing. A non-numeric or overlong
                            // value throws NumberFormatException, whose handler marks the field in
                            // the same way.
                            if (checksumString.length() == 0 || Long.valueOf(checksumString) != Tools.checksumProvider.getLoginChecksum(Long.valueOf(input))) {
                                ((EditText) findViewById(viewId)).setError(getString(R.string.invalid_input));
                                return;
                            } else {
                                // Maps the view id to its validity flag. Any other id sets
                                // nothing.
                                switch (viewId) {
                                    case R.id.editTextBelegRuhend:
                                        isRuhendValid = true;
                                        break;
                                    case R.id.editTextBelegKurzpark:
                                        isKurzparkValid = true;
                                        break;
                                    case R.id.editTextBelegSame:
                                        isSameValid = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            dialog.dismiss();

                            attemptLogin();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            ((EditText) findViewById(viewId)).setError(getString(R.string.invalid_input));
                        }
                    }
                });
        // Cancelling marks the field as invalid, and the login stays blocked until the number is
        // confirmed.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditText) findViewById(viewId)).setError(getString(R.string.invalid_input));
                    }
                });
        dialog.show();
        modulo.requestFocus();
        // Requests focus for the check field and toggles the keyboard so the user can type right
        // away.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Asks for the Wachorgan's password. wachabteilungId is only inserted into the message text. A
     * match sets isPasswordValid and reruns attemptLogin. A mismatch shows a toast and leaves the
     * flag false.
     */
    public void showPasswordDialog(String wachabteilungId, final String correctPassword) {
        final EditText modulo = new EditText(this);
        final KioskDialog dialog = new KioskDialog(this);

        dialog.setTitle(R.string.dialog_password_title);
        dialog.setMessage(getString(R.string.dialog_password_message, wachabteilungId));
        // The input is masked as it is typed.
        modulo.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        modulo.setTransformationMethod(PasswordTransformationMethod.getInstance());

        dialog.setView(modulo);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String password = modulo.getEditableText().toString();
                        if (TextUtils.equals(password, correctPassword)) {
                            isPasswordValid = true;

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                            dialog.dismiss();
                            attemptLogin();
                        } else {
                            Toast.makeText(LoginActivity.this, "Ungültiges Password", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // Cancel only closes the dialog, and this login attempt ends there.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        modulo.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK &&
                (requestCode == 1001 || requestCode == 1002 || requestCode == 1003)) {
            String scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();

            scan = Tools.resolveQrCode(scan);

            if (scan == null) {
                Toast.makeText(this, R.string.toast_invalid_qrcode, Toast.LENGTH_SHORT).show();
                return;
            } else {
                switch (requestCode) {
                    case 1001:
                        ((EditText) findViewById(R.id.editTextBelegKurzpark)).setText(scan);
                        doubleInputValids.put(R.id.editTextBelegKurzpark, true);
                        doubleInputValues.put(R.id.editTextBelegKurzpark, scan);
                        ((TextView) findViewById(R.id.textBelegKurzpark)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
                        break;
                    case 1002:
                        ((EditText) findViewById(R.id.editTextBelegRuhend)).setText(scan);
                        doubleInputValids.put(R.id.editTextBelegRuhend, true);
                        doubleInputValues.put(R.id.editTextBelegRuhend, scan);
                        ((TextView) findViewById(R.id.textBelegRuhend)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
                        break;
                    case 1003:
                        ((EditText) findViewById(R.id.editTextBelegSame)).setText(scan);
                        doubleInputValids.put(R.id.editTextBelegSame, true);
                        doubleInputValues.put(R.id.editTextBelegSame, scan);
                        ((TextView) findViewById(R.id.textBelegSame)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
                        break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Depth-first walk that returns the last visible EditText in layout order, descending only
     * into visible groups. For a root with a visible DN field, a visible group holding the Rayon
     * field, and a gone Kurzpark field, it returns the Rayon field. Returns null when no visible
     * EditText exists.
     */
    private EditText findLastInput(ViewGroup root) {
        EditText last = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            EditText candidate = null;
            if (child instanceof EditText) {
                if (child.getVisibility() == View.VISIBLE)
                    candidate = (EditText) child;
            } else if (child instanceof ViewGroup) {
                if (child.getVisibility() == View.VISIBLE)
                    candidate = findLastInput((ViewGroup) child);
            }

            // A later candidate overwrites an earlier one, so the last one wins. An empty group
            // returns null and keeps the previous result.
            if (candidate != null)
                last = candidate;
        }
        return last;
    }

    /**
     * Background update check. doInBackground returns one of three kinds of value for
     * onPostExecute to branch on: "-offline-" on a network or JSON failure, null when there is no
     * newer version, and otherwise the version name or, in download mode, the path of the
     * downloaded APK. The widgets are set up in onPreExecute and updated by progress messages, and
     * the optional listener receives the outcome.
     */
    public static class CheckUpdateTask extends AsyncTask<Void, String, String> {
        ProgressBar progress;
        TextView text;
        View layoutUpdate;
        ImageView imageUpdate;
        private boolean download;
        /**
         * -1 means no cap. Otherwise a server version above this cap is treated as no update.
         */
        private int maxVersion;
        /**
         * Stays "NOT SET" unless a response was parsed up to the vendor field.
         */
        private String vendor = "NOT SET";
        /**
         * Set in doInBackground and read in onPostExecute for the listener, which gets "UNKNOWN"
         * while it is null.
         */
        private HttpUrl url;

        /**
         * May be null; every use below checks for that first.
         */
        UpdateListener updateListener;

        public CheckUpdateTask(boolean download, int vCODE, ProgressBar progress, TextView text, View layoutUpdate, ImageView imageUpdate, UpdateListener updateListener) {
            this.progress = progress;
            this.text = text;
            this.layoutUpdate = layoutUpdate;
            this.imageUpdate = imageUpdate;
            this.download = download;
            this.maxVersion = vCODE;
            this.updateListener = updateListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutUpdate.setVisibility(View.VISIBLE);
            imageUpdate.setVisibility(View.GONE);
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
            text.setText("Prüfe auf Updates...");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Logger.d("Update-Check", "Return " + s);

            if ("-offline-".equals(s)) {
                layoutUpdate.setVisibility(View.GONE);
            } else if (s == null) {
                progress.setVisibility(View.GONE);
                imageUpdate.setImageResource(R.drawable.ic_action_accept);
                imageUpdate.setVisibility(View.VISIBLE);
                text.setTextColor(Color.parseColor("#66bf6d"));
                text.setText("Aktuelle Version installiert");
            } else {
                progress.setVisibility(View.GONE);
                imageUpdate.setImageResource(R.drawable.ic_action_info);
                imageUpdate.setVisibility(View.VISIBLE);
                if (download) {
                    try {
                        File filePath = new File(s);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // From API 24 on, file URIs cannot be passed to other apps, so a
                        // FileProvider content URI with the package name plus ".provider" as
                        // authority is used, together with a read grant.
                        if(Build.VERSION.SDK_INT>=24){
                            final Uri uri = FileProvider.getUriForFile(text.getContext(), text.getContext().getApplicationContext().getPackageName()+".provider", filePath);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        else{
                            intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
                        }
                        // NEW_TASK lets the installer start from the text view's context, and the
                        // read grant is added on both branches.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Logger.d("Update-Check", "Start Intent " + intent.getAction() + " for " + intent.getData());
                        text.getContext().startActivity(intent);
                        if (this.updateListener != null)
                            this.updateListener.onInstall();
                    } catch (Exception ex) {
                        if (this.updateListener != null)
                            this.updateListener.onError(ex);
                    }

                } else {
                    text.setTextColor(Color.parseColor("#fbab18"));
                    text.setText("Neue Version " + s + " verfügbar!");
                    if (this.updateListener != null)
                        this.updateListener.onUpdateAvailable(s);
                }

            }

            if (this.updateListener != null) {
                String urlText = this.url == null ? "UNKNOWN" : this.url.toString();
                this.updateListener.onCheckFinished(s, vendor, urlText);
            }
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            text.setText(values[0]);
            if (values.length > 1) {
                progress.setIndeterminate(false);
                progress.setProgress(Integer.valueOf(values[1]));
            } else
                progress.setIndeterminate(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient();

            // The request carries the device serial and a millisecond timestamp, which makes every
            // request URL distinct.
            url = HttpUrl.parse("https://update-server.example/api/update").newBuilder()
                    .addQueryParameter("device", Consts.getSerial(progress.getContext()))
                    .addQueryParameter("_t", String.valueOf(Calendar.getInstance().getTimeInMillis()))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Logger.d("Update-Check", "GET " + url.toString());

            try {
                // The response body is read in full and parsed as a JSON object. Any IOException
                // or JSONException, including a missing version_code, vendor, url or version_name
                // key, returns "-offline-".
                Response response = client.newCall(request).execute();
                String body = response.body().string();
                Logger.d("Update-Check", "RESV " + body);
                JSONObject data = new JSONObject(body);

                // An update exists when version_code exceeds 11708 and, with a cap set, does not
                // exceed the cap. A server value of 11720 with cap -1 is an update; the same value
                // with cap 11715 is not.
                boolean hasUpdate = data.getInt("version_code") > 11708;
                if (maxVersion != -1 && data.getInt("version_code") > maxVersion)
                    hasUpdate = false;

                vendor = data.getString("vendor");

                if (hasUpdate) {
                    if (download) {
                        Logger.d("Update-Check", "Downloading " + data.getString("url"));
                        // The APK goes into a new temp file in the app's external downloads
                        // folder, and its path is returned for installation.
                        File dest = File.createTempFile("mobilepark-update", ".apk", text.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
                        Log.i("Update", "doInBackground: download to " + dest);

                        // The progress texts show "v" plus the server's version_name.
                        downloadFile("v" + data.getString("version_name"), data.getString("url"), dest);

                        // Shows the install text at a full 100 before the path is handed back to
                        // onPostExecute.
                        publishProgress("Installiere Update...", "100");
                        Logger.d("Update-Check", "Download complete at " + dest.getPath());
                        return dest.getPath();
                    } else {
                        Logger.d("Update-Check", "Found update to " + data.getString("version_name") + "/" + data.getInt("version_code") + " from " + 11708);
                        return data.getString("version_name");
                    }
                } else {
                    Logger.d("Update-Check", "No Update found");
                }
            } catch (IOException e) {
                Logger.e("Update-Check", "Failed to connect to server", e);
                return "-offline-";
            } catch (JSONException e) {
                Logger.e("Update-Check", "Failed to parse response", e);
                return "-offline-";
            }

            // Reached only when no update applies, which onPostExecute shows as the current
            // version.
            return null;
        }

        /**
         * Streams url into dest through a client whose network interceptor wraps the response body
         * in ProgressResponseBody, so reading the body publishes percentage messages. A status
         * outside the success range closes the response and throws an IOException, which
         * doInBackground turns into "-offline-".
         */
        private void downloadFile(final String name, String url, File dest) throws IOException {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // add an interceptor to the builder
            builder.addNetworkInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                                boolean firstUpdate = true;

                                @Override
                                public void update(long bytesRead, long contentLength, boolean done) {
                                    if (!done) {
                                        if (firstUpdate) {
                                            firstUpdate = false;
                                        }

                                        // With an unknown length (-1) no percentage is published.
                                        // The integer division gives 25 for 1,500 of 6,000 bytes
                                        // and 33 for 1,000 of 3,000.
                                        if (contentLength != -1) {
                                            int progress = (int) (Math.ceil((100 * bytesRead) / contentLength));
                                            publishProgress("Lade " + name + " herunter (" + progress + "%)...", String.valueOf(progress));
                                        }
                                    }
                                }
                            }))
                            .build();
                }
            });

            OkHttpClient client = builder.build();

            // Sends the device model and a fixed user agent with the download request.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("x-staging-model", Build.MODEL)
                    .addHeader("User-Agent", "MobilePark/v1.17.8.a2dfcc23")
                    .build();

            // A single-value message keeps the bar spinning until the first counted chunk arrives.
            publishProgress("Lade " + name + " herunter (0%)...");

            okhttp3.Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            if (response.body() != null) {

                BufferedSource source;
                BufferedSink sink = null;
                try {
                    source = response.body().source();

                    sink = Okio.buffer(Okio.sink(dest));

                    // writeAll drains the counting source into the file, which fires the progress
                    // updates as it goes.
                    sink.writeAll(source);
                    sink.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    // The finally block closes the sink on every path, and the caught exceptions
                    // are rethrown so doInBackground still sees them.
                    if (sink != null)
                        sink.close();
                }
            }
        }

        /**
         * Callback fired after each read, with the running total, the full length (-1 if unknown)
         * and whether the stream has ended.
         */
        private interface ProgressListener {
            void update(long bytesRead, long contentLength, boolean done);
        }

        /**
         * Delegates content type and length to the wrapped body and swaps in a source that counts
         * the bytes read.
         */
        private class ProgressResponseBody extends ResponseBody {

            private final ResponseBody responseBody;
            private final ProgressListener progressListener;
            private BufferedSource bufferedSource;

            ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
                this.responseBody = responseBody;
                this.progressListener = progressListener;
            }

            @Override
            public MediaType contentType() {
                return this.responseBody.contentType();
            }

            @Override
            public long contentLength() {
                return this.responseBody.contentLength();
            }

            @Override
            public BufferedSource source() {
                // The counting source is created once and then returned on every call, so the byte
                // total stays continuous and the source is never wrapped twice.
                if (bufferedSource == null) {
                    bufferedSource = Okio.buffer(source(responseBody.source()));
                }
                return bufferedSource;
            }

            private Source source(Source source) {
                return new ForwardingSource(source) {
                    // Running total for this one stream.
                    long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // read() returns the number of bytes read, or -1 if this source is exhausted.
                        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                        // At the end of the stream, read returns -1, which adds nothing and
                        // reports done as true. Chunks of 8192 and 4000 bytes followed by -1
                        // report 8192, 12192, and then 12192 with done set.
                        progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                        return bytesRead;
                    }
                };
            }
        }

        /**
         * Outcome callbacks for the update task. onError, onInstall or onUpdateAvailable fire at
         * most once per run, and onCheckFinished always follows them.
         */
        public interface UpdateListener {
            void onError(Exception ex);

            void onInstall();

            void onCheckFinished(String version, String vendor, String url);

            void onUpdateAvailable(String version);
        }
    }
}
