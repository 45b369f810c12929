/*
 * Answers the DeviceApi queries from android.os.Build: the model as name, the model upper-cased
 * with underscores for spaces as key, and the display build as version.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

/**
 * Generic handheld without model-specific functions; it answers from Build.
 */
class DeviceApiFallback extends DeviceApi {

    DeviceApiFallback(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceKey() {
        return Build.MODEL.replace(' ', '_').toUpperCase();
    }

    @Override
    public String getCurrentVersion() {
        return Build.DISPLAY;
    }
}
