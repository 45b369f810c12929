/*
 * A custom status bar that shows battery level, network type, GPS fix state, SMS state and
 * keyboard meta-key state, and offers buttons that open the SMS and phone screens. Its receivers
 * are registered in onAttachedToWindow and removed in onDetachedFromWindow, so their lifetime
 * follows the view's attachment. The connectivity and SMS receivers are also called once directly
 * with a null intent to paint the initial state. While the view is attached, a handler re-runs a
 * location request every five minutes, stores the fix in Tools.location and schedules a tracking
 * sync. The nested PingReceiver feeds back into the connectivity receiver through a custom action,
 * and PauseAlertReceiver warns when no break has been logged today.
 */
package de.dallatix.gps.mde.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.db.TrackingSyncJobService;
import de.dallatix.gps.mde.tools.Connectivity;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.TimedLocationRequest;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.PhoneActivity;
import de.dallatix.gps.mde.ui.SMSActivity;

import java.io.Closeable;
import java.io.IOException;

public class StatusBarView extends LinearLayout {

    private BroadcastReceiver mBatteryInfoReceiver = new BatteryInfoReceiver();
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    private IncomingSmsReceiver mIncomingSmsReceiver = new IncomingSmsReceiver();
    private MetakeyReceiver mMetakeyReceiver = new MetakeyReceiver();
    /**
     * Registered only for screen-on. Its result comes back through mConnectivityReceiver on the
     * custom update action.
     */
    private BroadcastReceiver mPingReceiver = new PingReceiver();
    /**
     * Records whether the SMS receiver was really registered, because registration depends on a
     * permission check made at attach time.
     */
    private boolean mSmsReceiverRegistered = false;
    private static final long pingDelayMs = 900000; // 15*60*1000
    private PendingIntent pendingPingIntent;

    private TextView textExtra;


    public StatusBarView(Context context) {
        super(context);
        init();
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates into this LinearLayout itself (attachToRoot true), so findViewById on this view
     * reaches the status bar's child views.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.statusbar_layout, this, true);
        textExtra = findViewById(R.id.textExtra);
    }

