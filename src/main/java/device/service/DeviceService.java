/*
 * Implements the IDeviceService binder interface, answering device queries and a few control
 * requests from remote callers. Most getters read system properties, Build fields, debugfs files
 * under /sys/kernel/debug or fixed regions fetched through IHiddenService, then turn the raw
 * values into strings or integer type codes; several hardware-type getters return constant codes.
 * Control calls (reboot, lockNow, toggleBrightness, keyboard and navigation bar switches, ADB)
 * forward to the power and window manager services or the settings provider, and reboot, lockNow
 * and toggleBrightness run one at a time on this object under the service's own binder identity.
 * Binder proxies are looked up on first use and cached in fields. The constructor registers a
 * battery receiver, and getMainBatteryStatus returns whatever status that receiver last decoded.
 */
package device.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.IWindowManager;

import device.hidden.HiddenService;
import device.hidden.IHiddenService;
import device.power.IDevicePowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceService extends IDeviceService.Stub {
    public static final String TAG = DeviceService.class.getSimpleName();
    /**
     * Level that toggleBrightness writes both as the temporary override and as the stored
     * brightness setting when it dims the screen.
     */
    private static final int MINIMUM_BACKLIGHT = 0;
    private final Context mContext;

    IPowerManager mPowerManager;
    /**
     * Looks up the power service on first use and caches the proxy; if the service is not
     * registered yet, asInterface returns null, the field stays null and the lookup is retried on
     * the next call.
     */
    private IPowerManager getPowerManager() {
        if (mPowerManager == null) {
            mPowerManager = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
        }
        return mPowerManager;
    }

    IDevicePowerManager mDevicePowerManager;
    /**
     * Same lazy lookup and caching as getPowerManager, for the device power service that backs the
     * backup battery, charging flag and warning level getters.
     */
    private IDevicePowerManager getDevicePowerManager() {
        if ( mDevicePowerManager == null ) {
            mDevicePowerManager = IDevicePowerManager.Stub.asInterface(ServiceManager.getService("DevicePowerManager"));
        }
        return mDevicePowerManager;
    }

    IWindowManager mWindowManager;
    /**
     * Cached window manager proxy used by the hard keyboard and navigation bar getters and
     * setters; lockNow does its own lookup instead.
     */
    private IWindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        }
        return mWindowManager;
    }

    IHiddenService mHiddenService;
    /**
     * Cached proxy for the service that reads and writes the numbered offsets used by the serial,
     * part number, image version and customer data methods.
     */
    private IHiddenService getHiddenService() {
        if (mHiddenService == null)
            mHiddenService = IHiddenService.Stub.asInterface(ServiceManager.getService(HiddenService.TAG));
        return mHiddenService;
    }

    /**
     * Last status decoded by mBatteryInfoReceiver and returned as is by getMainBatteryStatus; it
     * holds the initial text until the first battery broadcast arrives.
     */
    String mBatteryStatus = "Unkown";

    /**
     * Turns a battery broadcast into display text from its status and plug extras; for example,
     * status CHARGING with plug type USB gives "Charging (USB)", and status FULL gives "Full"
     * whatever the plug type.
     */
    static String getBatteryStatus(Intent batteryChangedIntent) {
        String mBatteryStatus = "Unkown";
        int plugType = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        int status = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A status value that no case matches leaves the initial text in place, the same as
        // BATTERY_STATUS_UNKNOWN.
        switch(status)
        {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                mBatteryStatus = "Unkown";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                // A plug type of 0 means no charger was reported, so only "Charging" is shown; any
                // nonzero type other than AC, including wireless, is labelled USB.
                if (plugType > 0)
                {
                    if (plugType == BatteryManager.BATTERY_PLUGGED_AC)
                    {
                        mBatteryStatus = "Charging (AC)";
                    }
                    else
                    {
                        mBatteryStatus = "Charging (USB)";
                    }
                }
                else
                {
                    mBatteryStatus = "Charging";
                }
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                mBatteryStatus = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                mBatteryStatus = "Not charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                mBatteryStatus = "Full";
                break;
        }
        return mBatteryStatus;
    }

    /**
     * Runs on broadcast delivery and replaces mBatteryStatus, so a reader may see either the old
     * or the new text depending on timing.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Ignores anything that is not a battery change, even though the receiver is only
            // registered for that action.
            if(!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                return;
            }
            mBatteryStatus = getBatteryStatus(intent);
        }
    };

    @Override
    public void reboot(boolean confirm, String reason, boolean wait) {
        // The REBOOT permission is checked against the caller before its identity is cleared; once
        // the identity is cleared, a check would be made against this process instead.
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.REBOOT, null);
        // Serializes with lockNow and toggleBrightness, which lock the same object.
        synchronized (this) {
            // Makes the power manager see this service's own identity rather than the remote
            // caller's; restoreCallingIdentity in finally undoes this even when the call fails.
            final long ident = Binder.clearCallingIdentity();
            try {
                getPowerManager().reboot(confirm, reason, wait);
            } catch (RemoteException e) {
                Log.e(TAG, "Couldn't reboot " + e);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }

    @Override
    public void lockNow(boolean goToSleep) throws RemoteException {
        synchronized (this) {
            final long ident = Binder.clearCallingIdentity();
            try {
                if (goToSleep) {
                    // Puts the device to sleep with the current uptime as the event time before
                    // the keyguard is locked.
                    getPowerManager().goToSleep(SystemClock.uptimeMillis(), 1);
                }
                // Fetches a fresh window manager proxy on every call instead of using the cached
                // getWindowManager one.
                final IWindowManager wm = IWindowManager.Stub.asInterface(
                        ServiceManager.getService(Context.WINDOW_SERVICE));
                // If the window service cannot be found, locking is skipped silently.
                if (wm != null) {
                    wm.lockNow(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Couldn't lockNow " + e);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }

    @Override
    public void toggleBrightness() throws RemoteException {
        synchronized (this) {
            final long ident = Binder.clearCallingIdentity();
            try {
                ContentResolver resolver = mContext.getContentResolver();

                // When this boolean resource is false, the mode is treated as 0 (manual) without
                // reading the setting, so the toggle always acts.
                int brightnessMode = mContext.getResources().getBoolean(17891352)
                        ? Settings.System.getInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE)
                        : 0;
                // In automatic mode the call changes nothing.
                if (brightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    int oldBrightness = Settings.System.getInt(resolver,
                            Settings.System.SCREEN_BRIGHTNESS);
                    // Throws SettingNotFoundException if this key has never been stored; the catch
                    // below only logs it, so the first toggle on such a device does nothing.
                    int oldPrevious = Settings.System.getInt(resolver,
                            "screen_previous_brightness");

                    // No stored level to go back to: turn the backlight down and
                    // remember the current level for the next toggle.
                    if (oldPrevious == 0) {
                        // Applies the level at once through the power manager and also persists
                        // it, so it stays in effect after the temporary override ends.
                        getPowerManager().setTemporaryScreenBrightnessSettingOverride(MINIMUM_BACKLIGHT);

                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, MINIMUM_BACKLIGHT);
                        Settings.System.putInt(resolver, "screen_previous_brightness", oldBrightness);
                    } else {
                        // Swaps the stored and current levels: with brightness 0 and stored 120,
                        // the screen goes to 120 and 0 is stored, so the next toggle dims again;
                        // with brightness 120 and stored 0, the branch above dims to 0 and keeps
                        // 120.
                        getPowerManager().setTemporaryScreenBrightnessSettingOverride(oldPrevious);

                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, oldPrevious);
                        Settings.System.putInt(resolver, "screen_previous_brightness", oldBrightness);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Couldn't setBacklightBrightness " + e);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "Couldn't found settings " + e);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }

    private TelephonyManager mTelephonyManager;

    private TelephonyManager getTelephonyManager() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager;
    }

    private WifiManager mWifiManager;

    private WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    private WifiInfo mWifiInfo;

    /**
     * Asks the Wi-Fi manager for the connection info on every call, so the MAC and IP getters
     * always see the current connection.
     */
    private WifiInfo getWifiInfo() {
        mWifiInfo = getWifiManager().getConnectionInfo();
        return mWifiInfo;
    }

    // Registers the battery receiver that keeps mBatteryStatus up to date.
    public DeviceService(Context context) {
        mContext = context;
        // Battery change broadcasts are sticky, so the receiver normally gets the current state
        // shortly after registration rather than waiting for the next change.
        context.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public String getHardwareRevision() throws RemoteException {
        // This and the other property getters return the given fallback text when the property is
        // not set.
        return SystemProperties.get("ro.boot.hwrevision", "Unknown");
    }

    @Override
    public String getAndroidVersion() throws RemoteException {
        return Build.VERSION.RELEASE;
    }


    /**
     * Reads the first line of /proc/version and returns only the release token matched by group 1
     * of the pattern below, or "Unavailable" if the line has another shape and "Unknown" if the
     * file cannot be read.
     */
    @Override
    public String getKernelVersion() throws RemoteException {
        String procVersionStr;

        try {
            // Only the first line is needed, and the finally block closes the reader even when
            // readLine fails.
            BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Skips the first two words, takes the next non-space token as the release, then
            // requires a builder group in parentheses, a compiler group that may contain one
            // nested pair of parentheses, a build token, an optional PREEMPT and some trailing
            // text.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+\\w+\\s+" + /* ignore: Linux version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                procVersionStr = "Unavailable";
            } else if (m.groupCount() < 4) {
                procVersionStr = "Unavailable";
            } else {
                // Only group 1 is returned; groups 2 to 4 are matched but not used.
                procVersionStr = (new StringBuilder(m.group(1)).toString());
            }

            return procVersionStr;
        } catch (IOException e) {
            return "Unknown";
        }

    }

    @Override
    public String getBuildNumber() throws RemoteException {
        return SystemProperties.get("ro.build.version.incremental", "Unknown");
    }

    @Override
    public String getManufacturer() throws RemoteException {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModelName() throws RemoteException {
        return Build.MODEL;
    }

    @Override
    public String getProcessorInfo() throws RemoteException {
        // Maps the boot cpuid property to a fixed processor description; any value other than the
        // four listed, including a missing property, gives "Unknown".
        String cpuid = SystemProperties.get("ro.boot.cpuid", "Unknown");

        if (cpuid.equals("1e00")) {
            return "AM3715 1GHz";
        } else if (cpuid.equals("1c00")) {
            return "AM3715 800MHz";
        } else if (cpuid.equals("5e00")) {
            return "AM3703 1GHz";
        } else if (cpuid.equals("5c00")) {
            return "AM3703 800MHz";
        }

        return "Unknown";
    }

    @Override
    public String getSerialNumber() throws RemoteException {
        try {
            // Reads a 10-character string at a fixed offset; a remote failure becomes null instead
            // of an exception, as in the other reads through this service.
            return getHiddenService().readStringMDB(3692, 10);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getPartNumber() throws RemoteException {
        try {
            return getHiddenService().readStringMDB(3736, 20);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getModelNumber() throws RemoteException {
        return Build.MODEL;

    }

    @Override
    public String getManufactureDate() throws RemoteException {
        try {
            return getHiddenService().readStringMDB(3584, 8);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Builds text of the form "AB.CD EF (Mon DD YYYY)" from raw bytes: bytes 0-3 are copied as
     * characters around a dot, bytes 4-5 only when byte 4 is nonzero, byte 8 is the month, byte 10
     * the day and bytes 6-7 the year; value must hold at least 11 bytes.
     */
    static String convertVersionFormat(byte[] value) {
        final String[] months = {
                "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        int pos = 0;
        // 24 bytes cover the longest result: 22 characters with the optional part, plus the 0
        // terminator written at the end.
        byte[] buffer = new byte[24];

        buffer[pos++] = value[0];
        buffer[pos++] = value[1];
        buffer[pos++] = '.';
        buffer[pos++] = value[2];
        buffer[pos++] = value[3];
        buffer[pos++] = ' ';
        // A zero byte 4 drops the optional two-character field and its trailing space, making the
        // result three characters shorter.
        if (value[4] != 0) {
            buffer[pos++] = value[4];
            buffer[pos++] = value[5];
            buffer[pos++] = ' ';
        }
        buffer[pos++] = '(';
        // The year is little-endian: bytes 0x01 and 0x02 give 1 + 2*256 = 513, written as "0513";
        // only the first four digits are copied into the buffer.
        byte[] y4 = String.format("%04d", (value[6] & 0xFF) + ((value[7] & 0xFF) << 8)).getBytes();
        byte month = value[8];
        byte[] d = String.format("%02d", value[10]).getBytes();
        // Month numbers 1-12 index the name table, whose slot 0 is empty; any other value, such as
        // 0 or 13, is shown as "XXX".
        byte[] m = (month > 12 || month < 1) ? "XXX".getBytes() : months[month].getBytes();
        buffer[pos++] = m[0];
        buffer[pos++] = m[1];
        buffer[pos++] = m[2];
        buffer[pos++] = ' ';
        buffer[pos++] = d[0];
        buffer[pos++] = d[1];
        buffer[pos++] = ' ';
        buffer[pos++] = y4[0];
        buffer[pos++] = y4[1];
        buffer[pos++] = y4[2];
        buffer[pos++] = y4[3];
        buffer[pos++] = ')';
        buffer[pos++] = 0;
        // The length excludes the 0 terminator, so the terminator never appears in the returned
        // string.
        return new String(buffer, 0, pos - 1);
    }

    @Override
    public String getXloaderImageVersion() throws RemoteException {
        try {
            // The image version getters differ only in the offset read; each reads 32 bytes and
            // formats them with convertVersionFormat.
            byte[] value = getHiddenService().readBytesMDB(4, 32);
            return convertVersionFormat(value);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getBootloaderImageVersion() throws RemoteException {
        try {
            byte[] value = getHiddenService().readBytesMDB(36, 32);
            return convertVersionFormat(value);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getKernelImageVersion() throws RemoteException {
        try {
            byte[] value = getHiddenService().readBytesMDB(100, 32);
            return convertVersionFormat(value);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getRecoveryImageVersion() throws RemoteException {
        try {
            byte[] value = getHiddenService().readBytesMDB(68, 32);
            return convertVersionFormat(value);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getAndroidImageVersion() throws RemoteException {
        try {
            byte[] value = getHiddenService().readBytesMDB(284, 32);
            return convertVersionFormat(value);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public int getMajorNumber() throws RemoteException {
        try {
            // Reads two characters from the offset where getAndroidImageVersion starts and parses
            // them as an int; a remote failure returns 0.
            return Integer.parseInt(getHiddenService().readStringMDB(284, 2));
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public String getDeviceName() throws RemoteException {
        return SystemProperties.get("ro.boot.device", "Unknown");
    }

    @Override
    public int getCameraType() throws RemoteException {
        String device = SystemProperties.get("ro.boot.device.camera", "Unknown");
        if (device.equals("ov3640")) {
            return 1;
        } else if (device.equals("mt9t111")) {
            return 2;
        } else if (device.equals("s5k4ecgx")) {
            return 3;
        } else if (device.equals("mt9e013")) {
            return 4;
        }

        return 0;
    }

    @Override
    public int getKeyboardType() throws RemoteException {
        String device = SystemProperties.get("ro.boot.device", "Unknown");
        // Each known device gives a pair of codes, and this property picks between them: "true"
        // selects the first, any other value or a missing property the second.
        String islegendlock = SystemProperties.get("keyboard.base_is_numlock", "Unknown");

        if (device.equals("pm60")) {
            return islegendlock.equals("true") ? 41 : 42;
        } else if (device.equals("mutant")) {
            return islegendlock.equals("true") ? 43 : 44;
        } else if (device.equals("xm5")) {
            return islegendlock.equals("true") ? 49 : 50;
        }

        return 0;
    }

    @Override
    public int getNandType() throws RemoteException {
        // Unknown NAND parts and a missing property both give 0.
        String device = SystemProperties.get("ro.boot.device.nand", "Unknown");

        if (device.equals("mt29f4g16")) {
            return 19785;
        } else if (device.equals("mt29f8g16")) {
            return 19722;
        }

        return 0;
    }

    @Override
    public int getBluetoothType() throws RemoteException {
        return 5;
    }

    @Override
    public int getScannerType() throws RemoteException {
        // The codes returned here are among the keys of getScannerName and getScannerClass, so
        // each can be passed back to those methods to get a name and a class.
        String device = SystemProperties.get("ro.boot.device.scanner", "Unknown");

        if (device.equals("n4313")) {
            return 16;
        } else if (device.equals("n5603")) {
            return 12;
        } else if (device.equals("n5600")) {
            return 13;
        }

        return 0;
    }

    @Override
    public int getDisplayType() throws RemoteException {
        return 103;
    }

    @Override
    public int getRfidType() throws RemoteException {
        String rfid = SystemProperties.get("ro.boot.device.rfid", "Unknown");
        String nfc = SystemProperties.get("ro.boot.device.nfc", "Unknown");

        // The RFID property is checked first, so if both properties are set, 3 is returned and the
        // NFC value is ignored.
        if (rfid.equals("arc1300")) {
            return 3;
        } else if (nfc.equals("pm663")) {
            return 4;
        }

        return 0;
    }

    @Override
    public int getGpsType() throws RemoteException {
        String device = SystemProperties.get("ro.boot.device.gps", "Unknown");

        if (device.equals("ublox7")) {
            return 3;
        } else if (device.equals("ph8")) {
            return 2;
        } else if (device.equals("hc25")) {
            return 1;
        } else if (device.equals("oem615")) {
            return 4;
        }

        // Any other module is reported like the ph8 one.
        return 2;
    }

    @Override
    public int getTouchType() throws RemoteException {
        return 1;
    }

    @Override
    public int getSensorAccelerometerType() throws RemoteException {
        return 1;
    }

    @Override
    public int getSensorGyroscopeType() throws RemoteException {
        return 0;
    }

    @Override
    public int getSensorLightType() throws RemoteException {
        return 1;
    }

    @Override
    public int getSensorProximityType() throws RemoteException {
        return 1;
    }

    @Override
    public int getSensorMagneticFieldType() throws RemoteException {
        return 0;
    }

    @Override
    public int getSensorPressureType() throws RemoteException {
        return 0;
    }

    @Override
    public int getSensorCpuTemperatureType() throws RemoteException {
        return 0;
    }

    @Override
    public int getPhoneType() throws RemoteException {
        // Maps the WWAN module property to a code; unlisted modules give 0.
        String device = SystemProperties.get("ro.boot.device.wwan", "Unknown");

        if (device.equals("hc25")) {
            return 1;
        } else if (device.equals("ph8")) {
            return 2;
        }

        return 0;
    }

    @Override
    public int getWifiType() throws RemoteException {
        return 7;
    }

    @Override
    public String getRfidFirmwareVersion() throws RemoteException {
        String rfid = SystemProperties.get("ro.boot.device.rfid.fwversion", "Unknown");
        String nfc = SystemProperties.get("ro.boot.device.nfc.fwversion", "Unknown");


        // Picks which firmware property to return from the type getRfidType reports, so both
        // follow the same precedence; with neither module present, "Unknown" is returned even if a
        // firmware property is set.
        int rfidType = getRfidType();
        if (rfidType == 3)
            return rfid;
        else if (rfidType == 4)
            return nfc;
        else
            return "Unknown";
    }

    @Override
    public String getRfidSerialNumber() throws RemoteException {
        return SystemProperties.get("ro.boot.device.rfid.serial", "Unknown");
    }

    @Override
    public String getRfidSamInfo(int sam_id) throws RemoteException {
        // The SAM index is appended to the property name as is, so for example 2 reads the
        // property ending in "sam2".
        return SystemProperties.get("ro.boot.device.rfid.sam" + sam_id, "Unknown");
    }

    /**
     * Returns the rest of the first line that contains strsrc, starting two characters after its
     * first '='; "version = 1.2" gives "1.2", and null is returned when no line matches or the
     * read fails.
     */
    private String getVer(BufferedReader br, String strsrc) throws RemoteException {
        try {
            String line, match = strsrc;
            while ((line = br.readLine()) != null) {
                if (line.contains(match))
                    return line.substring(line.indexOf('=') + 2);
            }
        } catch (IOException e) {
            // a read error is treated like a missing entry
        }
        return null;
    }

    /**
     * Returns null when the path could not be built, when the file cannot be opened, or when
     * getVer finds nothing.
     */
    private String getDebugfsVersionInfo(String name, String path) throws RemoteException {
        String ver = new String();

        if (path == null)
            return null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(path), 256);
            try {
                // Any unexpected exception while scanning is printed and turned into null; finally
                // still closes the reader.
                ver = getVer(reader, name);
            } catch (Exception e) {
                e.printStackTrace();
                ver = null;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            ver = null;
        }

        return ver;
    }

    /**
     * Joins the base directory, the name of its first subdirectory and the suffix: a subdirectory
     * "abc" gives "/sys/kernel/debug/ieee80211/abc/wl12xx/driver_state"; with no subdirectory the
     * result is null.
     */
    private String getCompletedPath(String path, String string) {
        String dirName = getDirName(path);
        String fwPath = path;

        if (dirName == null)
            return null;

        fwPath += dirName + string;

        return fwPath;
    }

    /**
     * Returns the name of the first entry, in listFiles order, that is a directory; null if the
     * path is missing, is not a directory or contains no subdirectory.
     */
    private String getDirName(String path) {
        String filePath = null;

        File f = new File(path);

        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    filePath = files[i].getName();
                    break;
                }
            }
        }

        return filePath;
    }

    /**
     * Base paths end with a slash and the suffixes begin with one, so getCompletedPath needs no
     * separator of its own.
     */
    private static final String BTDebugfsPath = "/sys/kernel/debug/bluetooth/";
    private static final String WifiDebugfsPath = "/sys/kernel/debug/ieee80211/";
    private static final String WifiDriverStatePath = "/wl12xx/driver_state";
    private static final String BTDriverVersionPath = "/btwilink_version/driver_ver";

    @Override
    public String getBluetoothDriverVersion() throws RemoteException {
        // Searches the driver version file for the "version = " line.
        return getDebugfsVersionInfo("version = ", getCompletedPath(BTDebugfsPath, BTDriverVersionPath));
    }

    @Override
    public String getBluetoothMacAddress() throws RemoteException {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        // Reports "Inactive" instead of an address when there is no adapter or it is turned off.
        if (defaultAdapter == null || !defaultAdapter.isEnabled())
            return "Inactive";

        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    @Override
    public String getWifiDriverVersion() throws RemoteException {
        return getDebugfsVersionInfo("version = ", getCompletedPath(WifiDebugfsPath, WifiDriverStatePath));
    }

    @Override
    public String getWifiFirmwareVersion() throws RemoteException {
        // Reads the same driver_state file as getWifiDriverVersion but looks for the firmware
        // string key instead.
        return getDebugfsVersionInfo("chip.fw_ver_str = ", getCompletedPath(WifiDebugfsPath, WifiDriverStatePath));
    }

    @Override
    public String getWifiMacAddress() throws RemoteException {
        return getWifiInfo().getMacAddress();
    }

    @Override
    public String getWifiIpAddress() throws RemoteException {
        return Formatter.formatIpAddress(getWifiInfo().getIpAddress());
    }

    /**
     * This and the other status and expansion methods below return fixed values or ignore their
     * argument.
     */
    @Override
    public int getPhoneStatus() throws RemoteException {
        return 0;
    }

    @Override
    public String getGpsPower() throws RemoteException {
        return "not supported";
    }

    @Override
    public void setGpsPower(boolean value) throws RemoteException {
    }

    @Override
    public int getGpsStatus() throws RemoteException {
        return 0;
    }

    @Override
    public int getWifiStatus() throws RemoteException {
        return 0;
    }

    @Override
    public String getTouchFirmwareVersion() throws RemoteException {
        return "not supported";
    }

    @Override
    public int getBluetoothStatus() throws RemoteException {
        return 0;
    }

    @Override
    public String getMainBatteryStatus() throws RemoteException {
        return mBatteryStatus;
    }

    @Override
    public String getBackupBatteryStatus() throws RemoteException {
        try {
            // As in the other device power manager getters, a remote failure is returned as null.
            return getDevicePowerManager().getBackupBatteryStatus();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getBatterySerialNumber() throws RemoteException {
        try {
            return getDevicePowerManager().getBatterySerialNo();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getChargingMainBatteryFromUsbFlag() throws RemoteException {
        try {
            // Turns the boolean flag into "enabled" or "disabled" text.
            return getDevicePowerManager().isUsbChargeEnabled() ? "enabled" : "disabled";
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getChargingBackupBatteryFromMainBatteryFlag() throws RemoteException {
        try {
            return getDevicePowerManager().isBbChargeEnabled() ? "enabled" : "disabled";
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getLowBatteryWarningLevel() throws RemoteException {
        try {
            // Passes 0 where getCriticalBatteryWarningLevel passes 1, and returns the level as
            // decimal text.
            return String.valueOf(getDevicePowerManager().getBatteryWarningLevel(0));
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getCriticalBatteryWarningLevel() throws RemoteException {
        try {
            return String.valueOf(getDevicePowerManager().getBatteryWarningLevel(1));
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getScannerClassName(int scannerType) throws RemoteException {
        String name = "Unknown";

        try {
            // Looks up the class code for the scanner type and names it: 0 "None", 1 "Laser", 2
            // "Imager".
            int iclass = Integer.valueOf(getScannerClass(scannerType));

            switch (iclass) {
                case 0x00:
                    name = "None";
                    break;

                case 0x01:
                    name = "Laser";
                    break;

                case 0x02:
                    name = "Imager";
                    break;
            }
        } catch (RemoteException e) {
            name = "Unknown";
        }
        return name;
    }

    @Override
    public int getScannerClass(int scannerName) throws RemoteException {
        // Groups type codes into classes 1 and 2; any code not listed, including unknown ones,
        // gives 0.
        switch (scannerName) {
            case 14:
            case 16:
            case 20:
            case 22:
            case 23:
            case 25:
                return 1;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 21:
                return 2;
        }
        return 0;
    }

    @Override
    public String getScannerName(int scannerName) throws RemoteException {
        // Maps the same type codes to model names; codes without a name give "Unknown".
        switch (scannerName) {
            case 5:
                return "IT4000";
            case 6:
                return "IT4100";
            case 7:
                return "IT4300";
            case 8:
                return "IT5100";
            case 9:
                return "IT5300";
            case 12:
                return "N5603";
            case 13:
                return "N5600";
            case 14:
                return "IS4813";
            case 16:
                return "N4313";
            case 20:
                return "SE955";
            case 21:
                return "SE4500";
            case 22:
                return "SE655";
            case 23:
                return "SE965";
            case 25:
                return "UE966";

            default:
                return "Unknown";
        }
    }

    @Override
    public String getExpansionGpio() throws RemoteException {
        return "not supported";
    }

    @Override
    public void setExpansionGpio(boolean value) throws RemoteException {
    }

    @Override
    public String getStyluspenMode() throws RemoteException {
        return "not supported";
    }

    @Override
    public void setStyluspenMode(boolean value) throws RemoteException {
    }

    @Override
    public String getExpansion3p3vPower() throws RemoteException {
        return "not supported";
    }

    @Override
    public void setExpansion3p3vPower(boolean value) throws RemoteException {
    }

    @Override
    public String getExpansion5vPower() throws RemoteException {
        return "not supported";
    }

    @Override
    public void setExpansion5vPower(boolean value) throws RemoteException {
    }

    @Override
    public boolean getOnlyHardKeyboardEnabled() throws RemoteException {
        try {
            // A remote failure reads as false rather than raising an error; the setter below
            // ignores failures in the same way.
            return getWindowManager().isHardKeyboardEnabled();
        } catch (RemoteException re) {
            return false;
        }
    }

    @Override
    public void setOnlyHardKeyboardEnabled(boolean enabled) throws RemoteException {
        try {
            getWindowManager().setHardKeyboardEnabled(enabled);
        } catch (RemoteException re) {
            // ignore
        }
    }

    @Override
    public boolean getNavigationBarHide() throws RemoteException {
        try {
            return getWindowManager().isNavigationBarHide();
        } catch (RemoteException re) {
            return false;
        }
    }

    @Override
    public void setNavigationBarHide(boolean hide) throws RemoteException {
        try {
            getWindowManager().setNavigationBarHide(hide);
        } catch (RemoteException re) {
            // ignore
        }
    }

    @Override
    public byte[] getCustomerMfgData() throws RemoteException {
        try {
            return getHiddenService().readBytesMDB(3792, 32);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public boolean setCustomerMfgData(byte[] value) throws RemoteException {
        // Accepts 1 to 32 bytes, the size that getCustomerMfgData reads back from the same offset.
        if (value == null || value.length <= 0 || value.length > 32)
            return false;

        try {
            int rc = getHiddenService().writeBytesMDB(3792, value);
            // A non-negative result from the write counts as success; a negative one returns
            // false.
            if (rc >= 0)
                return true;
        } catch (RemoteException e) {
            return false;
        }

        return false;
    }

    @Override
    public boolean getAdbEnabled() throws RemoteException {
        // A missing setting counts as 0, so ADB reads as disabled.
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    @Override
    public void setAdbEnabled(boolean enabled) throws RemoteException {
        // WRITE_SECURE_SETTINGS is checked against the caller before its identity is cleared.
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        final ContentResolver cr = mContext.getContentResolver();
        // The global setting is written under this service's identity rather than the caller's.
        final long ident = Binder.clearCallingIdentity();
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
        Binder.restoreCallingIdentity(ident);
    }
}
