package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.IntDef;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for per-model device access. Instances come from get(); the constructor is package-private,
 * so subclasses must live in this package.
 */
public abstract class DeviceApi {
    private Context context;
    private Config config;

    public static final int SCANNERTYPE_UNKNOWN = -1;
    public static final int SCANNERTYPE_NONE = 0;
    public static final int SCANNERTYPE_1D = 1;
    public static final int SCANNERTYPE_2D = 2;

    @IntDef({SCANNERTYPE_UNKNOWN, SCANNERTYPE_NONE, SCANNERTYPE_1D, SCANNERTYPE_2D})
    @Retention(RetentionPolicy.CLASS)
    public @interface ScannerType {}

    /**
     * Uses the shared Config.DEFAULT instance, so any setter called on DEFAULT elsewhere also
     * changes what this overload does.
     */
    public static DeviceApi get(Context context) {
        return get(context, Config.DEFAULT);
    }

    /**
     * Get an instance of DeviceApi for the current device.
     *
     * @param context The Android context.
     * @param config The configuration to use for this DeviceApi instance.
     * @return The DeviceApi for the current device. Can be null for devices that are not detected
     * as an handheld device.
     */
    public static DeviceApi get(Context context, Config config) {
        // Matching is exact and case-sensitive on Build.MODEL. Some models report more than one
        // spelling, so each spelling needs its own case label.
        switch (Build.MODEL) {
            case "Nautiz X2":
            case "NAUTIZ_X2":
                return new DeviceApiNautizX2(context, config);
            case "NAUTIZ_X6":
                return new DeviceApiNautizX6(context, config);
            case "NAUTIZ_X6P":
                return new DeviceApiNautizX6P(context, config);
            case "Nautiz X9P":
                return new DeviceApiNautizX9P(context, config);
            case "Nautiz_X9":
                return new DeviceApiNautizX9(context, config);
            case "Nautiz X21":
                return new DeviceApiNautizX21(context, config);
            case "Nautiz X41":
                return new DeviceApiNautizX41(context, config);
            case "Nautiz X81":
                return new DeviceApiNautizX81(context, config);
            case "Algiz RT7":
                return new DeviceApiAlgizRT7(context, config);
            case "ALGIZ_RT8":
                return new DeviceApiAlgizRT8(context, config);
            case "ALGIZ_RT10":
                return new DeviceApiAlgizRT10(context, config);
            default:
                Log.e("DeviceApi", Build.MODEL + "/" + Build.DEVICE + " is not supported!");
                // A manufacturer or brand of "handheld", in any case, always gets the fallback,
                // whatever allowNonHandheld says.
                if ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase())) {
                    Log.w("DeviceApi", "Using FallbackDevice for generic handheld device (MANUFACTURER = "+Build.MANUFACTURER+", BRAND = "+Build.BRAND+")");
                    return new DeviceApiFallback(context, config);
                }
                // Any other device gets the fallback only when the config allows it. Otherwise
                // callers receive null and must check for it.
                if (config.allowNonHandheld()) {
                    Log.w("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                    return new DeviceApiFallback(context, config);
                } else {
                    Log.e("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                    return null;
                }
        }
    }

