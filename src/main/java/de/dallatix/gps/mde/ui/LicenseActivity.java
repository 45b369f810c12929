/*
 * Runs the license screen: it shows the device serial, looks up a stored license key for it, and
 * lets the user enter a key or redeem an activation code. The radio group picks which serial
 * source is used. Changing it stores the choice, refreshes the shown serial and starts a
 * background server lookup. A key from the lookup, from typing or from activation all goes through
 * checkLicense. That method compares it with the key LicenseKey derives from the serial and, on a
 * match, saves it and moves on to StartupActivity. Network work runs on plain threads, and every
 * UI update is posted back to a view.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.LicenseKey;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskDialog;

import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivity extends KioskActivity {
    /**
     * Input to LicenseKey.getInstance when the expected key is derived; a launching intent can
     * replace the default.
     */
    private String licenseKey = Consts.LICENSE_KEY;
    /**
     * Preference name under which a valid key is saved, so one screen can store keys under
     * different names.
     */
    private String licensePrefKey = "license_key";
    /**
     * Constant true, so a radio change always starts a server lookup and a fetched key is always
     * checked right away.
     */
    private final boolean autoCheckLicense = true;
    /**
     * Mirrors the radio group: true when the second option is checked.
     */
    private boolean snVersion2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Both extras keep their defaults when absent, so an intent carrying only one of them
            // changes only that value.
            licenseKey = getIntent().getExtras().getString("license_key", Consts.LICENSE_KEY);
            licensePrefKey = getIntent().getExtras().getString("license_key_pref", "license_key");
        }

        final EditText editSN = findViewById(R.id.editTextSN);
        // Shared by the serial field and the copy button, so tapping either copies the current
        // serial text.
        final View.OnClickListener onClickListener = v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("serial", editSN.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Seriennummer in Zwischenablage kopiert", Toast.LENGTH_SHORT).show();
        };

        editSN.setText(Consts.getSerial(this));
        editSN.setOnClickListener(onClickListener);
        findViewById(R.id.copySN).setOnClickListener(onClickListener);

        EditText editKey = findViewById(R.id.editTextKey);
        editKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever actionId is, acts like the OK button and checks the
                // key with error feedback.
                onOkClick(null);
                return true;
            }
        });

        ((RadioGroup)findViewById(R.id.checkboxSn)).setOnCheckedChangeListener((group, checkedId) -> {
            // This listener is registered before the initial check() calls below, so the
            // programmatic selection also runs it: it stores the preference and starts a server
            // lookup.
            snVersion2 = checkedId == R.id.checkboxSnV2;
            // commit writes synchronously, so the preference is stored before getSerial is called
            // again a few lines later.
            getSharedPreferences("gps", MODE_PRIVATE).edit().putBoolean("use_device_serial", snVersion2).commit();
            ((TextView)findViewById(R.id.textSN)).setText(snVersion2 ? "Geräte S/N" : "Android-ID");
            editSN.setText(Consts.getSerial(this));
            if (autoCheckLicense)
                checkServer();
        });

        boolean useDeviceSerial;
        // A device with no stored choice defaults to the second option (device serial).
        if (getSharedPreferences("gps", MODE_PRIVATE).contains("use_device_serial"))
            useDeviceSerial = getSharedPreferences("gps", MODE_PRIVATE).getBoolean("use_device_serial", false);
        else
            useDeviceSerial = true;

        // If device has only one serial number just hide the other option
        if (TextUtils.equals(Consts.getSerial(this, false), Consts.getSerial(this, true))) {
            // When both serial sources give the same value, only one option is shown. Below
            // Android O the second option is used, from O on the first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ((RadioGroup)findViewById(R.id.checkboxSn)).check(R.id.checkboxSnV2);
                findViewById(R.id.checkboxSnV1).setVisibility(View.GONE);
            } else {
                ((RadioGroup)findViewById(R.id.checkboxSn)).check(R.id.checkboxSnV1);
                findViewById(R.id.checkboxSnV2).setVisibility(View.GONE);
            }
        } else {
            ((RadioGroup)findViewById(R.id.checkboxSn)).check(useDeviceSerial ? R.id.checkboxSnV2 : R.id.checkboxSnV1);
        }

        // Hides the activation-code button only when the activation endpoint string is empty.
        if (TextUtils.isEmpty("https://licensing.example/api/activate"))
            findViewById(R.id.buttonActivationCode).setVisibility(View.GONE);
    }

    private void checkServer(){
        // The serial is read from the field on the UI thread before the worker starts, so the
        // lookup uses the serial shown at call time.
        final String serialNumber = ((EditText)findViewById(R.id.editTextSN)).getEditableText().toString();
        final EditText editText = findViewById(R.id.editTextKey);
        //noinspection ConstantConditions
        editText.setText("");
        editText.setText("");
        // Key field and both radio options stay disabled until the finally block posts them back
        // to enabled.
        editText.setEnabled(false);
        findViewById(R.id.checkboxSnV1).setEnabled(false);
        findViewById(R.id.checkboxSnV2).setEnabled(false);
        new Thread(() -> {
            // The model is sent with spaces replaced and upper-cased, e.g. "Pixel 4a" becomes
            // "PIXEL_4A".
            String url = HttpUrl.parse("https://licensing.example/api/license").newBuilder()
                    .addQueryParameter("Seriennummer", serialNumber)
                    .addQueryParameter("Nautiztyp", Build.MODEL.replaceAll(" ", "_").toUpperCase()).build().toString();
            try {
                final JSONObject jsonObject = Tools.getJSONFromUrl(url, Tools.getHttpClient(getApplicationContext(), 2));
                Log.i("License", "checkServer: key present: " + jsonObject.has("Lizenzkey"));
                // A response without this field leaves the key field empty with no message.
                if (jsonObject.has("Lizenzkey")) {
                    editText.post(() -> {
                        try {
                            String key = jsonObject.getString("Lizenzkey");
                            // An empty key is ignored, so the field stays blank and no check runs.
                            if (!TextUtils.isEmpty(key)) {
                                editText.setText(key);
                                if (autoCheckLicense)
                                    editText.post(() -> checkLicense(false));
                            }
                        } catch (JSONException ignored) {
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e("License", e.getMessage(), e);
                // Network and JSON failures both end here and show their message in a toast on the
                // UI thread.
                editText.post(() -> Toast.makeText(LicenseActivity.this, "Fehler bei der Lizenzabfrage: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                // Posted after the success post, so the inputs are re-enabled only after the
                // fetched key has been written.
                editText.post(() -> {
                    editText.setEnabled(true);
                    findViewById(R.id.checkboxSnV1).setEnabled(true);
                    findViewById(R.id.checkboxSnV2).setEnabled(true);
                });
            }
        }).start();
    }

    private void showDebugLicense(EditText editable){
        setTitle("Lizenz [Debug]");
        // Fills the field with the key derived for the current serial, the same value checkLicense
        // expects.
        editable.setText(LicenseKey.getInstance(licenseKey).createKey(Consts.getSerial(this)));
    }

    public void onOkClick(View view) {
        checkLicense(true);
    }

    public void checkLicense(boolean manualEntry) {
        EditText editText = findViewById(R.id.editTextKey);
        String licenseKeyValue = editText.getEditableText().toString();
        // A key is valid only if it equals exactly the key derived from licenseKey and the current
        // serial, with no trimming or case folding.
        if (TextUtils.equals(licenseKeyValue, LicenseKey.getInstance(licenseKey).createKey(Consts.getSerial(this)))) {
            getSharedPreferences("gps", MODE_PRIVATE)
                    .edit().putString(licensePrefKey, licenseKeyValue).apply();
            Toast.makeText(LicenseActivity.this, "Lizenz OK!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, StartupActivity.class));
            // Finishing removes the license screen, so going back from StartupActivity does not
            // return here.
            finish();
        } else if (manualEntry)
            Toast.makeText(this, "Lizenz ungültig!", Toast.LENGTH_SHORT).show();
    }

    public void onCancelClick(View v)
    {
        finish();
    }

    public void onActivationCodeClick(View v)
    {
        EditText editTextActivation = new EditText(this);
        editTextActivation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextActivation.setSingleLine(true);
        editTextActivation.setImeOptions(EditorInfo.IME_ACTION_GO);
        KioskDialog dialog = new KioskDialog(this);
        editTextActivation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView edit, int actionId, KeyEvent event) {
                // Pressing Go clicks the positive button, so Enter and OK take the same path. The
                // dialog is already showing when typing is possible, so the button exists by then.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                return true;
            }
        });
        dialog.setTitle("Aktivierungscode verwenden");
        dialog.setMessage("Aktivierungscode eingeben:");
        dialog.setView(editTextActivation);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface dialogInterface, int i) -> {
            // The clicked view is passed on so the worker thread has a view to post its UI updates
            // through.
            useActivationCode(editTextActivation.getEditableText().toString(), v);
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface dialogInterface, int i) -> {
            dialogInterface.dismiss();
        });
        dialog.show();
        editTextActivation.requestFocus();
    }

    public void useActivationCode(String key, View view){
        if (TextUtils.isEmpty(key)) {
            // Blank input is rejected before any network call or progress dialog.
            new AlertDialog.Builder(this).setTitle("Fehler").setMessage("Aktivierungscode kann nicht leer sein!").setPositiveButton("OK", null).show();
            return;
        }
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Aktivierung wird durchgeführt...");
        progress.setIndeterminate(true);
        progress.show();
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                .add("key", key)
                .add("serial", Consts.getSerial(this))
                .add("hardware", Build.MODEL.replaceAll(" ", "_").toUpperCase())
                .add("datum", String.valueOf(DateFormat.format("dd.MM.yyyy kk:mm:ss", Calendar.getInstance().getTime()))).build();
            Request request = new Request.Builder()
                .url("https://licensing.example/api/activate")
                .addHeader("Accept", "application/json")
                .post(body).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // A success body without a string field "lizenzkey" throws and falls through
                    // to the generic error dialog.
                    String lizenzkey = new JSONObject(response.body().string()).getString("lizenzkey");
                    view.post(() -> {
                        // Write license key into input field and check it
                        ((EditText)findViewById(R.id.editTextKey)).setText(lizenzkey);
                        progress.dismiss();
                        // Checked as a manual entry, so an activated key that does not match the
                        // derived key still shows the invalid toast.
                        checkLicense(true);
                    });
                } else {
                    // An error body that is not JSON, or has no "code", also ends in the catch
                    // block instead of the mapped messages.
                    JSONObject responeJson = new JSONObject(response.body().string());
                    String code = responeJson.getString("code");
                    view.post(() -> {
                        progress.dismiss();
                        // Codes other than the three handled cases are shown raw, e.g. "Unbekannt
                        // (expired)".
                        String message = "Unbekannt (" + code +")";
                        switch (code) {
                            case "invalid_key":
                                message = "Aktivierungscode ist ungültig";
                                break;
                            case "already_activated":
                                message = "Für dieses Gerät wurde bereits eine Lizenz aktiviert";
                                break;
                            case "limit_reached":
                                message = "Alle Aktivierungen für diesen Code wurden verwendet";
                                break;
                        }
                        new AlertDialog.Builder(this).setTitle("Fehler").setMessage("Fehler bei der Aktivierung: " + message).setPositiveButton("OK", null).show();
                    });
                }
            } catch (Exception e) {
                Logger.e("useActivationCode", "Failed with error " + e.getMessage());
                view.post(() -> {
                    // The progress dialog is dismissed on every path, success, mapped error or
                    // exception, before any further dialog appears.
                    progress.dismiss();
                    new AlertDialog.Builder(this).setTitle("Fehler").setMessage("Fehler bei der Aktivierung: " + e.getMessage()).setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }
}
