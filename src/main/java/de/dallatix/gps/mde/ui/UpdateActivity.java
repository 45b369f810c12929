/*
 * Checks for an app update and installs it, but only after the system allows this app to install
 * packages. Without that permission, a dialog sends the user to the matching settings page, and
 * the check repeats on return. Update work runs in LoginActivity.CheckUpdateTask, which calls back
 * through UpdateListener. The first run only checks. After the user accepts a newer version, a
 * second run with forceInstall true downloads and installs. onInstall then closes the screen.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.widget.KioskDialog;

public class UpdateActivity extends Activity implements LoginActivity.CheckUpdateTask.UpdateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        if (!hasInstallPermission()) {
            showInstallPermissionDialog();
        } else {
            startUpdateCheck(false);
        }
    }

    private void showInstallPermissionDialog() {
        String info;

        // The hint names the settings option to enable, which differs before and after Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            info = "\"Dieser Quelle vertrauen\" aktivieren und Zurück-Taste drücken.";
        } else {
            info = "\"Unbekannte Quellen\" aktivieren und Zurück-Taste drücken.";
        }

        KioskDialog dialog = new KioskDialog(this);
        dialog.setTitle("Fehler");
        dialog.setMessage("Installation muss erlaubt werden!\n\n" + info);
        // OK opens the settings page; Abbrechen closes the screen without checking.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startInstallPermissionActivity();
            }

        });
        dialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        dialog.show();
    }

    private void startInstallPermissionActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package URI opens this app's own install-source setting. The request code is the
            // one matched in onActivityResult.
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse(String.format("package:%s", getPackageName()))),
                    1234
            );
        } else {
            // Before Android O only the general security settings page exists for this.
            startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 1234);
        }
    }

    private boolean hasInstallPermission() {
        // From Android O the permission is per app. Earlier, the global INSTALL_NON_MARKET_APPS
        // setting must equal 1, and a missing setting counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        } else {
            try {
                return Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
        }
    }

    private void startUpdateCheck(boolean forceInstall) {
        Logger.d("Update-Check", "start with download = " + forceInstall);
        // The found views are handed to the task so it can show progress, and this activity
        // receives its callbacks.
        new LoginActivity.CheckUpdateTask(
                forceInstall,
                -1,
                ((ProgressBar)findViewById(R.id.progressUpdate)),
                ((TextView)findViewById(R.id.textUpdate)),
                findViewById(R.id.layoutUpdate),
                ((ImageView)findViewById(R.id.imageUpdate)),
                this
        ).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored and permission is queried again, so the dialog keeps
        // returning until it is granted or the user cancels.
        if (requestCode == 1234) {
            if (!hasInstallPermission()) {
                showInstallPermissionDialog();
            } else {
                startUpdateCheck(false);
            }
        }
    }

    @Override
    public void onInstall() {
        Logger.d("Update-Check", "Install started. Closing...");
        // The screen closes once installation has been handed off.
        finish();
    }

    @Override
    public void onError(Exception e) {
        Logger.e("Update-Check", "Error starting install", e);
        // Non-cancelable error dialog. Its only button closes the screen.
        KioskDialog dialog = new KioskDialog(this);
        dialog.setTitle("Fehler");
        dialog.setMessage(e.getMessage());
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }

        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onUpdateAvailable(String newVersion) {
        Logger.d("Update-Check", "Asking user to install " + newVersion);
        KioskDialog dialog = new KioskDialog(this);
        dialog.setTitle("Neue Version");
        // Shows the current version string embedded here next to the offered one.
        dialog.setMessage(String.format("Aktuelle Version:\n%s\n\nNeue Version:\n%s\n\nUpdate jetzt herunterladen und installieren?", "1.17.8.a2dfcc23", newVersion));
        dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs the task again with forceInstall true so it downloads and installs.
                startUpdateCheck(true);
            }

        });
        dialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onCheckFinished(String newVersion, String vendor, String url) {
        Logger.d("Update-Check", "CheckFinished - newVersion=" + newVersion + ", vendor=" + vendor + ", url=" + url);
        // "-offline-" marks a failed connection to the update server. The URL is shown, and
        // Wiederholen reruns a plain check.
        if ("-offline-".equals(newVersion)) {

            KioskDialog dialog = new KioskDialog(this);
            dialog.setTitle("Fehler");
            dialog.setMessage("Fehler bei der Verbindung zum Update-Server!\n\n" + url);
            dialog.setPositiveButton("Wiederholen", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startUpdateCheck(false);
                }

            });
            dialog.setNegativeButton("Schließen", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }

            });
            dialog.show();
        } else if (newVersion == null) {
            TextView textView = findViewById(R.id.textUpdate);
            textView.append(". Aktuelle Version: 1.17.8.a2dfcc23\nVendor: " + vendor);
        }
    }
}
