/*
 * Runs one synchronisation pass as soon as the screen opens, moving records, photos and settings
 * between the device and a server. The transport comes from the "sync_method" setting: an SMB
 * share reached over WiFi, a USB exchange through the app's external files folder, or HTTP calls
 * to a web service. For WiFi, onStartClick first makes sure the configured network is connected,
 * waiting through WiFiStateReceiver and two timeout runnables before it starts SyncTask. SyncTask
 * does the work off the UI thread in this order: checks, connection, export of records and photos,
 * update download, then base data download and table import. It reports progress through
 * onProgressUpdate. On success or failure it ends in doActionAfter, which reads the shared
 * actionAfter field to choose the next screen.
 */
package de.dallatix.gps.mde.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.AdminSettingsActivity;
import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.db.BaseDataImporter;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.CheckpointDataSource;
import de.dallatix.gps.mde.db.ErfassungSyncJobService;
import de.dallatix.gps.mde.db.InventurDataSource;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskDialog;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbFilenameFilter;
import jcifs.smb1.smb1.SmbTransport;
import jcifs.util.transport.TransportException;

import okhttp3.HttpUrl;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity to sync and export all data depending on the selected variables.
 */
public class SyncActivity extends KioskActivity {

    /**
     * Transport codes, chosen from the "sync_method" setting in onStartClick. syncMethod starts at
     * 0, so a setting that matches none of the three strings leaves it at 0 (or at the value from
     * an earlier call), and SyncTask then runs with none of the method-specific branches.
     */
    private static final int METHOD_WIFI = 1;
    private static final int METHOD_USB = 2;
    private static final int METHOD_WEB = 3;
    /**
     * Milliseconds to wait for the configured network on the first try (30 s); the second try
     * waits 1000 * 60 = 60000 ms instead.
     */
    private static final int WIFI_TIMEOUT = 30000;
    /**
     * Follow-up codes read by doActionAfter. Callers pass one in the "actionAfter" intent extra.
     * ACTION_EXIT has no branch of its own and ends up in the final else, which restarts the app.
     */
    public static final int ACTION_NOTHING = 0;
    public static final int ACTION_EXIT = 1;
    public static final int ACTION_LOGIN = 2;
    public static final int ACTION_DIALOG = 3;
    public static final int ACTION_ADMIN = 4;
    public static final int ACTION_DIALOG_LOGIN = 5;
    public static final int ACTION_NOTES = 6;
    /**
     * Copy buffer of 16 * 1024 * 1024 = 16,777,216 bytes, allocated anew by each copy helper on
     * every call, so one read/write pair moves a whole file of up to 16 MiB.
     */
    private static final int BLOCK_SIZE = 1024 * 1024 * 16;
    /**
     * Created only in the WiFi "not connected" branch of onStartClick. The timeout runnables and
     * WiFiStateReceiver use it and are only posted or registered after it exists.
     */
    KioskProgressDialog dialog;
    boolean turnOffWifi = false;
    boolean syncBasedata = false;
    boolean syncMandate = false;
    boolean syncUpdate = false;
    /**
     * Default for a start without extras. A start with extras replaces it with the "actionAfter"
     * extra, or ACTION_NOTHING when that key is missing.
     */
    int actionAfter = ACTION_DIALOG;
    int syncMethod = 0;
    /**
     * Charset used to write the base data text files and passed to the CSV import. It switches to
     * UTF-8 once stammdaten.json can't be encoded in ISO-8859-1, and it stays UTF-8 for later
     * passes of this activity instance.
     */
    String fileCharset = "ISO-8859-1";
    /**
     * Summary line with the number of transferred records. It is appended to the success dialog
     * and embedded in the web upload error message.
     */
    String dialogMessage = "";
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on for the whole life of
     * this screen.
     */
    private PowerManager.WakeLock wl;
    /*
    Settings which are reset before the server settings are imported.
 */
    String[] RESET_SETTING_KEYS = new String[]{
            "mode_privatparkplatz"
    };
    /**
     * One receiver instance is reused for both tries. Its firstTry flag only changes the wording
     * of the waiting message.
     */
    private WiFiStateReceiver wiFiStateReceiver = new WiFiStateReceiver();
    // Timeout runnable
    private Handler handler = new Handler();
    /**
     * Fires WIFI_TIMEOUT after the first attempt to bring up WiFi. It closes the wait dialog,
     * detaches the receiver so no late broadcast restarts the sync, and starts the second attempt.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            try {
                // Any exception from the dialog is swallowed so that the receiver cleanup and the
                // retry below still run.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
            }

            try {
                unregisterReceiver(wiFiStateReceiver);
            } catch (IllegalArgumentException e) {
                // receiver is already unregistered or not registered
            }

            // The second attempt checks the SSID again. If the device connected in the meantime,
            // SyncTask starts at once. Otherwise a 60 s wait begins, guarded by
            // timeoutRunnableLast.
            onStartClick(false);
        }
    };
    // Timeout runnable
    private Runnable timeoutRunnableLast = new Runnable() {
        // Final failure after the second wait: it closes the dialog, detaches the receiver,
        // switches WiFi off and shows an error whose OK button continues through doActionAfter.
        public void run() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            try {
                unregisterReceiver(wiFiStateReceiver);
            } catch (IllegalArgumentException e) {
                // receiver is already unregistered or not registered
            }
            // On Android 10 and later the platform ignores setWifiEnabled for ordinary apps, so
            // there WiFi may stay on after this call.
            wifiManager.setWifiEnabled(false);

            KioskDialog builder = new KioskDialog(SyncActivity.this);
            builder.setTitle("Fehler beim Synchronisieren");
            builder.setMessage("Keine Verbindung zu Netzwerk möglich");
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // The two dialog actions are mapped to their non-dialog forms so that
                    // doActionAfter doesn't show the "successful" dialog after a failure.
                    // ACTION_DIALOG becomes ACTION_EXIT (app restart) and ACTION_DIALOG_LOGIN
                    // becomes ACTION_LOGIN (start screen with no_sync). Every other value is kept.
                    if (actionAfter == ACTION_DIALOG) {
                        actionAfter = ACTION_EXIT;
                    }
                    if (actionAfter == ACTION_DIALOG_LOGIN) {
                        actionAfter = ACTION_LOGIN;
                    }
                    doActionAfter();
                }
            });
            builder.show();
        }
    };
    /**
     * Cleared by onCancelClick while the USB transfer waits; SyncTask reads it after the marker
     * file is gone. Nothing in this class sets it back to true.
     */
    private boolean usbSuccess = true;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        // Without extras everything is synced and actionAfter stays ACTION_DIALOG. With extras,
        // any missing key defaults to false or ACTION_NOTHING.
        if (getIntent().getExtras() != null) {
            syncBasedata = getIntent().getExtras().getBoolean("syncBasedata", false);
            syncMandate = getIntent().getExtras().getBoolean("syncMandate", false);
            actionAfter = getIntent().getExtras().getInt("actionAfter", ACTION_NOTHING);
        } else {
            syncBasedata = true;
            syncMandate = true;
            syncUpdate = true;
        }

        // The update check is enabled whenever records are synced or when neither flag is set.
        // Example: syncBasedata=true and syncMandate=false from the extras leaves syncUpdate
        // false, so the update step is skipped.
        if (!syncBasedata && !syncMandate) {
            syncUpdate = true;
        }
        if (syncMandate) {
            syncUpdate = true;
        }

        // A dim screen wake lock with ON_AFTER_RELEASE. It is acquired without a timeout and held
        // until onDestroy releases it.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "mobilepark:GPS_SYNC");
        wl.acquire();

