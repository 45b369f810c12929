// Stand-in for the in-app scanner library jim.h.common.android.lib.zxing (not served by any registry).
package jim.h.common.android.lib.zxing.integrator;

/** A scan result: the code read (null when cancelled) and the path of the saved frame. */
public class IntentResult {
    private final String contents;
    private final String bitmap;

    IntentResult(String contents, String bitmap) {
        this.contents = contents;
        this.bitmap = bitmap;
    }

    public String getContents() {
        return contents;
    }

    public String getBitmap() {
        return bitmap;
    }
}
