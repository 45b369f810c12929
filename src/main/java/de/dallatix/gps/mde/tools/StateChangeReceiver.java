/*
 * Records Bluetooth and Wi-Fi switch-on and switch-off broadcasts as lines in a per-device log
 * file. onReceive keeps only the final on and off states. trackEvent drops repeats of the last
 * recorded state and computes how long the previous state lasted, and writeToLog appends the line.
 * The last state and its timestamp per event name persist in the "state_tracker" preferences
 * between broadcasts.
 */
package de.dallatix.gps.mde.tools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * BroadcastReceiver startet durch system neu, wenn gewisse settings veraendert wurden
 */
public class StateChangeReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context ctx, Intent intent )
    {
        String action = intent.getAction();
        if ( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) )
        {
            // Transitional states such as turning on or turning off fall through the switch and
            // are not recorded.
            int value = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
            switch( value )
            {
                case BluetoothAdapter.STATE_OFF:
                    trackEvent( ctx, "bluetooth", false );
                    break;
                case BluetoothAdapter.STATE_ON:
                    trackEvent( ctx, "bluetooth", true );
                    break;
            }
        }
        else if ( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) )
        {
            int value = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, -1 );
            switch( value )
            {
                case WifiManager.WIFI_STATE_DISABLED:
                    trackEvent( ctx, "wifi", false );
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    trackEvent( ctx, "wifi", true );
                    break;
            }
        }
    }

    private void trackEvent( Context ctx, String event, boolean state )
    {
        SharedPreferences prefs = ctx.getSharedPreferences( "state_tracker", Activity.MODE_PRIVATE );
        // The default is the opposite of the new state, so the first event for a name is always
        // logged.
        boolean oldState = prefs.getBoolean( "state_"+event, !state );
        if ( oldState == state ) // alter status = neuer status -> event ignorieren
            return;

        long now = System.currentTimeMillis();
        long oldTime = prefs.getLong( "time_" + event, -1 );
        // dif is the number of seconds since the last recorded change, or 0 when there is none;
        // e.g. a stored 1000000 ms and now 1065000 ms give the line "1065;wifi;true;65".
        long dif = (now - oldTime) / 1000;
        if ( oldTime == - 1 )
            dif = 0;

        writeToLog( ctx, now/1000 + ";" + event + ";" + state + ";" + dif );

        // Preferences are updated after the log write even when that write failed, because
        // writeToLog catches its IOException.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean( "state_" + event, state );
        edit.putLong( "time_" + event, now );
        edit.commit();
    }

    private void writeToLog( Context ctx, String data )
    {
        // Writes to battery_<serial>.log in the app's external files directory. Each call opens it
        // in append mode, adds one CRLF-terminated line and closes it in finally.
        File f = new File(
                ctx.getExternalFilesDir( null ),
                "battery_"+de.dallatix.gps.mde.tools.Consts.getSerial( ctx )+".log"
        );
        FileWriter fw = null;
        try
        {
            fw = new FileWriter( f, true );
            fw.append( data+"\r\n" );
            fw.flush();
        } catch( IOException e )
        {
            e.printStackTrace();
        } finally
        {
            if ( fw != null )
            {
                try
                {
                    fw.close();
                } catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

}