        // The sync starts right away, without a button press; true marks the first WiFi attempt.
        onStartClick(true);
    }

    @Override
    protected void onDestroy() {
        wl.release();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        super.onDestroy();
    }

    /**
     * On click event for the exit button.
     *
     * @param v the view that was clicked
     */
    public void onExitClick(View v) {
        finish();
    }

    /**
     * Entry point of every sync attempt, called from onCreate, the retry dialog, the timeout
     * runnable and the receiver. It re-reads the method on each call. For WiFi it either starts
     * SyncTask (the network is already right) or enables WiFi and waits; the other methods start
     * SyncTask directly.
     */
    public void onStartClick(boolean firstTry) {
        Tools.scheduleMetricJob(this);
        SharedPreferences preferences = getSharedPreferences("gps", Context.MODE_PRIVATE);

        // The default comes from a string resource. A value other than "wifi", "usb" or "web"
        // leaves syncMethod unchanged.
        String method = preferences.getString("sync_method", getString(R.string.sync_method));
        if (TextUtils.equals("wifi", method)) {
            syncMethod = METHOD_WIFI;
        } else if (TextUtils.equals("usb", method)) {
            syncMethod = METHOD_USB;
        } else if (TextUtils.equals("web", method)) {
            syncMethod = METHOD_WEB;
        }

        if (syncMethod == METHOD_WIFI) {
            // Connect to WiFi if not already connected
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // From Android 10 on, an app can't switch WiFi on itself, so the user is asked to do
            // it. "Weiter" reruns this method as a first try; "Abbrechen" closes the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !wifiManager.isWifiEnabled()) {
                KioskDialog builder = new KioskDialog(this);
                builder.setCancelable(false);
                builder.setTitle("Fehler");
                builder.setMessage("WLAN nicht eingeschaltet!\nWLAN einschalten und auf \"Weiter\" tippen.");
                builder.setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        onStartClick(true);
                    }
                });
                builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
                builder.show();

                return;
            }

            // Without a configured SSID there is nothing to compare the current network to, so the
            // screen closes after OK.
            if(TextUtils.isEmpty(preferences.getString("wifi_ssid", null))){
                KioskDialog builder = new KioskDialog(this);
                builder.setCancelable(false);
                builder.setMessage("Einstellungen prüfen! Keine SSID.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
                builder.show();

                return;
            }

            // When "enable_reboot_logout" is on, open records are handled through
            // cancelAllOpen(false) before any connection is made.
            if(Tools.getBooleanSetting(preferences, "enable_reboot_logout", R.bool.enable_reboot_logout)){
                MandatDataSource.getInstance().cancelAllOpen(false);
            }

            // getSSID wraps a readable SSID in double quotes. Stripping them lets the value be
            // compared with the plain "wifi_ssid" setting, e.g. "\"Office\"" becomes "Office".
            WifiInfo winfo = wifiManager.getConnectionInfo();
            String curr_ssid = winfo.getSSID();
            if (curr_ssid != null) {
                curr_ssid = curr_ssid.replace("\"", "");
            }
            boolean connected = false;
            if (wifiManager.isWifiEnabled()) {
                // "<unknown ssid>" is the platform's placeholder when the SSID can't be reported
                // to the app. A COMPLETED supplicant state means some network is associated, which
                // is accepted as the right one.
                if ("<unknown ssid>".equals(curr_ssid) && winfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    connected = true;
                    // Always assume to be connected
                    Logger.i("Sync", "SSID is " + curr_ssid + " - assume correct network is connected");
                }

                if (preferences.getString("wifi_ssid", "").equals(curr_ssid)) {
                    connected = true;
                }
            }
            // Pending timeouts are dropped before the task starts, so neither can fire later and
            // restart or abort a sync that is already running.
            if (connected) {
                handler.removeCallbacks(timeoutRunnable);
                handler.removeCallbacks(timeoutRunnableLast);

                new SyncTask(this).execute((Void) null);
            } else {
                // The receiver is registered before WiFi is switched on, so the connection
                // broadcast that follows can't be missed. The timeout runnable takes over if no
                // matching connection arrives in time.
                turnOffWifi = true;

                dialog = new KioskProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                if (firstTry) {
                    dialog.setMessage("Starte WiFi");
                } else {
                    dialog.setMessage("Starte WiFi\n(Zweiter Versuch)");
                }
                dialog.show();

                // First try: 30 s until timeoutRunnable. Second try: 60 s until
                // timeoutRunnableLast, and the receiver switches its messages to the "second try"
                // wording.
                if (firstTry) {
                    handler.postDelayed(timeoutRunnable, WIFI_TIMEOUT);
                } else {
                    handler.postDelayed(timeoutRunnableLast, 1000 * 60);
                    wiFiStateReceiver.setFirstTry(false);
                }
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(wiFiStateReceiver, intentFilter);
                // On Android 10 and later this point is only reached with WiFi already on (checked
                // above), so the wait depends on the device joining the configured network itself.
                wifiManager.setWifiEnabled(true);
            }
        } else {
            // USB, web and unmatched methods need no network preparation.
            new SyncTask(this).execute((Void) null);
        }
    }

    /**
     * Handler of the cancel button that is shown only during the USB wait. The flag is cleared
     * before transfer.dat is deleted, so the polling loop in SyncTask, which ends when that file
     * disappears, already sees the cancel.
     */
    public void onCancelClick(View v) {
        usbSuccess = false;
        File marker = new File(getExternalFilesDir(null), "export/transfer.dat");
        marker.delete();
    }

    /**
     * Builds the path list for the media scanner: the parent first, then every entry below it. A
     * subdirectory containing ".nomedia" is added as one entry and not descended. If the parent
     * can't be listed (listFiles returns null), the list holds only the parent.
     */
    private ArrayList<String> recursiveAddFiles(File parent) throws IOException {
        ArrayList<String> paths = new ArrayList<>();

        paths.add(parent.toString());

        File[] items = parent.listFiles();

        if (items == null) {
            return paths;
        }

        for (File item : items) {
            // Recursion uses the canonical file; getCanonicalFile can throw IOException, which
            // ends the whole scan in scanFiles.
            if (item.isDirectory() && !new File(item, ".nomedia").exists()) {
                paths.addAll(recursiveAddFiles(item.getCanonicalFile()));
            } else {
                paths.add(item.toString());
            }
        }

        return paths;
    }

    /**
     * Submits every path at once to the media scanner so that files written under the app's
     * external folder become visible to a PC reading the device over USB. The USB method depends
     * on that.
     */
    private void scanFiles(File parent) {
        try {
            ArrayList<String> paths = recursiveAddFiles(parent);

            // scan all files at once
            MediaScannerConnection.scanFile(
                    getApplicationContext(),
                    paths.toArray(new String[paths.size()]),
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("MTP", "onScanCompleted: " + path);
                        }
                    }
            );
        } catch (IOException e) {
            Log.e("MTP", "scanFiles failed", e);
        }
    }

    /**
     * Final step of every path, whether success, failure or timeout. It asks the media scanner to
     * index the app's external files folder, then acts on actionAfter.
     */
    private void doActionAfter() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + getExternalFilesDir(null).getPath()));
        sendBroadcast(scanIntent);

        Log.i("doActionAfter", "DO " + actionAfter);
        if (actionAfter == ACTION_LOGIN) {
            Intent intent = new Intent(this, StartupActivity.class);
            intent.putExtra("no_sync", true);

            startActivity(intent);
            finish();
        } else if (actionAfter == ACTION_NOTHING) {
            findViewById(R.id.buttonExit).setVisibility(View.VISIBLE);
        } else if (actionAfter == ACTION_DIALOG || actionAfter == ACTION_DIALOG_LOGIN) {
            KioskDialog builder = new KioskDialog(this);
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
            builder.setTitle("Synchronisation");
            builder.setMessage("Synchronisation wurde erfolgreich abgeschlossen\n" + dialogMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if (actionAfter == ACTION_DIALOG) {
                        finishAndKill();
                    }
                    if (actionAfter == ACTION_DIALOG_LOGIN) {
                        Intent intent = new Intent(SyncActivity.this, StartupActivity.class);
                        startActivity(intent);

                        finish();
                    }
                }
            });
            builder.show();

        } else if (actionAfter == ACTION_ADMIN) {
            Intent intent = new Intent(this, AdminSettingsActivity.class);
            startActivity(intent);
            finish();
        } else if (actionAfter == ACTION_NOTES) {
            Intent intent = new Intent(this, StartupActivity.class);
            intent.putExtra("no_sync", true);
            intent.putExtra("show_notes", true);

            startActivity(intent);
            finish();
        } else {
            finishAndKill();
        }
    }

    // Finish and start the app again via its launch intent
    private void finishAndKill() {
        // Closes this screen and then starts the launch activity of the package named here.
        finish();

        Intent intent = getPackageManager().getLaunchIntentForPackage("de.dallatix.mobilepark.mde");
        startActivity(intent);
    }

    /**
     * Uploads one local file to an SMB target, overwriting it. The stream is copied in BLOCK_SIZE
     * chunks through a buffered SMB stream, and success is then judged by comparing sizes.
     * Example: a 2,000,000-byte photo needs one read and one write, and it counts as sent only if
     * the share reports 2,000,000 bytes afterwards. Any exception is logged and returns false;
     * callers delete the source only on true.
     */
    public static boolean copyToServer(File source, SmbFile target) {
        try {
            final long startTime = System.currentTimeMillis();

            FileInputStream in = new FileInputStream(source);
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new SmbFileOutputStream(target));

                byte[] data = new byte[BLOCK_SIZE];

                int count = -1;
                // read returns -1 at the end of the file; the "> 0" test also ends the loop on a
                // zero-length read.
                while ((count = in.read(data)) > 0) {
                    out.write(data, 0, count);
                }
            } finally {
                // The nested finally closes the SMB stream even if closing the input throws. Only
                // the close of the output flushes the buffered bytes to the share.
                try {
                    in.close();
                } finally {
                    if (out != null) out.close();
                }
            }

            // Compared only after both streams are closed, so the remote size includes the flushed
            // bytes.
            boolean success = (source.length() == target.length());

            long took = System.currentTimeMillis() - startTime;
            Logger.d("copyToServer", source.getPath() + " > " + target.getPath() + " (size: local=" + source.length() + ", remote=" + target.length() + ") took " + took + "ms, result: " + success);

            return success;
        } catch (Exception e) {
            Logger.e("copyToServer", "Error: " + source.getPath() + " > " + target.getPath(), e);
        }

        return false;
    }

    /**
     * Local variant used by the USB branch. It overwrites the target, and it returns true whenever
     * no exception is raised, without comparing sizes.
     */
    public static boolean copyToServer(File source, File target) {
        try {
            FileInputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);

            byte[] data = new byte[BLOCK_SIZE];

            int count = -1;
            while ((count = in.read(data)) > 0) {
                out.write(data, 0, count);
            }

            in.close();
            out.close();

            Logger.d("copyToServer", source.getPath() + " > " + target.getPath());
            return true;
        } catch (Exception e) {
            Logger.e("copyToServer", "Error: " + source.getPath() + " > " + target.getPath(), e);
        }

        return false;
    }

    // Take srcFiles and append to destFile (src > dest)
    public static void mergeFiles(File destFile, boolean delete, File... srcFiles) {
        // The target is opened for appending, so its existing content is kept. Sources are added
        // in argument order, missing ones are skipped, and each is deleted right after it is
        // copied when delete is set.
        // A source that fails part way is cut off the target again, so it is merged whole later.
        FileInputStream in = null;
        FileOutputStream out = null;
        // Size of the target up to the last source that was copied completely. Example: the target
        // holds 100 bytes and A (50 bytes) is merged, giving 150; B then fails after 20 bytes at
        // size 170, and the finally block cuts the file back to 150 while B is left undeleted.
        long mergedLength = 0;
        try {
            // Append mode: a missing target is created, and an existing one keeps its content in
            // front of the merged data.
            out = new FileOutputStream(destFile, true);
            mergedLength = out.getChannel().size();
            for (File srcFile : srcFiles) {
                if (srcFile.exists()) {
                    Logger.d("mergeFiles", srcFile.getPath() + " into " + destFile.getPath());

                    in = new FileInputStream(srcFile);

                    byte[] data = new byte[BLOCK_SIZE];

                    int count = -1;
                    while ((count = in.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                    in.close();
                    in = null;
                    mergedLength = out.getChannel().size();
                    // The source is deleted only after its bytes are counted into mergedLength, so
                    // a deleted source is always fully contained in the target.
                    if (delete) srcFile.delete();
                }
            }
            out.close();
            // Nulling out after a normal close skips the truncate step in finally; truncating is
            // only meant for a stream left open by an exception.
            out = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    // Runs only when the stream is still open, that is after a failure. It drops
                    // the partial bytes of the source that failed.
                    out.getChannel().truncate(mergedLength);
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads an SMB file, overwriting the target. When the remote file is missing, it returns
     * without touching the target, so an existing local copy survives. I/O errors go to the
     * caller.
     */
    public static void copyFromServer(SmbFile source, File target) throws IOException {
        if(!source.exists()){
            return; // File does not exist [remote] so skip
        }

        Logger.d("copyFromServer", source.getPath() + " > " + target.getPath() + " starting...");
        long startTime = System.currentTimeMillis();

        InputStream in = new BufferedInputStream(new SmbFileInputStream(source));
        OutputStream out = new FileOutputStream(target);

        // Transfer bytes from in to out
        byte[] buf = new byte[BLOCK_SIZE];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();

        long took = System.currentTimeMillis() - startTime;
        Logger.d("copyFromServer", source.getPath() + " > " + target.getPath() + " took " + took + "ms");
    }

    /**
     * Local variant used for USB and web. A missing source is skipped in the same way, with a
     * warning.
     */
    public static void copyFromServer(File source, File target) throws IOException {
        Logger.d("copyFromServer", "Try to copy " + source.getPath() + " (exists:" + source.exists() + ") > " + target.getPath() + " (exists:" + target.exists() + ")");
        if(!source.exists()){
            Logger.w("copyFromServer", "source file " + source + " not found!");
            return; // File does not exist [local] so skip
        }

        // Needed for the web method: there both the source folder (path_stammdaten) and the
        // destination folder (basedataTempDir) are the external "import" folder, so both Files
        // name the same path. Opening a FileOutputStream on the source would truncate it to zero
        // bytes before it is read.
        if(source.equals(target)) {
            Logger.d("copyFromServer", "from and to paths are the same. Skipping...");
            return;
        }

        long startTime = System.currentTimeMillis();

        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);

        // Transfer bytes from in to out
        byte[] buf = new byte[BLOCK_SIZE];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();

        long took = System.currentTimeMillis() - startTime;
        Logger.d("copyFromServer", source.getPath() + " > " + target.getPath() + " took " + took + "ms");
    }

    /**
     * Reads a path setting and makes it safe to concatenate. Example: "host/share" becomes
     * "host/share/"; "   " or a missing key becomes "". A non-blank value is returned untrimmed.
     * An empty folder key therefore resolves to the root URL itself.
     */
    public static String tailingSlash(SharedPreferences preferences, String key){
        String str = preferences.getString(key, null);
        if(str == null){
            str = "";
        }

        if(TextUtils.isEmpty(str.trim())){
            // Return empty if string is empty
            return "";
        }

        if(str.endsWith("/")){
            // Return if ends with slash
            return str;
        }

        // Finally add the slash
        return str + "/";
    }

    /**
     * Take all entries of value, split using separator and write to file line by line. Encoding and split parameters can be used to configure
     * these for writing.
     *
     * @param value        String with values to write in lines
     * @param file         File to write to
     * @param separator    String to be replaced with ';' for array items
     * @param splitter     String to be use to split value into lines
     * @param force        forces to create/write an empty file
     * @param inputCharset String with charset to use while writing the file
     * @return true if successfully written
     * @throws IOException if writing the file fails
     * @throws CustomSyncException if a line can't be encoded
     */
    private boolean writeValueToFile(String value, File file, String separator, String splitter, boolean force, String inputCharset) throws IOException, CustomSyncException {
        // The old file is deleted first, so an empty, unforced value leaves no stale file behind,
        // and the import then finds no file for that table.
        if (file.exists()) {
            file.delete();
        }

        // With force set, an empty value still gives a file: "".split(...) yields one empty
        // element, written as a single "\r\n" line.
        if (TextUtils.isEmpty(value) && !force) {
            return true;
        }

        // The splitter is a regular expression (String.split), and trailing empty lines are
        // dropped. The separator below is replaced literally.
        String[] list = value.split(splitter);
        Logger.d("Sync.writeValueToFile", "Write " + list.length + " lines to " + file.getAbsolutePath());

        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), inputCharset);
            int linenr = 1;

            for (String line : list) {
                // Each server field separator becomes ';', the delimiter the later CSV import and
                // the EinsatzOrt parsing split on.
                line = line.replace(separator, ";");

                // EinsatzOrt.txt keeps embedded line breaks as "<br />"; every other file drops
                // them so that each record stays on one line.
                if (file.getName().equals("EinsatzOrt.txt")) {
                    line = line.replace("\n", "<br />");
                } else {
                    line = line.replace("\n", "");
                }

                line += "\r\n";

                // linenr starts at 1 and advances only after a successful write, so the exception
                // names the failing line. Example: a failure on the third line reports "Zeile 3".
                try {
                    writer.write(line);
                    linenr++;
                } catch(CharacterCodingException e) {
                    Logger.e("Sync.writeValueToFile", "For file " + file.getAbsolutePath() + " in line \"" + line + "\"");
                    throw new CustomSyncException("Encoding-Fehler " + file.getName() + " in Zeile " + linenr);
                }
            }
            writer.close();
        } catch(CharacterCodingException e){
            Logger.e("Sync.writeValueToFile", "Failed to write to " + file.getAbsolutePath());
            throw new CustomSyncException("Encoding-Fehler " + file.getName() + " beim öffnen");
        }

        return true;
    }

    // Pings the host once and returns the reported time, or null on failure
    public String ping(String url) {
        // Runs the system ping once against the host and returns the text after "time=" on the
        // second output line. Example: "... ttl=64 time=12.3 ms" returns "12.3 ms". No reply
        // leaves too few lines or parts, which is caught and returns null; the connect loop treats
        // null as "host unreachable".
        StringBuffer echo = new StringBuffer();
        try {
            Process pingProc = Runtime.getRuntime().exec("ping -c 1 " + url);
            BufferedReader in = new BufferedReader(new InputStreamReader(pingProc.getInputStream()));
            char[] buffer = new char[4096];
            int read = 0;

            while ((read = in.read(buffer)) > 0) {
                echo.append(buffer, 0, read);
            }
            in.close();

            String[] lines = echo.toString().split("\n");
            String[] parts = lines[1].split("time=");
            Log.i("Pinger", "Ping: " + parts[1]);
            return parts[1];
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.e("PING", "PING " + url + " failed with: " + echo.toString());
        }

        return null;
    }

    /**
     * Watches connectivity changes while onStartClick waits for WiFi. It updates the wait dialog
     * and hands control back to onStartClick once WiFi reports connected.
     */
    public class WiFiStateReceiver extends BroadcastReceiver {

        private boolean firstTry = true;

        public void onReceive(Context c, Intent i) {
            ConnectivityManager conMan = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            String action = i.getAction();
            boolean connected = ni.isConnected();
            Log.i("WiFiStateReceiver", "onReceive: " + action + ", connected=" + connected);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isFirstTry()) {
                    dialog.setMessage("Warte auf Netzwerk...");
                } else {
                    dialog.setMessage("Warte auf Netzwerk...\n(Zweiter Versuch)");
                }

                // Only the WiFi network's state counts here, regardless of which connection the
                // broadcast was about.
                if (connected) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // The receiver unregisters itself and drops the pending timeouts first, so one
                    // connection event starts only one sync. onStartClick then checks the SSID
                    // again and either starts the SyncTask or waits again.
                    unregisterReceiver(this);
                    handler.removeCallbacks(timeoutRunnable);
                    handler.removeCallbacks(timeoutRunnableLast);
                    // Passes the current try along, so a connection to the wrong SSID during the
                    // second try leads to onStartClick(false) and another 60 s wait with
                    // timeoutRunnableLast.
                    onStartClick(isFirstTry());
                }
            }
        }

        public boolean isFirstTry() {
            return firstTry;
        }

        public void setFirstTry(boolean firstTry) {
            this.firstTry = firstTry;
        }
    }

    /**
     * Carries a message meant for the user and, optionally, the URL of the request that failed.
     * onCancelled and the web error list show the message and the masked URL.
     */
    public static class CustomSyncException extends Exception {

        private String url;

        public CustomSyncException(String s) {
            super(s);
        }

        public CustomSyncException(String s, String url){
            super(s);

            this.url = url;
        }

        /**
         * Returns the URL passed through Tools.getMaskedUrl, the form shown in dialogs; getRealUrl
         * returns it unchanged.
         */
        public String getUrl(){
            return Tools.getMaskedUrl(url);
        }

        public String getRealUrl() {
            return url;
        }
    }

    /**
     * AsyncTask to copy files over network in background without blocking GUI.
     */
    public class SyncTask extends AsyncTask<Void, String, Void> {

        /**
         * Progress counters written on the worker thread and read in onProgressUpdate.
         * totalNow/totalMax count whole steps. currentNow/currentMax count items within a step,
         * and currentMax == -1 switches the bar to indeterminate.
         */
        public int totalNow = 0;
        public int totalMax = 0;
        public int currentNow = 0;
        public int currentMax = 0;
        /**
         * The activity passed in. Inside doInBackground a local CIFSContext named "context" hides
         * this field, so the Android context is reached there as this.context.
         */
        private Context context;
        private SharedPreferences preferences;
        /**
         * Set when a step fails or the USB transfer is cancelled. onCancelled chooses the dialog
         * text from its type; when it stays null, the dialog says "Unbekannter Fehler".
         */
        private Exception exception;

        /**
         * Looked up when the task is constructed, which happens on the UI thread in onStartClick,
         * the dialogs, the receiver and the runnables.
         */
        private TextView textCurrent = SyncActivity.this.findViewById(R.id.textLastRayon);
        private TextView textTotal = SyncActivity.this.findViewById(R.id.textResult);
        private TextView textLog = SyncActivity.this.findViewById(R.id.textLog);

        private ProgressBar pBarCurrent = SyncActivity.this.findViewById(R.id.pBarCurrent);
        private ProgressBar pBarTotal = SyncActivity.this.findViewById(R.id.pBarTotal);

        /**
         * Set in onPreExecute and used for the total-time text at the end.
         */
        long startTime;

        public SyncTask(Context context) {
            this.context = context;
            preferences = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        }

        /**
         * Runs the whole sync on the worker thread: settings checks, path building, SMB connection
         * (WiFi), export of records and photos (syncMandate), update download (syncUpdate with
         * WiFi), base data and settings import (syncBasedata). Any exception stops all later steps
         * and ends in onCancelled; the early returns publish their reason to the log and also end
         * in onCancelled.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try { // Catch all errors
                // The SSID is checked again because the connection can change between onStartClick
                // and this thread. "<unknown ssid>" is accepted as the right network here too.
                if (syncMethod == METHOD_WIFI) {
                    if (preferences.getString("wifi_ssid", null) == null) {
                        publishProgress("Kein Netzwerk definiert. Einstellungen prüfen!");
                        cancel(true);
                        return null;
                    }

                    WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo winfo = wifiManager.getConnectionInfo();
                    String curr_ssid = winfo.getSSID();
                    if (curr_ssid != null) {
                        curr_ssid = curr_ssid.replace("\"", "");
                    }
                    // There can be a case where SSID is unknown. In this case we assume to be connected!
                    if (!preferences.getString("wifi_ssid", "").equals(curr_ssid) && !"<unknown ssid>".equals(curr_ssid)) {
                        publishProgress("Nicht mit Netzwerk '" + preferences.getString("wifi_ssid", "") + "' verbunden");
                        cancel(true);
                        return null;
                    }

                    // These checks only test for a missing key; an empty string passes and fails
                    // later at connect time.
                    if (preferences.getString("sync_server", null) == null) {
                        publishProgress("Keine Server Addresse");
                        cancel(true);
                        return null;
                    }

                    if (preferences.getString("sync_domain", null) == null) {
                        publishProgress("Keine Server Domain");
                        cancel(true);
                        return null;
                    }

                    if (preferences.getString("sync_username", null) == null) {
                        publishProgress("Kein Server Username");
                        cancel(true);
                        return null;
                    }

                    if (preferences.getString("sync_password", null) == null) {
                        publishProgress("Kein Server Passwort");
                        cancel(true);
                        return null;
                    }
                } else if (syncMethod == METHOD_WEB) {
                    if (preferences.getString("sync_server", null) == null) {
                        publishProgress("Keine Server Addresse");
                        cancel(true);
                        return null;
                    }
                }

                // A device still flagged "im_dienst" doesn't sync, except when the caller asked
                // for ACTION_NOTES.
                if (preferences.getBoolean("im_dienst", false) && actionAfter != ACTION_NOTES) {
                    this.publishProgress("Noch im Dienst");
                    this.cancel(true);
                    return null;
                }

                String rootURL = "smb://" + tailingSlash(preferences, "sync_server");
                if (preferences.getBoolean("test_mode", false)) {
                    // We are in test-mode. So use the server_test instead
                    rootURL = "smb://" + tailingSlash(preferences, "sync_server_test");
                }

                // Prepare paths
                String fo_export_stvo = rootURL + tailingSlash(preferences, "sync_folder_export_foto_stvo");
                String fo_export_kurzpark = rootURL + tailingSlash(preferences, "sync_folder_export_foto_kurzpark");
                String fo_export_checkpoint = rootURL + tailingSlash(preferences, "sync_folder_export_foto_checkpoint");
                String fo_export_ordnungswache = rootURL + tailingSlash(preferences, "sync_folder_export_foto_ordnungswache");
                String fo_export_unassigned = rootURL + tailingSlash(preferences, "sync_folder_export_foto_unassigned");
                String ex_export_stvo = rootURL + tailingSlash(preferences, "sync_folder_export_stvo");
                String ex_export_kurzpark = rootURL + tailingSlash(preferences, "sync_folder_export_kurzpark");
                String ex_export_inventur_lager = rootURL + tailingSlash(preferences, "sync_folder_export_inventur_lager");
                String ex_export_inventur_ausgabe = rootURL + tailingSlash(preferences, "sync_folder_export_inventur_ausgabe");
                String ex_export_checkpoint = rootURL + tailingSlash(preferences, "sync_folder_export_checkpoint");
                String ex_export_ordnungswache = rootURL + tailingSlash(preferences, "sync_folder_export_ordnungswache");
                String ex_export_pause = rootURL + tailingSlash(preferences, "sync_folder_export_pausenzeit");
                String ex_export_pause_backup = rootURL + tailingSlash(preferences, "sync_folder_export_pausenzeit_backup");
                // "mode_login" 0 selects the regular base data folder and 1 the "_ow" folder. Any
                // other value leaves path_stammdaten null unless the USB/web override applies.
                int login_mode = Integer.parseInt(preferences.getString("mode_login", String.valueOf(0)));
                String path_stammdaten = null;
                if (login_mode == 0) {
                    path_stammdaten = rootURL + tailingSlash(preferences, "sync_folder_stammdaten");
                } else if (login_mode == 1) {
                    path_stammdaten = rootURL + tailingSlash(preferences, "sync_folder_stammdaten_ow");
                }
                // USB and web read base data from the external "import" folder, which the PC (USB)
                // or the web download below (web) fills.
                if (syncMethod == METHOD_USB || syncMethod == METHOD_WEB) {
                    // Override path when using USB or web
                    File fileDir = new File(context.getExternalFilesDir(null), "import/");
                    fileDir.mkdirs();
                    path_stammdaten = fileDir.getAbsolutePath() + "/";
                }
                String path_installer = rootURL + tailingSlash(preferences, "sync_folder_software");

                // Step budget: 3 base steps plus 1 for the WiFi update check; the record export
                // adds 3 more. Example: a full WiFi sync runs to totalMax 7.
                totalNow = 1;
                totalMax = 3;
                if (syncUpdate && syncMethod == METHOD_WIFI) totalMax += 1;

                currentMax = -1;
                if (syncMethod == METHOD_USB && syncBasedata && !syncMandate) {
                    publishProgress("MobilePark wird gestartet...");
                } else {
                    publishProgress("Bereite Synchronisation vor...");
                }
                // A fixed 1.5 s pause before any work starts.
                SystemClock.sleep(1500); // Just wait for a moment
                totalNow++;

                // Stays null unless the method is WiFi; syncBasedataFile takes null as "copy from
                // a local path".
                CIFSContext context = null;
                SmbFile root = null;
                if (syncMethod == METHOD_WIFI) {
                    currentMax = -1; // switch progress bar to "don't know mode"
                    publishProgress("Prüfe Verbindung zum Server...");
                    publishProgress("Prüfe Verbindung zum Server...", "Verbinde...");
                    String domain = preferences.getString("sync_domain", "").trim();
                    if (domain.equals("")) domain = null;
                    NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(domain, preferences.getString("sync_username", null), preferences.getString("sync_password", null));

                    Logger.d("Sync", "SMB connect to " + rootURL + " with timeouts: resp=" + SmbTransport.RESPONSE_TIMEOUT + ", so=" + SmbTransport.SO_TIMEOUT + ", conn=" + SmbTransport.CONN_TIMEOUT);

                    Uri uri = Uri.parse(rootURL);
                    // Each round pings the server host and waits 1 s after a failure. attempts is
                    // checked after incrementing, so the exception comes after the eleventh failed
                    // ping.
                    int attempts = 0;
                    while(true) {
                        WifiManager wifiManager = (WifiManager) SyncActivity.this.getSystemService(Context.WIFI_SERVICE);
                        String ip = "unknown", network = "unknown", net_type = "unknown";
                        // Network details are gathered only for the log line; failures are
                        // reported silently to the error reporter and don't stop the loop.
                        if (wifiManager.getConnectionInfo() != null) {
                            try {
                                ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                                network = wifiManager.getConnectionInfo().getSSID() + " (" + wifiManager.getConnectionInfo().getBSSID() + ")";
                                ConnectivityManager connManager = (ConnectivityManager) SyncActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                                net_type = connManager.getActiveNetworkInfo().getTypeName();
                            } catch (Exception e) {
                                ACRA.getErrorReporter().handleSilentException(e);
                            }
                        }
                        String pingedTime = ping(uri.getAuthority());

                        Logger.d("Sync", "ping " + uri.getAuthority() + " from " + ip + " on " + network + " via " + net_type + ": " + pingedTime);
                        if (pingedTime != null) {
                            // Every jcifs timeout is set to 60000 ms, name lookup is limited to
                            // DNS, DFS referrals are off and a fixed WINS server is configured.
                            Properties p = new Properties();
                            p.setProperty("jcifs.smb.client.responseTimeout", "60000");
                            p.setProperty("jcifs.smb.client.soTimeout", "60000");
                            p.setProperty("jcifs.netbios.soTimeout", "60000");
                            p.setProperty("jcifs.smb.client.connTimeout", "60000");
                            p.setProperty("resolveOrder", "DNS"); // don't try to resolve via lmhosts
                            p.setProperty("jcifs.resolveOrder", "DNS"); // don't try to resolve via lmhosts
                            p.setProperty("jcifs.smb.client.dfs.disabled","true");
                            p.setProperty("jcifs.netbios.wins","192.168.199.10");

                            PropertyConfiguration pc = new PropertyConfiguration(p);
                            // The credentials come from the settings; an empty domain was turned
                            // into null above.
                            context = new BaseContext(pc).withCredentials(auth);

                            root = new SmbFile(rootURL, context);
                            // An unreadable root is only reported; the sync continues, and each
                            // later transfer fails on its own.
                            if(!root.exists() || !root.canRead()){
                                publishProgress(null, "Kann keine Daten vom Server lesen!");
                            }
                            totalNow++;

                            // Blocks this thread, polling every 200 ms, until the static isSyncing
                            // flag drops. This way the pause data is exported and cleared below
                            // only after that sync has finished.
                            PausenDataSource.getInstance().performSync();
                            while (PausenDataSource.isSyncing) SystemClock.sleep(200);
                            break;
                        }

                        attempts++;
                        if(attempts > 10)
                            throw new CustomSyncException("Verbindung zum Server (PING " + uri.getAuthority() + ") innerhalb von 10 Versuchen nicht möglich");

                        SystemClock.sleep(1000);
                    }
                }

                // Send mandate data files to server
                if (syncMandate) {
                    // Runs for every method, including web, before anything is exported.
                    MandatDataSource.getInstance().cancelAllOpen(false);
                    if (syncMethod == METHOD_WIFI || syncMethod == METHOD_USB) {
                        // Reserve extra progress steps
                        totalMax += 3;

                        // amount adds up exportToCsv results for modes 0, 1 and 2 only; inventory,
                        // checkpoint and pause exports aren't counted.
                        int amount = 0;
                        publishProgress("Erstelle csv Dateien...");
                        Logger.i("Sync", "Erstelle csv Dateien...");

                        File mandate = new File(this.context.getExternalFilesDir(null), "export/ruhend/");
                        mandate.mkdirs();
                        amount += MandatDataSource.getInstance().exportToCsv(0, mandate, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/kurzpark/");
                        mandate.mkdirs();
                        amount += MandatDataSource.getInstance().exportToCsv(1, mandate, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/ordnungswache/");
                        mandate.mkdirs();
                        amount += MandatDataSource.getInstance().exportToCsv(2, mandate, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/inventur/lager/");
                        mandate.mkdirs();
                        InventurDataSource.getInstance().exportToCsv(mandate, 1, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/inventur/ausgabe/");
                        mandate.mkdirs();
                        InventurDataSource.getInstance().exportToCsv(mandate, 0, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/checkpoint/");
                        mandate.mkdirs();
                        CheckpointDataSource.getInstance().exportToCsv(mandate, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/pausenzeit/");
                        mandate.mkdirs();
                        PausenDataSource.getInstance().exportUnsyncedToCsv(mandate, this, BaseDataResolver.getInstance());
                        mandate = new File(this.context.getExternalFilesDir(null), "export/pausenzeit-backup/");
                        mandate.mkdirs();
                        PausenDataSource.getInstance().exportAllToCsv(mandate, this, BaseDataResolver.getInstance());
                        // Both pause exports run before the table is cleared. Clearing first would
                        // export nothing.
                        PausenDataSource.getInstance().clearTable();
                        totalNow++;

                        // The CSV path only knows how many records it wrote, so the count appears
                        // on both sides, e.g. "5 von 5".
                        if (amount == 0) {
                            dialogMessage = "0 Mandate wurden bei Dienstende übertragen!";
                        } else {
                            dialogMessage = amount + " von " + amount + " Mandate wurden bei Dienstende übertragen!";
                        }
                    }
                    if (syncMethod == METHOD_WIFI) {
                        publishProgress("Sende csv Dateien an Server...");
                        Logger.i("Sync", "Sende csv Dateien an Server...");
                        // Each folder is uploaded with a ".dat" marker per file, and the local
                        // CSVs are deleted once copied. Files that fail stay for the next sync.
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/ruhend/"), ex_export_stvo, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/kurzpark/"), ex_export_kurzpark, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/inventur/lager/"), ex_export_inventur_lager, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/inventur/ausgabe/"), ex_export_inventur_ausgabe, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/checkpoint/"), ex_export_checkpoint, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/ordnungswache/"), ex_export_ordnungswache, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/pausenzeit/"), ex_export_pause, context);
                        copyAllFiles(new File(this.context.getExternalFilesDir(null), "export/pausenzeit-backup/"), ex_export_pause_backup, context);
                        totalNow++;
                    } else if (syncMethod == METHOD_USB) {
                        // With "sync_fixed_name", the two ExampleMandate.txt exports (modes 0 and
                        // 1) are appended into one file in the export root, and the sources are
                        // deleted after being merged.
                        if (Tools.getSetting("sync_fixed_name", true)) {
                            File stvo = new File(this.context.getExternalFilesDir(null), "export/ruhend/ExampleMandate.txt");
                            File kpz = new File(this.context.getExternalFilesDir(null), "export/kurzpark/ExampleMandate.txt");

                            mergeFiles(new File(this.context.getExternalFilesDir(null), "export/ExampleMandate.txt"), true, stvo, kpz);
                        } else {
                            // Only ".txt" files of the mode 0 and mode 1 export folders are
                            // collected, mode 0 first, and joined into one array for the merge or
                            // copy below.
                            File[] stvo_files = new File(this.context.getExternalFilesDir(null), "export/ruhend/").listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".txt");
                                }
                            });
                            File[] kpz_files = new File(this.context.getExternalFilesDir(null), "export/kurzpark/").listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".txt");
                                }
                            });

                            int stvo_len = stvo_files.length;
                            int kpz_len = kpz_files.length;
                            File[] _exports = new File[stvo_len + kpz_len];

                            System.arraycopy(stvo_files, 0, _exports, 0, stvo_len);
                            System.arraycopy(kpz_files, 0, _exports, stvo_len, kpz_len);

                            // "sync_merge_usb" merges everything into one file named
                            // serial_ddMMyy_kkmmss_alle_model_Mandate.txt. The model is
                            // lower-cased with spaces and underscores turned into dashes, e.g.
                            // "Foo Bar_X" becomes "foo-bar-x".
                            if (Tools.getSetting("sync_merge_usb", false)) {
                                Date now = Calendar.getInstance().getTime();
                                String device = Build.MODEL.toLowerCase().replaceAll(" ", "-").replace("_", "-");
                                String filename = String.format("%s_%s_%s_%s_%s_Mandate.txt", Consts.getSerial(this.context), DateFormat.format("ddMMyy", now), DateFormat.format("kkmmss", now), "alle", device);

                                mergeFiles(new File(this.context.getExternalFilesDir(null), "export/" + filename), true, _exports);
                            } else {
                                // Without merging, each file is copied into the export root under
                                // its own name and removed from its subfolder only if the copy
                                // succeeded.
                                File export = new File(this.context.getExternalFilesDir(null), "export/");
                                for (int i = 0; i < _exports.length; i++) {
                                    File src = _exports[i];
                                    File dst = new File(export, src.getName());
                                    boolean success = copyToServer(src, dst);
                                    if (success) {
                                        src.delete();
                                    }
                                }
                            }
                        }
                        // The USB method relies on a PC seeing these files, so they are indexed
                        // right away.
                        scanFiles(new File(this.context.getExternalFilesDir(null), "export/"));
                    }

                    if (syncMethod == METHOD_WIFI || syncMethod == METHOD_USB) {
                        publishProgress("Sende Fotos an Server...");
                        File base = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                        // The count of files in the pictures folder sets the per-step progress
                        // range; currentNow advances once per file.
                        File[] images = base.listFiles();
                        currentMax = images.length;
                        currentNow = 0;
                        long photoTransferStart = System.currentTimeMillis();
                        int count = 0;
                        for (File img : images) {
                            String name = img.getName();
                            // The EXIF model tag is read as "<mode>:...": the integer before the
                            // first colon chooses the destination. Example: "1:..." sends the
                            // photo to the kurzpark folder. A missing tag, no colon or a
                            // non-number leaves mode at -1, and the name prefix decides instead.
                            ExifInterface exif = new ExifInterface(img.getAbsolutePath());
                            String exifModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                            int mode = -1;
                            boolean success = false;
                            try {
                                if (!TextUtils.isEmpty(exifModel) && exifModel.contains(":")) {
                                    String _mode = exifModel.substring(0, exifModel.indexOf(":"));
                                    mode = Integer.valueOf(_mode);
                                }
                            } catch (Exception e) {
                                Logger.e("Sync", "Error reading type from " + exifModel, e);
                            }

                            // Mandate photos are sorted by the mode stored in the EXIF model
                            if (mode == 1) {
                                // With USB every photo type lands in the same export/fotos folder;
                                // only WiFi sorts them into separate share folders.
                                if (syncMethod == METHOD_WIFI) {
                                    success = copyToServer(img, new SmbFile(fo_export_kurzpark + img.getName(), context));
                                } else { // METHOD USB
                                    File export = new File(this.context.getExternalFilesDir(null), "export/fotos/");
                                    export.mkdirs();

                                    String dst = export.getPath() + "/" + img.getName();
                                    File f_dst = new File(dst);
                                    success = copyToServer(img, f_dst);
                                }
                            } else if (mode == 0) {
                                if (syncMethod == METHOD_WIFI) {
                                    success = copyToServer(img, new SmbFile(fo_export_stvo + img.getName(), context));
                                } else { // METHOD USB
                                    File export = new File(this.context.getExternalFilesDir(null), "export/fotos/");
                                    export.mkdirs();

                                    String dst = export.getPath() + "/" + img.getName();
                                    File f_dst = new File(dst);
                                    success = copyToServer(img, f_dst);
                                }
                            } else {
                                // Not mandate photos so just do checks by name
                                if (name.startsWith(Consts.PHOTO_UNASSIGNED_PREFIX)) {
                                    // Send unassigned fotos to own path
                                    if (syncMethod == METHOD_WIFI) {
                                        success = copyToServer(img, new SmbFile(fo_export_unassigned + img.getName(), context));
                                    } else { // METHOD USB
                                        File export = new File(this.context.getExternalFilesDir(null), "export/fotos/");
                                        export.mkdirs();

                                        String dst = export.getPath() + "/" + img.getName();
                                        File f_dst = new File(dst);
                                        success = copyToServer(img, f_dst);
                                    }
                                } else if (name.startsWith(Consts.PHOTO_CHECKPOINT_PREFIX)) {
                                    // Check point fotos
                                    if (syncMethod == METHOD_WIFI) {
                                        success = copyToServer(img, new SmbFile(fo_export_checkpoint + img.getName(), context));
                                    } else { // METHOD USB
                                        File export = new File(this.context.getExternalFilesDir(null), "export/fotos/");
                                        export.mkdirs();

                                        String dst = export.getPath() + "/" + img.getName();
                                        File f_dst = new File(dst);
                                        success = copyToServer(img, f_dst);
                                    }
                                } else if (name.startsWith(Consts.PHOTO_OW_PREFIX)) {
                                    // Ordnungswache fotos
                                    if (syncMethod == METHOD_WIFI) {
                                        success = copyToServer(img, new SmbFile(fo_export_ordnungswache + img.getName(), context));
                                    } else { // METHOD USB
                                        File export = new File(this.context.getExternalFilesDir(null), "export/fotos/");
                                        export.mkdirs();

                                        String dst = export.getPath() + "/" + img.getName();
                                        File f_dst = new File(dst);
                                        success = copyToServer(img, f_dst);
                                    }
                                } else {
                                    // A photo that matches no mode and no prefix is deleted
                                    // without being copied anywhere.
                                    Log.w("Sync", "Can't handle " + img.getPath() + " for type " + mode + " so we delete it!");
                                    img.delete();
                                }
                            }

                            publishProgress(null, img.getName());
                            // A photo is removed only after a confirmed copy, so failed transfers
                            // are retried on the next sync. count feeds the average below.
                            if (success) {
                                Log.i("Sync", "Delete " + img.getPath());
                                img.delete();
                                count++;
                            }
                            currentNow++;
                        }
                        totalNow++;

                        if (syncMethod == METHOD_USB)
                            scanFiles(new File(this.context.getExternalFilesDir(null), "export/fotos/"));

                        long photoTransferEnd = System.currentTimeMillis();
                        long duration = photoTransferEnd - photoTransferStart;
                        // Average time per photo, e.g. 10 photos in 5000 ms gives 500 ms.
                        if (count > 0)
                            Logger.i("Sync", count + " photos took " + duration + "ms with block size " + BLOCK_SIZE + " byte. Avg: " + (duration / count) + "ms");
                    }

                    // Remove photos left in DCIM/Camera on every storage
                    if(Tools.getBooleanSetting(preferences, "fix_delete_photos", R.bool.fix_delete_photos)) {
                        for (File dir : ContextCompat.getExternalFilesDirs(SyncActivity.this, null)) {
                            try {
                                // getExternalFilesDirs returns one folder per volume, shaped
                                // <volume>/Android/data/<package>/files. Four steps up reach the
                                // volume root, where DCIM/Camera is looked for. A null entry or a
                                // missing folder throws, and the catch skips that volume.
                                File dcim = dir.getParentFile().getParentFile().getParentFile().getParentFile();
                                File camera = new File(dcim, "DCIM/Camera/");

                                Log.d("Photos", "delete from " + camera.getAbsolutePath());
                                for (File photo : camera.listFiles()) {
                                    Log.d("Photos", "delete from " + photo.getAbsolutePath() + " > " + photo.delete());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Create &wait for import marker file
                    if (syncMethod == METHOD_USB) {
                        // A leftover cleanup.dat is removed first, so only a file created during
                        // this transfer can trigger the cleanup below.
                        File mandate_trigger = new File(this.context.getExternalFilesDir(null), "export/cleanup.dat");
                        if (mandate_trigger.exists()) mandate_trigger.delete();

                        // Show cancel
                        publishProgress(null, "usb-cancel-show");
                        // Creates the import folder so that the PC side has a place to put base
                        // data.
                        new File(path_stammdaten).mkdirs();
                        // transfer.dat marks a running transfer. The loop below ends only when the
                        // file disappears, either through the cancel button or from outside the
                        // app.
                        File marker = new File(this.context.getExternalFilesDir(null), "export/transfer.dat");
                        marker.createNewFile();
                        scanFiles(new File(this.context.getExternalFilesDir(null), "export/"));

                        currentMax = -1; // switch progress bar to "don't know mode"
                        publishProgress("Warte auf Datenübertragung...");
                        publishProgress("Warte auf Datenübertragung...", "Software am PC starten!");
                        while (marker.exists()) SystemClock.sleep(200);
                        publishProgress(null, "usb-cancel-hide");
                        // On cancel, no cleanup runs and base data is skipped. The task ends in
                        // onCancelled with the "abgebrochen" message.
                        if (!usbSuccess) {
                            exception = new CustomSyncException("Synchronisation wurde abgebrochen!");
                            this.cancel(true);
                            Log.i("Sync", "USB was canceled. No cleanup");
                            return null;
                        }

                        Logger.i("cleanAllFiles", "check for " + mandate_trigger.getPath() + " = " + mandate_trigger.exists());
                        // The export folder is emptied only if cleanup.dat appeared during the
                        // wait. cleanAllFiles deletes files and keeps the folders.
                        if (mandate_trigger.exists()) {
                            Logger.i("cleanAllFiles", "clear export folder");
                            cleanAllFiles(new File(this.context.getExternalFilesDir(null), "export/"));
                            mandate_trigger.delete();
                        }
                        totalNow++;
                    }

                    // Web method: each record is sent on its own through ErfassungSyncJobService.
                    // Records that succeed are marked exported; any failure aborts the sync with
                    // one combined error.
                    if (syncMethod == METHOD_WEB) {
                        BaseDataResolver resolver = BaseDataResolver.getInstance();
                        List<Mandat> error_mandate = new ArrayList<>();

                        MandatDataSource mandatDataSource = MandatDataSource.getInstance();
                        Cursor cursor = mandatDataSource.getAll(false);
                        cursor.moveToFirst();

                        doProgress("Sende an Web-API");
                        // With no records, dialogMessage stays as it was and no upload happens.
                        if (cursor.getCount() == 0) {
                            cursor.close();
                        } else {
                            ArrayList<Mandat> exported = new ArrayList<>();

                            this.currentMax = cursor.getCount();
                            this.currentNow = 0;

                            while (!cursor.isAfterLast()) {
                                Mandat mandat = Mandat.fromCursor(cursor, resolver);
                                currentNow++;

                                SharedPreferences pref = this.context.getSharedPreferences("gps", Context.MODE_PRIVATE);
                                String url_sendmandat = tailingSlash(pref, "sync_server") + "mandate";

                                String sync_url = null;
                                if(pref.getString("sync_version", "rest").equals("restv2")){
                                    sync_url = mandat.getEOrt();
                                } else if(pref.getString("sync_version", "rest").equals("aspx")){
                                    HttpUrl baseUrl = HttpUrl.parse(tailingSlash(pref, "sync_server") + "SendeMandat.aspx");
                                    baseUrl = baseUrl
                                            .newBuilder()
                                                .addQueryParameter("Benutzer", pref.getString("sync_username", ""))
                                                .addQueryParameter("Passwort", pref.getString("sync_password", ""))
                                                .addQueryParameter("Datenbank", pref.getString("sync_datenbank", "LIVE"))
                                            .build();

                                    sync_url = baseUrl.toString();
                                } else {
                                    sync_url = url_sendmandat;
                                }

                                // A result of 0 means the record was accepted; any other value
                                // counts as a failure for this record.
                                int result = ErfassungSyncJobService.send(mandat, sync_url, resolver, Tools.getHttpClient(this.context));
                                if (result == 0) {
                                    exported.add(mandat);
                                } else {
                                    Logger.e("Sync", "Error sending " + mandat);
                                    error_mandate.add(mandat);
                                }

                                cursor.moveToNext();
                            }
                            cursor.close();

                            // The exported flag is saved only after the cursor is closed, and only
                            // for accepted records.
                            for (Mandat mandat : exported) {
                                mandat.setExported(true);
                                mandatDataSource.save(mandat);
                            }

                            // Example: 8 accepted and 2 failed gives "8 von 10 Mandate ...".
                            if (exported.size() > 0 || error_mandate.size() > 0) {
                                dialogMessage = exported.size() + " von " + (exported.size() + error_mandate.size()) + " Mandate wurden bei Dienstende übertragen!";
                            }

                            // Each failed record gets a numbered entry with its ID, number,
                            // reference, status, the error text and, for a CustomSyncException,
                            // the masked URL. Throwing here skips the update check and the base
                            // data import.
                            if (error_mandate.size() > 0) {
                                StringBuilder errors = new StringBuilder();
                                int i = 1;
                                for (Mandat mandat : error_mandate) {
                                    errors.append(String.format("#%d [ID: %d, DN: %d, AZ: %s, %s]: ", i, mandat.getID(), mandat.getDienstnummer(), mandat.getBelegnummer(), mandat.getStatus()));

                                    if (mandat.getSyncError() != null) {
                                        errors.append(mandat.getSyncError().getMessage());

                                        if(mandat.getSyncError() instanceof CustomSyncException){
                                            CustomSyncException ex = (CustomSyncException) mandat.getSyncError();

                                            if(ex.getUrl() != null){
                                                errors.append("\n\n");
                                                errors.append("URL: ");
                                                errors.append(ex.getUrl());
                                            }
                                        }
                                    } else {
                                        errors.append("Unbekannter Fehler");
                                    }

                                    errors.append("\n\n");
                                    i++;
                                }

                                throw new CustomSyncException("Fehler bei der Übertragung der Mandate:\n" + dialogMessage + "\n\n" + errors.toString().trim());
                            }
                        }

                        SystemClock.sleep(1000);
                        totalNow++;
                    }
                }

                // Update mode
                if (syncUpdate && syncMethod == METHOD_WIFI) {
                    // Errors while looking for an update must not stop the sync, but only
                    // SmbException is absorbed here; a file name whose version isn't a number
                    // fails the whole task.
                    publishProgress("Prüfe Programm update...");

                    // Loading available updates, but ignore possible errors
                    try {
                        SmbFile _path_installer = new SmbFile(path_installer, context);
                        if (_path_installer.exists() && _path_installer.isDirectory() && _path_installer.canRead()) {
                            SmbFilenameFilter filter = new SmbFilenameFilter() {
                                @Override
                                public boolean accept(SmbFile dir, String name) throws SmbException {
                                    return name.startsWith("gps.mde_v");
                                }
                            };
                            String[] euf = _path_installer.list(filter);
                            // getVersion returns -1 when the package info can't be read, in which
                            // case any server version of 0 or more counts as newer.
                            int version = getVersion();
                            int newest_version = version;
                            for (String ver : euf) {
                                String[] spl = ver.split("_v");
                                // The number after the last "_v", without ".apk", is the version,
                                // e.g. "gps.mde_v120.apk" gives 120; the highest one wins.
                                int server_version = Integer.valueOf(spl[spl.length - 1].replace(".apk", ""));
                                Logger.i("Update Check", "is " + server_version + " newer then " + newest_version + "? " + (server_version > newest_version ? "YES" : "NO"));
                                if (server_version > newest_version) {
                                    newest_version = server_version;
                                }
                            }
                            if (newest_version > version) {
                                // update available
                                SmbFile srcFile = new SmbFile(path_installer + "gps.mde_v" + newest_version + ".apk", context);
                                File destDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                File destFile = new File(destDir, "update.apk");
                                // Deleting first means that a missing remote file (copyFromServer
                                // returns silently then) leaves no older update.apk behind.
                                destFile.delete(); // delete to be sure
                                Logger.i("Update Check", "loading update from " + srcFile.getPath() + " to " + destFile.getPath());
                                SyncActivity.copyFromServer(srcFile, destFile);
                                publishProgress("Neues Update geladen");
                            }
                        }
                    } catch (SmbException e) {
                        publishProgress("Fehler bei der Updatesuche");
                    }

                    totalNow++;
                }

                // Get base data from server
                if (syncBasedata) {
                    // Local copy target for base data: the internal "import" folder by default
                    // (USB), the external "import" folder for web and WiFi, emptied first so that
                    // no file from an earlier sync gets imported.
                    File basedataTempDir;

                    basedataTempDir = new File(this.context.getFilesDir(), "import/");
                    basedataTempDir.mkdirs();

                    // Web and WiFi use the external import folder, which is cleared first
                    if (syncMethod == METHOD_WEB || syncMethod == METHOD_WIFI) {
                        basedataTempDir = new File(this.context.getExternalFilesDir(null), "import/");
                        basedataTempDir.mkdirs();

                        File[] foundFiles = basedataTempDir.listFiles();

                        if (foundFiles != null && foundFiles.length > 0) {
                            for (File file : foundFiles) {
                                file.delete();
                            }
                        }
                    }

                    // USB needs base data from the PC. An empty import folder aborts the sync and
                    // sends the user to the admin settings afterwards, unless
                    // Tools.isHandyparkOnly says otherwise.
                    if (syncMethod == METHOD_USB && !Tools.isHandyparkOnly(this.context) && new File(path_stammdaten).list().length == 0) {
                        exception = new CustomSyncException("Keine Stammdaten vorhanden! Stammdaten müssen vom PC übertragen werden");
                        actionAfter = ACTION_ADMIN;
                        this.cancel(true);
                        return null;
                    }


                    // All settings edits below go into this one editor and are written together by
                    // apply() after the EinsatzOrt step.
                    SharedPreferences sharedPref = getSharedPreferences("gps", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPref.edit();

                    // If WEB mode is selected, load base data file and import from file
                    if (syncMethod == METHOD_WEB) {
                        // The base data URL depends on "sync_version": the default appends
                        // "stammdaten/<serial>" to the server, "restv2" asks Tools.getEOrtUrl, and
                        // "aspx" builds GetStammdaten.aspx with serial and credentials as query
                        // parameters.
                        String sync_url = tailingSlash(sharedPref, "sync_server") + "stammdaten/" + Consts.getSerial(this.context);

                        if(sharedPref.getString("sync_version", "rest").equals("restv2")){
                            sync_url = Tools.getEOrtUrl("/stammdaten/" + Consts.getSerial(this.context));
                        } else if(sharedPref.getString("sync_version", "rest").equals("aspx")){
                            HttpUrl baseUrl = HttpUrl.parse(tailingSlash(sharedPref, "sync_server") + "GetStammdaten.aspx");
                            baseUrl = baseUrl
                                    .newBuilder()
                                    .addQueryParameter("SeriennummerPDA", Consts.getSerial(this.context))
                                    .addQueryParameter("Benutzer", sharedPref.getString("sync_username", ""))
                                    .addQueryParameter("Passwort", sharedPref.getString("sync_password", ""))
                                    .addQueryParameter("Datenbank", sharedPref.getString("sync_datenbank", "LIVE"))
                                    .build();

                            sync_url = baseUrl.toString();
                        }

                        JSONObject json = null;
                        try {
                            json = Tools.getJSONFromUrl(sync_url, Tools.getHttpClient(getApplicationContext()));
                        } catch (IOException e) {
                            Logger.e("Sync.Stammdaten", e.getClass().getSimpleName() + ": " + e.getMessage(), e);
                            throw new CustomSyncException("Fehler bei der Serverabfrage (Übertragung)\n" + e.getMessage(), sync_url);
                        } catch (JSONException e) {
                            Logger.e("Sync.Stammdaten", e.getClass().getSimpleName() + ": " + e.getMessage(), e);
                            throw new CustomSyncException("Fehler bei der Serverabfrage (Verarbeitung)\n" + e.getMessage(), sync_url);
                        }

                        // The web service can't be reached, the reply can't be parsed or it is
                        // empty: each case becomes a CustomSyncException carrying the URL for the
                        // error dialog.
                        if(json == null) {
                            throw new CustomSyncException("Fehler bei der Serverabfrage (Keine Daten)", sync_url);
                        } else {
                            // The server signals errors through errStatus. getString on a missing
                            // key throws JSONException, which isn't caught here and ends in the
                            // generic error dialog.
                            String strErrStatus = json.getString("errStatus");
                            if(strErrStatus != null && strErrStatus.startsWith("ERROR: ")){
                                throw new CustomSyncException(strErrStatus, sync_url);
                            }

                            // Both delimiters come from the server. The splitter separates records
                            // (and is used as a regular expression); the separator separates
                            // fields within a record.
                            String separator = json.getString("strTrennzeichen");
                            String splitter = json.getString("strCRLF");

                            long transIdBase = json.getLong("NextTransID");
                            Logger.i("Sync.NextTransID", "set NextTransID to " + transIdBase);
                            Tools.setTransId(transIdBase);

                            Charset cs = Charset.forName("ISO-8859-1");

                            // Clear basedata folder
                            File serverdataDir = new File(path_stammdaten);
                            File[] files = serverdataDir.listFiles();
                            for(File f : files){
                                f.delete();
                            }

                            // cs.newEncoder() reports unmappable characters instead of replacing
                            // them, so a character outside ISO-8859-1 (such as '€') raises
                            // CharacterCodingException and triggers the UTF-8 retry.
                            OutputStreamWriter u_writer = null;
                            try {
                                u_writer = new OutputStreamWriter(new FileOutputStream(new File(path_stammdaten, "stammdaten.json")), cs.newEncoder());
                                u_writer.write(json.toString(2));
                                u_writer.close();
                            } catch(CharacterCodingException e){
                                try {
                                    u_writer.close();
                                } catch (IOException closeError) {
                                    // the file is written again below
                                }
                                // Switching fileCharset here also changes the charset of every
                                // text file written below and of the CSV import in
                                // syncBasedataFile.
                                fileCharset = "UTF-8";
                                Logger.i("Save stammdaten.json", "Failed with encoding ISO-8859-1: " + e.getMessage() + ". Retry with " + fileCharset);

                                try {
                                    u_writer = new OutputStreamWriter(new FileOutputStream(new File(path_stammdaten, "stammdaten.json")), Charset.forName(fileCharset).newEncoder());
                                    u_writer.write(json.toString(2));
                                    u_writer.close();
                                } catch(CharacterCodingException f){
                                    Logger.i("Save stammdaten.json", "Failed on retry with " + f.getMessage() + ". Skipping...");
                                    throw new CustomSyncException("Encoding-Fehler in stammdaten.json", sync_url);
                                }
                            }

                            // Each JSON field becomes one text file named after its table. force
                            // is set for Aktionen, Rayone, WhiteList, WhiteListKPZ, EinsatzOrte
                            // and Parkplaetze, so those files exist even when empty. The optString
                            // fields turn a missing key into "", which deletes the file (or writes
                            // an empty one when forced).
                            try {
                                writeValueToFile(json.getString("AdressenBH"), new File(path_stammdaten, "Bezirke.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Aktionen"), new File(path_stammdaten, "Aktionen.txt"), separator, splitter, true, fileCharset);
                                writeValueToFile(json.getString("Bemerkungen"), new File(path_stammdaten, "BemerkungsTexte.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("BlackList"), new File(path_stammdaten, "BlackList.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.optString("EinsatzOrt"), new File(path_stammdaten, "EinsatzOrt.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Fabrikate"), new File(path_stammdaten, "Fabrikate.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Farben"), new File(path_stammdaten, "Farben.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("HotList"), new File(path_stammdaten, "HotList.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("KFZArten"), new File(path_stammdaten, "KFZArten.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Laender"), new File(path_stammdaten, "Laender.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Rayone"), new File(path_stammdaten, "Rayone.txt"), separator, splitter, true, fileCharset);
                                writeValueToFile(json.getString("Strassen"), new File(path_stammdaten, "Strassen.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("TatBestaende"), new File(path_stammdaten, "TatBestaende.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("Wachorgane"), new File(path_stammdaten, "Wachorgane.txt"), separator, splitter, false, fileCharset);
                                writeValueToFile(json.getString("WhiteList"), new File(path_stammdaten, "WhiteList.txt"), separator, splitter, true, fileCharset);

                                // Optional object to be compatible to older versions of webservice
                                if (json.optString("WhiteListKPZ", null) != null) {
                                    writeValueToFile(json.getString("WhiteListKPZ"), new File(path_stammdaten, "WhiteListKPZ.txt"), separator, splitter, true, fileCharset);
                                } else {
                                    writeValueToFile(json.getString("WhiteList"), new File(path_stammdaten, "WhiteListKPZ.txt"), separator, splitter, true, fileCharset);
                                }

                                writeValueToFile(json.getString("Widmung"), new File(path_stammdaten, "Widmung.txt"), separator, splitter, false, fileCharset);

                                // Optional object to be compatible to older versions of webservice
                                writeValueToFile(json.optString("EinsatzOrte"), new File(path_stammdaten, "EinsatzOrte.txt"), separator, splitter, true, fileCharset);
                                writeValueToFile(json.optString("Parkplaetze"), new File(path_stammdaten, "Parkplaetze.txt"), separator, splitter, true, fileCharset);
                                writeValueToFile(json.getString("PDAEinstellungen"), new File(path_stammdaten, "PDAEinstellungen.txt"), separator, splitter, false, fileCharset);
                            } catch (JSONException e) {
                                Logger.e("sync", "JSONException", e);
                                throw new CustomSyncException("Parsing-Fehler\n" + e.getMessage(), sync_url);
                            }

                            // Local overrides come from pda-overwrite.txt in the external storage
                            // root, one "key=value" per line, with "#" starting a comment. Lines
                            // with more or fewer than two parts are skipped, e.g. "a=b=c", or
                            // "a=", whose empty value split() drops. Any read error is ignored.
                            ContentValues overwrites = new ContentValues();
                            try {
                                File overwritePda = new File(Environment.getExternalStorageDirectory(), "pda-overwrite.txt");
                                if(overwritePda.exists()){
                                    Log.i("Sync.Settings", "reading from " + overwritePda.getPath());
                                    String[] lines = Tools.getStringFromFile(overwritePda).split("\n");
                                    for(String line: lines){
                                        line = line.trim();

                                        if(!line.startsWith("#") && line.contains("=")){
                                            String[] parts = line.split("=");
                                            if(parts.length == 2){
                                                overwrites.put(parts[0], parts[1]);
                                            }
                                        }
                                    }
                                }
                            } catch(Exception e){}

                            // Server settings arrive as PDAEinstellungen records, each split into
                            // key and value by the server's separator.
                            String[] PDASettings = json.getString("PDAEinstellungen").split(splitter);

                            // Reset settings before importing the new ones
                            for(String KEY: RESET_SETTING_KEYS){
                                // Removal goes through the same editor as the puts below, so the
                                // reset and the new values take effect together on apply().
                                Logger.d("Sync.Settings", "reset " + KEY);

                                // Reset to defaults
                                mEditor.remove(KEY);
                            }

                            // A record without a second field gets "". A matching override
                            // replaces the value and is removed from the map, so only overrides
                            // for keys the server didn't send remain for the loop after this one.
                            for(String line: PDASettings) {
                                String[] sep = line.split(separator);
                                String key = sep[0], value = "";

                                if(sep.length > 1) {
                                    value = sep[1];
                                }

                                if(overwrites.containsKey(key)){
                                    Logger.d("Sync.Settings", key + "=" + value + " [overwrite to " + overwrites.getAsString(key) + "]");

                                    value = overwrites.getAsString(key);
                                    overwrites.remove(key);
                                } else {
                                    Logger.d("Sync.Settings", key + "=" + value);
                                }


                                // "J" is stored as boolean true, "N" as false, and any other text
                                // as a string.
                                if (value.equals("J") || value.equals("N")) {
                                    boolean bval;
                                    bval = value.equals("J");
                                    mEditor.putBoolean(key, bval);
                                } else {
                                    mEditor.putString(key, value);
                                }
                            }

                            // Apply remaining overwrites
                            for(String key: overwrites.keySet()){
                                String value = overwrites.getAsString(key);

                                Logger.d("Sync.Settings", key + "=" + value + " [overwrite only]");

                                if (value.equals("J") || value.equals("N")) {
                                    boolean bval;
                                    bval = value.equals("J");
                                    mEditor.putBoolean(key, bval);
                                } else {
                                    mEditor.putString(key, value);
                                }
                            }
                        }
                    }


                    // The overrides are read once more for every method. These puts come last in
                    // the editor, so the override file wins over server values and over the
                    // settings XML imported later.
                    try {
                        File overwritePda = new File(Environment.getExternalStorageDirectory(), "pda-overwrite.txt");
                        if(overwritePda.exists()){
                            Log.i("Sync.Settings", "reading from " + overwritePda.getPath());
                            String[] lines = Tools.getStringFromFile(overwritePda).split("\n");
                            for(String line: lines){
                                line = line.trim();

                                if(!line.startsWith("#") && line.contains("=")){
                                    String[] parts = line.split("=");
                                    if(parts.length == 2){
                                        String key = parts[0], value = parts[1];

                                        Logger.d("Sync.Settings", key + "=" + value + " [overwrite only]");

                                        if (value.equals("J") || value.equals("N")) {
                                            boolean bval;
                                            bval = value.equals("J");
                                            mEditor.putBoolean(key, bval);
                                        } else {
                                            mEditor.putString(key, value);
                                        }
                                    }
                                }
                            }
                        }
                    } catch(Exception e){}

                    // Reload Tools settings before requesting import
                    Tools.init(this.context);

                    // The progress text names the base data set chosen by "mode_login".
                    if (login_mode == 0) {
                        publishProgress("Lade Stammdaten für StVO & KPZ...");
                    } else if (login_mode == 1) {
                        publishProgress("Lade Stammdaten für Ordnungswache...");
                    }
                    // currentNow starts at 1 and goes up before each import, so the bar stays one
                    // item ahead. Example: 3 tables show 2, 3, then 4, which onProgressUpdate
                    // clamps to 3.
                    currentMax = BaseDataResolver.TABLES.length;
                    currentNow = 1;

                    for (String file : BaseDataResolver.TABLES) {
                        if (login_mode == 0) {
                            publishProgress(null, "Importiere " + file);
                            currentNow++;
                        } else if (login_mode == 1) {
                            publishProgress(null, "Importiere " + file + " (OW)");
                            currentNow++;
                        }

                        // Each table reads its own "<table>.txt" from the base data folder; a
                        // missing file skips that table.
                        syncBasedataFile(file, file, basedataTempDir, path_stammdaten, context, true);
                    }

                    // The first line of Passwort.txt, trimmed, becomes the "admin_password"
                    // setting.
                    File passwordFile = new File(basedataTempDir, "Passwort.txt");
                    if (syncMethod == METHOD_WIFI) {
                        copyFromServer(new SmbFile(path_stammdaten + "Passwort.txt", context), passwordFile);
                    } else if (syncMethod == METHOD_USB || syncMethod == METHOD_WEB) {
                        copyFromServer(new File(path_stammdaten + "Passwort.txt"), passwordFile);
                    }
                    if (passwordFile.exists()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(passwordFile), "ISO-8859-1"));
                        mEditor.putString("admin_password", reader.readLine().trim());
                        reader.close();
                    }

                    // Read einsatzort overwrite
                    File einsatzOrtFile = new File(basedataTempDir, "EinsatzOrt.txt");

                    if (syncMethod == METHOD_WIFI) {
                        copyFromServer(new SmbFile(path_stammdaten + "EinsatzOrt.txt", context), einsatzOrtFile);
                    } else if (syncMethod == METHOD_USB) {
                        copyFromServer(new File(path_stammdaten + "EinsatzOrt.txt"), einsatzOrtFile);
                    } else if (syncMethod == METHOD_WEB) {
                        copyFromServer(new File(path_stammdaten + "EinsatzOrt.txt"), einsatzOrtFile);
                    }
                    // Removed first, so a sync without EinsatzOrt.txt leaves "eort_use" unset.
                    mEditor.remove("eort_use");
                    if (einsatzOrtFile.exists()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(einsatzOrtFile), "ISO-8859-1"));

                        try {
                            // The first line is split on ';', the delimiter writeValueToFile puts
                            // in place of the server separator. "restv2" only takes field 0 as
                            // "eort_use". Otherwise, example "12;Name" gives eort_id 12 and
                            // eort_text "Name", with short, print and footer set to null.
                            String[] line = reader.readLine().trim().split(";");

                            if(sharedPref.getString("sync_version", "rest").equals("restv2")) {
                                mEditor.putInt("eort_use", Integer.parseInt(line[0]));
                            } else {
                                mEditor.putInt("eort_id", Integer.parseInt(line[0]));
                                // The name is required. A line with fewer than two fields throws
                                // ArrayIndexOutOfBoundsException, turned into the format error
                                // below.
                                if (TextUtils.isEmpty(line[1])) {
                                    throw new CustomSyncException("EinsatzOrt Name ist leer");
                                }
                                mEditor.putString("eort_text", line[1]);
                                if (line.length >= 3) {
                                    mEditor.putString("eort_short", line[2]);
                                } else {
                                    mEditor.putString("eort_short", null);
                                }
                                if (line.length >= 4) {
                                    mEditor.putString("eort_print", line[3]);
                                } else {
                                    mEditor.putString("eort_print", null);
                                }
                                if (line.length >= 5) {
                                    mEditor.putString("printer_footer", line[4]);
                                } else {
                                    mEditor.putString("printer_footer", null);
                                }
                            }
                        } catch(ArrayIndexOutOfBoundsException e){
                            throw new CustomSyncException("Ungültiges Format in Stammdaten EinsatzOrt");
                        } finally {
                            reader.close();
                        }
                    }
                    // Writes every settings change collected since the editor was created, in one
                    // go.
                    mEditor.apply();

                    // Validate OCR license information, if OCR is enabled at all.
                    if(Tools.getSetting("ocr_enable", false)) {
                        // The license key already stored stays unless the response provides a new
                        // one.
                        String license_key = Tools.getSetting("ocr_license_key", null);
                        boolean ocr_valid = false;

                        // Skip the license check if ocr_enable_force_on is set.
                        if(Tools.getSetting("ocr_enable_force_on", false)){
                            // The forced setting bypasses the online check entirely.
                            Logger.d("OCR Lizenz", "Check skipped, ocr_enable_force_on was true");

                            ocr_valid = true;
                        } else {
                            // The license service is asked with the device serial and the model
                            // name, upper-cased with spaces turned into underscores, e.g. "Foo
                            // Bar" becomes "FOO_BAR".
                            HttpUrl baseUrl = HttpUrl.parse("https://licensing.example/api/license");

                            String url = baseUrl
                                    .newBuilder()
                                    .addQueryParameter("Seriennummer", Consts.getSerial(this.context))
                                    .addQueryParameter("Nautiztyp", Build.MODEL.replaceAll(" ", "_").toUpperCase()).build().toString();

                            try {
                                JSONObject resp = Tools.getJSONFromUrl(url, Tools.getHttpClient(getApplicationContext()));

                                // Either an active module flag or a provided key marks OCR valid.
                                // A failed request leaves it invalid.
                                if (resp.getBoolean("OCR_Modul_Aktiv")) {
                                    Logger.d("OCR Lizenz", "Check okay, license is valid");
                                    ocr_valid = true;
                                }

                                // If we got a license key, we assume it'll be valid and also enable ocr
                                if (!resp.isNull("Carrida_LPR")) {
                                    // isNull is true for a missing key as well as a JSON null, so
                                    // only a real value replaces the stored key.
                                    license_key = resp.getString("Carrida_LPR");
                                    Logger.d("OCR Lizenz", "Check okay, license was provided");
                                    ocr_valid = true;
                                }

                                if(!ocr_valid){
                                    Logger.i("OCR Lizenz", "Check okay, license is NOT valid or provided");
                                }
                            } catch (Exception e) {
                                Logger.e("OCR Lizenz", "Check failed", e);
                            }
                        }

                        // A separate editor because the main one has already been applied.
                        SharedPreferences.Editor editor = getSharedPreferences("gps", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("ocr_valid", ocr_valid);
                        editor.putString("ocr_license_key", license_key);
                        editor.apply();

                        // The user is told on the UI thread, since Toast can't be shown from this
                        // worker thread.
                        if(!ocr_valid){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SyncActivity.this, "Lizenz für Kennzeichenerkennung ist ungültig!\nFunktion wurde deaktiviert", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    // Always copy Aktionen.txt, to the internal import/ folder InfoActivity reads
                    File aktionenFile = new File(new File(this.context.getFilesDir(), "import/"), "Aktionen.txt");
                    // The target folder is the internal "import" folder, fixed here whatever
                    // basedataTempDir is.
                    publishProgress(null, "Aktionen.txt");
                    if (syncMethod == METHOD_WIFI) {
                        copyFromServer(new SmbFile(path_stammdaten + "Aktionen.txt", context), aktionenFile);
                    } else if (syncMethod == METHOD_USB) {
                        copyFromServer(new File(path_stammdaten + "Aktionen.txt"), aktionenFile);
                    } else if (syncMethod == METHOD_WEB) {
                        copyFromServer(new File(path_stammdaten + "Aktionen.txt"), aktionenFile);
                    }

                    // If wifi sync is used, load and import mobilepark.xml from the server
                    if (syncMethod == METHOD_WIFI) {
                        // The old copy is removed first, so a settings XML that is missing on the
                        // share isn't imported again from an earlier sync.
                        File xmlFile = new File(basedataTempDir, "mobilepark.xml");
                        if (xmlFile.exists()) xmlFile.delete();
                        copyFromServer(new SmbFile(path_stammdaten + "mobilepark.xml", context), xmlFile);
                        if (xmlFile.exists()) {
                            publishProgress(null, "Importiere Einstellungen");
                            AdminSettingsActivity.importSettings(this.context, xmlFile, true);
                            Tools.init(this.context);
                        }
                    }
                    // Import mobilepark.xml if present in the import folder
                    if (syncMethod == METHOD_USB) {
                        File xmlFile = new File(basedataTempDir, "mobilepark.xml");
                        copyFromServer(new File(path_stammdaten + "mobilepark.xml"), xmlFile);
                        if (xmlFile.exists()) {
                            publishProgress(null, "Importiere Einstellungen");
                            AdminSettingsActivity.importSettings(this.context, xmlFile, true);
                            Tools.init(this.context);
                        }
                    }
                    totalNow++;

                    // Web method only: each photo is deleted whose number matches a record already
                    // marked exported.
                    if (syncMethod == METHOD_WEB) {
                        publishProgress(null, "Bereinige alte Daten");
                        long cleanupStart = System.currentTimeMillis();

                        // Clean-up by checking database against local images. So check db first and fetch all belegnummers...
                        final List<String> exportedBelegnummern = MandatDataSource.getInstance().getAllBelegnummer(true);
                        // Finally delete all files which belong to an exported mandate (by belegnummer)
                        File baseDir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // The name is cut at its first dot, then every character except digits and
                        // dots is removed before the lookup. Example: "P_0012345.jpg" gives
                        // "P_0012345", then "0012345".
                        File[] found = baseDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                String filename = file.getName();

                                // Cut off possible extension
                                if (filename.contains(".")) {
                                    filename = filename.substring(0, filename.indexOf("."));
                                }

                                filename = filename.replaceAll("[^\\d.]", "");

                                return exportedBelegnummern.contains(filename);
                            }
                        });

                        for(File file: found){
                            Logger.d("Photo-Cleanup", "Deleted " + file.getPath());
                            file.delete();
                        }

                        long cleanupEnd = System.currentTimeMillis();
                        long duration = cleanupEnd - cleanupStart;

                        Logger.i("Photo-Cleanup", "Took " + duration + "ms for " + found.length + " files");
                    }
                }

                // The second call shows the total time in the status line and "Fertig!" in the
                // detail line.
                publishProgress("Fertig!");
                String duration = "Fertig! (Gesamtzeit " + (System.currentTimeMillis() - startTime) + " ms)";
                publishProgress(duration, "Fertig!");
            } catch (Exception e) {
                // Any failure is reported silently to the error reporter and kept for onCancelled;
                // cancel(true) routes completion there instead of onPostExecute.
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
                exception = e;
                this.cancel(true);
            }

            return null;
        }

        /**
         * Recursively removes all files from the directory and its subdirectories
         *
         * @param parentDir directory to clean
         */
        private void cleanAllFiles(File parentDir) {
            // Only files are deleted; the directory tree itself stays. list() returns null for a
            // path that isn't a readable directory.
            String[] children = parentDir.list();

            for (String child : children) {
                File file = new File(parentDir, child);

                if (file.isDirectory()) {
                    cleanAllFiles(file);
                } else {
                    Log.i("cleanAllFiles", "delete " + file.getPath());
                    file.delete();
                }
            }
        }

        /**
         * Copy all files from source directory to target directory ignoring all existing folders.
         *
         * @param srcDir    File Path to source
         * @param targetDir File Path to target
         */
        private void copyAllFiles(File srcDir, File targetDir) {
            // Local variant: it copies each file and keeps the sources, and a failed copy is only
            // logged.
            File[] files = srcDir.listFiles();
            ArrayList<File> success = new ArrayList<File>();

            for (File file : files) {
                try {
                    File dst = new File(targetDir, file.getName());
                    boolean copied = copyToServer(file, dst);

                    if (copied) {
                        success.add(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Logger.d("copyAllFiles", success.size() + " of " + files.length + " file(s) copied from " + srcDir.getPath() + " to " + targetDir.getPath());
        }

        /**
         * Copy all files from source directory to target directory ignoring all existing folders.
         *
         * @param srcDir File Path to source
         * @param folder String to server folder
         */
        private void copyAllFiles(File srcDir, String folder, CIFSContext context) {
            // Each uploaded file gets an empty companion named with ".dat" in place of ".txt",
            // e.g. "X.txt" gives "X.dat", uploaded after the data file so it only shows up on the
            // share once the data is there. Sources are deleted only after the whole loop, and
            // only those copied successfully.
            File[] files = srcDir.listFiles();
            ArrayList<File> success = new ArrayList<File>();

            for (File file : files) {
                try {
                    boolean copied = copyToServer(file, new SmbFile(folder + file.getName(), context));

                    if (copied) {
                        // The companion is created in the internal files folder, uploaded, and
                        // deleted locally again; the result of its upload isn't checked.
                        File flg = new File(this.context.getFilesDir(), file.getName().replace(".txt", ".dat"));
                        flg.createNewFile();

                        copyToServer(flg, new SmbFile(folder + flg.getName(), context));

                        flg.delete();

                        success.add(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Logger.d("copyAllFiles", success.size() + " of " + files.length + " file(s) copied from " + srcDir.getPath() + " to " + folder);
            for (File file : success) {
                file.delete();
            }
        }

        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[0] == null && progress.length > 1 && progress[1].equals("usb-cancel-show")){
                findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);
                return;
            }

            if(progress[0] == null && progress.length > 1 && progress[1].equals("usb-cancel-hide")){
                findViewById(R.id.buttonCancel).setVisibility(View.GONE);
                return;
            }

            if (progress[0] != null) {
                textTotal.setText("");
                textTotal.append(progress[0]);
            }

            if (progress.length > 1 && progress[1] != null) {
                textCurrent.setText("");

                // currentNow is capped at currentMax before the bar is drawn, e.g. 4 of 3 is shown
                // as 3.
                if (currentNow != -1 && currentMax != -1) {
                    if (currentNow > currentMax) {
                        currentNow = currentMax;
                    }
                }

                textCurrent.append(progress[1]);
            } else {
                Logger.d("onProgressUpdate", "[" + totalNow + "/" + totalMax + "] " + progress[0]);
                textLog.append(progress[0]);
                textLog.append("\n");
            }

            // -1 is the "unknown" marker the task sets while waiting for the network or the USB
            // transfer.
            if (currentMax == -1) {
                pBarCurrent.setIndeterminate(true);
            } else {
                pBarCurrent.setIndeterminate(false);
                pBarCurrent.setMax(currentMax);
                pBarCurrent.setProgress(currentNow);
            }

            pBarTotal.setMax(totalMax);
            pBarTotal.setProgress(totalNow);

            // Move progress to bottom
            Log.i("Sync", "onProgressUpdate: current: " + currentNow + "/" + currentMax + " - total: " + totalNow + "/" + totalMax);
            try {
                // Scrolls the log so that its last line is at the bottom of the view, or to the
                // top when the text fits. Errors from a view not laid out yet are ignored.
                int scrollAmount = textLog.getLayout().getLineTop(textLog.getLineCount()) - textLog.getHeight();
                // if there is no need to scroll, scrollAmount will be <=0
                if (scrollAmount > 0)
                    textLog.scrollTo(0, scrollAmount);
                else
                    textLog.scrollTo(0, 0);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Fills both counters; no further progress update is drawn after this.
            totalNow = totalMax;
            currentNow = currentMax;

            WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

            SyncActivity.this.doActionAfter();
        }

        @Override
        protected void onCancelled(Void result) {
            KioskDialog builder = new KioskDialog(SyncActivity.this);
            builder.setTitle("Fehler beim Synchronisieren");

            String msg;
            // A CustomSyncException shows its own text plus the masked URL. jcifs transport and
            // SMB errors both show the transfer timeout text, and anything else, including a null
            // exception, shows "Unbekannter Fehler".
            if(this.exception instanceof CustomSyncException){
                // Handle known exception
                msg = this.exception.getMessage();

                CustomSyncException ex = (CustomSyncException) this.exception;
                if(ex.getUrl() != null){
                    msg += "\n\nURL: " + ex.getUrl();
                }
            } else if(this.exception instanceof TransportException){
                msg = "Zeitüberschreitung bei der Übertragung";
            } else if(this.exception instanceof SmbException){
                msg = "Zeitüberschreitung bei der Übertragung";
            } else {
                msg = "Unbekannter Fehler";
            }

            builder.setMessage(msg);
            builder.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            // ACTION_DIALOG becomes ACTION_EXIT and ACTION_DIALOG_LOGIN becomes ACTION_LOGIN, so
            // doActionAfter doesn't show the success dialog after an error.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if (actionAfter == ACTION_DIALOG) {
                        actionAfter = ACTION_EXIT;
                    }
                    if (actionAfter == ACTION_DIALOG_LOGIN) {
                        actionAfter = ACTION_LOGIN;
                    }
                    doActionAfter();
                }
            });
            builder.show();

            super.onCancelled(result);
        }

        /**
         * Get version of the app.
         *
         * @return version as integer
         */
        private int getVersion() {
            // The installed versionCode, compared with the numbers in the installer file names; -1
            // if the package can't be found.
            try {
                return this.context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        /**
         * Loads "<remoteName>.txt" from the server folder into the local import folder, then
         * rebuilds and fills the table through BaseDataImporter. A null CIFSContext means the
         * folder is a local path (USB or web). A missing source only posts a notice, and that
         * table is left as it was.
         */
        private void syncBasedataFile(String remoteName, String tableName, File importDir, String serverDir, CIFSContext context, boolean doImport) throws IOException {
            String filename = remoteName + ".txt";

            Logger.i("Stammdaten", "Lade " + serverDir + filename + " > " + tableName);

            File local_file = new File(importDir, filename);

            // Copy file to basedata folder
            if (context == null) {
                // For the web method this path equals local_file, so copyFromServer skips the copy
                // and the import reads the file in place.
                File server_file = new File(serverDir + filename);
                if (!server_file.exists()) {
                    Logger.i("Stammdaten", filename + " nicht gefunden! (" + server_file.getPath() + ")");

                    publishProgress(null, filename + " nicht gefunden!");

                    return;
                }
                copyFromServer(server_file, local_file);
            } else {
                SmbFile server_file = new SmbFile(serverDir + filename, context);

                if (!server_file.exists()) {
                    Logger.i("Stammdaten", server_file.getPath() + " nicht gefunden!");

                    publishProgress(null, filename + " nicht gefunden!");

                    return;
                }
                copyFromServer(server_file, local_file);
            }

            // Create single table
            BaseDataImporter.createSingleTable(this.context, tableName, doImport);

            // Import data for table from file
            int importCount = BaseDataImporter.importFromCSV(this.context, tableName, local_file, this, fileCharset);

            Logger.i("Stammdaten", filename + " erfolgreich importiert (" + importCount + " rows)");
        }

        /**
         * publishProgress is protected in AsyncTask; this public wrapper lets code holding the
         * task post progress, as the web upload heading does.
         */
        public void doProgress(String... message) {
            publishProgress(message);
        }
    }
}
