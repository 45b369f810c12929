// Stand-in for the in-app scanner library jim.h.common.android.lib.zxing (not served by any registry).
package jim.h.common.android.lib.zxing.integrator;

import android.app.Activity;
import android.content.Intent;

import jim.h.common.android.lib.zxing.CaptureActivity;

public class IntentIntegrator {

    /** Never null: a cancelled scan gives a result without contents. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null, null);
        }
        return new IntentResult(intent.getStringExtra(CaptureActivity.SCAN_RESULT), intent.getStringExtra(CaptureActivity.SAVE_IMAGE_PATH));
    }
}
