/*
 * Reads device details from a content provider registered under the authority. The static
 * isSupported checks that the provider answers with a type, and getPlatform finds the package that
 * owns the provider and reports its name and version, returning null when either lookup fails. The
 * instance getters each query a path under the authority and return the first column of the first
 * row, or null when nothing comes back.
 */
package com.dortarix.devtools.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class Device {
    public static final String AUTHORITY = "com.dortarix.devtools.device";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    Context context;

    public Device(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // A null type is treated as unsupported; the resolver gives null when no provider is
        // installed for the authority.
        return contentResolver.getType(AUTHORITY_URI) != null;
    }

    public boolean isSupported() {
        return isSupported(context);
    }

    public static PlatformInfo getPlatform(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
        if (providerInfo == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(providerInfo.packageName, PackageManager.GET_META_DATA);
            if (packageInfo == null) {
                return null;
            }
            // The int versionCode widens to long here.
            return new PlatformInfo(packageInfo.packageName, packageInfo.versionCode, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getSerial() {
        return getValue("serial");
    }

    public String getCurrentVersion() {
        return getValue("currentVersion");
    }

    public String getName() {
        return getValue("name");
    }

    public String getDeviceKey() {
        return getValue("deviceKey");
    }

    private String getValue(String key) {
        Cursor cursor = context.getContentResolver().query(AUTHORITY_URI.buildUpon().appendPath(key).build(), null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Moves from before the first row onto it; any further rows are ignored.
            cursor.moveToNext();
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        // An empty cursor still has to be closed.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static class PlatformInfo {
        private final String packageName;
        private final long versionCode;
        private final String versionName;

        private PlatformInfo(String packageName, long versionCode, String versionName) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    public static String getVersion() {
        return "0.1.0-beta-3";
    }
}
