/*
 * Checks the app's broadcast handling. The daily auto-start alarm, armed from the auto_sync_time
 * preference, opens the login screen and rearms itself. Bluetooth and Wi-Fi state broadcasts are
 * written to a battery log named after the device serial. Each test starts its own fresh app.
 */
package de.dallatix.gps.mde.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.ui.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Converts an alarm time to a Calendar in the default time zone, so its hour and minute can be
     * compared with the preference.
     */
    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void autoStartOpensTheLoginAndRearmsItsAlarm() throws Exception {
        // The time must be stored before fresh(), since the app arms the alarm while it starts.
        TestApp.prefs().edit().putString("auto_sync_time", "06:30").commit();
        Application app = TestApp.fresh();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(6, at(first.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at(first.getTriggerAtMs()).get(Calendar.MINUTE));

        // Changing the preference before the alarm fires shows that the rearmed alarm reads it
        // anew: 06:30 becomes 07:15.
        TestApp.prefs().edit().putString("auto_sync_time", "07:15").commit();
        first.operation.send();
        // Idling delivers the alarm's broadcast to its receiver.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required to start an activity from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Calendar next = at(alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, next.get(Calendar.MINUTE));
    }

    @Test
    public void bluetoothAndWifiChangesAreLoggedOncePerChange() throws Exception {
        Context app = TestApp.fresh();
        // Of the five broadcasts, the repeated STATE_OFF and the transitional TURNING_ON must add
        // nothing, which leaves three lines: Bluetooth off, Bluetooth on and Wi-Fi off.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ShadowLooper.idleMainLooper();
        // The log sits in the app's external files directory and is named after the device serial.
        List<String> lines = Files.readAllLines(new File(app.getExternalFilesDir(null), "battery_" + TestApp.SERIAL + ".log").toPath());
        assertEquals(3, lines.size());
        // Each line is digits;kind;flag;number, and the number is 0 when the radio is off; the
        // line itself serves as the failure message.
        assertTrue(lines.get(0), lines.get(0).matches("\\d+;bluetooth;false;0"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d+;bluetooth;true;\\d+"));
        assertTrue(lines.get(2), lines.get(2).matches("\\d+;wifi;false;0"));
    }
}