    /**
     * The extra text view is made visible on the first call; later calls only replace the text.
     */
    public void setExtraText(String title) {
        textExtra.setVisibility(VISIBLE);
        textExtra.setText(title);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // listen for battery events by registering for the sticky intent
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Because the battery intent is sticky, the receiver gets the last known status right
        // after registration, so the level shows at once.
        getContext().registerReceiver(mBatteryInfoReceiver, filter);

        IntentFilter filterConnectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Custom action sent by PingReceiver. It carries the can_trigger_sync extra, so this
        // delivery refreshes the icon without starting a sync.
        filterConnectivity.addAction("de.dallatix.gps.UPDATE_CONNECTIVITY_ACTION");
        getContext().registerReceiver(mConnectivityReceiver, filterConnectivity);
        // A null intent draws the current network icon at once; with null, canTriggerSync stays
        // false, so no sync is scheduled.
        mConnectivityReceiver.onReceive(getContext(), null);

        IntentFilter filterScreen = new IntentFilter();
        filterScreen.addAction(Intent.ACTION_SCREEN_ON);
        // Screen-on is only delivered to receivers registered at runtime, which is why it is
        // registered here rather than declared.
        getContext().registerReceiver(mPingReceiver, filterScreen);
        
        if (Consts.KIOSK_MODE) {
            // listen for metakey state change events (f.e. SYM+Q)
            IntentFilter filterMetakey = new IntentFilter("android.text.METAKEY_STATE_CHANGED");
            getContext().registerReceiver(mMetakeyReceiver, filterMetakey);
        } else {
            findViewById(R.id.textStatusbarMetakey).setVisibility(View.GONE);
            findViewById(R.id.dividerStatusbarMetakey).setVisibility(View.GONE);
        }

        // The SMS indicator needs both the feature flag and READ_SMS granted at attach time;
        // otherwise its icon and divider are hidden.
        if (Consts.ENABLE_SMS && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            // listen for incoming sms
            IntentFilter filterIncomingSMS = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filterIncomingSMS.addAction("de.dallatix.Telephony.SMS_UPDATED");
            getContext().registerReceiver(mIncomingSmsReceiver, filterIncomingSMS);
            mSmsReceiverRegistered = true;
            // The null intent skips the toast branch and only counts messages to pick the initial
            // icon.
            mIncomingSmsReceiver.onReceive(getContext(), null);
            findViewById(R.id.dividerStatusbarSMS).setVisibility(View.VISIBLE);
            findViewById(R.id.imageStatusbarSMS).setVisibility(View.VISIBLE);
            findViewById(R.id.imageStatusbarSMS).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), SMSActivity.class));
                }
            });
        } else {
            findViewById(R.id.dividerStatusbarSMS).setVisibility(View.GONE);
            findViewById(R.id.imageStatusbarSMS).setVisibility(View.GONE);
        }

        // Either location permission is enough to start the periodic GPS check right away; without
        // both, the GPS icon and divider are hidden.
        if (Consts.ENABLE_GPS && (
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )) {
            // start check
            mUpdateRunnable.run();

            findViewById(R.id.dividerStatusbarGPS).setVisibility(View.VISIBLE);
            findViewById(R.id.imageStatusbarGPS).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dividerStatusbarGPS).setVisibility(View.GONE);
            findViewById(R.id.imageStatusbarGPS).setVisibility(View.GONE);
        }

        if (Consts.ENABLE_PHONE) {
            findViewById(R.id.dividerStatusbarPhone).setVisibility(View.VISIBLE);
            findViewById(R.id.imageStatusbarPhone).setVisibility(View.VISIBLE);
            findViewById(R.id.imageStatusbarPhone).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), PhoneActivity.class));
                }
            });
        } else {
            findViewById(R.id.dividerStatusbarPhone).setVisibility(View.GONE);
            findViewById(R.id.imageStatusbarPhone).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            getContext().unregisterReceiver(mBatteryInfoReceiver);

            getContext().unregisterReceiver(mConnectivityReceiver);

            // Mirrors the KIOSK_MODE condition under which the metakey receiver was registered.
            if (Consts.KIOSK_MODE) {
                getContext().unregisterReceiver(mMetakeyReceiver);
            }

            getContext().unregisterReceiver(mPingReceiver);

            // The SMS receiver is only registered when READ_SMS was granted at attach time. Here
            // the flag set at registration is checked.
            if (mSmsReceiverRegistered) {
                // The flag is cleared so that a second detach does not try the unregister again.
                mSmsReceiverRegistered = false;
                getContext().unregisterReceiver(mIncomingSmsReceiver);
            }

            // Removes the pending five-minute re-run posted on mHandler, so no location request
            // runs for a detached view.
            if (Consts.ENABLE_GPS) {
                mHandler.removeCallbacks(mUpdateRunnable);
            }
        } catch (IllegalArgumentException iae) {
            // ignore already unregisterd
        }
    }


    private long lastBatteryRecord = 0;
    private class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // The float cast avoids integer division, e.g. level 45 and scale 50 give 90.0. If
            // both extras are missing, -1 / -1 gives 100. Results above 100 are capped.
            float percentage = (float) level / scale * 100.0f;
            if (percentage > 100)
                percentage = 100;
            TextView textView = findViewById(R.id.textStatusbarBattery);
            textView.setText(String.valueOf(Math.round(percentage)));
            // EXTRA_PLUGGED is 0 when running on battery. A missing extra yields -1, which shows
            // the plugged image.
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0) {
                findViewById(R.id.imageStatusbarBattery).setVisibility(View.GONE);
            } else {
                findViewById(R.id.imageStatusbarBattery).setVisibility(View.VISIBLE);
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync is allowed only for a real intent without the can_trigger_sync extra. The
            // system connectivity broadcast qualifies; the direct null call and PingReceiver's
            // broadcast do not. Only the extra's presence is checked, not its value.
            boolean canTriggerSync = false;
            if (intent != null && !intent.hasExtra("can_trigger_sync")) {
                canTriggerSync = true;
            }

            int connType;
            // In the layout editor preview no system services are available, so the Wi-Fi icon is
            // shown as a placeholder.
            if (isInEditMode())
                connType = ConnectivityManager.TYPE_WIFI;
            else
                connType = Connectivity.getConnectionType(context);
            // update network status
            if (connType == ConnectivityManager.TYPE_WIFI) {
                ((ImageView) findViewById(R.id.imageStatusbarNetwork)).setImageResource(R.drawable.ic_head_network_wifi);
            } else if (connType == ConnectivityManager.TYPE_MOBILE) {
                ((ImageView) findViewById(R.id.imageStatusbarNetwork)).setImageResource(R.drawable.ic_head_network_cell);
            } else {
                ((ImageView) findViewById(R.id.imageStatusbarNetwork)).setImageResource(R.drawable.ic_head_network_none);
            }

            if (!isInEditMode()) {
                // Checks the connection status.
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && canTriggerSync) {
                    // The Handler binds to the thread running onReceive. After 10 seconds the sync
                    // runs on a new thread, so network work stays off the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PausenDataSource.getInstance().performSync();
                                }
                            }).start();
                        }
                    }, 10000);
                }
            }
        }
    }

    private class MetakeyReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing MetaKeyStat counts as 0 (shown as "1"). A missing MetaKeyDown counts as
            // true, so such an intent changes nothing.
            int MetaKeyStat = intent.getIntExtra("MetaKeyStat", 0);
            boolean MetaKeyDown = intent.getBooleanExtra("MetaKeyDown", true);
            if (!MetaKeyDown) {
                findViewById(R.id.textStatusbarMetakey).setVisibility(View.VISIBLE);
                findViewById(R.id.dividerStatusbarMetakey).setVisibility(View.VISIBLE);
                String letter = "a";
                boolean capsLock = false;
                // Only the three listed values change the indicator; any other value leaves "a" in
                // black on white.
                switch (MetaKeyStat) {
                    case 0:
                        capsLock = false;
                        letter = "1";
                        break;
                    case 1048576:
                        capsLock = true;
                        letter = "A";
                        break;
                    case 2097152:
                        letter = "a";
                        capsLock = true;
                        break;
                }

                final TextView textView = findViewById(R.id.textStatusbarMetakey);
                textView.setText(letter);
                if (capsLock) {
                    textView.setTextColor(Color.WHITE);
                    textView.setBackgroundColor(Color.BLUE);
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    private class IncomingSmsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            // The null check guards the direct call made from onAttachedToWindow.
            if (intent != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // Each raw PDU in the "pdus" extra becomes a long toast with sender and
                        // body. Any failure, such as a missing extra, is printed, and counting
                        // still runs below.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        for (Object pdu : pdus) {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                            Toast.makeText(context,
                                    "Neue SMS von " + msg.getDisplayOriginatingAddress() + "\n" + msg.getDisplayMessageBody(),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // get number of new message
            boolean needsToVerify = true;
            // The cursor is only used for its row count and is closed right after.
            Cursor c = Tools.queryViewableSms(StatusBarView.this.getContext(), needsToVerify);
            int smsCount = c.getCount();
            if (smsCount == 0 && intent != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                // count the just received message even if it is not yet queryable
                smsCount = 1;
            }
            c.close();

            // Any counted message, including the just-received fallback of 1, shows the new-SMS
            // icon.
            if (smsCount > 0) {
                ((ImageView) findViewById(R.id.imageStatusbarSMS)).setImageResource(R.drawable.ic_head_sms_new);
            } else {
                ((ImageView) findViewById(R.id.imageStatusbarSMS)).setImageResource(R.drawable.ic_head_sms_read);
            }
        }
    }

    /**
     * Created with the view, so every re-run of mUpdateRunnable is posted to that thread's looper,
     * and onDetachedFromWindow removes them from the same handler.
     */
    private Handler mHandler = new Handler();

    /**
     * 300 * 1000 ms, so five minutes between location requests.
     */
    private long locationInterval = 300 * 1000;
    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // When GPS is off, a dialog offering the location settings appears on every cycle. The
            // location request below still runs.
            if (!Tools.isGpsEnabled(manager)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("GPS ist nicht aktiviert!");
                builder.setPositiveButton("Jetzt aktivieren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity(intent);
                    }
                });
                builder.show();
            }

            final ImageView statusView = findViewById(R.id.imageStatusbarGPS);
            // If getLocation returns false, the next run is posted at once and the icon shows no
            // fix. If it returns true, the searching animation plays and gotLocation posts the
            // next run instead.
            if(!new TimedLocationRequest().getLocation(getContext(), new TimedLocationRequest.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    Tools.location = location;
                    // The icon change is posted to the root view so that it runs on the UI thread,
                    // whichever thread delivers the callback.
                    getRootView().post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("StatusBarView", "GPS Status location is " + Tools.location);
                            if (Tools.location == null) {
                                statusView.setImageResource(R.drawable.ic_head_gps_not_fixed);
                            } else {
                                statusView.setImageResource(R.drawable.ic_head_gps_fixed);
                            }
                        }
                    });

                    // trigger location sync job if location updated
                    Tools.scheduleSyncJob(getContext(), TrackingSyncJobService.class);

                    // Rescheduling from the callback means the five-minute wait starts after a
                    // result arrives, not when the request begins.
                    mHandler.postDelayed(mUpdateRunnable, locationInterval);
                }
            }, 0)) {
               mHandler.postDelayed(mUpdateRunnable, locationInterval);
                statusView.setImageResource(R.drawable.ic_head_gps_not_fixed);
            } else {
                statusView.setImageResource(R.drawable.ic_head_gps_searching);
                ((AnimationDrawable)statusView.getDrawable()).start();
            }
        }
    };


    /**
     * Pings on screen-on and then asks for a connectivity status update without triggering a sync.
     */
    public static class PingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The ping starts an external process and blocks until it ends, so it runs on its own
            // thread. The update broadcast is sent whether the ping succeeded or not.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("KeepAlive", "Ping with 2 sec timeout to 8.8.8.8 " + (ping() ? "was successful" : "failed"));
                    Intent intent = new Intent("de.dallatix.gps.UPDATE_CONNECTIVITY_ACTION");
                    // The presence of this extra is what makes ConnectivityReceiver refresh its
                    // icon without scheduling a sync.
                    intent.putExtra("can_trigger_sync", false);
                    context.sendBroadcast(intent);
                }
            }).start();
        }

        private boolean ping(){
            // Sends two echo requests (-c 2), each waiting up to 2 seconds for a reply (-W 2).
            // Exit code 0 means replies came back.
            String pingCommand = "/system/bin/ping -W 2 -c 2 8.8.8.8";
            Runtime runTime = Runtime.getRuntime();
            Process process = null;
            try {
                process = runTime.exec(pingCommand);
                int exitValue = process.waitFor();
                return exitValue == 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the three process streams and destroying the process frees its resources
                // after success, failure or an exception.
                if (process != null) {
                    closeQuietly(process.getInputStream());
                    closeQuietly(process.getErrorStream());
                    closeQuietly(process.getOutputStream());
                    process.destroy();
                }
            }
            // Reached only when exec or waitFor threw.
            return false;
        }

        private static void closeQuietly(Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Receiver that shows a warning dialog when no break time has been recorded for today.
     */
    public static class PauseAlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            Logger.i("PauseAlertReceiver", "fire for " + PausenDataSource.getInstance().getSumForToday());
            // Any positive break sum for today suppresses the warning.
            if( PausenDataSource.getInstance().getSumForToday() > 0 ) {
                return; // OK, break is sufficient
            }

            // The dialog uses the shared Tools.context. If that context has no valid window, show
            // throws BadTokenException, which is caught, and the warning is dropped.
            KioskDialog dialog = new KioskDialog(Tools.context);
            dialog.setTitle("Warnung");
            dialog.setMessage("Seit 6 Stunden wurde keine Pause gemacht! Bitte min. 30 Minuten Pause machen");
            // A null listener means the OK button only dismisses the dialog.
            dialog.setPositiveButton(android.R.string.ok, null);
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

        /**
         * The fixed request code with FLAG_UPDATE_CURRENT returns the same PendingIntent on every
         * call, so an alarm set with it replaces the earlier one instead of adding another.
         */
        public static PendingIntent getPendingIntent(Context context) {
            return PendingIntent.getBroadcast(context, 4111456,
                    new Intent(context, PauseAlertReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