    /**
     * Check if we are on an Handheld device that is supported or not.
     *
     * @return True if we are on a supported device, false otherwise.
     */
    public static boolean isHandheldDevice() {
        // This list is kept by hand apart from the one in get(). A model returned by get() is only
        // reported here if it is listed or matches the manufacturer/brand rule.
        switch (Build.MODEL) {
            // Handheld devices
            case "Nautiz X2":
            case "NAUTIZ_X2":
            case "NAUTIZ_X6":
            case "NAUTIZ_X6P":
            case "Nautiz X9P":
            case "Nautiz_X9":
            case "Nautiz X21":
            case "Nautiz X41":
            case "Nautiz X81":
            case "Algiz RT7":
            case "ALGIZ_RT8":
            case "ALGIZ_RT10":
                return true;
            default:
                if ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase())) {
                    return true;
                }
                return false;
        }
    }

    /**
     * The context is held for the whole lifetime of the instance and is used later for system
     * services, preferences and broadcasts.
     */
    DeviceApi(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Get the DeviceApi version.
     *
     * @return Returns the version of DeviceApi.
     */
    public static String getVersion() {
        return "0.12.1";
    }

    protected Context getContext() {
        return this.context;
    }

    protected Config getConfig() {
        return this.config;
    }

    /**
     * Get the device name.
     *
     * @return Returns the device name.
     */
    public abstract String getName();

    /**
     * Gets the device serial. A broken serial is passed through SerialFixer.
     *
     * @return The device serial.
     */
    public String getSerial() {
        String serial;

        // The IMEI path is only taken on Android 8.0 and newer. On older versions useImeiAsSerial
        // is ignored and the hardware serial path below runs instead.
        if (getConfig().useImeiAsSerial() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            serial = telephonyManager.getImei();
        } else {
            serial = Build.SERIAL;

            // Only the literal Build.UNKNOWN value triggers the second lookup. A placeholder such
            // as "0123456789ABCDEF" passes through to SerialFixer unchanged.
            if (Build.UNKNOWN.equals(serial)) {
                // Fall back to Build.getSerial(), which needs READ_PHONE_STATE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    // If the permission is revoked between the check and the call, serial stays
                    // Build.UNKNOWN, and SerialFixer may still replace it.
                    try {
                        serial = Build.getSerial();
                    } catch (SecurityException e) {
                        // Do nothing
                    }
                }
            }
        }

        // Fix the serial number if it's still broken
        serial = SerialFixer.fix(getContext(), serial, getConfig());

        return serial;
    }

    /**
     * Gets the key which can be used to see if a device version is supposed to be present on
     * device or not.
     *
     * @return The key used to look up device compatibility.
     */
    public abstract String getDeviceKey();

    /**
     * Gets the current version for this device.
     *
     * @return The current version for this device as a string.
     */
    public abstract String getCurrentVersion();

    /**
     * Checks if this device has an scanner or not.
     *
     * @return True if this device has any scanners, false otherwise.
     */
    public boolean hasScanner() {
        // SCANNERTYPE_UNKNOWN also counts as having a scanner, because only SCANNERTYPE_NONE
        // returns false.
        return getScannerType() != SCANNERTYPE_NONE;
    }

    /**
     * Gets the type of scanner available on this device.
     *
     * @return One of DeviceApi.ScannerType
     */
    @ScannerType
    public int getScannerType() {
        // The base class reports no scanner, so subclasses with scanners must override this.
        return SCANNERTYPE_NONE;
    }

    /**
     * Handles result from scanner using the InputConnection broadcast.
     *
     * @param barcode The barcode we have scanned.
     * @param suffix The terminator; tab, newline and space are sent as a simulated key press.
     */
    public void handleResultWithInputConnection(String barcode, String suffix) {
        // The barcode goes out as a broadcast on the "com.dortarix.scanner.INPUT" action;
        // whatever receives it decides how the text is entered.
        Intent intent = new Intent("com.dortarix.scanner.INPUT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("content", barcode);
        // suffix must not be null, because a switch on a null String throws NullPointerException.
        // Any suffix not listed here is dropped, and only the content is sent.
        switch(suffix) {
            case "\t":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_TAB);
                break;
            case "\n":
            // "\n" and "\r\n" both become a single ENTER key press.
            case "\r\n":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER);
                break;
            case " ":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_SPACE);
                break;
            default:
                break;
        }
        getContext().sendBroadcast(intent);
    }

    public static class Config {
        /**
         * This is one mutable instance shared by every caller. Changing it through a chained
         * setter affects all later uses of get(context).
         */
        public static Config DEFAULT = new Config()
                .useUnitSerial(true)
                .useSkuDeviceKey(false)
                .allowNonHandheld(false)
                .createRandomSerial(false)
                .useAndroidIdAsSerial(false)
                .useImeiAsSerial(false);

        /**
         * This holds model names that use the unit serial. The entry "*" means all models. Adding
         * the same name twice stores it twice, and each call with false removes one entry.
         */
        private List<String> useUnitSerial = new ArrayList<>();
        private boolean useSkuDeviceKey = false;
        private boolean allowNonHandheld = false;
        private boolean createRandomSerial = false;
        private boolean useAndroidIdAsSerial = false;
        private boolean useImeiAsSerial = false;

        /**
         * Get the current state of using unit serial as the serial instead of device serial.
         *
         * @return True if unit serial is enabled, false if not.
         */
        public boolean useUnitSerial() {
            // This is true only for the "*" entry. Per-model entries are ignored, so use
            // useUnitSerial(model) to check a single model.
            return useUnitSerial.contains("*");
        }

        /**
         * Get the current state of using unit serial as the serial instead of device serial.
         *
         * @param model The specific model to check for.
         * @return True if unit serial is enabled, or false if device serial should be used instead.
         */
        public boolean useUnitSerial(String model) {
            return useUnitSerial.contains("*") || useUnitSerial.contains(model);
        }

        /**
         * If set to true unit serial will be used as the serial instead of device serial
         *
         * @param useUnitSerial True if unit serial should be used for all models, false if device
         *                      serial should be used instead.
         * @return The updated Config instance for chaining more functions.
         */
        public Config useUnitSerial(boolean useUnitSerial) {
            // true adds "*" and false removes one "*". Models added one by one stay in the list
            // either way.
            useUnitSerial("*", useUnitSerial);
            return this;
        }

        /**
         * Specify the used serial for a specific model.
         *
         * @param model The model to add the config for.
         * @param useUnitSerial If set to true unit serial will be used, if false device serial will be used.
         * @return The updated Config instance for chaining more functions.
         */
        public Config useUnitSerial(String model, boolean useUnitSerial) {
            if (useUnitSerial) {
                this.useUnitSerial.add(model);
            } else {
                this.useUnitSerial.remove(model);
            }
            return this;
        }

        /**
         * Get the current state of using SKU device key instead of model device key.
         *
         * @return True if SKU is enabled, false if not.
         */
        public boolean useSkuDeviceKey() {
            return useSkuDeviceKey;
        }

        /**
         * If set to true the device key returned from getDeviceKey() will be using SKU instead of
         * model.
         *
         * @param useSkuDeviceKey If set to true the device key for device compatibility will be based
         *                        on the SKU, if set to false it will be based on the device model.
         * @return The updated Config instance for chaining more functions.
         */
        public Config useSkuDeviceKey(boolean useSkuDeviceKey) {
            this.useSkuDeviceKey = useSkuDeviceKey;
            return this;
        }

        /**
         * Get the current state for allowing non-Handheld devices to work with this library.
         *
         * @return True if non-handheld devices are allowed, false if not.
         */
        public boolean allowNonHandheld() {
            return allowNonHandheld;
        }

        /**
         * If set to true a fallback DeviceApi is returned on non-Handheld devices instead of null.
         *
         * @param allowNonHandheld Set if non-Handheld devices are allowed to work using this library.
         * @return The updated Config instance for chaining more functions.
         */
        public Config allowNonHandheld(boolean allowNonHandheld) {
            this.allowNonHandheld = allowNonHandheld;
            return this;
        }

        /**
         * Get the current state on using a random serial in place of a broken serial.
         *
         * @return True if random serial is enabled, false if not.
         */
        public boolean createRandomSerial() {
            return createRandomSerial;
        }

        /**
         * If set to true a stored random serial replaces a broken serial, unless
         * useAndroidIdAsSerial is also set to true.
         *
         * @param createRandomSerial Set if a random serial should be used in place of a broken serial.
         * @return The updated Config instance for chaining more functions.
         */
        public Config createRandomSerial(boolean createRandomSerial) {
            this.createRandomSerial = createRandomSerial;
            return this;
        }

        /**
         * Get the current state using Android ID in place of a broken serial.
         *
         * @return True if we are using Android ID as serial.
         */
        public boolean useAndroidIdAsSerial() {
            return useAndroidIdAsSerial;
        }

        /**
         * If set to true the Android ID replaces a broken hardware serial. This takes precedence
         * over createRandomSerial.
         *
         * @param useAndroidIdAsSerial Set if we are using Android ID in place of a broken serial.
         * @return The updated Config instance for chaining more functions.
         */
        public Config useAndroidIdAsSerial(boolean useAndroidIdAsSerial) {
            this.useAndroidIdAsSerial = useAndroidIdAsSerial;
            return this;
        }

        /**
         * Get the current state for using IMEI as serial instead of hardware serial.
         *
         * @return True if we are using IMEI as serial.
         */
        public boolean useImeiAsSerial() {
            return useImeiAsSerial;
        }

        /**
         * If set to true the serial will use the IMEI number of the device instead of the
         * hardware serial on Android 8.0 and newer.
         *
         * @param useImeiAsSerial Set if IMEI should be used as the serial.
         * @return The updated Config instance for chaining more functions.
         */
        public Config useImeiAsSerial(boolean useImeiAsSerial) {
            this.useImeiAsSerial = useImeiAsSerial;
            return this;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "useUnitSerial=" + useUnitSerial +
                    ", useSkuDeviceKey=" + useSkuDeviceKey +
                    ", allowNonHandheld=" + allowNonHandheld +
                    ", createRandomSerial=" + createRandomSerial +
                    ", useAndroidIdAsSerial=" + useAndroidIdAsSerial +
                    ", useImeiAsSerial=" + useImeiAsSerial +
                    '}';
        }
    }
}
