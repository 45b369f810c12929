/*
 * Records tracking data each time the receiver fires, but only while both the GPS tracking mode
 * and the on-duty flag in the gps preferences are set. A battery level is written at most once per
 * DELAY_BATTERY, timed with the elapsedRealtime value kept in the preferences. A timed location
 * request then stores either the position or, when none arrives, a no-position event. All rows go
 * through the TrackingDataSource singleton, so init and open must have run first.
 */
package de.dallatix.gps.mde.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;

import de.dallatix.gps.mde.tools.TimedLocationRequest;

public class TrackingJobService extends BroadcastReceiver {

    public static final String TAG = "TrackingJobService";

    /**
     * Milliseconds between battery records, which is five minutes.
     */
    private static final int DELAY_BATTERY = 300000;
    /**
     * Milliseconds passed to TimedLocationRequest as its timeout.
     */
    private static final int TIMEOUT_LOCATION = 10000;


    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences gps = context.getSharedPreferences("gps", context.MODE_PRIVATE);
        long lastBatteryRecord = gps.getLong("last_battery_record", 0);

        boolean modeGpsParken = gps.getBoolean("mode_gps_tracking", false);
        boolean dienst = gps.getBoolean("im_dienst", false);

        if (modeGpsParken && dienst) {
            Log.i(TAG, "onReceive: battery and location tracking");
            // check if we have to log battery
            if (SystemClock.elapsedRealtime() < lastBatteryRecord || SystemClock.elapsedRealtime() - lastBatteryRecord > DELAY_BATTERY) {
                // we have to log battery again
                // receive battery status
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                // current charge level and its scale
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // The ratio of charge is stored as a percentage; for example, level 45 of scale
                // 100 gives 0.45 and the stored text 45.0.
                float percent = level / (float) scale;

                TrackingDataSource.getInstance().createValueEntry(TrackingDataSource.TYPE_AKKU, String.valueOf(percent * 100.f));
                // elapsedRealtime restarts at boot, so a stored value larger than the current one
                // also triggers a record; storing the time here starts the next interval.
                gps.edit().putLong("last_battery_record", SystemClock.elapsedRealtime()).apply();

                Log.i(TAG, "Tracking for battery: " + String.valueOf(percent * 100.f));
            }

            // request the current location
            new TimedLocationRequest().getLocation(context, new TimedLocationRequest.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    if (location == null) {
                        TrackingDataSource.getInstance().createEventEntry("gps_nopos");
                    }
                    // For a null location, createLocationEntry writes nothing, so only the event
                    // row remains.
                    TrackingDataSource.getInstance().createLocationEntry(location);
                    Log.i(TAG, "gotLocation: jobFinished with " + location);
                }
            }, TIMEOUT_LOCATION);
        }
    }

}
