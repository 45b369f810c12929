// Stand-in for the vendor's model class of this handheld (a device that can't be had here): it
// behaves as the generic handheld, DeviceApiFallback.
package com.dortarix.developertools.deviceapi;

import android.content.Context;

class DeviceApiAlgizRT8 extends DeviceApiFallback {

    DeviceApiAlgizRT8(Context context, Config config) {
        super(context, config);
    }
}
