/*
 * Replaces a serial equal to either of two recognised broken values, choosing the Android ID if
 * that option is set, otherwise a random value kept in default shared preferences if that option
 * is set. Any other serial, or a broken one with neither option, is returned unchanged.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dortarix.developertools.deviceapi.DeviceApi;

import java.util.Random;

public class SerialFixer {
    public static String fix(Context context, String serial, DeviceApi.Config config) {
        if ("0123456789ABCDEF".equals(serial) || Build.UNKNOWN.equals(serial)) {
            if (config.useAndroidIdAsSerial()) {
                serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (config.createRandomSerial()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                serial = prefs.getString("serial_fix", null);
                // The stored value is reused, so every call returns the same random serial until
                // preferences are cleared.
                if (serial == null) {
                    serial = "r_" + getRandomHexString(10);
                    // commit() writes synchronously, so the next call finds the value.
                    prefs.edit().putString("serial_fix", serial).commit();
                }
            }
        }
        return serial;
    }

    private static String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        // Integer.toHexString drops leading zeros and gives 1 to 8 chars, so the loop runs until
        // there are enough; chunks of 8 and 3 chars give 11, trimmed to 10 below.
        while (sb.length() < numchars) {
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }
}
