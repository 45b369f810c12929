/*
 * Picks the first screen on each launch from the "gps" preferences and the launch extras, starts
 * it and finishes itself so it does not stay on the back stack. The checks run in a fixed order:
 * licence, duty flag, the no_sync extra, then login mode.
 */
package de.dallatix.gps.mde;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.LicenseKey;
import de.dallatix.gps.mde.ui.InfoActivity;
import de.dallatix.gps.mde.ui.LicenseActivity;
import de.dallatix.gps.mde.ui.LoginActivity;
import de.dallatix.gps.mde.ui.LoginActivityOrdnungswache;
import de.dallatix.gps.mde.ui.MainActivity;
import de.dallatix.gps.mde.ui.SyncActivity;

/**
 * Launcher: without a valid licence the licence screen; on duty the main screen (or the notices);
 * else the start-up base-data sync, and after it (extra no_sync) the login of the configured mode.
 */
public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE);
		Intent next;
		// The licence holds only when the stored key equals the one LicenseKey derives from this
		// device's serial.
		if (!TextUtils.equals(prefs.getString("license_key", ""), LicenseKey.getInstance(Consts.LICENSE_KEY).createKey(Consts.getSerial(this)))) {
			next = new Intent(this, LicenseActivity.class);
		} else if (prefs.getBoolean(Consts.PREFERENCES_KEY_IM_DIENST, false)) {
			// On duty the login is skipped; show_notes opens the notices instead of the main
			// screen.
			next = new Intent(this, getIntent().getBooleanExtra("show_notes", false) ? InfoActivity.class : MainActivity.class);
		} else if (!getIntent().getBooleanExtra("no_sync", false)) {
			// Only base data is synced here, not mandates; ACTION_LOGIN tells SyncActivity what
			// follows.
			next = new Intent(this, SyncActivity.class);
			next.putExtra("syncBasedata", true);
			next.putExtra("syncMandate", false);
			next.putExtra("actionAfter", SyncActivity.ACTION_LOGIN);
		} else if (Integer.parseInt(prefs.getString("mode_login", "0")) == Consts.LOGIN_MODE_ORDNUNGSWACHE) {
			// mode_login is kept as a string; a value that is not a number makes parseInt throw
			// here.
			next = new Intent(this, LoginActivityOrdnungswache.class);
		} else {
			next = new Intent(this, LoginActivity.class);
		}
		startActivity(next);
		finish();
	}
}
