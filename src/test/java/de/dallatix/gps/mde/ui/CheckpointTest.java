/*
 * Runs the checkpoint round in MainActivity on a device with GPS. Setup loads two duty officers
 * ("Wachorgane") and two checkpoint sites ("ow_CheckPoint_Standorte"). It selects both officers
 * and opens navigation item 1 in login mode "1". A visit is saved by scanning or typing a site,
 * pressing save and then delivering a simulated GPS fix. The tests read back the checkpoint table
 * and the photo files named "checkpoint_<code>_" in the app's external pictures folder.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;

/**
 * Native graphics makes Bitmap creation and JPEG compression produce real image data, which the
 * photo size checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckpointTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // a handheld with GPS
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // The GPS feature is declared before TestApp.fresh() and before the activity is built.
        TestApp.fresh();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        // Fields are id;name;address;code;latitude;longitude. CP-0815 is Rathaus and CP-0816 is
        // Bahnhof.
        TestApp.baseData("ow_CheckPoint_Standorte", "1;Rathaus;Rathausplatz 1;CP-0815;48.2;16.3;", "2;Bahnhof;Bahnhofplatz;CP-0816;48.1;16.2;");
        // Officer slots 1 and 2 point at 1234 and 5678, the two entries of the "Wachorgane" data.
        TestApp.prefs().edit().putString("mode_login", "1").putBoolean("im_dienst", true).putInt("selected_navigation_item", 1)
                .putString("dienstnummer_ow_1", "1234").putString("dienstnummer_ow_2", "5678").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Save is pressed before the fix arrives. The stored latitude and longitude equal this fix, so
     * the row is complete only after the location is delivered and the looper has idled.
     */
    private void saveWithPosition() {
        main.findViewById(R.id.buttonCheckpointSave).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2085);
        fix.setLongitude(16.3721);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    private Cursor visits() {
        return DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT qr_daten, zustand, lat, lng, dienstnummer FROM checkpoint", null);
    }

    private File photo(String code) {
        // Returns the file only when exactly one photo matches the code. With none or several it
        // gives null, and the caller's length() call then fails the test.
        File[] photos = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("checkpoint_" + code + "_"));
        return photos.length == 1 ? photos[0] : null;
    }

    @Test
    public void scannedCheckpointIsSavedAsOkWithPosition() {
        main.findViewById(R.id.buttonScanCode).performClick();
        // Only the code after the last slash of the URL is stored, as the assertion on "CP-0815"
        // shows.
        TestApp.scan(main, "https://checkpoint.example/CP-0815");
        saveWithPosition();
        try (Cursor c = visits()) {
            assertTrue(c.moveToFirst());
            assertEquals("CP-0815", c.getString(0));
            assertEquals("OK", c.getString(1));
            assertEquals(48.2085, c.getDouble(2), 1e-6);
            assertEquals(16.3721, c.getDouble(3), 1e-6);
            // 1234 is the officer from slot 1.
            assertEquals(1234, c.getInt(4));
        }
        // A non-empty photo for the code is expected although this test never opens the camera.
        assertTrue(photo("CP-0815").length() > 0);
    }

    @Test
    public void unknownCodeLeadsToManualEntryWithDamageAndPhoto() throws Exception {
        main.findViewById(R.id.buttonScanCode).performClick();
        // "CP-9999" matches no site. Confirming the dialog that follows switches to manual entry.
        TestApp.scan(main, "CP-9999");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.buttonPhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // Stands in for the camera app by writing a JPEG to the output URI that the app put into
        // the intent.
        Bitmap shot = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.LTGRAY);
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data because the image is already at the output URI.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ((EditText) main.findViewById(R.id.editTextCheckpoint)).setText("Bahnhof");
        ((EditText) main.findViewById(R.id.editTextZustand)).setText("Zerkratzt");
        main.findViewById(R.id.buttonCheckpointNext).performClick();
        saveWithPosition();
        try (Cursor c = visits()) {
            assertTrue(c.moveToFirst());
            assertEquals("CP-0816", c.getString(0));
            assertEquals("Zerkratzt", c.getString(1));
        }
        assertTrue(photo("CP-0816").length() > 0);
    }

    @Test
    public void organNoLongerInTheBaseDataIsOfferedByNumber() {
        // 9999 is not in the "Wachorgane" data. The activity is rebuilt so the spinner reads the
        // changed slot.
        TestApp.prefs().edit().putString("dienstnummer_ow_2", "9999").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner issuer = main.findViewById(R.id.spinnerAussteller);
        // An unknown officer is listed by number with an empty name: "9999 - ".
        assertEquals("9999 - ", issuer.getAdapter().getItem(1));
    }
}
