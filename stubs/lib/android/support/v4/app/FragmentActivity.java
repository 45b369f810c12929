// Stand-in for android.support.v4.app.FragmentActivity of the support library (not served by Maven Central).
// ACRA 4.9.2's crash dialog extends it; the app shows no crash dialog, so nothing more is needed.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
