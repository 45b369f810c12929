// Stand-in for the in-app scanner library jim.h.common.android.lib.zxing (not served by any registry).
package jim.h.common.android.lib.zxing.config;

import java.io.File;
import java.io.Serializable;

/** Options handed to the scanner screen in the extra "zxingLibConfig". */
public class ZXingLibConfig implements Serializable {
    public boolean useFrontLight;
    public int requestCode;
    /** Where the scanner keeps the frame it read the code from; null for none. */
    public File saveImagePath;
}
